/*
 * Drives the app under Robolectric: boot() builds and resumes AppActivity, and idle() moves the
 * main looper on in 50 ms steps with short real sleeps, so background threads such as network
 * calls can answer. After every step, launchStarted() drains the activities and services the app
 * asked to start and builds them into the shared activities and services lists. top(),
 * closeFinished() and run() then act on the activities list. Every run() ends with a 100 ms idle.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ProgressBar;

import adserver.AdServer;

import com.facebook.login.LoginManager;
import com.onesignal.OneSignal;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Plays the device's part around the app under Robolectric: it boots the game activity, creates the
 * activities and services the app starts, idles the main looper while real threads (network) work,
 * and delivers the host's broadcasts, pushes and taps. run(line) takes one line of a start script.
 */
class Host {

    /**
     * The Robolectric application the app was created in; its shadow queues the intents started by
     * the app.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in start order; top() searches from the end for the newest live activity.
     */
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    final List<Service> services = new ArrayList<>();

    /**
     * setup() takes the activity through create, start and resume; the 200 ms idle then lets
     * posted work and started activities come up before the caller looks.
     */
    AppActivity boot() {
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        activities.add(game);
        idle(200);
        return game.get();
    }

    /** Lets ms of looper time pass, in steps, with real time for other threads to answer. */
    void idle(long ms) {
        // Each step moves looper time 50 ms but sleeps only 10 ms of real time; idle(700) makes 14
        // steps, and a value that is not a multiple of 50 rounds up (idle(120) runs 3 steps, 150
        // ms).
        for (long t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turns the interrupt into an unchecked exception so callers need not declare it.
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Done after every step, so an activity the app starts during a wait is already built
            // when later steps run.
            launchStarted();
        }
    }

    /** Creates what the app started: its own activities and services; other intents are printed. */
    void launchStarted() {
        Intent intent;
        // Drains the whole queue. Only intents naming a class under com.zenrovik.ads. are built;
        // the rest, such as implicit or browser intents, are only printed.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            if (name != null && name.startsWith("com.zenrovik.ads.")) {
                activities.add(Robolectric.buildActivity(classOf(name).asSubclass(Activity.class), intent).setup());
                System.out.println("host: started " + name);
            } else {
                System.out.println("host: opened " + intent + " " + intent.getExtras());
            }
        }
        // Every started service is built and its onCreate run; the intent must name a component,
        // or getComponent() is null here and the call throws.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            services.add(Robolectric.buildService(classOf(intent.getComponent().getClassName())
                    .asSubclass(Service.class), intent).create().get());
            System.out.println("host: service " + intent.getComponent().getClassName());
        }
    }

    /**
     * Returns the newest activity that is neither finishing nor destroyed, or null when none is;
     * click, views and back call methods on the result.
     */
    Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return null;
    }

    /** Finishes and destroys the activities that finished themselves. */
    void closeFinished() {
        for (ActivityController<? extends Activity> c : activities) {
            // Only activities that finished but are not yet destroyed are torn down, so calling
            // this again leaves the already destroyed ones alone.
            if (c.get().isFinishing() && !c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    /**
     * "wifi" sets a connected Wi-Fi network with RSSI -50 and "mobile" a connected LTE network;
     * any other word, such as "none", leaves info null, so there is no active network.
     */
    void network(String kind) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (kind.equals("wifi")) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setBSSID("02:00:00:00:00:01");
            shadowOf(wifi).setRssi(-50);
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        } else if (kind.equals("mobile")) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        }
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** One line of a start script: a Lua call or something the host does. */
    void run(String line) throws Exception {
        // Splits off the first word as the command and keeps the rest whole; "lua checkSignature
        // {...}" gives command "lua" and rest "checkSignature {...}".
        String[] w = line.trim().split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        System.out.println("> " + line.trim());
        switch (w[0]) {
            case "lua": {
                // Lua arguments are split on whitespace, so one argument cannot contain spaces.
                String[] a = rest.split("\\s+");
                Object r = lua(a[0], Arrays.copyOfRange(a, 1, a.length));
                if (r != null) System.out.println("lua <- " + a[0] + " = " + r);
                break;
            }
            case "wait": idle(Long.parseLong(rest)); break;
            // Restricted to the app's package, so only its own receivers get the broadcast.
            case "broadcast": app.sendBroadcast(new Intent(rest).setPackage(app.getPackageName())); break;
            case "network": network(rest); break;
            case "push": OneSignal.receivePush(new JSONObject(rest), false); break;
            // The same push as "push", delivered with the second argument true instead of false.
            case "opened": OneSignal.receivePush(new JSONObject(rest), true); break;
            // Looks the view id up by resource name in the app's package, on the top activity
            // only.
            case "click": top().findViewById(app.getResources().getIdentifier(rest, "id", app.getPackageName())).performClick(); break;
            case "views":
                for (String id : rest.split("\\s+")) {
                    View v = top().findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
                    System.out.println("view " + id + ": visible=" + (v.getVisibility() == View.VISIBLE) + " selected=" + v.isSelected()
                            + (v instanceof ProgressBar ? " progress=" + ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax() : ""));
                }
                break;
            // Finished activities are destroyed right after the back press, so top() then names
            // the activity underneath.
            case "back": top().onBackPressed(); closeFinished(); System.out.println("top: " + top()); break;
            case "query":
                // Prints each row with its whitespace collapsed to single spaces, one line per
                // row.
                try (Cursor c = app.getContentResolver().query(Uri.parse(rest), null, null, null, null)) {
                    while (c.moveToNext()) System.out.println("row " + DatabaseUtils.dumpCurrentRowToString(c).replaceAll("\\s+", " "));
                }
                break;
            case "requests":
                for (AdServer.Request r : AdServer.start().requests()) System.out.println("server got " + r);
                // Clearing after printing means the next "requests" shows only newer requests.
                AdServer.start().clear();
                break;
            case "install": {
                PackageInfo info = new PackageInfo();
                info.packageName = rest;
                shadowOf(app.getPackageManager()).installPackage(info);
                break;
            }
            case "fblogin": {
                String[] a = rest.split("\\s+", 2);
                // The first word is passed as the first argument; an optional JSON object after it
                // is passed too, otherwise null.
                LoginManager.setNextLoginSuccess(a[0], a.length > 1 ? new JSONObject(a[1]) : null);
                break;
            }
            case "fberror": LoginManager.setNextLoginError(rest); break;
            // Builds a new service each time and hands it the token directly.
            case "token": Robolectric.buildService(FirebaseMessagingServiceListener.class).create().get().onNewToken(rest); break;
            // Calls onStartJob with a null job and prints what it returns.
            case "job": System.out.println("job <- " + Robolectric.buildService(JobService.class).create().get().onStartJob(null)); break;
            default: throw new IllegalArgumentException("unknown: " + line);
        }
        // Every command, including "wait", is followed by two more looper steps.
        idle(100);
    }

    /** Calls LuaAndroidTools as the Lua scripts do, converting text arguments to the parameter types. */
    static Object lua(String name, String... args) throws Exception {
        // Takes the first public method with the given name and argument count; getMethods has no
        // fixed order, so among overloads with the same count, which one is picked is not defined.
        for (Method m : LuaAndroidTools.class.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Class<?> t = m.getParameterTypes()[i];
                // Only boolean and double parameters are converted; every other parameter gets the
                // raw String, and invoke throws IllegalArgumentException if the type does not
                // accept it.
                values[i] = t == boolean.class ? Boolean.parseBoolean(args[i]) : t == double.class ? Double.parseDouble(args[i]) : args[i];
            }
            // The null receiver only works for static methods.
            return m.invoke(null, values);
        }
        // Reached when no method matches both the name and the argument count.
        throw new NoSuchMethodException(name);
    }

    /**
     * Turns the checked exception into an unchecked one, so a missing class fails the launch at
     * once.
     */
    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
