// Stand-in for the MoPub SDK (not served here): one interstitial ad unit; callbacks are posted on the main looper.
// Every ad is served through AppLovinInterstitial with the ad unit id as its zone id.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MoPub;

public class MoPubInterstitial {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private interface Callback {
        void deliver(InterstitialAdListener listener);
    }

    private final String mAdUnitId;
    private InterstitialAdListener mInterstitialAdListener;
    // Read by reflection (Advertising.getSourceInterstitialAdUnitId).
    private CustomEventInterstitialAdapter mCustomEventInterstitialAdapter;
    private boolean mReady;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mInterstitialAdListener = listener;
    }

    public void load() {
        if (MoPub.isNoFill()) {
            mReady = false;
            post(listener -> listener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL));
            return;
        }
        mCustomEventInterstitialAdapter = new CustomEventInterstitialAdapter(new AppLovinInterstitial(mAdUnitId));
        mReady = true;
        post(listener -> listener.onInterstitialLoaded(this));
    }

    public boolean isReady() {
        return mReady;
    }

    /**
     * Shows a ready ad (used up at once): shown, then dismissed. Returns false when none is ready.
     */
    public boolean show() {
        if (!mReady) {
            return false;
        }
        mReady = false;
        post(listener -> listener.onInterstitialShown(this));
        post(listener -> listener.onInterstitialDismissed(this));
        return true;
    }

    private void post(final Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            InterstitialAdListener listener = mInterstitialAdListener;
            if (listener != null) {
                callback.deliver(listener);
            }
        });
    }
}
