/*
 * Message 189 holding a distance, a height, waypoint speed and acceleration values, use_param and
 * a seq. The constructor sets the inherited type and length fields to 189 and 30.
 */
package com.elralio.gcs_amap.comms;

public class msg_lean_back extends GhostMessage {
    private static final long serialVersionUID = 189;
    public static final int Ghost_MSG_ID_LEAN_BACK = 189;
    public static final int MessageLength = 30;
    /**
     * Static and mutable, so one counter starting at 1 is shared by every instance. This differs
     * from the per-message seq field.
     */
    public static int baseSeq = 1;
    public float distance;
    public float height;
    public float wp_speed_cms;
    public float wp_speed_up_cms;
    public float wp_speed_down_cms;
    public float wp_accel_cms;
    public float wp_accel_z_cms;
    public int use_param;
    public int seq;

    public msg_lean_back() {
        this.messageType = Ghost_MSG_ID_LEAN_BACK;
        this.messageLength = MessageLength;
    }

    @Override
    public String toString() {
        return "msg_lean_back{" +
                "distance=" + distance +
                ", height=" + height +
                ", wp_speed_cms=" + wp_speed_cms +
                ", wp_speed_up_cms=" + wp_speed_up_cms +
                ", wp_speed_down_cms=" + wp_speed_down_cms +
                ", wp_accel_cms=" + wp_accel_cms +
                ", wp_accel_z_cms=" + wp_accel_z_cms +
                ", use_param=" + use_param +
                ", seq=" + seq +
                '}';
    }
}
