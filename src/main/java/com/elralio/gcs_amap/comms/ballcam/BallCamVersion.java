/*
 * Reads the camera's version number as a Float. createReadPacket builds the query with command
 * code 82, parsePacket decodes the reply from byte 3 onward, and getValue returns the last decoded
 * number. value is 0.0 until a reply parses. createWritePacket returns a new command with no
 * fields set.
 */
package com.elralio.gcs_amap.comms.ballcam;

import com.elralio.gcs_amap.comms.ballcam_trans_rpy_t;
import com.elralio.gcs_amap.comms.msg_ballcam_cmd;

public class BallCamVersion implements BallCamParamTransfer<Float> {

    public Float value;

    public BallCamVersion() {
        value = 0.0F;
    }

    @Override
    public msg_ballcam_cmd createWritePacket(int seq) {
        msg_ballcam_cmd cmd = new msg_ballcam_cmd();
        return cmd;
    }

    @Override
    public msg_ballcam_cmd createReadPacket(int seq) {
        msg_ballcam_cmd cmd = new msg_ballcam_cmd();
        cmd.seq_info = seq;
        cmd.cmd = 82;
        cmd.data = new byte[] {
                (byte)0x81,(byte)0x09,(byte)0x08,(byte)0x01,(byte)0x04,(byte)0xff
        };
        cmd.len = cmd.data.length;
        return cmd;
    }

    @Override
    public void parsePacket(ballcam_trans_rpy_t camRpy) {
        try {
            // Bytes above 0x30 are treated as characters; anything up to 0x30, including any
            // negative byte, takes the nibble path.
            if (camRpy.data[3] > 0x30) {
                // version digits sent as ASCII characters
                String tmp = (char) camRpy.data[3] + "." + (char) camRpy.data[4] + (char) camRpy.data[5] + (char) camRpy.data[6];
                value = Float.parseFloat(tmp);
            } else {
                // version sent as nibbles: four for the major part, four for the minor part
                int high = ((camRpy.data[3] & 0xf) << 12) + ((camRpy.data[4] & 0xf) << 8) + ((camRpy.data[5] & 0xf) << 4) + (camRpy.data[6] & 0xf);
                int low = ((camRpy.data[7] & 0xf) << 12) + ((camRpy.data[8] & 0xf) << 8) + ((camRpy.data[9] & 0xf) << 4) + (camRpy.data[10] & 0xf);
                String tmp = high + "." + (low>=10?low:"0"+low);
                value = Float.parseFloat(tmp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public BallCamParam getRelativeEnum() {
        return BallCamParam.BallcamVersion;
    }

    @Override
    public Float getValue() {
        return value;
    }
}
