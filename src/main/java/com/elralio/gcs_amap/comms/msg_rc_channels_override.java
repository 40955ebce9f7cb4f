/*
 * Message 70 with eight raw channel values for a target system and component. The constructor
 * stamps id 70 and length 18 into the inherited fields.
 */
package com.elralio.gcs_amap.comms;

public class msg_rc_channels_override extends GhostMessage{
	private static final long serialVersionUID = 70L;
	
    public static final int Ghost_MSG_ID_RC_CHANNELS_OVERRIDE = 70;
    public static final int MessageLength = 18;

    public int target_system, target_component;
    public short   chan1_raw,chan2_raw,chan3_raw,chan4_raw,chan5_raw,chan6_raw,chan7_raw,chan8_raw;

    public msg_rc_channels_override() {
        this.messageType = Ghost_MSG_ID_RC_CHANNELS_OVERRIDE;
        this.messageLength = MessageLength;
    }

    /**
     * Prints only the channel values; target_system and target_component are omitted.
     */
    @Override
    public String toString() {
        return "msg_rc_channels_override{" +
                "chan1_raw=" + chan1_raw +
                ", chan2_raw=" + chan2_raw +
                ", chan3_raw=" + chan3_raw +
                ", chan4_raw=" + chan4_raw +
                ", chan5_raw=" + chan5_raw +
                ", chan6_raw=" + chan6_raw +
                ", chan7_raw=" + chan7_raw +
                ", chan8_raw=" + chan8_raw +
                '}';
    }
}
