// Stand-in for the OneSignal SDK 3.x (not served here): the init builder (init() keeps the handlers),
// sendTag (tags kept for tests) and receivePush, which plays the push service's part.
package com.onesignal;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class OneSignal {

    public enum OSInFocusDisplayOption {
        Notification
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    private static final Map<String, String> TAGS = new HashMap<>();
    private static volatile Builder settings;

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        final Context context;
        OSInFocusDisplayOption displayOption;
        boolean autoPromptLocation;
        boolean unsubscribeWhenNotificationsAreDisabled;
        NotificationReceivedHandler receivedHandler;
        NotificationOpenedHandler openedHandler;

        Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            this.displayOption = displayOption;
            return this;
        }

        public Builder autoPromptLocation(boolean enable) {
            this.autoPromptLocation = enable;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            this.unsubscribeWhenNotificationsAreDisabled = set;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            this.receivedHandler = handler;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.openedHandler = handler;
            return this;
        }

        public void init() {
            settings = this;
            System.out.println("[OneSignal stand-in] init " + context.getPackageName() + " inFocus=" + displayOption);
        }
    }

    public static void sendTag(String key, String value) {
        System.out.println("[OneSignal stand-in] sendTag " + key + "=" + value);
        synchronized (TAGS) {
            TAGS.put(key, value);
        }
    }

    /** Test hook: the tags sent so far (last value per key). */
    public static Map<String, String> getTags() {
        synchronized (TAGS) {
            return new HashMap<>(TAGS);
        }
    }

    /**
     * Plays the push service: a push with this additional data arrives (received handler), and when
     * opened is true the user also taps it (opened handler). Handlers run on the calling thread.
     */
    public static void receivePush(JSONObject additionalData, boolean opened) {
        Builder current = settings;
        if (current == null) {
            System.out.println("[OneSignal stand-in] push dropped: OneSignal not initialized");
            return;
        }
        OSNotification notification = new OSNotification();
        notification.payload = new OSNotificationPayload();
        notification.payload.additionalData = additionalData;
        System.out.println("[OneSignal stand-in] push received " + additionalData + (opened ? " (opened)" : ""));
        if (current.receivedHandler != null) current.receivedHandler.notificationReceived(notification);
        if (opened && current.openedHandler != null) {
            OSNotificationOpenResult result = new OSNotificationOpenResult();
            result.notification = notification;
            current.openedHandler.notificationOpened(result);
        }
    }
}
