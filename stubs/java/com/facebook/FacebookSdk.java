// Stand-in for the Facebook SDK (not served here): sdkInitialize keeps the application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        System.out.println("[Facebook stand-in] sdkInitialize " + applicationContext.getPackageName());
    }
}
