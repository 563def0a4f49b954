// Stand-in for the Dropbox v1 SDK's app key pair (that SDK is not served): it only holds the pair.
package com.dropbox.client2.session;

public class AppKeyPair {
    public final String key;
    public final String secret;

    public AppKeyPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
