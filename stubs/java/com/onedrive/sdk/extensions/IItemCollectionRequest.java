// Stand-in for the OneDrive SDK (not served; its servers are out of reach): the listing of a folder.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.ICallback;

public interface IItemCollectionRequest {
    IItemCollectionRequest select(String fields);

    void get(ICallback<IItemCollectionPage> callback);
}
