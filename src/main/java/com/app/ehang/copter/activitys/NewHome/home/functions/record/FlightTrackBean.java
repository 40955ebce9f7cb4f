package com.app.ehang.copter.activitys.NewHome.home.functions.record;

/**
 * One sample of a flight track file ('~'-separated fields of a '|'-separated record), as text.
 */
public class FlightTrackBean {
    public String type;
    public String longitude;
    public String latitude;
    public String altitude;
    public String roll;
    public String pitch;
    public String yaw;
    public String mode;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getAltitude() {
        return altitude;
    }
}
