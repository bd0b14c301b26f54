package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tapjoy.TJConnectListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's launcher activity: the engine runs the Lua scripts in it, and the static helpers
 * below let Java code reach the UI and GL threads.
 */
public class AppActivity extends Cocos2dxActivity {

    private static final String TAPJOY_SDK_KEY = "tapjoy-sdk-key";
    private static final String TAPJOY_OFFERWALL = "Offerwall";

    private static AppActivity sInstance;
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private TJPlacement offerwall;

    public static AppActivity getInstance() {
        return sInstance;
    }

    public static void runOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        sMainHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Dropped when the game activity does not exist, since the GL thread is its own.
     */
    public static void runOnGLThreadDelayed(Runnable runnable, long delayMillis) {
        sMainHandler.postDelayed(() -> {
            if (sInstance != null) {
                sInstance.runOnGLThread(runnable);
            }
        }, delayMillis);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        startService(new Intent(this, WIFILisService.class));
        Tapjoy.connect(getApplicationContext(), TAPJOY_SDK_KEY, new Hashtable<>(), new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                offerwall = Tapjoy.getPlacement(TAPJOY_OFFERWALL);
                offerwall.requestContent();
            }

            @Override
            public void onConnectFailure() {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login answers here; ChessApp's manager hands it to the login callback.
        ChessApp.getInstance().getManager().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the offerwall when its content is ready, then asks for the next one.
     */
    public void startTapJoy() {
        runOnUiThread(() -> {
            if (offerwall == null) return;
            if (offerwall.isContentReady()) {
                offerwall.showContent();
            }
            offerwall.requestContent();
        });
    }

    public boolean isTapJoyReady() {
        return offerwall != null && offerwall.isContentReady();
    }
}
