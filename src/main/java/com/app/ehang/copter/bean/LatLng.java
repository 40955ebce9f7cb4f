/*
 * Holds a latitude/longitude pair with value equality, and persists one such pair as JSON in
 * preferences under a single fixed key, written by cacheTakeoffLocation and read back by
 * getTakeoffLocation.
 */
package com.app.ehang.copter.bean;

import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.StringUtil;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.util.LogUtils;

import java.io.Serializable;

public class LatLng implements Serializable {

    public double latitude;
    public double longitude;

    public LatLng(double latitude , double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LatLng latLng = (LatLng) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching the
        // bit-based hashCode below.
        if (Double.compare(latLng.latitude, latitude) != 0) return false;
        if (Double.compare(latLng.longitude, longitude) != 0) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(latitude);
        // Folds the 64 bits of each coordinate into 32 by XOR of the high and low halves, then
        // combines the two with the usual 31 multiplier.
        result = (int) (temp ^ (temp>>>32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp>>>32));
        return result;
    }

    public LatLng(String latitude , String longitude){
        try{
            this.latitude = Double.valueOf(latitude);
            this.longitude = Double.valueOf(longitude);
        }catch (Exception e){
            this.latitude = 0;
            this.longitude = 0;
            LogUtils.d(e.getMessage());
        }
    }

    public LatLng() {
    }

    @Override
    public String toString() {
        return "LatLng{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }

    private static final String CACHE_KEY = "LatLng_cache_key";

    /**
     * Returns null when nothing is cached or the stored JSON is malformed, so callers must check
     * for null.
     */
    public static LatLng getTakeoffLocation(){
        LatLng latLng = null;
        String json = PreferenceUtil.getString(CACHE_KEY);
        if (!StringUtil.isBlank(json)){
            try{
                latLng = GsonUtil.getGson().fromJson(json , LatLng.class);
            }catch (JsonSyntaxException e1){
                LogUtils.e(e1.getMessage());
            }
        }
        return latLng;
    }

    /**
     * Overwrites any previously cached location; only one is kept.
     */
    public void cacheTakeoffLocation(){
        String json = GsonUtil.getGson().toJson(this);
        PreferenceUtil.putString(CACHE_KEY , json);
    }

}
