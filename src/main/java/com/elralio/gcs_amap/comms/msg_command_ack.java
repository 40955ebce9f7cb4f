package com.elralio.gcs_amap.comms;

public class msg_command_ack extends GhostMessage {
    private static final long serialVersionUID = 77;
    public static final int Ghost_MSG_ID_COMMAND_ACK = 77;
    /**
     * Inbound acks carry a fourth payload byte (seq, the progress); outbound ones leave it 0.
     */
    public static final int MessageLength = 4;
    public short command;
    public int result;
    public int seq;

    public msg_command_ack() {
        this.messageType = Ghost_MSG_ID_COMMAND_ACK;
        this.messageLength = MessageLength;
    }
}
