// Stand-in for the MoPub SDK (not served here): base of the network adapters that serve rewarded videos.
package com.mopub.mobileads;

public abstract class CustomEventRewardedAd {

    protected abstract String getAdNetworkId();
}
