// Stand-in for the OneDrive SDK (not served; its servers are out of reach): a file or folder of the drive.
package com.onedrive.sdk.extensions;

import java.util.Calendar;

public class Item {
    public String id;
    public String name;
    /** The file facet: set for a file, null for a folder. */
    public java.io.File file;
    public Calendar lastModifiedDateTime;
    public Calendar createdDateTime;
    public Long size;
}
