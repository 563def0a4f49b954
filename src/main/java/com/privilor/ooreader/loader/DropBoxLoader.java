/*
 * Runs a Dropbox metadata request for one path on a loader's background thread, using the API
 * session and path given at construction.
 */
package com.privilor.ooreader.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.privilor.ooreader.model.Item;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.util.List;

public class DropBoxLoader extends AsyncTaskLoader<List<Item>>
{
    private DropboxAPI<AndroidAuthSession> mDropBoxApi = null;
    private String mPath;

    public DropBoxLoader(Context context, DropboxAPI<AndroidAuthSession> api, String path) 
    {
		super(context);
		mDropBoxApi = api;
		mPath = path;
	}

	@Override
    public List<Item> loadInBackground()
    {
        try
        {
        	// Asks for the entry at mPath with its children listed, capped at 100 entries; a
        	// DropboxException is only printed.
        	mDropBoxApi.metadata(mPath, 100, null, true, null);
        }
        catch (DropboxException e)
        {
            e.printStackTrace();
        }
        return null;
    }

}
