/*
 * Holds a ball-camera reply, type 188 with a fixed length of 11: sequence info, id, length and an
 * eight-byte data buffer. Unlike ballcam_trans_rpy_t, it has no init of its own.
 */
package com.elralio.gcs_amap.comms;

import java.util.Arrays;

public class msg_ballcam_rpy extends GhostMessage {
	private static final long serialVersionUID = msg_ballcam_rpy.Ghost_MSG_ID_BALLCAM_RPY;

	public static final int Ghost_MSG_ID_BALLCAM_RPY = 188;
	public static final int MessageLength = 11;
	public byte[] data=new byte[8];
	public int seq_info;
	public int id;
	public int len;

	public msg_ballcam_rpy() {
		this.messageType = Ghost_MSG_ID_BALLCAM_RPY;
		this.messageLength = MessageLength;
	}

	@Override
	public String toString() {
		return "msg_ballcam_rpy{" +
				"data=" + Arrays.toString(data) +
				", seq_info=" + seq_info +
				", id=" + id +
				", len=" + len +
				'}';
	}
}
