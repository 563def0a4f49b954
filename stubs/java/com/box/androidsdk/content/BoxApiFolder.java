// Stand-in for the Box SDK (not served): folder requests on the session's local drive folder.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequestsFolder;

public class BoxApiFolder {
    private final BoxSession session;

    public BoxApiFolder(BoxSession session) {
        this.session = session;
    }

    public BoxRequestsFolder.GetFolderItems getItemsRequest(String folderId) {
        return new BoxRequestsFolder.GetFolderItems(session, folderId);
    }
}
