package com.privilor.ooreader.model;

import com.google.android.gms.drive.DriveId;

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
}
