// Stand-in for the cocos2d-x engine's activity (the engine is not served here). There is no GL
// thread and no native renderer: runOnGLThread posts the runnable to the main looper instead.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {

    private final Handler mGLHandler = new Handler(Looper.getMainLooper());

    public void runOnGLThread(Runnable runnable) {
        mGLHandler.post(runnable);
    }
}
