// Stand-in for Firebase Analytics (not served here): logged events are printed and kept for tests
// as "name", or "name {key=value, ...}" with the parameters sorted by key.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FirebaseAnalytics {

    private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    @SuppressWarnings("deprecation")
    public void logEvent(String name, Bundle params) {
        String entry = name;
        if (params != null && !params.isEmpty()) {
            Map<String, Object> values = new TreeMap<>();
            for (String key : params.keySet()) {
                values.put(key, params.get(key));
            }
            entry += " " + values;
        }
        System.out.println("[Firebase stand-in] logEvent " + entry);
        EVENTS.add(entry);
    }

    /** Test hook: the events logged so far, oldest first. */
    public static List<String> loggedEvents() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    /** Test hook: forgets the logged events. */
    public static void clearLoggedEvents() {
        EVENTS.clear();
    }
}
