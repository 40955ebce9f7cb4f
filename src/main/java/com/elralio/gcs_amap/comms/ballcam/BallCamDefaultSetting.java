/*
 * Builds the ball-camera commands for the default-setting parameter under the BallCamParamTransfer
 * contract. Both packets use command code 82 and a constant byte sequence, so nothing varies
 * between calls except seq_info. Replies are not decoded, and no camera state can be read back
 * through this class.
 */
package com.elralio.gcs_amap.comms.ballcam;

import com.elralio.gcs_amap.comms.ballcam_trans_rpy_t;
import com.elralio.gcs_amap.comms.msg_ballcam_cmd;

import java.util.HashMap;
import java.util.Map;

public class BallCamDefaultSetting implements BallCamParamTransfer<Map<BallCamParam,Object>> {

    @Override
    public msg_ballcam_cmd createWritePacket(int seq) {
        msg_ballcam_cmd cmd = new msg_ballcam_cmd();
        cmd.seq_info = seq;
        cmd.cmd = 82;
        cmd.data = new byte[] {(byte)0x81,(byte)0x01,(byte)0x08,(byte)0x04,(byte)0x0a,(byte)0x11,(byte)0x00,(byte)0xff};
        // len is taken from the array, so it stays correct if the byte sequence is edited.
        cmd.len = cmd.data.length;
        return cmd;
    }

    @Override
    public msg_ballcam_cmd createReadPacket(int seq) {
        msg_ballcam_cmd cmd = new msg_ballcam_cmd();
        cmd.seq_info = seq;
        cmd.cmd = 82;
        cmd.data = new byte[] {(byte)0x81,(byte)0x01,(byte)0x04,(byte)0x83,(byte)0x00,(byte)0xff};
        cmd.len = cmd.data.length;
        return cmd;
    }

    @Override
    public void parsePacket(ballcam_trans_rpy_t camRpy) {}

    @Override
    public BallCamParam getRelativeEnum() {
        return BallCamParam.BallCamDefaultSetting;
    }

    @Override
    public Map<BallCamParam, Object> getValue() {
        // Each call returns a new empty map, so anything a caller puts into it is not kept.
        return new HashMap<>();
    }
}
