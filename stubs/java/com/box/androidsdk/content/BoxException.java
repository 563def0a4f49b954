// Stand-in for the Box SDK (not served): a failed request.
package com.box.androidsdk.content;

public class BoxException extends Exception {
    public BoxException(String message, Throwable cause) {
        super(message, cause);
    }
}
