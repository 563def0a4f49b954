/*
 * Converts one stored item in the background: its source file is uploaded for PDF conversion, then
 * that conversion's page images are fetched, and the item is saved with the conversion id. The
 * constructor puts a progress dialog on the activity. onPreExecute shows it, the IResourceProgress
 * callbacks drive it, and onPostExecute dismisses it. onPostExecute then shows success or error
 * and, on success, opens the item's detail view.
 */
package com.privilor.ooreader.manager;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.os.AsyncTask;

import com.privilor.ooreader.ItemListActivity;
import com.privilor.ooreader.R;
import com.privilor.ooreader.model.Item;

import java.io.File;

public class FileConversionTask extends AsyncTask<Item, Integer, Long> implements IResourceProgress {
	private ItemListActivity activity = null;
	private ContentResolver contentResolver = null;
	private int stepCount = 0;
	private int step = 0;
	private Item item = null;
	
	public FileConversionTask(ItemListActivity activity, ContentResolver contentResolver) {
		this.activity = activity;
		this.contentResolver = contentResolver;
		this.activity.dialog = new ProgressDialog(activity);
	}

	@Override
	protected void onPreExecute() {
		if ( this.activity.dialog != null ) {
			this.activity.dialog.setMessage(this.activity.getString(R.string.conversionProgress));
			this.activity.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.activity.dialog.show();
		}
	}

	@Override
	protected Long doInBackground(Item... params) {
		// Zero means failure throughout; onPostExecute treats any value above zero as success.
		long conversionId = 0;
		this.item = params[0];
		ResourceManagerImpl r = new ResourceManagerImpl(activity);
		File f = r.getSrcFile(item.getId());
		if (f!=null && f.exists()) {
			try {
				// Splits progress into three equal shares starting at the first; addStep moves the
				// image fetch into the second.
				reset(3);
				conversionId = r.uploadFileForPdfConversion(contentResolver, activity, f, this);
				if (conversionId>0) {
					addStep();
					long imageId = r.getImageConversion(contentResolver, activity, conversionId, 4, this );
					item.setConversionId(conversionId);
					r.updateItem(activity, item);
					// Without its page images the item keeps its PDF, and the failure is shown.
					if (imageId==0) conversionId = 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception in upload, image fetch or updateItem becomes a failure result.
				conversionId = 0;
			}				
		}
		return conversionId;
	}

	@Override
	protected void onProgressUpdate(Integer... values) 
	{
		if ( this.activity.dialog != null &&
				 this.activity.dialog.isShowing())
			this.activity.dialog.setProgress(values[0]);		
	}

	@Override
	protected void onPostExecute(Long result) 
	{
		//close the dialog
		if (!activity.isDestroyed()) if ( this.activity.dialog != null &&
				 this.activity.dialog.isShowing())
			this.activity.dialog.dismiss();	
		if (result>0) {
			this.activity.getCommonActivityHelper().showMessage(R.string.done);
			if ( !activity.isDestroyed() )
				activity.showDetailView(this.item.id);
		} else {
			this.activity.getCommonActivityHelper().showMessage(R.string.error);
		}		
	}

	@Override
	public void setProgress(long in, long total) {
		// total must be above zero. For example, with step 2 of 3 and in 50 of total 100, (50 +
		// 100) / 3 gives 50 percent overall.
		publishProgress( (int) ((in*100/total + (step-1)*100)/stepCount));		
	}

	@Override
	public void reset(int stepCount) {
		this.stepCount = stepCount;
		// Starting at 1 keeps the (step-1)*100 offset at zero for the first share.
		this.step = 1;
	}
	
	@Override
	public void addStep() {
		this.step++;
	}

	
}
