package org.cocos2dx.lua;

import adserver.AdServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.cocos2dx.lib.Cocos2dxLuaRuntime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (not a test: surefire's default run skips it). Boots the app under Robolectric,
 * the Android host here: the stand-in ad server on this machine, ChessApp from the manifest,
 * AppActivity created, started and resumed, the main looper idled; then prints what it saw.
 * With -Dscript=FILE it then runs that file's lines (see Host.run): the Lua scripts' calls and
 * the host's broadcasts, pushes and taps.
 *
 * mvn -q test -Dtest=AppStart [-Dscript=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AdServer.start();
        Host host = new Host();
        AppActivity game = host.boot();
        System.out.println("Application: " + host.app.getClass().getName());
        System.out.println("Resumed activity: " + game.getClass().getName() + " resumed=" + game.isResumed());
        String script = System.getProperty("script");
        if (script != null) {
            for (String line : Files.readAllLines(Paths.get(script))) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) host.run(line);
            }
        }
        System.out.println("Reached Lua: " + Cocos2dxLuaRuntime.events());
    }
}
