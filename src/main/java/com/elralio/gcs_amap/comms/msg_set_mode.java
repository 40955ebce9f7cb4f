/*
 * Holds a SET_MODE message (id 11, length 6). custom_mode takes a FlightMode value, for example 6
 * for RTL, alongside the target system and base_mode.
 */
package com.elralio.gcs_amap.comms;

public class msg_set_mode extends GhostMessage {
    private static final long serialVersionUID = 11;
    public static final int Ghost_MSG_ID_SET_MODE = 11;
    public static final int MessageLength = 6;
    public int custom_mode;
    public int target_system;
    public int base_mode;

    public msg_set_mode() {
        this.messageType = Ghost_MSG_ID_SET_MODE;
        this.messageLength = MessageLength;
    }
}
