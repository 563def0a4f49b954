// Stand-in for the OneDrive SDK (not served; its servers are out of reach): a signed-in client.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.authentication.MSAAuthenticator;

public interface IOneDriveClient {
    IDriveRequestBuilder getDrive();

    MSAAuthenticator getAuthenticator();
}
