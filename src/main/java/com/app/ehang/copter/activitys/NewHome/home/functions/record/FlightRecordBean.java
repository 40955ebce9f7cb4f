/*
 * Holds latitude, longitude and altitude as three public double fields.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.record;

public class FlightRecordBean {
    public double lat;
    public double lng;
    public double alt;
}
