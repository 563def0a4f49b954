// Stand-in for the Box SDK (not served): the entries of a folder listing.
package com.box.androidsdk.content.models;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class BoxIteratorItems {
    private final ArrayList<BoxItem> entries = new ArrayList<>();

    /** Lists a local folder in name order. */
    public BoxIteratorItems(BoxSession session, String folderId, File folder) {
        final File[] children = folder.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                entries.add(session.itemOf(folderId, child));
            }
        }
    }

    public ArrayList<BoxItem> getEntries() {
        return entries;
    }
}
