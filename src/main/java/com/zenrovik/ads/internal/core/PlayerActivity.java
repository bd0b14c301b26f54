/*
 * Plays a rewarded video ad with ExoPlayer from the media's storage path, then swaps to an end
 * card showing the campaign's image, icon, title, description and action button. A campaign must
 * be handed in through the static setter before the activity starts; onCreate finishes at once if
 * it or its media is missing, and onDestroy clears it. Player callbacks drive a self-rescheduling
 * progress update that reveals the close control near the end of the video. Completion and
 * playback errors both run one completion path, which records a play, reports an impression and
 * asks the manager for the next video.
 */
package com.zenrovik.ads.internal.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.zenrovik.ads.R;
import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.WudiAdConfigs;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.Utils;
import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.model.PlayRecord;

import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;

import org.json.JSONObject;

public class PlayerActivity extends Activity implements View.OnClickListener, Player.EventListener {
    private static final String TAG = "PlayerActivity";

    /**
     * Lower bound for the delay between progress refreshes; together with MAX_UPDATE_INTERVAL_MS
     * it keeps each rescheduled update between 200 and 1000 ms apart.
     */
    public static final int DEFAULT_TIME_BAR_MIN_UPDATE_INTERVAL_MS = 200;
    private static final long MAX_UPDATE_INTERVAL_MS = 1000;

    private SimpleExoPlayer player;
    /**
     * True between onResume and onPause; read when the player reaches STATE_READY so that a player
     * which becomes ready while the activity is paused does not start playing.
     */
    private boolean resume = true;

    private PlayerView playerView;
    private ProgressBar my_progress;
    private ImageView img_close;

    private ImageView img_play, img_volume;
    private FrameLayout frame, frame_bottom;

    private ImageView img_main, img_icon;
    private TextView tv_title, tv_desc, btn_media;

    /**
     * Static so the launcher can supply the campaign before this activity exists; it holds one
     * campaign at a time and is reset to null in onDestroy.
     */
    private static Campaign mCampaign;

    /**
     * Tracks the bottom panel's current target position for tap toggling; it starts false to match
     * the panel being placed just below the parent after first layout.
     */
    private boolean bottomShowing = false;

    static void setCampaign(Campaign campaign) {
        mCampaign = campaign;
    }

    /**
     * A null result makes prepare build the extractor-based source instead of the progressive one.
     */
    private static Class getProgressiveMediaSourceClass() {
        try {
            return Class.forName("com.google.android.exoplayer2.source.ProgressiveMediaSource");
        } catch (Throwable e) {
            Log.printStackTrace(e);
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later step reads the campaign's media, so without it there is nothing to show.
        if (mCampaign == null || mCampaign.getMedia() == null) {
            finish();
            return;
        }

        setContentView(R.layout.wudi_activity_plyer);

        initUi();
        prepare();

        // Dispatched only after the UI and the player are set up, so listeners hear "started" once
        // playback is prepared.
        RewardedVideoManager.getInstance().dispatchRewardedVideoStarted();
    }

    private void initUi() {
        img_close = findViewById(R.id.img_close);
        img_close.setVisibility(View.GONE);
        img_close.setOnClickListener(this);

        img_play = findViewById(R.id.img_play);
        img_play.setVisibility(View.VISIBLE);

        img_volume = findViewById(R.id.img_volume);
        img_volume.setVisibility(View.GONE);
        img_volume.setOnClickListener(this);

        my_progress = findViewById(R.id.my_progress);
        my_progress.setVisibility(View.GONE);

        frame = findViewById(R.id.frame);
        frame_bottom = findViewById(R.id.frame_bottom);

        frame.setOnClickListener(this);

        img_main = findViewById(R.id.img_main);
        Glide.with(this).load(mCampaign.getMedia().getEnd_card()).into(img_main);

        img_icon = findViewById(R.id.img_icon);
        Glide.with(this).load(mCampaign.getMedia().getIcon()).into(img_icon);
        tv_title = findViewById(R.id.tv_title);
        tv_title.setText(mCampaign.getMedia().getTitle());
        tv_desc = findViewById(R.id.tv_desc);
        tv_desc.setText(mCampaign.getMedia().getDescription());
        btn_media = findViewById(R.id.btn_media);
        btn_media.setText(mCampaign.getMedia().getButton_text());
        btn_media.setOnClickListener(this);

        // Measured heights are zero before the first layout pass, so positioning the bottom panel
        // waits for this callback; the listener removes itself first so it runs only once.
        frame_bottom.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        frame_bottom.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        frame_bottom.setVisibility(View.VISIBLE);
                        // Places the panel's top at the parent's bottom edge, off screen, with no
                        // animation.
                        switchBottom(false, false);
                    }
                });
    }

    /**
     * Moves the bottom panel vertically inside its parent. Shown puts its top at parentHeight -
     * height so its bottom meets the parent's bottom; hidden puts its top at parentHeight.
     * Example: parent 1920 px and panel 400 px give y = 1520 shown and 1920 hidden. Cancelling
     * first makes a quick second tap replace a running animation rather than queue behind it.
     */
    private void switchBottom(boolean show, boolean anim) {
        int parentHeight = ((View)frame_bottom.getParent()).getMeasuredHeight();
        int height = frame_bottom.getMeasuredHeight();
        if (anim) {
            ViewPropertyAnimator animator = frame_bottom.animate();
            animator.cancel();
            animator.y(show ? parentHeight - height : parentHeight);
            animator.start();
        }
        else {
            frame_bottom.setY(show ? parentHeight - height : parentHeight);
        }
    }

    private void prepare() {
        player = ExoPlayerFactory.newSimpleInstance(this);
        playerView = findViewById(R.id.player_view);
        playerView.setPlayer(player);

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "wudi"));
        MediaSource source;
        if (getProgressiveMediaSourceClass() != null) { // ProgressiveMediaSource 不可用时回退到 ExtractorMediaSource
            source = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(mCampaign.getMedia().getStoragePath()));
        } else {
            source = new ExtractorMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(mCampaign.getMedia().getStoragePath()));
        }

        // The listener is attached before prepare so the first state and timeline changes reach
        // this activity.
        player.addListener(this);
        player.prepare(source);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        updateProgress();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Buffering and idle show the play overlay; ready hides it and resumes the progress loop;
        // ended shows it again and switches to the end card.
        switch (playbackState) {
            case Player.STATE_BUFFERING:
            case Player.STATE_IDLE:
                img_play.setVisibility(View.VISIBLE);
                break;
            case Player.STATE_READY:
                img_play.setVisibility(View.GONE);
                updateProgress();
                // Resumes playback only while the activity is in the foreground.
                if (resume) {
                    player.setPlayWhenReady(true);
                }
                break;
            case Player.STATE_ENDED:
                img_play.setVisibility(View.VISIBLE);
                updateProgress();
                onAdvertisingCompleted();
                break;
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        updateProgress();
    }

    @Override
    public void onPlayerError(final ExoPlaybackException error) {
        // An error runs the completion path as well, so the user still gets the end card and the
        // close control, and the play is counted; the error type and stack trace are then logged
        // inside safeRun.
        onAdvertisingCompleted();

        Utils.safeRun(new Runnable() {
            @Override
            public void run() {
                Map<String, String> args = new HashMap<>();
                args.put("type", String.valueOf(error.type));
                args.put("error", Utils.printStackTrace(error));
                RewardedVideoManager.getInstance().log("PlayerError", new JSONObject(args).toString());
            }
        });
    }

    // progress
    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Reads duration and position, converts unset times to 0 and clamps position to duration
     * before filling the bar. The first call also captures the player's volume for later unmuting
     * and shows the volume button. While playing, it reschedules itself to land near the next
     * whole second of media time: position 3400 ms at speed 1 gives 1000 - 400 = 600 ms; at speed
     * 2, 300 ms; at speed 4, 150 ms, which is raised to the 200 ms minimum.
     */
    private void updateProgress() {
        my_progress.setVisibility(View.VISIBLE);

        long duration = player.getDuration();
        long position = player.getCurrentPosition();

        int duration_int_ms = getTimeFromExoTime(duration);
        int position_int_ms = getTimeFromExoTime(position);

        position_int_ms = Math.min(position_int_ms, duration_int_ms);

        // The close control appears once 1000 ms or less remain, for example duration 15000 and
        // position 14200 leave 800 ms.
        if (duration_int_ms > 0 && position_int_ms > 0 && (duration_int_ms - position_int_ms) <= 1000) {
            img_close.setVisibility(View.VISIBLE);
        }

        if (img_volume.getVisibility() == View.GONE) {
            volume = player.getVolume();
            img_volume.setVisibility(View.VISIBLE);
        }

        my_progress.setMax(duration_int_ms);
        my_progress.setProgress(position_int_ms);

        // Clearing any pending tick first keeps at most one update queued.
        my_progress.removeCallbacks(updateProgressAction);

        // Rescheduling stops once position reaches duration, unless the duration is still unknown
        // (0).
        if (duration_int_ms != position_int_ms || duration_int_ms == 0) {
            int playbackState = player == null ? Player.STATE_IDLE : player.getPlaybackState();
            if (playbackState == Player.STATE_READY && player.getPlayWhenReady()) {
                long mediaTimeDelayMs = MAX_UPDATE_INTERVAL_MS - (position % MAX_UPDATE_INTERVAL_MS);
                mediaTimeDelayMs = Math.min(mediaTimeDelayMs, MAX_UPDATE_INTERVAL_MS);
                float playbackSpeed = player.getPlaybackParameters().speed;
                long delayMs = MAX_UPDATE_INTERVAL_MS;
                if (playbackSpeed > 0) {
                    delayMs = (long)(mediaTimeDelayMs / playbackSpeed);
                }
                delayMs = Util.constrainValue(
                        delayMs,
                        DEFAULT_TIME_BAR_MIN_UPDATE_INTERVAL_MS,
                        MAX_UPDATE_INTERVAL_MS);
                my_progress.postDelayed(updateProgressAction, delayMs);
            } else if (playbackState != Player.STATE_ENDED && playbackState != Player.STATE_IDLE) {
                my_progress.postDelayed(updateProgressAction, MAX_UPDATE_INTERVAL_MS);
            }
        }
    }

    /**
     * C.TIME_UNSET and Long.MIN_VALUE both mean "no time known" and become 0, so the progress bar
     * never receives those sentinel values.
     */
    private int getTimeFromExoTime(long time) {
        if (time == C.TIME_UNSET || time == Long.MIN_VALUE) {
            return 0;
        }
        return (int) time;
    }

    /**
     * Hides the video and stops progress updates, then shows the end image, button and close
     * control. Removing the frame's click listener keeps the panel from being toggled away after
     * it slides in.
     */
    private void onAdvertisingCompleted() {
        img_main.setVisibility(View.VISIBLE);
        btn_media.setVisibility(View.VISIBLE);
        playerView.setVisibility(View.GONE);
        my_progress.removeCallbacks(updateProgressAction);
        my_progress.setVisibility(View.GONE);

        frame.setOnClickListener(null);
        switchBottom(true, true);
        btn_media.setOnClickListener(this);

        img_close.setVisibility(View.VISIBLE);

        // 增加1次播放计数
        Utils.dbRun(new Runnable() {
            @Override
            public void run() {
                // Runs through dbRun: increments the media's play count and saves a PlayRecord
                // holding its media id.
                mCampaign.getMedia().increasePlayCount();

                PlayRecord record = new PlayRecord();
                record.setMedia_id(mCampaign.getMedia().getMedia_id());
                record.save();
            }
        });

        // 完成播放
        RewardedVideoManager.getInstance().reportImpression(mCampaign);

        // 检查后续素材
        RewardedVideoManager.getInstance().getRewardedVideo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resume = true;
        // After completion or an error the end card shows and the progress bar stays hidden.
        if (playerView.getVisibility() != View.GONE) {
            // Skipped after completion or error, which would otherwise show the progress bar again
            // over the end card.
            updateProgress();
        }
        // An ended video is not restarted when the activity returns to the foreground.
        if(player != null && player.getPlaybackState() != Player.STATE_ENDED) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing resume and the pending tick stops playback and progress updates while the
        // activity is in the background.
        resume = false;
        my_progress.removeCallbacks(updateProgressAction);
        if(player != null && player.getPlaybackState() != Player.STATE_ENDED) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until the close control is visible; tapping that control also comes
        // through here.
        if (img_close.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the player and the pending tick, tells the manager the ad closed, then clears
        // the campaign so a later launch without a new setCampaign finishes at once.
        if (player != null) {
            player.release();
        }
        if (my_progress != null) {
            my_progress.removeCallbacks(updateProgressAction);
        }
        RewardedVideoManager.getInstance().dispatchRewardedVideoClosed();
        setCampaign(null);
        super.onDestroy();
    }

    // listener
    private float volume = 0.5f;

    @Override
    public void onClick(View v) {
        if (v == img_close) {
            onBackPressed();
        }
        else if (v == img_volume) {
            // The selected state means muted. Unmuting restores the volume captured on the first
            // progress update, or 0.5 if none was captured.
            boolean mute = img_volume.isSelected();
            if (!mute) {
                player.setVolume(0);
            }
            else {
                player.setVolume(volume);
            }
            img_volume.setSelected(!mute);
        }
        else if (v == frame) {
            // Each tap on the video area flips the bottom panel between shown and hidden with
            // animation.
            bottomShowing = !bottomShowing;

            switchBottom(bottomShowing, true);
        }
        else if (v == btn_media) {
            onClickMedia();
        }
    }

    /**
     * Builds the jump URL with the advertising id, package name, app version, SDK version, country
     * and campaign id as query parameters, then opens it with ACTION_VIEW. A failure to start the
     * activity, such as no app handling the URL, is only logged.
     */
    private void onClickMedia() {
        java.net.URI uri = HttpUrl.parse("http://api-host.example/api/")
                .newBuilder()
                .addPathSegments("app_store/jump")
                .addQueryParameter("idfa", AdvertisingId.getAdvertisingTrackingId())
                .addQueryParameter("bundle_id", WudiAd.getPackageName())
                .addQueryParameter("app_version", String.valueOf(Utils.getAppVersionCode()))
                .addQueryParameter("sdk_version", String.valueOf(WudiAdConfigs.SDK_VERSION_CODE))
                .addQueryParameter("country", RewardedVideoManager.getInstance().getCountry())
                .addQueryParameter("sub_task_id", String.valueOf(mCampaign.getCampaign_id()))
                .build().uri();
        String url = uri.toString();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (Exception e) {
            Log.printStackTrace(e);
        }

        // Reported as a click whether or not the activity started.
        RewardedVideoManager.getInstance().dispatchRewardedVideoClicked();
    }
}
