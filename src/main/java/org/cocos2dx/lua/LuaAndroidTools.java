/*
 * Static helpers that return plain strings or booleans, plus a native luaEvent that pushes JSON
 * messages into the Lua side. Most of them delegate to ChessApp's singleton and the SDKs it
 * started, to Advertising for loading and showing ads, or to AppActivity for UI-thread work, so
 * they assume ChessApp.onCreate has already run. Analytics helpers send the same event to
 * AppsFlyer, Firebase Analytics and Facebook app events.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mopub.common.util.Json;
import com.onesignal.OneSignal;
import com.zenrovik.ads.internal.core.AdvertisingId;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LuaAndroidTools {

    /**
     * Milliseconds since boot as a decimal string, including deep sleep; unlike currentTimeMillis,
     * it does not change when the wall clock is changed.
     */
    public static String elapsedRealtime() {
        return String.valueOf(SystemClock.elapsedRealtime());
    }

    public static String currentTimeMillis() {
        return String.valueOf(System.currentTimeMillis());
    }

    public static String UUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Wraps the pair as {"name": ..., "msg": ...} and passes the string to the native overload;
     * every caller in this code first posts onto the GL thread.
     */
    public static void luaEvent(String name, String msg) {
        Map<String, String> map = new HashMap<>();
        map.put("name", name);
        map.put("msg", msg);
        luaEvent(new JSONObject(map).toString());
    }

    public static void toast(String message) {
        ChessApp.getInstance().toast(message);
    }

    public static void setOneSignalTag(String key, String value) {
        OneSignal.sendTag(key, value);
    }

    /**
     * Logs one parameterless event under the same name to AppsFlyer, Firebase Analytics and
     * Facebook, so all three services see the same dot names.
     */
    public static void postDot(String dot) {
        AppsFlyerLib.getInstance().trackEvent(ChessApp.getInstance(), dot, null);
        FirebaseAnalytics.getInstance(ChessApp.getInstance()).logEvent(dot, null);
        AppEventsLogger.newLogger(ChessApp.getInstance()).logEvent(dot);
    }

    public static boolean isRewardedVideoReady() {
        return Advertising.getInstance().isRewardedVideoReady();
    }

    public static void showRewardedVideo() {
        Advertising.getInstance().showRewardedVideo();
    }

    public static void loadRewardedVideo(String adUnitId) {
        Advertising.getInstance().loadRewardedVideo(adUnitId);
    }

    public static void loadInterstitial(String adUnitId) {
        Advertising.getInstance().loadInterstitial(adUnitId);
    }

    public static void showInterstitial() {
        Advertising.getInstance().showInterstitial();
    }

    public static boolean isInterstitialReady() {
        return Advertising.getInstance().isInterstitialReady();
    }

    /**
     * Returns an empty string, not the XML default, until the first fetchAndActivate has
     * succeeded.
     */
    public static String getRemoteConfig(String key) {
        if (!ChessApp.remoteConfigFetched) return "";
        return FirebaseRemoteConfig.getInstance().getString(key);
    }

    /**
     * True while the status is still unknown and for any capitalisation of Organic: null,
     * "organic" and "Organic" give true, while "Non-organic" gives false.
     */
    public static boolean isOrganic() {
        return ChessApp.af_status == null || "Organic".equalsIgnoreCase(ChessApp.af_status);
    }

    public static String getAppsFlyerId() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(ChessApp.getInstance());
    }

    public static String getBundleId() {
        return ChessApp.getInstance().getPackageName();
    }

    public static String getAd_source() {
        return Advertising.getInstance().getAd_source();
    }

    public static String getRewardVideoAdUnitId() {
        return Advertising.getInstance().getRewardVideoAdUnitId();
    }

    public static String getInterstitialAdUnitId() {
        return Advertising.getInstance().getInterstitialAdUnitId();
    }

    /**
     * Builds language-country from the first configured locale, such as en-US; a locale with no
     * country gives a bare trailing hyphen, such as en-. Before Android N it reads the single
     * locale field.
     */
    public static String getLanguage() {
        ChessApp app = ChessApp.getInstance();
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = app.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = app.getResources().getConfiguration().locale;
        }
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Parses the JSON into a map and has PackageTool check it against this app; any parse or check
     * exception is reported as false.
     */
    public static boolean checkSignature(String legacyJson) {
        try {
            return PackageTool.check(ChessApp.getInstance(), Json.jsonStringToMap(legacyJson));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same parsing as checkSignature, but returns PackageTool's error JSON, or an empty string if
     * anything throws.
     */
    public static String getSignatureError(String legacyJson) {
        try {
            return PackageTool.getSignatureErrorJson(ChessApp.getInstance(), Json.jsonStringToMap(legacyJson));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reports one USD purchase to all three services: AppsFlyer gets the raw string, Firebase a
     * float and Facebook a BigDecimal, so "0.99" becomes 0.99f and 0.99. A string that does not
     * parse still reaches AppsFlyer unchanged, but the other two receive 0.
     */
    public static void worthEvent(String worth) {
        ChessApp app = ChessApp.getInstance();
        Map<String, Object> af = new HashMap<>();
        AppsFlyerLib inst = AppsFlyerLib.getInstance();
        af.put("af_currency", "USD");
        af.put("af_revenue", worth);
        inst.trackEvent(app, "af_purchase", af);
        Bundle bundle = new Bundle();
        bundle.putString("currency", "USD");
        float value = 0;
        try {
            value = Float.valueOf(worth);
        } catch (Exception e) {
            e.printStackTrace();
        }
        bundle.putFloat("value", value);
        FirebaseAnalytics.getInstance(app).logEvent("ecommerce_purchase", bundle);
        BigDecimal price = new BigDecimal(0);
        try {
            price = new BigDecimal(worth);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppEventsLogger.newLogger(app).logPurchase(price, Currency.getInstance("USD"), null);
    }

    /**
     * Logs out first so each call shows the login flow again instead of reusing the current
     * session; the result arrives through the callback registered in ChessApp.initFacebook.
     */
    public static void facebookLogin() {
        AppActivity.runOnUiThreadDelayed(() -> {
            LoginManager.getInstance().logOut();
            LoginManager.getInstance().logInWithReadPermissions(AppActivity.getInstance(), Arrays.asList("public_profile", "email"));
        }, 0);
    }

    public static boolean isPhoneNetworkEnable() {
        return WIFILisService.isPhoneNetworkEnable();
    }

    /**
     * Collects build, CPU ABI, Wi-Fi and screen values plus a persistent random UUID into one JSON
     * string, escaping & as %26. A JSONException stops filling at that point, and whatever was
     * added so far is still returned.
     */
    public static String getDeviceInfo() {
        ChessApp chessApp = ChessApp.getInstance();
        JSONObject object = new JSONObject();
        try {
            object.put("release", Build.VERSION.RELEASE);
            object.put("sdk_int", Build.VERSION.SDK_INT);
            object.put("serial", Build.SERIAL);
            object.put("brand", Build.BRAND);
            object.put("model", Build.MODEL);
            object.put("id", Build.ID);
            object.put("product", Build.PRODUCT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                StringBuilder stringBuilder = new StringBuilder();
                if (Build.SUPPORTED_ABIS != null) {
                    int index, len;
                    // Joins the ABIs with commas and no trailing separator, so two entries give
                    // "arm64-v8a,armeabi-v7a".
                    for (index = 0, len = Build.SUPPORTED_ABIS.length; index < len; ++index) {
                        stringBuilder.append(Build.SUPPORTED_ABIS[index]);
                        if (index < len - 1) {
                            stringBuilder.append(",");
                        }
                    }
                }
                object.put("cpu_abi", stringBuilder.toString());
            } else {
                object.put("cpu_abi", Build.CPU_ABI);
            }
            object.put("board", Build.BOARD);
            WifiManager wifiManager = (WifiManager) chessApp.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                object.put("wifiEnable", wifiManager.isWifiEnabled());
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    object.put("bssid", wifiInfo.getBSSID());
                    object.put("ssid", wifiInfo.getSSID());
                }
            }
            int width = chessApp.getResources().getDisplayMetrics().widthPixels;
            int height = chessApp.getResources().getDisplayMetrics().heightPixels;
            object.put("screen_width", width);
            object.put("screen_height", height);
            SharedPreferences sharedPreferences = chessApp.getSharedPreferences(ChessApp.PROP_FILE, Context.MODE_PRIVATE);
            String uuidString = sharedPreferences.getString("random_uuid", null);
            // The UUID is created on the first call and stored in PROP_FILE, so later calls return
            // the same value until the app's data is cleared.
            if (uuidString == null) {
                uuidString = UUID.randomUUID().toString();
                sharedPreferences.edit().putString("random_uuid", uuidString).apply();
            }
            object.put("random_uuid", uuidString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString().replaceAll("&", "%26");
    }

    /**
     * Maps a missing status to an empty string, so Lua never receives null.
     */
    public static String getAFStatus() {
        return ChessApp.af_status != null ? ChessApp.af_status : "";
    }

    public static String getIdfa() {
        String idfa = AdvertisingId.getAdvertisingTrackingId();
        return idfa == null ? "" : idfa;
    }

    /**
     * Implemented in native code; the message is the JSON string built by the two-argument
     * overload.
     */
    private static native void luaEvent(String message);

    public static void initWudiAds() {
        ChessApp.getInstance().initWudiAds();
    }

    /**
     * Opens an email app addressed to the recipient; the ID, model, Android release and app
     * version go into the body only when info is non-empty. A missing mail app or a missing
     * AppActivity ends in a printed exception inside the try, not a crash.
     */
    public static void contactUs(String to, String info) {
        AppActivity.runOnUiThreadDelayed(() -> {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Contact Us");
            if (!TextUtils.isEmpty(info)) {
                emailIntent.putExtra(Intent.EXTRA_TEXT, "--------------------------------\n"
                        + "ID: " + info + "\n"
                        + "Model: " + Build.MODEL + " (" + Build.VERSION.RELEASE + ")\n"
                        + "Version: " + ChessApp.getAppVersionName() + "\n"
                        + "--------------------------------\n"
                        + "Please tell us how can we help you:");
            }
            try {
                AppActivity.getInstance().startActivity(emailIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 0);
    }

    public static void setUserId(String userId) {
        ChessApp.USER_ID = userId;
    }

    /**
     * Does nothing when no AppActivity is alive; isTapJoyReady also reports false in that case.
     */
    public static void startTapJoy() {
        if (AppActivity.getInstance() != null) {
            AppActivity.getInstance().startTapJoy();
        }
    }

    public static boolean isTapJoyReady() {
        return AppActivity.getInstance() != null && AppActivity.getInstance().isTapJoyReady();
    }

    public static String getInterstitialAdErrorInfo() {
        return Advertising.getInstance().getInterstitialAdErrorInfo();
    }
}
