/*
 * Holds a SENSOR_OFFSETS message (id 150, length 42): magnetic declination, raw pressure and
 * temperature, gyro and accelerometer calibration floats per axis, and magnetometer offsets as
 * shorts.
 */
package com.elralio.gcs_amap.comms;

public class msg_sensor_offsets extends GhostMessage {
    private static final long serialVersionUID = 150;
    public static final int Ghost_MSG_ID_SENSOR_OFFSETS = 150;
    public static final int MessageLength = 42;
    public float mag_declination;
    public int raw_press;
    public int raw_temp;
    public float gyro_cal_x;
    public float gyro_cal_y;
    public float gyro_cal_z;
    public float accel_cal_x;
    public float accel_cal_y;
    public float accel_cal_z;
    public short mag_ofs_x;
    public short mag_ofs_y;
    public short mag_ofs_z;

    public msg_sensor_offsets() {
        this.messageType = Ghost_MSG_ID_SENSOR_OFFSETS;
        this.messageLength = MessageLength;
    }
}
