/*
 * Waypoint with an int index and string coordinates; identity is the index alone, so equals and
 * hashCode ignore the coordinates.
 */
package com.app.ehang.copter.bean;

import com.app.ehang.copter.utils.StringUtil;

import java.io.Serializable;

// 规划模式 的 航点
public class MultiPlanBean implements Serializable {
    private int index;
    private String lng , lat;

    /**
     * Takes longitude before latitude, the reverse of the LatLng constructor.
     */
    public MultiPlanBean(int index, String lng, String lat) {
        this.index = index;
        this.lng = lng;
        this.lat = lat;
    }

    public int getIndex() {
        return index;
    }

    public MultiPlanBean setIndex(int index) {
        this.index = index;
        return this;
    }

    public String getLng() {
        return lng;
    }

    public MultiPlanBean setLng(String lng) {
        this.lng = lng;
        return this;
    }

    public String getLat() {
        return lat;
    }

    public MultiPlanBean setLat(String lat) {
        this.lat = lat;
        return this;
    }

    /**
     * Parses the strings into a LatLng with latitude first; any failure, such as one blank or
     * non-numeric value, is swallowed and yields null, as does both being blank.
     */
    public LatLng getLatLng(){
        LatLng latLng = null;
        if (!StringUtil.isBlank(lat) || !StringUtil.isBlank(lng)){
            try{
                latLng = new LatLng(Double.valueOf(lat) , Double.valueOf(lng));
            }catch (Throwable e){
            }
        }
        return latLng;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MultiPlanBean that = (MultiPlanBean) o;

        // Two waypoints with the same index but different coordinates are equal, so a set keeps
        // only one of them.
        if (index != that.index) return false;

        return true;
    }

    @Override
    public String toString() {
        return "MultiPlanBean{" +
                "index=" + index +
                ", lng='" + lng + '\'' +
                ", lat='" + lat + '\'' +
                '}';
    }

    @Override
    public int hashCode() {
        return index;
    }
}
