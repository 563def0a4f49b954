/*
 * Copies an intent item's local source file, whose path is its source id, into a new temp file
 * from ResourceManagerImpl, so later steps work on a private copy.
 */
package com.privilor.ooreader.manager;

import com.privilor.ooreader.ItemListActivity;
import com.privilor.ooreader.model.ItemIntent;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class ItemManagerIntent implements ItemManagerInterface<ItemIntent> {
    private ItemListActivity itemListActivity = null;


    public ItemManagerIntent(ItemListActivity listActivity) {
        super();

        //Get the parent activity to update when elements are updated
        itemListActivity = listActivity;
    }

    @Override
    public void updateElementAttributs(final ItemIntent element) {
        // The copy runs only while no temp file is set, so repeated calls don't copy again; after
        // an IOException the temp file stays assigned although its content may be incomplete, and
        // no activity callback is made here.
        if (element.getTmpFile() == null)
        try {
            IResourceManager resourceManager = new ResourceManagerImpl(itemListActivity);
            element.setTmpFile(resourceManager.getTempFile());
            FileUtils.copyFile(new File(element.getSourceId()),element.getTmpFile());

        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
