/*
 * Holds a MISSION_ACK message with a single type field; the id is 47 and the length 3.
 */
package com.elralio.gcs_amap.comms;

public class msg_mission_ack extends GhostMessage {
    private static final long serialVersionUID = 47;
    public static final int Ghost_MSG_ID_MISSION_ACK = 47;
    public static final int MessageLength = 3;
    public int type;

    public msg_mission_ack() {
        this.messageType = Ghost_MSG_ID_MISSION_ACK;
        this.messageLength = MessageLength;
    }
}
