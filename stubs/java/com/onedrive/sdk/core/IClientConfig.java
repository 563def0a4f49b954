// Stand-in for the OneDrive SDK (not served; its servers are out of reach): what a client is built from.
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.logger.ILogger;

public interface IClientConfig {
    ILogger getLogger();

    MSAAuthenticator getAuthenticator();
}
