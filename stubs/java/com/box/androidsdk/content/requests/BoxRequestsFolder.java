// Stand-in for the Box SDK (not served): the folder listing request.
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;

public class BoxRequestsFolder {
    public static class GetFolderItems {
        private final BoxSession session;
        private final String folderId;

        public GetFolderItems(BoxSession session, String folderId) {
            this.session = session;
            this.folderId = folderId;
        }

        /** Every field is always there. */
        public GetFolderItems setFields(String... fields) {
            // The requested fields are ignored, whereas the Box SDK sends them so only those
            // fields come back.
            return this;
        }

        public BoxIteratorItems send() throws BoxException {
            return new BoxIteratorItems(session, folderId, session.fileOf(folderId));
        }
    }
}
