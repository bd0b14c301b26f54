package org.cocos2dx.lua;

import android.app.Instrumentation;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The host is a device without Google Play services: its advertising-id service can't be bound,
 * from the first moment on (ChessApp asks for the id while the app is created).
 */
@Implements(Instrumentation.class)
public class DeviceWithoutPlayServices extends ShadowInstrumentation {

    public DeviceWithoutPlayServices() {
        getUnbindableActions().add("com.google.android.gms.ads.identifier.service.START");
    }
}
