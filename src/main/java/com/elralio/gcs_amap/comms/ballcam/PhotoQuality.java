/*
 * Gets and sets the camera's photo quality as one of four Value codes. createWritePacket places
 * the chosen code just before the trailing 0xff of a fixed command. createReadPacket sends the
 * matching query, and parsePacket turns reply byte 3 back into a Value that getValue returns.
 * value starts as high unless the other constructor supplies one.
 */
package com.elralio.gcs_amap.comms.ballcam;

import com.elralio.gcs_amap.comms.ballcam_trans_rpy_t;
import com.elralio.gcs_amap.comms.msg_ballcam_cmd;

public class PhotoQuality implements BallCamParamTransfer<PhotoQuality.Value>{

    public enum Value{
        high(0),middle(1),low(2),jpeg_raw(3);
        public int value;
        Value(int value) {
            this.value = value;
        }
        /**
         * Maps a wire code back to its constant. Any code outside 0 to 3, including negative
         * bytes, falls back to high, so this never returns null.
         */
        static Value fromValue(int value) {
            Value obj;
            switch (value) {
                case 0:
                    obj = high;
                    break;
                case 1:
                    obj = middle;
                    break;
                case 2:
                    obj = low;
                    break;
                case 3:
                    obj = jpeg_raw;
                    break;
                default:
                    obj = high;
                    break;
            }
            return obj;
        }
    }

    public Value value;

    /**
     * value must not be null, because createWritePacket reads value.value.
     */
    public PhotoQuality(Value value) {
        this.value = value;
    }

    public PhotoQuality() {
        this.value = Value.high;
    }

    @Override
    public msg_ballcam_cmd createWritePacket(int seq) {
        msg_ballcam_cmd cmd = new msg_ballcam_cmd();
        cmd.seq_info = seq;
        cmd.cmd = 82;
        cmd.data = new byte[] {
                (byte)0x81,(byte)0x01,(byte)0x08,(byte)0x01,(byte)0x01,(byte)0x10,(byte)value.value,(byte)0xff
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
                (byte)0x81,(byte)0x09,(byte)0x08,(byte)0x01,(byte)0x01,(byte)0xff
        };
        cmd.len = cmd.data.length;
        return cmd;
    }

    @Override
    public void parsePacket(ballcam_trans_rpy_t camRpy) {
        // Example: a reply byte 3 of 2 sets low, and a byte of 7 sets high.
        value = Value.fromValue(camRpy.data[3]);
    }

    @Override
    public BallCamParam getRelativeEnum() {
        return BallCamParam.PhotoQuality;
    }

    @Override
    public Value getValue() {
        return value;
    }
}
