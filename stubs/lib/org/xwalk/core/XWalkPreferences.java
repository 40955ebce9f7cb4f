/* Stand-in for Crosswalk's org.xwalk.core.XWalkPreferences: global web view switches, applied to android.webkit.WebView. */
package org.xwalk.core;

import android.webkit.WebView;

public class XWalkPreferences {

    public static final String REMOTE_DEBUGGING = "remote-debugging";

    public static void setValue(String key, boolean enabled) {
        if (REMOTE_DEBUGGING.equals(key)) {
            WebView.setWebContentsDebuggingEnabled(enabled);
        }
    }
}
