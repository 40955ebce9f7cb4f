/* Stand-in for Vitamio's io.vov.vitamio.Vitamio (the Vitamio player's native library setup); playback runs on Android's own player. */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

    /** Android's own player needs no native libraries unpacked, so it is ready on every device. */
    public static boolean isInitialized(Context context) {
        return true;
    }
}
