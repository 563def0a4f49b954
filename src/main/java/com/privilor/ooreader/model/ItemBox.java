package com.privilor.ooreader.model;

import com.box.androidsdk.content.models.BoxFile;

/**
 * Box.com file
 */
public class ItemBox extends Item {
    /**
     * Only usable through the BoxFile constructor, which always sets the source to Box.
     */
    private ItemBox() {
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
