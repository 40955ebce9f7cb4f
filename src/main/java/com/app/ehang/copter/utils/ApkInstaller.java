package com.app.ehang.copter.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * The speech service app that Chinese voice output needs: whether it is installed, and sending
 * the user to the app store to install it.
 */
public class ApkInstaller {

    private static final String SPEECH_SERVICE_PACKAGE = "com.iflytek.speechcloud";
    private final Activity activity;

    public ApkInstaller(Activity activity) {
        this.activity = activity;
    }

    public boolean checkSpeechServiceInstall() {
        try {
            activity.getPackageManager().getPackageInfo(SPEECH_SERVICE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void install() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SPEECH_SERVICE_PACKAGE));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }
}
