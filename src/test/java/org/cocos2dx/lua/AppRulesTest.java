/*
 * Tests three app rules under Robolectric: how the rewarded-video listener wrapper filters
 * callbacks, the signature check that LuaAndroidTools offers to Lua, and how the network watcher
 * decides whether a phone network is usable. Before each test, setUp resets the shared AdServer
 * singleton and makes a fresh Host. Lua-side calls go through Host.lua by method name with text
 * arguments. The network test needs host.boot() first and reads what reached Lua from
 * Cocos2dxLuaRuntime.events(), clearing it before each case.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import adserver.AdServer;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubRewardedVideoListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxLuaRuntime;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    /**
     * A new Host for every test, so the activities and services lists start empty.
     */
    private Host host;

    @Before
    public void setUp() {
        // start() returns the one server per class loader, so tests share it; reset() drops
        // overrides and recorded requests left by an earlier test.
        AdServer.start().reset();
        host = new Host();
    }

    @Test
    public void wrapperPassesOneCloseAfterEachStartAndCompletesPerUnit() {
        List<String> got = new ArrayList<>();
        // The proxy stands in for the real listener and logs each call as the method name plus its
        // first argument, so the final assertion sees exactly what the wrapper passed on.
        MoPubRewardedVideoListenerWrapper wrapper = new MoPubRewardedVideoListenerWrapper((MoPubRewardedVideoListener)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{MoPubRewardedVideoListener.class},
                        (proxy, method, args) -> {
                            // For onRewardedVideoCompleted the first argument is the set of unit
                            // ids, so it is logged as "[a]".
                            got.add(method.getName() + " " + args[0]);
                            return null;
                        }));
        wrapper.onRewardedVideoStarted("a");
        wrapper.onRewardedVideoCompleted(Collections.singleton("a"), MoPubReward.success("", 1));
        assertTrue(wrapper.isCompleted("a"));
        // Completion is kept per unit id: completing "a" does not mark "b".
        assertFalse(wrapper.isCompleted("b"));
        wrapper.onRewardedVideoClosed("a");
        // A second close with no new start in between must not be passed on; the expected list
        // holds only one close after the first start.
        wrapper.onRewardedVideoClosed("a");
        wrapper.onRewardedVideoStarted("a");
        // A new start for the same unit clears its completed flag.
        assertFalse(wrapper.isCompleted("a"));
        wrapper.onRewardedVideoClosed("a");
        assertEquals(List.of("onRewardedVideoStarted a", "onRewardedVideoCompleted [a]", "onRewardedVideoClosed a",
                "onRewardedVideoStarted a", "onRewardedVideoClosed a"), got);
    }

    @Test
    public void signatureCheckComparesHashThenFallsBackToChina() throws Exception {
        PackageInfo signed = new PackageInfo();
        signed.packageName = "com.example.signed";
        signed.signatures = new Signature[]{new Signature("0a0b0c0d")};
        shadowOf(host.app.getPackageManager()).installPackage(signed);
        String wrong = "{\"com.example.signed\":\"x\"}";
        // With a wrong expected value, getSignatureError answers a JSON object mapping the package
        // to its actual hash, which the test reads back to build the matching entry.
        String hash = new JSONObject((String) Host.lua("getSignatureError", wrong)).getString("com.example.signed");
        // Only the length is checked; the value itself comes from the answer, so the test never
        // computes the hash.
        assertEquals(28, hash.length());
        String right = "{\"com.example.signed\":\"" + hash + "\"}";
        assertFalse(new JSONObject((String) Host.lua("getSignatureError", right)).has("com.example.signed"));
        // true means the check found a mismatch; with the right hash it reports false.
        assertEquals(true, Host.lua("checkSignature", wrong));
        assertEquals(false, Host.lua("checkSignature", right));
        // A listed package that is not installed does not count as a mismatch.
        assertEquals(false, Host.lua("checkSignature", "{\"com.example.missing\":\"0\"}"));
        PackageInfo cheat = new PackageInfo();
        cheat.packageName = "com.example.cheat";
        shadowOf(host.app.getPackageManager()).installPackage(cheat);
        // An installed package with no signatures flags the check even though the other entry
        // matches.
        assertEquals(true, Host.lua("checkSignature", "{\"com.example.signed\":\"" + hash + "\",\"com.example.cheat\":\"0\"}"));

        TimeZone zone = TimeZone.getDefault();
        // The time zone alone makes the check report true with a matching hash; the finally block
        // restores the default so later tests do not run in this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            assertEquals(true, Host.lua("checkSignature", right));
        } finally {
            TimeZone.setDefault(zone);
        }
        // A zh-CN locale also makes the check report true with the right hash.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertEquals(true, Host.lua("checkSignature", right));
    }

    @Test
    public void networkWatcherMapsNetworkClasses() throws Exception {
        // The activity must be booted first, or no event is expected to reach Lua.
        host.boot();
        // Each row is {connection type, telephony subtype, 1 if usable else 0}. TD_SCDMA and
        // LTE_CA mobile count as usable; UNKNOWN and EDGE do not, and neither does Wi-Fi while the
        // signal is at 25%.
        int[][] cases = {{ConnectivityManager.TYPE_WIFI, 0, 0},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN, 0},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_TD_SCDMA, 1},
                {ConnectivityManager.TYPE_MOBILE, WIFILisService.NETWORK_TYPE_LTE_CA, 1},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, 0}};
        ShadowWifiManager.setSignalLevelInPercent(0.25f);
        try {
            for (int[] c : cases) {
                // Dropping to no network for 700 ms makes every case start from a disconnected
                // state, so a usable case has a fresh change to report.
                host.network("none");
                host.idle(700);
                // Clears the events recorded so far, so only this case's events are compared.
                Cocos2dxLuaRuntime.clear();
                connect(c[0], c[1]);
                host.idle(1200);
                boolean usable = c[2] == 1;
                assertEquals(usable, Host.lua("isPhoneNetworkEnable"));
                // A usable case must send exactly one phone_network_changed event with msg "true";
                // an unusable one sends none.
                assertEquals(usable ? List.of("{\"msg\":\"true\",\"name\":\"phone_network_changed\"}") : List.of(),
                        Cocos2dxLuaRuntime.events());
            }
        } finally {
            // Restores the shared signal level even when an assertion fails.
            ShadowWifiManager.setSignalLevelInPercent(0.5f);
        }
        // The last case leaves mobile EDGE active, but connect() also set Wi-Fi connection info.
        // With the signal back at half, after 4000 ms the network reads usable again, yet no event
        // is sent to Lua.
        host.idle(4000);
        assertEquals(true, Host.lua("isPhoneNetworkEnable"));
        assertEquals(List.of(), Cocos2dxLuaRuntime.events());
    }

    /**
     * Sets an active network of the given type and subtype plus a Wi-Fi connection with a BSSID
     * whatever the type, then broadcasts CONNECTIVITY_ACTION so the app's receivers see the
     * change.
     */
    private void connect(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
