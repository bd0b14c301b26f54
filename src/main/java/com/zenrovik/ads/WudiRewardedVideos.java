/*
 * Static facade over the rewarded-video instance held by WudiAd. Each call fetches that instance
 * and forwards to it, or does nothing, returns false, or returns 0.0 when it is null. The minEcpm
 * and network eCPM variants use bidding methods only when the instance is a
 * WudiBiddingRewardedVideo; otherwise they fall back to the plain calls or to 0.0.
 */
package com.zenrovik.ads;

import com.zenrovik.ads.internal.core.WudiBiddingRewardedVideo;
import com.zenrovik.ads.internal.core.WudiRewardedVideo;

public class WudiRewardedVideos
{

    public static void addRewardedVideoListener(WudiRewardedVideoListener listener)
    {
        WudiRewardedVideo ad = WudiAd.getRewardedVideo();
        // A listener added while getRewardedVideo() returns null is dropped, not queued.
        if (ad != null)
        {
            ad.addRewardedVideoListener(listener);
        }
    }

    public static boolean hasRewardedVideo()
    {
        WudiRewardedVideo ad = WudiAd.getRewardedVideo();
        return ad != null && ad.hasRewardedVideo();
    }

    public static void showRewardedVideo()
    {
        WudiRewardedVideo ad = WudiAd.getRewardedVideo();
        if (ad != null)
        {
            ad.showRewardedVideo();
        }
    }

    public static boolean hasRewardedVideo(double minEcpm)
    {
        WudiRewardedVideo ad = WudiAd.getRewardedVideo();
        if (ad != null)
        {
            // A bidding instance receives the minEcpm value, for example 2.5. Any other instance
            // ignores that value and answers the plain availability check.
            return (ad instanceof WudiBiddingRewardedVideo)
                    ? ((WudiBiddingRewardedVideo) ad).hasRewardedVideo(minEcpm)
                    : ad.hasRewardedVideo();
        }
        else
        {
            return false;
        }
    }

    public static void showRewardedVideo(double minEcpm)
    {
        WudiRewardedVideo ad = WudiAd.getRewardedVideo();
        if (ad != null)
        {
            // Like the check above, a non-bidding instance shows its video without regard to
            // minEcpm.
            if (ad instanceof WudiBiddingRewardedVideo)
            {
                ((WudiBiddingRewardedVideo) ad).showRewardedVideo(minEcpm);
            }
            else
            {
                ad.showRewardedVideo();
            }
        }
    }

    public static double getNetworkEcpm(String networkId)
    {
        WudiRewardedVideo ad = WudiAd.getRewardedVideo();
        // Only bidding instances report per-network eCPM, so 0.0 also covers both a missing
        // instance and a non-bidding one.
        if (ad != null && ad instanceof WudiBiddingRewardedVideo)
        {
            return ((WudiBiddingRewardedVideo) ad).getNetworkEcpm(networkId);
        }
        else
        {
            return 0.0;
        }
    }

}
