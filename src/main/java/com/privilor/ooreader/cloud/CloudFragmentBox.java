/*
 * Lists the entries of one Box folder and downloads a chosen file into the app's stored items,
 * through a BoxSession held by each fragment instance. initBox builds and authenticates that
 * session once, on attach and again on resume, and onResume then starts the listing. Listing and
 * download each run on a new thread. The listing hands its entries to showListed, a failed listing
 * sends the refresh message instead, and onReceive refreshes the adapter and hides the progress.
 * Each download thread ends by sending the finish message with the new item's id, or null.
 */
package com.privilor.ooreader.cloud;

import android.content.Context;
import android.content.Intent;

import com.privilor.ooreader.cloud.model.CloudContent;
import com.privilor.ooreader.helper.MessageHelper;
import com.privilor.ooreader.manager.ResourceManagerImpl;
import com.privilor.ooreader.model.Item;
import com.privilor.ooreader.model.ItemBox;
import com.privilor.ooreader.model.OOReaderContent;
import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.listeners.ProgressListener;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;

import java.io.File;
import java.io.IOException;

public class CloudFragmentBox extends CloudFragment {
    private static final String APP_KEY = "YOUR_BOX_CLIENT_ID";
    private static final String APP_SECRET = "YOUR_BOX_CLIENT_SECRET";

    private BoxSession session = null;


    /**
     * "0" is only the default folder: onCreate replaces it with the folder argument whenever one
     * was stored.
     */
    public CloudFragmentBox() {
        super("0");
    }

    /**
     * init stores the activity and puts the folder into the arguments, so a fragment the framework
     * recreates still gets its folder back in onCreate.
     */
    public static CloudFragmentBox newInstance(CloudActivity cloudActivity, String folder) {
        final CloudFragmentBox fragment = new CloudFragmentBox();
        fragment.init(cloudActivity, folder);
        return fragment;
    }

    /**
     * Does nothing while a session exists, so the calls from both onAttach and onResume
     * authenticate at most once per session.
     */
    private void initBox(Context context) {
        if (this.session == null) {
            // These BoxConfig fields are static, so they apply to every Box session in the
            // process, not just this fragment's.
            BoxConfig.CLIENT_ID = APP_KEY;
            BoxConfig.CLIENT_SECRET = APP_SECRET;

            this.session = new BoxSession(context);

            // Every callback has an empty body, so authentication events change no state here.
            this.session.setSessionAuthListener(new BoxAuthentication.AuthListener() {
                @Override
                public void onRefreshed(BoxAuthentication.BoxAuthenticationInfo info) {
                }

                @Override
                public void onAuthCreated(BoxAuthentication.BoxAuthenticationInfo info) {
                }

                @Override
                public void onAuthFailure(BoxAuthentication.BoxAuthenticationInfo info, Exception ex) {
                }

                @Override
                public void onLoggedOut(BoxAuthentication.BoxAuthenticationInfo info, Exception ex) {
                }
            });

            this.session.authenticate(context);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.initBox(context);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Called again because disconnect sets the session to null; resuming after a disconnect
        // then builds and authenticates a fresh session before listing.
        this.initBox(cloudActivity);
        this.loadFileList(cloudActivity);
    }


    @Override
    public CloudFragment getFragmentForFolder(CloudContent.CloudItem item) {
        // A folder entry's id becomes the child fragment's folder, which loadFileList then
        // requests.
        return newInstance(this.cloudActivity, item.id);
    }


    @Override
    void disconnect() {
        if (this.session != null) {
            this.session.logout();
        }
        // Nulled even when already null, so the next initBox always starts a new session.
        this.session = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.recyclerView.getAdapter().notifyDataSetChanged();
        this.hideProgress();
    }

    /**
     * Without a session, nothing happens: no progress and no request. Otherwise the request runs
     * off the main thread, where Android forbids network calls.
     */
    private void loadFileList(final Context context) {
        if (this.session != null) {
            showProgress();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final BoxApiFolder folderApi = new BoxApiFolder(session);
                        // Asks only for the fields the CloudItem below reads.
                        final BoxIteratorItems items = folderApi.getItemsRequest(folder).setFields("id", "item_id", "name", "modified_at", "size").send();

                        // Shown only after the request succeeds, so a failed request leaves the
                        // previous entries in place.
                        final CloudContent listed = new CloudContent();

                        for (BoxItem item : items.getEntries()) {
                            if (item != null) {
                                // The folder flag compares the exact class, so a BoxFile entry
                                // gives false and any other entry type, for example a folder,
                                // gives true.
                                final CloudContent.CloudItem cloudItem = new CloudContent.CloudItem(Item.Source.Box, item.getClass() != BoxFile.class, item.getId(), item.getName(), item.getModifiedAt(), item.getSize());
                                listed.addItem(cloudItem);
                            }
                        }

                        showListed(listed, context);
                    } catch (BoxException e) {
                        e.printStackTrace();
                        // The refresh hides the progress.
                        MessageHelper.sendRefreshListCloudMessage(context);
                    }
                }
            }).start();
        }
    }

    @Override
    public void loadFile(final CloudContent.CloudItem item, final Context context) {
        if (this.session != null) {
            showProgress();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Item mItem = null;
                    final ResourceManagerImpl resourceManager = new ResourceManagerImpl(context);

                    try {
                        final BoxApiFile fileApi = new BoxApiFile(session);

                        final BoxFile boxFile = fileApi.getInfoRequest(item.id).setFields("id", "item_id", "name", "modified_at", "size").send();
                        // The item is stored before the download so its id can name the file that
                        // receives the bytes.
                        mItem = resourceManager.addItem(new ItemBox(boxFile));

                        final File file = resourceManager.getSrcFile(mItem.getId(), true);
                        fileApi.getDownloadRequest(file, item.id).setProgressListener(new ProgressListener() {
                            @Override
                            public void onProgressChanged(long numBytes, long totalBytes) {
                            }
                        }).send();

                        // Added to the shown content only once the download has finished.
                        OOReaderContent.addItem(mItem);
                    } catch (BoxException | IOException e) {
                        e.printStackTrace();
                        // A download that fails after the item was stored keeps neither.
                        if (mItem != null) {
                            // removeItem's result is handed straight to removeFileOfItem, so the
                            // stored item and its source file are dropped together.
                            resourceManager.removeFileOfItem(resourceManager.removeItem(mItem));
                            mItem = null;
                        }
                    }
                    // Sent on success and on failure; a null id tells the receiver that no item
                    // was added.
                    MessageHelper.sendFinishCloudActivityMessage(context, mItem != null ? mItem.getId() : null);
                }
            }).start();
        }
    }
}
