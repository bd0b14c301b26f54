// Stand-in for the MoPub SDK (not served here): base of the interstitial network adapters.
package com.mopub.mobileads;

public abstract class CustomEventInterstitial {
}
