/*
 * Lists a Google Drive folder and downloads a chosen file into the local library, each through a
 * background task that builds its own Drive client from the fragment's credential. Every resume
 * runs a chain of checks (Play Services available, an account selected, device online) and only
 * then starts a list task for this fragment's folder. Results from the Play Services dialog,
 * account picker and authorization screens re-enter that chain. The tasks reach the fragment only
 * through local broadcasts: progress show and hide around each run, "DoLoginCloud" carrying the
 * consent intent, and the refresh and finish messages sent through MessageHelper.
 */
package com.privilor.ooreader.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.privilor.ooreader.OOReaderApplication;
import com.privilor.ooreader.cloud.model.CloudContent;
import com.privilor.ooreader.helper.MessageHelper;
import com.privilor.ooreader.manager.IResourceManager;
import com.privilor.ooreader.manager.ResourceManagerImpl;
import com.privilor.ooreader.model.Item;
import com.privilor.ooreader.model.ItemGoogleDrive;
import com.privilor.ooreader.model.OOReaderContent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CloudFragmentGoogleDrive extends CloudFragment {

    /**
     * Drive gives folders this MIME type; the list task compares against it to split entries into
     * folders and files.
     */
    private static final String MIME_TYPE_FOLDER = "application/vnd.google-apps.folder";

    /**
     * Built in onAttach with the read-only scope and exponential back-off, and passed to every
     * task this fragment starts; disconnect sets it to null.
     */
    private GoogleAccountCredential mCredential;

    /**
     * Keys for the picked account in the activity's private preferences, written in
     * onActivityResult and read back in chooseAccount so the picker is skipped on later starts.
     */
    private static final String PREF_ACCOUNT_NAME = "accountName";
    private static final String PREF_ACCOUNT_TYPE = "accountType";
    /**
     * These three request codes tell onActivityResult which screen returned; each one that
     * succeeds re-runs getResultsFromApi.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_AUTHORIZATION = 1001;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;

    /**
     * Read-only access is enough because the code only lists folders and downloads files.
     */
    private static final String[] SCOPES = {DriveScopes.DRIVE_READONLY};

    public CloudFragmentGoogleDrive() {
        // "root" is the folder passed to the base class by default; Drive accepts it as the id of
        // the top folder, so the query becomes "parents in 'root'".
        super("root");
    }

    public static CloudFragmentGoogleDrive newInstance(CloudActivity cloudActivity, String folder) {
        CloudFragmentGoogleDrive fragment = new CloudFragmentGoogleDrive();
        // The folder given here is a Drive file id, as getFragmentForFolder passes item.id.
        fragment.init(cloudActivity, folder);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Context context = getContext();
        if (context != null) {
            // The three receivers let the background tasks, which hold no reference to the
            // fragment, drive the progress view and the consent screen; they are unregistered in
            // onDestroyView.
            LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiverShowCloudProgress,
                    new IntentFilter("ShowCloudProgress"));
            LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiverHideCloudProgress,
                    new IntentFilter("HideCloudProgress"));
            LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiverDoLoginCloud,
                    new IntentFilter("DoLoginCloud"));
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Context context = getContext();
        if (context != null) {
            // Unregisters exactly the receivers added in onCreateView.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiverShowCloudProgress);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiverHideCloudProgress);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiverDoLoginCloud);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onResume, so the credential exists by the time getResultsFromApi
        // reads it.
        mCredential = GoogleAccountCredential.usingOAuth2(
                context, Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
    }


    @Override
    public void onResume() {
        super.onResume();
        // The folder is listed again each time the fragment comes back to the foreground,
        // including after the account picker or consent screen closes.
        getResultsFromApi();
    }


    @Override
    void disconnect() {
        // Drops the cached token and the selected account before releasing the credential itself.
        mCredential.getGoogleAccountManager().invalidateAuthToken(null);
        mCredential.setSelectedAccount(null);
        mCredential = null;
    }


    @Override
    public CloudFragment getFragmentForFolder(CloudContent.CloudItem item) {
        // Opening a subfolder creates a new fragment of this type whose folder is the item's Drive
        // id.
        return CloudFragmentGoogleDrive.newInstance(cloudActivity, item.id);
    }

    @Override
    public void loadFile(CloudContent.CloudItem item, Context context) {
        // The download runs off the main thread; its outcome reaches the activity through the
        // finish message sent in the task's onPostExecute.
        new MakeRequestTaskToLoadFile(mCredential, item).execute();
    }

    private final BroadcastReceiver mMessageReceiverShowCloudProgress = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showProgress();
        }
    };

    private final BroadcastReceiver mMessageReceiverHideCloudProgress = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();
        }
    };

    private final BroadcastReceiver mMessageReceiverDoLoginCloud = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent here is the consent intent from UserRecoverableAuthIOException, with its
            // action changed to "DoLoginCloud"; starting it for REQUEST_AUTHORIZATION makes a
            // granted consent re-run the listing.
            startActivityForResult(intent, CloudFragmentGoogleDrive.REQUEST_AUTHORIZATION);
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // Redraws the rows from the adapter's list, then hides the progress view.
        recyclerView.getAdapter().notifyDataSetChanged();
        // hide progress view
        hideProgress();
    }

    /**
     * The checks go in order because each step needs the one before it: no account can be used
     * without Play Services, and no request can be sent without an account or a network.
     */
    private void getResultsFromApi() {
        if (!isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        } else if (mCredential.getSelectedAccountName() == null) {
            // chooseAccount either restores a saved account and calls back here, or opens the
            // picker, whose result re-enters through onActivityResult.
            chooseAccount();
        } else if (!isDeviceOnline()) {
            // When offline the user only sees a toast; nothing retries until the next resume or
            // activity result.
            Toast.makeText(cloudActivity,
                    "Internet connexion required",
                    Toast.LENGTH_LONG).show();
        } else {
            // The task gets the folder id and the shared cloudContent, and it replaces the entries
            // of cloudContent on the main thread once the request has finished.
            new MakeRequestTaskToListFolder(mCredential, folder, cloudContent).execute();
        }
    }

    private void chooseAccount() {
        // getPreferences is the activity's own preferences file, so the saved account belongs to
        // this activity rather than the whole app.
        String accountName = cloudActivity.getPreferences(Context.MODE_PRIVATE)
                .getString(PREF_ACCOUNT_NAME, null);
        if (accountName != null) {
            mCredential.setSelectedAccountName(accountName);

            Account account = new Account(accountName, cloudActivity.getPreferences(Context.MODE_PRIVATE)
                    .getString(PREF_ACCOUNT_TYPE, null));
            mCredential.setSelectedAccount(account);

            // account found, try to connect
            getResultsFromApi();
        } else {
            // Start a dialog from which the user can choose an account
            startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
        }
    }

    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(cloudActivity);
        // Only SUCCESS counts as available; any other status sends the chain to
        // acquireGooglePlayServices.
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    private void acquireGooglePlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(cloudActivity);
        // A status the user cannot resolve shows nothing, and the fragment stays empty.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }

    private void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // The dialog's outcome comes back through onActivityResult as
        // REQUEST_GOOGLE_PLAY_SERVICES.
        Dialog dialog = apiAvailability.getErrorDialog(
                cloudActivity,
                connectionStatusCode,
                REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }


    private boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) cloudActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connMgr != null) {
            networkInfo = connMgr.getActiveNetworkInfo();
        }
        // No connectivity service and no active network both count as offline.
        return (networkInfo != null && networkInfo.isConnected());
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode != Activity.RESULT_OK) {
                    Toast.makeText(cloudActivity,
                            "This app requires Google Play Services. Please install " +
                                    "Google Play Services on your device and relaunch this app.",
                            Toast.LENGTH_LONG).show();
                } else {
                    getResultsFromApi();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                // Only a successful pick that carries extras is used; a cancelled picker leaves no
                // account selected, and the chooser opens again on the next resume.
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    String accountType =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
                    if (accountName != null) {
                        SharedPreferences settings =
                                cloudActivity.getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(PREF_ACCOUNT_NAME, accountName);
                        // The type is stored only for later restores in chooseAccount; this pass
                        // sets only the name on the credential.
                        editor.putString(PREF_ACCOUNT_TYPE, accountType);
                        editor.apply();
                        mCredential.setSelectedAccountName(accountName);
                        getResultsFromApi();
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                // A refused consent leaves the fragment as it is, without a retry.
                if (resultCode == Activity.RESULT_OK) {
                    getResultsFromApi();
                }
                break;
        }
    }

    /**
     * Base for the Drive requests: the constructor builds the Drive service on the calling thread,
     * doInBackground wraps the subclass step, and progress broadcasts go out before and after each
     * run.
     */
    private abstract static class MakeRequestTask extends AsyncTask<Void, Void, Void> {
        Drive mService = null;
        Exception mLastError = null;

        MakeRequestTask(GoogleAccountCredential credential) {
            // The transport is picked to suit the running Android version.
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new Drive.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("com.privilor.ooreader")
                    .build();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                doInBackground();
            } catch (UserRecoverableAuthIOException e) {
                // let the fragment start the authorization activity
                Intent intent = e.getIntent();
                // The consent intent travels as the broadcast itself. No error is recorded here,
                // so onPostExecute still runs and hides the progress view.
                intent.setAction("DoLoginCloud");
                LocalBroadcastManager.getInstance(OOReaderApplication.getContext()).sendBroadcast(intent);
            } catch (Exception e) {
                mLastError = e;
                e.printStackTrace();
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so on any
                // other error the subclass steps after the request (refresh or finish message) are
                // skipped, and only the error toast is shown.
                cancel(true);
            }
            return null;
        }

        protected abstract void doInBackground() throws IOException;

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background step starts.
            Intent intent = new Intent("ShowCloudProgress");
            LocalBroadcastManager.getInstance(OOReaderApplication.getContext()).sendBroadcast(intent);
        }

        @Override
        protected void onPostExecute(Void output) {
            Intent intent = new Intent("HideCloudProgress");
            LocalBroadcastManager.getInstance(OOReaderApplication.getContext()).sendBroadcast(intent);
        }

        @Override
        protected void onCancelled() {
            Intent intent = new Intent("HideCloudProgress");
            LocalBroadcastManager.getInstance(OOReaderApplication.getContext()).sendBroadcast(intent);
            // Shows the recorded error on the main thread.
            Toast.makeText(OOReaderApplication.getContext(),
                    "Error " + mLastError.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private static class MakeRequestTaskToListFolder extends MakeRequestTask {
        private final String folder;
        private final CloudContent cloudContent;
        /**
         * Built on the background thread and handed over in onPostExecute; it stays null when the
         * response has no file list.
         */
        private CloudContent listed = null;

        MakeRequestTaskToListFolder(GoogleAccountCredential credential, String folder, CloudContent cloudContent) {
            super(credential);
            this.folder = folder;
            this.cloudContent = cloudContent;
        }

        @Override
        protected void doInBackground() throws IOException {
            // Asks for the direct children of the folder and only the fields CloudItem needs; for
            // folder "root" the query is "parents in 'root'".
            FileList result = mService.files().list()
                    .setFields("files(mimeType, id, name, modifiedTime, size)")
                    .setQ("parents in '" + folder + "'").execute();
            List<com.google.api.services.drive.model.File> files = result.getFiles();
            if (files != null) {
                listed = new CloudContent();
                for (com.google.api.services.drive.model.File item : files) {
                    if (MIME_TYPE_FOLDER.equals(item.getMimeType())) {
                        // Folders carry no date and a size of 0.
                        listed.addItem(new CloudContent.CloudItem(Item.Source.GoogleDrive,
                                true, item.getId(), item.getName(), null, 0L));
                    } else {
                        // A file may come back without a size; it is then listed with size 0.
                        Long size = item.getSize();
                        listed.addItem(new CloudContent.CloudItem(Item.Source.GoogleDrive,
                                false, item.getId(), item.getName()
                                , new Date(item.getModifiedTime().getValue()),
                                size == null ? 0L : size));
                    }
                }
            }
        }

        /**
         * The listed entries replace the shown ones here, on the main thread where the adapter
         * reads them. The refresh message goes out after the base class has hidden the progress
         * view.
         */
        @Override
        protected void onPostExecute(Void output) {
            // A null list leaves the entries on screen unchanged.
            if (listed != null) {
                cloudContent.clear();
                cloudContent.ITEMS.addAll(listed.ITEMS);
            }
            super.onPostExecute(output);
            MessageHelper.sendRefreshListCloudMessage(OOReaderApplication.getContext());
        }

    }

    private static class MakeRequestTaskToLoadFile extends MakeRequestTask {
        /**
         * Stays null when the download fails, and the finish message then carries a null id.
         */
        private Item mItem = null;
        private final CloudContent.CloudItem cloudItem;

        MakeRequestTaskToLoadFile(GoogleAccountCredential credential, CloudContent.CloudItem cloudItem) {
            super(credential);
            this.cloudItem = cloudItem;
        }

        @Override
        protected void doInBackground() throws IOException {
            IResourceManager resourceManager = new ResourceManagerImpl(OOReaderApplication.getContext());
            // The first request fetches only metadata, with the fields ItemGoogleDrive is built
            // from, including version.
            Drive.Files.Get file = mService.files().get(cloudItem.id)
                    .setFields("mimeType, id, name, modifiedTime, size, version");
            if (file != null) {
                ItemGoogleDrive itemGoogleDrive = new ItemGoogleDrive(file.execute());
                // Registering first gives the item the id that names its local source file.
                mItem = resourceManager.addItem(itemGoogleDrive);
                File srcFile = resourceManager.getSrcFile(mItem.getId(), true);
                // This is a second request for the same id, this time for the media bytes instead
                // of metadata. A failed download keeps neither the item nor its file.
                try (FileOutputStream out = new FileOutputStream(srcFile)) {
                    mService.files().get(cloudItem.id).executeMediaAndDownloadTo(out);
                } catch (IOException e) {
                    resourceManager.removeFileOfItem(resourceManager.removeItem(mItem));
                    mItem = null;
                    // Rethrowing lets the base class record the error and cancel, so onCancelled
                    // shows it and no finish message is sent.
                    throw e;
                }
                // The item is made visible in OOReaderContent only after its bytes are on disk.
                OOReaderContent.addItem(mItem);
            }
        }

        @Override
        protected void onPostExecute(Void output) {
            super.onPostExecute(output);
            // Tells the activity which library item was added, or null when none was.
            MessageHelper.sendFinishCloudActivityMessage(OOReaderApplication.getContext(),
                    mItem != null ? Long.valueOf(mItem.getId()) : null);
        }

    }
}
