/*
 * Debug-gated logging: d and printStackTrace do nothing until setDebug(true), and then write to
 * Android's log and standard error.
 */
package com.zenrovik.ads.internal;

/**
 * The SDK's logging switch. Nothing is logged until setDebug(true).
 */
public class Log {
    private static boolean sDebug = false;

    private Log() {
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void d(String tag, String msg) {
        if (sDebug) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void printStackTrace(Throwable e) {
        if (sDebug) {
            e.printStackTrace();
        }
    }
}
