/*
 * Maps the camera's video-resolution setting to and from ballcam command packets.
 * createWritePacket and createReadPacket each build a msg_ballcam_cmd with command 82, the
 * caller's sequence number and a fixed byte sequence. The write packet carries the chosen Value's
 * ordinal as its seventh data byte. parsePacket takes a new value from data byte 3 of a reply. The
 * constructor without arguments starts at the first Value.
 */
package com.elralio.gcs_amap.comms.ballcam;

import com.elralio.gcs_amap.comms.ballcam_trans_rpy_t;
import com.elralio.gcs_amap.comms.msg_ballcam_cmd;

public class VideoResolution implements BallCamParamTransfer<VideoResolution.Value> {

    /**
     * The code on the wire is the ordinal.
     */
    public enum Value {
        Q4K2KP24, Q4K2KP30, Q1520P24, Q1520P30, Q1080P25, Q1080P30, Q1080P60, Q1080P120
    }

    private Value value;

    public VideoResolution(Value value) {
        this.value = value;
    }

    public VideoResolution() {
        this.value = Value.Q4K2KP24;
    }

    @Override
    public msg_ballcam_cmd createWritePacket(int seq) {
        msg_ballcam_cmd cmd = new msg_ballcam_cmd();
        cmd.seq_info = seq;
        cmd.cmd = 82;
        cmd.data = new byte[] {
                (byte)0x81,(byte)0x01,(byte)0x08,(byte)0x03,(byte)0x01,(byte)0x10,(byte)value.ordinal(),(byte)0xff
        };
        // len is taken from the array just built, so it stays right if the byte sequence changes.
        cmd.len = cmd.data.length;
        return cmd;
    }

    @Override
    public msg_ballcam_cmd createReadPacket(int seq) {
        msg_ballcam_cmd cmd = new msg_ballcam_cmd();
        cmd.seq_info = seq;
        cmd.cmd = 82;
        cmd.data = new byte[] {
                (byte)0x81,(byte)0x09,(byte)0x08,(byte)0x03,(byte)0x01,(byte)0xff
        };
        cmd.len = cmd.data.length;
        return cmd;
    }

    @Override
    public void parsePacket(ballcam_trans_rpy_t camRpy) {
        // Only codes 0 to 7 index the eight constants; a negative code or 8 and above leaves the
        // value unchanged.
        if (camRpy.data[3] > -1 && camRpy.data[3] < Value.values().length)
            this.value = Value.values()[camRpy.data[3]];
    }

    @Override
    public BallCamParam getRelativeEnum() {
        return BallCamParam.VideoResolution;
    }

    @Override
    public Value getValue() {
        return value;
    }
}
