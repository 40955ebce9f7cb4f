/*
 * Carries one request or result between parts of the app. A Type names the operation, alongside
 * either a named parameter with a float value, a waypoint index or count, or a Locationwp route
 * description. Each constructor fills only the fields its kind of request uses and leaves the rest
 * at null or zero. The string constants are parameter names meant for key.
 */
package com.app.ehang.copter.bean;

import com.elralio.gcs_amap.comms.Locationwp;

/**
 * 传递数据结构
 */
public class Parameter {
    /**
     * 记录类型
     */
    private Type type;
    private String key;
    private float value;
    private int wp_index; //航点下表
    private int way_point_count; //航点总数
    public static final String TAKE_OFF_ARL = "TAKE_OFF_ARL"; //锁定高度
    public static final String RTL_ALT = "RTL_ALT"; //返航高度
    public static final String RTL_ALT_FINAL = "RTL_ALT_FINAL"; //返航安全高度
    public static final String AUTO_VIDEO = "AUTO_VEDIO";  //自动录像
    public static final String WPNAV_LOIT_SPEED = "WPNAV_LOIT_SPEED"; //动力模式
    public static final String WPNAV_SPEED = "WPNAV_SPEED"; //航线速度
    public static final String NOTI_GPSLED="NOTI_GPSLED"; //指示灯,GPS
    public static final String NOTI_HEADLED="NOTI_HEADLED"; //指示灯,机头灯
    public static final String NOTI_ARMLED="NOTI_ARMLED"; //指示灯,解锁指示灯

    public Locationwp getLocationwp() {
        return locationwp;
    }

    public void setLocationwp(Locationwp locationwp) {
        this.locationwp = locationwp;
    }

    Locationwp locationwp;  //航线参数描述结构体

    public Parameter(Type type, int wp_index) {
        this.type = type;
        this.wp_index = wp_index;
    }
    public Parameter(Type type, String key, float value) {
        this.type = type;
        this.key = key;
        this.value = value;
    }
    public Parameter(Type type,String key) {
        this.type = type;
        this.key = key;
    }
    public Parameter(Type type,String key, Locationwp locationwp) {
        this.key = key;
        this.locationwp = locationwp;
        this.type=type;
    }
    public Parameter() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    /**
     * 记录类型
     * @return
     */
    public Type getType() {
        return type;
    }

    /**
     * 记录类型
     * @param type
     */
    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Equality looks at key alone, so two instances with the same key but a different type, value
     * or waypoint data are equal, and a HashSet or HashMap keeps only one of them. hashCode
     * follows the same rule, which keeps the two consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Parameter parameter = (Parameter) o;

        return key.equals(parameter.key);

    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /**
     * Operations are split into reads and writes of named parameters, waypoint transfers
     * (including the first, second and count), take-off altitude, and indicator lights.
     */
    public enum Type{
        READ_PARAMETER,
        WRITE_PARAMETER,
        GET_WP,
        SET_WP,
        SET_FIRST_WP,
        SET_SECOND_WP,
        SET_WAP_POINT_COUNT, //获取航点总数
        PARAMETER,   // 获取参数
        WAY_POINT,   // 获取航线中的航点
        SET_TAKEOFF_ALT,
        GET_TAKEOFF_ALT,
        SET_PILOT_LAMP, //设置指示灯
        GET_PILOT_LAMP  //获取指示灯
    }

    public int getWp_index() {
        return wp_index;
    }

    public void setWp_index(int wp_index) {
        this.wp_index = wp_index;
    }

    public int getWay_point_count() {
        return way_point_count;
    }

    public void setWay_point_count(int way_point_count) {
        this.way_point_count = way_point_count;
    }
}
