// Stand-in for the OneSignal SDK 3.x (not served here): a push's payload.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {

    public JSONObject additionalData;
}
