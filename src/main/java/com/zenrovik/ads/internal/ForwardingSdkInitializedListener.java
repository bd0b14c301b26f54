package com.zenrovik.ads.internal;

import com.zenrovik.ads.SdkInitializedListener;

/**
 * Wraps the caller's listener, which may be null; subclasses add their own work around it.
 */
public class ForwardingSdkInitializedListener implements SdkInitializedListener {
    private final SdkInitializedListener mOriginListener;

    public ForwardingSdkInitializedListener(SdkInitializedListener listener) {
        mOriginListener = listener;
    }

    public SdkInitializedListener getOriginListener() {
        return mOriginListener;
    }

    @Override
    public void onInitialized() {
        if (mOriginListener != null) {
            mOriginListener.onInitialized();
        }
    }
}
