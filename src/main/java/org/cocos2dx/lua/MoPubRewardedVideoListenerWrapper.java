/*
 * Wraps a MoPub rewarded-video listener and forwards every callback to it. It also records, per ad
 * unit, whether the current view was rewarded, and lets at most one close through per started
 * video. onRewardedVideoStarted resets both, so the expected order is started, then optionally
 * completed, then closed.
 */
package org.cocos2dx.lua;

import androidx.annotation.NonNull;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class MoPubRewardedVideoListenerWrapper implements MoPubRewardedVideoListener {

    /**
     * Starts false and is reset only on start, so a close arriving before any start still passes
     * through once.
     */
    private boolean mClosed;
    /**
     * An absent key means the unit was never started here; false means started but not yet
     * rewarded.
     */
    private final Map<String, Boolean> mCompleted = new HashMap<>();
    private final MoPubRewardedVideoListener mRealListener;

    public MoPubRewardedVideoListenerWrapper(MoPubRewardedVideoListener realListener) {
        mRealListener = Objects.requireNonNull(realListener);
    }

    @Override
    public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
        mRealListener.onRewardedVideoLoadSuccess(adUnitId);
    }

    @Override
    public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
        mRealListener.onRewardedVideoLoadFailure(adUnitId, errorCode);
    }

    @Override
    public void onRewardedVideoStarted(@NonNull String adUnitId) {
        // Locks on the class, so start and close bookkeeping is serialised across all wrapper
        // instances, not just this one.
        synchronized (MoPubRewardedVideoListenerWrapper.class) {
            mClosed = false;
            mCompleted.put(adUnitId, false);
            mRealListener.onRewardedVideoStarted(adUnitId);
        }
    }

    @Override
    public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
        mRealListener.onRewardedVideoPlaybackError(adUnitId, errorCode);
    }

    @Override
    public void onRewardedVideoClicked(@NonNull String adUnitId) {
        mRealListener.onRewardedVideoClicked(adUnitId);
    }

    @Override
    public void onRewardedVideoClosed(@NonNull String adUnitId) {
        synchronized (MoPubRewardedVideoListenerWrapper.class) {
            // The sequence started, closed, closed delivers one close; repeat closes are swallowed
            // until the next start.
            if (!mClosed) {
                mClosed = true;
                mRealListener.onRewardedVideoClosed(adUnitId);
            }
        }
    }

    /**
     * Returns false both for units never seen and for a started view that has not been rewarded.
     */
    public boolean isCompleted(String adUnitId) {
        Boolean complete = mCompleted.get(adUnitId);
        return complete == null ? false : complete.booleanValue();
    }

    @Override
    public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
        // One reward can name several units; each is marked before the real listener is told.
        for (String adUnitId : adUnitIds) {
            mCompleted.put(adUnitId, true);
        }
        mRealListener.onRewardedVideoCompleted(adUnitIds, reward);
    }
}
