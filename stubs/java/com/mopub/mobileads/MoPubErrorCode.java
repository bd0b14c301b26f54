// Stand-in for the MoPub SDK (not served here): the error codes this stand-in reports.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    VIDEO_NOT_AVAILABLE
}
