// Stand-in for the Facebook SDK (not served here): app events. Each logged event is printed and kept
// (loggedEvents() for tests): "name", or for a purchase "fb_purchase {amount=.., currency=..}".
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class AppEventsLogger {

    private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

    private final Context context;

    private AppEventsLogger(Context context) {
        this.context = context;
    }

    public static void activateApp(Application application) {
        System.out.println("[Facebook stand-in] activateApp " + application.getPackageName());
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public void logEvent(String eventName) {
        record(eventName);
    }

    @SuppressWarnings("deprecation")
    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Map<String, Object> values = new TreeMap<>();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                values.put(key, parameters.get(key));
            }
        }
        values.put("amount", purchaseAmount.toPlainString());
        values.put("currency", currency.getCurrencyCode());
        record("fb_purchase " + values);
    }

    private void record(String entry) {
        System.out.println("[Facebook stand-in] " + (context != null ? context.getPackageName() + " " : "")
                + "logEvent " + entry);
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
