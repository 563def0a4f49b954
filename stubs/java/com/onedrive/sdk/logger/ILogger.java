// Stand-in for the OneDrive SDK (not served; its servers are out of reach): the client's logger.
package com.onedrive.sdk.logger;

public interface ILogger {
    void setLoggingLevel(LoggerLevel level);
}
