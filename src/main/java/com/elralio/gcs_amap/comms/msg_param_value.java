/*
 * Holds a PARAM_VALUE message: a float value, the parameter's count and index, a 16-byte param_id
 * allocated up front, and its type. The id is 22, the length 25.
 */
package com.elralio.gcs_amap.comms;

public class msg_param_value extends GhostMessage {
    private static final long serialVersionUID = 22;
    public static final int Ghost_MSG_ID_PARAM_VALUE = 22;
    public static final int MessageLength = 25;
    public float param_value;
    public short param_count;
    public short param_index;
    public byte[] param_id = new byte[16];
    public int param_type;

    public msg_param_value() {
        this.messageType = Ghost_MSG_ID_PARAM_VALUE;
        this.messageLength = MessageLength;
    }
}
