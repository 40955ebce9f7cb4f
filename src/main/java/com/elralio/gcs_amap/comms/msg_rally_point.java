/*
 * Message 175 describing one rally point as idx of count, with lat, lng, alt, break_alt, flags and
 * land_dir. The constructor sets type 175 and length 19.
 */
package com.elralio.gcs_amap.comms;

public class msg_rally_point extends GhostMessage {
    private static final long serialVersionUID = 175L;
    public static final int Ghost_MSG_ID_RALLY_POINT = 175;
    public static final int MessageLength = 19;
    public int target_system, target_component, idx, count;
    public short  alt, break_alt;
    public int flags, lng, lat;
    public short land_dir;

    public msg_rally_point() {
        this.messageType = Ghost_MSG_ID_RALLY_POINT;
        this.messageLength = MessageLength;
    }
}
