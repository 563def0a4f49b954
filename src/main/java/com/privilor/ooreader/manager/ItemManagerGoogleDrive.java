/*
 * Refreshes a Google Drive item in two asynchronous steps. updateElementAttributs decodes the
 * item's source id into a DriveId and requests the file's metadata. The metadata callback copies
 * the title and modified date onto the item and then calls downloadElementContent, which shows a
 * horizontal progress dialog and opens the file read-only. The contents callback dismisses the
 * dialog, copies the stream into a fresh temp file from ResourceManagerImpl, records its length as
 * the size and notifies the list activity. The pDialog field is shared by the download call, the
 * progress listener and the contents callback, so a download started before the previous one
 * finishes replaces the tracked dialog.
 */
package com.privilor.ooreader.manager;

import android.app.ProgressDialog;

import com.privilor.ooreader.ItemListActivity;
import com.privilor.ooreader.model.ItemGoogleDrive;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Contents;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;

import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class ItemManagerGoogleDrive implements ItemManagerInterface<ItemGoogleDrive> {
    private GoogleApiClient mGoogleApiClient = null;

    private ItemListActivity itemListActivity = null;
    private ProgressDialog pDialog = null;

    public ItemManagerGoogleDrive(GoogleApiClient apiClient, ItemListActivity listActivity) {
        super();

        //Get the google api client to communicate
        mGoogleApiClient = apiClient;
        //Get the parent activity to update when elements are updated
        itemListActivity = listActivity;
    }

    /**
     * Handles the metadata result for one item; on a failed status nothing is set and no download
     * starts, so the item keeps its previous attributes and the activity gets no callback.
     */
    private class MyMetadataResultCallback implements ResultCallback<DriveResource.MetadataResult> {
        ItemGoogleDrive element = null;

        MyMetadataResultCallback(ItemGoogleDrive iElement) {
            super();
            element = iElement;
        }

        @Override
        public void onResult(DriveResource.MetadataResult result) {
            if (result.getStatus().isSuccess()) {
                element.setName(result.getMetadata().getTitle());
                element.setDate(result.getMetadata().getModifiedDate());
                // The modified date's string form doubles as the version, so any change to the
                // file's modification time yields a new version.
                element.setVersion(result.getMetadata().getModifiedDate().toString());

                //Download file content
                downloadElementContent(element);
            }
        }
    };

    @Override
    public void updateElementAttributs(final ItemGoogleDrive element) {
        // The source id must be a string made by DriveId.encodeToString, which is what the
        // ItemGoogleDrive(DriveId) constructor stores.
        DriveId driveId = DriveId.decodeFromString(element.getSourceId());
        DriveFile driveFile = Drive.DriveApi.getFile(mGoogleApiClient, driveId);
        //We retrieve name, date and version of the file
        driveFile.getMetadata(mGoogleApiClient).setResultCallback(new MyMetadataResultCallback(element));
    }

    private class MyContentsResultCallback implements ResultCallback<DriveApi.ContentsResult> {
        ItemGoogleDrive element = null;

        MyContentsResultCallback(ItemGoogleDrive iElement) {
            super();
            element = iElement;
        }

        @Override
        public void onResult(DriveApi.ContentsResult result) {
            // Dismissed before the status check so the dialog also closes when the download fails.
            if (pDialog != null) pDialog.dismiss();
            if (result.getStatus().isSuccess()) {
                Contents contents = result.getContents();

                //Store the downloaded content in a local temp file
                try {
                    IResourceManager resourceManager = new ResourceManagerImpl(itemListActivity);
                    element.setTmpFile(resourceManager.getTempFile());
                    // The temp file is set on the item before copying, so if the copy throws, the
                    // item still points at a possibly partial file and elementUpdatedCallBack is
                    // never reached.
                    FileUtils.copyInputStreamToFile(contents.getInputStream(), element.getTmpFile());

                    element.setSize(element.getTmpFile().length());

                    // Reached only after the whole stream has been copied and the size recorded.
                    itemListActivity.elementUpdatedCallBack(element);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    };

    public void downloadElementContent(final ItemGoogleDrive element) {
        // A new dialog is built for every download and overwrites pDialog, which the progress
        // listener and the contents callback then use.
        pDialog = getProgressDialog();
        pDialog.show();

        DriveId driveId = DriveId.decodeFromString(element.getSourceId());
        DriveFile driveFile = Drive.DriveApi.getFile(mGoogleApiClient, driveId);

        //Get contents asynchronously, then process the result in MyContentsResultCallback
        driveFile.openContents(mGoogleApiClient, DriveFile.MODE_READ_ONLY, new DriveFile.DownloadProgressListener() {
            // Progress is reported as a percentage, for example 512 of 2048 bytes gives
            // 512*100/2048 = 25; multiplying before dividing keeps integer precision, and an
            // unknown expected size (zero or negative) shows 0.
            @Override
            public void onProgress(long bytesDownloaded, long bytesExpected) {
                // Update progress dialog with the latest progress.
                pDialog.setProgress((bytesExpected > 0) ? (int) (bytesDownloaded*100/bytesExpected) : 0);
            }

        }).setResultCallback(new MyContentsResultCallback(element));
    }

    private ProgressDialog getProgressDialog() {
        ProgressDialog pDialog = new ProgressDialog(itemListActivity);
        pDialog.setMessage("Downloading file. Please wait...");
        pDialog.setIndeterminate(false);
        // A maximum of 100 matches the percentage computed in onProgress.
        pDialog.setMax(100);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Being cancelable lets the user close the dialog, and the contents callback still calls
        // dismiss on it later.
        pDialog.setCancelable(true);
        return pDialog;
    }


}
