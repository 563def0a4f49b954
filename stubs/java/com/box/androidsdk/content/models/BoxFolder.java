// Stand-in for the Box SDK (not served): a folder of the local drive folder.
package com.box.androidsdk.content.models;

import java.io.File;

public class BoxFolder extends BoxItem {
    BoxFolder(String id, File file) {
        super(id, file);
    }
}
