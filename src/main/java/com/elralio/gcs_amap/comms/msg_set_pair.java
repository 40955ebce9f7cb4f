/*
 * Holds a SET_PAIR message: a pair byte plus integer TxID and RxID. The id is 201, the length 9.
 */
package com.elralio.gcs_amap.comms;

public class msg_set_pair extends GhostMessage {
    private static final long serialVersionUID = 201;
    public static final int Ghost_MSG_ID_SET_PAIR = 201;
    public static final int MessageLength = 9;
    public byte pair;
    public int TxID;
    public int RxID;

    public msg_set_pair() {
        this.messageType = Ghost_MSG_ID_SET_PAIR;
        this.messageLength = MessageLength;
    }
}
