/*
 * Shows, in a WebView, either one item's converted page images, an about page or a blank page,
 * chosen by the id argument. onCreate parses the id and looks it up in the shared ITEM_MAP only
 * when it is positive; the negative constants select the about or blank page. For an item,
 * onCreateView starts an AsyncTask that reads the asset template and builds image tags for the
 * item's image files in name order. It puts those tags into the template, and onPostExecute loads
 * the result with the image directory as the base URL. isItem and getItem report whether an item
 * was found.
 */
package com.privilor.ooreader;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.privilor.ooreader.manager.ResourceManagerImpl;
import com.privilor.ooreader.model.Item;
import com.privilor.ooreader.model.OOReaderContent;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

/**
 * A fragment representing a single Item detail screen.
 */
public class ItemDetailFragment extends Fragment {
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";
	/**
	 * Negative ids select fixed pages instead of items: -1 for about and -2 for blank.
	 */
	public static final long DETAIL_VIEW_ABOUT_ID = -1L;
	public static final long DETAIL_VIEW_BLANK_ID = -2L;
    
	
	/**
	 * The item this fragment is presenting.
	 */
	private Item mItem;
	private long id;

	private ResourceManagerImpl resourceManager;
	private LoadWebViewTask loadWebViewTask;


	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ItemDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resourceManager = new ResourceManagerImpl(getActivity());
		mItem = null;
		id = 0L;
        //to item or about page
		if (getArguments().containsKey(ARG_ITEM_ID)) {
			String s = getArguments().getString(ARG_ITEM_ID);
			if (s != null) {
				id = Long.valueOf(s);
				// Only positive ids are looked up; 0, the value when the argument is absent or
				// null, and a positive id missing from ITEM_MAP both leave the web view unloaded.
				if (id > 0) {
					mItem = OOReaderContent.ITEM_MAP.get(id);
				}
			}
		}

	}


    @Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
	}
    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_item_detail,
				container, false);

		 
		// Show the item's pages, or the about or blank page.
		if (mItem != null) {
			loadWebViewTask = new LoadWebViewTask();
			// The root view is passed so the task can find the web view in onPostExecute.
			loadWebViewTask.execute(rootView);
			getActivity().getActionBar().setTitle(
					mItem.getName());
		} else {
			if (id==DETAIL_VIEW_ABOUT_ID) {
				WebView webView = rootView
						.findViewById(R.id.item_detail_web_view);
				setWebViewSettings(webView);

				// The about file name comes from a string resource and is loaded from the app's
				// assets.
				webView.loadUrl("file:///android_asset/"+getResources().getString(R.string.aboutFile));
				getActivity().getActionBar().setTitle(
						getResources().getString(R.string.about));
			}
			if (id==DETAIL_VIEW_BLANK_ID) {
				WebView webView = rootView
						.findViewById(R.id.item_detail_web_view);
				setWebViewSettings(webView);
				webView.loadUrl("file:///android_asset/blank.html");
				getActivity().getActionBar().setTitle(
						"");
			}
		}
		
		return rootView;
	}

    //utility method to encapsulate repeated calls
	private void setWebViewSettings(WebView webView) {
		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);

		webSettings.setAllowFileAccess(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	}

	
	
	/*
	 * Renders images inside a web view
	 */

	private class LoadWebViewTask extends AsyncTask<View, Integer, Long> {
		/**
		 * These fields are filled in doInBackground and read in onPostExecute; f stays null if
		 * there is no activity or item, or if the template could not be read.
		 */
		String viewHtml = null;
		File f = null;
		View rootView = null;

		@Override
		protected Long doInBackground(View... params) {
			if (getActivity() != null) {
				if (params != null && params.length > 0) {
					rootView = params[0];

					try {
						InputStream is = getActivity().getAssets().open(
								"view.html");
						viewHtml = IOUtils.toString(is);
						is.close();
						StringBuffer html = new StringBuffer();
						if (mItem != null) {
							f = resourceManager.getImgFile(mItem
									.getConversionId());
							// The filter matches on the suffixes "png" and "jpg" with no dot; list
							// returns null if the path is not a readable directory, and then no
							// images or trailer are added.
							String[] images = f.list(new FilenameFilter() {
								public boolean accept(File dir, String filename) {
									return filename.endsWith("png")
											|| filename.endsWith("jpg");
								}
							});
							if (images != null) {
								// The sort is by plain string order, so for example page10.png
								// comes before page2.png.
								Arrays.sort(images);
								for (String image : images) {

									html.append(
											"<img src=\"file://")
											.append(new File(f,
											image).getAbsolutePath())
											.append("\" alt=\"text\" style=\"border:2px solid grey\" width=\"100%\"/><br/><br/>");

								}

								// The trailer is added only after a successful listing, even when
								// it found zero images.
								html.append("<br><center><span style=\"font-family:Comic Sans MS; font-size:20px; font-weight:bold; color:#000000;\"> To view more pages use the PDF button <img src=\"file:///android_asset/pdf.png\" align=middle> </span></center>");
							}

						}
						
						//replace html code inside template markup
						viewHtml = viewHtml.replaceFirst("@", html.toString());

					} catch (IOException e) {
						e.printStackTrace();
					}

				} else {
					Toast toast = Toast.makeText(getActivity(), R.string.error,
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
			return null;
		}

		protected void onPostExecute(Long result) {
			// f is non-null only when an item's image directory was resolved, so the about and
			// blank pages never load here.
			if (f != null) {
				WebView webView = rootView
						.findViewById(R.id.item_detail_web_view);
				setWebViewSettings(webView);

				// The image directory path serves as the base URL for the generated page.
				webView.loadDataWithBaseURL(f.toString(), viewHtml,
						"text/html", "utf-8", null);

			}
		}
	}


	/**
	 * This is true only when onCreate found a positive id in ITEM_MAP.
	 */
	public boolean isItem() {
		return mItem != null;

	}

	public Item getItem() {
		return mItem;

	}
}
