/*
 * Gets and sets video quality as high, middle or low, sent on the wire as the constant's ordinal
 * 0, 1 or 2 before the trailing 0xff. parsePacket reads reply byte 3 back as an ordinal.
 * Reordering or inserting constants changes both the codes sent and how replies are read.
 */
package com.elralio.gcs_amap.comms.ballcam;

import com.elralio.gcs_amap.comms.ballcam_trans_rpy_t;
import com.elralio.gcs_amap.comms.msg_ballcam_cmd;

public class VideoQuality implements BallCamParamTransfer<VideoQuality.Value>{

    public enum Value{
        high,middle,low
    }

    private Value value;

    public VideoQuality(Value value) {
        this.value = value;
    }

    public VideoQuality() {
        this.value = Value.high;
    }

    @Override
    public msg_ballcam_cmd createWritePacket(int seq) {
        msg_ballcam_cmd cmd = new msg_ballcam_cmd();
        cmd.seq_info = seq;
        cmd.cmd = 82;
        cmd.data = new byte[] {
                (byte)0x81,(byte)0x01,(byte)0x08,(byte)0x03,(byte)0x0a,(byte)0x10,(byte)value.ordinal(),(byte)0xff
        };
        cmd.len = cmd.data.length;
        return cmd;
    }

    @Override
    public msg_ballcam_cmd createReadPacket(int seq) {
        msg_ballcam_cmd cmd = new msg_ballcam_cmd();
        cmd.seq_info = seq;
        cmd.cmd = 82;
        cmd.data = new byte[] {
                (byte)0x81,(byte)0x09,(byte)0x08,(byte)0x03,(byte)0x0a,(byte)0xff
        };
        cmd.len = cmd.data.length;
        return cmd;
    }

    @Override
    public void parsePacket(ballcam_trans_rpy_t camRpy) {
        // Out-of-range bytes, including negative ones, are ignored and the previous value is kept.
        // For example, 1 sets middle, while 3 changes nothing.
        if (camRpy.data[3] > -1 && camRpy.data[3] < Value.values().length)
            this.value = Value.values()[camRpy.data[3]];
    }

    @Override
    public BallCamParam getRelativeEnum() {
        return BallCamParam.VideoQuality;
    }

    @Override
    public Value getValue() {
        return value;
    }
}
