package com.app.ehang.copter.utils;

import com.app.ehang.copter.bean.LatLng;

/**
 * Ground distance between two nearby points.
 */
public class CalculateDistance {

    private static final double EARTH_RADIUS = 6371000;

    /**
     * Distance in metres between a and b on a flat projection around them (good for the short
     * distances between phone, drone and map points).
     */
    public static double GetShortDistance(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double meanLat = Math.toRadians((a.latitude + b.latitude) / 2);
        double x = EARTH_RADIUS * Math.cos(meanLat) * dLng;
        double y = EARTH_RADIUS * dLat;
        return Math.sqrt(x * x + y * y);
    }
}
