/*
 * Holds a HEARTBEAT message (id 0, length 9). type and autopilot are CopterClient enums, not raw
 * numbers. custom_mode carries a FlightMode value, for example 5 for LOITER.
 */
package com.elralio.gcs_amap.comms;

public class msg_heartbeat extends GhostMessage {
    private static final long serialVersionUID = 0;
    public static final int Ghost_MSG_ID_HEARTBEAT = 0;
    public static final int MessageLength = 9;
    public CopterClient.MAV_TYPE type;
    public CopterClient.MAV_AUTOPILOT autopilot;
    public int custom_mode;
    public int base_mode;
    public int system_status;
    public int Ghost_version;

    public msg_heartbeat() {
        this.messageType = Ghost_MSG_ID_HEARTBEAT;
        this.messageLength = MessageLength;
    }
}
