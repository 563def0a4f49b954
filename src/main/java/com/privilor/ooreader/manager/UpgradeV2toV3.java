/*
 * Background task that recursively deletes the img folder under the app's external files
 * directory. It uses the application context rather than the execute arguments, and always returns
 * null.
 */
package com.privilor.ooreader.manager;

import android.content.Context;
import android.os.AsyncTask;

import com.privilor.ooreader.OOReaderApplication;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * AsyncTask to migrate file storages from V2 to V3: removes the image directory.
 */
class UpgradeV2toV3 extends AsyncTask<Context, Integer, Long> {
    @Override
    protected void onPreExecute() {}

    @Override
    protected Long doInBackground(Context... args) {
        Context ctxt = OOReaderApplication.getContext();

        // Remove the image directory
        File imgDir = new File(ctxt.getExternalFilesDir(null), "img");
        // A missing folder is skipped, so a second run does nothing; delete failures are only
        // printed.
        if(imgDir.exists()) {
            try {
                FileUtils.deleteDirectory(imgDir);
            } catch (IOException e) { e.printStackTrace(); }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Long result) {}
}
