/*
 * Application subclass that starts the third-party SDKs when the process starts: AppsFlyer
 * attribution, Facebook login and app events, OneSignal push and Firebase Remote Config. It also
 * tracks the live activities and publishes results through static fields that LuaAndroidTools
 * reads. SDK callbacks can arrive off the main thread, and they reach Lua by posting onto
 * AppActivity's GL thread. af_status and remoteConfigFetched are filled in asynchronously, so
 * readers must accept null and false until their callbacks have fired. The Facebook
 * CallbackManager is created in onCreate and handed out through getManager, so activities can
 * route login results into it.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;
import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.core.AdvertisingId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import xyz.seriousfun.diceroyale.R;

public class ChessApp extends MultiDexApplication {

    public static final boolean DEBUG = false;
    /**
     * Name of the private SharedPreferences file in which LuaAndroidTools.getDeviceInfo keeps its
     * persistent random UUID.
     */
    public static final String PROP_FILE = "dice.prop";
    /**
     * Set once in onCreate; getInstance returns null before that, which static helpers such as
     * getAppVersionName check for.
     */
    private static ChessApp sInstance;

    /**
     * Bound to the main looper so toast can be called from the GL thread or any background thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by LuaAndroidTools.setUserId; nothing in this class reads it.
     */
    public static String USER_ID;
    /**
     * AppsFlyer install status from the conversion callback; null until that callback runs, and
     * LuaAndroidTools.isOrganic treats null as organic.
     */
    static String af_status;

    public static ChessApp getInstance() { return sInstance; }
    /**
     * Becomes true only after a successful fetchAndActivate; until then
     * LuaAndroidTools.getRemoteConfig returns an empty string instead of the XML defaults.
     */
    static boolean remoteConfigFetched;
    /**
     * Activities in creation order, appended on create and removed on destroy, so the last entry
     * is the most recently created activity that is still alive.
     */
    private final List<Activity> mActivityStack = new ArrayList<>();

    /**
     * Created in initFacebook and returned by getManager so an activity can pass its results to
     * the Facebook login callback.
     */
    private CallbackManager manager;

    public CallbackManager getManager() { return manager; }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs on its own thread so onCreate does not wait for it; sInstance is assigned
        // concurrently, so getInstance() may still be null inside it. WudiPre, where the id is kept,
        // needs the SDK's context before Lua starts the SDK.
        WudiAd.setContext(this);
        new Thread(() -> AdvertisingId.init(ChessApp.this)).start();

        // Assigned before any SDK is initialised, because their callbacks (postDot, worthEvent,
        // toast) call ChessApp.getInstance().
        sInstance = this;

        initAppsFlyer();
        initFacebook();

        // Notifications stay visible as system notifications while the app is in the foreground;
        // the received handler turns additionalData into analytics dots and a OneSignal_Push Lua
        // event.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .autoPromptLocation(false)
                .unsubscribeWhenNotificationsAreDisabled(false)
                .setNotificationReceivedHandler(notification -> {
                  if (notification == null) return;
                    final OSNotificationPayload payload = notification.payload;
                  if (payload == null) return;
                  final JSONObject data = payload.additionalData;
                  if (data == null) return;
                  final String type = data.optString("type");
                  // Offerwall task pushes log their own dot plus a purchase event whose revenue is
                  // the payload's worth string, parsed in LuaAndroidTools.worthEvent.
                  if (TextUtils.equals(type, "fyber_task")) {
                    LuaAndroidTools.postDot("fyber_task");
                    LuaAndroidTools.worthEvent(data.optString("worth"));
                  }
                  if (TextUtils.equals(type, "tapjoy_task")) {
                    LuaAndroidTools.postDot("tapjoy_task");
                    LuaAndroidTools.worthEvent(data.optString("worth"));
                  }
                  LuaAndroidTools.postDot(type != null ? "notify_received_" + type : "notify_received");
                  // The JSON is serialised on the notification thread, and only the resulting
                  // string is captured for the GL thread.
                  final String message = data.toString();
                  final AppActivity appActivity = AppActivity.getInstance();
                    // With no live AppActivity the push is dropped, not queued, so Lua never sees
                    // pushes that arrive while the game activity is gone.
                    if (appActivity == null || appActivity.isDestroyed()) return;
                    appActivity.runOnGLThread(() -> {
                        LuaAndroidTools.luaEvent("OneSignal_Push", message);
                    });
                })
                .setNotificationOpenedHandler(result -> {
          // Stays plain notify_opened when the result, notification, payload or additionalData is
          // missing.
          String event = "notify_opened";
          if (result != null && result.notification != null) {
            final OSNotificationPayload payload = result.notification.payload;
            if (payload != null) {
              final JSONObject data = payload.additionalData;
              if (data != null) {
                final String type = data.optString("type");
                if (type != null) event = "notify_opened_" + type;
              }
            }
          }
                    LuaAndroidTools.postDot(event);
                }).init();

        initFirebase();
        registerActivityLifecycle();
    }

    /**
     * Posts the toast to the main handler, so callers on any thread can show a short message.
     */
    public void toast(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ChessApp.getInstance(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initAppsFlyer() {
        AppsFlyerLib instance = AppsFlyerLib.getInstance();
        instance.enableUninstallTracking("YOUR_GCM_SENDER_ID");
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                // Stores the status (for example Organic), then sends Lua an empty
                // af_status_fetched event; Lua reads the value back through
                // LuaAndroidTools.getAFStatus.
                if (conversionData != null) {
                    af_status = conversionData.get("af_status");
                }
                if (AppActivity.getInstance() != null) {
                    AppActivity.getInstance().runOnGLThread(() -> {
                        LuaAndroidTools.luaEvent("af_status_fetched", "");
                    });
                }
            }
            // Failures leave af_status null, and isOrganic then reports the install as organic.
            @Override
            public void onInstallConversionFailure(String errorMessage) {
            }
            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
            }
            @Override
            public void onAttributionFailure(String errorMessage) {
            }
        };
        // The listener must be passed to init before startTracking, so the conversion data from
        // this launch reaches it.
        instance.init(getString(R.string.appsflyer_dev_key), conversionListener, getApplicationContext());
        instance.startTracking(this);
    }

    /**
     * The callback manager must exist before registerCallback runs; login results reach the
     * callback below only if an activity forwards them through getManager.
     */
    private void initFacebook() {
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        manager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(manager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Success is not sent to Lua directly: the profile is fetched first, and
                        // its callback sends the Lua event.
                        fetchFacebookUserInfo(loginResult.getAccessToken());
                    }
                    @Override
                    public void onCancel() {
                        // A delay of 0 only moves the event onto the GL thread.
                        AppActivity.runOnGLThreadDelayed(() -> LuaAndroidTools.luaEvent("facebookLoginCancel", ""), 0);
                    }
                    @Override
                    public void onError(final FacebookException error) {
                        final String message = error.getLocalizedMessage();
                        AppActivity.runOnGLThreadDelayed(() -> LuaAndroidTools.luaEvent("facebookLoginError", message), 0);
                    }
                });
    }

    /**
     * Requests the /me profile with the listed fields; on success it adds the access token to the
     * returned JSON and sends it as facebookUserFetched, with every & escaped as %26. A response
     * that has no Graph error but a status other than 200 sends no event, and exceptions are only
     * printed.
     */
    private void fetchFacebookUserInfo(final AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken, (object, response) -> {
            try {
                if (response.getError() != null) {
                    final String error = response.getError().getErrorMessage();
                    AppActivity.runOnGLThreadDelayed(() -> LuaAndroidTools.luaEvent("facebookUserFetchError", error), 0);
                } else if (response.getConnection().getResponseCode() == 200) {
                    if (object == null) {
                        AppActivity.runOnGLThreadDelayed(() -> LuaAndroidTools.luaEvent("facebookUserFetchError", ""), 0);
                        return;
                    }
                    object.put("token", accessToken.getToken());
                    AppActivity.runOnGLThreadDelayed(() -> LuaAndroidTools.luaEvent("facebookUserFetched", object.toString().replaceAll("&", "%26")), 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields",
                "id,name,link,gender,birthday,email,picture,locale,updated_time,timezone,age_range,first_name,last_name,token_for_business");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void initFirebase() {
        // Remote values are refetched at most once per 3600 seconds, and the defaults come from
        // the bundled XML resource.
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L)
                .build();
        FirebaseRemoteConfig instance = FirebaseRemoteConfig.getInstance();
        instance.setConfigSettingsAsync(settings);
        instance.setDefaultsAsync(R.xml.remote_config_defaults);
        instance.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                // A failed fetch leaves the flag false for the rest of the process, because
                // nothing here retries the fetch.
                if (task.isSuccessful()) {
                    remoteConfigFetched = true;
                }
            }
        });
    }

  private void registerActivityLifecycle() {
    registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
      @Override
      public void onActivityCreated(Activity activity, Bundle bundle) {
        mActivityStack.add(activity);
      }

      @Override
      public void onActivityStarted(Activity activity) {
        // Start events are forwarded to Advertising only once AppActivity exists, so activities
        // started before it are not reported.
        if (AppActivity.getInstance() != null) {
          Advertising.getInstance().onActivityStarted(activity);
        }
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
      public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
      }

      @Override
      public void onActivityDestroyed(Activity activity) {
        mActivityStack.remove(activity);
      }
    });
  }

  /**
   * Returns the class name of the most recently created live activity, or an empty string when
   * none exists; with stack [A, B] it returns B's name even if A was brought back to the front.
   */
  public String getTopActivityName() {
    final int size = mActivityStack.size();
    if (0 == size) return "";
    return mActivityStack.get(size - 1).getClass().getName();
  }

  /**
   * Called from Lua through LuaAndroidTools.initWudiAds, after onCreate has already set the SDK
   * context; debug logging is switched off before init.
   */
  void initWudiAds() {
        WudiAd.setDebug(false);
        WudiAd.init(this);
    }

    /**
     * Reads versionName from the package manager; it returns an empty string before onCreate and
     * the fixed "1.0.1" when the package lookup fails.
     */
    public static String getAppVersionName() {
        final ChessApp instance = getInstance();
        if (instance == null) return "";
        final PackageManager manager = instance.getPackageManager();
        try {
            final PackageInfo packageInfo = manager.getPackageInfo(instance.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            com.zenrovik.ads.internal.Log.printStackTrace(e);
            return "1.0.1";
        }
    }
}
