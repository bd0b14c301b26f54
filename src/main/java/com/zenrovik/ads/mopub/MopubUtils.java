/*
 * Reflection helpers around the MoPub SDK: one finds a custom event class in com.mopub.mobileads
 * by its simple name, the other walks MoPub's private rewarded-video state to learn which network
 * an ad unit's custom event belongs to.
 */
package com.zenrovik.ads.mopub;

import com.mopub.mobileads.CustomEventRewardedAd;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.zenrovik.ads.internal.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class MopubUtils {

    private MopubUtils() {
    }

    /**
     * Returns null when that MoPub adapter is not in the app.
     */
    public static Class<?> getCustomEventRewardedVideoClass(String simpleName) {
        try {
            return Class.forName("com.mopub.mobileads." + simpleName);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Reads MoPub's private ad unit -> custom event map, then the event's network id. Null when
     * the unit has no custom event or the reflection fails.
     */
    public static String getRewardedVideoNetworkId(String adUnitId) {
        try {
            // The chain runs from the static sInstance to its mRewardedAdData and then that
            // object's mAdUnitToCustomEventMap; a missing field, a null link or a failed cast
            // throws and is caught below, giving null.
            Field instanceField = MoPubRewardedVideoManager.class.getDeclaredField("sInstance");
            instanceField.setAccessible(true);
            Object sInstance = instanceField.get(null);
            Field rewardedDataField = MoPubRewardedVideoManager.class.getDeclaredField("mRewardedAdData");
            rewardedDataField.setAccessible(true);
            Object rewardedData = rewardedDataField.get(sInstance);
            Field mapField = rewardedData.getClass().getDeclaredField("mAdUnitToCustomEventMap");
            mapField.setAccessible(true);
            Map<?, ?> adUnitToCustomEventMap = (Map<?, ?>) mapField.get(rewardedData);
            Object customEvent = adUnitToCustomEventMap.get(adUnitId);
            if (customEvent != null) {
                // The method is looked up as declared on CustomEventRewardedAd and invoked on the
                // stored event object.
                Method getAdNetworkId = CustomEventRewardedAd.class.getDeclaredMethod("getAdNetworkId");
                getAdNetworkId.setAccessible(true);
                return (String) getAdNetworkId.invoke(customEvent);
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        return null;
    }
}
