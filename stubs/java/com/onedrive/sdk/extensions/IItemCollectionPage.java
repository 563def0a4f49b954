// Stand-in for the OneDrive SDK (not served; its servers are out of reach): one page of a folder listing.
package com.onedrive.sdk.extensions;

import java.util.List;

public interface IItemCollectionPage {
    List<Item> getCurrentPage();
}
