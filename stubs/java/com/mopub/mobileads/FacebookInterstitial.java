// Stand-in for the MoPub SDK (not served here): the Facebook interstitial adapter; it only holds
// the Facebook InterstitialAd.
package com.mopub.mobileads;

import com.facebook.ads.InterstitialAd;

public class FacebookInterstitial extends CustomEventInterstitial {

    // Read by reflection (Advertising.getSourceInterstitialAdUnitId).
    private InterstitialAd mFacebookInterstitial;

    public FacebookInterstitial(InterstitialAd facebookInterstitial) {
        mFacebookInterstitial = facebookInterstitial;
    }
}
