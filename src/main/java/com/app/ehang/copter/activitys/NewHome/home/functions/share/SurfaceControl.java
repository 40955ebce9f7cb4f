/*
 * Renders a view into a Bitmap through Android's drawing cache for the ShareUtils screenshot
 * helpers.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

public class SurfaceControl {
    public static Bitmap screenshot(View v) {
        v.setDrawingCacheEnabled(true);
        v.destroyDrawingCache();
        v.buildDrawingCache();
        Bitmap cache = v.getDrawingCache();
        // The cache is copied into a new mutable bitmap; screenshotWithActivity returns the decor
        // view's cache bitmap itself.
        Bitmap bmp = cache != null ? cache.copy(cache.getConfig(), true) : null;
        return bmp;
    }

    public static Bitmap screenshotWithActivity(Activity activity) {
        View cv = activity.getWindow().getDecorView();
        cv.setDrawingCacheEnabled(true);
        cv.buildDrawingCache();
        Bitmap bmp = cv.getDrawingCache();
        return bmp;
    }


}
