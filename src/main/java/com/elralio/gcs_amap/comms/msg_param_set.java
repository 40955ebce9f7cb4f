/*
 * Holds a PARAM_SET message: a float value, the target, a 16-byte param_id allocated up front, and
 * a param_type. The id and length are both 23.
 */
package com.elralio.gcs_amap.comms;

public class msg_param_set extends GhostMessage {
    private static final long serialVersionUID = 23;
    public static final int Ghost_MSG_ID_PARAM_SET = 23;
    public static final int MessageLength = 23;
    public float param_value;
    public int target_system;
    public int target_component;
    public byte[] param_id = new byte[16];
    public int param_type;

    public msg_param_set() {
        this.messageType = Ghost_MSG_ID_PARAM_SET;
        this.messageLength = MessageLength;
    }
}
