package com.elralio.gcs_amap.comms;

public class msg_encapsulated_data extends GhostMessage {
    private static final long serialVersionUID = 131;
    public static final int Ghost_MSG_ID_ENCAPSULATED_DATA = 131;
    /**
     * seqnr (2 bytes), up to 125 data bytes, and the data length in the last payload byte.
     */
    public static final int MessageLength = 128;
    public short seqnr;
    public byte[] data;
    public int length;

    public msg_encapsulated_data() {
        this.messageType = Ghost_MSG_ID_ENCAPSULATED_DATA;
        this.messageLength = MessageLength;
    }
}
