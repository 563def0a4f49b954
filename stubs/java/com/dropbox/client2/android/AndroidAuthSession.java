// Stand-in for the Dropbox v1 SDK's sign-in session (that SDK and Dropbox's sign-in service are
// not here): the sign-in starts, but no user ever completes it, so no token is handed out.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession {
    public AndroidAuthSession(AppKeyPair appKeyPair) {
    }

    public void startOAuth2Authentication(Context context) {
    }

    public boolean authenticationSuccessful() {
        return false;
    }

    public void finishAuthentication() {
        throw new IllegalStateException("no sign-in was completed");
    }

    public String getOAuth2AccessToken() {
        return null;
    }

    public void unlink() {
    }
}
