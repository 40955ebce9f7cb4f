/*
 * Declares no payload fields, so an instance holds only the id 35 and the length 22 that it sets
 * in GhostMessage.
 */
package com.elralio.gcs_amap.comms;

public class msg_rc_channels_raw extends GhostMessage {
    private static final long serialVersionUID = 35;
    public static final int Ghost_MSG_ID_RC_CHANNELS_RAW = 35;
    public static final int MessageLength = 22;

    public msg_rc_channels_raw() {
        this.messageType = Ghost_MSG_ID_RC_CHANNELS_RAW;
        this.messageLength = MessageLength;
    }
}
