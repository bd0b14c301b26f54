// Stand-in for the MoPub SDK (not served here): which custom event serves each ad unit, and which units have an ad
// ready. mAdUnitToCustomEventMap is read by reflection (Advertising, ForwardingMopubRewardedVideos, MopubUtils).
package com.mopub.mobileads;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class RewardedAdData {

    private final Map<String, CustomEventRewardedAd> mAdUnitToCustomEventMap = new HashMap<>();
    private final Set<String> mAvailableAdUnits = new HashSet<>();

    void putCustomEvent(String adUnitId, CustomEventRewardedAd customEvent) {
        mAdUnitToCustomEventMap.put(adUnitId, customEvent);
    }

    void setAvailable(String adUnitId, boolean available) {
        if (available) {
            mAvailableAdUnits.add(adUnitId);
        } else {
            mAvailableAdUnits.remove(adUnitId);
        }
    }

    boolean isAvailable(String adUnitId) {
        return mAvailableAdUnits.contains(adUnitId);
    }
}
