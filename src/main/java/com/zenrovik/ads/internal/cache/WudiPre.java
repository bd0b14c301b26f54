/*
 * Keeps SDK values across launches in one private SharedPreferences file named by PROP_NAME. Every
 * call reaches that file through WudiAd.getContext(), so that context must be available before any
 * method here runs. The public methods tie fixed keys to the package-private typed helpers below.
 */
package com.zenrovik.ads.internal.cache;

import android.content.Context;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.WudiAdConfigs;

import java.util.UUID;

public class WudiPre {
    private static final String PROP_NAME = "wudi.prop";

    private WudiPre() {
    }

    public static void setAdvertisingId(String advertisingId) {
        setString("advertising_id", advertisingId);
    }

    public static String getAdvertisingId() {
        return getString("advertising_id", null);
    }

    /**
     * The id is created lazily: the first call finds no stored value, generates a random UUID and
     * saves it, and later calls read back that saved string, so the id stays the same until the
     * app data is cleared.
     */
    public static String getRandom_uuid() {
        String r_uuid = getString("random_uuid", null);
        if(r_uuid == null){
            r_uuid = UUID.randomUUID().toString();
            setString("random_uuid",r_uuid);
        }
        return r_uuid;
    }

    /**
     * Returns the previously stored value (0 on first run) and then records SDK_VERSION_CODE. For
     * example, the first call returns 0 and every later call returns 4.
     */
    public static int getVersion() {
        // A missing key reads as 0, which marks a first run; the write below happens only when the
        // stored code differs, so repeated calls after an update do no further writes.
        int sdkVersionCode = getInt("sdk_version", 0);
        if (sdkVersionCode != WudiAdConfigs.SDK_VERSION_CODE) {
            setInt("sdk_version", WudiAdConfigs.SDK_VERSION_CODE);
        }
        return sdkVersionCode;
    }

    public static void setEcpmList(String ecpmListString) {
        setString("ecpm_list", ecpmListString);
    }

    public static String getEcpmList() {
        return getString("ecpm_list", null);
    }

    /**
     * Writes use apply(), which updates the in-memory preferences at once and saves to disk in the
     * background, so a following get sees the new value even if it is not yet on disk.
     */
    static void setBoolean(String key, boolean value) {
        WudiAd.getContext().getSharedPreferences(PROP_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(key, value).apply();
    }

    static boolean getBoolean(String key, boolean defValue) {
        return WudiAd.getContext().getSharedPreferences(PROP_NAME, Context.MODE_PRIVATE)
                .getBoolean(key, defValue);
    }

    static void setInt(String key, int value) {
        WudiAd.getContext().getSharedPreferences(PROP_NAME, Context.MODE_PRIVATE)
                .edit().putInt(key, value).apply();
    }

    static int getInt(String key, int defValue) {
        return WudiAd.getContext().getSharedPreferences(PROP_NAME, Context.MODE_PRIVATE)
                .getInt(key, defValue);
    }

    static void setString(String key, String value) {
        WudiAd.getContext().getSharedPreferences(PROP_NAME, Context.MODE_PRIVATE)
                .edit().putString(key, value).apply();
    }

    static String getString(String key, String defValue) {
        return WudiAd.getContext().getSharedPreferences(PROP_NAME, Context.MODE_PRIVATE)
                .getString(key, defValue);
    }
}
