// Stand-in for the OneDrive SDK (not served; its servers are out of reach): the content of a file.
package com.onedrive.sdk.extensions;

public interface IItemStreamRequestBuilder {
    IItemStreamRequest buildRequest();
}
