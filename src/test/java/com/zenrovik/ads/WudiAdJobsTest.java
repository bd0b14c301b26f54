/*
 * Robolectric tests that drive the ad SDK end to end against AdHost's local ad server:
 * initialization, list merging and downloads, eCPM storage and bidding, the daily cap, playback
 * and end card, error logs, click reports, listener fan-out and debug logging. setUp boots a fresh
 * server and adds one recording listener, and tearDown removes it, since the SDK's manager lives
 * across tests. Waits use until, which polls in real time, because downloads and server replies do
 * not run on the main looper.
 */
package com.zenrovik.ads;

import static com.zenrovik.ads.AdHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import adserver.AdServer;

import com.activeandroid.query.Select;
import com.zenrovik.ads.internal.Utils;
import com.zenrovik.ads.internal.core.AdvertisingId;
import com.zenrovik.ads.internal.core.PlayerActivity;
import com.zenrovik.ads.internal.model.Media;
import com.zenrovik.ads.internal.model.PlayRecord;

import java.io.File;

import org.cocos2dx.lua.LuaAndroidTools;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WudiAdJobsTest {
    private AdServer server;
    private Rec rec;

    @Before
    public void setUp() throws Exception {
        server = boot();
        rec = listen();
    }

    @After
    public void tearDown() {
        done();
    }

    private void initAndLoad(int videos) {
        LuaAndroidTools.initWudiAds();
        // rec counts every callback, not only load successes, so videos is the total to wait for;
        // later calls in one test pass the running total.
        until(() -> rec.toString().length() >= videos);
    }

    private View view(PlayerActivity a, int id) {
        return a.findViewById(id);
    }

    /** Live threads of java.util.concurrent pools, such as the download callbacks' executor. */
    private static long poolThreads() {
        // Executors' default thread factory names threads pool-N-thread-M, so this counts such
        // threads across the whole process, not only the SDK's.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    private String playing() {
        return ((TextView) view(player().get(), R.id.tv_title)).getText().toString();
    }

    @Test
    public void initKeepsIdOpensDbAndRequestsList() {
        LuaAndroidTools.initWudiAds();
        until(() -> server.requests("/api/reward_video/list").size() == 1);
        String id = AdvertisingId.getAdvertisingTrackingId();
        // The generated id has the wudi_ prefix, is kept under advertising_id and is sent as the
        // idfa parameter of the list request.
        assertTrue(id.startsWith("wudi_"));
        assertEquals(id, prefs().getString("advertising_id", null));
        assertEquals(id, server.requests("/api/reward_video/list").get(0).params.get("idfa"));
        assertTrue(app().getDatabasePath("Application.db").exists());
        boolean[] onMain = {false};
        // A second init of an already set-up SDK still calls its listener, and on the main looper.
        WudiAd.init(app(), () -> onMain[0] = Looper.myLooper() == Looper.getMainLooper());
        until(() -> onMain[0]);
    }

    @Test
    public void listMergesStoredMediaAndDownloadsEachVideo() {
        // Media 301 is stored first with play count 5 and title old; after the load its count
        // survives while the title takes the server's value, and 302 arrives as a second row.
        Media stored = newMedia(301);
        stored.setPlay_count(5);
        stored.setTitle("old");
        stored.save();
        initAndLoad(2);
        assertEquals(2, new Select().from(Media.class).execute().size());
        assertEquals(5, media(301).getPlay_count());
        assertEquals("Puzzle Quest", media(301).getTitle());
        File dir = new File(app().getCacheDir(), "wudi_ad");
        // Each video is saved once under cache/wudi_ad, named by the MD5 of its URL, with 3000
        // bytes for 301 and 3200 for 302.
        assertEquals(2, dir.list().length);
        for (long id : new long[]{301, 302}) {
            Media m = media(id);
            assertTrue(m.isSuccess());
            assertEquals(new File(dir, Utils.getStringMD5(m.getUrl())).getPath(), m.getStoragePath());
            assertEquals(id == 301 ? 3000 : 3200, new File(m.getStoragePath()).length());
        }
        // With the files deleted, a second init downloads again and brings the callback total to 4
        // without adding pool threads.
        long threads = poolThreads();
        for (File f : dir.listFiles()) assertTrue(f.delete());
        WudiAd.init(app());
        until(() -> rec.toString().length() >= 4);
        assertTrue(poolThreads() <= threads);
    }

    @Test
    public void ecpmFetchedStoredAndAnsweredPerNetwork() throws Exception {
        // The server reports this time, and the stored JSON must carry it as fetch_time.
        server.setTime(1_700_000_000L);
        LuaAndroidTools.initWudiAds();
        // Polled because the eCPM arrives asynchronously; an id outside the list answers -1.
        until(() -> WudiRewardedVideos.getNetworkEcpm("rv_unit_high") == 20.0);
        assertEquals(5.0, WudiRewardedVideos.getNetworkEcpm("rv_unit_low"), 0);
        assertEquals(-1.0, WudiRewardedVideos.getNetworkEcpm("other"), 0);
        until(() -> prefs().contains("ecpm_list"));
        JSONObject stored = new JSONObject(prefs().getString("ecpm_list", null));
        assertEquals(1_700_000_000L, stored.getLong("fetch_time"));
        assertEquals(10.0, stored.getDouble("refer_value"), 0);
    }

    @Test
    public void showStartsPlayerWithCampaignUnderDailyCapOnce() {
        Media capped = newMedia(301);
        // 30000 plays today with a view just now put media 301 past the daily cap, so with only
        // that campaign nothing is available and no player starts, though a load success was still
        // reported.
        capped.setToday_play_count(30000);
        capped.setLast_view_time(System.currentTimeMillis());
        capped.save();
        server.setVideos(one("icon.png"));
        initAndLoad(1);
        assertFalse(WudiRewardedVideos.hasRewardedVideo());
        WudiRewardedVideos.showRewardedVideo();
        assertNull(player());
        // Null restores the server's default list; the running total then reaches 3 and a campaign
        // under the cap plays, while a second show during playback starts nothing.
        server.setVideos(null);
        initAndLoad(3);
        assertTrue(WudiRewardedVideos.hasRewardedVideo());
        WudiRewardedVideos.showRewardedVideo();
        assertEquals("Speed Racer", playing());
        WudiRewardedVideos.showRewardedVideo();
        assertNull(player());
    }

    @Test
    public void biddingAgainstReferenceAndCampaignEcpm() {
        // Reference value 20 and one network n worth 1.
        server.setEcpm("{\"refer_value\":20,\"list\":[{\"network_id\":\"n\",\"worth\":1}]}");
        initAndLoad(2);
        until(() -> WudiRewardedVideos.getNetworkEcpm("n") == 1.0);
        assertTrue(WudiRewardedVideos.hasRewardedVideo());
        // At a bid of 20 hasRewardedVideo is false and show opens nothing; at 12.5 it is true and
        // Speed Racer plays.
        assertFalse(WudiRewardedVideos.hasRewardedVideo(20));
        WudiRewardedVideos.showRewardedVideo(20);
        assertNull(player());
        assertTrue(WudiRewardedVideos.hasRewardedVideo(12.5));
        WudiRewardedVideos.showRewardedVideo(12.5);
        assertEquals("Speed Racer", playing());
    }

    @Test
    public void playerPlaysToEndCardAndCountsThePlay() {
        server.setVideos(one("clip1.mp4"));
        initAndLoad(1);
        WudiRewardedVideos.showRewardedVideo();
        ActivityController<PlayerActivity> c = player();
        PlayerActivity a = c.get();
        View volume = view(a, R.id.img_volume), close = view(a, R.id.img_close), bottom = view(a, R.id.frame_bottom);
        ProgressBar progress = (ProgressBar) view(a, R.id.my_progress);
        idle(1000);
        // After a second of looper time the progress bar's maximum is 3000 for this clip and
        // playback has advanced.
        assertEquals(3000, progress.getMax());
        assertTrue(progress.getProgress() > 0);
        volume.performClick();
        assertTrue(volume.isSelected());
        volume.performClick();
        assertFalse(volume.isSelected());
        // A tap on the frame slides the bottom bar up, so its y must drop below the hidden
        // position within 500 ms.
        float hidden = bottom.getY();
        view(a, R.id.frame).performClick();
        idle(500);
        assertTrue(bottom.getY() < hidden);
        // Back is ignored while the close button is hidden, and the button shows after another 700
        // ms.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertNotEquals(View.VISIBLE, close.getVisibility());
        idle(700);
        assertEquals(View.VISIBLE, close.getVisibility());
        // Clearing the server's log here means the two requests awaited below are those sent when
        // the play ends: a new list request and the impression report.
        server.clear();
        idle(1200);
        assertEquals(View.VISIBLE, view(a, R.id.img_main).getVisibility());
        assertEquals(View.VISIBLE, view(a, R.id.btn_media).getVisibility());
        assertEquals(View.GONE, view(a, R.id.player_view).getVisibility());
        until(() -> media(301).getPlay_count() == 1 && server.requests().size() == 2);
        assertEquals(1, media(301).getToday_play_count());
        assertEquals(301, new Select().from(PlayRecord.class).executeSingle().getMedia_id());
        assertEquals("US", server.requests("/api/reward_video/list").get(0).params.get("country"));
        assertEquals("1001", server.requests("/api/reward_video/report/impression").get(0).params.get("sub_task_id"));
        back(c);
        assertTrue(a.isDestroyed());
    }

    @Test
    public void missingVideoFileEndsPlaybackAndLogsPlayerError() {
        server.setVideos(one("clip1.mp4"));
        initAndLoad(1);
        assertTrue(WudiRewardedVideos.hasRewardedVideo());
        // Deleting the cached files after the load makes the player open a file that is gone.
        for (File f : new File(app().getCacheDir(), "wudi_ad").listFiles()) assertTrue(f.delete());
        WudiRewardedVideos.showRewardedVideo();
        PlayerActivity a = player().get();
        idle(100);
        assertEquals(View.VISIBLE, view(a, R.id.img_main).getVisibility());
        assertEquals(View.VISIBLE, view(a, R.id.img_close).getVisibility());
        // The failure is reported once to /api/log as PlayerError, with the exception's name in
        // msg1.
        until(() -> server.requests("/api/log").size() == 1);
        AdServer.Request log = server.requests("/api/log").get(0);
        assertEquals("PlayerError", log.params.get("event"));
        assertTrue(log.params.get("msg1").contains("FileNotFoundException"));
    }

    @Test
    public void adButtonOpensJumpUrlAndReportsClick() {
        server.setVideos(one("icon.png"));
        initAndLoad(1);
        WudiRewardedVideos.showRewardedVideo();
        PlayerActivity a = player().get();
        idle(200);
        // LSL is a load success, playback start, then a second load success.
        until(() -> rec.toString().equals("LSL"));
        view(a, R.id.btn_media).performClick();
        // The click opens an ACTION_VIEW intent to the server's jump path with the device id,
        // package name, app version 1, SDK version 4, country and sub task id, and adds C to the
        // record.
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        Uri u = open.getData();
        assertEquals("/api/app_store/jump", u.getPath());
        assertEquals(AdvertisingId.getAdvertisingTrackingId(), u.getQueryParameter("idfa"));
        assertEquals(app().getPackageName(), u.getQueryParameter("bundle_id"));
        assertEquals("1", u.getQueryParameter("app_version"));
        assertEquals("4", u.getQueryParameter("sdk_version"));
        assertEquals("US", u.getQueryParameter("country"));
        assertEquals("1001", u.getQueryParameter("sub_task_id"));
        assertEquals("LSLC", rec.toString());
    }

    @Test
    public void callbacksReachEachAddedListenerOnly() {
        Rec second = listen(), removed = listen();
        // removed is taken off before the load, so it must record nothing while the other two both
        // see LSLX.
        WudiAd.getRewardedVideo().removeRewardedVideoListener(removed);
        server.setVideos(one("icon.png"));
        initAndLoad(1);
        WudiRewardedVideos.showRewardedVideo();
        ActivityController<PlayerActivity> c = player();
        idle(200);
        until(() -> second.toString().equals("LSL"));
        back(c);
        assertEquals("LSLX", rec.toString());
        assertEquals("LSLX", second.toString());
        assertEquals("", removed.toString());
    }

    @Test
    public void debugPackageNameAndMediaProvider() {
        for (boolean debug : new boolean[]{true, false}) {
            WudiAd.setDebug(debug);
            ShadowLog.clear();
            // Run with debug on, then off; RewardedVideoManager's log tag must have entries only
            // in the first pass.
            WudiRewardedVideos.hasRewardedVideo(1.0);
            assertEquals(debug, !ShadowLog.getLogsForTag("RewardedVideoManager").isEmpty());
        }
        assertEquals(app().getPackageName(), WudiAd.getPackageName());
        initAndLoad(2);
        try (Cursor c = app().getContentResolver().query(
                Uri.parse("content://" + app().getPackageName() + "/media"), null, "success = 1", null, null)) {
            assertEquals(2, c.getCount());
        }
    }
}
