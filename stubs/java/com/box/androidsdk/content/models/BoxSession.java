// Stand-in for the Box SDK (not served; Box's servers are out of reach). The drive is a local
// folder named by the system property box.drive (default: ~/Box); sign-in is plain and succeeds,
// logout forgets it, and requests of a signed-out session fail.
package com.box.androidsdk.content.models;

import android.content.Context;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.auth.BoxAuthentication;

import java.io.File;

public class BoxSession {
    /** Box's id of the top folder; any other id is the path below the drive folder. */
    static final String ROOT_ID = "0";

    private BoxAuthentication.AuthListener authListener;
    private boolean signedIn;

    public BoxSession(Context context) {
    }

    public void setSessionAuthListener(BoxAuthentication.AuthListener authListener) {
        this.authListener = authListener;
    }

    public void authenticate(Context context) {
        signedIn = true;
        if (authListener != null) {
            authListener.onAuthCreated(new BoxAuthentication.BoxAuthenticationInfo());
        }
    }

    public void logout() {
        signedIn = false;
        if (authListener != null) {
            authListener.onLoggedOut(new BoxAuthentication.BoxAuthenticationInfo(), null);
        }
    }

    /** The local file behind a Box id, for a signed-in session. */
    public File fileOf(String id) throws BoxException {
        if (!signedIn) {
            throw new BoxException("not signed in", null);
        }
        final File root = new File(System.getProperty("box.drive", new File(System.getProperty("user.home"), "Box").getPath()));
        final File file = ROOT_ID.equals(id) ? root : new File(root, id);
        if (!file.exists() || id.contains("..")) {
            throw new BoxException("no item " + id, null);
        }
        return file;
    }

    /** The Box item of a local file, its id being its path below the drive folder. */
    public BoxItem itemOf(String parentId, File file) {
        final String id = ROOT_ID.equals(parentId) ? file.getName() : parentId + "/" + file.getName();
        return file.isDirectory() ? new BoxFolder(id, file) : new BoxFile(id, file);
    }
}
