/*
 * Browses OneDrive folders and copies a chosen file into the local library through the OneDrive
 * SDK's callback API. Each resume logs in to build a client, keeps it in a static reference shared
 * by every instance, and then requests the children of this fragment's folder; the callback
 * refills cloudContent and sends the refresh message. Loading a file takes two requests, one for
 * metadata and one for the content stream, and the stream goes to a background task. That task
 * registers the item, copies the bytes to its local file and sends the finish message with the
 * item id, or with null. A failure on either request also sends the finish message with null.
 */
package com.privilor.ooreader.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.privilor.ooreader.OOReaderApplication;
import com.privilor.ooreader.cloud.model.CloudContent;
import com.privilor.ooreader.helper.MessageHelper;
import com.privilor.ooreader.manager.IResourceManager;
import com.privilor.ooreader.manager.ResourceManagerImpl;
import com.privilor.ooreader.model.ItemOneDrive;
import com.privilor.ooreader.model.OOReaderContent;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.IItemCollectionPage;
import com.onedrive.sdk.extensions.IItemCollectionRequest;
import com.onedrive.sdk.extensions.IItemRequestBuilder;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.onedrive.sdk.generated.IBaseItemRequest;
import com.onedrive.sdk.logger.LoggerLevel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;

public class CloudFragmentOneDrive extends CloudFragment {

    private static final String APP_KEY = "YOUR_ONEDRIVE_CLIENT_ID";
    /**
     * Limits each item request to the fields CloudItem and ItemOneDrive read; "file" is present
     * only on files, and createdDateTime is the fallback date.
     */
    private static final String FIELDS = "id,name,file,lastModifiedDateTime,createdDateTime,size";

    /**
     * Static, so a client built by one fragment serves child fragments and disconnect too; it is
     * set only in the login success callback.
     */
    private static final AtomicReference<IOneDriveClient> mClient = new AtomicReference<>();

    public CloudFragmentOneDrive() {
        // An empty folder means the drive root; loadFileList checks for it.
        super("");
    }

    public static CloudFragmentOneDrive newInstance(CloudActivity cloudActivity, String folder) {
        CloudFragmentOneDrive fragment = new CloudFragmentOneDrive();
        fragment.init(cloudActivity, folder);
        return fragment;
    }

    private static IClientConfig createConfig() {
        final MSAAuthenticator msaAuthenticator = new MSAAuthenticator() {
            @Override
            public String getClientId() {
                return APP_KEY;
            }

            @Override
            public String[] getScopes() {
                // Scopes requested at login.
                return new String[]{"onedrive.readwrite", "onedrive.appfolder", "wl.offline_access"};
            }
        };
        IClientConfig config = DefaultClientConfig.createWithAuthenticator(msaAuthenticator);
        // Debug logging is turned on for every client this config builds.
        config.getLogger().setLoggingLevel(LoggerLevel.Debug);
        return config;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Login runs again on every resume, and the folder is re-listed once it succeeds.
        initOneDrive(cloudActivity);
    }

    @Override
    public CloudFragment getFragmentForFolder(CloudContent.CloudItem item) {
        return CloudFragmentOneDrive.newInstance(cloudActivity, item.id);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        recyclerView.getAdapter().notifyDataSetChanged();
        // hide progress view
        hideProgress();
    }

    @Override
    void disconnect() {
        if (mClient.get() != null) {
            mClient.get().getAuthenticator().logout(new ICallback<Void>() {
                @Override
                public void success(final Void ignore) {
                }

                @Override
                public void failure(final ClientException ex) {
                    // Only a failed logout is reported; the SDK runs the callback after the logout
                    // request.
                    Toast.makeText(cloudActivity, "Logout error " + ex, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * The lock is held only while the login is started; the client arrives later in the callback.
     */
    private synchronized void initOneDrive(Activity activity) {
        ICallback<IOneDriveClient> callback = new ICallback<IOneDriveClient>() {
            @Override
            public void success(final IOneDriveClient result) {
                mClient.set(result);
                // Listing starts only after the client is stored, because getOneDriveClient throws
                // while the reference is empty.
                loadFileList(cloudActivity);
            }

            @Override
            public void failure(final ClientException error) {
                // A failed login is only printed, so the list stays as it was.
                error.printStackTrace();
            }

        };
        new OneDriveClient
                .Builder()
                .fromConfig(createConfig())
                .loginAndBuildClient(activity, callback);
    }

    private void loadFileList(final Context context) {
        IItemRequestBuilder itemRequestBuilder;

        // Example: folder "" asks for the root's children, while an item id from
        // getFragmentForFolder asks for that folder's children.
        if (folder.isEmpty()) {
            itemRequestBuilder = getOneDriveClient().getDrive().getRoot();
        } else {
            itemRequestBuilder = getOneDriveClient().getDrive().getItems(folder);
        }

        IItemCollectionRequest itemCollectionRequest = itemRequestBuilder.getChildren().buildRequest()
                .select(FIELDS);
        itemCollectionRequest.get(new ICallback<IItemCollectionPage>() {
            @Override
            public void success(IItemCollectionPage result) {
                // The old entries are cleared inside the callback, so they stay on screen until
                // the new page arrives.
                cloudContent.clear();
                for (Item item : result.getCurrentPage()) {
                    Calendar date = item.lastModifiedDateTime;
                    if (date == null) {
                        // An item with no modification time takes its creation time instead.
                        date = item.createdDateTime;
                    }

                    cloudContent.addItem(new CloudContent.CloudItem(com.privilor.ooreader.model.Item.Source.OneDrive,
                            item.file == null, item.id, item.name, date.getTime(), item.size));
                }
                MessageHelper.sendRefreshListCloudMessage(context);
            }

            @Override
            public void failure(ClientException ex) {
                ex.printStackTrace();
            }
        });
    }

    @Override
    public void loadFile(final CloudContent.CloudItem item, Context context) {
        // The first request fetches metadata, from which ItemOneDrive is built before any content
        // is read.
        final IBaseItemRequest baseItemRequest = getOneDriveClient().getDrive().getItems(item.id).buildRequest()
                .select(FIELDS);
        baseItemRequest.get(new ICallback<Item>() {
            @Override
            public void success(final Item oneDriveItem) {
                final ItemOneDrive itemOneDrive = new ItemOneDrive(oneDriveItem);
                getOneDriveClient().getDrive().getItems(item.id).getContent()
                        .buildRequest().get(new ICallback<InputStream>() {
                    @Override
                    public void success(final InputStream result) {
                        // The copy runs in an AsyncTask, which keeps disk writing out of the SDK
                        // callback.
                        new DownloadFilesTask(itemOneDrive).execute(result);
                    }

                    @Override
                    public void failure(final ClientException ex) {
                        ex.printStackTrace();
                        // Both failure paths end the flow with a null id, so the activity learns
                        // that nothing was added.
                        MessageHelper.sendFinishCloudActivityMessage(cloudActivity, null);
                    }
                });
            }

            @Override
            public void failure(final ClientException error) {
                error.printStackTrace();
                MessageHelper.sendFinishCloudActivityMessage(cloudActivity, null);
            }
        });
    }

    /**
     * Throws until the login callback has stored a client, so listing and loading both need a
     * finished login.
     */
    private synchronized IOneDriveClient getOneDriveClient() {
        if (mClient.get() == null) {
            throw new UnsupportedOperationException("Unable to generate a new service object");
        }
        return mClient.get();
    }

    /**
     * Takes the content stream; the Long result only marks success (0) or failure (null), and
     * progress values are never published.
     */
    private static class DownloadFilesTask extends AsyncTask<InputStream, Integer, Long> {
        private final ItemOneDrive item;

        DownloadFilesTask(ItemOneDrive item) {
            this.item = item;
        }

        /**
         * The item is registered first so its id gives the target path. A failed copy removes the
         * item and its file again and returns null; otherwise the item is added and 0 is returned.
         */
        @Override
        protected Long doInBackground(InputStream... result) {
            IResourceManager resourceManager = new ResourceManagerImpl(OOReaderApplication.getContext());
            resourceManager.addItem(item);
            File srcFile = resourceManager.getSrcFile(item.getId(), true);
            try {
                FileUtils.copyInputStreamToFile(result[0], srcFile);
            } catch (IOException e) {
                e.printStackTrace();
                resourceManager.removeFileOfItem(resourceManager.removeItem(item));
                return null;
            }
            OOReaderContent.addItem(item);
            return 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            // A null result sends a null id, matching the failure paths in loadFile.
            MessageHelper.sendFinishCloudActivityMessage(OOReaderApplication.getContext(),
                    result != null ? Long.valueOf(item.getId()) : null);
        }
    }
}
