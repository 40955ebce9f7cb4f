/*
 * Contract for one camera parameter: build write and read command packets tagged with a sequence
 * number, decode a reply into the object's state, and expose that state as T under its
 * BallCamParam key.
 */
package com.elralio.gcs_amap.comms.ballcam;

import com.elralio.gcs_amap.comms.ballcam_trans_rpy_t;
import com.elralio.gcs_amap.comms.msg_ballcam_cmd;

public interface BallCamParamTransfer<T> {
    msg_ballcam_cmd createWritePacket(int seq);
    msg_ballcam_cmd createReadPacket(int seq);
    void parsePacket(ballcam_trans_rpy_t camRpy);
    BallCamParam getRelativeEnum();
    T getValue();
}
