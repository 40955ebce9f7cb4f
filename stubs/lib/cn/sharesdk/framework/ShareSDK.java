// Stand-in for ShareSDK's ShareSDK entry class (share / third-party sign-in SDK): hands out the in-process stand-in Platforms.
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

/**
 * Keeps one Platform per name, created on first request and then returned to every caller, and
 * ignores the Context arguments.
 */
public class ShareSDK {
    private static final HashMap<String, Platform> platforms = new HashMap<>();

    public static void initSDK(Context context) {
        Log.d("ShareSDK", "initSDK");
    }

    public static void stopSDK(Context context) {
        Log.d("ShareSDK", "stopSDK");
    }

    public static Platform getPlatform(Context context, String name) {
        return getPlatform(name);
    }

    public static synchronized Platform getPlatform(String name) {
        Platform p = platforms.get(name);
        if (p == null) {
            p = new Platform(name);
            platforms.put(name, p);
        }
        return p;
    }
}
