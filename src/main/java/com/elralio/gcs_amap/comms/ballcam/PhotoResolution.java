/*
 * Gets and sets photo resolution as one of three Value codes: 0, 1 and 3. createWritePacket embeds
 * the code before the trailing 0xff, createReadPacket builds the matching query, and parsePacket
 * maps reply byte 3 back through fromValue. The default constructor starts at R12M.
 */
package com.elralio.gcs_amap.comms.ballcam;

import com.elralio.gcs_amap.comms.ballcam_trans_rpy_t;
import com.elralio.gcs_amap.comms.msg_ballcam_cmd;

public class PhotoResolution implements BallCamParamTransfer<PhotoResolution.Value> {

    public enum Value{
        R12M(0),R8M(1),R5M(3);
        public int value;
        Value(int value) {
            this.value = value;
        }
        /**
         * Codes other than 0, 1 and 3, including 2 and negative bytes, map to R12M.
         */
        static Value fromValue(int value) {
            Value obj;
            switch (value) {
                case 0:
                    obj = R12M;
                    break;
                case 1:
                    obj = R8M;
                    break;
                case 3:
                    obj = R5M;
                    break;
                default:
                    obj = R12M;
                    break;
            }
            return obj;
        }
    }

    /**
     * Private, so it changes only through the constructors and parsePacket.
     */
    private Value value;

    public PhotoResolution() {
        value = Value.R12M;
    }

    public PhotoResolution(Value value) {
        this.value = value;
    }

    @Override
    public msg_ballcam_cmd createWritePacket(int seq) {
        msg_ballcam_cmd cmd = new msg_ballcam_cmd();
        cmd.seq_info = seq;
        cmd.cmd = 82;
        // Only the byte before 0xff depends on value. R5M writes 3, not its ordinal 2.
        cmd.data = new byte[] {
                (byte)0x81,(byte)0x01,(byte)0x08,(byte)0x00,(byte)0x01,(byte)0x10,(byte)value.value,(byte)0xff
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
                (byte)0x81,(byte)0x09,(byte)0x08,(byte)0x00,(byte)0x01,(byte)0xff
        };
        cmd.len = cmd.data.length;
        return cmd;
    }

    @Override
    public void parsePacket(ballcam_trans_rpy_t camRpy) {
        // Reads reply byte 3, so a data array shorter than four bytes throws here.
        value = Value.fromValue(camRpy.data[3]);
    }

    @Override
    public BallCamParam getRelativeEnum() {
        return BallCamParam.PhotoResolution;
    }

    @Override
    public Value getValue() {
        return value;
    }
}
