/*
 * Holds a RAW_IMU message: accelerometer, gyro and magnetometer readings, one short for each of x,
 * y and z. The id is 27, the length 26.
 */
package com.elralio.gcs_amap.comms;

public class msg_raw_imu extends GhostMessage {
    private static final long serialVersionUID = 27;
    public static final int Ghost_MSG_ID_RAW_IMU = 27;
    public static final int MessageLength = 26;
    public short xacc;
    public short yacc;
    public short zacc;
    public short xgyro;
    public short ygyro;
    public short zgyro;
    public short xmag;
    public short ymag;
    public short zmag;

    public msg_raw_imu() {
        this.messageType = Ghost_MSG_ID_RAW_IMU;
        this.messageLength = MessageLength;
    }
}
