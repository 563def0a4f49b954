// Stand-in for the OneDrive SDK (not served; its servers are out of reach): the sign-in, plain: it always succeeds,
// and logout forgets it.
package com.onedrive.sdk.authentication;

import com.onedrive.sdk.concurrency.ICallback;

public abstract class MSAAuthenticator {
    private boolean signedIn;

    public abstract String getClientId();

    public abstract String[] getScopes();

    public void login() {
        signedIn = true;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public void logout(ICallback<Void> callback) {
        signedIn = false;
        callback.success(null);
    }
}
