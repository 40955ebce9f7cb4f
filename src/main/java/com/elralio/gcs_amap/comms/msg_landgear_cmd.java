/*
 * Message 190 carrying a cmd code and a period. The constructor stamps the id and a MessageLength
 * of 3 into the inherited fields, and the id also serves as serialVersionUID.
 */
package com.elralio.gcs_amap.comms;

public class msg_landgear_cmd extends GhostMessage{
	private static final long serialVersionUID = 190L;
    public static final int Ghost_MSG_ID_LANDGEAR_CMD = 190;
    public static final int MessageLength = 3;

    public int cmd;
    public short period;

    public msg_landgear_cmd() {
        this.messageType = Ghost_MSG_ID_LANDGEAR_CMD;
        this.messageLength = MessageLength;
    }

	@Override
	public String toString() {
		return "msg_landgear_cmd{" +
				"cmd=" + cmd +
				", period=" + period +
				'}';
	}
}
