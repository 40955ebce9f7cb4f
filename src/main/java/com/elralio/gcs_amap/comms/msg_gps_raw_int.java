/*
 * Holds a GPS_RAW_INT message: latitude, longitude and altitude as integers, fix type and visible
 * satellite count. The id is 24, the length 30.
 */
package com.elralio.gcs_amap.comms;

public class msg_gps_raw_int extends GhostMessage {
    private static final long serialVersionUID = 24;
    public static final int Ghost_MSG_ID_GPS_RAW_INT = 24;
    public static final int MessageLength = 30;
    public int lat;
    public int lon;
    public int alt;
    public int fix_type;
    public int satellites_visible;

    public msg_gps_raw_int() {
        this.messageType = Ghost_MSG_ID_GPS_RAW_INT;
        this.messageLength = MessageLength;
    }
}
