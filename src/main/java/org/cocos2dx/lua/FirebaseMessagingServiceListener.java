/*
 * Forwards each new Firebase Cloud Messaging token to AppsFlyer, so AppsFlyer's uninstall tracking
 * can reach this device.
 */
package org.cocos2dx.lua;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessagingService;

public class FirebaseMessagingServiceListener extends FirebaseMessagingService {
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), s);
    }
}
