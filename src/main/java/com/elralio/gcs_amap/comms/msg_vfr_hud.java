/*
 * Holds a VFR_HUD message: airspeed, groundspeed, altitude and climb as floats, heading and
 * throttle as integers. The id is 74, the length 20.
 */
package com.elralio.gcs_amap.comms;

public class msg_vfr_hud extends GhostMessage {
    private static final long serialVersionUID = 74;
    public static final int Ghost_MSG_ID_VFR_HUD = 74;
    public static final int MessageLength = 20;
    public float airspeed;
    public float groundspeed;
    public float alt;
    public float climb;
    public int heading;
    public int throttle;

    public msg_vfr_hud() {
        this.messageType = Ghost_MSG_ID_VFR_HUD;
        this.messageLength = MessageLength;
    }
}
