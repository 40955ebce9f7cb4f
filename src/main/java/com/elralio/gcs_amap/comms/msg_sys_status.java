/*
 * Message 1 reporting which onboard sensors are present, enabled and healthy. It also carries
 * load, battery voltage, current and remaining charge, a communication drop rate and error
 * counters. The constructor sets type 1 and length 31, and serialVersionUID matches the id.
 */
package com.elralio.gcs_amap.comms;

public class msg_sys_status extends GhostMessage
{
	private static final long serialVersionUID = 1L;
	
    public static final int Ghost_MSG_ID_SYS_STATUS = 1;
    public static final int MessageLength = 31;

    public long onboard_control_sensors_present;
    public long onboard_control_sensors_enabled;
    public long onboard_control_sensors_health;
    public int load;
    public int voltage_battery;
    public int current_battery;
    public int battery_remaining;
    public int drop_rate_comm;
    public int errors_comm;
    public int errors_count1;
    public int errors_count2;
    public int errors_count3;
    public int errors_count4;
    public int gps_appraisement;

    public msg_sys_status() {
        this.messageType = Ghost_MSG_ID_SYS_STATUS;
        this.messageLength = MessageLength;
    }
}
