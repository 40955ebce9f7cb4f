/*
 * Builds an outgoing camera request of message type 183. The three-argument constructor sets
 * sequence, length and command. setPacketContent then writes the header and payload into a frame
 * the caller supplies.
 */
package com.elralio.gcs_amap.comms;

import java.util.Arrays;

public class SendedCameraPacket extends GhostMessage{
    public static final int ID=183;
    public  byte seq=0;
    public static int baseSeq=0;
    public byte ack=0x01;
    public CameraCommand command;
    public byte length;
    public byte[]data=new byte[6];

    public SendedCameraPacket(){
        this.messageType=ID;
        this.messageLength=10;
    }

    /**
     * 初始化相机packet头部
     * @param content
     */
    public void setPacketContent(byte[] content){

        // Fills indices 6 through 15 with sequence, length, command code and ack flag, then six
        // data bytes from 10 on. content needs at least 16 bytes, and command must be set first or
        // reading its value throws NullPointerException.
        content[6]=this.seq;
        content[7]=this.length;
        content[8]= (byte) this.command.value;
        content[9]=this.ack;
        System.arraycopy(this.data,0,content,10,this.data.length);
    }

    /**
     * 构造函数
     * @param seq
     * @param length
     * @param command
     */
    public SendedCameraPacket(int seq,int length,CameraCommand command){
        this();
        // The casts keep only the low eight bits, so seq 257 is stored as 1.
        this.seq=(byte)seq;
        this.length=(byte) length;
        this.command=command;

    }

    @Override
    public String toString() {
        return "SendedCameraPacket{" +
                "ack=" + ack +
                ", seq=" + seq +
                ", length=" + length +
                ", command=" + command +
                ", data=" + Arrays.toString(data) +
                '}';
    }
}
