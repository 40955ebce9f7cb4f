/*
 * Holds a COMMAND_LONG message: seven float parameters, a command number, target system and
 * component, and a confirmation value. The constructor fixes the id at 76 and the payload length
 * at 33.
 */
package com.elralio.gcs_amap.comms;

public class msg_command_long extends GhostMessage {
    private static final long serialVersionUID = 76;
    public static final int Ghost_MSG_ID_COMMAND_LONG = 76;
    public static final int MessageLength = 33;
    public float param1;
    public float param2;
    public float param3;
    public float param4;
    public float param5;
    public float param6;
    public float param7;
    public short command;
    public int target_system;
    public int target_component;
    public int confirmation;

    public msg_command_long() {
        this.messageType = Ghost_MSG_ID_COMMAND_LONG;
        this.messageLength = MessageLength;
    }
}
