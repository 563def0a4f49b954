package com.privilor.ooreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import android.webkit.WebView;

import com.privilor.ooreader.manager.ResourceManagerImpl;
import com.privilor.ooreader.model.Item;
import com.privilor.ooreader.model.ItemDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import converter.ConversionServer;

/** Waits for background work, reads what the screens show, starts the conversion server or answers in its place. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** The conversion server replacement on the port that the app's REMOTE_SERVER setting names. */
    public static ConversionServer startServer() throws Exception {
        ConversionServer server = new ConversionServer(Integer.getInteger("converter.port"));
        server.start();
        return server;
    }

    /**
     * Drops the receivers that earlier tests' screens left registered: the broadcasts are
     * process-wide and those screens are never destroyed, so each would convert this test's
     * documents again.
     */
    public static void forgetEarlierScreens() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Answers one request on the converter's port with the given head and body; completes with the request it read. */
    public static CompletableFuture<String> serveOnce(final String head, final byte[] body) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("converter.port")), 1);
        return CompletableFuture.supplyAsync(() -> {
            try (ServerSocket s = server; Socket socket = s.accept()) {
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                while (!request.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                    request.write(in.read());
                }
                String text = request.toString("ISO-8859-1");
                int length = text.toLowerCase().contains("content-length: ")
                        ? Integer.parseInt(text.toLowerCase().split("content-length: ")[1].split("\r\n")[0].trim()) : 0;
                for (int i = 0; i < length; i++) {
                    request.write(in.read());
                }
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\n" + head
                        + "Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                socket.getOutputStream().write(body);
                return request.toString("ISO-8859-1");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** A document stored as after its conversion: row, source file, PDF and one page image. */
    public static Item storeConverted(Context context, String name, long conversionId) throws Exception {
        File file = new File(context.getCacheDir(), name);
        FileUtils.writeStringToFile(file, "source of " + name, StandardCharsets.UTF_8);
        ResourceManagerImpl store = new ResourceManagerImpl(context);
        // the store's creation runs the old layout's migration at once, before any folder is made
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        store.getItems(context);
        ShadowPausedAsyncTask.reset();
        Item item = new ItemDevice(file.getPath(), file);
        item.setConversionId(conversionId);
        store.addItem(item);
        FileUtils.copyFile(file, store.getSrcFile(item.getId(), true));
        FileUtils.writeStringToFile(store.getPdfFile(conversionId), "%PDF of " + name, StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(store.getImgFile(conversionId), "page001.png"), "png", StandardCharsets.UTF_8);
        return item;
    }

    /** Installs an app that takes the given intent (a PDF viewer, a share target). */
    public static void registerViewer(Context context, android.content.Intent intent) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "viewer.app";
        info.activityInfo.name = "viewer.app.Main";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** A real document: LibreOffice writes the text into the given format (odt, docx, ..). */
    public static File makeDocument(File dir, String baseName, String format, String text) throws Exception {
        File txt = new File(dir, baseName + ".txt");
        FileUtils.writeStringToFile(txt, text, StandardCharsets.UTF_8);
        Process soffice = new ProcessBuilder("soffice", "--headless", "--convert-to", format, "--outdir", dir.getPath(), txt.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "soffice.log")).start();
        soffice.waitFor();
        return new File(dir, baseName + "." + format);
    }

    /** The page images that the detail view shows, or null before its page is loaded. */
    public static List<String> pages(android.app.Activity activity) {
        WebView webView = (WebView) activity.findViewById(R.id.item_detail_web_view);
        if (webView == null || shadowOf(webView).getLastLoadDataWithBaseURL() == null) {
            return null;
        }
        List<String> pages = new ArrayList<>();
        Matcher img = Pattern.compile("<img src=\"file://([^\"]+)\" alt").matcher(shadowOf(webView).getLastLoadDataWithBaseURL().data);
        while (img.find()) {
            pages.add(img.group(1));
        }
        return pages;
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    public static void waitUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Each row of the document list as "name | date and time". */
    public static List<String> rows(ItemListActivity activity) {
        ItemListFragment fragment = (ItemListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.item_list);
        ListView listView = fragment.getListView();
        ListAdapter adapter = listView.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            rows.add(((TextView) row.findViewById(R.id.toptext)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.bottomtext)).getText());
        }
        return rows;
    }
}
