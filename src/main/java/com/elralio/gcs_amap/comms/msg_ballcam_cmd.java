/*
 * Holds a ball-camera command, type 187 with a fixed length of 11, as sequence info, command,
 * length and an eight-byte data buffer. serialVersionUID reuses the type number.
 */
package com.elralio.gcs_amap.comms;

import java.util.Arrays;

public class msg_ballcam_cmd extends GhostMessage {
	public int seq_info;
	public int cmd;
	public int len;
	public byte[] data=new byte[8];

	public static final int MessageLength = 11;
	public static final int Ghost_MSG_ID_BALLCAM_CMD = 187;
	private static final long serialVersionUID = Ghost_MSG_ID_BALLCAM_CMD;

	public msg_ballcam_cmd() {
		this.messageType = Ghost_MSG_ID_BALLCAM_CMD;
		this.messageLength = MessageLength;
	}

	@Override
	public String toString() {
		return "msg_ballcam_cmd{" +
				"cmd=" + cmd +
				", seq_info=" + seq_info +
				", len=" + len +
				", data=" + Arrays.toString(data) +
				'}';
	}
}
