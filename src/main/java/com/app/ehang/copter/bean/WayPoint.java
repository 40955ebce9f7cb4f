/*
 * Mutable waypoint holding a position, a height and a speed; the no-argument constructor leaves
 * the position null and both numbers 0.
 */
package com.app.ehang.copter.bean;

public class WayPoint {
    public int height;
    public LatLng latLng;
    public int speed;

    public WayPoint() {
    }

    public WayPoint(int h, LatLng latLng, int speed) {
        this.height = h;
        this.latLng = latLng;
        this.speed = speed;
    }
}
