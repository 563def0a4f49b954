// Stand-in for the OneDrive SDK (not served; its servers are out of reach): the requests on one item.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.generated.IBaseItemRequest;

public interface IItemRequestBuilder {
    IItemCollectionRequestBuilder getChildren();

    IItemStreamRequestBuilder getContent();

    IBaseItemRequest buildRequest();
}
