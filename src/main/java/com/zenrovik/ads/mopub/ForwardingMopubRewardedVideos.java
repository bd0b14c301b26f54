/*
 * Decides whether a rewarded video is available and which source shows it, choosing between MoPub
 * ad units and WudiRewardedVideos. hasRewardedVideo checks each unit, using the listener's status
 * map for units served by the HyprMX custom event and MoPub's own check for the rest, and falls
 * back to Wudi. The show methods pick the ready MoPub unit whose network has the highest eCPM.
 * Wudi is shown instead when it reports a video for that eCPM or when no MoPub unit is ready.
 */
package com.zenrovik.ads.mopub;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.zenrovik.ads.WudiRewardedVideos;
import com.zenrovik.ads.internal.Log;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

public class ForwardingMopubRewardedVideos {
    private static final String TAG = "ForwardingMopubRewarded";

    /**
     * 是否有视频可供播放
     */
    public static boolean hasRewardedVideo(@NonNull Set<String> adUnitIds) throws Exception {
        // Stays false until some unit reports a ready video; the loop stops at the first one, and
        // Wudi is asked only when none is ready.
        boolean hasRewarded = false;

        // Read MoPub's private ad unit -> custom event map via reflection
        Field instanceField = MoPubRewardedVideoManager.class.getDeclaredField("sInstance");
        // A renamed or missing field throws NoSuchFieldException out of this method, and a null
        // sInstance makes the next get throw, so callers must handle the declared Exception.
        instanceField.setAccessible(true);
        Object sInstance = instanceField.get(null);
        Field rewardedDataField = MoPubRewardedVideoManager.class.getDeclaredField("mRewardedAdData");
        rewardedDataField.setAccessible(true);
        Object rewardedData = rewardedDataField.get(sInstance);
        Field mAdUnitToCustomEventMapField = rewardedData.getClass().getDeclaredField("mAdUnitToCustomEventMap");
        mAdUnitToCustomEventMapField.setAccessible(true);
        Map<?, ?> mAdUnitToCustomEventMap = (Map<?, ?>) mAdUnitToCustomEventMapField.get(rewardedData);

        for (String adUnitId : adUnitIds) {
            Object customEv = mAdUnitToCustomEventMap != null ? mAdUnitToCustomEventMap.get(adUnitId) : null;
            // Units whose custom event is exactly the HyprMX class are judged by the listener's
            // status map; if that class is not found, every unit takes MoPub's check.
            Class<?> hyprMXRewarded = MopubUtils.getCustomEventRewardedVideoClass("HyprMXRewardedVideo");
            if (hyprMXRewarded != null && customEv != null && customEv.getClass() == hyprMXRewarded) {
                hasRewarded = ForwardingMoPubRewardedVideoListener.hasRewardedVideo(adUnitId);
                if (hasRewarded) {
                    break;
                }
            } else {
                // A failure in MoPub's check is logged and the unit counts as not ready, so the
                // loop goes on.
                try {
                    hasRewarded = MoPubRewardedVideos.hasRewardedVideo(adUnitId);
                    if (hasRewarded) {
                        break;
                    }
                } catch (Throwable e) {
                    Log.printStackTrace(e);
                }
            }
        }
        return hasRewarded || WudiRewardedVideos.hasRewardedVideo();
    }

    @MainThread
    public static void showRewardedVideo(@NonNull String adUnitId) {
        // An eCPM of -1.0 from getNetworkEcpm means no known value and the MoPub unit is shown.
        // Otherwise a Wudi video reported for that eCPM takes priority. Example: an eCPM of 3.0
        // with a Wudi video at 3.0 shows Wudi.
        if (MoPubRewardedVideos.hasRewardedVideo(adUnitId)) {
            String networkId = MopubUtils.getRewardedVideoNetworkId(adUnitId);
            double ecpm = WudiRewardedVideos.getNetworkEcpm(networkId);
            if (ecpm != -1.0 && WudiRewardedVideos.hasRewardedVideo(ecpm)) {
                WudiRewardedVideos.showRewardedVideo(ecpm);
            } else {
                MoPubRewardedVideos.showRewardedVideo(adUnitId);
            }
        } else {
            WudiRewardedVideos.showRewardedVideo();
        }
    }

    @MainThread
    public static void showRewardedVideo(@NonNull Set<String> adUnitIds) {
        // Only ready MoPub units compete, and >= lets a later unit in the set's iteration order
        // replace one with equal eCPM. Since maxEcpm starts at -1.0, a unit whose eCPM is -1.0 can
        // still be chosen. Example: A at 2.5 then B at 2.5 picks B.
        String bestId = null;
        double maxEcpm = -1.0;
        for (String adUnitId : adUnitIds) {
            if (MoPubRewardedVideos.hasRewardedVideo(adUnitId)) {
                String networkId = MopubUtils.getRewardedVideoNetworkId(adUnitId);
                double ecpm = WudiRewardedVideos.getNetworkEcpm(networkId);
                Log.d(TAG, "MopubUnitId:" + adUnitId + " NetworkId:" + networkId + " Ecpm:" + ecpm);
                if (ecpm >= maxEcpm) {
                    maxEcpm = ecpm;
                    bestId = adUnitId;
                }
            }
        }
        // The chosen unit still goes through the single-unit path, which may prefer Wudi; with no
        // ready unit Wudi is shown directly.
        if (bestId != null) {
            showRewardedVideo(bestId);
        } else {
            WudiRewardedVideos.showRewardedVideo();
        }
    }
}
