// Stand-in for the OneDrive SDK (not served; its servers are out of reach): the drive.
package com.onedrive.sdk.extensions;

public interface IDriveRequestBuilder {
    IItemRequestBuilder getRoot();

    IItemRequestBuilder getItems(String id);
}
