/*
 * Queries SD card capacity and stores it as text in the form "current/total", built from two
 * numbers in the reply. There is no write command, so createWritePacket returns null. value reads
 * "0/0" until a reply is parsed.
 */
package com.elralio.gcs_amap.comms.ballcam;

import com.elralio.gcs_amap.comms.Global;
import com.elralio.gcs_amap.comms.ballcam_trans_rpy_t;
import com.elralio.gcs_amap.comms.msg_ballcam_cmd;

public class SdCardCapacity implements BallCamParamTransfer<String> {

    public String value;

    public SdCardCapacity() {
        value = "0/0";
    }

    @Override
    public msg_ballcam_cmd createWritePacket(int seq) {
        return null;
    }

    @Override
    public msg_ballcam_cmd createReadPacket(int seq) {
        msg_ballcam_cmd cmd = new msg_ballcam_cmd();
        cmd.seq_info = seq;
        cmd.cmd = 82;
        cmd.data = new byte[] {
                (byte)0xC1,(byte)0x22,(byte)0x22,(byte)0xff
        };
        cmd.len = cmd.data.length;
        return cmd;
    }

    @Override
    public void parsePacket(ballcam_trans_rpy_t camRpy) {
        // The total is read at offset 5 and the current value at offset 13, eight bytes apart. For
        // example, Cap 64 and CurCap 10 give "10/64".
        long Cap = Global.bytesToInt64H2L(camRpy.data, 5);
        long CurCap = Global.bytesToInt64H2L(camRpy.data, 13);
        value = CurCap + "/" + Cap;
    }

    @Override
    public BallCamParam getRelativeEnum() {
        return BallCamParam.SdCardCapacity;
    }

    @Override
    public String getValue() {
        return value;
    }
}
