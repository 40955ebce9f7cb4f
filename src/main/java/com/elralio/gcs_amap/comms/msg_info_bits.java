/*
 * Holds one bms_info value under type 186 with a fixed length of 4, and the type number also
 * serves as serialVersionUID.
 */
package com.elralio.gcs_amap.comms;

public class msg_info_bits extends GhostMessage {

	public long bms_info;

	public static final int MessageLength = 4;
	public static final int Ghost_MSG_ID_INFO_BITS = 186;
	private static final long serialVersionUID = Ghost_MSG_ID_INFO_BITS;

	public msg_info_bits() {
		this.messageType = Ghost_MSG_ID_INFO_BITS;
		this.messageLength = MessageLength;
	}
}
