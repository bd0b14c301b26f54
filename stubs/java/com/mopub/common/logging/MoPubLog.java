// Stand-in for the MoPub SDK (not served here): the log level named in SdkConfiguration.
package com.mopub.common.logging;

public class MoPubLog {

    public enum LogLevel {
        NONE
    }
}
