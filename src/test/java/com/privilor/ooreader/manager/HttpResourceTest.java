/*
 * Checks the HTTP path to the conversion server end to end: HttpResource and ResourceManagerImpl
 * talk to a one-shot local server started by AppTestSupport.serveOnce on the port named by the
 * converter.port property. Each case queues one canned reply of headers and body before it makes
 * its request, then reads the returned future to get the raw request that server received and
 * checks it. Uploads, downloads and page folders live in the Robolectric application's cache
 * folder.
 */
package com.privilor.ooreader.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.privilor.ooreader.AppTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Application whose cache folder and content resolver the tests use.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpResourceTest {

    /**
     * Integer.getInteger gives null when converter.port is unset, and unboxing that to int throws
     * while the class loads, so every test here needs the property.
     */
    private static final int PORT = Integer.getInteger("converter.port");

    /**
     * Posts the upload to the ControllerServlet path on the local server with fixed parameters and
     * saves any accepted body into download.
     */
    private static HttpResource.HttpResourceResponseCode send(File upload, File download) {
        // LinkedHashMap keeps insertion order, which the exact request line checked in the first
        // test relies on: action, then fileName.
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("action", "PdfConversion");
        // The request line checked below has no skipped key, so an entry with a null value is left
        // out of the query string.
        parameters.put("skipped", null);
        // The space comes out as a plus in the query string.
        parameters.put("fileName", "my letter.odt");
        return new HttpResource(new NoProgress()).sendRequestToServer("127.0.0.1:" + PORT, "/ControllerServlet", "POST", parameters, null, upload, null, download, true, false);
    }

    /** The app's result is read from Response-Code; only code 0 saves the body. */
    @Test
    public void responseCodesAndHeaders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File upload = new File(app.getCacheDir(), "upload");
        FileUtils.writeStringToFile(upload, "document bytes", StandardCharsets.UTF_8);
        File download = new File(app.getCacheDir(), "download");

        // Code 0 with a body: send should report OK and write %PDF into download.
        CompletableFuture<String> request = AppTestSupport.serveOnce("Response-Code: 0\r\nConversion-Id: 42\r\n", "%PDF".getBytes(StandardCharsets.US_ASCII));
        assertEquals(HttpResource.HttpResourceResponseCode.RESPONSE_CODE_OK, send(upload, download));
        assertEquals("%PDF", FileUtils.readFileToString(download, StandardCharsets.US_ASCII));
        String sent = request.get();
        // The request line shows the path with a doubled slash and the parameters as a query
        // string in map order.
        assertTrue(sent, sent.startsWith("POST //ControllerServlet?action=PdfConversion&fileName=my+letter.odt HTTP/1.1\r\n"));
        // The upload's bytes follow the blank line that ends the headers, as the whole body.
        assertTrue(sent.endsWith("\r\n\r\ndocument bytes"));

        // Removed so the next case can show that a non-zero code writes no file.
        download.delete();
        // Code 10 maps to RESPONSE_CODE_SYSTEM_ERROR, and the body no is not saved.
        request = AppTestSupport.serveOnce("Response-Code: 10\r\n", "no".getBytes(StandardCharsets.US_ASCII));
        assertEquals(HttpResource.HttpResourceResponseCode.RESPONSE_CODE_SYSTEM_ERROR, send(upload, download));
        request.get();
        assertFalse(download.exists());

        // A reply with no Response-Code header at all maps to RESPONSE_CODE_CLIENT_COUNT_EXCEEDED.
        request = AppTestSupport.serveOnce("", new byte[0]);
        assertEquals(HttpResource.HttpResourceResponseCode.RESPONSE_CODE_CLIENT_COUNT_EXCEEDED, send(upload, download));
        request.get();
        // A code outside the known ones, here 77, gives LOADING_FAILED, the same result as when no
        // server answers.
        request = AppTestSupport.serveOnce("Response-Code: 77\r\n", new byte[0]);
        assertEquals(HttpResource.HttpResourceResponseCode.LOADING_FAILED, send(upload, download));
        request.get();
        // nothing listens
        assertEquals(HttpResource.HttpResourceResponseCode.LOADING_FAILED, send(upload, download));
    }

    /** The conversion id comes from the Conversion-Id header; the PDF is kept under it. */
    @Test
    public void uploadKeepsPdfUnderConversionId() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ResourceManagerImpl store = new ResourceManagerImpl(app);
        File source = new File(app.getCacheDir(), "5");
        FileUtils.writeStringToFile(source, "document bytes", StandardCharsets.UTF_8);

        CompletableFuture<String> request = AppTestSupport.serveOnce("Response-Code: 0\r\nConversion-Id: 42\r\n", "%PDF".getBytes(StandardCharsets.US_ASCII));
        // The returned id, 42, is the Conversion-Id header's value.
        assertEquals(42, store.uploadFileForPdfConversion(app.getContentResolver(), app, source, new NoProgress()));
        request.get();
        // getPdfFile(42) is where the response body was saved.
        assertEquals("%PDF", FileUtils.readFileToString(store.getPdfFile(42), StandardCharsets.US_ASCII));

        // Without a Conversion-Id header the upload returns 0 even though Response-Code is 0; this
        // future is not awaited.
        AppTestSupport.serveOnce("Response-Code: 0\r\n", "%PDF".getBytes(StandardCharsets.US_ASCII));
        assertEquals(0, store.uploadFileForPdfConversion(app.getContentResolver(), app, source, new NoProgress()));
    }

    /** Page images are unzipped into the conversion's folder; entries that would land outside are skipped; a failure gives 0. */
    @Test
    public void unZipSkipsEntriesOutsideTheFolder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ResourceManagerImpl store = new ResourceManagerImpl(app);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // One plain entry, one aimed at the folder above, and one aimed through the parent
            // into folder 55.
            for (String name : new String[]{"page001.png", "../evil.png", "../55/evil.png"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.US_ASCII));
                out.closeEntry();
            }
        }
        // Folder 55 is made beforehand so the last check proves the entry was skipped, not merely
        // that its folder was missing.
        new File(store.getImgFile(55), "x").getParentFile().mkdirs();

        CompletableFuture<String> request = AppTestSupport.serveOnce("Response-Code: 0\r\n", zip.toByteArray());
        // The call returns the file id 5 it was given, and the request carries fileId and toPage,
        // checked next.
        assertEquals(5, store.getImageConversion(app.getContentResolver(), app, 5, 4, null));
        // get on a completed future returns the same text each time, so reading it twice is fine.
        assertTrue(request.get().contains("fileId=5"));
        assertTrue(request.get().contains("toPage=4"));
        assertEquals("page001.png", FileUtils.readFileToString(new File(store.getImgFile(5), "page001.png"), StandardCharsets.US_ASCII));
        // The folder holds only the safe entry.
        assertEquals(Collections.singletonList("page001.png"), java.util.Arrays.asList(store.getImgFile(5).list()));
        assertFalse(new File(store.getImgFile(5).getParentFile(), "evil.png").exists());
        assertFalse(new File(store.getImgFile(55), "evil.png").exists());

        // a server that can't make the pages: no conversion id comes back
        request = AppTestSupport.serveOnce("Response-Code: 10\r\n", new byte[0]);
        // Code 10 makes the call return 0 instead of the file id 6.
        assertEquals(0, store.getImageConversion(app.getContentResolver(), app, 6, 4, null));
        request.get();
    }

    /** A progress sink that keeps nothing. */
    private static class NoProgress implements IResourceProgress {
        /**
         * Empty bodies: these tests check results and files, not progress.
         */
        public void reset(int max) {
        }

        public void addStep() {
        }

        public void setProgress(long value, long total) {
        }
    }
}
