/*
 * Wraps a MoPub rewarded video listener, records a per-ad-unit status in the static sStatusMap on
 * each callback, and forwards the callback to the wrapped listener when one was given. The map is
 * shared by all instances, so each ad unit has one status however many wrappers exist. A status
 * goes from idle to loaded to playing, then to clicked and/or completed, and back to idle on load
 * failure, playback error or close. The static queries read that map.
 */
package com.zenrovik.ads.mopub;

import androidx.annotation.NonNull;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ForwardingMoPubRewardedVideoListener implements MoPubRewardedVideoListener {
    /**
     * Order matters: onRewardedVideoCompleted treats any value below STATUS_PLAYING as never
     * started.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_LOAD_SUCCESS = 1;
    public static final int STATUS_PLAYING = 2;
    public static final int STATUS_CLICKED = 3;
    public static final int STATUS_COMPLETED = 4;
    public static final int STATUS_CLICKED_COMPLETED = 5;

    /**
     * Entries are only ever put, never removed; a finished unit is reset to STATUS_IDLE.
     */
    static Map<String, Integer> sStatusMap = new HashMap<>();

    private final MoPubRewardedVideoListener mOriginalListener;

    public ForwardingMoPubRewardedVideoListener(MoPubRewardedVideoListener listener) {
        this.mOriginalListener = listener;
    }

    @Override
    public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
        sStatusMap.put(adUnitId, STATUS_LOAD_SUCCESS);

        if (this.mOriginalListener != null) {
            mOriginalListener.onRewardedVideoLoadSuccess(adUnitId);
        }
    }

    @Override
    public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
        sStatusMap.put(adUnitId, STATUS_IDLE);

        if (this.mOriginalListener != null) {
            mOriginalListener.onRewardedVideoLoadFailure(adUnitId, errorCode);
        }
    }

    @Override
    public void onRewardedVideoStarted(@NonNull String adUnitId) {
        sStatusMap.put(adUnitId, STATUS_PLAYING);

        if (this.mOriginalListener != null) {
            mOriginalListener.onRewardedVideoStarted(adUnitId);
        }
    }

    @Override
    public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
        sStatusMap.put(adUnitId, STATUS_IDLE);

        if (this.mOriginalListener != null) {
            mOriginalListener.onRewardedVideoPlaybackError(adUnitId, errorCode);
        }
    }

    @Override
    public void onRewardedVideoClicked(@NonNull String adUnitId) {
        // A click after completion records STATUS_CLICKED_COMPLETED so both facts are kept;
        // otherwise the status becomes STATUS_CLICKED.
        sStatusMap.put(adUnitId, isRewardedVideoCompleted(adUnitId) ? STATUS_CLICKED_COMPLETED : STATUS_CLICKED);

        if (this.mOriginalListener != null) {
            mOriginalListener.onRewardedVideoClicked(adUnitId);
        }
    }

    @Override
    public void onRewardedVideoClosed(@NonNull String adUnitId) {

        // The wrapped listener is told first and the status is reset afterwards, so during its
        // close callback the queries still report completed or clicked.
        if (this.mOriginalListener != null) {
            mOriginalListener.onRewardedVideoClosed(adUnitId);
        }
        sStatusMap.put(adUnitId, STATUS_IDLE);
    }

    @Override
    public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
        // A unit never seen playing (no entry, idle or only loaded) is reset to idle. Otherwise a
        // clicked unit becomes STATUS_CLICKED_COMPLETED and any other STATUS_COMPLETED, all before
        // the wrapped listener is called.
        for (String adUnitId : adUnitIds) {
            Integer status = sStatusMap.get(adUnitId);
            if (status == null || status < STATUS_PLAYING) {
                sStatusMap.put(adUnitId, STATUS_IDLE);
            } else {
                sStatusMap.put(adUnitId, isRewardedVideoClicked(adUnitId) ? STATUS_CLICKED_COMPLETED : STATUS_COMPLETED);
            }
        }

        if (this.mOriginalListener != null) {
            mOriginalListener.onRewardedVideoCompleted(adUnitIds, reward);
        }
    }

    /**
     * 是否有视频可供播放
     */
    static boolean hasRewardedVideo(@NonNull String adUnitId) {
        // True only in STATUS_LOAD_SUCCESS, so once playback starts the unit no longer counts as
        // available.
        Integer status = sStatusMap.get(adUnitId);
        return status != null && status == STATUS_LOAD_SUCCESS;
    }

    /**
     * 是否播放完成
     */
    static boolean isRewardedVideoCompleted(@NonNull String adUnitId) {
        Integer status = sStatusMap.get(adUnitId);
        return status != null && (status == STATUS_COMPLETED || status == STATUS_CLICKED_COMPLETED);
    }

    static boolean isRewardedVideoClicked(@NonNull String adUnitId) {
        Integer status = sStatusMap.get(adUnitId);
        return status != null && (status == STATUS_CLICKED || status == STATUS_CLICKED_COMPLETED);
    }
}
