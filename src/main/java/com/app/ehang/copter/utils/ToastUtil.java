package com.app.ehang.copter.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toasts, shown on the main thread whatever thread asks: short, long, or centred on the screen.
 */
public class ToastUtil {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static void show(final Context context, final CharSequence text, final int duration, final boolean middle) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(context.getApplicationContext(), text, duration);
                if (middle) {
                    toast.setGravity(Gravity.CENTER, 0, 0);
                }
                toast.show();
            }
        });
    }

    public static void showShortToast(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT, false);
    }

    public static void showShortToast(Context context, int resId) {
        show(context, context.getString(resId), Toast.LENGTH_SHORT, false);
    }

    public static void showLongToast(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG, false);
    }

    public static void showLongToast(Context context, int resId) {
        show(context, context.getString(resId), Toast.LENGTH_LONG, false);
    }

    public static void showMidToast(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT, true);
    }

    public static void showMidToast(Context context, int resId) {
        show(context, context.getString(resId), Toast.LENGTH_SHORT, true);
    }

    /** duration: Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1) */
    public static void showMidToast(Context context, int duration, String text) {
        show(context, text, duration, true);
    }
}
