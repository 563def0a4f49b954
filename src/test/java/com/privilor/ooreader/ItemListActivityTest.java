package com.privilor.ooreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.privilor.ooreader.manager.ResourceManagerImpl;
import com.privilor.ooreader.model.Item;
import com.privilor.ooreader.model.ItemDevice;
import com.privilor.ooreader.model.OOReaderContent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemListActivityTest {

    /** Job 1: the first start migrates the old layout; a later start reads every stored document. */
    @Test
    public void listShowsMigratedAndStoredDocuments() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File old = new File(app.getExternalFilesDir(null), "7");
        FileUtils.writeStringToFile(new File(old, "7.src"), "source", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(old, "7.pdf"), "%PDF", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(old, "page1.png"), "png", StandardCharsets.UTF_8);
        app.getSharedPreferences("ooreader.pref", 0).edit().putString("7.name", "Old letter.odt").commit();

        final ItemListActivity first = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        AppTestSupport.waitUntil(() -> AppTestSupport.rows(first).size() == 1, 10000);
        assertTrue(AppTestSupport.rows(first).get(0).startsWith("Old letter.odt | "));
        Item migrated = OOReaderContent.ITEMS.get(0);
        ResourceManagerImpl store = new ResourceManagerImpl(app);
        assertEquals("source", FileUtils.readFileToString(store.getSrcFile(migrated.getId()), StandardCharsets.UTF_8));
        assertTrue(store.getPdfFile(7).exists());
        assertTrue(new File(store.getImgFile(7), "page1.png").exists());

        File doc = new File(app.getCacheDir(), "Budget.ods");
        FileUtils.writeStringToFile(doc, "cells", StandardCharsets.UTF_8);
        store.addItem(new ItemDevice(doc.getPath(), doc));

        List<String> rows = AppTestSupport.rows(Robolectric.buildActivity(ItemListActivity.class).setup().get());
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith("Old letter.odt | "));
        assertTrue(rows.get(1).startsWith("Budget.ods | "));
    }
}
