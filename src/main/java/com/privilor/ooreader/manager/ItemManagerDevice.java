/*
 * Prepares a device item by copying the file at its source id path into a new temporary file from
 * ResourceManagerImpl, then notifies the item list activity.
 */
package com.privilor.ooreader.manager;

import com.privilor.ooreader.ItemListActivity;
import com.privilor.ooreader.model.ItemDevice;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class ItemManagerDevice implements ItemManagerInterface<ItemDevice> {
	
	private ItemListActivity itemListActivity=null;

	public ItemManagerDevice(ItemListActivity itemListActivity) {
		super();
		this.itemListActivity = itemListActivity;
	}

	@Override
	public void updateElementAttributs(ItemDevice element) {
		try {
			IResourceManager resourceManager = new ResourceManagerImpl(itemListActivity);
			element.setTmpFile(resourceManager.getTempFile());
			FileUtils.copyFile(new File(element.getSourceId()), element.getTmpFile());
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The callback runs whether or not the copy succeeded, and on the thread that called this
		// method.
		this.itemListActivity.elementUpdatedCallBack(element);
	}

}
