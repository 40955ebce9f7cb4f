/*
 * Message 184 reporting a packet count, minimum and maximum packet numbers, the last maximum
 * sequence and a check result. The constructor sets type 184 and length 8.
 */
package com.elralio.gcs_amap.comms;

public class msg_socket_info extends GhostMessage 
{
	private static final long serialVersionUID = 184L;
	
    public static final int Ghost_MSG_ID_SOCKET_INFO = 184;
    public static final int MessageLength = 8;
    
    public int packet_count;
    public short min_packet_num, max_packet_num, last_max_seq;
    public int check_result;
   
    public msg_socket_info() {
        this.messageType = Ghost_MSG_ID_SOCKET_INFO;
        this.messageLength = MessageLength;
    }
}
