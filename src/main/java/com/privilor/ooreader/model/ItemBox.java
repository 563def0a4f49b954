package com.privilor.ooreader.model;

import com.box.androidsdk.content.models.BoxFile;

/**
 * Box.com file
 */
public class ItemBox extends Item {
    /**
     * Always sets the source to Box; the store builds stored Box items through it.
     */
    public ItemBox() {
        super();
        source = Source.Box;
    }

    public ItemBox( BoxFile file) {
        this();
        this.sourceId = file.getId();
        this.size = file.getSize();
        this.name = file.getName();
        this.date = file.getModifiedAt();
        this.version = file.getVersionNumber();
    }
}
