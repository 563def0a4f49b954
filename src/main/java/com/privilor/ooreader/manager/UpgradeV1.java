/*
 * Background task that migrates the old storage layout: each stored directory, named by a numeric
 * conversion id, becomes a new ItemIntent registered with ResourceManagerImpl and OOReaderContent.
 * Its source, PDF and PNG files are then moved to the paths the resource manager derives from the
 * item id and conversion id. Display names come from the preference file under "<dir>.name",
 * falling back to the directory name. After the background work, onPostExecute refreshes the list
 * fragment when the task was started with an ItemListActivity.
 */
package com.privilor.ooreader.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.privilor.ooreader.ItemListActivity;
import com.privilor.ooreader.ItemListFragment;
import com.privilor.ooreader.R;
import com.privilor.ooreader.model.Item;
import com.privilor.ooreader.model.ItemIntent;
import com.privilor.ooreader.model.OOReaderContent;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;

public class UpgradeV1 extends AsyncTask<Context,Integer,Long> {

    /**
     * Set by doInBackground on the worker thread and read in onPostExecute; the first Context
     * passed to execute must be non-null.
     */
    Context activity = null;

    @Override
    protected Long doInBackground(Context... params) {
        activity = params[0];
        ResourceManagerImpl resourceManager = new ResourceManagerImpl(activity);

        SharedPreferences settings = activity.getSharedPreferences(IResourceManager.PREFERENCE_FILE,Context.MODE_PRIVATE);

        // List stored files
        for (File child : resourceManager.getFileList(activity.getApplicationContext())) {
            String oldResourceId = child.getName();

            String name = settings.getString(oldResourceId+".name", oldResourceId);
            // Because getString is given the directory name as its default, name is null only when
            // the stored value itself comes back null.
            if (name != null) {
                // The date comes from the directory's modification time; the following parseLong
                // throws NumberFormatException for a non-numeric directory name, which is not
                // caught and ends the task.
                Date date = new Date(child.lastModified());

                // Retrieve conversion Id based on directory name
                Long conversionId = Long.parseLong(oldResourceId);

                //Create the item and add it to resourceManager

                Item item = new ItemIntent();
                item.setName(name);
                item.setDate(date);
                item.setConversionId(conversionId);
                item.setSize(new File(child, oldResourceId + ".src").length());

                // getSrcFile below uses item.id, which is read only after this registration.
                resourceManager.addItem(activity, item);

                //Add the item to array
                OOReaderContent.addItem(item);

                // Each move has its own try so a missing .src or .pdf does not stop the other
                // moves; Commons IO moveFile also throws when the destination already exists.
                try {
                    FileUtils.moveFile(new File(child,oldResourceId + ".src"), resourceManager.getSrcFile(item.id));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    FileUtils.moveFile(new File(child,oldResourceId + ".pdf"), resourceManager.getPdfFile(conversionId));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only .png files directly inside the directory are taken (recursive is false),
                // and moveFileToDirectory with true creates the image directory if it is missing.
                Iterator<File> files = FileUtils.iterateFiles(child, new String[] {"png"},false);
                while (files.hasNext()) {
                    File file = files.next();
                    try {
                        FileUtils.moveFileToDirectory(file, resourceManager.getImgFile(conversionId),true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                }




            }

        }

        return null;
    }

    @Override
    protected void onPostExecute(Long aLong) {
        // The exact class is compared, so a subclass of ItemListActivity gets no refresh; this
        // runs on the UI thread, where touching the fragment is allowed.
        if (activity != null && activity.getClass() == ItemListActivity.class) {
            ItemListActivity listActivity = (ItemListActivity) activity;
            ItemListFragment itemListFragment = (ItemListFragment) listActivity.getSupportFragmentManager().
                    findFragmentById(R.id.item_list);
            itemListFragment.refreshList();
        }
    }
}
