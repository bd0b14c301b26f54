/*
 * End-to-end Robolectric tests for the game's Java bridge to Lua. Each test boots AppActivity
 * through Host, calls bridge methods by name with Host.lua, and checks the events sent to Lua
 * (Cocos2dxLuaRuntime.events) and the records of the stubbed SDKs: AppsFlyer, Firebase, Facebook,
 * MoPub, OneSignal and Tapjoy. setUp resets the AdServer stub and MoPub's no-fill switch and makes
 * a fresh Host before each test. Timers and retries move forward only through host.idle.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import adserver.AdServer;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mopub.common.MoPub;
import com.onesignal.OneSignal;
import com.tapjoy.TJPlacement;
import com.zenrovik.ads.WudiRewardedVideos;
import com.zenrovik.ads.internal.core.PlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxLuaRuntime;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * Created again for every test in setUp, so no activity or service carries over between tests.
     */
    private Host host;

    @Before
    public void setUp() {
        AdServer.start().reset();
        MoPub.setNoFill(false);
        host = new Host();
    }

    private AppActivity boot() {
        // Startup records are cleared after boot, so assertions see only what the test itself
        // caused. appStart calls host.boot directly because it checks those startup records.
        AppActivity game = host.boot();
        Cocos2dxLuaRuntime.clear();
        AppsFlyerLib.clearTrackedEvents();
        FirebaseAnalytics.clearLoggedEvents();
        AppEventsLogger.clearLoggedEvents();
        return game;
    }

    /**
     * The bridge result is returned as a plain Object, so tests compare it with Boolean or String
     * literals.
     */
    static Object call(String name, String... args) throws Exception {
        return Host.lua(name, args);
    }

    /** What reached Lua, as "name msg". */
    static List<String> events() throws Exception {
        List<String> out = new ArrayList<>();
        for (String e : Cocos2dxLuaRuntime.events()) {
            JSONObject o = new JSONObject(e);
            // optString gives "" for a missing msg, so events without one read as the name
            // followed by a trailing space, for example "onRewardedVideoClosed ".
            out.add(o.getString("name") + " " + o.optString("msg"));
        }
        return out;
    }

    @Test
    public void appStart() throws Exception {
        Cocos2dxLuaRuntime.clear();
        // The interstitial is requested before any activity exists, and it still has to be ready
        // once boot has finished.
        call("loadInterstitial", "int_unit_1");
        AppActivity game = host.boot();
        assertSame(game, AppActivity.getInstance());
        assertTrue(game.isResumed());
        assertEquals(AppActivity.class.getName(), ChessApp.getInstance().getTopActivityName());
        assertEquals(List.of("af_status_fetched "), events());
        assertEquals("Organic", ChessApp.af_status);
        assertTrue(ChessApp.remoteConfigFetched);
        assertNotNull(ChessApp.getInstance().getManager());
        assertTrue(MoPub.isSdkInitialized());
        // The first service Host saw started is the network watcher.
        assertTrue(host.services.get(0) instanceof WIFILisService);
        assertEquals(true, call("isInterstitialReady"));
    }

    @Test
    public void pushHandlers() throws Exception {
        boot();
        // The two task pushes carry a worth and each adds an af_purchase with that revenue. The
        // true flag on the third push also records notify_opened_daily.
        OneSignal.receivePush(new JSONObject("{\"type\":\"fyber_task\",\"worth\":\"2.5\"}"), false);
        OneSignal.receivePush(new JSONObject("{\"type\":\"tapjoy_task\",\"worth\":\"1\"}"), false);
        OneSignal.receivePush(new JSONObject("{\"type\":\"daily\"}"), true);
        host.idle(100);
        assertEquals(List.of("fyber_task", "af_purchase {af_currency=USD, af_revenue=2.5}", "notify_received_fyber_task",
                "tapjoy_task", "af_purchase {af_currency=USD, af_revenue=1}", "notify_received_tapjoy_task",
                "notify_received_daily", "notify_opened_daily"), AppsFlyerLib.trackedEvents());
        // Each push also goes to Lua as OneSignal_Push with its raw JSON.
        assertEquals(List.of("OneSignal_Push {\"type\":\"fyber_task\",\"worth\":\"2.5\"}",
                "OneSignal_Push {\"type\":\"tapjoy_task\",\"worth\":\"1\"}", "OneSignal_Push {\"type\":\"daily\"}"), events());
    }

    @Test
    public void rewardedVideoThroughMoPub() throws Exception {
        boot();
        call("loadRewardedVideo", "rv_unit_low");
        host.idle(200);
        assertEquals(true, call("isRewardedVideoReady"));
        call("showRewardedVideo");
        // No-fill is turned on before the ad closes, so the automatic reload after close fails.
        MoPub.setNoFill(true);
        host.idle(600);
        assertEquals(List.of("onRewardedVideoClosed "), events());
        assertTrue(AppsFlyerLib.trackedEvents().contains("Ad_watch"));
        assertTrue(AppsFlyerLib.trackedEvents().stream().anyMatch(e -> e.startsWith("Ad_watched_")));
        // The source reads "NONE" because the stub MoPub ad is not attributed to a named network.
        assertEquals("NONE", call("getAd_source"));
        assertEquals("rv_unit_low", call("getRewardVideoAdUnitId"));

        assertEquals(false, call("isRewardedVideoReady"));
        assertTrue(AppsFlyerLib.trackedEvents().containsAll(List.of("RewardedVideoFailure", "RewardedVideoNotReady")));
        MoPub.setNoFill(false);
        // The reload retry after the failure has not fired at 7.2 s but has by 7.6 s.
        host.idle(7200);
        assertEquals(false, call("isRewardedVideoReady"));
        host.idle(400);
        assertEquals(true, call("isRewardedVideoReady"));

        // A close for a unit that never started shows the "not completed" toast and sends nothing
        // new to Lua: the event count stays at 1.
        Advertising.getInstance().onRewardedVideoClosed("rv_unit_never_started");
        host.idle(200);
        assertEquals("Advertisement was not completed.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, events().size());
    }

    @Test
    public void wudiUnitThroughMoPubHelper() throws Exception {
        boot();
        call("initWudiAds");
        call("loadRewardedVideo", "rv_unit_low");
        // Polls for up to 10 s until a Wudi video can bid 5.0, the eCPM of rv_unit_low, so the
        // show below picks Wudi.
        for (int i = 0; i < 100 && !WudiRewardedVideos.hasRewardedVideo(5.0); i++) host.idle(100);
        call("showRewardedVideo");
        host.idle(600);
        assertTrue(host.top() instanceof PlayerActivity);
        assertEquals("wudiads", call("getAd_source"));
        // The player stays open 3.5 s before back is pressed, and the close is still forwarded to
        // Lua as a normal rewarded close.
        host.idle(3500);
        host.run("back");
        host.idle(200);
        assertEquals(List.of("onRewardedVideoClosed "), events());
        assertTrue(AppsFlyerLib.trackedEvents().containsAll(List.of("Ad_watched_wudiads", "Ad_watch")));
        // After a Wudi play, the reported unit id is "wudi_network" and not the MoPub unit that
        // was loaded.
        assertEquals("wudi_network", call("getRewardVideoAdUnitId"));
    }

    @Test
    public void interstitials() throws Exception {
        boot();
        call("loadInterstitial", "int_unit_1");
        host.idle(200);
        assertEquals(true, call("isInterstitialReady"));
        call("showInterstitial");
        MoPub.setNoFill(true);
        host.idle(200);
        assertEquals(List.of("onInterstitialDismissed "), events());
        assertEquals("int_unit_1", call("getInterstitialAdUnitId"));
        // The error info keeps the MoPub error code name from the failed reload.
        assertEquals("NO_FILL", call("getInterstitialAdErrorInfo"));
        assertEquals(false, call("isInterstitialReady"));
        MoPub.setNoFill(false);
        // The interstitial retry has not fired at 7.5 s but has by 8.1 s.
        host.idle(7500);
        assertEquals(false, call("isInterstitialReady"));
        host.idle(600);
        assertEquals(true, call("isInterstitialReady"));
    }

    @Test
    public void dotsAndWorth() throws Exception {
        boot();
        call("postDot", "level_up");
        call("worthEvent", "2.5");
        // A non-numeric worth is passed to AppsFlyer unchanged, becomes 0.0 for Firebase and
        // becomes 0 for Facebook.
        call("worthEvent", "abc");
        assertEquals(List.of("level_up", "af_purchase {af_currency=USD, af_revenue=2.5}",
                "af_purchase {af_currency=USD, af_revenue=abc}"), AppsFlyerLib.trackedEvents());
        assertEquals(List.of("level_up", "ecommerce_purchase {currency=USD, value=2.5}",
                "ecommerce_purchase {currency=USD, value=0.0}"), FirebaseAnalytics.loggedEvents());
        assertEquals(List.of("level_up", "fb_purchase {amount=2.5, currency=USD}",
                "fb_purchase {amount=0, currency=USD}"), AppEventsLogger.loggedEvents());
    }

    @Test
    public void remoteConfig() throws Exception {
        // The fetched flag is reset, because a value from an earlier test would skip the fetch.
        ChessApp.remoteConfigFetched = false;
        // The system property is the value that the fetch should deliver as "from_server", and it
        // is cleared in finally so no other test sees it.
        System.setProperty("remoteconfig.from_server", "yes");
        try {
            // Before boot no config has been fetched, so every key reads "".
            assertEquals("", call("getRemoteConfig", "config_version"));
            boot();
        } finally {
            System.clearProperty("remoteconfig.from_server");
        }
        assertEquals("yes", call("getRemoteConfig", "from_server"));
        assertEquals("1", call("getRemoteConfig", "config_version"));
        // Unknown keys give "" and not null.
        assertEquals("", call("getRemoteConfig", "no_such_key"));
    }

    @Test
    public void attribution() throws Exception {
        boot();
        assertEquals(true, call("isOrganic"));
        assertEquals("Organic", call("getAFStatus"));
        String id = (String) call("getAppsFlyerId");
        assertFalse(id.isEmpty());
        // The AppsFlyer id stays the same across calls.
        assertEquals(id, call("getAppsFlyerId"));
        ChessApp.af_status = "Non-organic";
        // Only "Non-organic" counts as non-organic. A null status counts as organic, and
        // getAFStatus then returns "".
        assertEquals(false, call("isOrganic"));
        ChessApp.af_status = null;
        assertEquals(true, call("isOrganic"));
        assertEquals("", call("getAFStatus"));
    }

    @Test
    public void facebookLogin() throws Exception {
        boot();
        // With no result queued, the stub login reports a cancel.
        call("facebookLogin");
        host.idle(100);
        LoginManager.setNextLoginError("boom");
        call("facebookLogin");
        host.idle(100);
        LoginManager.setNextLoginSuccess("tok123", new JSONObject("{\"id\":\"7\",\"name\":\"A&B\"}"));
        call("facebookLogin");
        host.idle(100);
        // A success with no user object makes the follow-up profile fetch fail, so Lua gets
        // facebookUserFetchError in place of a user.
        LoginManager.setNextLoginSuccess("tok456", null);
        call("facebookLogin");
        host.idle(100);
        // The fetched user is sent with the token added, and "&" in the name is percent-encoded as
        // "%26".
        assertEquals(List.of("facebookLoginCancel ", "facebookLoginError boom",
                "facebookUserFetched {\"id\":\"7\",\"name\":\"A%26B\",\"token\":\"tok123\"}",
                "facebookUserFetchError Invalid OAuth access token."), events());
    }

    @Test
    public void deviceAndIds() throws Exception {
        boot();
        JSONObject info = new JSONObject((String) call("getDeviceInfo"));
        assertEquals(Build.VERSION.SDK_INT, info.getInt("sdk_int"));
        assertEquals(Build.MODEL, info.getString("model"));
        // random_uuid stays the same across calls, unlike the UUID bridge call below.
        assertEquals(info.getString("random_uuid"), new JSONObject((String) call("getDeviceInfo")).getString("random_uuid"));
        assertEquals("en-US", call("getLanguage"));
        assertEquals(TimeZone.getDefault().getID(), call("getTimeZone"));
        assertEquals("xyz.seriousfun.diceroyale", call("getBundleId"));
        String idfa = (String) call("getIdfa");
        // No real advertising id exists under Robolectric, so a generated "wudi_" id is returned.
        assertTrue(idfa.startsWith("wudi_"));
        // The id is stored asynchronously, so this polls for up to about 2.5 s until it appears in
        // preferences.
        for (int i = 0; i < 50 && !host.app.getSharedPreferences("wudi.prop", 0).contains("advertising_id"); i++) host.idle(50);
        assertEquals(idfa, host.app.getSharedPreferences("wudi.prop", 0).getString("advertising_id", null));
        String uuid = (String) call("UUID");
        assertEquals(uuid, UUID.fromString(uuid).toString());
        // Every UUID call returns a new id in canonical form.
        assertNotEquals(uuid, call("UUID"));
        assertEquals(String.valueOf(SystemClock.elapsedRealtime()), call("elapsedRealtime"));
        assertEquals(String.valueOf(ShadowSystem.currentTimeMillis()), call("currentTimeMillis"));
        call("setUserId", "u42");
        assertEquals("u42", ChessApp.USER_ID);
    }

    @Test
    public void signatures() throws Exception {
        boot();
        String cheat = "{\"com.example.cheat\":\"0\"}";
        // The package in the map is not installed yet, so the check is false.
        assertEquals(false, call("checkSignature", cheat));
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.cheat";
        shadowOf(host.app.getPackageManager()).installPackage(info);
        assertEquals(true, call("checkSignature", cheat));
        JSONObject error = new JSONObject((String) call("getSignatureError", cheat));
        // The error JSON holds the map's entries plus language and time zone.
        assertEquals("0", error.getString("com.example.cheat"));
        assertEquals("en-US", error.getString("language"));
        assertEquals(TimeZone.getDefault().getID(), error.getString("timezone"));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // PackageTool.test writes to standard output, so that output is captured and System.out is
        // restored in finally.
        System.setOut(new PrintStream(printed, true));
        try {
            PackageTool.test(host.app);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("==packageName=com.example.cheat==signature="));
    }

    @Test
    public void networkWatcher() throws Exception {
        boot();
        host.network("wifi");
        // Switching to wifi reaches Lua as a single true event within 1.2 s.
        host.idle(1200);
        assertEquals(List.of("phone_network_changed true"), events());
        Cocos2dxLuaRuntime.clear();
        host.network("none");
        // After losing the network, the check still reports enabled at 450 ms and disabled by 550
        // ms, and the Lua event arrives only by 650 ms.
        host.idle(450);
        assertEquals(true, call("isPhoneNetworkEnable"));
        host.idle(100);
        assertEquals(false, call("isPhoneNetworkEnable"));
        assertTrue(events().isEmpty());
        host.idle(100);
        assertEquals(List.of("phone_network_changed false"), events());
        host.network("mobile");
        // Going back on mobile is reported between 950 ms and 1.2 s.
        host.idle(950);
        assertEquals(false, call("isPhoneNetworkEnable"));
        host.idle(250);
        assertEquals(true, call("isPhoneNetworkEnable"));
        assertEquals(List.of("phone_network_changed false", "phone_network_changed true"), events());
        Cocos2dxLuaRuntime.clear();
        host.network("wifi");
        host.idle(100);
        // Wifi lasts only 100 ms before the network drops, and only the final false is sent to
        // Lua.
        host.network("none");
        host.idle(1200);
        assertEquals(false, call("isPhoneNetworkEnable"));
        assertEquals(List.of("phone_network_changed false"), events());
    }

    @Test
    public void reminder() throws Exception {
        boot();
        // The broadcast is limited to the app's own package so the app's receiver gets it.
        host.app.sendBroadcast(new Intent(NotificationReceiver.ACTION_ROLL_FULL).setPackage(host.app.getPackageName()));
        host.idle(100);
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).size());
        // The notification id is the hash of its channel name, so each reminder kind has one slot.
        Notification n = shadowOf(manager).getNotification("roll_full".hashCode());
        assertEquals("roll_full", n.getChannelId());
        assertNotNull(manager.getNotificationChannel("roll_full"));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
        // Tapping the notification opens AppActivity with the reminder action in "local_action".
        assertEquals(NotificationReceiver.ACTION_ROLL_FULL, open.getStringExtra("local_action"));
        // An action the receiver does not know adds no notification.
        new NotificationReceiver().onReceive(host.app, new Intent("xyz.seriousfun.diceroyale.OTHER"));
        assertEquals(1, shadowOf(manager).size());
        new NotificationReceiver().onReceive(host.app, new Intent(NotificationReceiver.ACTION_OFFLINE_24H));
        open = shadowOf(shadowOf(manager).getNotification("offline_24h".hashCode()).contentIntent).getSavedIntent();
        assertEquals(NotificationReceiver.ACTION_OFFLINE_24H, open.getStringExtra("local_action"));
    }

    @Test
    public void contactUsAndToast() throws Exception {
        AppActivity game = boot();
        call("contactUs", "help@example.com", "player-1");
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());
        assertEquals("Contact Us", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body holds the player id, the device model with its OS release and the app
        // version.
        assertEquals("--------------------------------\nID: player-1\nModel: " + Build.MODEL + " (" + Build.VERSION.RELEASE
                + ")\nVersion: 1.0.1\n--------------------------------\nPlease tell us how can we help you:",
                mail.getStringExtra(Intent.EXTRA_TEXT));
        call("contactUs", "help@example.com", "");
        shadowOf(Looper.getMainLooper()).idle();
        // With an empty player id, the mail has no body text at all.
        assertFalse(shadowOf(game).getNextStartedActivity().hasExtra(Intent.EXTRA_TEXT));
        call("toast", "hello");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oneSignalTag() throws Exception {
        boot();
        // A random value means only this call can produce a matching tag.
        String value = UUID.randomUUID().toString();
        call("setOneSignalTag", "level", value);
        assertEquals(value, OneSignal.getTags().get("level"));
    }

    @Test
    public void tapJoy() throws Exception {
        boot();
        assertEquals(true, call("isTapJoyReady"));
        int shown = TJPlacement.getShowCount();
        call("startTapJoy");
        // Each start shows one Tapjoy placement. The placement is not ready right away, and it is
        // ready again within 100 ms.
        assertEquals(shown + 1, TJPlacement.getShowCount());
        assertEquals(false, call("isTapJoyReady"));
        host.idle(100);
        assertEquals(true, call("isTapJoyReady"));
    }

    @Test
    public void fcmToken() {
        String token = "fcm-" + UUID.randomUUID();
        // No boot is needed here: the service alone passes a new FCM token to AppsFlyer as the
        // uninstall token.
        Robolectric.buildService(FirebaseMessagingServiceListener.class).create().get().onNewToken(token);
        assertEquals(token, AppsFlyerLib.uninstallToken());
    }

    @Test
    public void jobService() {
        JobService job = Robolectric.buildService(JobService.class).create().get();
        // Both callbacks return false, even with null parameters.
        assertFalse(job.onStartJob(null));
        assertFalse(job.onStopJob(null));
    }
}
