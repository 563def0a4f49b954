// Stand-in for the Box SDK (not served): a file of the local drive folder.
package com.box.androidsdk.content.models;

import java.io.File;

public class BoxFile extends BoxItem {
    BoxFile(String id, File file) {
        super(id, file);
    }

    /** A new version each time the file changes. */
    public String getVersionNumber() {
        return Long.toString(file.lastModified());
    }
}
