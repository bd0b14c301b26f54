// Stand-in for the MoPub SDK (not served here): the AppLovin interstitial adapter; MoPubInterstitial serves
// every interstitial through it, with the ad unit id as its zone id.
package com.mopub.mobileads;

public class AppLovinInterstitial extends CustomEventInterstitial {

    // Read by reflection (Advertising.getSourceInterstitialAdUnitId).
    private String zoneId;

    public AppLovinInterstitial(String zoneId) {
        this.zoneId = zoneId;
    }
}
