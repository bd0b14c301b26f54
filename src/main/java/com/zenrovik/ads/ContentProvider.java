/*
 * Backs ActiveAndroid's content provider, using the host app's package name as its authority and
 * the same model configuration that WudiAd.init uses.
 */
package com.zenrovik.ads;

import com.activeandroid.Configuration;

import java.util.Objects;

public class ContentProvider extends com.activeandroid.content.ContentProvider
{
    @Override
    protected String getAuthority()
    {
        return Objects.requireNonNull(getContext()).getPackageName();
    }

    @Override
    protected Configuration getConfiguration()
    {
        return WudiAd.getConfiguration(Objects.requireNonNull(getContext()));
    }
}
