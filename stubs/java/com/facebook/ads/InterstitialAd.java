// Stand-in for the Facebook Audience Network SDK (not served here): an interstitial with its placement id.
package com.facebook.ads;

public class InterstitialAd {

    private final String mPlacementId;

    public InterstitialAd(String placementId) {
        mPlacementId = placementId;
    }

    public String getPlacementId() {
        return mPlacementId;
    }
}
