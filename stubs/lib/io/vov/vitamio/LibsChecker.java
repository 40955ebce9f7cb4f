/* Stand-in for Vitamio's io.vov.vitamio.LibsChecker (checks the Vitamio player's libraries before a screen plays); playback runs on Android's own player. */
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {

    /** True when the player can be used by the activity. */
    public static boolean checkVitamioLibs(Activity activity) {
        return Vitamio.isInitialized(activity);
    }
}
