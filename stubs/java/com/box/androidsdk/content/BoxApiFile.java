// Stand-in for the Box SDK (not served): file requests on the session's local drive folder.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequestsFile;

import java.io.File;
import java.io.IOException;

public class BoxApiFile {
    private final BoxSession session;

    public BoxApiFile(BoxSession session) {
        this.session = session;
    }

    public BoxRequestsFile.GetFileInfo getInfoRequest(String fileId) {
        return new BoxRequestsFile.GetFileInfo(session, fileId);
    }

    public BoxRequestsFile.DownloadFile getDownloadRequest(File target, String fileId) throws IOException {
        if (target.getParentFile() != null && !target.getParentFile().isDirectory()) {
            throw new IOException("no folder for " + target);
        }
        return new BoxRequestsFile.DownloadFile(session, target, fileId);
    }
}
