/*
 * Message 45 addressed by target_system and target_component only. The constructor records its id
 * and a length of 2 in the inherited fields.
 */
package com.elralio.gcs_amap.comms;

public class msg_mission_clear_all extends GhostMessage{
	private static final long serialVersionUID = 45L;
	
    public static final int Ghost_MSG_ID_MISSION_CLEAR_ALL = 45;
    public static final int MessageLength = 2;

    public int target_system, target_component;

    public msg_mission_clear_all() {
        this.messageType = Ghost_MSG_ID_MISSION_CLEAR_ALL;
        this.messageLength = MessageLength;
    }
}
