/*
 * Serializable pair of int counters, waypoint and avatar, each with a plain getter and setter;
 * both start at zero.
 */
package com.app.ehang.copter.bean;

import java.io.Serializable;

public class FlyTimesBean implements Serializable {
    private int waypoint;
    private int avatar;

    public int getWaypoint() {
        return waypoint;
    }

    public void setWaypoint(int waypoint) {
        this.waypoint = waypoint;
    }

    public int getAvatar() {
        return avatar;
    }

    public void setAvatar(int avatar) {
        this.avatar = avatar;
    }
}
