/*
 * Keeps a pool of rewarded-video campaigns fetched from the ad server, downloads each campaign's
 * video into the app cache, and launches PlayerActivity for a randomly picked playable one.
 * Initialization loads cached eCPM data, then requests the campaign list; each successful list
 * response refreshes the eCPM table when it is old, filters the campaigns, and starts downloads.
 * Network callbacks and download results come back as messages to one main-looper Handler, which
 * schedules retries, clears in-flight downloads and notifies listeners. Activity lifecycle
 * callbacks and the show methods share the playing flag, so a second video cannot start while one
 * is open. The bidding variants pick only campaigns whose eCPM beats a caller's bid and whose bid
 * is below the server reference value.
 */
package com.zenrovik.ads.internal.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.bumptech.glide.Glide;
import com.zenrovik.ads.SdkInitializedListener;
import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.WudiAdConfigs;
import com.zenrovik.ads.WudiRewardedVideoListener;
import com.zenrovik.ads.internal.ForwardingSdkInitializedListener;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.Preconditions;
import com.zenrovik.ads.internal.PreloadResource;
import com.zenrovik.ads.internal.Utils;
import com.zenrovik.ads.internal.cache.WudiPre;
import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.model.DownloadItem;
import com.zenrovik.ads.internal.model.EcpmData;
import com.zenrovik.ads.internal.model.Media;
import com.zenrovik.ads.internal.model.ServerModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.ResponseBody;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class RewardedVideoManager implements WudiRewardedVideo, Application.ActivityLifecycleCallbacks,
        WudiBiddingRewardedVideo {

    /**
     * Tag passed to every Log call in this class.
     */
    private static final String TAG = "RewardedVideoManager";

    /**
     * Maximum age of the eCPM table in seconds: 7200 s is two hours, compared against server
     * times, which are also in seconds.
     */
    private static final long ECPM_EFFECTIVE_TIME = 2 * 60 * 60;
    /**
     * Retry delay in milliseconds after a failed request or an error code; 8000 ms is eight
     * seconds.
     */
    private static final long REQUEST_INTERVAL = 8000;
    /**
     * Longer delay of 120000 ms (two minutes), used when the server answers with success but sends
     * no campaigns.
     */
    private static final long NO_DATA_REQUEST_INTERVAL = 2 * 60 * 1000;
    /**
     * Error codes above this value get no scheduled retry at all; codes up to and including it are
     * retried after REQUEST_INTERVAL.
     */
    private static final long MAX_RESPONSE_CODE = 10000;
    /**
     * Campaigns whose total play count reaches this value are dropped from the pool and reported
     * back to the server.
     */
    private static final int MAX_OF_NUMBER = 100000;
    /**
     * Per-day play limit: a campaign whose play count for today is 30000 or more is never picked
     * for showing.
     */
    private static final int DAY_OF_NUMBER = 30000;

    /**
     * Name of the subdirectory of the cache dir that holds finished and partial video files.
     */
    private static final String VIDEO_PATH = "wudi_ad";
    /**
     * Format for partial downloads: the URL-derived storage name followed by .tmp, renamed to the
     * plain name once complete.
     */
    private static final String TEMP_VIDEO_SUFFIX = "%s.tmp";

    /**
     * Distinct message codes for mHandler; only their being different matters, as handleMessage
     * switches on them.
     */
    private static final int MSG_ON_INITIALIZED = 594176;
    private static final int MSG_DOWNLOAD_SUCCESS = 594177;
    private static final int MSG_DOWNLOAD_FAILED = 594178;
    private static final int MSG_DOWNLOAD_FINISHED = 594179;
    private static final int MSG_REQUEST_VIDEO_LIST = 594180;
    private static final int MSG_REQUEST_ECPM_LIST = 594181;

    /**
     * Every message is handled on the main thread, so retries, listener callbacks and changes to
     * the downloading map are made from one thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_REQUEST_VIDEO_LIST:
                    getRewardedVideo();
                    break;

                case MSG_REQUEST_ECPM_LIST:
                    getEcpmList();
                    break;

                case MSG_DOWNLOAD_SUCCESS: {
                    // The instanceof checks make a message with a missing or wrong obj a silent
                    // no-op instead of a ClassCastException.
                    if (message.obj instanceof DownloadItem) {
                        dealDownloadSuccess((DownloadItem) message.obj);
                        Log.d(TAG, "download success" + ((DownloadItem) message.obj).myUrl());
                    }
                    break;
                }

                case MSG_DOWNLOAD_FAILED: {
                    if (message.obj instanceof Throwable) {
                        Log.printStackTrace((Throwable) message.obj);
                    }
                    break;
                }
                // Sent after both success and failure, so the URL leaves the downloading map and a
                // later download() call for it can start again.
                case MSG_DOWNLOAD_FINISHED: {
                    if (message.obj instanceof DownloadItem) {
                        downloading.remove(((DownloadItem) message.obj).myUrl());
                    }
                    break;
                }
                case MSG_ON_INITIALIZED:
                    if (message.obj instanceof SdkInitializedListener) {
                        ((SdkInitializedListener) message.obj).onInitialized();
                    }
                    break;
            }
        }
    };

    /**
     * Cleared and refilled by each campaign-list response; only campaigns that passed the install
     * and play-count filters are kept here.
     */
    private final List<Campaign> memoryCampaign = Collections.synchronizedList(new ArrayList<Campaign>());
    /**
     * Downloads in flight, keyed by URL; download() skips a URL already present, so one URL is
     * never fetched twice at once.
     */
    private final Map<String, DownloadItem> downloading = new HashMap<>();

    /**
     * True from a show call or PlayerActivity creation until PlayerActivity is destroyed; while
     * true, both show methods return without doing anything.
     */
    private boolean playing;
    private List<WudiRewardedVideoListener> mListener;
    /**
     * Campaign chosen by the last hasRewardedVideo call and cleared once a show launches it, so a
     * pick is used for at most one launch.
     */
    private Campaign canPlayCampaign;
    /**
     * eCPM table from preferences or the server; null means no data, which makes getDatum return
     * -1 and getNetworkEcpm return -1.
     */
    private EcpmData ecpmData;
    private String country;

    private RewardedVideoManager() {
    }

    static RewardedVideoManager getInstance() {
        return Holder.sInstance;
    }

    @Override
    public void init(Context context, final SdkInitializedListener listener) {
        // Without a tracking id the id is read on a new thread, and onInitialized runs on that
        // thread after it finishes; the caller's listener is still posted to the main thread.
        if (TextUtils.isEmpty(AdvertisingId.getAdvertisingTrackingId())) {
            asyncInitAdvertisingId(new ForwardingSdkInitializedListener(listener) {
                @Override
                public void onInitialized() {
                    RewardedVideoManager.this.onInitialized();
                    mHandler.sendMessage(Message.obtain(mHandler, MSG_ON_INITIALIZED, getOriginListener()));
                }
            });
        } else {
            // The host app may have read the id already; the SDK still starts the same way.
            onInitialized();
            mHandler.sendMessage(Message.obtain(mHandler, MSG_ON_INITIALIZED, listener));
        }
        // Runs on both branches right away, without waiting for the advertising id.
        monitorPlaying((Application) context.getApplicationContext());
    }

    private void monitorPlaying(Application context) {
        // Unregistering first keeps repeated init calls from registering this callback twice.
        context.unregisterActivityLifecycleCallbacks(this);
        context.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Only creation and destruction of PlayerActivity matter; they keep the playing flag in step
     * with the player's life even when it was not started by a show call.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof PlayerActivity) {
            setPlaying(true);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity instanceof PlayerActivity) {
            setPlaying(false);
        }
    }

    /**
     * The id lookup runs on a plain new thread; the listener's onInitialized is then called on
     * that same thread, not on the main thread.
     */
    private void asyncInitAdvertisingId(final SdkInitializedListener listener) {
        new Thread() {
            @Override
            public void run() {
                AdvertisingId.init(WudiAd.getContext());
                if (listener != null) {
                    listener.onInitialized();
                }
            }
        }.start();
    }

    private void onCheckVersionChanged() {
        WudiPre.getVersion();
    }

    private void setCountry(String country) {
        this.country = country;
    }

    String getCountry() {
        // An empty country is returned as null, so requests treat it as unknown: the list request
        // then sends a 0 flag and device info.
        return TextUtils.isEmpty(this.country) ? null : this.country;
    }

    private void setPlaying(boolean playing) {
        this.playing = playing;
    }

    private boolean isPlaying() {
        return playing;
    }

    /**
     * Creates the cache subdirectory when it is absent, so callers can build file paths under it
     * without checking.
     */
    private File getVideoPathFile() {
        File file = new File(WudiAd.getContext().getCacheDir(), VIDEO_PATH);
        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Order matters: cached eCPM data is loaded before the list request, so the age check in
     * onServerTimeFetched sees it and can skip a fresh eCPM request.
     */
    private void onInitialized() {
        onCheckVersionChanged();
        initEcpmList();
        getRewardedVideo();
    }

    @Override
    public boolean hasRewardedVideo() {
        // An earlier pick is returned as is, without checking again that its file still exists or
        // that its play limits still hold.
        if (canPlayCampaign != null) {
            return true;
        }
        boolean result = false;
        try {
            List<Campaign> availableList = new ArrayList<>();
            for (Campaign c : memoryCampaign) {
                if (canPlay(c)) {
                    // Example: with three downloaded campaigns whose today counts are 10, 29999
                    // and 30000, the first two are kept and one of them is chosen at random.
                    if (c.getMedia().getToday_play_count() < DAY_OF_NUMBER){
                        availableList.add(c);
                    }
                }
            }
            int onlineListSize = availableList.size();
            result = onlineListSize > 0;
            // The random pick is stored in canPlayCampaign, so a following showRewardedVideo plays
            // the same campaign that this check found.
            canPlayCampaign = result ? availableList.get(new Random().nextInt(onlineListSize)) : null;
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        return result;
    }

    @Override
    public void showRewardedVideo() {
        // The flag is set before the activity starts, so a second call made before PlayerActivity
        // is created also returns here.
        if (isPlaying()) {
            return;
        }
        // Lets callers show without calling hasRewardedVideo first; if nothing is playable, the
        // call does nothing.
        if (canPlayCampaign == null) {
            hasRewardedVideo();
        }
        if (canPlayCampaign != null) {
            setPlaying(true);
            startCampaign(canPlayCampaign);
            canPlayCampaign = null;
        }
    }

    @Override
    public boolean hasRewardedVideo(double ecpm) {
        Log.d(TAG, "hasRewardedVideo bidding:" + ecpm + " Datum:" + getDatum());
        // With no eCPM data loaded the reference value is -1, so any bid of -1 or more, such as
        // 0.5, returns false here. The bidding path therefore offers nothing until an eCPM list
        // has been read from preferences or the server. A bid at or above the reference returns
        // early and drops any earlier pick, so a bid-based show launches nothing.
        if (ecpm >= getDatum()) {
            canPlayCampaign = null;
            return false;
        }

        // Example: with a reference value of 5.0 and a bid of 3.0, a campaign with eCPM 4.2
        // qualifies and one with eCPM 2 does not, since bidding needs a value strictly above the
        // bid.
        boolean result = false;
        try {
            List<Campaign> availableList = new ArrayList<>();
            for (Campaign c : memoryCampaign) {
                if (canPlay(c)) {
                    if (c.getMedia().getToday_play_count() < DAY_OF_NUMBER) {
                        if (bidding(c, ecpm)) {
                            availableList.add(c);
                        }
                    }
                }
            }
            int onlineListSize = availableList.size();
            result = onlineListSize > 0;
            canPlayCampaign = result ? availableList.get(new Random().nextInt(onlineListSize)) : null;
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        return result;
    }

    @Override
    public void showRewardedVideo(double ecpm) {
        if (isPlaying()) {
            return;
        }
        // The pick is worked out again on each call, replacing any campaign chosen before, so the
        // bid given here decides what plays.
        hasRewardedVideo(ecpm);
        if (canPlayCampaign != null) {
            setPlaying(true);
            startCampaign(canPlayCampaign);
            canPlayCampaign = null;
        }
    }

    @Override
    public double getNetworkEcpm(String networkId) {
        // Returns the worth of the first entry whose network id matches; with no table, an empty
        // list or no match, the result is -1.
        if (ecpmData != null) {
            List<EcpmData.Ecpm> ecpmList = ecpmData.getList();
            if (ecpmList != null && ecpmList.size() > 0) {
                for (int i = 0; i < ecpmList.size(); i++) {
                    EcpmData.Ecpm ecpm = ecpmList.get(i);
                    if (ecpm != null && TextUtils.equals(ecpm.getNetwork_id(), networkId)) {
                        return ecpm.getWorth();
                    }
                }
            }
        }
        return -1;
    }

    private boolean bidding(Campaign campaign, double bidding) {
        Log.d(TAG, "bidding campaign:" + campaign.getSub_task_id() + " ecpm:"
                + campaign.getEcpm() + " thirdNetEcpm:" + bidding);
        // The campaign's eCPM is converted with a default of 0 passed to Utils.toSafeDouble and
        // must be strictly greater than the bid; equal values lose.
        return Utils.toSafeDouble(campaign.getEcpm(), 0) > bidding;
    }

    private double getDatum() {
        return ecpmData != null ? ecpmData.getRefer_value() : -1;
    }

    @Override
    public void addRewardedVideoListener(WudiRewardedVideoListener listener) {
        // The list is created on first use; the same listener can be added twice and will then be
        // called twice per event.
        if (mListener == null) {
            mListener = new ArrayList<>();
        }
        mListener.add(listener);
    }

    @Override
    public void removeRewardedVideoListener(WudiRewardedVideoListener listener) {
        if (mListener != null) {
            mListener.remove(listener);
        }
    }

    private void startCampaign(Campaign campaign) {
        Context context = WudiAd.getContext();
        Intent intent = new Intent(context, PlayerActivity.class);
        // NEW_TASK is needed because the activity is started from WudiAd.getContext() rather than
        // from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The campaign is handed over through a static setter before startActivity, so it is set
        // when PlayerActivity is created.
        PlayerActivity.setCampaign(campaign);
        preloadImage(canPlayCampaign);
        context.startActivity(intent);
    }

    void getRewardedVideo() {
        // Dropping any pending retry first keeps a scheduled request from running again right
        // after this one.
        mHandler.removeMessages(MSG_REQUEST_VIDEO_LIST);

        // Until the server has sent a country, the request carries flag 0, a null country and
        // device info; after that it sends flag 1, the country and no device info.
        ApiManager.getInstance().getService().getRewardedVideoList(
                AdvertisingId.getAdvertisingTrackingId(),
                WudiAd.getPackageName(),
                String.valueOf(Utils.getAppVersionCode()),
                String.valueOf(WudiAdConfigs.SDK_VERSION_CODE),
                getCountry() == null ? 0 : 1,
                getCountry(),
                getCountry() == null ? Utils.getDeviceInfo() : null
        ).enqueue(new Callback<ServerModel<ServerModel.Data<List<Campaign>>>>() {
            @Override
            public void onResponse(Call<ServerModel<ServerModel.Data<List<Campaign>>>> call, Response<ServerModel<ServerModel.Data<List<Campaign>>>> response) {
                ServerModel<ServerModel.Data<List<Campaign>>> body = response.body();
                if (response.isSuccessful() && body != null) {
                    dealRewardedVideo(body);
                } else {
                    ResponseBody errorBody = response.errorBody();
                    if (errorBody != null) {
                        try {
                            Log.d(TAG, errorBody.string());
                        } catch (IOException e) {
                            Log.printStackTrace(e);
                        }
                    }
                    // HTTP errors and transport failures both retry after REQUEST_INTERVAL; a
                    // successful body is handed to dealRewardedVideo, which sets its own retries.
                    delayRetry();
                }
            }

            @Override
            public void onFailure(Call<ServerModel<ServerModel.Data<List<Campaign>>>> call, Throwable t) {
                Log.printStackTrace(t);
                delayRetry();
            }

            private void delayRetry() {
                mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_REQUEST_VIDEO_LIST), REQUEST_INTERVAL);
            }
        });
    }

    private void dealRewardedVideo(ServerModel<ServerModel.Data<List<Campaign>>> response) {
        // The pool is emptied before the code is checked, so any response, including an error one,
        // leaves no playable campaigns until new ones are added.
        memoryCampaign.clear();
        if (response.getCode() == ServerModel.CODE_SUCCESS) {
            // Server time and country are taken only from successful responses; the time may
            // trigger a fresh eCPM request.
            onServerTimeFetched(response.getTime());
            setCountry(response.getCountry());
            ServerModel.Data<List<Campaign>> data = response.getData();
            if (data == null) {
                mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_REQUEST_VIDEO_LIST), NO_DATA_REQUEST_INTERVAL);
                return;
            }
            List<Campaign> onlineList = data.getVideos();
            if (onlineList != null && onlineList.size() > 0) {
                List<Campaign> installedList = new ArrayList<>();
                List<Campaign> maxOfNumberList = new ArrayList<>();
                // Campaigns with no media are skipped; installed apps and campaigns at the total
                // play limit are reported back; the rest go into the pool and start downloading.
                for (Campaign c : onlineList) {
                    if (c.getMedia() == null) {
                        continue;
                    }
                    if (Utils.isInstall(c.getBundle_id())) {
                        installedList.add(c);
                        continue;
                    }
                    // checkMedia runs before the play-count check, so the count is read only after
                    // it.
                    c.checkMedia();
                    if (c.getMedia().getPlay_count() >= MAX_OF_NUMBER) {
                        maxOfNumberList.add(c);
                        continue;
                    }
                    memoryCampaign.add(c);
                    download(c.getMedia());
                }
                if (installedList.size() > 0 || maxOfNumberList.size() > 0) {
                    reportDislike(installedList, maxOfNumberList);
                }
                if (memoryCampaign.size() == 0) {//广告都已安装或超过播放上限,去请求新数据
                    mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_REQUEST_VIDEO_LIST), REQUEST_INTERVAL);
                }
            } else {
                mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_REQUEST_VIDEO_LIST), NO_DATA_REQUEST_INTERVAL);
            }
        } else if(response.getCode() <= MAX_RESPONSE_CODE){
            mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_REQUEST_VIDEO_LIST), REQUEST_INTERVAL);
        }
    }

    private void dealDownloadSuccess(DownloadItem item) {
        // Only Media downloads notify listeners; each campaign whose file is already cached also
        // notifies on every list refresh, since download() posts success for it.
        if (item instanceof Media) {
            dispatchRewardedVideoLoadSuccess();
        }
    }

    /**
     * Requests the eCPM table for the current country; failures and HTTP errors retry after
     * REQUEST_INTERVAL.
     */
    private void getEcpmList() {
        ApiManager.getInstance().getService().getEcpmList(
                WudiAd.getPackageName(),
                getCountry()
        ).enqueue(new Callback<ServerModel<EcpmData>>() {
            @Override
            public void onResponse(Call<ServerModel<EcpmData>> call, Response<ServerModel<EcpmData>> response) {
                ServerModel<EcpmData> body = response.body();
                if (response.isSuccessful() && body != null) {
                    dealEcpmList(body);
                } else {
                    ResponseBody errorBody = response.errorBody();
                    if (errorBody != null) {
                        try {
                            Log.d(TAG, errorBody.string());
                        } catch (IOException e) {
                            Log.printStackTrace(e);
                        }
                    }
                    delayRetry();
                }
            }

            @Override
            public void onFailure(Call<ServerModel<EcpmData>> call, Throwable t) {
                Log.printStackTrace(t);
                delayRetry();
            }

            private void delayRetry() {
                mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_REQUEST_ECPM_LIST), REQUEST_INTERVAL);
            }
        });
    }

    private void initEcpmList() {
        try {
            // An empty stored string leaves ecpmData null; if parsing throws, the catch leaves
            // ecpmData as it was before.
            String json = WudiPre.getEcpmList();
            EcpmData ecpmList = null;
            if (!TextUtils.isEmpty(json)) {
                ecpmList = new EcpmData();
                ecpmList.deserialize(json, EcpmData.class);
            }
            ecpmData = ecpmList;
        } catch (Throwable e) {
            Log.printStackTrace(e);
        }
    }

    private void dealEcpmList(ServerModel<EcpmData> response) {
        if (response.getCode() == ServerModel.CODE_SUCCESS) {
            EcpmData ecpmList = response.getData();
            if (ecpmList != null) {
                // Stamping the server time lets onServerTimeFetched measure the table's age on
                // later list responses.
                ecpmList.setFetch_time(response.getTime());
                try {
                    // Stored so the next initEcpmList finds it; if saving fails, the table is
                    // still used in memory.
                    WudiPre.setEcpmList(ecpmList.toJson().toString());
                } catch (Exception e) {
                    Log.printStackTrace(e);
                }
                this.ecpmData = ecpmList;
            }
        } else if(response.getCode() <= MAX_RESPONSE_CODE) {
            // A success with null data keeps the old table and schedules no retry.
            mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_REQUEST_ECPM_LIST), REQUEST_INTERVAL);
        }
    }

    void dispatchRewardedVideoLoadSuccess() {
        if (mListener != null) {
            // Listeners are called from last added to first, so a listener that removes itself
            // during its callback does not make the loop skip the ones not yet called.
            for (int i = mListener.size() - 1; i >= 0; i--) {
                mListener.get(i).onRewardedVideoLoadSuccess();
            }
        }
    }

    void dispatchRewardedVideoStarted() {
        if (mListener != null) {
            for (int i = mListener.size() - 1; i >= 0; i--) {
                mListener.get(i).onRewardedVideoStarted();
            }
        }
    }

    void dispatchRewardedVideoClosed() {
        if (mListener != null) {
            for (int i = mListener.size() - 1; i >= 0; i--) {
                mListener.get(i).onRewardedVideoClosed();
            }
        }
    }

    void dispatchRewardedVideoClicked() {
        if (mListener != null) {
            for (int i = mListener.size() - 1; i >= 0; i--) {
                mListener.get(i).onRewardedVideoClicked();
            }
        }
    }

    /**
     *  @param fetchTime 服务器返回的当前时间，单位s
     * */
    private void onServerTimeFetched(long fetchTime) {
        // Example: a table fetched at 1000 and a list response at 8300 gives an age of 7300 s,
        // which is at least 7200, so the table is fetched again.
        if (ecpmData == null || fetchTime - ecpmData.getFetch_time() >= ECPM_EFFECTIVE_TIME) {
            getEcpmList();
        }
    }

    /**
     * Playable means the media is marked downloaded and the final, renamed file exists; a partial
     * .tmp file does not count.
     */
    private boolean canPlay(Campaign c) {
        return c != null && c.getMedia() != null
                && c.getMedia().isSuccess()
                && new File(getVideoPathFile(), getStorageName(c.getMedia())).exists();
    }

    private void download(DownloadItem item) {
        String url = item.myUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // A URL already in flight is skipped, so refreshing the list while downloads run does not
        // start duplicates.
        if (downloading.get(url) != null) {
            return;
        }
        String tempName = getTempStorageName(item);
        File targetFile = new File(getVideoPathFile(), tempName);
        // A finished item whose file is still present counts as done with no network call; if the
        // file is gone, its state is reset and it is downloaded again.
        if (item.isSuccess()) {
            File file = new File(getVideoPathFile(), getStorageName(item));
            if (file.exists()) {
                mHandler.sendMessage(Message.obtain(mHandler, MSG_DOWNLOAD_SUCCESS, item));
                return;
            } else {
                item.setProgress(0);
                item.setSuccess(false);
                item.setStoragePath(null);
            }
        } else {
            // Progress is reset only when no partial temp file exists; otherwise the progress of
            // the earlier attempt is kept.
            if (!targetFile.exists()) {
                item.setProgress(0);
            }
        }
        // Only items that pass this check are tracked and downloaded; other items are left
        // untouched, with nothing marked in flight.
        if (Preconditions.isDownloadServiceSource(item)) {
            downloading.put(item.myUrl(), item);
            ApiManager.getInstance().getDownloadService(item).download(getDownloadPath(item))
                    .enqueue(new DownloadCallback(item, targetFile, mHandler));
        }
    }

    /**
     * Reports an impression for the campaign's id; the response is not used.
     */
    void reportImpression(Campaign campaign) {
        ApiManager.getInstance().getService().reportImpression(
                AdvertisingId.getAdvertisingTrackingId(),
                WudiAd.getPackageName(),
                String.valueOf(Utils.getAppVersionCode()),
                String.valueOf(WudiAdConfigs.SDK_VERSION_CODE),
                getCountry(),
                String.valueOf(campaign.getCampaign_id())
        ).enqueue(new SimpleCallback<>());
    }

    /**
     * Installed apps are sent as a JSON array of bundle ids and capped campaigns as a JSON array
     * of media ids; an empty or null list is sent as null.
     */
    void reportDislike(List<Campaign> installedList, List<Campaign> maxOfNumberList){
        String installJson = null;
        if(installedList != null && installedList.size() > 0){
            List<String> bundleIds = new ArrayList<>();
            for (Campaign c : installedList) {
                bundleIds.add(c.getBundle_id());
            }
            JSONArray installedArray = new JSONArray(bundleIds);
            installJson = installedArray.toString();
        }

        String maxNumberJson = null;
        if(maxOfNumberList != null && maxOfNumberList.size() > 0){
            List<String> mediaIds = new ArrayList<>();
            for (Campaign c : maxOfNumberList) {
                // Campaigns with no media add nothing, so the media-id array can be shorter than
                // the list.
                if(c.getMedia() != null){
                    mediaIds.add(String.valueOf(c.getMedia().getMedia_id()));
                }
            }
            JSONArray maxOfNumberArray = new JSONArray(mediaIds);
            maxNumberJson = maxOfNumberArray.toString();
        }

        Log.d(TAG, "installedJson="+installJson+"  maxJson="+maxNumberJson);

        ApiManager.getInstance().getService().reportDislike(
                AdvertisingId.getAdvertisingTrackingId(),
                WudiAd.getPackageName(),
                String.valueOf(Utils.getAppVersionCode()),
                String.valueOf(WudiAdConfigs.SDK_VERSION_CODE),
                getCountry(),
                installJson,
                maxNumberJson
        ).enqueue(new SimpleCallback<>());
    }

    /**
     * Sends one key-value pair together with the usual app and device fields; the trailing
     * argument is always an empty string.
     */
    void log(String key, String value) {
        ApiManager.getInstance().getService().log(
                AdvertisingId.getAdvertisingTrackingId(),
                WudiAd.getPackageName(),
                String.valueOf(Utils.getAppVersionCode()),
                String.valueOf(WudiAdConfigs.SDK_VERSION_CODE),
                getCountry(),
                key,
                value,
                ""
        ).enqueue(new SimpleCallback<>());
    }

    private void getCachedMedia() {
        Utils.dbRun(new Runnable() {
            @Override
            public void run() {
                new Select().from(Media.class).execute();
            }
        });
    }

    private void preloadImage(Campaign campaign) {
        Context context = WudiAd.getContext();
        if (context != null && campaign != null && campaign.getMedia() != null) {
            // Asks Glide to load the end card and the icon as the player starts; nothing happens
            // if the context, campaign or media is null.
            Glide.with(context).load(campaign.getMedia().getEnd_card()).into(new PreloadResource(campaign.getMedia().getEnd_card()));
            Glide.with(context).load(campaign.getMedia().getIcon()).into(new PreloadResource(campaign.getMedia().getIcon()));
        }
    }

    /**
     * Writes the download to the temp file, then either deletes it after a failed check or renames
     * it to the final name that canPlay looks for.
     */
    static class DownloadCallback implements Callback<ResponseBody> {

        final DownloadItem mItem;
        final File mTargetFile;
        final Handler mHandler;

        DownloadCallback(DownloadItem item, File targetFile, Handler handler) {
            mItem = item;
            mTargetFile = targetFile;
            mHandler = handler;
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            ResponseBody body = response.body();
            if (body != null) {
                Utils.writeResponseBodyToFile(body, mTargetFile, mItem);
                // Verification runs only for items that ask for it; a failed check deletes the
                // partial file and saves the item as not downloaded.
                if (mItem.isVerify() && !mItem.verify(mTargetFile)) {
                    mTargetFile.delete();
                    mItem.setSuccess(false);
                    mItem.setStoragePath(null);
                    mItem.updateSave();
                    mHandler.sendMessage(Message.obtain(mHandler, MSG_DOWNLOAD_FAILED,
                            new IllegalStateException("DownloadItem verify is failure")));
                } else {
                    mItem.setSuccess(true);
                    String name = getStorageName(mItem);
                    File file = new File(mTargetFile.getParent(), name);
                    // The rename stays in the same directory, so the final file is exactly the one
                    // getStorageName gives and canPlay checks.
                    mTargetFile.renameTo(file);
                    mItem.setStoragePath(file.getAbsolutePath());
                    mItem.updateSave();
                    mHandler.sendMessage(Message.obtain(mHandler, MSG_DOWNLOAD_SUCCESS, mItem));
                }
            } else {
                mHandler.sendMessage(Message.obtain(mHandler, MSG_DOWNLOAD_FAILED,
                        new IllegalStateException("ResponseBody is null")));
            }
            // Sent after the success or failure message on the same handler, so the in-flight
            // entry is removed only after that result is handled.
            mHandler.sendMessage(Message.obtain(mHandler, MSG_DOWNLOAD_FINISHED, mItem));
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            // On transport failure the item is left as is, apart from leaving the in-flight map,
            // so the next list refresh can try it again.
            mHandler.sendMessage(Message.obtain(mHandler, MSG_DOWNLOAD_FAILED, t));
            mHandler.sendMessage(Message.obtain(mHandler, MSG_DOWNLOAD_FINISHED, mItem));
        }
    }

    private static String getDownloadPath(DownloadItem item) {
        String url = item.myUrl();
        // Takes the text after the last slash, for example clip.mp4 from a URL ending in
        // /videos/clip.mp4; with no slash, the whole URL is returned.
        return url.substring(url.lastIndexOf("/") + 1);
    }

    private static String getTempStorageName(DownloadItem item) {
        // Same base name as getStorageName plus .tmp, so a partial and a finished file for one URL
        // sit side by side in the cache directory.
        return String.format(TEMP_VIDEO_SUFFIX, Utils.getStringMD5(item.myUrl()));
    }

    private static String getStorageName(DownloadItem item) {
        // The name depends only on the URL, so campaigns sharing a video URL share one cached
        // file, and the file is found again after a restart.
        return Utils.getStringMD5(item.myUrl());
    }

    /**
     * The instance is created once, when Holder is first used inside getInstance, through the
     * JVM's class initialization.
     */
    private static final class Holder {
        private static final RewardedVideoManager sInstance = new RewardedVideoManager();
    }
}
