// Stand-in for the Facebook SDK's FacebookSdk: records that the SDK was initialised. Nothing leaves the process.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile boolean initialized;

    public static void sdkInitialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
