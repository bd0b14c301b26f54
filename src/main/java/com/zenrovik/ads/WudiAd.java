/*
 * Holds the SDK's process-wide state: the application context and a single rewarded-video instance
 * that is created when the class loads. init stores the application context, initializes
 * ActiveAndroid with the Media and PlayRecord models, and then initializes the rewarded video with
 * the optional listener, so the database is set up before the ad code starts. getConfiguration is
 * shared with ContentProvider so that both build the same model setup.
 */
package com.zenrovik.ads;

import android.annotation.SuppressLint;
import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.core.WudiBiddingRewardedVideo;
import com.zenrovik.ads.internal.core.WudiRewardedVideo;
import com.zenrovik.ads.internal.model.Media;
import com.zenrovik.ads.internal.model.PlayRecord;

import java.util.Objects;

public class WudiAd
{
    @SuppressLint("StaticFieldLeak")
    private static Context sContext;

    /**
     * Created eagerly so that WudiRewardedVideos can reach it even before init, although it is
     * only initialized inside init.
     */
    private static WudiBiddingRewardedVideo sRewardedVideo = WudiRewardedVideo.Factory.create();

    private WudiAd()
    {
    }

    public static Context getContext()
    {
        return sContext;
    }

    /**
     * Stores only the application context, for code such as WudiPre that needs it before init().
     */
    public static void setContext(Context context)
    {
        sContext = context.getApplicationContext();
    }

    public static void init(Context context)
    {
        init(context, null);
    }

    public static void init(Context context, SdkInitializedListener listener)
    {
        sContext = context.getApplicationContext();
        ActiveAndroid.initialize(getConfiguration(Objects.requireNonNull(getContext())));
        sRewardedVideo.init(sContext, listener);
    }

    public static WudiRewardedVideo getRewardedVideo()
    {
        return sRewardedVideo;
    }

    static Configuration getConfiguration(Context context)
    {
        return new Configuration.Builder(context.getApplicationContext()).addModelClass(Media.class)
                .addModelClass(PlayRecord.class).create();
    }

    public static String getPackageName()
    {
        // Returns an empty string until setContext or init has run.
        return sContext != null ? sContext.getPackageName() : "";
    }

    public static void setDebug(boolean debug)
    {
        Log.setDebug(debug);
    }

}
