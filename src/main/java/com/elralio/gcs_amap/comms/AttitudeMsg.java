/*
 * Holds one attitude report, type 30 with a fixed length of 28, as public fields: a boot-time
 * stamp, roll, pitch, yaw and their three rates. The constructor writes the type and length into
 * the inherited fields.
 */
package com.elralio.gcs_amap.comms;

/*
 *
Message define for Ghost SDK
Ghost_MSG_ID_ATTITUDE,30
Fields: time_boot_ms, roll, pitch, yaw, rollspeed, pitchspeed, yawspeed
 */
public class AttitudeMsg extends GhostMessage {

    private static final long serialVersionUID = AttitudeMsg.Ghost_MSG_ID_ATTITUDE;
    public static final int Ghost_MSG_ID_ATTITUDE = 30;
    public static final int MessageLength = 28;
    public long time_boot_ms;
    public float roll;
    public float pitch;
    public float yaw;
    public float rollspeed;
    public float pitchspeed;
    public float yawspeed;

    public AttitudeMsg() {
        this.messageType = Ghost_MSG_ID_ATTITUDE;
        this.messageLength = MessageLength;

    }

    @Override
    public String toString() {
        // Prints only the three angles and leaves out the time stamp and rates.
        return "AttitudeMsg{" +
                "roll=" + roll +
                ", pitch=" + pitch +
                ", yaw=" + yaw +
                '}';
    }
}
