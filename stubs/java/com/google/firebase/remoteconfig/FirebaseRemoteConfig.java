// Stand-in for Firebase Remote Config (not served here). Defaults come from the app's res/xml
// <defaultsMap> resource. The server is played by the JVM's system properties: fetchAndActivate()
// activates every property named "remoteconfig.<key>" (as <key>), on the main looper, through a
// real Task; its result is true when it activated any value. getString: activated, else default, else "".
// The minimum fetch interval is kept but not enforced, so a test may fetch again at once.
package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.xmlpull.v1.XmlPullParser;

public final class FirebaseRemoteConfig {

    private static final String SERVER_PREFIX = "remoteconfig.";
    private static FirebaseRemoteConfig instance;

    private volatile FirebaseRemoteConfigSettings settings;
    private volatile Map<String, String> defaults = Collections.emptyMap();
    private volatile Map<String, String> activated = Collections.emptyMap();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        try {
            defaults = Collections.unmodifiableMap(parseDefaults(resourceId));
            return Tasks.forResult(null);
        } catch (Exception e) {
            System.out.println("[Firebase stand-in] remote config defaults not read: " + e);
            return Tasks.forException(e);
        }
    }

    public Task<Boolean> fetchAndActivate() {
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            Map<String, String> fetched = new HashMap<>();
            Properties properties = System.getProperties();
            for (String name : properties.stringPropertyNames()) {
                if (name.startsWith(SERVER_PREFIX) && name.length() > SERVER_PREFIX.length()) {
                    fetched.put(name.substring(SERVER_PREFIX.length()), properties.getProperty(name));
                }
            }
            activated = Collections.unmodifiableMap(fetched);
            System.out.println("[Firebase stand-in] remote config activated " + fetched);
            source.setResult(!fetched.isEmpty());
        });
        return source.getTask();
    }

    public String getString(String key) {
        String value = activated.get(key);
        if (value == null) value = defaults.get(key);
        return value != null ? value : "";
    }

    private static Map<String, String> parseDefaults(int resourceId) throws Exception {
        // No context is handed in: take the current Application, as Firebase's own init does.
        Application application = (Application) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        if (application == null) throw new IllegalStateException("no current Application");
        Map<String, String> result = new HashMap<>();
        try (XmlResourceParser parser = application.getResources().getXml(resourceId)) {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("entry".equals(parser.getName())) {
                        key = null;
                        value = null;
                    } else if ("key".equals(parser.getName())) {
                        key = parser.nextText();
                    } else if ("value".equals(parser.getName())) {
                        value = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null) result.put(key, value != null ? value : "");
                }
            }
        }
        return result;
    }
}
