package com.privilor.ooreader;

import android.app.Application;
import android.content.Context;

/**
 * Gives the parts that run without a screen (background tasks, cloud downloads) the application
 * context.
 */
public class OOReaderApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
