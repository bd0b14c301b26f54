// Stand-in for the MoPub SDK (not served here): the Vungle interstitial adapter; it only holds its placement id.
package com.mopub.mobileads;

public class VungleInterstitial extends CustomEventInterstitial {

    // Read by reflection (Advertising.getSourceInterstitialAdUnitId).
    private String mPlacementId;

    public VungleInterstitial(String placementId) {
        mPlacementId = placementId;
    }
}
