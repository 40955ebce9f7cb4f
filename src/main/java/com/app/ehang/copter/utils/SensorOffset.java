package com.app.ehang.copter.utils;

import android.hardware.GeomagneticField;

/**
 * Magnetic declination at the phone's place, set once from its first location fix: the phone's
 * compass points to magnetic north, the drone and the map use true north.
 */
public class SensorOffset {

    private static boolean initialed = false;
    private static float declination = 0;

    public static boolean isInitialed() {
        return initialed;
    }

    public static void initOffsetValue(double latitude, double longitude) {
        declination = new GeomagneticField((float) latitude, (float) longitude, 0, System.currentTimeMillis()).getDeclination();
        initialed = true;
    }

    /** degrees east of true north (0 until a fix was given) */
    static float getDeclination() {
        return declination;
    }
}
