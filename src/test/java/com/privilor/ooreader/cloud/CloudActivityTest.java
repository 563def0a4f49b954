package com.privilor.ooreader.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.privilor.ooreader.AppTestSupport;
import com.privilor.ooreader.ItemDetailActivity;
import com.privilor.ooreader.ItemListActivity;
import com.privilor.ooreader.R;
import com.privilor.ooreader.manager.ResourceManagerImpl;
import com.privilor.ooreader.model.Item;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import converter.ConversionServer;

@RunWith(RobolectricTestRunner.class)
public class CloudActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private File drive;
    private ItemListActivity list;

    /** A drive with two files and a subfolder holding a third; no screen of an earlier test listens. */
    @Before
    public void makeDrive() throws Exception {
        AppTestSupport.forgetEarlierScreens();
        drive = new File(app.getCacheDir(), "drive");
        FileUtils.writeStringToFile(new File(drive, "Report.odt"), "report", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(drive, "Budget.ods"), "budget", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(drive, "Archive/Old minutes.rtf"), "{\\rtf1 minutes}", StandardCharsets.UTF_8);
        System.setProperty("box.drive", drive.getPath());
        System.setProperty("onedrive.drive", drive.getPath());
    }

    /** The cloud screen as the list's menu opens it. */
    private CloudActivity open(int menuItem) {
        list = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(menuItem);
        return Robolectric.buildActivity(CloudActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private static RecyclerView shownList(CloudActivity cloud) {
        RecyclerView recyclerView = (RecyclerView) cloud.getSupportFragmentManager().findFragmentById(R.id.cloudContainer).getView();
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1000, 2000);
        return recyclerView;
    }

    /** The names the cloud screen lists, once it lists that many. */
    private static List<String> names(final CloudActivity cloud, final int count) throws Exception {
        AppTestSupport.waitUntil(() -> shownList(cloud).getChildCount() == count, 10000);
        List<String> names = new ArrayList<>();
        RecyclerView recyclerView = shownList(cloud);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            names.add(((TextView) recyclerView.getChildAt(i).findViewById(R.id.topTextCloudItem)).getText().toString());
        }
        return names;
    }

    private static void tap(CloudActivity cloud, String name) {
        RecyclerView recyclerView = shownList(cloud);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View row = recyclerView.getChildAt(i);
            if (((TextView) row.findViewById(R.id.topTextCloudItem)).getText().toString().equals(name)) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Lists the drive, goes into the subfolder and back, downloads a file and stores it. */
    private void browseAndDownload(int menuItem, Item.Source source) throws Exception {
        final CloudActivity cloud = open(menuItem);
        assertEquals(java.util.Arrays.asList("Archive", "Budget.ods", "Report.odt"), names(cloud, 3));
        assertTrue(((TextView) shownList(cloud).getChildAt(1).findViewById(R.id.bottomTextCloudItem)).getText().toString().endsWith(" - 6 B"));
        tap(cloud, "Archive");
        assertEquals(java.util.Collections.singletonList("Old minutes.rtf"), names(cloud, 1));
        cloud.onBackPressed();
        assertEquals(3, names(cloud, 3).size());
        tap(cloud, "Archive");
        names(cloud, 1);
        ConversionServer server = AppTestSupport.startServer();
        try {
            tap(cloud, "Old minutes.rtf");
            AppTestSupport.waitUntil(cloud::isFinishing, 10000);
            // the list converts it, then shows it
            AppTestSupport.waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null, 180000);
        } finally {
            server.stop();
        }
        assertEquals(ItemDetailActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppTestSupport.rows(list).get(0).startsWith("Old minutes.rtf | "));

        ItemListActivity restarted = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        assertTrue(AppTestSupport.rows(restarted).get(0).startsWith("Old minutes.rtf | "));
        Item stored = new ResourceManagerImpl(app).getItems(app).get(0);
        assertEquals(source, stored.getSource());
        assertEquals("{\\rtf1 minutes}", FileUtils.readFileToString(new ResourceManagerImpl(app).getSrcFile(stored.getId()), StandardCharsets.UTF_8));
        assertTrue(new File(new ResourceManagerImpl(app).getImgFile(stored.getConversionId()), "page001.png").exists());
    }

    /** A document added from Box is stored, converted and shown. */
    @Test
    public void addFromBox() throws Exception {
        browseAndDownload(R.id.addFromBox, Item.Source.Box);
    }

    /** A document added from OneDrive is stored, converted and shown. */
    @Test
    public void addFromOneDrive() throws Exception {
        browseAndDownload(R.id.addFromOneDrive, Item.Source.OneDrive);
    }

    /** The Box list changes only on the main thread, lists again after the screen is recreated, and a file row reused for a folder drops the file's line. */
    @Test
    public void boxListOnTheMainThread() throws Exception {
        list = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.addFromBox);
        ActivityController<CloudActivity> controller = Robolectric.buildActivity(CloudActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        names(controller.get(), 3);
        tap(controller.get(), "Archive");
        names(controller.get(), 1);
        FileUtils.writeStringToFile(new File(drive, "Agenda.odt"), "agenda", StandardCharsets.UTF_8);
        // back lists the top folder again; once that listing is done, what the adapter reads still
        // waits for the main thread
        controller.get().onBackPressed();
        Thread.sleep(500);
        assertEquals(3, shownList(controller.get()).getAdapter().getItemCount());
        names(controller.get(), 4);

        controller.recreate();
        assertEquals(java.util.Arrays.asList("Agenda.odt", "Archive", "Budget.ods", "Report.odt"), names(controller.get(), 4));

        RecyclerView recyclerView = shownList(controller.get());
        RecyclerView.ViewHolder fileRow = recyclerView.getChildViewHolder(recyclerView.getChildAt(0));
        recyclerView.getAdapter().bindViewHolder(fileRow, 1);
        assertEquals("Archive", ((TextView) fileRow.itemView.findViewById(R.id.topTextCloudItem)).getText().toString());
        assertEquals("", ((TextView) fileRow.itemView.findViewById(R.id.bottomTextCloudItem)).getText().toString());
    }

    /** A download whose file can't be written (its place is taken by a folder) keeps nothing and converts nothing. */
    private void failedDownload(int menuItem) throws Exception {
        CloudActivity cloud = open(menuItem);
        names(cloud, 3);
        File taken = new ResourceManagerImpl(app).getSrcFile(1, true);
        assertTrue(taken.mkdir());
        tap(cloud, "Report.odt");
        AppTestSupport.waitUntil(cloud::isFinishing, 10000);
        assertTrue(new ResourceManagerImpl(app).getItems(app).isEmpty());
        assertFalse(taken.exists());
        assertNull(list.dialog);
    }

    /** A failed Box download keeps nothing. */
    @Test
    public void failedBoxDownloadKeepsNothing() throws Exception {
        failedDownload(R.id.addFromBox);
    }

    /** A failed OneDrive download keeps nothing. */
    @Test
    public void failedOneDriveDownloadKeepsNothing() throws Exception {
        failedDownload(R.id.addFromOneDrive);
    }

    /** The menu's disconnect signs out: a file tapped then is not downloaded. */
    @Test
    public void disconnectSignsOut() throws Exception {
        CloudActivity cloud = open(R.id.addFromBox);
        names(cloud, 3);
        shadowOf(cloud).clickMenuItem(R.id.disconnect);
        tap(cloud, "Report.odt");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cloud.isFinishing());
        assertTrue(new ResourceManagerImpl(app).getItems(app).isEmpty());
    }

    /** Dropbox without a stored token stops at its sign-in: nothing is listed. */
    @Test
    public void dropboxStopsAtSignIn() throws Exception {
        CloudActivity cloud = open(R.id.addFromDropbox);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shownList(cloud).getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, cloud.findViewById(R.id.cloudProgress).getVisibility());
        assertFalse(cloud.isFinishing());
    }

    /** Dropbox with a stored token that can't list (no network here, or a stale token): the progress ends. */
    @Test
    public void dropboxListingFailureEndsTheProgress() throws Exception {
        app.getSharedPreferences("ooreader", Context.MODE_PRIVATE).edit().putString("dropbox-access-token", "stale").commit();
        final CloudActivity cloud = open(R.id.addFromDropbox);
        try {
            assertEquals(View.VISIBLE, cloud.findViewById(R.id.cloudProgress).getVisibility());
            AppTestSupport.waitUntil(() -> cloud.findViewById(R.id.cloudProgress).getVisibility() == View.INVISIBLE, 60000);
            assertEquals(0, shownList(cloud).getAdapter().getItemCount());
        } finally {
            // every Dropbox screen shares the token
            shadowOf(cloud).clickMenuItem(R.id.disconnect);
        }
    }

    /** Google Drive without Play services stops at the Play services dialog. */
    @Test
    public void googleDriveStopsAtPlayServicesDialog() throws Exception {
        CloudActivity cloud = open(R.id.addFromGoogleDrive);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(0, shownList(cloud).getAdapter().getItemCount());
    }
}
