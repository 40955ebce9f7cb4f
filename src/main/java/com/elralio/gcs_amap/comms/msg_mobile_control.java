/*
 * Message 200 carrying altitude, yaw and eight raw channel values for a target system and
 * component. The constructor fills the inherited type and length (26) fields.
 */
package com.elralio.gcs_amap.comms;

public class msg_mobile_control extends GhostMessage{
	private static final long serialVersionUID = 200L;
	
    public static final int MAVLINK_MSG_ID_MOBILE_CONTROL = 200;
    public static final int MessageLength = 26;

    public int target_system, target_component;
    public float alt,yaw;
    public short   chan1_raw,chan2_raw,chan3_raw,chan4_raw,chan5_raw,chan6_raw,chan7_raw,chan8_raw;

    public msg_mobile_control() {
        this.messageType = MAVLINK_MSG_ID_MOBILE_CONTROL;
        this.messageLength = MessageLength;
    }

    /**
     * target_system and target_component are left out, so the text shows only the control values.
     */
    @Override
    public String toString() {
        return "msg_mobile_control{" +
                "alt=" + alt +
                ", yaw=" + yaw +
                ", chan1_raw=" + chan1_raw +
                ", chan2_raw=" + chan2_raw +
                ", chan3_raw=" + chan3_raw +
                ", chan4_raw=" + chan4_raw +
                ", chan5_raw=" + chan5_raw +
                ", chan6_raw=" + chan6_raw +
                ", chan7_raw=" + chan7_raw +
                ", chan8_raw=" + chan8_raw +
                '}';
    }
}
