// Stand-in for the cocos2d-x Lua runtime (native, not served here): a Robolectric shadow that
// answers LuaAndroidTools' native luaEvent(String), prints each event and keeps them for tests.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(org.cocos2dx.lua.LuaAndroidTools.class)
public class Cocos2dxLuaRuntime {

    private static final List<String> sEvents = new ArrayList<>();

    @Implementation
    protected static void luaEvent(String message) {
        System.out.println("lua event: " + message);
        synchronized (sEvents) {
            sEvents.add(message);
        }
    }

    public static List<String> events() {
        synchronized (sEvents) {
            return new ArrayList<>(sEvents);
        }
    }

    public static void clear() {
        synchronized (sEvents) {
            sEvents.clear();
        }
    }
}
