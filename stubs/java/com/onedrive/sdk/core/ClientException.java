// Stand-in for the OneDrive SDK (not served; its servers are out of reach): a failed request.
package com.onedrive.sdk.core;

public class ClientException extends RuntimeException {
    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
