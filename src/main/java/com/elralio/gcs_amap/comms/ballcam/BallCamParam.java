/*
 * The transfer classes return one of these constants from getRelativeEnum to identify themselves.
 */
package com.elralio.gcs_amap.comms.ballcam;

public enum BallCamParam {
    VideoResolution,
    VideoQuality,
    PhotoResolution,
    PhotoQuality,
    SetISO,
    BallcamVersion,
    BallCamDefaultSetting,
    SdCardCapacity,
}
