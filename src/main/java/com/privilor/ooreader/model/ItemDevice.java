/*
 * An item backed by a file on the device; the no-argument constructor sets Source.Device and the
 * two-argument one fills name, size, date and version from the file's attributes.
 */
package com.privilor.ooreader.model;

import java.io.File;
import java.util.Date;

public class ItemDevice extends Item {
    private File file = null;


    public ItemDevice() {
        super();
        this.setSource(Source.Device);
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * The version is the last-modified time in milliseconds, so any change on disk yields a new
     * version; setName is used so the type follows the extension, and file must be non-null.
     */
    public ItemDevice(String sourceId, File file) {
        this();
        this.file = file;
        this.sourceId = sourceId;
        this.setName(file.getName());
        this.setSize(file.length());
        this.setDate(new Date(file.lastModified()));
        this.setVersion(Long.toString(file.lastModified()));

    }
}
