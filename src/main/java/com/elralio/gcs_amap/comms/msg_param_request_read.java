/*
 * Holds a PARAM_REQUEST_READ message: a parameter index, the target, and a 16-byte param_id
 * allocated up front, so it is never null on a new instance. The id and length are both 20.
 */
package com.elralio.gcs_amap.comms;

public class msg_param_request_read extends GhostMessage {
    private static final long serialVersionUID = 20;
    public static final int Ghost_MSG_ID_PARAM_REQUEST_READ = 20;
    public static final int MessageLength = 20;
    public short param_index;
    public int target_system;
    public int target_component;
    public byte[] param_id = new byte[16];

    public msg_param_request_read() {
        this.messageType = Ghost_MSG_ID_PARAM_REQUEST_READ;
        this.messageLength = MessageLength;
    }
}
