// Stand-in for the Box SDK (not served): the file info and download requests.
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.listeners.ProgressListener;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BoxRequestsFile {
    public static class GetFileInfo {
        private final BoxSession session;
        private final String fileId;

        public GetFileInfo(BoxSession session, String fileId) {
            this.session = session;
            this.fileId = fileId;
        }

        /** Every field is always there. */
        public GetFileInfo setFields(String... fields) {
            return this;
        }

        public BoxFile send() throws BoxException {
            final File file = session.fileOf(fileId);
            final int slash = fileId.lastIndexOf('/');
            final BoxItem item = session.itemOf(slash < 0 ? "0" : fileId.substring(0, slash), file);
            if (!(item instanceof BoxFile)) {
                throw new BoxException(fileId + " is a folder", null);
            }
            return (BoxFile) item;
        }
    }

    public static class DownloadFile {
        private final BoxSession session;
        private final File target;
        private final String fileId;
        private ProgressListener progressListener;

        public DownloadFile(BoxSession session, File target, String fileId) {
            this.session = session;
            this.target = target;
            this.fileId = fileId;
        }

        public DownloadFile setProgressListener(ProgressListener progressListener) {
            this.progressListener = progressListener;
            return this;
        }

        /** Copies the file's bytes to the target, telling the listener how far it got. */
        public void send() throws BoxException {
            // Reads the file from the local drive folder rather than downloading it from Box.
            final File source = session.fileOf(fileId);
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                final byte[] buffer = new byte[8192];
                long done = 0;
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (progressListener != null) {
                        progressListener.onProgressChanged(done, source.length());
                    }
                }
            } catch (IOException e) {
                throw new BoxException("download of " + fileId + " failed", e);
            }
        }
    }
}
