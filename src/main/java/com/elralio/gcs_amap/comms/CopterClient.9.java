package com.elralio.gcs_amap.comms;

import android.annotation.SuppressLint;
import android.util.Log;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("DefaultLocale")
public class CopterClient {
    private Timer sendPacketTimer;
    private TimerTask sendPacketTimerTask;

    /**
     * This field is public so it can be replaced. By default every line goes to Logcat under the
     * tag CopterClient.
     */
    public TestLog testLog = new TestLog() {
        @Override
        public void onPrint(String info) {
            Log.d("CopterClient", info);
        }
    };

    /**
     * Wire values are given explicitly and must stay unique, since get_MAV_AUTOPILOT looks
     * constants up by value.
     */
    protected enum MAV_AUTOPILOT {
        GENERIC(0),
        PIXHAWK(1),
        SLUGS(2),
        ARDUPILOTMEGA(3),
        OPENPILOT(4),
        GENERIC_WAYPOINTS_ONLY(5),
        GENERIC_WAYPOINTS_AND_SIMPLE_NAVIGATION_ONLY(6),
        GENERIC_MISSION_FULL(7),
        INVALID(8),
        PPZ(9),
        UDB(10),
        FP(11),
        PX4(12),
        ENUM_END(13);

        private int desc;

        MAV_AUTOPILOT(int value) {
            this.desc = value;
        }

        public int getValue() {
            return this.desc;
        }
    }

    /**
     * Wire values must stay unique, since get_MAV_TYPE returns the first constant whose value
     * matches.
     */
    protected enum MAV_TYPE {
        GENERIC(0),
        FIXED_WING(1),
        QUADROTOR(2),
        COAXIAL(3),
        HELICOPTER(4),
        ANTENNA_TRACKER(5),
        GCS(6),
        AIRSHIP(7),
        FREE_BALLOON(8),
        ROCKET(9),
        GROUND_ROVER(10),
        SURFACE_BOAT(11),
        SUBMARINE(12),
        HEXAROTOR(13),
        OCTOROTOR(14),
        TRICOPTER(15),
        FLAPPING_WING(16),
        KITE(17),
        ENUM_END(18);

        private int desc;

        MAV_TYPE(int value) {
            this.desc = value;
        }

        public int getValue() {
            return this.desc;
        }
    }

    /**
     * 取消定时器
     */
    private void cancelSendPacketTimer() {
        // A cancelled Timer cannot be scheduled again, so the reference is dropped and
        // switchLandGear creates a new one.
        if (sendPacketTimer != null) {
            sendPacketTimer.cancel();
            sendPacketTimer = null;
        }
        if (sendPacketTimerTask != null) {
            sendPacketTimerTask.cancel();
            sendPacketTimerTask = null;
        }
    }

    /**
     * 向飞机发送着陆与收腿命令
     *
     * @param open 开启着陆或收腿
     */
    public void switchLandGear(final boolean open) {
        // Retraction (open false) is refused while alt is below 10. The open request is always
        // sent.
        if (alt < 10 && !open)
            return;
        // Only one repeat sequence runs at a time. A new call stops the previous one even if it
        // still has sends left.
        cancelSendPacketTimer();
        sendPacketTimerTask = new TimerTask() {
            // The command is sent 20 times: first immediately, then every 300 ms, with the last at
            // 5.7 s. After that the timer keeps firing with nothing to do until the next call
            // cancels it.
            int count = 20;

            @Override
            public void run() {
                if (count-- > 0)
                    if (open)
                        landgear_cmd(0, 0);
                    else
                        landgear_cmd(0, 120);
            }
        };
        sendPacketTimer = new Timer();
        sendPacketTimer.schedule(sendPacketTimerTask, 0, 300);


    }

    /**
     * period is narrowed to short here, and cmd to a single byte when type 190 is packed.
     */
    private void landgear_cmd(int period, int cmd) {
        msg_landgear_cmd landgear_cmd = new msg_landgear_cmd();

        landgear_cmd.period = (short) period;
        landgear_cmd.cmd = cmd;
        testLog.onPrint(landgear_cmd.toString());
        sendBytesToComm(createMessage(landgear_cmd));
    }

    private static byte Ghost_STX = (byte) 0x19;
    private static int CURRENT_SYSID = 1000;
    private static int EHANGCOPTER_COMPONENT_ID = 0;
    public static float alt = 0f;
    static short packetSeq = 0;

    private byte[] createMessage(GhostMessage msg) {
        // Frame size is the payload plus a 6-byte header (start, length, sequence, 0xFF,
        // component, type) plus a 2-byte checksum. A 3-byte landgear payload gives 11 bytes. Any
        // byte a case does not write stays zero.
        byte packet[] = new byte[msg.messageLength + 6 + 2];
        packet[0] = Ghost_STX;
        // The length field is one byte, so a messageLength above 255 would not survive the cast.
        packet[1] = (byte) msg.messageLength;
        // The sequence byte runs 0 to 255 and then wraps to 0. It is advanced before the payload
        // is built, so a message dropped by a null return below still uses up a number.
        packet[2] = (byte) packetSeq;//通讯包序号
        packet[3] = (byte) 0xFF;
        packet[4] = ((byte) MAV_COMPONENT.MAV_COMP_ID_MISSIONPLANNER.getValue());
        packet[5] = (byte) msg.messageType;//消息类型
        // 序号判断
        if (packetSeq <= 0xFE)
            packetSeq++;
        else
            packetSeq = 0;
        int offset = 6;
        byte[] tmpbyte;
        switch (msg.messageType) {
            case 0://心跳包
                // The heartbeat writes only payload bytes 4, 5 and 8; the rest stay zero.
                packet[offset + 4] = ((byte) ((msg_heartbeat) msg).type.getValue());
                packet[offset + 5] = ((byte) ((msg_heartbeat) msg).autopilot.getValue());
                packet[offset + 8] = (byte) ((msg_heartbeat) msg).Ghost_version;
                break;
            case 66:
                // The 16-bit rate is written low byte first.
                packet[offset + 0] = (byte) (((msg_request_data_stream) msg).req_message_rate.getValue() & 0xFF);
                packet[offset + 1] = (byte) (((msg_request_data_stream) msg).req_message_rate.getValue() >> 8);
                packet[offset + 2] = (byte) (((msg_request_data_stream) msg).target_system);
                packet[offset + 3] = (byte) (((msg_request_data_stream) msg).target_component);
                packet[offset + 4] = (byte) (((msg_request_data_stream) msg).req_stream_id.getValue());
                packet[offset + 5] = (byte) (((msg_request_data_stream) msg).start_stop);
                break;
            case 200://摇杆信息
                msg_mobile_control msgMobileControl = (msg_mobile_control) msg;
                // Joystick frames with chan3, chan5 or chan8 at zero are not built. Null is
                // returned instead of a packet, so callers must handle a null result.
                if (msgMobileControl.chan3_raw == 0 || msgMobileControl.chan5_raw == 0 || msgMobileControl.chan8_raw == 0)
                    return null;

                // Payload layout is yaw at bytes 6-9, alt at 10-13, eight 2-byte channels at
                // 14-29, and target system and component at 30 and 31. messageLength must
                // therefore be at least 26.
                byte[] ctrlbyte = Global.floatToBytes(((msg_mobile_control) msg).yaw);
                System.arraycopy(ctrlbyte, 0, packet, 6, 4);

                ctrlbyte = Global.floatToBytes(((msg_mobile_control) msg).alt);
                System.arraycopy(ctrlbyte, 0, packet, 10, 4);

                ctrlbyte = Global.shortToBytes(((msg_mobile_control) msg).chan1_raw);
                packet[14] = ctrlbyte[0];
                packet[15] = ctrlbyte[1];
                ctrlbyte = Global.shortToBytes(((msg_mobile_control) msg).chan2_raw);
                packet[16] = ctrlbyte[0];
                packet[17] = ctrlbyte[1];
                ctrlbyte = Global.shortToBytes(((msg_mobile_control) msg).chan3_raw);
                packet[18] = ctrlbyte[0];
                packet[19] = ctrlbyte[1];
                ctrlbyte = Global.shortToBytes(((msg_mobile_control) msg).chan4_raw);
                packet[20] = ctrlbyte[0];
                packet[21] = ctrlbyte[1];
                ctrlbyte = Global.shortToBytes(((msg_mobile_control) msg).chan5_raw);
                packet[22] = ctrlbyte[0];
                packet[23] = ctrlbyte[1];
                ctrlbyte = Global.shortToBytes(((msg_mobile_control) msg).chan6_raw);
                packet[24] = ctrlbyte[0];
                packet[25] = ctrlbyte[1];

                ctrlbyte = Global.shortToBytes(((msg_mobile_control) msg).chan7_raw);
                packet[26] = ctrlbyte[0];
                packet[27] = ctrlbyte[1];
                ctrlbyte = Global.shortToBytes(((msg_mobile_control) msg).chan8_raw);
                packet[28] = ctrlbyte[0];
                packet[29] = ctrlbyte[1];
                packet[30] = (byte) ((msg_mobile_control) msg).target_system;
                packet[31] = (byte) ((msg_mobile_control) msg).target_component;
                break;

            case 70://摇杆信息
                msg_rc_channels_override msg_rc_channels_override = (msg_rc_channels_override) msg;
                // Same rule as type 200: a zero in chan3, chan5 or chan8 yields null.
                if (msg_rc_channels_override.chan3_raw == 0 || msg_rc_channels_override.chan5_raw == 0 || msg_rc_channels_override.chan8_raw == 0)
                    return null;

                tmpbyte = Global.shortToBytes(((msg_rc_channels_override) msg).chan1_raw);
                packet[6] = tmpbyte[0];
                packet[7] = tmpbyte[1];
                tmpbyte = Global.shortToBytes(((msg_rc_channels_override) msg).chan2_raw);
                packet[8] = tmpbyte[0];
                packet[9] = tmpbyte[1];
                tmpbyte = Global.shortToBytes(((msg_rc_channels_override) msg).chan3_raw);
                packet[10] = tmpbyte[0];
                packet[11] = tmpbyte[1];
                tmpbyte = Global.shortToBytes(((msg_rc_channels_override) msg).chan4_raw);
                packet[12] = tmpbyte[0];
                packet[13] = tmpbyte[1];
                tmpbyte = Global.shortToBytes(((msg_rc_channels_override) msg).chan5_raw);
                packet[14] = tmpbyte[0];
                packet[15] = tmpbyte[1];
                tmpbyte = Global.shortToBytes(((msg_rc_channels_override) msg).chan6_raw);
                packet[16] = tmpbyte[0];
                packet[17] = tmpbyte[1];

                tmpbyte = Global.shortToBytes(((msg_rc_channels_override) msg).chan7_raw);
                packet[18] = tmpbyte[0];
                packet[19] = tmpbyte[1];
                tmpbyte = Global.shortToBytes(((msg_rc_channels_override) msg).chan8_raw);
                packet[20] = tmpbyte[0];
                packet[21] = tmpbyte[1];
                packet[22] = (byte) (((msg_rc_channels_override) msg).target_system);
                packet[23] = (byte) (((msg_rc_channels_override) msg).target_component);
                break;

            case 23:
                byte[] paramsetbytes = Global.floatToBytes(((msg_param_set) msg).param_value);
                System.arraycopy(paramsetbytes, 0, packet, 6, 4);
                packet[10] = (byte) (((msg_param_set) msg).target_system);
                packet[11] = (byte) (((msg_param_set) msg).target_component);

                // param_id fills bytes 12 to 27, so it must be at most 16 bytes long. param_type
                // follows at 28.
                System.arraycopy(((msg_param_set) msg).param_id, 0, packet, 12, ((msg_param_set) msg).param_id.length);
                packet[28] = (byte) (((msg_param_set) msg).param_type);
                break;
            case 20:
                byte[] ctrlbyte2 = Global.shortToBytes(((msg_param_request_read) msg).param_index);
                packet[6] = ctrlbyte2[0];
                packet[7] = ctrlbyte2[1];
                packet[8] = (byte) (((msg_param_request_read) msg).target_system);
                packet[9] = (byte) (((msg_param_request_read) msg).target_component);
                System.arraycopy(((msg_param_request_read) msg).param_id, 0, packet, 10, ((msg_param_request_read) msg).param_id.length);
                break;
            case 40:
                byte[] itembytes1 = Global.shortToBytes(((msg_mission_request) msg).seq);
                packet[6] = itembytes1[0];
                packet[7] = itembytes1[1];
                packet[8] = (byte) ((msg_mission_request) msg).target_system;
                packet[9] = (byte) ((msg_mission_request) msg).target_component;
                break;
            case 43:
                packet[6] = (byte) ((msg_mission_request_list) msg).target_system;
                packet[7] = (byte) ((msg_mission_request_list) msg).target_component;
                break;
            case 184:
                byte[] socketbyte = Global.shortToBytes(((msg_socket_info) msg).min_packet_num);
                packet[offset + 0] = socketbyte[0];
                packet[offset + 1] = socketbyte[1];
                socketbyte = Global.shortToBytes(((msg_socket_info) msg).max_packet_num);
                packet[offset + 2] = socketbyte[0];
                packet[offset + 3] = socketbyte[1];
                socketbyte = Global.shortToBytes(((msg_socket_info) msg).last_max_seq);
                packet[offset + 4] = socketbyte[0];
                packet[offset + 5] = socketbyte[1];
                packet[offset + 6 + 0] = (byte) ((msg_socket_info) msg).packet_count;
                packet[offset + 6 + 1] = (byte) ((msg_socket_info) msg).check_result;
                break;
            case 190://着陆与收腿信号
                byte[] landgear_cmd = Global.shortToBytes(((msg_landgear_cmd) msg).period);
                packet[offset + 0] = landgear_cmd[0];
                packet[offset + 1] = landgear_cmd[1];
                packet[offset + 2] = (byte) (((msg_landgear_cmd) msg).cmd);
                break;
            case 187://云台指令
                packet[offset + 0] = (byte) ((msg_ballcam_cmd) msg).seq_info;
                packet[offset + 1] = (byte) ((msg_ballcam_cmd) msg).cmd;
                packet[offset + 2] = (byte) ((msg_ballcam_cmd) msg).len;
                testLog.onPrint(msg.toString());
                // The copy length is read back from packet[8], the len byte written at offset+2,
                // so that write must come first. Because it is a signed byte, len must stay within
                // 0 to 127.
                System.arraycopy(((msg_ballcam_cmd) msg).data, 0, packet, offset + 3, packet[8]);
                break;
            case 183://相机信息
                SendedCameraPacket sendedCameraPacket = (SendedCameraPacket) msg;
                testLog.onPrint(sendedCameraPacket.toString());
                // Type 183 writes its own payload into the frame. The checksum is computed
                // afterwards over whatever it wrote.
                sendedCameraPacket.setPacketContent(packet);
                break;
            case 39: //航点信息
                // Seven floats fill payload bytes 0-27, followed by seq, command and five single
                // bytes up to offset 36. messageLength must be at least 37.
                byte[] itembytes = Global.floatToBytes(((msg_mission_item) msg).param1);
                System.arraycopy(itembytes, 0, packet, 6, 4);
                itembytes = Global.floatToBytes(((msg_mission_item) msg).param2);
                System.arraycopy(itembytes, 0, packet, 6 + 4, 4);
                itembytes = Global.floatToBytes(((msg_mission_item) msg).param3);
                System.arraycopy(itembytes, 0, packet, 6 + 8, 4);
                itembytes = Global.floatToBytes(((msg_mission_item) msg).param4);
                System.arraycopy(itembytes, 0, packet, 6 + 12, 4);
                itembytes = Global.floatToBytes(((msg_mission_item) msg).x);
                System.arraycopy(itembytes, 0, packet, 6 + 16, 4);
                itembytes = Global.floatToBytes(((msg_mission_item) msg).y);
                System.arraycopy(itembytes, 0, packet, 6 + 20, 4);
                itembytes = Global.floatToBytes(((msg_mission_item) msg).z);
                System.arraycopy(itembytes, 0, packet, 6 + 24, 4);
                itembytes = Global.shortToBytes(((msg_mission_item) msg).seq);
                packet[6 + 28] = (byte) itembytes[0];
                packet[6 + 29] = (byte) itembytes[1];
                itembytes = Global.shortToBytes(((msg_mission_item) msg).command);
                packet[6 + 30] = (byte) itembytes[0];
                packet[6 + 31] = (byte) itembytes[1];
                packet[6 + 32] = (byte) ((msg_mission_item) msg).target_system;
                packet[6 + 33] = (byte) ((msg_mission_item) msg).target_component;
                packet[6 + 34] = (byte) ((msg_mission_item) msg).frame;
                packet[6 + 35] = (byte) ((msg_mission_item) msg).current;
                packet[6 + 36] = (byte) ((msg_mission_item) msg).autocontinue;
                break;
            case 185://座位信息
                // Exactly 32 seat bytes are copied, so seats must hold at least 32.
                System.arraycopy(((msg_seats_info) msg).seats, 0, packet, offset + 0, 32);
                packet[offset + 32] = (byte) ((msg_seats_info) msg).filled_seats;
                break;

            case 175://返航信息
                byte[] rally_point = Global.int32ToBytes(((msg_rally_point) msg).lat);
                System.arraycopy(rally_point, 0, packet, offset + 0, 4);
                rally_point = Global.int32ToBytes(((msg_rally_point) msg).lng);
                System.arraycopy(rally_point, 0, packet, offset + 4, 4);
                // Payload bytes 8 to 13 are sent as zero.
                packet[offset + 4 * 2] = 0x00;
                packet[offset + 4 * 2 + 1] = 0x00;
                packet[offset + 4 * 2 + 2] = 0x00;
                packet[offset + 4 * 2 + 3] = 0x00;
                packet[offset + 4 * 2 + 4] = 0x00;
                packet[offset + 4 * 2 + 5] = 0x00;

                // The cast keeps only the low 8 bits, so CURRENT_SYSID 1000 goes out as 0xE8
                // (232). The same applies in type 45.
                packet[offset + 4 * 2 + 6 + 0] = (byte) CURRENT_SYSID;
                packet[offset + 4 * 2 + 6 + 1] = (byte) EHANGCOPTER_COMPONENT_ID;
                packet[offset + 4 * 2 + 6 + 2] = (byte) ((msg_rally_point) msg).idx;
                packet[offset + 4 * 2 + 6 + 3] = (byte) ((msg_rally_point) msg).count;
                packet[offset + 4 * 2 + 6 + 4] = 0;
                break;
            case 201://配对信息
                packet[offset + 0] = (((msg_set_pair) msg).pair);
                break;

            case 44:
                byte[] itembytes2 = Global.shortToBytes(((msg_mission_count) msg).count);
                packet[offset + 0] = itembytes2[0];
                packet[offset + 1] = itembytes2[1];
                packet[offset + 2] = (byte) ((msg_mission_count) msg).target_system;
                packet[offset + 3] = (byte) ((msg_mission_count) msg).target_component;
                break;
            case 45:
                packet[offset + 0] = (byte) CURRENT_SYSID;
                packet[offset + 1] = (byte) EHANGCOPTER_COMPONENT_ID;
                break;
            case 189:
                msg_lean_back msgLeanback1 = (msg_lean_back) msg;
                byte[] leanBack = Global.floatToBytes(msgLeanback1.distance);
                System.arraycopy(leanBack, 0, packet, offset + 0, 4);
                leanBack = Global.floatToBytes(msgLeanback1.height);
                System.arraycopy(leanBack, 0, packet, offset + 4, 4);
                leanBack = Global.floatToBytes(msgLeanback1.wp_speed_cms);
                System.arraycopy(leanBack, 0, packet, offset + 8, 4);
                leanBack = Global.floatToBytes(msgLeanback1.wp_speed_up_cms);
                System.arraycopy(leanBack, 0, packet, offset + 12, 4);
                leanBack = Global.floatToBytes(msgLeanback1.wp_speed_down_cms);
                System.arraycopy(leanBack, 0, packet, offset + 16, 4);
                leanBack = Global.floatToBytes(msgLeanback1.wp_accel_cms);
                System.arraycopy(leanBack, 0, packet, offset + 20, 4);
                leanBack = Global.floatToBytes(msgLeanback1.wp_accel_z_cms);
                System.arraycopy(leanBack, 0, packet, offset + 24, 4);
                packet[offset + 28] = (byte) msgLeanback1.use_param;
                packet[offset + 29] = (byte) msgLeanback1.seq;
                break;
            case 76:
                byte[] parambytes = Global.floatToBytes(((msg_command_long) msg).param1);
                System.arraycopy(parambytes, 0, packet, offset + 0, 4);

                parambytes = Global.floatToBytes(((msg_command_long) msg).param2);
                System.arraycopy(parambytes, 0, packet, offset + 4, 4);
                parambytes = Global.floatToBytes(((msg_command_long) msg).param3);
                System.arraycopy(parambytes, 0, packet, offset + 8, 4);
                parambytes = Global.floatToBytes(((msg_command_long) msg).param4);
                System.arraycopy(parambytes, 0, packet, offset + 12, 4);
                parambytes = Global.floatToBytes(((msg_command_long) msg).param5);
                System.arraycopy(parambytes, 0, packet, offset + 16, 4);
                parambytes = Global.floatToBytes(((msg_command_long) msg).param6);
                System.arraycopy(parambytes, 0, packet, offset + 20, 4);
                parambytes = Global.floatToBytes(((msg_command_long) msg).param7);
                System.arraycopy(parambytes, 0, packet, offset + 24, 4);
                byte[] commbyte = Global.shortToBytes(((msg_command_long) msg).command);
                packet[offset + 28] = commbyte[0];
                packet[offset + 29] = commbyte[1];
                packet[offset + 30] = (byte) ((msg_command_long) msg).target_system;
                packet[offset + 31] = (byte) ((msg_command_long) msg).target_component;
                packet[offset + 32] = (byte) ((msg_command_long) msg).confirmation;
                break;
            case 131:
                msg_encapsulated_data encapsulatedData = (msg_encapsulated_data) msg;
                byte[] itembytes3 = Global.shortToBytes(encapsulatedData.seqnr);
                packet[offset + 0] = itembytes3[0];
                packet[offset + 1] = itembytes3[1];
                // Data starts after the two seqnr bytes. Its length byte goes at the end of the
                // payload, just before the checksum, so data must not reach packet.length - 3.
                System.arraycopy(encapsulatedData.data, 0, packet, offset + 2, encapsulatedData.data.length);
                // 数据长度位于校验位之前
                packet[packet.length - 3] = (byte) encapsulatedData.length;
                break;
            case 77:
                byte[] command_ack = Global.shortToBytes(((msg_command_ack) msg).command);
                packet[offset + 0] = command_ack[0];
                packet[offset + 1] = command_ack[1];
                packet[offset + 2] = (byte) ((msg_command_ack) msg).result;
                break;
            case 11:
                byte[] modebytes = Global.int32ToBytes(((msg_set_mode) msg).custom_mode);
                System.arraycopy(modebytes, 0, packet, offset + 0, 4);
                packet[offset + 4] = (byte) ((msg_set_mode) msg).target_system;
                packet[offset + 5] = (byte) ((msg_set_mode) msg).base_mode;
                break;
            // Unlisted types go out with an all-zero payload, still framed and checksummed.
            default:
                break;
        }
        // The checksum covers bytes 1 to length-3, skipping the start byte, and then folds in one
        // extra per-type byte from GHOST_MESSAGE_CRCS. That table therefore needs an entry for
        // every messageType sent here, up to 201. The result is stored low byte first.
        int CRCValue = crc_calculate(packet);
        int checksum = crc_accumulate(GHOST_MESSAGE_CRCS[msg.messageType], CRCValue);
        packet[packet.length - 2] = (byte) (checksum & 0xff);
        packet[packet.length - 1] = (byte) (checksum >> 8);
        return packet;
    }

    /**
     * This is a linear search by wire value. It returns null when no constant matches, for example
     * 19.
     */
    protected static MAV_TYPE get_MAV_TYPE(int mav_type) {
        for (MAV_TYPE item : MAV_TYPE.values()) {
            if (item.getValue() == mav_type)
                return item;
        }
        return null;
    }

    /**
     * This is a linear search by wire value. It returns null for any value without a constant.
     */
    protected static MAV_AUTOPILOT get_MAV_AUTOPILOT(int mav_autopilot) {
        for (MAV_AUTOPILOT item : MAV_AUTOPILOT.values()) {
            if (item.getValue() == mav_autopilot)
                return item;
        }
        return null;
    }

    /**
     * 0 and 1 both mean no fix. Any other value, including a negative one, gives 无GPS.
     */
    public static String get_GPS_Status(int gps_status) {
        switch (gps_status) {
            case 0:
                return "GPS未定位";
            case 1:
                return "GPS未定位";
            case 2:
                return "GPS 2D定位";
            case 3:
                return "GPS 3D定位";
        }
        return "无GPS";
    }

    protected static int X25_INIT_CRC = 0xffff;

    // 跳过起始字节与末尾两个校验字节
    public static int crc_calculate(byte[] pBuffer) {
        int crcTmp;
        crcTmp = X25_INIT_CRC;
        for (int i = 1; i < pBuffer.length - 2; i++) {
            crcTmp = crc_accumulate(pBuffer[i], crcTmp);
        }
        return crcTmp;
    }

    /**
     * This is one step of the X.25 CRC, starting from 0xFFFF. The & 0xff masks undo the sign
     * extension of Java's signed byte; without them a negative ch would set high bits. If crc fits
     * in 16 bits, the result also fits in 16 bits.
     */
    public static int crc_accumulate(byte b, int crc) {
        byte ch = (byte) (b ^ (byte) (crc & 0x00ff));
        ch = (byte) (ch ^ (ch << 4));
        return (crc >> 8) ^ ((ch & 0xff) << 8) ^ ((ch & 0xff) << 3) ^ ((ch & 0xff) >> 4);
    }

    /**
     * This is a linear search by value over GhostCmd. It returns null when nothing matches.
     */
    protected static GhostCmd get_WP_CMD(int wp_cmd) {
        for (GhostCmd item : GhostCmd.values()) {
            if (item.getValue() == wp_cmd)
                return item;
        }
        return null;
    }
}
