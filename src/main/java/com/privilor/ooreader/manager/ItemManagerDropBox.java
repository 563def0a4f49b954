/*
 * Prepares a Dropbox item on a background task by pointing its temporary file at a File built from
 * its source id. It then calls back the item list activity on the main thread once the task is
 * done.
 */
package com.privilor.ooreader.manager;

import android.os.AsyncTask;
import android.view.View;

import com.privilor.ooreader.ItemListActivity;
import com.privilor.ooreader.model.ItemDropBox;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;

public class ItemManagerDropBox implements ItemManagerInterface<ItemDropBox>{
	
	private DropboxAPI<AndroidAuthSession> mDBApi=null;
	private ItemListActivity itemListActivity=null;

	public ItemManagerDropBox(final DropboxAPI<AndroidAuthSession> mDBApi,ItemListActivity itemListActivity) {
		super();
		this.mDBApi = mDBApi;
		this.itemListActivity=itemListActivity;
	}

	@Override
	public void updateElementAttributs(ItemDropBox element) {
		// Each call starts a new task and returns at once, so the element is not ready until the
		// callback fires.
		LoadFileTask loadFileTask=new LoadFileTask(element);
		loadFileTask.execute();
	}
	
	private class LoadFileTask extends AsyncTask<View, Integer, Long> {
		
		private ItemDropBox element;
		

		public LoadFileTask(ItemDropBox element) {
			super();
			this.element = element;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Long doInBackground(View... params) {
			// Nothing is downloaded here: the source id is used directly as a local path.
			element.setTmpFile(new File(element.getSourceId()));
			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Long result) {
			// onPostExecute runs on the main thread, so the activity callback may update views.
			itemListActivity.elementUpdatedCallBack(element);
		}

	}

}
