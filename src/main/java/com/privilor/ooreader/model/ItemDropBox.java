package com.privilor.ooreader.model;

import com.dropbox.chooser.android.DbxChooser;
import com.dropbox.core.v2.files.FileMetadata;

import java.util.Date;

public class ItemDropBox extends Item {


    public ItemDropBox() {
        super();
        this.source = Source.DropBox;
    }
    
    /**
     * The name is assigned directly, bypassing setName, so the type stays null. The date is when
     * the item is created, not the file's own date.
     */
    public ItemDropBox(DbxChooser.Result result) {
        this();
        this.sourceId = result.getLink().getPath();
        this.size = result.getSize();
        this.name = result.getName();
        this.date = new Date();
    }

    /**
     * A file downloaded through the Dropbox v2 API, keyed by its path as the listing shows it.
     */
    public ItemDropBox(FileMetadata metadata) {
        this();
        this.sourceId = metadata.getPathDisplay();
        this.size = metadata.getSize();
        this.setName(metadata.getName());
        this.date = metadata.getClientModified();
        this.version = metadata.getRev();
    }
}
