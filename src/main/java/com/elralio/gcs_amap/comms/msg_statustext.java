/*
 * Holds a STATUSTEXT message: a severity and a 50-byte text array allocated up front, so it is
 * never null. The id is 253, the length 51.
 */
package com.elralio.gcs_amap.comms;

public class msg_statustext extends GhostMessage {
    private static final long serialVersionUID = 253;
    public static final int Ghost_MSG_ID_STATUSTEXT = 253;
    public static final int MessageLength = 51;
    public int severity;
    public byte[] text = new byte[50];

    public msg_statustext() {
        this.messageType = Ghost_MSG_ID_STATUSTEXT;
        this.messageLength = MessageLength;
    }
}
