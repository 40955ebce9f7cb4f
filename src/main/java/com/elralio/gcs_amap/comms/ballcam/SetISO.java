/*
 * Gets and sets the camera ISO as one of six Value codes. createWritePacket embeds the chosen code
 * before the trailing 0xff, and createReadPacket builds the query. parsePacket converts reply byte
 * 3 through fromValue, and getValue returns the result. The default constructor starts at
 * ISO_AUTO.
 */
package com.elralio.gcs_amap.comms.ballcam;

import com.elralio.gcs_amap.comms.ballcam_trans_rpy_t;
import com.elralio.gcs_amap.comms.msg_ballcam_cmd;

public class SetISO implements BallCamParamTransfer<SetISO.Value> {

    public enum Value{
        /**
         * Codes are not ordinals: ISO_400 is 3 and code 2 has no constant. Writes therefore use
         * value.value, and reads go through fromValue.
         */
        ISO_AUTO(0),ISO_100(1),ISO_400(3),ISO_800(4),ISO_1600(5),ISO_3200(6);
        int value;
        Value(int value) {
            this.value = value;
        }
        /**
         * Unknown codes, including 2 and negative bytes, fall back to ISO_AUTO.
         */
        static Value fromValue(int value) {
            Value obj;
            switch (value) {
                case 0:
                    obj = ISO_AUTO;
                    break;
                case 1:
                    obj = ISO_100;
                    break;
                case 3:
                    obj = ISO_400;
                    break;
                case 4:
                    obj = ISO_800;
                    break;
                case 5:
                    obj = ISO_1600;
                    break;
                case 6:
                    obj = ISO_3200;
                    break;
                default:
                    obj = ISO_AUTO;
                    break;
            }
            return obj;
        }
    }

    private Value value;

    public SetISO(Value value) {
        this.value = value;
    }

    public SetISO() {
        this.value = Value.ISO_AUTO;
    }

    @Override
    public msg_ballcam_cmd createWritePacket(int seq) {
        msg_ballcam_cmd cmd = new msg_ballcam_cmd();
        cmd.seq_info = seq;
        cmd.cmd = 82;
        // The code sits just before 0xff. For example, ISO_800 writes 4, which fromValue maps back
        // to ISO_800.
        cmd.data = new byte[] {
                (byte)0x81,(byte)0x01,(byte)0x08,(byte)0x00,(byte)0x03,(byte)0x10,(byte)value.value,(byte)0xff,
        };
        cmd.len = cmd.data.length;
        return cmd;
    }

    @Override
    public msg_ballcam_cmd createReadPacket(int seq) {
        msg_ballcam_cmd cmd = new msg_ballcam_cmd();
        cmd.seq_info = seq;
        cmd.cmd = 82;
        // Unlike the write, this query ends with 0x10 then 0xff and carries no code.
        cmd.data = new byte[] {
                (byte)0x81,(byte)0x09,(byte)0x08,(byte)0x00,(byte)0x03,(byte)0x10,(byte)0xff,
        };
        cmd.len = cmd.data.length;
        return cmd;
    }

    @Override
    public void parsePacket(ballcam_trans_rpy_t camRpy) {
        // Example: a reply byte 3 of 5 sets ISO_1600.
        value = Value.fromValue(camRpy.data[3]);
    }

    @Override
    public BallCamParam getRelativeEnum() {
        return BallCamParam.SetISO;
    }

    @Override
    public Value getValue() {
        return value;
    }
}
