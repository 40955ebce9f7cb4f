/*
 * Decodes a camera reply, type 182, from a raw frame. init copies sequence, length, command,
 * response and status from indices 6 to 10 and five payload bytes from 11 to 15, so the frame must
 * hold at least 16 bytes.
 */
package com.elralio.gcs_amap.comms;

import java.util.Arrays;

public class ReceivedCameraPacket extends GhostMessage{
    public static final int ID=182;
    public byte command;
    public byte seq;
    public byte length;
    public byte response;
    public byte status;
    public byte[] data=new byte[5];
    public ReceivedCameraPacket(){
        // Writes type 182 and a fixed length of 10 into the inherited fields.
        this.messageType=ID;
        this.messageLength=10;
    }
    public void init(byte[]data){
        this.seq=data[6];
        this.length=data[7];
        this.command=data[8];
        this.response=data[9];
        this.status=data[10];
        System.arraycopy(data,11,this.data,0,5);
    }

    @Override
    public String toString() {
        return "ReceivedCameraPacket{" +
                "command=" + command +
                ", seq=" + seq +
                ", length=" + length +
                ", response=" + response +
                ", status=" + status +
                ", data=" + Arrays.toString(data) +
                '}';
    }
}
