package com.zenrovik.ads.internal;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * A target for preloading: Glide fetches the image and the result is only logged.
 */
public class PreloadResource extends SimpleTarget<GlideDrawable> {
    private static final String TAG = "PreloadResource";

    private final String mUrl;

    public PreloadResource(String url) {
        mUrl = url;
    }

    @Override
    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
        Log.d(TAG, "preloaded " + mUrl);
    }
}
