/*
 * Gives an activity shared actions: opening an item's PDF in an external viewer, confirming and
 * carrying out an item's deletion, showing centred toasts, and showing a banner ad only while it
 * has an ad. The constructor starts loading an interstitial ad, and the ad's close callback opens
 * the PDF of the item last passed to showAsPdf. For that reason showAsPdf stores the item in a
 * field before it either shows the ad or opens the viewer directly. Deletion removes the item
 * through the resource manager, then updates the list screen in place or removes the item from the
 * shared content and navigates up.
 */
package com.privilor.ooreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.NavUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.privilor.ooreader.manager.IResourceManager;
import com.privilor.ooreader.manager.ResourceManagerImpl;
import com.privilor.ooreader.model.Item;
import com.privilor.ooreader.model.OOReaderContent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.List;

public class CommonActivityHelper {
	Activity activity = null;
	IResourceManager resourceManager = null;

	InterstitialAd interstitial = null;

	private Item item = null;

	public CommonActivityHelper(Activity activity) {
		this.activity = activity;
		resourceManager = new ResourceManagerImpl(activity);
		interstitial = new InterstitialAd(activity);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdRequest adRequest = new AdRequest.Builder().build();

		// Begin loading interstitial
		interstitial.loadAd(adRequest);

		// The callback reads the item field that showAsPdf set, so when showAsPdf showed the ad,
		// the PDF opens here once the ad is dismissed.
		interstitial.setAdListener(new AdListener() {

			@Override
			public void onAdClosed() {
				if (item != null) {
					showAsPdfAfterInterstitial(item);
				}
			}

		});
	}

	/**
	 * The item is stored first, even when null, because the interstitial close callback reads it
	 * later.
	 */
	public void showAsPdf(final Item item) {
		this.item = item;
		if (item != null) {
			// Check if any activity can handle the intent
			PackageManager packageManager = this.activity.getPackageManager();
			Intent testIntent = new Intent(Intent.ACTION_VIEW);
			testIntent.setType("application/pdf");
			// MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which are
			// the ones startActivity can reach with an implicit intent.
			List<ResolveInfo> list = packageManager.queryIntentActivities(
					testIntent, PackageManager.MATCH_DEFAULT_ONLY);
			if (list.size() > 0) {
				// With an ad ready, opening the PDF is deferred to onAdClosed; otherwise it
				// happens right away.
				if (interstitial.isLoaded()) {
					interstitial.show();
				} else {
					showAsPdfAfterInterstitial(item);
				}

			} else {
				showMessage(R.string.pdfViewerRequired);
			}

		} else {
			showMessage(R.string.pdfViewNotAvailable);
		}
	}

	// Opens the item's PDF file in an external viewer
	private void showAsPdfAfterInterstitial(Item item) {
		File f = resourceManager.getPdfFile(item.getConversionId());
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(f), "application/pdf");
		activity.startActivity(intent);
	}

	public void deleteItem(Item item) {
		if (item != null) {
			// The anonymous click listener needs a final reference because the parameter is not
			// final.
			final Item staticItem = item;
			new AlertDialog.Builder(activity)
					.setTitle(activity.getString(R.string.deleteMessage))
					.setMessage(
							activity.getString(
									R.string.deleteConfirm).replace("@",
											item.getName() != null ? item.getName() : ""))
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The stored item and its file are both removed before any
									// screen is updated.
									resourceManager.removeItem(staticItem);
									resourceManager.removeFileOfItem(staticItem);
									// The check compares exact classes, so a subclass of
									// ItemListActivity takes the else branch.
									if (activity.getClass() == ItemListActivity.class) {
										ItemListActivity listActivity = (ItemListActivity)activity;
										ItemListFragment listFragment = (ItemListFragment) listActivity
												.getSupportFragmentManager()
												.findFragmentById(
														R.id.item_list);
										listFragment.removeItem(staticItem);
										listActivity.showBlank();
									} else {
										// On other screens the item is dropped from the shared
										// content and the user goes back to the list.
										OOReaderContent.removeItem(staticItem);
										NavUtils.navigateUpTo(activity,
											    new Intent(activity, ItemListActivity.class));
									}
								}

							}).setNegativeButton(android.R.string.no, null)
					.show();

		}

	}

	public void showMessage(int resId) {
		Toast toast = Toast.makeText(activity, resId, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public void initAdsBanner(final AdView adView) {
		// Initially the banner ad is not visible so make it visible only if an
		// ad is loaded.
		adView.setVisibility(View.GONE);
		adView.setAdListener(new AdListener() {

			@Override
			public void onAdFailedToLoad(int errorCode) {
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
