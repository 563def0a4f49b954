// Stand-in for the Box SDK (not served): the sign-in events a session reports.
package com.box.androidsdk.content.auth;

public class BoxAuthentication {
    public interface AuthListener {
        void onRefreshed(BoxAuthenticationInfo info);

        void onAuthCreated(BoxAuthenticationInfo info);

        void onAuthFailure(BoxAuthenticationInfo info, Exception ex);

        void onLoggedOut(BoxAuthenticationInfo info, Exception ex);
    }

    public static class BoxAuthenticationInfo {
    }
}
