// Stand-in for the Dropbox chooser's result (the chooser is not served): only the members the
// app calls.
package com.dropbox.chooser.android;

import android.net.Uri;

public class DbxChooser {
    public static class Result {
        private final Uri link;
        private final String name;
        private final long size;

        public Result(Uri link, String name, long size) {
            this.link = link;
            this.name = name;
            this.size = size;
        }

        public Uri getLink() {
            return link;
        }

        public String getName() {
            return name;
        }

        public long getSize() {
            return size;
        }
    }
}
