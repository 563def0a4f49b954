package com.privilor.ooreader.model;

import com.google.android.gms.drive.DriveId;

import java.util.Date;

public class ItemGoogleDrive extends Item {

    public ItemGoogleDrive() {
        super();
        this.source = Source.GoogleDrive;
    }

    public ItemGoogleDrive(DriveId driveId) {
        this();
        // The encoded form is decoded again with DriveId.decodeFromString in
        // ItemManagerGoogleDrive.
        this.sourceId = driveId.encodeToString();
    }

    /**
     * A file listed by the Drive REST API; its version changes with each change of the file.
     */
    public ItemGoogleDrive(com.google.api.services.drive.model.File file) {
        this();
        this.sourceId = file.getId();
        this.setName(file.getName());
        this.size = file.getSize() != null ? file.getSize() : 0;
        this.date = new Date(file.getModifiedTime().getValue());
        this.version = String.valueOf(file.getVersion());
    }
}
