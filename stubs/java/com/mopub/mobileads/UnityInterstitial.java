// Stand-in for the MoPub SDK (not served here): the Unity interstitial adapter; it only holds its placement id.
package com.mopub.mobileads;

public class UnityInterstitial extends CustomEventInterstitial {

    // Read by reflection (Advertising.getSourceInterstitialAdUnitId).
    private String mPlacementId;

    public UnityInterstitial(String placementId) {
        mPlacementId = placementId;
    }
}
