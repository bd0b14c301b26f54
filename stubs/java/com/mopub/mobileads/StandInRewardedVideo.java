// Stand-in for the MoPub SDK (not served here): the one network adapter this stand-in uses for rewarded videos;
// its network id is the ad unit id it was loaded for.
package com.mopub.mobileads;

class StandInRewardedVideo extends CustomEventRewardedAd {

    private final String mAdUnitId;

    StandInRewardedVideo(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    @Override
    protected String getAdNetworkId() {
        return mAdUnitId;
    }
}
