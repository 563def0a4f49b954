/*
 * Robolectric tests for the document list screen. Each test builds ItemListActivity, either
 * plainly or with a VIEW intent, and drives it through its menu, its picker result or the shared
 * AppTestSupport helpers. When a conversion is involved, a local ConversionServer runs and is
 * always stopped in a finally block. Outcomes are checked in three places: the rows on screen, the
 * static OOReaderContent ITEMS list and ITEM_MAP, and the files that ResourceManagerImpl reports
 * for an item id or conversion id.
 */
package com.privilor.ooreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privilor.ooreader.manager.ResourceManagerImpl;
import com.privilor.ooreader.model.Item;
import com.privilor.ooreader.model.ItemDevice;
import com.privilor.ooreader.model.OOReaderContent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import converter.ConversionServer;

@RunWith(RobolectricTestRunner.class)
public class ItemListActivityTest {

    /**
     * The Robolectric application context: its external files dir, cache dir and shared
     * preferences hold both the tests' input files and the app's stored state.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetEarlierScreens() {
        // Runs before every test, so that a screen built by an earlier test in the same run takes
        // no part in this one.
        AppTestSupport.forgetEarlierScreens();
    }

    /** The first start migrates the old layout; a later start reads every stored document. */
    @Test
    public void listShowsMigratedAndStoredDocuments() throws Exception {
        // The old layout is a folder named after the number 7, holding the source, PDF and page
        // images, with the display name kept under "7.name" in the "ooreader.pref" preferences.
        File old = new File(app.getExternalFilesDir(null), "7");
        FileUtils.writeStringToFile(new File(old, "7.src"), "source", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(old, "7.pdf"), "%PDF", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(old, "page1.png"), "png", StandardCharsets.UTF_8);
        app.getSharedPreferences("ooreader.pref", 0).edit().putString("7.name", "Old letter.odt").commit();

        final ItemListActivity first = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        // Polls for up to 10000 ms, because the migrated row may appear only after setup() has
        // returned.
        AppTestSupport.waitUntil(() -> AppTestSupport.rows(first).size() == 1, 10000);
        assertTrue(AppTestSupport.rows(first).get(0).startsWith("Old letter.odt | "));
        // ITEMS is static and shared by every screen; the migrated document is its first entry.
        Item migrated = OOReaderContent.ITEMS.get(0);
        ResourceManagerImpl store = new ResourceManagerImpl(app);
        // The source is looked up by the item's own id, while the PDF and the images are still
        // found under the old number 7.
        assertEquals("source", FileUtils.readFileToString(store.getSrcFile(migrated.getId()), StandardCharsets.UTF_8));
        assertTrue(store.getPdfFile(7).exists());
        assertTrue(new File(store.getImgFile(7), "page1.png").exists());

        File doc = new File(app.getCacheDir(), "Budget.ods");
        FileUtils.writeStringToFile(doc, "cells", StandardCharsets.UTF_8);
        // Added straight through the store rather than through the screen, so the second start can
        // only find it by reading storage.
        store.addItem(new ItemDevice(doc.getPath(), doc));

        // No wait here: the second start must show both rows, oldest first, as soon as setup()
        // returns.
        ItemListActivity second = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        List<String> rows = AppTestSupport.rows(second);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith("Old letter.odt | "));
        assertTrue(rows.get(1).startsWith("Budget.ods | "));
        // type and source icons: a spreadsheet (not its template) from the device
        ListView listView = ((ItemListFragment) second.getSupportFragmentManager().findFragmentById(R.id.item_list)).getListView();
        // Builds the Budget.ods row from the adapter directly, with no layout pass.
        View row = listView.getAdapter().getView(1, null, listView);
        // getCreatedFromResId tells which resource a drawable came from; .ods must map to oo_calc.
        assertEquals(R.drawable.oo_calc, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.logo_device_16, shadowOf(((ImageView) row.findViewById(R.id.iconSource)).getDrawable()).getCreatedFromResId());
    }

    private static Intent view(File file) {
        // This is how another app hands over a document: ACTION_VIEW with a file URI.
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
    }

    /** Waits for the conversion to end: on the detail screen, or on an error message. */
    private static Intent convertedDetail(final ItemListActivity activity) throws Exception {
        // Ends on either outcome: a started activity is only peeked at, not consumed, or else the
        // progress dialog exists and has closed. If dialog is still null, the wait goes on until
        // the 180000 ms limit.
        AppTestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null
                || (activity.dialog != null && !activity.dialog.isShowing()), 180000);
        // This call consumes the started activity; null means the conversion ended on its error
        // path.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A document sent by another app is stored, converted and shown. */
    @Test
    public void documentFromAnotherAppIsConvertedAndShown() throws Exception {
        File odt = AppTestSupport.makeDocument(app.getCacheDir(), "Letter", "odt", "Dear reader,\n\nhello.");
        ConversionServer server = AppTestSupport.startServer();
        try {
            ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class, view(odt)).setup().get();
            Intent detail = convertedDetail(activity);
            assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals(app.getString(R.string.done), ShadowToast.getTextOfLatestToast());
            // The item id travels as a string extra, so it is parsed to Long before the ITEM_MAP
            // lookup.
            Item item = OOReaderContent.ITEM_MAP.get(Long.valueOf(detail.getStringExtra(ItemDetailFragment.ARG_ITEM_ID)));
            assertTrue(AppTestSupport.rows(activity).get(0).startsWith("Letter.odt | "));
            assertEquals(Item.Source.Intent, item.getSource());
            ResourceManagerImpl store = new ResourceManagerImpl(app);
            assertTrue(FileUtils.contentEquals(odt, store.getSrcFile(item.getId())));
            // ISO_8859_1 maps every byte to one char, so the PDF header can be read from binary
            // content.
            assertTrue(FileUtils.readFileToString(store.getPdfFile(item.getConversionId()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
            // Page images use three-digit numbering starting at page001.png, and the first one
            // must not be empty.
            assertTrue(new File(store.getImgFile(item.getConversionId()), "page001.png").length() > 0);
            // the conversion id is stored with the row
            assertEquals(item.getConversionId(), store.getItems(app).get(0).getConversionId());
        } finally {
            server.stop();
        }
    }

    /** A document picked on the device is stored, converted and shown. */
    @Test
    public void documentFromTheDeviceIsConvertedAndShown() throws Exception {
        File rtf = new File(app.getCacheDir(), "Notes.rtf");
        FileUtils.writeStringToFile(rtf, "{\\rtf1\\ansi Notes from the device\\par}", StandardCharsets.US_ASCII);
        ConversionServer server = AppTestSupport.startServer();
        try {
            ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();
            // addFromDevice must start an ACTION_GET_CONTENT picker; receiveResult then returns
            // the RTF as if the user had picked it.
            shadowOf(activity).clickMenuItem(R.id.addFromDevice);
            Intent picker = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(rtf)));

            Intent detail = convertedDetail(activity);
            assertNotNull(detail);
            Item item = OOReaderContent.ITEM_MAP.get(Long.valueOf(detail.getStringExtra(ItemDetailFragment.ARG_ITEM_ID)));
            assertEquals("Notes.rtf", item.getName());
            assertEquals(Item.Source.Device, item.getSource());
            assertTrue(new File(new ResourceManagerImpl(app).getImgFile(item.getConversionId()), "page001.png").exists());
        } finally {
            server.stop();
        }
    }

    /** A type the converter doesn't take is refused; a document it can't convert, or whose pages it can't make, ends on the error. */
    @Test
    public void unsupportedAndBrokenDocumentsAreNotShown() throws Exception {
        File txt = new File(app.getCacheDir(), "notes.txt");
        FileUtils.writeStringToFile(txt, "plain text", StandardCharsets.UTF_8);
        // No server is running: a .txt file is refused before any conversion starts.
        ItemListActivity refused = Robolectric.buildActivity(ItemListActivity.class, view(txt)).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.extensionNotSupportedM),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A null dialog shows that no progress dialog was ever created for the refused type.
        assertNull(refused.dialog);
        assertTrue(AppTestSupport.rows(refused).isEmpty());

        File broken = new File(app.getCacheDir(), "broken.odt");
        // The bytes begin like a zip archive but are not a document, so the server is sent
        // something it cannot convert.
        FileUtils.writeByteArrayToFile(broken, "PK\3\4 not a document".getBytes(StandardCharsets.US_ASCII));
        ConversionServer server = AppTestSupport.startServer();
        try {
            ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class, view(broken)).setup().get();
            assertNull(convertedDetail(activity));
            assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
            // The row is kept, but with conversion id 0, because the conversion never completed.
            assertEquals(0, OOReaderContent.ITEMS.get(0).getConversionId());
        } finally {
            server.stop();
        }

        // the server makes the PDF, then is gone before the page images: an error, the PDF is kept
        File memo = new File(app.getCacheDir(), "Memo.rtf");
        FileUtils.writeStringToFile(memo, "{\\rtf1 memo}", StandardCharsets.US_ASCII);
        // serveOnce answers a single request with these headers and a PDF body; no second answer
        // comes for the page images.
        CompletableFuture<String> pdfOnly = AppTestSupport.serveOnce("Response-Code: 0\r\nConversion-Id: 42\r\n", "%PDF".getBytes(StandardCharsets.US_ASCII));
        ItemListActivity noPages = Robolectric.buildActivity(ItemListActivity.class, view(memo)).setup().get();
        assertNull(convertedDetail(noPages));
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        // Blocks until that one served exchange has completed before storage is checked.
        pdfOnly.get();
        // Index 1, because the broken.odt row from above is still first; the 42 from the
        // Conversion-Id header is stored even though no pages were made.
        assertEquals(42, new ResourceManagerImpl(app).getItems(app).get(1).getConversionId());
        assertTrue(new ResourceManagerImpl(app).getPdfFile(42).exists());
    }

    /** The menu's About shows the about page; a two-pane list starts on the blank page. */
    @Test
    @Config(qualifiers = "large")
    public void aboutAndBlankPages() throws Exception {
        ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        WebView pane = (WebView) activity.findViewById(R.id.item_detail_web_view);
        assertEquals("file:///android_asset/blank.html", shadowOf(pane).getLastLoadedUrl());

        shadowOf(activity).clickMenuItem(R.id.about);
        // Lets pending main-thread work run, so the pane shows the about page before it is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        pane = (WebView) activity.findViewById(R.id.item_detail_web_view);
        assertEquals("file:///android_asset/" + app.getString(R.string.aboutFile), shadowOf(pane).getLastLoadedUrl());
        assertEquals(app.getString(R.string.about), activity.getActionBar().getTitle());
        // open() throws if the asset is missing, so this proves the file named by aboutFile ships
        // with the app.
        assertNotNull(app.getAssets().open(app.getString(R.string.aboutFile)));
    }

    /** The banner stays hidden without an ad, and no interstitial holds an action up. */
    @Test
    public void adsNeverHoldTheAppUp() throws Exception {
        Item item = AppTestSupport.storeConverted(app, "Report.docx", 31);
        ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Without a loaded ad, the banner stays GONE rather than taking up space.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

        // Registers a PDF viewer, so showAsPdf has an activity to start.
        AppTestSupport.registerViewer(app, new Intent(Intent.ACTION_VIEW).setType("application/pdf"));
        activity.getCommonActivityHelper().showAsPdf(OOReaderContent.ITEM_MAP.get(item.getId()));
        // The very next started activity is the viewer itself, so nothing was shown in between.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(com.privilor.ooreader.helper.ProVersionHelper.isPRO());
    }
}
