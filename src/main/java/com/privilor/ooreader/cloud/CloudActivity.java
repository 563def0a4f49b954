/*
 * Browses one cloud drive and hands picked files to the fragment for download. On first creation
 * it reads the source code from the intent, falling back to Box's code, and adds that drive's
 * CloudFragment at its root folder id. Picks come back through onListFragmentInteraction. A folder
 * replaces the fragment with one for that folder on the back stack, so Back climbs to the parent;
 * a file goes to the current fragment's loadFile. A local receiver, registered in onCreate and
 * dropped in onDestroy, passes cloud list refreshes to the shown fragment. On the finish event it
 * relays the item id to the list screen's refresh message and closes the screen.
 */
package com.privilor.ooreader.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import com.privilor.ooreader.R;
import com.privilor.ooreader.cloud.model.CloudContent;
import com.privilor.ooreader.helper.MessageHelper;
import com.privilor.ooreader.model.Item;

/**
 * Browses one cloud drive, given by {@link #EXTRA_SOURCE} (an {@link Item.Source} code): a folder
 * opens on the back stack, a file is downloaded and stored, then the screen closes and the list
 * converts and shows it.
 */
public class CloudActivity extends FragmentActivity implements CloudFragment.OnListFragmentInteractionListener {

    public static final String EXTRA_SOURCE = "source";

    /**
     * Only the two actions in the filter built in onCreate reach this receiver, so the else branch
     * handles the finish event.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (MessageHelper.EventNameRefreshListCloud.equals(intent.getAction())) {
                CloudFragment fragment = getCloudFragment();
                // A refresh that arrives while the container holds no fragment is dropped.
                if (fragment != null) {
                    fragment.onReceive(context, intent);
                }
            } else {
                // The long extra is boxed, or null when the sender gave no id, so a missing id is
                // never sent on as 0.
                MessageHelper.sendRefreshListMessage(context, intent.hasExtra(MessageHelper.ExtraItemId)
                        ? intent.getLongExtra(MessageHelper.ExtraItemId, 0) : null);
                // The screen closes only after the list has been told, which returns the user to
                // the list.
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud);

        IntentFilter filter = new IntentFilter(MessageHelper.EventNameRefreshListCloud);
        filter.addAction(MessageHelper.EventNameFinishCloudActivity);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // On recreation the fragment manager restores the fragment stack, including folders on the
        // back stack, so none is added here.
        if (savedInstanceState == null) {
            CloudFragment fragment;
            // Each drive starts at its own root id: an empty string for Dropbox and OneDrive,
            // "root" for Google Drive, and "0" for Box; the default branch also serves any other
            // source code.
            switch (Item.Source.fromInteger(getIntent().getIntExtra(EXTRA_SOURCE, Item.Source.Box.getSource()))) {
                case DropBox:
                    fragment = CloudFragmentDropbox.newInstance(this, "");
                    break;
                case GoogleDrive:
                    fragment = CloudFragmentGoogleDrive.newInstance(this, "root");
                    break;
                case OneDrive:
                    fragment = CloudFragmentOneDrive.newInstance(this, "");
                    break;
                default:
                    fragment = CloudFragmentBox.newInstance(this, "0");
                    break;
            }
            getSupportFragmentManager().beginTransaction().add(R.id.cloudContainer, fragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private CloudFragment getCloudFragment() {
        return (CloudFragment) getSupportFragmentManager().findFragmentById(R.id.cloudContainer);
    }

    @Override
    public void onListFragmentInteraction(CloudContent.CloudItem item) {
        if (item.isFolder) {
            // The previous folder's fragment stays on the back stack, so Back pops to it before
            // leaving the activity.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.cloudContainer, getCloudFragment().getFragmentForFolder(item))
                    .addToBackStack(null).commit();
        } else {
            // The download runs in the current fragment, which is also given this screen as the
            // listener.
            getCloudFragment().loadFile(item, this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cloud, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.disconnect) {
            // The fragment for the current folder handles sign-out for its drive.
            getCloudFragment().disconnect();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
