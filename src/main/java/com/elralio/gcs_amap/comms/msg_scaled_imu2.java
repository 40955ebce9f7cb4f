/*
 * Holds a SCALED_IMU2 message: accelerometer, gyro and magnetometer readings as one short per
 * axis. The id is 116, the length 22.
 */
package com.elralio.gcs_amap.comms;

public class msg_scaled_imu2 extends GhostMessage {
    private static final long serialVersionUID = 116;
    public static final int Ghost_MSG_ID_SCALED_IMU2 = 116;
    public static final int MessageLength = 22;
    public short xacc;
    public short yacc;
    public short zacc;
    public short xgyro;
    public short ygyro;
    public short zgyro;
    public short xmag;
    public short ymag;
    public short zmag;

    public msg_scaled_imu2() {
        this.messageType = Ghost_MSG_ID_SCALED_IMU2;
        this.messageLength = MessageLength;
    }
}
