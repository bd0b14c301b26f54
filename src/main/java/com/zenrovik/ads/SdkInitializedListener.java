package com.zenrovik.ads;

/**
 * Passed to WudiAd.init; called once the SDK has started.
 */
public interface SdkInitializedListener
{
    void onInitialized();
}
