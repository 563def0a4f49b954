/*
 * Drives the list and detail screens in Robolectric on documents that
 * AppTestSupport.storeConverted places directly in the store: a row, a source file, a PDF and one
 * page image, with no conversion run. Before each test the LocalBroadcastManager singleton is
 * reset, so receivers left by earlier screens cannot react. openFromList follows the small-screen
 * path: it builds the list, clicks the row, and builds ItemDetailActivity from the intent the list
 * started. Menu actions go through clickMenuItem, dialogs are answered through their shadows, and
 * the main looper is idled before the assertions read state back from a new ResourceManagerImpl.
 */
package com.privilor.ooreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.IPrintManager;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.privilor.ooreader.manager.ResourceManagerImpl;
import com.privilor.ooreader.model.Item;
import com.privilor.ooreader.model.OOReaderContent;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ItemDetailActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by openFromList so that the rename and delete tests can read the list's rows after
     * acting on the detail screen.
     */
    private ItemListActivity list;

    @Before
    public void forgetEarlierScreens() {
        AppTestSupport.forgetEarlierScreens();
    }

    /** The detail screen of a stored document, as the list opens it when its row is picked. */
    private ItemDetailActivity openFromList(Item item) throws Exception {
        list = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        ListView listView = ((ItemListFragment) list.getSupportFragmentManager().findFragmentById(R.id.item_list)).getListView();
        // Looks up the list's own loaded instance through ITEM_MAP, because the list reloaded its
        // items from the store and the item passed in is the one storeConverted made; its index in
        // ITEMS serves as the row position.
        int position = OOReaderContent.ITEMS.indexOf(OOReaderContent.ITEM_MAP.get(item.getId()));
        // Under the default small-screen configuration there is no detail container, so the click
        // makes the list start ItemDetailActivity rather than fill a pane.
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, item.getId());
        // Robolectric records the started intent without launching it, so the detail screen is
        // built from that intent by hand.
        Intent shown = shadowOf(list).getNextStartedActivity();
        final ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, shown).setup().get();
        // pages stays null until the WebView has received data; the wait fails after 10 seconds.
        AppTestSupport.waitUntil(() -> AppTestSupport.pages(detail) != null, 10000);
        return detail;
    }

    /** Picking a row shows the document's page images, titled with its name. */
    @Test
    public void pickedDocumentShowsItsPages() throws Exception {
        // Conversion id 12 is the key under which the PDF and page images are stored.
        Item item = AppTestSupport.storeConverted(app, "Minutes.odt", 12);
        ItemDetailActivity detail = openFromList(item);
        assertEquals("Minutes.odt", detail.getActionBar().getTitle());
        File page = new File(new ResourceManagerImpl(app).getImgFile(12), "page001.png");
        // Exactly one image is expected, the page001.png that storeConverted wrote, referenced by
        // absolute path.
        assertEquals(java.util.Collections.singletonList(page.getAbsolutePath()), AppTestSupport.pages(detail));
    }

    /** The PDF opens in a viewer; messages when there is no viewer or no document. */
    @Test
    public void openAsPdf() throws Exception {
        Item item = AppTestSupport.storeConverted(app, "Minutes.odt", 12);
        ItemDetailActivity detail = openFromList(item);
        shadowOf(detail).clickMenuItem(R.id.elementShowAsPdf);
        // No app takes a PDF view intent yet, so nothing is started and the pdfViewerRequired
        // toast appears.
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertEquals(app.getString(R.string.pdfViewerRequired), ShadowToast.getTextOfLatestToast());

        // Once a viewer is registered, the same click starts ACTION_VIEW on the store's PDF file
        // for conversion id 12.
        AppTestSupport.registerViewer(app, new Intent(Intent.ACTION_VIEW).setType("application/pdf"));
        shadowOf(detail).clickMenuItem(R.id.elementShowAsPdf);
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals(Uri.fromFile(new ResourceManagerImpl(app).getPdfFile(12)), viewer.getData());

        // Called directly, because with no document the menu would not offer this action; a null
        // document gives the pdfViewNotAvailable toast.
        new CommonActivityHelper(detail).showAsPdf(null);
        assertEquals(app.getString(R.string.pdfViewNotAvailable), ShadowToast.getTextOfLatestToast());
    }

    /** The PDF and the source are shared as copies named after the document. */
    @Test
    public void shareSourceAndPdf() throws Exception {
        Item item = AppTestSupport.storeConverted(app, "Minutes.odt", 12);
        // Share targets for both MIME types are registered before the screen opens.
        AppTestSupport.registerViewer(app, new Intent(Intent.ACTION_SEND).setType("application/pdf"));
        AppTestSupport.registerViewer(app, new Intent(Intent.ACTION_SEND).setType("application/vnd.oasis.opendocument.text"));
        ItemDetailActivity detail = openFromList(item);
        // A PopupMenu supplies an empty Menu to pass to onCreateOptionsMenu, so the share-source
        // title can be read.
        android.view.Menu menu = new android.widget.PopupMenu(detail, null).getMenu();
        detail.onCreateOptionsMenu(menu);
        assertEquals(app.getString(R.string.shareSourceAs) + "ODT", menu.findItem(R.id.elementShareSrc).getTitle().toString());

        shadowOf(detail).clickMenuItem(R.id.elementSharePdf);
        // The started intent wraps the send intent under EXTRA_INTENT; the shared stream is a copy
        // named after the document with a pdf extension, so Minutes.odt becomes Minutes.pdf.
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File copy = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("Minutes.pdf", copy.getName());
        assertEquals("%PDF of Minutes.odt", FileUtils.readFileToString(copy, StandardCharsets.UTF_8));

        shadowOf(detail).clickMenuItem(R.id.elementShareSrc);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        copy = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("Minutes.odt", copy.getName());
        assertEquals("source of Minutes.odt", FileUtils.readFileToString(copy, StandardCharsets.UTF_8));
        // The send type is the OpenDocument text MIME type matching the odt source.
        assertEquals("application/vnd.oasis.opendocument.text", send.getType());
    }

    /** A rename changes the stored name, the list row and the title, with no new conversion. */
    @Test
    public void renameDocument() throws Exception {
        Item item = AppTestSupport.storeConverted(app, "Minutes.odt", 12);
        ItemDetailActivity detail = openFromList(item);
        shadowOf(detail).clickMenuItem(R.id.elementRename);
        // The rename dialog is the support-library AlertDialog, unlike the platform dialog used
        // for delete, so it is fetched through ShadowDialog.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("Board minutes.odt");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the button click before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Board minutes.odt", detail.getTitle().toString());
        assertEquals("Board minutes.odt", new ResourceManagerImpl(app).getItems(app).get(0).getName());
        // Index 0 is safe because this test stores a single document.
        assertTrue(AppTestSupport.rows(list).get(0).startsWith("Board minutes.odt | "));
        // A null progress dialog together with the unchanged conversion id 12 shows that no
        // conversion task ran.
        assertNull(list.dialog);
        assertEquals(12, new ResourceManagerImpl(app).getItems(app).get(0).getConversionId());
    }

    /**
     * Searches depth-first and returns the first EditText found, or null when the tree has none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A delete removes the row, the files and the list entry; the pane turns blank. */
    @Test
    @Config(qualifiers = "large")
    public void deleteDocumentInTwoPanes() throws Exception {
        Item kept = AppTestSupport.storeConverted(app, "Kept.odt", 11);
        Item item = AppTestSupport.storeConverted(app, "Minutes.odt", 12);
        ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        // Selecting the row replaces the pane's fragment; the idle commits that transaction so the
        // delete action finds the shown document.
        list.onItemSelected(item.getId());
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).clickMenuItem(R.id.elementDelete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation text is deleteConfirm with its "@" replaced by the document's name.
        assertEquals(app.getString(R.string.deleteConfirm).replace("@", "Minutes.odt"), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ResourceManagerImpl store = new ResourceManagerImpl(app);
        // Only Minutes is gone: its row, its source file, and the PDF and image folder under id
        // 12. Kept's PDF under id 11 survives, which shows the files are removed by conversion id.
        assertEquals(1, store.getItems(app).size());
        assertEquals(kept.getId(), store.getItems(app).get(0).getId());
        assertFalse(store.getSrcFile(item.getId()).exists());
        assertFalse(store.getPdfFile(12).exists());
        assertFalse(store.getImgFile(12).exists());
        assertTrue(store.getPdfFile(11).exists());
        assertEquals(1, AppTestSupport.rows(list).size());
        // After the delete the pane loads the blank page.
        assertEquals("file:///android_asset/blank.html",
                shadowOf((android.webkit.WebView) list.findViewById(R.id.item_detail_web_view)).getLastLoadedUrl());
    }

    /** A delete on the detail screen: the document is gone from the store and from the list. */
    @Test
    public void deleteDocumentOnDetailScreen() throws Exception {
        Item item = AppTestSupport.storeConverted(app, "Minutes.odt", 12);
        ItemDetailActivity detail = openFromList(item);
        shadowOf(detail).clickMenuItem(R.id.elementDelete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new ResourceManagerImpl(app).getItems(app).isEmpty());
        assertFalse(new ResourceManagerImpl(app).getPdfFile(12).exists());
        // The list screen that is still open behind the detail screen shows no rows either.
        assertTrue(AppTestSupport.rows(list).isEmpty());
    }

    /** Printing hands the print service a job that writes the document's PDF, or tells it the write failed. */
    @Test
    public void printWritesThePdf() throws Exception {
        Item item = AppTestSupport.storeConverted(app, "Minutes.odt", 12);
        ItemDetailActivity detail = openFromList(item);
        // a print service that keeps the job it is handed
        final AtomicReference<Object> delegate = new AtomicReference<>();
        IPrintManager service = (IPrintManager) Proxy.newProxyInstance(IPrintManager.class.getClassLoader(),
                new Class<?>[]{IPrintManager.class}, (proxy, method, args) -> {
                    delegate.set(args[1]);
                    return null;
                });
        ((ShadowContextImpl) Shadow.extract(detail.getBaseContext())).setSystemService(Context.PRINT_SERVICE,
                new PrintManager(detail, service, 0, 0));
        shadowOf(detail).clickMenuItem(R.id.elementPrint);
        // The app's PrintDocumentAdapter is read by reflection from the kept object's
        // mDocumentAdapter field.
        final AtomicReference<PrintDocumentAdapter> job = new AtomicReference<>(
                ReflectionHelpers.getField(delegate.get(), "mDocumentAdapter"));

        final AtomicReference<PrintDocumentInfo> layout = new AtomicReference<>();
        // Layout is run with no previous attributes; the reported document info must carry the
        // document's name.
        job.get().onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        layout.set(info);
                    }
                }, new Bundle());
        assertEquals("Minutes.odt", layout.get().getName());

        File out = new File(app.getCacheDir(), "printed.pdf");
        final AtomicReference<PageRange[]> written = new AtomicReference<>();
        // Try-with-resources closes the descriptor before the file is read back.
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(out,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE)) {
            job.get().onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            written.set(pages);
                        }
                    });
        }
        // A successful write reports ALL_PAGES, and the output file holds exactly the stored PDF's
        // text.
        assertArrayEquals(new PageRange[]{PageRange.ALL_PAGES}, written.get());
        assertEquals("%PDF of Minutes.odt", FileUtils.readFileToString(out, StandardCharsets.UTF_8));

        // without its PDF the job is told that the write failed
        new ResourceManagerImpl(app).getPdfFile(12).delete();
        final AtomicReference<String> failed = new AtomicReference<>();
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(out,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE)) {
            job.get().onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFailed(CharSequence error) {
                            failed.set(String.valueOf(error));
                        }
                    });
        }
        assertNotNull(failed.get());
    }
}
