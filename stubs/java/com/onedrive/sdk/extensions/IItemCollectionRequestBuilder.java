// Stand-in for the OneDrive SDK (not served; its servers are out of reach): the children of a folder.
package com.onedrive.sdk.extensions;

public interface IItemCollectionRequestBuilder {
    IItemCollectionRequest buildRequest();
}
