// Stand-in for the MoPub SDK (not served here): loads and "shows" rewarded videos per ad unit; callbacks are
// posted on the main looper. sInstance and mRewardedAdData are read by reflection (Advertising, MopubUtils).
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.Set;

public class MoPubRewardedVideoManager {

    private static final MoPubRewardedVideoManager sInstance = new MoPubRewardedVideoManager();

    private final RewardedAdData mRewardedAdData = new RewardedAdData();
    private MoPubRewardedVideoListener mVideoListener;

    private MoPubRewardedVideoManager() {
    }

    static synchronized void setVideoListener(MoPubRewardedVideoListener listener) {
        sInstance.mVideoListener = listener;
    }

    static synchronized void loadVideo(final String adUnitId) {
        if (adUnitId == null) {
            return;
        }
        if (MoPub.isNoFill()) {
            sInstance.mRewardedAdData.setAvailable(adUnitId, false);
            post(listener -> listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NO_FILL));
            return;
        }
        // Each load makes a fresh network adapter for the unit.
        sInstance.mRewardedAdData.putCustomEvent(adUnitId, new StandInRewardedVideo(adUnitId));
        sInstance.mRewardedAdData.setAvailable(adUnitId, true);
        post(listener -> listener.onRewardedVideoLoadSuccess(adUnitId));
    }

    static synchronized boolean hasVideo(String adUnitId) {
        return sInstance.mRewardedAdData.isAvailable(adUnitId);
    }

    static synchronized void showVideo(final String adUnitId) {
        if (!sInstance.mRewardedAdData.isAvailable(adUnitId)) {
            post(listener -> listener.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.VIDEO_NOT_AVAILABLE));
            return;
        }
        // A shown ad is used up; the custom event stays mapped so its network id can still be read.
        sInstance.mRewardedAdData.setAvailable(adUnitId, false);
        final Set<String> units = Collections.singleton(adUnitId);
        post(listener -> listener.onRewardedVideoStarted(adUnitId));
        post(listener -> listener.onRewardedVideoCompleted(units, MoPubReward.success("", 1)));
        post(listener -> listener.onRewardedVideoClosed(adUnitId));
    }

    private interface Callback {
        void deliver(MoPubRewardedVideoListener listener);
    }

    /**
     * Delivered to whichever listener is set when the main looper runs it.
     */
    private static void post(final Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            MoPubRewardedVideoListener listener;
            synchronized (MoPubRewardedVideoManager.class) {
                listener = sInstance.mVideoListener;
            }
            if (listener != null) {
                callback.deliver(listener);
            }
        });
    }
}
