// Stand-in for the MoPub SDK (not served here): holds the network adapter serving an interstitial.
package com.mopub.mobileads;

public class CustomEventInterstitialAdapter {

    // Read by reflection (Advertising.getSourceInterstitialAdUnitId).
    private CustomEventInterstitial mCustomEventInterstitial;

    CustomEventInterstitialAdapter(CustomEventInterstitial customEventInterstitial) {
        mCustomEventInterstitial = customEventInterstitial;
    }
}
