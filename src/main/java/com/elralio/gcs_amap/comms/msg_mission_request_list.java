/*
 * Holds a MISSION_REQUEST_LIST message, which carries only target system and component. The id is
 * 43, the length 2.
 */
package com.elralio.gcs_amap.comms;

public class msg_mission_request_list extends GhostMessage {
    private static final long serialVersionUID = 43;
    public static final int Ghost_MSG_ID_MISSION_REQUEST_LIST = 43;
    public static final int MessageLength = 2;
    public int target_system;
    public int target_component;

    public msg_mission_request_list() {
        this.messageType = Ghost_MSG_ID_MISSION_REQUEST_LIST;
        this.messageLength = MessageLength;
    }
}
