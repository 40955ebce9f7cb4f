/*
 * Holds a MISSION_REQUEST message: the seq of the item asked for, plus target system and
 * component. The id is 40, the length 4.
 */
package com.elralio.gcs_amap.comms;

public class msg_mission_request extends GhostMessage {
    private static final long serialVersionUID = 40;
    public static final int Ghost_MSG_ID_MISSION_REQUEST = 40;
    public static final int MessageLength = 4;
    public short seq;
    public int target_system;
    public int target_component;

    public msg_mission_request() {
        this.messageType = Ghost_MSG_ID_MISSION_REQUEST;
        this.messageLength = MessageLength;
    }
}
