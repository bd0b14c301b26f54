// Stand-in for the Tapjoy offerwall SDK (not served here): connect always succeeds, delivered on
// the main looper; placements come from getPlacement.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class Tapjoy {

    private static volatile boolean sConnected;

    public static void connect(Context context, String sdkKey, Hashtable<String, Object> flags,
                               final TJConnectListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sConnected = true;
                if (listener != null) {
                    listener.onConnectSuccess();
                }
            }
        });
    }

    public static TJPlacement getPlacement(String placementName) {
        return new TJPlacement(placementName);
    }

    static boolean isConnected() {
        return sConnected;
    }
}
