/*
 * Holds one MISSION_ITEM message (id 39, length 37): four command parameters, position x, y and z
 * as floats, its seq index, command, target, frame, current and autocontinue. frame takes a
 * GhostFrame value, for example 3 for GLOBAL_RELATIVE_ALT.
 */
package com.elralio.gcs_amap.comms;

public class msg_mission_item extends GhostMessage {
    private static final long serialVersionUID = 39;
    public static final int Ghost_MSG_ID_MISSION_ITEM = 39;
    public static final int MessageLength = 37;
    public float param1;
    public float param2;
    public float param3;
    public float param4;
    public float x;
    public float y;
    public float z;
    public short seq;
    public short command;
    public int target_system;
    public int target_component;
    public int frame;
    public int current;
    public int autocontinue;

    public msg_mission_item() {
        this.messageType = Ghost_MSG_ID_MISSION_ITEM;
        this.messageLength = MessageLength;
    }

    /**
     * Lists every payload field by name for logging; the id and length from GhostMessage are left
     * out.
     */
    @Override
    public String toString() {
        return "msg_mission_item{" +
                "param1=" + param1 +
                ", param2=" + param2 +
                ", param3=" + param3 +
                ", param4=" + param4 +
                ", x=" + x +
                ", y=" + y +
                ", z=" + z +
                ", seq=" + seq +
                ", command=" + command +
                ", target_system=" + target_system +
                ", target_component=" + target_component +
                ", frame=" + frame +
                ", current=" + current +
                ", autocontinue=" + autocontinue +
                '}';
    }
}
