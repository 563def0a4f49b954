/*
 * Declares the operations on the app's document items and their files: adding, renaming, updating
 * and removing items, checking the network type, and locating temporary, source, PDF, image and
 * SVG files. It also covers uploading a file for PDF conversion and fetching an image conversion,
 * both with progress reporting.
 */
package com.privilor.ooreader.manager;

import android.content.ContentResolver;
import android.content.Context;

import com.privilor.ooreader.model.Item;

import java.io.File;
import java.util.List;

public interface IResourceManager {

	/**
	 * Preference file name, available as a constant to every implementer.
	 */
	public static final String PREFERENCE_FILE = "ooreader.pref";

	public void removeFile(String fileName, boolean backgroundMode);

	public Item addItem(Context context, Item item);

	public Item addItem(Item item);

	/**
	 * Stores the new name and refreshes the list; the document is not converted again.
	 */
	public Item renameItem(Item item, String name);

	public Item removeItem(Item item);
	
	public Item removeFileOfItem(Item item);
	
	public boolean isCarrierConnection();
	
	public boolean isReachableConnection();
	
	public boolean isWiFiConnection();

	public Item updateItem(Context context, Item item);

	public List<Item> getItems(Context context);

	public File getTempFile();

	/**
	 * PDF, image and SVG files are looked up by conversion id, while source files are looked up by
	 * item id.
	 */
	public File getPdfFile(long conversionId);

	public File getImgFile(long conversionId);

	public File getSvgFile(long conversionId);

	public File getSrcFile(long idItem);

	/**
	 * With makeFolder true, the folder of the source files is created when missing.
	 */
	public File getSrcFile(long idItem, boolean makeFolder);

	public File[] getFileList(Context context);

	public long uploadFileForPdfConversion(ContentResolver contentResolver, Context context, File file,
			IResourceProgress progress);

	public long getImageConversion(ContentResolver contentResolver, Context context, long conversionId, int pageCount, IResourceProgress progress);
}
