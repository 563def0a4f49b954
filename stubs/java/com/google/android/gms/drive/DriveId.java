// Stand-in for the Drive Android API's file id (that API is not served): only the member the
// app calls.
package com.google.android.gms.drive;

public class DriveId {
    private final String resourceId;

    public DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String encodeToString() {
        return "DriveId:" + resourceId;
    }
}
