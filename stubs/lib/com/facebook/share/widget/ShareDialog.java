// Stand-in for the Facebook SDK's ShareDialog: a share completes by being written to the log. Nothing leaves the process.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareContent;

public class ShareDialog {
    public enum Mode {AUTOMATIC}

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public boolean canShow(ShareContent content, Mode mode) {
        return content != null;
    }

    public void show(ShareContent content, Mode mode) {
        Log.i("FacebookShare", activity.getClass().getSimpleName() + " shared " + content);
    }
}
