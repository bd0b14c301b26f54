// Stand-in for the Tapjoy offerwall SDK (not served here): a placement whose content becomes
// ready (posted on the main looper) once requested after connect, and is used up by showContent.
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

public class TJPlacement {

    private static int sShowCount;

    private final String mName;
    private volatile boolean mContentReady;

    TJPlacement(String name) {
        mName = name;
    }

    public void requestContent() {
        if (!Tapjoy.isConnected()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mContentReady = true;
            }
        });
    }

    public boolean isContentReady() {
        return mContentReady;
    }

    public void showContent() {
        if (!mContentReady) {
            return;
        }
        mContentReady = false;
        synchronized (TJPlacement.class) {
            sShowCount++;
        }
        System.out.println("tapjoy: offerwall shown (" + mName + ")");
    }

    /**
     * Test hook: how many times any placement's content was shown.
     */
    public static synchronized int getShowCount() {
        return sShowCount;
    }
}
