/*
 * Plain holder for the camera's SD card, mode and recording flags plus a recording time; toString
 * prints every field on one line.
 */
package com.elralio.gcs_amap.comms.ballcam;

public class BallCamStatus {
    public boolean hasSdCard;
    public boolean isVideoMode;
    public boolean isRecordReady;
    public boolean isRecording;
    public int recordTime;

    @Override
    public String toString() {
        return "BallCamStatus{" +
                "hasSdCard=" + hasSdCard +
                ", isVideoMode=" + isVideoMode +
                ", isRecordReady=" + isRecordReady +
                ", isRecording=" + isRecording +
                ", recordTime=" + recordTime +
                '}';
    }
}
