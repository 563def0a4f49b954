/*
 * Lists a Dropbox folder by path and downloads a chosen file into the app's stored items. The
 * client, the authentication session and the access token are static, so every instance in the
 * process shares them. The token is kept in the "ooreader" shared preferences: initDropbox loads
 * it from there, or else drives the OAuth2 flow across calls until it yields one. getClient builds
 * the client from that token on first use. Listing and download run on new threads and report back
 * through the same messages as the other cloud fragments.
 */
package com.privilor.ooreader.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.privilor.ooreader.cloud.model.CloudContent;
import com.privilor.ooreader.helper.MessageHelper;
import com.privilor.ooreader.manager.ResourceManagerImpl;
import com.privilor.ooreader.model.Item;
import com.privilor.ooreader.model.ItemDropBox;
import com.privilor.ooreader.model.OOReaderContent;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CloudFragmentDropbox extends CloudFragment {
    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    private static final String DROPBOX_ACCESS_TOKEN = "dropbox-access-token";

    private static DbxClientV2 client = null;
    private static AndroidAuthSession session = null;
    private static String accessToken = null;

    /**
     * The empty path is only the default: onCreate replaces it with the folder argument when one
     * was stored.
     */
    public CloudFragmentDropbox() {
        super("");
    }

    public static CloudFragmentDropbox newInstance(CloudActivity cloudActivity, String folder) {
        final CloudFragmentDropbox fragment = new CloudFragmentDropbox();
        fragment.init(cloudActivity, folder);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initDropbox(context);
    }


    @Override
    public void onResume() {
        super.onResume();
        // A later call, such as this one on resume, is what completes an authentication flow that
        // an earlier call started.
        initDropbox(cloudActivity);

        // Until a token exists, getClient returns null and the listing is skipped.
        this.loadFileList(cloudActivity);
    }

    /**
     * Clears the static state shared by every instance. unlink only reaches a session still
     * mid-authentication, because a completed session was already set to null.
     */
    @Override
    void disconnect() {
        if (session != null) {
            session.unlink();
        }
        session = null;
        client = null;
        accessToken = null;
    }


    @Override
    public CloudFragment getFragmentForFolder(CloudContent.CloudItem item) {
        return newInstance(this.cloudActivity, item.id);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.recyclerView.getAdapter().notifyDataSetChanged();
        this.hideProgress();
    }

    /**
     * Traced: on the first call with no token in memory or preferences, a session is created and
     * the flow started. On a later call the token is still missing, so once
     * authenticationSuccessful is true the token is taken, saved and the session dropped. After
     * that, a non-null accessToken makes every call return at once.
     */
    private static void initDropbox(Context context) {
        if (accessToken == null) {
            final SharedPreferences prefs = context.getSharedPreferences("ooreader", Context.MODE_PRIVATE);
            accessToken = prefs.getString(DROPBOX_ACCESS_TOKEN, null);

            if (accessToken == null) {
                // Created only once, so repeated calls during the flow do not restart it.
                if (session == null) {
                    final AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
                    session = new AndroidAuthSession(appKeys);

                    session.startOAuth2Authentication(context);
                }
                if (session.authenticationSuccessful()) {
                    session.finishAuthentication();

                    accessToken = session.getOAuth2AccessToken();
                    // apply writes in the background; the in-memory token is already set for
                    // getClient.
                    prefs.edit().putString(DROPBOX_ACCESS_TOKEN, accessToken).apply();

                    // After success only the token is used, so the session is not kept.
                    session = null;
                }
            }
        }
    }

    /**
     * Builds the client lazily and reuses it; returns null while no token is known.
     */
    private DbxClientV2 getClient() {
        if (client == null && accessToken != null) {
            final DbxRequestConfig config = new DbxRequestConfig("ooreader/android");
            client = new DbxClientV2(config, accessToken);
        }
        return client;
    }

    private void loadFileList(final Context context) {
        if (getClient() != null) {
            showProgress();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Reads the static client directly; the getClient check in the caller made
                        // it non-null before the thread started.
                        final ListFolderResult result = client.files().listFolder(folder);

                        // Shown only after listFolder succeeds, so a failure keeps the old
                        // entries.
                        final CloudContent listed = new CloudContent();

                        for (Metadata md : result.getEntries()) {
                            // Exact class checks: entries that are neither file nor folder
                            // metadata are skipped.
                            if (md.getClass() == FileMetadata.class) {
                                final FileMetadata mdf = (FileMetadata) md;
                                // The display path serves as the id, which getFragmentForFolder
                                // passes on as the child's folder and loadFile passes to download.
                                final CloudContent.CloudItem item = new CloudContent.CloudItem(Item.Source.DropBox, false, mdf.getPathDisplay(), mdf.getName(), mdf.getClientModified(), mdf.getSize());
                                listed.addItem(item);
                            } else if (md.getClass() == FolderMetadata.class) {
                                final FolderMetadata mdf = (FolderMetadata) md;
                                // Folders carry no date, and their size is 0.
                                final CloudContent.CloudItem item = new CloudContent.CloudItem(Item.Source.DropBox, true, mdf.getPathDisplay(), mdf.getName(), null, 0);
                                listed.addItem(item);
                            }
                        }

                        // Runs only after listFolder succeeded, so a failed request leaves the
                        // entries already shown.
                        showListed(listed, context);
                    } catch (DbxException e) {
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
        if (getClient() != null) {
            showProgress();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Item mItem = null;
                    final ResourceManagerImpl resourceManager = new ResourceManagerImpl(context);

                    try {
                        // The downloader's metadata is read before its body, which lets the item
                        // be stored first and its id name the target file.
                        final DbxDownloader<FileMetadata> result = client.files().download(item.id);
                        mItem = resourceManager.addItem(new ItemDropBox(result.getResult()));

                        final File f = resourceManager.getSrcFile(mItem.getId(), true);
                        // The stream is closed even when download throws; the error then reaches
                        // the catch below.
                        try (FileOutputStream out = new FileOutputStream(f)) {
                            result.download(out);
                        }

                        // Added to the shown content only after the bytes are written.
                        OOReaderContent.addItem(mItem);
                    } catch (DbxException | IOException e) {
                        e.printStackTrace();
                        // A download that fails after the item was stored keeps neither.
                        if (mItem != null) {
                            // The removed item is passed to removeFileOfItem, so the stored item
                            // and its file go together.
                            resourceManager.removeFileOfItem(resourceManager.removeItem(mItem));
                            mItem = null;
                        }
                    }
                    // Sent on both paths; a null id means no file was added.
                    MessageHelper.sendFinishCloudActivityMessage(context, mItem != null ? mItem.getId() : null);
                }
            }).start();
        }
    }

}
