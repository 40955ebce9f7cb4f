package com.elralio.gcs_amap.comms;

import android.annotation.SuppressLint;
import android.util.Log;
import java.util.concurrent.ScheduledFuture;

@SuppressLint("DefaultLocale")
public class CopterClient {


	private static int CURRENT_SYSID = 1000;//飞机ID
	private static int EHANGCOPTER_COMPONENT_ID = 0;
	private static int recvpacketcount = 0;
	public static long sensors_health;
	/**
	 * 飞行模式
	 */
	public static FlightMode mode;//飞行状态

	/**
	 * 速度
	 */
	public static float groundspeed = 0;
	public static float airspeed = 0;
	public static float climb = 0;
	public static int heading = 0;
	public static int throttle = 0;

	public static float alt = 0;
	public static float yaw = 0;     //偏航
	public static float pitch = 0;   //俯仰
	public static float roll = 0;    //横滚
	public static float voltage_battery = 0;    //电池电压
	public static int battery_remaining = 0;   //剩余电量
	public static int satellites = 0;   //卫星数量
	public static int GPS_Fix_Status = 0;   //GPS在线状态
	/**
	 * For example, π/2 rad × rad2deg = 90.
	 */
	public static float rad2deg = (float) (180 / Math.PI);
	public static int remaining_flight_time = 0;
	public static int return_flight_time = 0;
	public static int land_flight_time = 0;
	public static int flight_distance = 0;
	public static int gps_appraisement;
	public static double CopterLat;   //飞机的纬度
	public static double CopterLng;   //飞机的经度

	private static boolean armed = false;
	private OnAccCalibrationListener accCalibrationListener;
	private ScheduledFuture clearAllWayPointsRunnable;
	private OnSdkCallback clearAllWaypointsCallback;
	private OnChangedGpsModeListener onChangedGpsModeListener;
	private boolean isNeedGetGimbalVersion = false;
	private boolean isReadingParam = false;
	private boolean alreadyCachedParams = false;
	private boolean isNeedFinishParamCallback = true;
	private Boolean isNeedAccCalibration = null;
	public boolean isRequstParamFailed = false;
	protected msg_heartbeat Msg_heartbeat = new msg_heartbeat();
	private boolean isClearingWaypoints = false;
	private boolean isPerformingTakeoff = false;
	public TestLog testLog = new TestLog() {
		@Override
		public void onPrint(String s) {
			Log.d("CopterClient", s);
		}
	};
	private boolean lastArmed = false;
	private boolean alreadyChangeGpsMode = false;
	long receivetime = 0L;
	private boolean isInitial = false;
	private boolean isReceivedChannel = false;
	private int receivedHeartbeatCount = 0;
	private boolean isNeedCollectHdopData = false;
	private boolean isReceivedPullAck = false;
	private boolean isCalcAccing = false;

	// Decodes one received packet by its message id (byte 5) and updates the shared flight state.
	private GhostMessage receivedByte(byte[] pData) {
		msg_param_value param_value_msg;

		GhostMessage msg = null;

		// Byte 5 holds the message id. requiredLength must cover the highest offset each case
		// reads, or a short packet throws ArrayIndexOutOfBoundsException instead of returning
		// null.
		if (pData == null || pData.length < 6 || pData.length < requiredLength(pData[5] & 0xFF)) {
			return null;
		}

		// Only heartbeats (id 0) count, and only while no parameter read is running or has failed,
		// because the increment sits last in the short-circuit chain. The post-increment makes the
		// seventh such heartbeat the first to pass: values 0 to 5 fail and 6 passes.
		if (!isReadingParam && !isRequstParamFailed && (pData[5] & 0xFF) == 0 && receivedHeartbeatCount++ > 5) {

			// When the copter is already armed and no parameter callback is owed, the read is
			// skipped by treating the parameters as cached.
			if (armed && !isNeedFinishParamCallback) {

				alreadyCachedParams = true;
			}

			if (!alreadyCachedParams) {
				readCopterParams();
			} else if (!isInitial) {

				// This is set before the listener and initCopterData run, so initialisation
				// happens at most once per client.
				isInitial = true;

				if (isNeedAccCalibration() && accCalibrationListener != null) {
					accCalibrationListener.onCalibration();
				}
				initCopterData();
			}
		}
		testLog.onPrint("message id : " + (pData[5] & 0xFF));

		switch (pData[5] & 0xFF) {
			case 0: {

				msg_heartbeat bcst = new msg_heartbeat();
				recvpacketcount = pData[2] & 0xFF;
				// These static IDs are overwritten by every heartbeat, so the last sender wins.
				CURRENT_SYSID = pData[3] & 0xFF;
				EHANGCOPTER_COMPONENT_ID = pData[4] & 0xFF;

				bcst.custom_mode = Global.bytesToInt32(pData, 6);
				mode = get_ac2modes(bcst.custom_mode);
				bcst.type = get_MAV_TYPE(pData[10] & 0xFF);
				bcst.autopilot = get_MAV_AUTOPILOT(pData[11] & 0xFF);

				// A nonzero byte 11 fires the listener on every heartbeat that meets the armed and
				// altitude (above 15) test, not only the first one.
				if ((pData[11] & 0xFF) == 0) {

					alreadyChangeGpsMode = false;
				} else {

					if (onChangedGpsModeListener != null && armed && alt > 15) {
						onChangedGpsModeListener.onChanged();
					}

					alreadyChangeGpsMode = true;
				}

				bcst.base_mode = pData[12] & 0xFF;
				bcst.system_status = pData[13] & 0xFF;
				bcst.Ghost_version = pData[14] & 0xFF;
				// Armed is bit 128 of base_mode, and all other bits are ignored.
				armed = ((bcst.base_mode
						& MAV_MODE_FLAG.SAFETY_ARMED.getValue()) == MAV_MODE_FLAG.SAFETY_ARMED
						.getValue()) ? true : false;

				// While disarmed, every heartbeat re-requests ALT_HOLD until the reported mode
				// matches, unless a takeoff is in progress.
				if (!armed && mode != FlightMode.ALT_HOLD && !isPerformingTakeoff) {
					setModeDontCareResult(FlightMode.ALT_HOLD);
				}

				// This acts only on the armed-to-disarmed edge, which is why lastArmed is updated
				// after the check.
				if (lastArmed && !armed) {

					resetHdopCollector(false);
				}

				lastArmed = armed;

				msg = bcst;
			}
			break;
			case 1: {

				setSignFlag(0);

				msg_sys_status sa = new msg_sys_status();
				sa.onboard_control_sensors_health = Global.bytesToInt32(pData, 14);// sensors_health;
				sa.voltage_battery = Global.bytesToInt16(pData, 20);
				sa.current_battery = Global.bytesToInt16(pData, 22);
				sa.drop_rate_comm = Global.bytesToInt16(pData, 24);
				sa.errors_comm = Global.bytesToInt16(pData, 26);
				sa.errors_count1 = Global.bytesToInt16(pData, 28);
				sa.errors_count2 = Global.bytesToInt16(pData, 30);
				sa.gps_appraisement = Global.bytesToInt16(pData, 32);
				sa.battery_remaining = (int) (pData[36] & 0xFF);

				// The raw value is divided by 10, truncated, then divided by 100, keeping two
				// decimals. For example, 12345 becomes 1234.5, then 1234, then 12.34.
				voltage_battery = ((float) ((int) (sa.voltage_battery / 10.0f))) / 100.0f;
				battery_remaining = (int) sa.battery_remaining;

				sensors_health = sa.onboard_control_sensors_health;
				gps_appraisement = sa.gps_appraisement;

				if (isNeedCollectHdopData) {

					appendHdopData("h:" + gps_appraisement);
				}

				// These four slots of the status message carry flight time and distance values,
				// not communication error counts.
				remaining_flight_time = sa.drop_rate_comm;
				return_flight_time = sa.errors_comm;
				land_flight_time = sa.errors_count1;
				flight_distance = sa.errors_count2;

				msg = sa;
			}
			break;
			case 22: {
				param_value_msg = new msg_param_value();
				param_value_msg.param_value = Global.bytesTofloat(pData, 6);// 当前参数值
				// Unsigned 16-bit values above 32767 turn negative when cast to short. The same
				// applies to the other UInt16 casts below.
				param_value_msg.param_count = (short) Global.bytesToUInt16(pData, 10);// 参数总数
				param_value_msg.param_index = (short) Global.bytesToUInt16(pData, 12);// 当前参数值的索引
				System.arraycopy(pData, 14, param_value_msg.param_id, 0, 16);// param_id[16]
				param_value_msg.param_type = pData[30] & 0xFF;// param_type

				clearWriteSuccessParams(param_value_msg);
				dealParamReadedResult(param_value_msg);

				msg = param_value_msg;
			}
			break;
			case 24: {

				setSignFlag(0);

				msg_gps_raw_int bcst = new msg_gps_raw_int();
				bcst.lat = Global.bytesToInt32(pData, 14);// 纬度, in 1E7 degrees
				bcst.lon = Global.bytesToInt32(pData, 18);// 经度, in 1E7 degrees
				bcst.alt = Global.bytesToInt32(pData, 22);// 高度
				bcst.fix_type = pData[34] & 0xFF;
				GPS_Fix_Status = bcst.fix_type;
				bcst.satellites_visible = pData[35] & 0xFF;
				satellites = bcst.satellites_visible;

				// The value is in 1E7 degrees. For example, 225000000 gives about 22.5.
				CopterLat = bcst.lat * 1E-7f;
				CopterLng = bcst.lon * 1E-7f;

				if (isNeedCollectHdopData) {

					appendHdopData("s:" + satellites + "|" + CopterLat + "|" + CopterLng);
				}

				msg = bcst;
			}
			break;
			case 27: {
				msg_raw_imu sa = new msg_raw_imu();
				sa.xacc = (short) Global.bytesToUInt16(pData, 14);
				sa.yacc = (short) Global.bytesToUInt16(pData, 16);
				sa.zacc = (short) Global.bytesToUInt16(pData, 18);
				sa.xgyro = (short) Global.bytesToUInt16(pData, 20);
				sa.ygyro = (short) Global.bytesToUInt16(pData, 22);
				sa.zgyro = (short) Global.bytesToUInt16(pData, 24);
				sa.xmag = (short) Global.bytesToUInt16(pData, 26);
				sa.ymag = (short) Global.bytesToUInt16(pData, 28);
				sa.zmag = (short) Global.bytesToUInt16(pData, 30);

				msg = sa;
			}
			break;
			case 30: {

				setSignFlag(1);

				AttitudeMsg bcst = new AttitudeMsg();

				// The attitude floats are in radians and are converted to degrees here.
				bcst.roll = Global.bytesTofloat(pData, 10) * rad2deg;// 横滚
				bcst.pitch = Global.bytesTofloat(pData, 14) * rad2deg;// 俯仰
				bcst.yaw = Global.bytesTofloat(pData, 18) * rad2deg;// 偏航
				// This maps yaw from -180..180 into 0..360. For example, -90 becomes 270.
				if (bcst.yaw < 0)
					bcst.yaw += 360;

				// The gimbal version request is sent once, on the first attitude packet after the
				// flag is set.
				if (getCopterType() == CopterType.GHOST2_0 && isNeedGetGimbalVersion) {

					isNeedGetGimbalVersion = false;
					testLog.onPrint("2.0飞机，读取云台版本");
					startGetGimbalVersion();
				}

				roll = bcst.roll;
				pitch = bcst.pitch;
				yaw = bcst.yaw;

				if (isNeedCollectHdopData) {

					appendHdopData("r:" + roll + "|" + pitch + "|" + yaw);
				}

				checkNotBalanceError(roll, pitch, Global.bytesToInt16(pData, 6));

				msg = bcst;
			}
			break;
			case 35: {

				setSignFlag(3);

				msg_rc_channels_raw sa = new msg_rc_channels_raw();

				ch1in = (short) Global.bytesToInt16(pData, (10));
				ch2in = (short) Global.bytesToInt16(pData, (12));
				ch3in = (short) Global.bytesToInt16(pData, (14));

				// The output is seeded only while still 0: from the first nonzero input, or 1100
				// if the input is 0. Later packets never overwrite it.
				if (ch3out == 0) {

					if (ch3in != 0) {
						ch3out = ch3in;
					} else {
						ch3out = 1100;
					}
				}

				ch4in = (short) Global.bytesToInt16(pData, (16));
				ch5in = (short) Global.bytesToInt16(pData, (18));

				if (ch5out == 0) {

					if (ch5in != 0) {
						ch5out = ch5in;
					} else {
						ch5out = 1100;
					}
				}

				ch6in = (short) Global.bytesToInt16(pData, (20));
				ch7in = (short) Global.bytesToInt16(pData, (22));
				ch8in = (short) Global.bytesToInt16(pData, (24));

				if (ch8out == 0) {

					if (ch8in != 0) {
						ch8out = ch8in;
					} else {
						ch8out = 1100;
					}
				}

				// Stored outputs are pushed once per client, on the first channel packet, and only
				// if disarmed at that moment. If armed then, they are never pushed from here.
				if (!isReceivedChannel) {

					isReceivedChannel = true;

					if (!armed) {
						SetChannel(ch1out, ch2out, ch3out, ch4out, ch5out, ch6out,
								ch7out, ch8out);
					}
				}

				msg = sa;
				break;
			}
			case 39: {
				msg_mission_item sa = new msg_mission_item();

				sa.param1 = Global.bytesTofloat(pData, 6);
				sa.param2 = Global.bytesTofloat(pData, 10);
				sa.param3 = Global.bytesTofloat(pData, 14);
				sa.param4 = Global.bytesTofloat(pData, 18);
				sa.x = Global.bytesTofloat(pData, 22);
				sa.y = Global.bytesTofloat(pData, 26);
				sa.z = Global.bytesTofloat(pData, 30);
				sa.seq = (short) Global.bytesToInt16(pData, 34);// Sequence
				sa.command = (short) Global.bytesToInt16(pData, 36);

				sa.target_system = pData[38] & 0xFF;// System ID
				sa.target_component = pData[39] & 0xFF;// Component ID
				sa.frame = pData[40] & 0xFF;
				sa.current = pData[41] & 0xFF;
				sa.autocontinue = pData[42] & 0xFF;

				msg = sa;
				break;
			}
			case 40: {
				msg_mission_request sa = new msg_mission_request();
				sa.seq = (short) Global.bytesToUInt16(pData, 6);

				msg = sa;
				Log.d("=====", "Msg_mission_request.seq : " + sa.seq);
				break;
			}
			case 44: {

				msg_mission_count bcst = new msg_mission_count();
				bcst.count = (short) Global.bytesToInt16(pData, 6);

				msg = bcst;
				break;
			}
			case 47: {

				msg_mission_ack ack = new msg_mission_ack();
				ack.type = pData[8] & 0xFF;

				testLog.onPrint("收到mission ack,type = " + ack.type);

				// Type 0 cancels the clear-waypoints timeout. The flag is cleared before onSuccess
				// so a repeated ack cannot report success twice.
				if (ack.type == 0) {

					ThreadHelper.removeScheduledThread(clearAllWayPointsRunnable);

					if (clearAllWaypointsCallback != null && isClearingWaypoints) {
						isClearingWaypoints = false;
						clearAllWaypointsCallback.onSuccess();
					}
				}

				msg = ack;
				break;
			}
			case 74: {

				setSignFlag(2);

				msg_vfr_hud sa = new msg_vfr_hud();

				sa.airspeed = Global.bytesTofloat(pData, 6);// 当前空速
				sa.groundspeed = Global.bytesTofloat(pData, 10);// 当前地面速度
				sa.alt = Global.bytesTofloat(pData, 14);// 当前高度
				sa.climb = Global.bytesTofloat(pData, 18);// 当前爬升速度
				sa.heading = (int) Global.bytesToInt16(pData, 22);// 当前航向
				sa.throttle = (int) Global.bytesToInt16(pData, 24);

				airspeed = sa.airspeed;
				groundspeed = sa.groundspeed;
				climb = sa.climb;
				heading = sa.heading;
				throttle = sa.throttle;
				alt = sa.alt;

				if (isNeedCollectHdopData) {

					appendHdopData("a:" + alt + "|" + groundspeed);
				}

				msg = sa;
			}
			break;
			case 77: {
				msg_command_ack sa = new msg_command_ack();

				sa.command = (short) Global.bytesToUInt16(pData, 6);// 命令ID
				sa.result = pData[8] & 0xFF;// 该命令的结果
				sa.seq = pData[9] & 0xFF;

				msg = sa;
				break;
			}
			case 116: {
				msg_scaled_imu2 imu2 = new msg_scaled_imu2();

				imu2.xacc = (short) Global.bytesToUInt16(pData, 10);
				imu2.yacc = (short) Global.bytesToUInt16(pData, 12);
				imu2.zacc = (short) Global.bytesToUInt16(pData, 14);
				imu2.xgyro = (short) Global.bytesToUInt16(pData, 16);
				imu2.ygyro = (short) Global.bytesToUInt16(pData, 18);
				imu2.zgyro = (short) Global.bytesToUInt16(pData, 20);
				imu2.xmag = (short) Global.bytesToUInt16(pData, 22);
				imu2.ymag = (short) Global.bytesToUInt16(pData, 24);
				imu2.zmag = (short) Global.bytesToUInt16(pData, 26);

				msg = imu2;
				break;
			}
			case 150: {
				msg_sensor_offsets bcst = new msg_sensor_offsets();

				bcst.mag_declination = Global.bytesTofloat(pData, 6);
				bcst.raw_press = Global.bytesToUInt32(pData, 10);
				bcst.raw_temp = Global.bytesToUInt32(pData, 14);
				bcst.gyro_cal_x = Global.bytesTofloat(pData, 18);
				bcst.gyro_cal_y = Global.bytesTofloat(pData, 22);
				bcst.gyro_cal_z = Global.bytesTofloat(pData, 26);
				bcst.accel_cal_x = Global.bytesTofloat(pData, 30);
				bcst.accel_cal_y = Global.bytesTofloat(pData, 34);
				bcst.accel_cal_z = Global.bytesTofloat(pData, 38);
				bcst.mag_ofs_x = (short) Global.bytesToUInt16(pData, 42);
				bcst.mag_ofs_y = (short) Global.bytesToUInt16(pData, 44);
				bcst.mag_ofs_z = (short) Global.bytesToUInt16(pData, 46);

				msg = bcst;
				break;
			}
			case 182: {
				ReceivedCameraPacket cameraPacket = new ReceivedCameraPacket();

				cameraPacket.init(pData);
				msg = cameraPacket;
				break;
			}
			case 188: {
				msg_ballcam_rpy rpy = new msg_ballcam_rpy();
				rpy.seq_info = pData[6] & 0xFF;
				rpy.id = pData[7] & 0xFF;
				rpy.len = pData[8] & 0xFF;
				System.arraycopy(pData, 9, rpy.data, 0, 8);
				msg = rpy;
				break;
			}
			case 184: {
				msg_socket_info info = new msg_socket_info();

				info.min_packet_num = (short) Global.bytesToUInt16(pData, 6);
				info.max_packet_num = (short) Global.bytesToUInt16(pData, 8);
				info.last_max_seq = (short) Global.bytesToUInt16(pData, 10);
				info.packet_count = pData[12] & 0xFF;// 当前批数据还剩余包数
				info.check_result = pData[13] & 0xFF;// 当前批数据校验结果

				msg = info;
				break;
			}
			case 189: {
				msg_lean_back lean_back = new msg_lean_back();// 拉远数据指令解析
				lean_back.distance = Global.bytesTofloat(pData, 6);// distance
				lean_back.height = Global.bytesTofloat(pData, 10);// 高度
				lean_back.wp_speed_cms = Global.bytesTofloat(pData, 14);// 巡航速度
				lean_back.wp_speed_up_cms = Global.bytesTofloat(pData, 18);// 爬升速度
				lean_back.wp_speed_down_cms = Global.bytesTofloat(pData, 22);// 下降速度
				lean_back.wp_accel_cms = Global.bytesTofloat(pData, 26);// 水平加速度
				lean_back.wp_accel_z_cms = Global.bytesTofloat(pData, 30);// 垂直加速度
				lean_back.use_param = pData[34];
				lean_back.seq = pData[35];

				msg = lean_back;

				testLog.onPrint("收到飞控的拉远返回指令" + lean_back.toString());

				isReceivedPullAck = true;
				break;
			}
			case 201: {

				msg_set_pair info = new msg_set_pair();

				info.pair = pData[6];
				info.TxID = Global.bytesToUInt32(pData, 7);
				info.RxID = Global.bytesToUInt32(pData, 11);

				msg = info;
				break;
			}
			case 190: {

				msg_landgear_cmd msg_default = new msg_landgear_cmd();
				msg_default.period = (short) Global.bytesToUInt16(pData, 6);
				msg_default.cmd = pData[8] & 0xFF;

				// A period and command both 0 stop the repeating send timer.
				if (msg_default.period == 0 && msg_default.cmd == 0) {
					cancelSendPacketTimer();
				}

				msg = msg_default;
				break;
			}
			case 186: {
				msg_info_bits info = new msg_info_bits();

				info.bms_info = Global.bytesToInt32(pData, 6);

				msg = info;
				break;
			}
			case 185: {

				msg_seats_info info = new msg_seats_info();

				System.arraycopy(pData, 6, info.seats, 0, 32);
				info.filled_seats = pData[38] & 0xFF;
				msg = info;
				break;
			}
			case 192: {

				ballcam_trans_rpy_t info = new ballcam_trans_rpy_t();

				info.init(pData);
				msg = info;
				break;
			}
			case 253: {
				msg_statustext t = new msg_statustext();
				t.severity = pData[6] & 0xFF;
				byte[] str = new byte[50];
				System.arraycopy(pData, 7, str, 0, 50);
				t.text = str;
				// new String uses the platform default charset. trim drops the trailing NUL
				// padding, since it removes every char up to U+0020.
				String info = (new String(str)).trim();

				checkDroneError(info);
				checkAccStep(info);

				msg = t;
				break;
			}
			default:
				break;
		}

		// A gap of more than 5000 ms since the previous packet marks the camera off and requests
		// the stream again. receivetime starts at 0, so the first packet also triggers this unless
		// acceleration calibration is running.
		if (!isCalcAccing) {

			if (System.currentTimeMillis() - receivetime > 5000) {

				cameraStatus = CameraStatus.off;

				reGetStreamData();
			}
		}

		// The timestamp is refreshed on every packet, including during calibration and for ids
		// with no case.
		receivetime = System.currentTimeMillis();
		return msg;
	}

	// Smallest packet length holding every field that receivedByte reads for the given message id.
	private static int requiredLength(int msgId) {
		switch (msgId) {
			case 0: return 15;
			case 1: return 37;
			case 22: return 31;
			case 24: return 36;
			case 27: return 32;
			case 30: return 22;
			case 35: return 26;
			case 39: return 43;
			case 40: return 8;
			case 44: return 8;
			case 47: return 9;
			case 74: return 26;
			case 77: return 10;
			case 116: return 28;
			case 150: return 48;
			case 184: return 14;
			case 185: return 39;
			case 186: return 10;
			case 188: return 17;
			case 189: return 36;
			case 190: return 9;
			case 201: return 15;
			case 253: return 57;
			default: return 6;
		}
	}

	private CameraStatus cameraStatus = CameraStatus.standby;

	public enum CameraStatus {

		off(0),
		standby(16),
		recording(17),
		busy(18),
		wifi(0x20),
		usb(0x30),;

		/**
		 * Unknown values map to standby, not off.
		 */
		public static CameraStatus getInstance(int value) {

			CameraStatus ret = standby;

			switch (value) {
				case 0:
					ret = off;
					break;
				case 16:
					ret = standby;
					break;
				case 17:
					ret = recording;
					break;
				case 18:
					ret = busy;
					break;
				case 0x20:
					ret = wifi;
					break;
				case 0x30:
					ret = usb;
					break;
				default:
					break;
			}
			return ret;
		}

		public int value;

		CameraStatus(int value) {
			this.value = value;
		}
	}

	public enum CopterType {
		GHOST2_0,
		SKYWAY2_0,
		BAT2_0,
		STG,
		BAT1_0,
	}

	public static short ch1in = 0;
	public static short ch2in = 0;
	public static short ch3in = 0;
	public static short ch4in = 0;
	public static short ch5in = 0;
	public static short ch6in = 0;
	public static short ch7in = 0;
	public static short ch8in = 0;
	public static short ch1out = 1500;
	public static short ch2out = 1500;
	public static short ch3out = 0;
	public static short ch4out = 1500;
	public static short ch5out = 0;
	public static short ch6out = 1500;
	public static short ch7out = 1500;
	public static short ch8out = 0;

	protected enum MAV_MODE_FLAG {

		CUSTOM_MODE_ENABLED(1), // 0b00000001
		TEST_ENABLED(2), // 0b00000010 test mode enabled
		AUTO_ENABLED(4), // 0b00000100 autonomous mode enabled
		GUIDED_ENABLED(8), // 0b00001000 guided mode enabled
		STABILIZE_ENABLED(16), // 0b00010000 stabilize enabled
		HIL_ENABLED(32), // 0b00100000 hardware in the loop simulation
		MANUAL_INPUT_ENABLED(64), // 0b01000000 remote control input is enabled
		SAFETY_ARMED(128), //0b10000000 armed
		ENUM_END(129);

		private int desc;

		MAV_MODE_FLAG(int desc) {
			this.desc = desc;
		}

		public int getValue() {
			return desc;
		}
	};

}
