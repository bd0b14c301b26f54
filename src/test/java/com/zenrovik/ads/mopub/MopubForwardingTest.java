/*
 * Tests for the MoPub forwarding layer. ForwardingMopubRewardedVideos.showRewardedVideo picks
 * among a set of ad units by the eCPMs that WudiRewardedVideos reports, and it falls back to the
 * Wudi player when that bids higher or no unit is ready. ForwardingMoPubRewardedVideoListener
 * keeps per-unit ready, clicked and completed flags, which its statically imported helpers read.
 * The first test runs through the AdHost stub server and PlayerActivity. The second drives the
 * listener callbacks by hand, with no server.
 */
package com.zenrovik.ads.mopub;

import static com.zenrovik.ads.AdHost.*;
import static com.zenrovik.ads.mopub.ForwardingMoPubRewardedVideoListener.*;
import static org.junit.Assert.*;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.zenrovik.ads.AdHost;
import com.zenrovik.ads.WudiRewardedVideos;
import com.zenrovik.ads.internal.core.PlayerActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.cocos2dx.lua.LuaAndroidTools;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MopubForwardingTest {
    /**
     * The stub server gives HIGH an eCPM of 20.0, and the wait below depends on that. LOW is the
     * unit given 5.0 in the eCPM test.
     */
    private static final String LOW = "rv_unit_low", HIGH = "rv_unit_high";

    @After
    public void tearDown() {
        done();
    }

    @Test
    public void showsBestReadyUnitOrWudiWhenItBidsHigherOrNoneIsReady() throws Exception {
        boot().setVideos(one("icon.png"));
        AdHost.Rec rec = listen();
        LuaAndroidTools.initWudiAds();
        // Both the Wudi video load and the eCPM list must be in before bids are compared.
        until(() -> rec.toString().equals("L") && WudiRewardedVideos.getNetworkEcpm(HIGH) == 20.0);
        MoPubRewardedVideos.loadRewardedVideo(LOW);
        MoPubRewardedVideos.loadRewardedVideo(HIGH);
        idle(100);
        // hasRewardedVideo here is the listener's static helper, so this checks that both load
        // callbacks were forwarded.
        assertTrue(hasRewardedVideo(LOW) && hasRewardedVideo(HIGH));

        // With both units ready, HIGH outbids the Wudi video and is consumed, LOW stays loaded and
        // no player opens.
        ForwardingMopubRewardedVideos.showRewardedVideo(new HashSet<>(Arrays.asList(LOW, HIGH)));
        assertFalse(MoPubRewardedVideos.hasRewardedVideo(HIGH));
        assertTrue(MoPubRewardedVideos.hasRewardedVideo(LOW));
        idle(100);
        assertNull(player());

        // With only LOW offered, the Wudi video wins: LOW stays loaded and PlayerActivity starts.
        ForwardingMopubRewardedVideos.showRewardedVideo(Collections.singleton(LOW));
        assertTrue(MoPubRewardedVideos.hasRewardedVideo(LOW));
        ActivityController<PlayerActivity> c = player();
        idle(200);
        // The player is closed before the next show, so a player found afterwards must be a new
        // one.
        back(c);

        // A unit that was never loaded is not ready, so the Wudi player is the fallback.
        ForwardingMopubRewardedVideos.showRewardedVideo(Collections.singleton("rv_unit_none"));
        assertNotNull(player());
    }

    @Test
    public void statusFollowsLoadPlayClickCompleteAndClose() {
        // A null target is passed, so only the flag tracking is exercised.
        ForwardingMoPubRewardedVideoListener l = new ForwardingMoPubRewardedVideoListener(null);
        Set<String> u = Collections.singleton("u");
        MoPubReward reward = MoPubReward.success("", 1);
        // A completion before any load or start is ignored.
        l.onRewardedVideoCompleted(u, reward);
        assertFalse(isRewardedVideoCompleted("u"));
        l.onRewardedVideoLoadSuccess("u");
        assertTrue(hasRewardedVideo("u"));
        l.onRewardedVideoStarted("u");
        // Starting playback clears the ready flag, because the loaded ad is used up.
        assertFalse(hasRewardedVideo("u"));
        l.onRewardedVideoClicked("u");
        assertTrue(isRewardedVideoClicked("u") && !isRewardedVideoCompleted("u"));
        l.onRewardedVideoCompleted(u, reward);
        assertTrue(isRewardedVideoClicked("u") && isRewardedVideoCompleted("u"));
        l.onRewardedVideoClosed("u");
        // Close resets clicked and completed together.
        assertFalse(isRewardedVideoClicked("u") || isRewardedVideoCompleted("u"));

        // Start is accepted right after a close without a new load, and completion and click may
        // come in either order.
        l.onRewardedVideoStarted("u");
        l.onRewardedVideoCompleted(u, reward);
        assertTrue(isRewardedVideoCompleted("u") && !isRewardedVideoClicked("u"));
        l.onRewardedVideoClicked("u");
        assertTrue(isRewardedVideoClicked("u") && isRewardedVideoCompleted("u"));
        // A load failure clears both ready and clicked.
        l.onRewardedVideoLoadFailure("u", MoPubErrorCode.NO_FILL);
        assertFalse(hasRewardedVideo("u") || isRewardedVideoClicked("u"));
    }
}
