/*
 * Callbacks for rewarded-video events, registered through
 * WudiRewardedVideos.addRewardedVideoListener.
 */
package com.zenrovik.ads;

public interface WudiRewardedVideoListener
{
    void onRewardedVideoLoadSuccess();

    void onRewardedVideoClicked();

    void onRewardedVideoClosed();

    void onRewardedVideoStarted();
}
