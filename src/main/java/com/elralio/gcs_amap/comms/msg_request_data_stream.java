/*
 * Holds a REQUEST_DATA_STREAM message (id 66, length 6). The rate and stream id are CopterClient
 * enums, and there are a target and a start_stop value.
 */
package com.elralio.gcs_amap.comms;

public class msg_request_data_stream extends GhostMessage {
    private static final long serialVersionUID = 66;
    public static final int Ghost_MSG_ID_REQUEST_DATA_STREAM = 66;
    public static final int MessageLength = 6;
    public CopterClient.MAV_DATA_SPEED req_message_rate;
    public CopterClient.MAV_DATA_STREAM req_stream_id;
    public int target_system;
    public int target_component;
    public int start_stop;

    public msg_request_data_stream() {
        this.messageType = Ghost_MSG_ID_REQUEST_DATA_STREAM;
        this.messageLength = MessageLength;
    }
}
