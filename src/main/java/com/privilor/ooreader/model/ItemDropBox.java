package com.privilor.ooreader.model;

import com.dropbox.chooser.android.DbxChooser;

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
}
