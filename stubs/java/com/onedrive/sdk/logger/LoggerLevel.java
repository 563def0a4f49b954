// Stand-in for the OneDrive SDK (not served; its servers are out of reach): how much the client logs.
package com.onedrive.sdk.logger;

public enum LoggerLevel {
    Error, Debug
}
