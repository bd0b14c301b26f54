/*
 * Wraps the MoPub SDK in one app-wide instance. It initializes the SDK, loads and shows one
 * interstitial and the rewarded videos for unit ids passed in by callers, and reports results
 * through LuaAndroidTools events and postDot calls. getInstance starts initialization once
 * AppActivity.getInstance() is non-null. onInitializationFinished then registers the wrapped
 * rewarded listener and loads the interstitial id stored earlier. Load failures retry after 8000
 * ms, and dismissing an interstitial or closing a rewarded video reloads it. When an ad starts or
 * shows, the class takes the serving network from the top activity's class-name prefix and reads
 * the network-side unit id by reflection on SDK internals.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.facebook.ads.InterstitialAd;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.AppLovinInterstitial;
import com.mopub.mobileads.CustomEventInterstitialAdapter;
import com.mopub.mobileads.CustomEventRewardedAd;
import com.mopub.mobileads.FacebookInterstitial;
import com.mopub.mobileads.IronSourceInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.UnityInterstitial;
import com.mopub.mobileads.VungleInterstitial;
import com.zenrovik.ads.mopub.ForwardingMoPubRewardedVideoListener;
import com.zenrovik.ads.mopub.ForwardingMopubRewardedVideos;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Advertising implements
        SdkInitializationListener,
        MoPubRewardedVideoListener,
        MoPubInterstitial.InterstitialAdListener{


    /**
     * Created eagerly, so callers should use getInstance, which runs init once an activity exists.
     */
    private static final Advertising sInstance = new Advertising();
    public static Advertising getInstance() {
        // isInit is set at the start of init, so later calls skip it. While
        // AppActivity.getInstance() is null the instance comes back uninitialized and the check
        // repeats on the next call.
        if (!isInit && AppActivity.getInstance() != null) {
            sInstance.init(AppActivity.getInstance());
        }
        return sInstance;
    }

    /**
     * Static so it can be set before the SDK finishes initializing. onInitializationFinished
     * passes it to loadInterstitial, which overwrites it with each id it receives.
     */
    public static String interstitial_id;


    /**
     * This unit gets its own rewarded listener in onInitializationFinished. setRewardVideoAdUnitId
     * stores it as-is without a lookup, and onRewardedVideoClosed does not reload it.
     */
    private static final String WUDIUNIT_ID = "wudi_network";
    private MoPubInterstitial interstitial;
    private String interstitialAdUnitId;
    private String rewardAdUnitId;
    private String interstitialAdErrorInfo;
    /**
     * Set by onRewardedVideoStarted and never cleared, so onActivityStarted repeats the lookup for
     * the last started unit.
     */
    private String startedUnitId;

    private String ad_source;

    private MoPubRewardedVideoListenerWrapper wrapper;

    /**
     * Both the prefix array and setAdName test these prefixes. A prefix added to the array but not
     * to setAdName makes matching activities report "NONE".
     */
    String PREFIX_ADMOB = "com.google.android.gms.ads.";
    String PREFIX_APPLOVIN = "com.applovin.";
    String PREFIX_ADCOLONY = "com.adcolony.";
    String PREFIX_UNITY3D ="com.unity3d.";
    String PREFIX_VUNGLE = "com.vungle.";
    String PREFIX_IRONSOURCE = "com.ironsource.";

    String PREFIX_CHARTBOOST = "com.chartboost.";
    String PREFIX_FACEBOOK = "com.facebook.";

    String PREFIX_TAPJOY = "com.tapjoy.";

    String PREFIX_HYPRMX = "com.hyprmx.";

    String PREFIX_TIKTOK = "com.bytedance.";
    String PREFIX_WUDIAD = "com.zenrovik.ads.";

    private static boolean isInit = false;

    private String[] prefix = new String[]{PREFIX_ADMOB,PREFIX_APPLOVIN,PREFIX_ADCOLONY,PREFIX_UNITY3D,
            PREFIX_VUNGLE,PREFIX_IRONSOURCE,PREFIX_CHARTBOOST,PREFIX_FACEBOOK,PREFIX_TAPJOY,PREFIX_HYPRMX,PREFIX_TIKTOK,PREFIX_WUDIAD};
    private final Set<String> mRewardedVideoUnitIds = new HashSet<>();   // unit ids requested via loadRewardedVideo

    public void init(Activity act) {
        isInit = true;
        // Completion is reported to onInitializationFinished on this instance, with SDK logging
        // off.
        MoPub.initializeSdk(act, new SdkConfiguration
                .Builder("")
                .withLogLevel(MoPubLog.LogLevel.NONE)
                .build(), this);

    }

    /**
     * Gives a second lookup besides the delayed one in onRewardedVideoStarted: when an activity
     * whose class name starts with a known prefix starts, it refreshes the source label and the
     * network unit id.
     */
    public  void onActivityStarted(Activity activity){
        String activityName = activity.getClass().getName();
        // Nothing is looked up until a rewarded video has started at least once.
        if (startedUnitId == null)return ;
        for (String packagePrefix:prefix){
            if (activityName.startsWith(packagePrefix)){
                setAdName();
                setRewardVideoAdUnitId(startedUnitId);
                // One match is enough, so the break stops the lookup from running again for
                // another prefix.
                break;
            }
        }
    }

    /**
     * The label comes from ChessApp's top activity at call time, not from the ad object. For
     * example, a top activity named com.vungle.X gives "vungle", and an app activity gives "NONE".
     */
    public void setAdName(){
        String adName =  ChessApp.getInstance().getTopActivityName();
        if (adName.startsWith(PREFIX_ADMOB)){
            setAd_source("admob");
        }else if (adName.startsWith(PREFIX_APPLOVIN)){
            setAd_source("applovin");
        }else if (adName.startsWith(PREFIX_ADCOLONY)){
            setAd_source("adcolony");
        }else if (adName.startsWith(PREFIX_UNITY3D)){
            setAd_source("unity");
        }else if (adName.startsWith(PREFIX_VUNGLE)){
            setAd_source("vungle");
        }else if (adName.startsWith(PREFIX_IRONSOURCE)){
            setAd_source("ironsource");
        }else if (adName.startsWith(PREFIX_CHARTBOOST)){
            setAd_source("chartboost");
        }else if (adName.startsWith(PREFIX_FACEBOOK)){
            setAd_source("facebook");
        }else if (adName.startsWith(PREFIX_TAPJOY)){
            setAd_source("tapjoy");
        }else if (adName.startsWith(PREFIX_HYPRMX)){
            setAd_source("hyprmx");
        }else if (adName.startsWith(PREFIX_TIKTOK)){
            setAd_source("tiktok");
        }
        else if (adName.startsWith(PREFIX_WUDIAD)){
            setAd_source("wudiads");
        }
        else {
            setAd_source("NONE");
        }
    }

    private void setAd_source(String name){
        ad_source = name;
    }
    /**
     * WUDIUNIT_ID is stored directly. Any other id is replaced by the network id from
     * getSourceRewardedVideoAdUnitId, which is "NONE" when the lookup fails.
     */
    private void setRewardVideoAdUnitId(String unitId){
        if (TextUtils.equals(unitId,WUDIUNIT_ID)){
            rewardAdUnitId = WUDIUNIT_ID;
        }else{
            rewardAdUnitId = getSourceRewardedVideoAdUnitId(unitId);
        }
    }
    /**
     * Stays null, reported as "NONE", until a rewarded video has started.
     */
    public String getRewardVideoAdUnitId(){
        return rewardAdUnitId == null ? "NONE" : rewardAdUnitId;
    }
    public String getAd_source(){
        return ad_source==null?"NONE":ad_source;
    }
    /**
     * Holds the last interstitial load error. A later successful load does not clear it.
     */
    public String getInterstitialAdErrorInfo(){
        return interstitialAdErrorInfo == null ? "" : interstitialAdErrorInfo;
    }


    @Override
    public void onInitializationFinished() {
        // The forwarding listener wraps this instance. The outer wrapper is what
        // onRewardedVideoClosed asks, through isCompleted, before sending the Lua close event.
        wrapper = new MoPubRewardedVideoListenerWrapper(new ForwardingMoPubRewardedVideoListener(this));
        MoPubHelper.setRewardedVideoListener(WUDIUNIT_ID,wrapper);
        // Loads any interstitial id set before initialization. With a null or empty id the
        // scheduled task returns without loading.
        loadInterstitial(interstitial_id);
    }



    /**
     * Storing the id first lets a call made before SDK initialization be picked up by
     * onInitializationFinished.
     */
    public void loadInterstitial(final String id){
        interstitial_id=id;
        AppActivity.runOnUiThreadDelayed(()->{
            if (!MoPub.isSdkInitialized() || TextUtils.isEmpty(interstitial_id)) {
                return;
            }
            // At most one MoPubInterstitial is created. A later call, even with another id,
            // updates interstitial_id but keeps the existing object and starts no load.
            if (interstitial != null)return;
            interstitial = new MoPubInterstitial(AppActivity.getInstance(), interstitial_id);
            interstitial.setInterstitialAdListener(this);
            loadInterstitial();
        },0);
    }



    /**
     * Null or empty ids are ignored. Any other id is remembered and loaded in a task with zero
     * delay.
     */
    public void  loadRewardedVideo(final String id){
        if (TextUtils.isEmpty(id)){
            return;
        }
        // Ids are only added, so duplicates cost nothing, and every id loaded here is included in
        // isRewardedVideoReady and showRewardedVideo.
        mRewardedVideoUnitIds.add(id);
        AppActivity.runOnUiThreadDelayed(()->MoPubRewardedVideos.loadRewardedVideo(id), 0);
    }

    public boolean isRewardedVideoReady(){
        boolean isReady = false;
        // Any exception from the check leaves isReady false.
        try{
            isReady = ForwardingMopubRewardedVideos.hasRewardedVideo(mRewardedVideoUnitIds);
        }catch (Exception e){ }
        if (!isReady){
            // Each not-ready check is counted with a RewardedVideoNotReady dot.
            LuaAndroidTools.postDot("RewardedVideoNotReady");
        }
        return isReady;
    }

    public void showRewardedVideo(){
        // The whole id set is passed, not a single unit id.
        AppActivity.runOnUiThreadDelayed(()->ForwardingMopubRewardedVideos.showRewardedVideo(mRewardedVideoUnitIds),0);
    }

    /**
     * Does nothing until loadInterstitial(String) has created the interstitial.
     */
    private void loadInterstitial() {
        if (interstitial != null) {
            interstitial.load();
        }
    }

    public boolean isInterstitialReady(){
        return interstitial != null && interstitial.isReady();
    }
    public void showInterstitial(){
        if (interstitial != null) {
            interstitial.show();
        }
    }

    /*Callback
    * */

    //RewardedVideoListener
    @Override
    public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) { }

    @Override
    public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
        // Retries the same unit after 8000 ms with no retry limit, so a unit that keeps failing is
        // retried every 8 seconds.
        LuaAndroidTools.postDot("RewardedVideoFailure");
        AppActivity.runOnUiThreadDelayed(()->MoPubRewardedVideos.loadRewardedVideo(adUnitId), 8000);
    }

    @Override
    public void onRewardedVideoStarted(@NonNull String unitId) {
        // Kept so onActivityStarted can repeat the lookup.
        startedUnitId = unitId;
        // Runs 500 ms later, so setAdName reads whichever activity is on top then, not at callback
        // time.
        AppActivity.runOnUiThreadDelayed(() -> {
            setAdName();
            setRewardVideoAdUnitId(unitId);
        }, 500);
    }

    @Override
    public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) { }

    @Override
    public void onRewardedVideoClicked(@NonNull String adUnitId) { }

    @Override
    public void onRewardedVideoClosed(@NonNull String adUnitId) {
        // Every unit except WUDIUNIT_ID is reloaded at once so the next show has an ad ready.
        if (!TextUtils.equals(adUnitId, WUDIUNIT_ID)) {
            AppActivity.runOnUiThreadDelayed(() -> MoPubRewardedVideos.loadRewardedVideo(adUnitId), 0);
        }
        // Before initialization finishes there is no wrapper, so neither the Lua event nor the
        // toast is sent.
        if (wrapper != null) {
            if (wrapper.isCompleted(adUnitId)) {
                // Lua gets onRewardedVideoClosed 100 ms later, and only when the wrapper reports
                // this unit completed. Otherwise the user sees a toast.
                AppActivity.runOnGLThreadDelayed(() -> LuaAndroidTools.luaEvent("onRewardedVideoClosed", ""), 100);
            } else {
                LuaAndroidTools.toast("Advertisement was not completed.");
            }
        }
        // Posted on every close, completed or not. The label is whatever setAdName last set, for
        // example "Ad_watched_applovin" or "Ad_watched_NONE".
        LuaAndroidTools.postDot(String.format("Ad_watched_%s",getAd_source()));
        LuaAndroidTools.postDot("Ad_watch");
    }

    @Override
    public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) { }

    //interstitialListener
    @Override
    public void onInterstitialLoaded(MoPubInterstitial mopubInterstitial) { }

    @Override
    public void onInterstitialFailed(MoPubInterstitial mopubInterstitial, MoPubErrorCode moPubErrorCode) {
        // A null code is stored as an empty string.
        interstitialAdErrorInfo = moPubErrorCode!=null?moPubErrorCode.toString():"";
        // Reloads the same interstitial object after 8000 ms, with no retry limit.
        AppActivity.runOnUiThreadDelayed(()->loadInterstitial(),8000);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial mopubInterstitial) {
        // Both labels are taken at show time: the network from the top activity, the unit id from
        // the interstitial's adapter.
        setAdName();
        setInterstitialAdUnitId(mopubInterstitial);
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial mopubInterstitial) { }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial mopubInterstitial) {
        // The reload is scheduled before Lua is notified 100 ms later.
        AppActivity.runOnUiThreadDelayed(()->loadInterstitial(),0);
        AppActivity.runOnGLThreadDelayed(()->LuaAndroidTools.luaEvent("onInterstitialDismissed",""),100);
    }


    /*Get interstitialAdUnitId*/
    public void setInterstitialAdUnitId(MoPubInterstitial mopubInterstitial) {
        interstitialAdUnitId = getSourceInterstitialAdUnitId(mopubInterstitial);
    }
    public String getInterstitialAdUnitId() {
        return interstitialAdUnitId;
    }

    /**
     * Follows MoPubRewardedVideoManager's static sInstance to its mRewardedAdData, then to
     * mAdUnitToCustomEventMap. It finds the custom event for the unit and calls its
     * getAdNetworkId. A null id, a missing entry or any reflection exception (printed) gives
     * "NONE".
     */
    private static String getSourceRewardedVideoAdUnitId(String adUnitId) {
        if (adUnitId != null) {
            try {
                Field field = MoPubRewardedVideoManager.class.getDeclaredField("sInstance");
                field.setAccessible(true);
                Object obj = field.get(null);
                Field mRewardedAdDataF = MoPubRewardedVideoManager.class.getDeclaredField("mRewardedAdData");
                mRewardedAdDataF.setAccessible(true);
                Object mRewardedAdDataObj = mRewardedAdDataF.get(obj);

                Field mAdUnitToCustomEventMapF = mRewardedAdDataObj.getClass().getDeclaredField("mAdUnitToCustomEventMap");
                mAdUnitToCustomEventMapF.setAccessible(true);

                @SuppressWarnings("unchecked")
                Map<String, Object> mAdUnitToCustomEventMap = (Map<String, Object>) mAdUnitToCustomEventMapF.get(mRewardedAdDataObj);
                Object customEvent = mAdUnitToCustomEventMap.get(adUnitId);

                if (customEvent != null) {
                    Method getNetWorkIdMethod = CustomEventRewardedAd.class.getDeclaredMethod("getAdNetworkId");
                    getNetWorkIdMethod.setAccessible(true);
                    return (String) getNetWorkIdMethod.invoke(customEvent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return "NONE";
    }


    /**
     * Reads the interstitial's adapter, then the custom event inside it, and returns the network's
     * own id from a field chosen by the event's type. That is zoneId for AppLovin, mLocation for
     * Chartboost (matched by simple name and loaded with Class.forName), mPlacementId for Unity
     * and Vungle, and mInstanceId for IronSource. A null adapter, an unmatched type or any
     * exception gives "NONE".
     */
    public String getSourceInterstitialAdUnitId(MoPubInterstitial mopubInterstitial) {
        if (mopubInterstitial != null) {
            try {
                Field mCustomEventInterstitialAdapterF = MoPubInterstitial.class.getDeclaredField("mCustomEventInterstitialAdapter");
                mCustomEventInterstitialAdapterF.setAccessible(true);
                Object mCustomEventInterstitialAdapterObj = mCustomEventInterstitialAdapterF.get(mopubInterstitial);
                if (mCustomEventInterstitialAdapterObj != null) {
                    Field mCustomEventInterstitialF = CustomEventInterstitialAdapter.class.getDeclaredField("mCustomEventInterstitial");
                    mCustomEventInterstitialF.setAccessible(true);
                    Object mCustomEventInterstitial = mCustomEventInterstitialF.get(mCustomEventInterstitialAdapterObj);
                    if (mCustomEventInterstitial instanceof AppLovinInterstitial) {
                        Field zoneIdF = AppLovinInterstitial.class.getDeclaredField("zoneId");
                        zoneIdF.setAccessible(true);
                        return (String) zoneIdF.get(mCustomEventInterstitial);
                    }
                    else if (mCustomEventInterstitial.getClass().getSimpleName().contains("ChartboostInterstitial")){
                        //               chartboost
                        Class chartboost = Class.forName("com.mopub.mobileads.ChartboostInterstitial");
                        Field mLocationF = chartboost.getDeclaredField("mLocation");
                        mLocationF.setAccessible(true);
                        return (String) mLocationF.get(mCustomEventInterstitial);
                    }
                    else if (mCustomEventInterstitial instanceof FacebookInterstitial) {
                        // For Facebook the id sits one level deeper, on the wrapped
                        // InterstitialAd. A null object falls through to "NONE".
                        Field mFacebookInterstitialF = FacebookInterstitial.class.getDeclaredField("mFacebookInterstitial");
                        mFacebookInterstitialF.setAccessible(true);
                        Object facebookInterstitialObj = mFacebookInterstitialF.get(mCustomEventInterstitial);
                        if (facebookInterstitialObj != null) {
                            // getPlacementId is looked up on InterstitialAd and called on the
                            // stored object.
                            Method getPlacementIdM = InterstitialAd.class.getDeclaredMethod("getPlacementId");
                            getPlacementIdM.setAccessible(true);
                            return (String) getPlacementIdM.invoke(facebookInterstitialObj);
                        }
                    }
                    else if (mCustomEventInterstitial instanceof UnityInterstitial) {
                        Field mPlacementIdF = UnityInterstitial.class.getDeclaredField("mPlacementId");
                        mPlacementIdF.setAccessible(true);
                        return (String) mPlacementIdF.get(mCustomEventInterstitial);
                    }
                    else if (mCustomEventInterstitial instanceof VungleInterstitial) {
                        Field mPlacementIdF = VungleInterstitial.class.getDeclaredField("mPlacementId");
                        mPlacementIdF.setAccessible(true);
                        return (String) mPlacementIdF.get(mCustomEventInterstitial);
                    }
                    else if (mCustomEventInterstitial instanceof IronSourceInterstitial) {
                        Field mInstanceIdF = IronSourceInterstitial.class.getDeclaredField("mInstanceId");
                        mInstanceIdF.setAccessible(true);
                        return (String) mInstanceIdF.get(mCustomEventInterstitial);
                    }
                    else if (mCustomEventInterstitial.getClass().getSimpleName().contains("ChartboostInterstitial")){
                        //               chartboost
                        Class chartboost = Class.forName("com.mopub.mobileads.ChartboostInterstitial");
                        Field mLocationF = chartboost.getDeclaredField("mLocation");
                        mLocationF.setAccessible(true);
                        return (String) mLocationF.get(mCustomEventInterstitial);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "NONE";
    }
}
