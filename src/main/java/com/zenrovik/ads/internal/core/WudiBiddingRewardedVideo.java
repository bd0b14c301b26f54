package com.zenrovik.ads.internal.core;

/**
 * A rewarded video that competes on eCPM with other networks' ads.
 */
public interface WudiBiddingRewardedVideo extends WudiRewardedVideo {

    boolean hasRewardedVideo(double ecpm);

    void showRewardedVideo(double ecpm);

    /**
     * Returns -1 when the network's eCPM is unknown.
     */
    double getNetworkEcpm(String networkId);
}
