package com.app.ehang.copter.utils;

import android.content.Context;
import android.util.Log;

/**
 * Page-view statistics: marks when a screen comes to the front and leaves it. Kept local: each
 * mark is written to the log, nothing is sent anywhere.
 */
public class BaiduStatistical {

    private static final String TAG = "Statistics";

    public static void statisticOn(Context context) {
        Log.d(TAG, "page start: " + context.getClass().getSimpleName());
    }

    public static void statisticStop(Context context) {
        Log.d(TAG, "page end: " + context.getClass().getSimpleName());
    }
}
