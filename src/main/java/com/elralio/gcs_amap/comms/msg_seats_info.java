/*
 * Message 185 listing seats in a 32-byte array alongside a filled_seats count. Each instance
 * allocates its own array, and MessageLength is 33.
 */
package com.elralio.gcs_amap.comms;

public class msg_seats_info extends GhostMessage{
	private static final long serialVersionUID = 185L;
	
    public static final int Ghost_MSG_ID_SEATS_INFO = 185;
    public static final int MessageLength = 33;
    public int filled_seats;
    public byte[] seats = new byte[32];
   
    public msg_seats_info() {
        this.messageType = Ghost_MSG_ID_SEATS_INFO;
        this.messageLength = MessageLength;
    }
}
