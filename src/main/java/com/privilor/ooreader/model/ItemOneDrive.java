/*
 * Builds an item whose source is OneDrive, either empty or filled from a OneDrive SDK item.
 */
package com.privilor.ooreader.model;

import java.util.Calendar;

/**
 * OneDrive file
 */
public class ItemOneDrive extends Item {
    public ItemOneDrive() {
        super();
        source = Source.OneDrive;
    }

    public ItemOneDrive(com.onedrive.sdk.extensions.Item item) {
        this();
        this.sourceId = item.id;
        this.size = item.size;
        this.name = item.name;
        Calendar odDate = item.lastModifiedDateTime;
        // Falls back to the creation time when no last-modified time is set; that same time
        // becomes the version, as milliseconds in text.
        if(odDate == null) odDate = item.createdDateTime;
        date = odDate.getTime();
        version = Long.toString(odDate.getTimeInMillis());
    }
}
