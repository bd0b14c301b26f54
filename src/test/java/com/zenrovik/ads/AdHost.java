package com.zenrovik.ads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import adserver.AdServer;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.mopub.common.MoPub;
import com.zenrovik.ads.internal.core.PlayerActivity;
import com.zenrovik.ads.internal.model.Media;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lua.AppActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Boots the game for the SDK's tests (Host is package-private) and lets time pass. */
public final class AdHost {
    private static final List<WudiRewardedVideoListener> added = new ArrayList<>();

    /** Fresh ad server; drops what earlier tests left in the SDK's singleton (player, pick, downloads). */
    public static AdServer boot() throws ReflectiveOperationException {
        AdServer server = AdServer.start();
        Object m = WudiAd.getRewardedVideo();
        Field downloading = m.getClass().getDeclaredField("downloading");
        downloading.setAccessible(true);
        settle(server, (Map<?, ?>) downloading.get(m));
        server.reset();
        MoPub.setNoFill(false);
        for (Field f : m.getClass().getDeclaredFields()) {
            f.setAccessible(true);
            String n = f.getName();
            if (n.equals("playing")) f.set(m, false);
            if (n.matches("canPlayCampaign|country")) f.set(m, null);
            if (n.equals("downloading")) ((Map<?, ?>) f.get(m)).clear();
            if (n.equals("memoryCampaign")) ((List<?>) f.get(m)).clear();
        }
        Robolectric.buildActivity(AppActivity.class).setup();
        idle(200);
        return server;
    }

    /**
     * Lets what the last test left running (a list reply, downloads) land before this test adds its
     * listeners: waits, up to 3 s, for 200 ms without a new request or a download in progress.
     */
    private static void settle(AdServer server, Map<?, ?> downloading) {
        for (int i = 0, quiet = 0, seen = -1; i < 150 && quiet < 10; i++) {
            sleep(20);
            shadowOf(getMainLooper()).idle();
            int n = server.requests().size();
            quiet = n == seen && downloading.isEmpty() ? quiet + 1 : 0;
            seen = n;
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences("wudi.prop", 0);
    }

    /** Looper time in 50 ms steps with a little real time for the network. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            sleep(5);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Up to 10 s real time until c holds; runs due main-looper work without moving its clock. */
    public static void until(BooleanSupplier c) {
        for (int i = 0; i < 1000 && !c.getAsBoolean(); i++) {
            sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue("timed out", c.getAsBoolean());
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates the PlayerActivity the SDK started, or null. */
    public static ActivityController<PlayerActivity> player() {
        Intent i;
        while ((i = shadowOf(app()).getNextStartedActivity()) != null) {
            if (String.valueOf(i.getComponent()).contains("PlayerActivity")) {
                return Robolectric.buildActivity(PlayerActivity.class, i).setup();
            }
        }
        return null;
    }

    public static void back(ActivityController<PlayerActivity> c) {
        c.get().onBackPressed();
        if (c.get().isFinishing()) c.pause().stop().destroy();
    }

    /** A new Media row (DB opened as WudiAd.init does), saved by the caller. */
    public static Media newMedia(long id) {
        ActiveAndroid.initialize(WudiAd.getConfiguration(app()));
        Media m = new Media();
        m.setMedia_id(id);
        return m;
    }

    public static Media media(long id) {
        return new Select().from(Media.class).where("media_id = ?", id).executeSingle();
    }

    /** The ad server's list with one campaign (1001, media 301) whose video is media/file. */
    public static String one(String file) {
        return "[{\"ecpm\":\"12.5\",\"bundle_id\":\"b.one\",\"campaign_id\":1001,\"sub_task_id\":5001,\"media\":"
                + "{\"media_id\":301,\"url\":\"{base}media/" + file + "\",\"title\":\"One\",\"button_text\":\"Go\"}}]";
    }

    public static Rec listen() {
        Rec r = new Rec();
        added.add(r);
        WudiRewardedVideos.addRewardedVideoListener(r);
        return r;
    }

    /** Removes the listeners a test added (the SDK's manager outlives the test). */
    public static void done() {
        for (WudiRewardedVideoListener l : added) WudiAd.getRewardedVideo().removeRewardedVideoListener(l);
        added.clear();
        WudiAd.setDebug(false);
    }

    /** Records callbacks: L load success, S started, C clicked, X closed. */
    public static final class Rec implements WudiRewardedVideoListener {
        public final StringBuffer s = new StringBuffer();

        public void onRewardedVideoLoadSuccess() { s.append('L'); }

        public void onRewardedVideoClicked() { s.append('C'); }

        public void onRewardedVideoClosed() { s.append('X'); }

        public void onRewardedVideoStarted() { s.append('S'); }

        @Override
        public String toString() {
            return s.toString();
        }
    }
}
