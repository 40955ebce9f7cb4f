/*
 * Maps camera operations to the numeric codes that SendedCameraPacket writes into a frame. The
 * codes skip 4 through 7.
 */
package com.elralio.gcs_amap.comms;

public enum CameraCommand {
    isRecording(0),
    startVideo(1),
    stopVideo(2),
    takePhoto(3),
    getCameraTime(8),
    setCameraTime(9);

    public int value;

    CameraCommand(int v) {
        this.value = v;
    }

    /**
     * This is an instance method, so it needs a constant as receiver; for example
     * isRecording.fromValue(9) gives setCameraTime. Codes outside the six known ones, such as 5,
     * fall back to isRecording and do not fail.
     */
    public CameraCommand fromValue(int x) {
        CameraCommand res;
        switch (x) {
            case 0:
                res = CameraCommand.isRecording;
                break;
            case 1:
                res = CameraCommand.startVideo;
                break;
            case 2:
                res = CameraCommand.stopVideo;
                break;
            case 3:
                res = CameraCommand.takePhoto;
                break;
            case 8:
                res = CameraCommand.getCameraTime;
                break;
            case 9:
                res = CameraCommand.setCameraTime;
                break;
            default:
                res = CameraCommand.isRecording;
                break;
        }
        return res;
    }
}
