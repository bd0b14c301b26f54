/*
 * Contract for the rewarded-video service; Factory.create returns the RewardedVideoManager
 * singleton, so all callers share one instance typed as the bidding subinterface.
 */
package com.zenrovik.ads.internal.core;

import android.content.Context;

import com.zenrovik.ads.SdkInitializedListener;
import com.zenrovik.ads.WudiRewardedVideoListener;

public interface WudiRewardedVideo {

    void init(Context context, SdkInitializedListener listener);

    boolean hasRewardedVideo();

    void showRewardedVideo();

    void addRewardedVideoListener(WudiRewardedVideoListener listener);

    void removeRewardedVideoListener(WudiRewardedVideoListener listener);

    final class Factory {
        public static WudiBiddingRewardedVideo create() {
            return RewardedVideoManager.getInstance();
        }
    }
}
