// Stand-in for the OneDrive SDK (not served; its servers are out of reach): the download of a file's bytes.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.ICallback;

import java.io.InputStream;

public interface IItemStreamRequest {
    void get(ICallback<InputStream> callback);
}
