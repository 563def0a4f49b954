package com.privilor.ooreader;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import com.privilor.ooreader.cloud.CloudActivity;
import com.privilor.ooreader.helper.ActivityHelper;
import com.privilor.ooreader.helper.MessageHelper;
import com.privilor.ooreader.manager.FileConversionTask;
import com.privilor.ooreader.manager.IResourceManager;
import com.privilor.ooreader.manager.ItemManagerDevice;
import com.privilor.ooreader.manager.ItemManagerIntent;
import com.privilor.ooreader.manager.ResourceManagerImpl;
import com.privilor.ooreader.model.Item;
import com.privilor.ooreader.model.ItemDevice;
import com.privilor.ooreader.model.ItemIntent;
import com.privilor.ooreader.model.OOReaderContent;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/**
 * The list of documents (the launcher screen). On a large screen it shows the picked document in
 * its own detail pane, else it opens {@link ItemDetailActivity}. It imports the documents that
 * other apps send (VIEW), that the user picks on the device or in a cloud drive, and converts them.
 */
public class ItemListActivity extends FragmentActivity implements ItemListFragment.Callbacks {

    static final int REQUEST_DEVICE_FILE = 1;

    /**
     * The conversion's progress dialog, set by {@link FileConversionTask}.
     */
    public ProgressDialog dialog;

    private boolean mTwoPane;
    private IResourceManager resourceManager;
    private ActivityHelper activityHelper;
    private CommonActivityHelper commonActivityHelper;

    /**
     * RefreshList: a renamed or added document. A document added from a cloud drive is then
     * converted and shown.
     */
    private final BroadcastReceiver refreshListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getListFragment().refreshList();
            if (MessageHelper.ListActionAddFromCloud.equals(intent.getStringExtra(MessageHelper.ExtraListAction))
                    && intent.hasExtra(MessageHelper.ExtraItemId)) {
                Item item = OOReaderContent.ITEM_MAP.get(intent.getLongExtra(MessageHelper.ExtraItemId, 0));
                if (item != null) {
                    new FileConversionTask(ItemListActivity.this, getContentResolver()).execute(item);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resourceManager = new ResourceManagerImpl(this);
        activityHelper = new ActivityHelper(this);
        commonActivityHelper = new CommonActivityHelper(this);

        // The first read creates the store, whose creation moves the documents of the old layout.
        OOReaderContent.ITEMS.clear();
        OOReaderContent.ITEM_MAP.clear();
        for (Item item : resourceManager.getItems(this)) {
            OOReaderContent.addItem(item);
        }

        setContentView(R.layout.activity_item_list);
        if (findViewById(R.id.item_detail_container) != null) {
            mTwoPane = true;
            getListFragment().setActivateOnItemClick(true);
            if (savedInstanceState == null) {
                showBlank();
            }
        }
        activityHelper.initAdsBanner(findViewById(R.id.adView));

        LocalBroadcastManager.getInstance(this).registerReceiver(refreshListReceiver,
                new IntentFilter(MessageHelper.EventNameRefreshList));

        Uri uri = getIntent().getData();
        if (savedInstanceState == null && Intent.ACTION_VIEW.equals(getIntent().getAction()) && uri != null) {
            File file = new File(uri.getPath());
            ItemIntent item = new ItemIntent();
            item.setSourceId(file.getPath());
            item.setName(file.getName());
            item.setSize(file.length());
            item.setDate(new Date(file.lastModified()));
            new ItemManagerIntent(this).updateElementAttributs(item);
            elementUpdatedCallBack(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A document deleted on the detail screen is gone from the content by now.
        getListFragment().refreshList();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshListReceiver);
        super.onDestroy();
    }

    private ItemListFragment getListFragment() {
        return (ItemListFragment) getSupportFragmentManager().findFragmentById(R.id.item_list);
    }

    public CommonActivityHelper getCommonActivityHelper() {
        return commonActivityHelper;
    }

    @Override
    public void onItemSelected(Long id) {
        showDetailView(id);
    }

    /**
     * Shows a document, or the about or blank page, in the detail pane or on the detail screen.
     */
    public void showDetailView(long id) {
        if (mTwoPane) {
            Bundle arguments = new Bundle();
            arguments.putString(ItemDetailFragment.ARG_ITEM_ID, Long.toString(id));
            ItemDetailFragment fragment = new ItemDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.item_detail_container, fragment).commit();
            invalidateOptionsMenu();
        } else {
            startActivity(new Intent(this, ItemDetailActivity.class)
                    .putExtra(ItemDetailFragment.ARG_ITEM_ID, Long.toString(id)));
        }
    }

    /**
     * The detail pane shows the blank page; a list alone has nothing to clear.
     */
    public void showBlank() {
        if (mTwoPane) {
            showDetailView(ItemDetailFragment.DETAIL_VIEW_BLANK_ID);
        }
    }

    /**
     * A document whose file is copied to a temp file: it is stored (row, source file, list) and
     * converted, unless its type is not one the converter takes.
     */
    public void elementUpdatedCallBack(Item item) {
        if (item.getType() == Item.ItemType.Unknow) {
            activityHelper.showNotSupportedExtension();
            return;
        }
        resourceManager.addItem(item);
        try {
            FileUtils.copyFile(item.getTmpFile(), resourceManager.getSrcFile(item.getId(), true));
        } catch (IOException e) {
            e.printStackTrace();
        }
        getListFragment().addItem(item);
        new FileConversionTask(this, getContentResolver()).execute(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DEVICE_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            String path = data.getData().getPath();
            new ItemManagerDevice(this).updateElementAttributs(new ItemDevice(path, new File(path)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.list, menu);
        ItemDetailActivity.addItemMenu(this, menu, activityHelper);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.addFromDevice) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, REQUEST_DEVICE_FILE);
        } else if (id == R.id.addFromDropbox) {
            openCloud(Item.Source.DropBox);
        } else if (id == R.id.addFromGoogleDrive) {
            openCloud(Item.Source.GoogleDrive);
        } else if (id == R.id.addFromBox) {
            openCloud(Item.Source.Box);
        } else if (id == R.id.addFromOneDrive) {
            openCloud(Item.Source.OneDrive);
        } else if (id == R.id.about) {
            showDetailView(ItemDetailFragment.DETAIL_VIEW_ABOUT_ID);
        } else {
            return ItemDetailActivity.onElementSelected(id, ItemDetailActivity.getShownItem(this), activityHelper, commonActivityHelper)
                    || super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    private void openCloud(Item.Source source) {
        startActivity(new Intent(this, CloudActivity.class).putExtra(CloudActivity.EXTRA_SOURCE, source.getSource()));
    }
}
