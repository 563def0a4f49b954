// Stand-in for the OneDrive SDK (not served; its servers are out of reach): the info of one item.
package com.onedrive.sdk.generated;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.extensions.Item;

public interface IBaseItemRequest {
    IBaseItemRequest select(String fields);

    void get(ICallback<Item> callback);
}
