/*
 * Robolectric tests for the rewarded-video core, run against the local AdServer stub through the
 * AdHost helpers. Each test boots the stub, seeds state such as installed packages, stored Media
 * rows, preferences or partial download files, then starts the client with
 * LuaAndroidTools.initWudiAds or WudiAd.init. It then checks the stub's request log, stored models
 * or files on disk. Timing checks pair an idle just short of a delay with a short further idle, so
 * the next request is pinned to a window. tearDown calls done after every test.
 */
package com.zenrovik.ads.internal.core;

import static android.os.Looper.getMainLooper;
import static com.zenrovik.ads.AdHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Handler;

import adserver.AdServer;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.WudiRewardedVideos;
import com.zenrovik.ads.internal.Utils;
import com.zenrovik.ads.internal.model.Media;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.cocos2dx.lua.LuaAndroidTools;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoRulesTest {
    /**
     * Path of the list endpoint; the timing assertions count requests to it.
     */
    private static final String LIST = "/api/reward_video/list";
    /**
     * Base clock value for the eCPM test, in seconds: T + 7199 is one second under two hours and T
     * + 7200 is exactly two hours.
     */
    private static final long T = 1_700_000_000L;

    @After
    public void tearDown() {
        done();
    }

    /**
     * Used inside until() to poll until the stub has logged a given number of requests on one
     * path.
     */
    private static int count(AdServer s, String path) {
        return s.requests(path).size();
    }

    /** Waits for the client to schedule its next list request. */
    private static void answered() throws Exception {
        // The handler is read by reflection because the field is private. Waiting for the pending
        // message means later idle() durations are measured from when the delay was posted, not
        // from when the response arrived.
        Field f = RewardedVideoManager.class.getDeclaredField("mHandler");
        f.setAccessible(true);
        Handler h = (Handler) f.get(RewardedVideoManager.getInstance());
        until(() -> h.hasMessages(594180));
    }

    @Test
    public void installedAndPlayCappedCampaignsAreReportedNotCachedAndListAskedAgainIn8s() throws Exception {
        // Two reasons to skip caching are set up: an installed package that the server's campaign
        // points at, and media 302 whose play count is far over any cap.
        AdServer server = boot();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.puzzlequest";
        shadowOf(app().getPackageManager()).installPackage(installed);
        Media capped = newMedia(302);
        capped.setPlay_count(100000);
        capped.save();
        LuaAndroidTools.initWudiAds();
        // Init must report both through the dislike endpoint exactly once before anything else is
        // asserted.
        until(() -> count(server, "/api/reward_video/dislike") == 1);
        AdServer.Request dislike = server.requests("/api/reward_video/dislike").get(0);
        // Both parameters arrive as JSON array strings, and the media id is sent as a string.
        assertEquals("[\"com.example.puzzlequest\"]", dislike.params.get("installed"));
        assertEquals("[\"302\"]", dislike.params.get("impression_to_max"));
        answered();
        // At 7.5 s no second list request has been made, and by 8.5 s one has, which pins the
        // retry to between those two times.
        idle(7500);
        assertEquals(1, count(server, LIST));
        idle(1000);
        until(() -> count(server, LIST) == 2);
        // No /media/ request was made, so neither campaign was downloaded.
        assertTrue(server.requests().stream().noneMatch(r -> r.path.startsWith("/media/")));
    }

    @Test
    public void listAskedAgain8sAfterAnErrorAnd2minAfterAnEmptyList() throws Exception {
        AdServer server = boot();
        // The first list call fails with a server error, which should give the short 8-second
        // retry.
        server.setStatus(LIST, 500);
        LuaAndroidTools.initWudiAds();
        until(() -> count(server, LIST) == 1);
        answered();
        idle(7500);
        assertEquals(1, count(server, LIST));
        server.setStatus(LIST, 0);
        // The second list response is an empty array, which moves the next retry out to two
        // minutes.
        server.setVideos("[]");
        idle(1000);
        until(() -> count(server, LIST) == 2);
        answered();
        // After 118 s the count is still 2, and after 2 s more (120 s in total) a third list
        // request arrives.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(118));
        sleep(300);
        assertEquals(2, count(server, LIST));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        until(() -> count(server, LIST) == 3);
    }

    @Test
    public void storedEcpmReloadedAtInitAndRefetchedOnceTwoHoursOld() throws Exception {
        AdServer server = boot();
        // The stored eCPM was fetched at T and lists network "n" at worth 3.
        prefs().edit().putString("ecpm_list", "{\"refer_value\":10,\"fetch_time\":" + T
                + ",\"list\":[{\"network_id\":\"n\",\"worth\":3}]}").commit();
        // 7199 seconds old is still fresh, so init loads the stored list and must not call the
        // eCPM endpoint.
        server.setTime(T + 7199);
        LuaAndroidTools.initWudiAds();
        assertEquals(3.0, WudiRewardedVideos.getNetworkEcpm("n"), 0);
        // Two media downloads mark that init has finished its list work, so a missing eCPM request
        // at this point is meaningful.
        until(() -> server.requests().stream().filter(r -> r.path.startsWith("/media/")).count() == 2);
        assertEquals(0, count(server, "/api/reward_video/ecpm/list"));
        // At exactly 7200 seconds the stored list counts as stale, and a second init fetches a new
        // one.
        server.setTime(T + 7200);
        WudiAd.init(app());
        until(() -> WudiRewardedVideos.getNetworkEcpm("rv_unit_low") == 5.0);
        // The fresh list has no "n", so its eCPM reads -1.0 and the stored value is not merged in.
        assertEquals(-1.0, WudiRewardedVideos.getNetworkEcpm("n"), 0);
    }

    @Test
    public void downloadResumesFromSavedProgressAndDropsAFileThatFailsVerify() throws Exception {
        AdServer server = boot();
        // Cache files are named by the MD5 of the full media URL. Partial files carry a .tmp
        // suffix, and a finished file has none.
        File dir = new File(app().getCacheDir(), "wudi_ad");
        assertTrue(dir.mkdirs());
        byte[] clip1 = Files.readAllBytes(Paths.get("stubs/adserver/media/clip1.mp4"));
        String name1 = Utils.getStringMD5(server.baseUrl() + "media/clip1.mp4");
        String name2 = Utils.getStringMD5(server.baseUrl() + "media/clip2.mp4");
        // clip1's part file holds its real first 1000 bytes. clip2's holds 500 zero bytes while
        // its Media row still records 1000 bytes of progress.
        Files.write(new File(dir, name1 + ".tmp").toPath(), Arrays.copyOf(clip1, 1000));
        Files.write(new File(dir, name2 + ".tmp").toPath(), new byte[500]);
        for (long id : new long[]{301, 302}) {
            Media m = newMedia(id);
            m.setProgress(1000);
            m.save();
        }
        Rec rec = listen();
        LuaAndroidTools.initWudiAds();
        // The wait ends only when the listener record reads exactly "L" and clip2's bad part file
        // has been deleted.
        until(() -> rec.toString().equals("L") && !new File(dir, name2 + ".tmp").exists());
        // The resumed download asks only for bytes from the saved offset.
        assertEquals("bytes=1000-", server.requests("/media/clip1.mp4").get(0).range);
        assertArrayEquals(clip1, Files.readAllBytes(new File(dir, name1).toPath()));
        assertTrue(media(301).isSuccess());
        assertFalse(new File(dir, name2).exists());
        // After its part file is dropped, clip2 is fetched again: its full length of 3200 becomes
        // known, but it is not yet marked successful.
        until(() -> media(302).getContentLength() == 3200 && !media(302).isSuccess());
    }

    @Test
    public void dailyPlayCountStartsAgainOnANewDay() {
        Media m = newMedia(1);
        m.setPlay_count(7);
        m.setToday_play_count(5);
        // The last view is set to just before today's midnight, so the stored daily count of 5
        // belongs to yesterday.
        m.setLast_view_time(Utils.getTodayZeroTimestamp() - 1);
        // The getter reports 0 for a stale day without any write.
        assertEquals(0, m.getToday_play_count());
        m.increasePlayCount();
        assertEquals(1, m.getToday_play_count());
        m.increasePlayCount();
        // The values are read back through media(1), which shows that increasePlayCount saved
        // them. The total is 7 plus two plays, so 9.
        assertEquals(2, media(1).getToday_play_count());
        assertEquals(9, media(1).getPlay_count());
    }

    @Test
    public void advertisingIdFallsBackToStoredThenToNewKeptWudiId() throws Exception {
        boot();
        Field instance = AdvertisingId.class.getDeclaredField("instance");
        instance.setAccessible(true);
        prefs().edit().putString("advertising_id", "stored-id").commit();
        // Clearing the static instance lets each init() run again from scratch within one process.
        instance.set(null, null);
        AdvertisingId.init(app());
        assertEquals("stored-id", AdvertisingId.getAdvertisingTrackingId());
        prefs().edit().clear().commit();
        instance.set(null, null);
        // With the preferences cleared, no stored id exists, so a new id with the "wudi_" prefix
        // is generated.
        AdvertisingId.init(app());
        String id = AdvertisingId.getAdvertisingTrackingId();
        assertTrue(id.startsWith("wudi_"));
        instance.set(null, null);
        AdvertisingId.init(app());
        // A third init, without clearing, returns the same id, so the generated one was stored.
        assertEquals(id, AdvertisingId.getAdvertisingTrackingId());
    }
}
