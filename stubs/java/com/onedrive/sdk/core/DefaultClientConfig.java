// Stand-in for the OneDrive SDK (not served; its servers are out of reach): a config around the app's authenticator.
package com.onedrive.sdk.core;

import android.util.Log;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.logger.ILogger;
import com.onedrive.sdk.logger.LoggerLevel;

public class DefaultClientConfig implements IClientConfig, ILogger {
    private final MSAAuthenticator authenticator;

    private DefaultClientConfig(MSAAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    public static IClientConfig createWithAuthenticator(MSAAuthenticator authenticator) {
        return new DefaultClientConfig(authenticator);
    }

    @Override
    public ILogger getLogger() {
        return this;
    }

    @Override
    public MSAAuthenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public void setLoggingLevel(LoggerLevel level) {
        Log.d("OneDrive", "logging level " + level);
    }
}
