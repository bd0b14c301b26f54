// Stand-in for the AppsFlyer SDK 4.x (not served here): attribution answers as an organic install
// (first launch is remembered in SharedPreferences), tracked events and the uninstall token are
// printed and kept for tests, and the AppsFlyer uid is made once and stored.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class AppsFlyerLib {

    private static final String PREFS = "appsflyer-data";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

    private String devKey;
    private String senderId;
    private AppsFlyerConversionListener conversionListener;
    private volatile String uninstallToken;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void enableUninstallTracking(String senderId) {
        this.senderId = senderId;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        this.devKey = devKey;
        this.conversionListener = conversionListener;
        System.out.println("[AppsFlyer stand-in] init devKey=" + devKey + " uninstall sender=" + senderId);
        return this;
    }

    public void startTracking(Application application) {
        if (devKey == null || devKey.isEmpty()) {
            System.out.println("[AppsFlyer stand-in] startTracking without a dev key: nothing tracked");
            return;
        }
        SharedPreferences prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final boolean firstLaunch = !prefs.getBoolean("launched", false);
        prefs.edit().putBoolean("launched", true).apply();
        final AppsFlyerConversionListener listener = conversionListener;
        // Unlike the real SDK, which asks the AppsFlyer servers for attribution, this stub always
        // reports af_status Organic, with is_first_launch set from the local flag.
        new Handler(Looper.getMainLooper()).post(() -> {
            Map<String, String> data = new HashMap<>();
            data.put("af_status", "Organic");
            data.put("is_first_launch", String.valueOf(firstLaunch));
            System.out.println("[AppsFlyer stand-in] conversion data " + data);
            if (listener != null) listener.onInstallConversionDataLoaded(data);
        });
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        String entry = eventName;
        if (eventValues != null && !eventValues.isEmpty()) {
            entry += " " + new TreeMap<>(eventValues);
        }
        System.out.println("[AppsFlyer stand-in] trackEvent " + entry);
        // Unlike the real SDK, which sends events to AppsFlyer, this stub only prints and keeps
        // them.
        EVENTS.add(entry);
    }

    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + (new SecureRandom().nextLong() & Long.MAX_VALUE);
            prefs.edit().putString("uid", uid).commit();
        }
        return uid;
    }

    public void updateServerUninstallToken(Context context, String token) {
        System.out.println("[AppsFlyer stand-in] uninstall token " + token);
        // The token is only kept for uninstallToken(); the real SDK passes it on to AppsFlyer.
        uninstallToken = token;
    }

    /** Test hook: tracked events, oldest first: "name", or "name {key=value, ...}" with the values sorted by key. */
    public static List<String> trackedEvents() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    /** Test hook: forgets the tracked events. */
    public static void clearTrackedEvents() {
        EVENTS.clear();
    }

    /** Test hook: the last token given to updateServerUninstallToken, or null. */
    public static String uninstallToken() {
        return INSTANCE.uninstallToken;
    }
}
