package com.app.ehang.copter.utils;

import com.app.ehang.copter.bean.LatLng;

/**
 * Converts between the drone's and phone's GPS coordinates (WGS-84) and the coordinates the map
 * pages draw in (GCJ-02, the datum Chinese map services use; outside China both are the same).
 * Standard public GCJ-02 formula; the reverse is solved by iteration.
 */
public class MapUtil {

    private static final MapUtil INSTANCE = new MapUtil();
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    public static MapUtil getInstance() {
        return INSTANCE;
    }

    /** drone/phone (WGS-84) -> map (GCJ-02); null gives null */
    public LatLng AntiLatLng(LatLng wgs) {
        if (wgs == null) return null;
        if (outOfChina(wgs.latitude, wgs.longitude)) return new LatLng(wgs.latitude, wgs.longitude);
        double[] d = delta(wgs.latitude, wgs.longitude);
        return new LatLng(wgs.latitude + d[0], wgs.longitude + d[1]);
    }

    /** map (GCJ-02) -> drone (WGS-84); null gives null */
    public LatLng OrgLatLng(LatLng gcj) {
        if (gcj == null) return null;
        if (outOfChina(gcj.latitude, gcj.longitude)) return new LatLng(gcj.latitude, gcj.longitude);
        double lat = gcj.latitude, lng = gcj.longitude;
        for (int i = 0; i < 30; i++) {
            LatLng g = AntiLatLng(new LatLng(lat, lng));
            double dLat = g.latitude - gcj.latitude, dLng = g.longitude - gcj.longitude;
            lat -= dLat;
            lng -= dLng;
            if (Math.abs(dLat) < 1e-10 && Math.abs(dLng) < 1e-10) break;
        }
        return new LatLng(lat, lng);
    }

    private static boolean outOfChina(double lat, double lng) {
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    private static double[] delta(double lat, double lng) {
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{dLat, dLng};
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
