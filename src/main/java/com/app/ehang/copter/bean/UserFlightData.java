/*
 * Plain data record of one flight entry, with every field kept as a public string.
 */
package com.app.ehang.copter.bean;

import java.io.Serializable;

public class UserFlightData  implements Serializable{
    public String id;
    public String record;
    public String category;
    public String info;
    public String time;
    public String lat;
    public String lng;
    public String timeZone;
}
