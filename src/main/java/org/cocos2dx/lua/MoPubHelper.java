/*
 * Adapts Wudi rewarded-video callbacks to a MoPub rewarded-video listener, so one listener
 * receives events from both networks. Wudi events are reported under the wudiUnitId passed in,
 * since Wudi's callbacks carry no unit id.
 */
package org.cocos2dx.lua;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.zenrovik.ads.WudiRewardedVideoListener;
import com.zenrovik.ads.WudiRewardedVideos;

import java.util.HashSet;

public class MoPubHelper {

    public static void setRewardedVideoListener(final String wudiUnitId, final MoPubRewardedVideoListener listener) {
        MoPubRewardedVideos.setRewardedVideoListener(listener);
        WudiRewardedVideos.addRewardedVideoListener(new WudiRewardedVideoListener() {
            @Override
            public void onRewardedVideoLoadSuccess() {
                listener.onRewardedVideoLoadSuccess(wudiUnitId);
            }
            @Override
            public void onRewardedVideoStarted() {
                listener.onRewardedVideoStarted(wudiUnitId);
            }
            @Override
            public void onRewardedVideoClosed() {
                HashSet<String> rewardSet = new HashSet<>();
                rewardSet.add(wudiUnitId);
                listener.onRewardedVideoCompleted(rewardSet, MoPubReward.success("wudi", 1));
                listener.onRewardedVideoClosed(wudiUnitId);
            }
            @Override
            public void onRewardedVideoClicked() {
                listener.onRewardedVideoClicked(wudiUnitId);
            }
        });
    }

}
