/*
 * Wraps one Activity to share, delete, rename and print document items through an
 * IResourceManager, and runs each of these actions through an interstitial ad. Each action first
 * asks for an ad load, then ends by calling showInterstitial, which stores the pending share
 * intent and either shows the ad or calls processAfterInterstitial at once. When a shown ad
 * closes, its listener calls processAfterInterstitial with the stored intent, so the chooser or
 * navigation happens after the ad. A static last-shown time, shared by every instance, keeps
 * interstitials at least three minutes apart. Banner ads are set up separately through
 * initAdsBanner.
 */
package com.privilor.ooreader.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.privilor.ooreader.ItemDetailActivity;
import com.privilor.ooreader.ItemListActivity;
import com.privilor.ooreader.R;
import com.privilor.ooreader.manager.IResourceManager;
import com.privilor.ooreader.manager.ResourceManagerImpl;
import com.privilor.ooreader.model.Item;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Helper class for create and manage tasks for all activities and fragments.
 */
public class ActivityHelper {

    /**
     * Used for dialogs, system services, navigation and title changes, and passed to
     * ResourceManagerImpl in the constructor.
     */
    private Activity activity = null;
    private IResourceManager resourceManager = null;

    //------ ADS

    // AdMob Application IDs
    private final static String ADMOB_Application_ID = "ca-app-pub-0000000000000000~0000000000";
    // AdMob Ad Unit ID for OOReader Android
    private final static String ADMOB_OOReader_Android_Interstitial = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Built once in initAdsInterstitial; every later reload reuses it together with
     * adRequestInterstitial.
     */
    private InterstitialAd interstitial = null;
    private AdRequest adRequestInterstitial = null;

    /**
     * Min time inside two Interstitial show.
     */
    private static final long Min_Interstitial_Delay = 3; //minutes
    /**
     * Static, so the spacing between interstitials holds across all helpers and activities in the
     * process; it stays null until the first timing check or the first opened ad.
     */
    private static Date Last_Interstitial_Date = null;
    /**
     * Set by a confirmed delete in the detail screen and read after the ad closes or is skipped.
     */
    private boolean navigateUpAfterInterstitial = false;
    /**
     * The share intent waiting for the ad to close; delete, rename and print store null here.
     */
    private Intent intentToProcess = null;

    //static to turn on/off ADS
    private static boolean isPro = false;

    //------ ------

    public ActivityHelper(@NonNull Activity activity){
        this.activity = activity;
        resourceManager = new ResourceManagerImpl(activity);

        //------ ADS
        initAdsInterstitial();
    }

    //----- send

    public void sharePdf(@NonNull Item item){
        // The PDF is found by conversion id, but it is shared under the item's base name plus
        // ".pdf", so "report.docx" is sent as "report.pdf".
        File fileFrom = resourceManager.getPdfFile(item.getConversionId());
        send(fileFrom, FilenameUtils.getBaseName(item.getName()) + ".pdf");
    }

    public void shareSrc(@NonNull Item item){
        // The source file is found by item id and shared under the item's own name, extension
        // included.
        File fileFrom = resourceManager.getSrcFile(item.getId());
        send(fileFrom, item.getName());
    }

    private void send(File fileFrom, String fileName){

        //------ Loading interstitial ADS

        loadInterstitial();

        //------ copy file for has good name

        File cacheFile = resourceManager.getTempFile();
        // Copying into the temp file's directory lets the attachment carry the readable fileName
        // instead of the stored file's name; copyFile overwrites a file already there with that
        // name.
        File fileTo = new File(cacheFile.getParent(), fileName);

        try {
            FileUtils.copyFile(fileFrom, fileTo);
        } catch (IOException e) {
            // A failed copy is logged and nothing is shared, so no older file at fileTo goes out.
            e.printStackTrace();
            return;
        }

        //------ share file

        Intent intent = new Intent(Intent.ACTION_SEND);

        // When no MIME type is found for the name, the intent is sent without a type.
        String mimeType = ImageHelper.getTypeMime(fileName);
        if (mimeType != null){
            intent.setType(mimeType);
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileTo));

        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // The ad and chooser only run when at least one activity can handle the intent; otherwise
        // the share ends without any message.
        if (resInfo.size() > 0) {
            showInterstitial(intent);
        }
    }

    /**
     * Runs after the ad closes or in its place: opens the share chooser for a non-null intent,
     * then leaves the detail screen if a delete asked for it.
     */
    private void processAfterInterstitial(Intent i){
        if(i != null) {
            Intent chooser = Intent.createChooser(i, activity.getResources().getText(R.string.shareSource));
            activity.startActivity(chooser);
        }

        //navigate up (when delete from infoFragment)
        if (navigateUpAfterInterstitial) {
            // Cleared before navigating so that a later share or rename on this helper does not
            // navigate up again.
            navigateUpAfterInterstitial = false;
            NavUtils.navigateUpTo(activity, new Intent(activity, ItemListActivity.class));
        }

    }

    //----- delete

    public void deleteItem(Item item){

        // A null item shows no dialog and does nothing.
        if (item != null) {

            //save item for inner class (final for inner class)
            final Item staticItem = item;

            //show confirm dialog
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.deleteMessage))
                    .setMessage(activity.getString(R.string.deleteConfirm).replace("@",
                            (item.getName() != null) ? item.getName() : ""))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            // The item is removed as soon as the user confirms, before any ad is
                            // shown.
                            resourceManager.removeItem(staticItem);

                            //navigate up (when delete from infoFragment)
                            if (activity.getClass() == ItemDetailActivity.class) {
                                // Only the detail screen navigates back to the list after
                                // deletion; the list screen stays where it is.
                                navigateUpAfterInterstitial = true;
                            }

                            // Nothing is shared here, so null is passed and the navigation flag
                            // decides the follow-up.
                            showInterstitial(null);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }
    }


    //----- rename

    public void renameItem(@NonNull Item item){

        // Loading starts before the dialog so the ad may be ready when the user confirms.
        loadInterstitial();

        //save item for inner class (final for inner class)
        final Item staticItem = item;

        final EditText input = new EditText(activity);
        input.setText(item.getName());
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.rename)
                .setView(input)
                .setMessage(R.string.renameMessage)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // The old name is captured before renaming because the list title check
                        // below compares against it.
                        String oriName = staticItem.getName();

                        //rename item to pass name
                        resourceManager.renameItem(staticItem, input.getText().toString());

                        //set title for detail activity
                        if (activity.getClass() == ItemDetailActivity.class) {
                            activity.setTitle(input.getText().toString());
                        }

                        //set title for list activity (if title have same name)
                        if ((activity.getClass() == ItemListActivity.class) &&
                                activity.getTitle().equals(oriName)) {
                                // The list title only changes when it was showing the renamed
                                // item's old name.
                                activity.setTitle(input.getText().toString());
                        }

                        showInterstitial(null);
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();

    }

    //----- print

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void print(Item item) {

        // Below KitKat the print request does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // Get a PrintManager instance
            PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);

            //Create a PrintDocumentAdapter instance
            String jobName = activity.getString(R.string.app_name) + " Document";

            if (printManager != null) {
                // Null attributes let the print framework choose its defaults.
                printManager.print(jobName, new MyPrintDocumentAdapter(item), null);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private class MyPrintDocumentAdapter extends PrintDocumentAdapter {

        final Item item;

        MyPrintDocumentAdapter(Item item) {
            this.item = item;
        }

        @Override
        public void onStart() {
            // An ad load starts when the print job begins, so one may be ready when onFinish runs.
            loadInterstitial();
        }

        @Override
        public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
            // The whole PDF is copied whatever page ranges were asked for, so ALL_PAGES is
            // reported back.
            try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                FileUtils.copyFile(resourceManager.getPdfFile(item.getConversionId()), out);

                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

            } catch (IOException e) {
                e.printStackTrace();
                // The exception message goes back to the print framework as the failure reason.
                callback.onWriteFailed(e.getMessage());
            }
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {

            //Check if we have cancellationSignal is set indicating print job canceled
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
            } else {
                PrintDocumentInfo pdi = new PrintDocumentInfo.Builder(
                        item.getName())
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .build();

                // The document info carries no page count, and the layout is reported as changed
                // on every call.
                callback.onLayoutFinished(pdi, true);
            }
        }

        @Override
        public void onFinish() {
            // The ad is offered once the print job is finished, with no intent to continue.
            showInterstitial(null);
        }
    }

    //----- notification info

    public void showNotSupportedExtension(){
        AlertDialog.Builder myAlert = new AlertDialog.Builder(activity);
        myAlert.setTitle(R.string.extensionNotSupportedT);
        myAlert.setMessage(R.string.extensionNotSupportedM);
        myAlert.setPositiveButton(android.R.string.ok, null);
        myAlert.show();
    }

    /**
     * Appends the upper-cased extension of the item's name to the share-source menu title, so a
     * title "Share " and a name "notes.odt" give "Share ODT".
     */
    public void updateMenuItemShareScr(Menu menu, Item item){

        //set name of src file from element
        String ext = FilenameUtils.getExtension(item.getName());

        // getExtension returns an empty string for a name without extension, so null only arises
        // from a null name.
        if (ext != null) {
            MenuItem mi = menu.findItem(R.id.elementShareSrc);
            if (mi != null) {
                String miTitle = mi.getTitle().toString();
                mi.setTitle(miTitle + ext.toUpperCase());
            }
        }
    }

    //------ ADS

    public void initAdsBanner(final AdView adView){

        // The pro flag hides the banner and no ad is requested.
        if (isPro) {
            adView.setVisibility(View.GONE);

        } else {
            //setAdListener([an AdListener]) to monitor ad state changes. We suggest using the
            //onAdFailedToLoad() method to show an alternative ad view or activate a backup ad network
            //if your primary ad network fails to return an ad.

            MobileAds.initialize(activity.getApplicationContext(), ADMOB_Application_ID);

            AdRequest adRequest = getAdRequest();
            adView.loadAd(adRequest);
            // The banner stays hidden until the listener sees a loaded ad, and is hidden again on
            // a failed load or close.
            adView.setVisibility(View.GONE);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int error) {
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdClosed() {
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void initAdsInterstitial(){
        // Loading begins at construction so an ad may already be ready for the first action.
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(ADMOB_OOReader_Android_Interstitial);

        adRequestInterstitial = getAdRequest();

        interstitial.setAdListener(new AdListener() {
            // Continues the stored action once the user dismisses the ad.
            @Override
            public void onAdClosed() {
                //process steps
                processAfterInterstitial(intentToProcess);
            }

            @Override
            public void onAdOpened() {
                // The spacing timer restarts only when an ad actually opens on screen.
                resetTimeForNewInterstitial();
            }
        });

        //Start loading the ad in the background.
        interstitial.loadAd(adRequestInterstitial);
    }

    private AdRequest getAdRequest(){
        // Every banner and interstitial request is built here with the same test devices.
        return new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB") //MotoE 4.4.2
                .addTestDevice("23B4C1DEADAC03F88715BC86FFECA733") //MotoE 6.0.1
                .build();
    }

    private void loadInterstitial(){
        // A load is only started when no ad is ready yet, so a loaded ad is kept for showing.
        if ((interstitial != null) && (! interstitial.isLoaded())) {
            interstitial.loadAd(adRequestInterstitial);
        }
    }

    private void showInterstitial(Intent intent){

        //save actual intend for start later
        intentToProcess = intent;

        // With no ad object, or before the delay has passed, the action continues at once.
        if ((interstitial == null) || (! isTimeForNewInterstitial())) {
            processAfterInterstitial(intent);

        } else {
            if (interstitial.isLoaded()) {
                interstitial.show();
            } else {
                // An unready ad is loaded for a later action while the current one goes on without
                // it.
                loadInterstitial();
                processAfterInterstitial(intent);
            }
        }
    }

    private void resetTimeForNewInterstitial(){
        Last_Interstitial_Date = new Date();
    }

    /**
     * True when at least Min_Interstitial_Delay whole minutes have passed since the last time: 2
     * min 59 s gives toMinutes 2, below 3, so false; 3 min 0 s gives 3, so true.
     */
    private boolean isTimeForNewInterstitial(){

        boolean timeForNewInterstitial = true;

        //first interstitial is show
        if (Last_Interstitial_Date != null) {
            Date now = new Date();

            //check time from last showed interstitial
            if ( TimeUnit.MILLISECONDS.toMinutes(now.getTime() - Last_Interstitial_Date.getTime()) < Min_Interstitial_Delay) {
                timeForNewInterstitial = false;
            }
        } else {
            // On the first check the answer is true but the current time is recorded, so the
            // three-minute wait starts even if no ad ends up shown.
            Last_Interstitial_Date = new Date();
        }

        return timeForNewInterstitial;
    }

}
