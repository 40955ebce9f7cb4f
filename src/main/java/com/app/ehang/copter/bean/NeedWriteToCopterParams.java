/*
 * Four public int fields, all default zero, with no logic.
 */
package com.app.ehang.copter.bean;

public class NeedWriteToCopterParams {
    public int GPS_DETE_TIME;
    public int GPS_DRNG;
    public int GPS_USE_APP;
    public int GPS_URNG;
}
