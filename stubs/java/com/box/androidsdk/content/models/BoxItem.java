// Stand-in for the Box SDK (not served): a file or folder of the local drive folder.
package com.box.androidsdk.content.models;

import java.io.File;
import java.util.Date;

public abstract class BoxItem {
    private final String id;
    final File file;

    BoxItem(String id, File file) {
        this.id = id;
        this.file = file;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return file.getName();
    }

    public Date getModifiedAt() {
        return new Date(file.lastModified());
    }

    public Long getSize() {
        return file.isDirectory() ? 0L : file.length();
    }
}
