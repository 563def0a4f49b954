/*
 * The start command, run as a Robolectric test, prints the list screen's title and rows. With a
 * non-empty document property, the command also starts the conversion server and opens the file
 * through VIEW. It then waits for either the detail screen or the closed progress dialog. On
 * success it builds ItemDetailActivity from the started intent and prints its page images and PDF
 * sizes.
 */
package com.privilor.ooreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.privilor.ooreader.manager.ResourceManagerImpl;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import converter.ConversionServer;

/**
 * The README's start command (not one of the tests): starts the app under Robolectric and prints
 * the list screen. With -Ddocument=PATH it opens that document as another app would (VIEW), with
 * the conversion server replacement running, and prints the detail screen once it is converted.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String document = System.getProperty("document", "");
        // The server runs only when a document is given; when it does, the finally block stops it.
        ConversionServer server = document.isEmpty() ? null : AppTestSupport.startServer();
        try {
            Intent intent = document.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                    : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(document).getAbsoluteFile()));
            final ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class, intent).setup().get();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            System.out.println("== " + list.getTitle() + " ==");
            List<String> rows = AppTestSupport.rows(list);
            for (String row : rows) {
                System.out.println("  " + row);
            }
            if (rows.isEmpty()) {
                System.out.println("  (no documents)");
            }
            if (server != null) {
                System.out.println("converting " + document + " ...");
                // Uses the same end test as the list tests: either a started activity, or a closed
                // progress dialog when conversion failed.
                AppTestSupport.waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null
                        || (list.dialog != null && !list.dialog.isShowing()), 180000);
                Intent shown = shadowOf(list).getNextStartedActivity();
                if (shown == null) {
                    System.out.println("conversion failed: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
                    return;
                }
                final ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, shown).setup().get();
                // The detail screen fills its pages later, so this polls for up to 10000 ms until
                // pages() is not null.
                AppTestSupport.waitUntil(() -> AppTestSupport.pages(detail) != null, 10000);
                String id = shown.getStringExtra(ItemDetailFragment.ARG_ITEM_ID);
                System.out.println("== " + detail.getActionBar().getTitle() + " ==");
                for (String page : AppTestSupport.pages(detail)) {
                    System.out.println("  page image: " + page + " (" + new File(page).length() + " bytes)");
                }
                File pdf = new ResourceManagerImpl(detail).getPdfFile(
                        com.privilor.ooreader.model.OOReaderContent.ITEM_MAP.get(Long.valueOf(id)).getConversionId());
                System.out.println("  PDF: " + pdf + " (" + pdf.length() + " bytes)");
            }
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }
}
