// Stand-in for the MoPub SDK (not served here): the IronSource interstitial adapter; it only holds its instance id.
package com.mopub.mobileads;

public class IronSourceInterstitial extends CustomEventInterstitial {

    // Read by reflection (Advertising.getSourceInterstitialAdUnitId).
    private String mInstanceId;

    public IronSourceInterstitial(String instanceId) {
        mInstanceId = instanceId;
    }
}
