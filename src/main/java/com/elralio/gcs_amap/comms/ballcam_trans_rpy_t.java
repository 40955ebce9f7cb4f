/*
 * Decodes a ball-camera reply of type 192. init reads sequence, id and length from indices 6 to 8
 * and copies the payload that starts at 9.
 */
package com.elralio.gcs_amap.comms;

import java.util.Arrays;

public class ballcam_trans_rpy_t extends GhostMessage {
    public static final int ID = 192;
    public byte seq;
    public byte id;
    public byte len;
    public byte[] data = new byte[56];

    public ballcam_trans_rpy_t() {
        messageType = ID;
        messageLength = 59;
    }

    public void init(byte[] data) {
        this.seq = data[6];
        this.id = data[7];
        this.len = data[8];
        // The copy is capped by the unsigned length, the 56-byte buffer and the bytes left in the
        // frame, so len 200 with a 20-byte frame copies 11.
        int count = Math.min(this.len & 0xFF, Math.min(this.data.length, data.length - 9));
        if (count > 0) {
            System.arraycopy(data, 9, this.data, 0, count);
        }
    }

    @Override
    public String toString() {
        return "ballcam_trans_rpy_t{" +
                "data=" + Arrays.toString(data) +
                ", seq=" + seq +
                ", id=" + id +
                ", len=" + len +
                '}';
    }
}
