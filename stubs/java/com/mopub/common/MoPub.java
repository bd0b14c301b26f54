// Stand-in for the MoPub SDK (not served here): SDK start-up state and the no-fill test hook.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MoPub {

    private static volatile boolean sInitialized;
    private static volatile boolean sNoFill;

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration,
                                     final SdkInitializationListener listener) {
        sInitialized = true;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onInitializationFinished);
        }
    }

    public static boolean isSdkInitialized() {
        return sInitialized;
    }

    /**
     * Test hook: while set, rewarded video and interstitial loads fail with NO_FILL.
     */
    public static void setNoFill(boolean noFill) {
        sNoFill = noFill;
    }

    public static boolean isNoFill() {
        return sNoFill;
    }
}
