package com.privilor.ooreader.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.privilor.ooreader.OOReaderApplication;
import com.privilor.ooreader.model.Item;
import com.privilor.ooreader.model.ItemIntent;
import com.privilor.ooreader.model.OOReaderContent;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;

/**
 * AsyncTask to migrate file storages from V1 to V2
 */
class UpgradeV1toV2 extends AsyncTask<Context, Integer, Long> {
    @Override
    protected void onPreExecute() {}

    @Override
    protected Long doInBackground(Context... args) {
        // The Context passed to execute() is ignored; the application context is used for the
        // resource manager, preferences and storage paths.
        Context ctxt = OOReaderApplication.getContext();
        IResourceManager mgr = new ResourceManagerImpl(ctxt);
        SharedPreferences pref = ctxt.getSharedPreferences( IResourceManager.PREFERENCE_FILE, Context.MODE_PRIVATE);

        // Go through previous documents storage, build index list and move files
        for (File fileDir : mgr.getFileList(ctxt)) {
            if(fileDir == null) continue;
            // The directory name is the numeric conversion id
            String id = fileDir.getName();
            // V1 kept display names in preferences under "<id>.name"; without an entry the id
            // itself becomes the name.
            String name = pref.getString( id + ".name", id);
            Date date = new Date( fileDir.lastModified());
            // Store ID used as name in various files
            Long conversionId = Long.parseLong(id);

            // Build a new item and store it
            Item item = new ItemIntent();
            item.setName( name);
            item.setDate( date);
            item.setConversionId( conversionId);
            item.setSize( fileDir.length());
            // Each directory is registered in the manager and the in-memory content before its
            // files are moved.
            mgr.addItem( item);
            OOReaderContent.addItem( item);

            // Move "id.src" to the item's source file
            try {
                // The source file is keyed by item.id, while the PDF and images below are keyed by
                // the conversion id.
                FileUtils.moveFile( new File( fileDir, id + ".src"), mgr.getSrcFile( item.id));
            } catch (IOException e) { e.printStackTrace(); }

            // Move "id.pdf" to the item's PDF file
            try {
                // Each move has its own catch, so a missing file is logged and the other moves
                // still run.
                FileUtils.moveFile( new File( fileDir, id + ".pdf"), mgr.getPdfFile( conversionId));
            } catch (IOException e) { e.printStackTrace(); }

            // Move PNG images into <external files>/img/<conversionId>/
            String[] ext = { "png"};
            // Only PNG files directly in the directory are moved; subdirectories are not searched.
            Iterator<File> iter = FileUtils.iterateFiles( fileDir, ext, false);
            while( iter.hasNext()) {
                try {
                    // The last argument creates img/<conversionId> when it is missing.
                    FileUtils.moveFileToDirectory( iter.next(),
                            new File(new File(ctxt.getExternalFilesDir(null), "img"), Long.toString(conversionId)), true);
                } catch (IOException e) { e.printStackTrace(); }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Long result) {}
}
