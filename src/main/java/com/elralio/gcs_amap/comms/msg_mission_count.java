/*
 * Holds a MISSION_COUNT message: the item count as a short, plus target system and component. The
 * id is 44, the length 4.
 */
package com.elralio.gcs_amap.comms;

public class msg_mission_count extends GhostMessage {
    private static final long serialVersionUID = 44;
    public static final int Ghost_MSG_ID_MISSION_COUNT = 44;
    public static final int MessageLength = 4;
    public short count;
    public int target_system;
    public int target_component;

    public msg_mission_count() {
        this.messageType = Ghost_MSG_ID_MISSION_COUNT;
        this.messageLength = MessageLength;
    }
}
