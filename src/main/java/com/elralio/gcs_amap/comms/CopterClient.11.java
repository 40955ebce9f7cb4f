package com.elralio.gcs_amap.comms;

import android.annotation.SuppressLint;
import android.util.Log;
import com.elralio.gcs_amap.comms.ballcam.BallCamParamTransfer;
import com.elralio.gcs_amap.comms.ballcam.BallCamStatus;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 与飞机相关的类,包括一些数据状态，地面站的出发检查状态，发送指令CMD，返回消息状态等功能
 */
@SuppressLint("DefaultLocale")
public class CopterClient {

	/**
	 * This is static, so every CopterClient instance reads and writes the same bit field.
	 */
	public static long sensors_health;

	public enum CopterType {
		GHOST2_0, SKYWAY2_0, BAT2_0, STG, BAT1_0
	}

	public enum FileType {
		unUse, firmware, bootload, gimbal, paramList, unUse2, battery
	}

	public interface OnUploadListener {
		void onSuccess();

		void onFailure(UploadErrorType errorType);

		void onProgress(long totalSize, long currentSize);
	}

	public enum UploadErrorType {
		DISCONNECTED, TIMEOUT, FAILED
	}

	public interface OnRequestErrorListener {
		void onError(RequestError error);
	}

	public interface ConnectionListener {
		void onConnect();

		void onDisconnect();
	}

	public interface OnSdcardStatusChangedListener {
		void onChanged(boolean hasSdCard);
	}

	private boolean isFailure = false;

	private boolean isUploading = false;

	protected enum MAV_MODE_FLAG {
		CUSTOM_MODE_ENABLED(1), //0bxxxx xxx1
		TEST_ENABLED(2), //0bxxxx xx1x
		AUTO_ENABLED(4), //0bxxxx x1xx
		GUIDED_ENABLED(8), // 导航模式，位置保持_增稳
		STABILIZE_ENABLED(16), //自稳模式
		HIL_ENABLED(32),
		MANUAL_INPUT_ENABLED(64),
		SAFETY_ARMED(128), // 解锁标志
				/**
				 * ENUM_END is 129, which is not a single bit like the other flags, so it should
				 * not be ORed into a mode.
				 */
				ENUM_END(129);

		private int desc;

		MAV_MODE_FLAG(int i) {
			desc = i;
		}

		public int getValue() {
			return desc;
		}
	}

	public enum MAV_DATA_STREAM {
		ALL(0), // Enable all data streams
		RAW_SENSORS(1), // Enable IMU_RAW, GPS_RAW, GPS_STATUS packets.
		EXTENDED_STATUS(2), // Enable GPS_STATUS, CONTROL_STATUS, AUX_STATUS
		RC_CHANNELS(3), // Enable RC_CHANNELS_SCALED, RC_CHANNELS_RAW,
		// SERVO_OUTPUT_RAW
		RAW_CONTROLLER(4), // Enable ATTITUDE_CONTROLLER_OUTPUT,
		// POSITION_CONTROLLER_OUTPUT, NAV_CONTROLLER_OUTPUT.
		POSITION(6), // Enable LOCAL_POSITION, GLOBAL_POSITION_INT messages.
		EXTRA1(10), // Dependent on the autopilot
		EXTRA2(11), // Dependent on the autopilot
		EXTRA3(12), // Dependent on the autopilot
		ENUM_END(13);

		private int desc;

		MAV_DATA_STREAM(int i) {
			desc = i;
		}

		public int getValue() {
			return desc;
		}
	}

	public enum MAV_DATA_SPEED {
		/**
		 * ratestatus, ratesensors and raterc all share the value 2.
		 */
		rateattitude(10), rate9(9), rate8(8), rate7(7), rate6(6), rate5(5), rate4(
				4), rateposition(3), ratestatus(2), ratesensors(2), raterc(2), rateslow(
				1), rate0(0);
		private int desc;

		MAV_DATA_SPEED(int i) {
			desc = i;
		}

		public int getValue() {
			return desc;
		}
	}

	public enum CameraStatus {
		off(0x00), standby(0x10), recording(0x11), busy(0x12), wifi(0x20), usb(
				0x30);

		private CameraStatus(int value) {
			this.value = value;
		}

		public int value = 0x00;

		public static CameraStatus getInstance(int value) {
			// Values outside the table map to standby, not off.
			CameraStatus status = standby;
			switch (value) {
			case 0x00:
				status = off;
				break;
			case 0x10:
				status = standby;
				break;
			case 0x11:
				status = recording;
				break;
			case 0x12:
				status = busy;
				break;
			case 0x20:
				status = wifi;
				break;
			case 0x30:
				status = usb;
				break;
			}
			return status;
		}
	}

	private BallCamStatus ballCamStatus = new BallCamStatus();

	private long lastBallCamHeartbeatTime = 0;

	private CameraStatus cameraStatus = CameraStatus.standby;

	private OnSdcardStatusChangedListener sdCardStatusChangedListener;

	private boolean isPerformingBallCamCommand = false;

	private void parseBallcamHeartbeat(ballcam_trans_rpy_t msg_ballcam_rpy) {
		lastBallCamHeartbeatTime = System.currentTimeMillis();

		// SD卡状态，1 为有卡
		{
			ballCamStatus.hasSdCard =  msg_ballcam_rpy.data[4] == 1;

			// The listener fires only on a change. lastSdCardStatus starts false, so a first
			// heartbeat without a card reports nothing, and one with a card reports true.
			if(lastSdCardStatus != ballCamStatus.hasSdCard) {
				lastSdCardStatus = ballCamStatus.hasSdCard;
				if(sdCardStatusChangedListener!=null) sdCardStatusChangedListener.onChanged(lastSdCardStatus);
			}
		}

		// 0为视频模式
		ballCamStatus.isVideoMode = msg_ballcam_rpy.data[5] == 0;

		// 1 为可以开始录像
		ballCamStatus.isRecordReady = msg_ballcam_rpy.data[7] == 1;

		// 录像状态
		ballCamStatus.isRecording = msg_ballcam_rpy.data[8] == 1;

		ballCamStatus.recordTime =  msg_ballcam_rpy.data[9] << (msg_ballcam_rpy.data[10]+24) << (msg_ballcam_rpy.data[11]+16)
                << (msg_ballcam_rpy.data[12]+8);

		testLog.onPrint(ballCamStatus.toString());
		{
			// Recording takes precedence over not-ready, so a camera that is recording is never
			// reported busy.
			if (ballCamStatus.isRecording) {
				cameraStatus = CameraStatus.recording;
			} else if (!ballCamStatus.isRecordReady) {
				cameraStatus = CameraStatus.busy;
			} else {
				cameraStatus = CameraStatus.standby;
			}
		}

		if (cameraStatusChangedListener != null && !isPerformingBallCamCommand) {
			long now = System.currentTimeMillis();
			// Listener calls are throttled to at most one per second. While a start or stop video
			// request is pending, the timestamp is not updated, so the next heartbeat after it
			// clears can fire at once.
			if (now - lastStatusChangedTime > 1000) {
				if(isRequestingStartVideo || isRequestingStopVideo){

				}else{
					lastStatusChangedTime = now;
					cameraStatusChangedListener.onCameraStatusChanged();
				}
			}
		}
	}

	public boolean hasSdCard(){
		return ballCamStatus.hasSdCard;
	}

	public interface TestLog {
		void onPrint(String str);
	}

	public TestLog testLog = new TestLog() {
		@Override
		public void onPrint(String str) {
			Log.d("CopterClient", str);
		}
	};

	private BallCamParamTransfer currentBallCamParamTransfer;
	private boolean isWritingBallParam = false;
	private OnSdkCallback writeBallcamParamCallback;

	public void writeBallcamParam(BallCamParamTransfer ballCamParam, final OnSdkCallback callback) {
		// Until the gyro start-up thread has finished, the write fails at once. The callback may
		// be null.
		if (!isBallcamInitialed) {
			if(callback!=null)
				callback.onFailure();
			return;
		}

		currentBallCamParamTransfer = ballCamParam;
		testLog.onPrint("写参数 ： "
				+ ballCamParam.getRelativeEnum());

		// Any earlier write loop is stopped first, so only one retry timer runs. A new call
		// supersedes the old one and its callback.
		cancelBallcamWriteTimer();
		isWritingBallParam = true;
		writeBallcamParamCallback = callback;
		final int interval = 200;
		ballcamWriteTimer = new Timer();
		// ballcamSeq is a byte that starts at 1, so the first packet carries 2. After 127 it wraps
		// to -128. All retries of this write reuse the same sequence.
		final msg_ballcam_cmd cmd = ballCamParam
				.createWritePacket(++ballcamSeq);

		ballcamWriteTimerTask = new TimerTask() {
			// The count is post-decremented, so the packet goes out 10 times at 200 ms intervals
			// (0 to 1800 ms). The 11th run, at 2000 ms, gives up and posts handler message 25.
			final int count = 10;
			private int countOut = count;

			@Override
			public void run() {
				if (countOut-- > 0) {
					testLog.onPrint("msgWriteBallcam = "
							+ cmd.toString());
					sendString(createMessage(cmd));
				} else {
					cancelBallcamWriteTimer();
					isWritingBallParam = false;
					sendHandlerMessage(25);
				}
			}
		};

		ballcamWriteTimer.schedule(ballcamWriteTimerTask, 0, interval);
	}
	private void cancelBallcamWriteTimer() {
		testLog.onPrint("取消球机写定时器");
		if (ballcamWriteTimer != null) {
			ballcamWriteTimer.cancel();
			ballcamWriteTimer = null;
		}
		if (ballcamWriteTimerTask != null) {
			ballcamWriteTimerTask.cancel();
			ballcamWriteTimerTask = null;
		}
	}
	private Timer ballcamWriteTimer;
	private TimerTask ballcamWriteTimerTask;
	private OnCameraStatusChangedListener cameraStatusChangedListener;
	private long lastStatusChangedTime = 0;
	private int currentSeq = 0;
	private boolean pauseGetCameraStatus = false;

	private boolean isRequestingStartVideo = false;
	private boolean isRequestingStopVideo = false;

	private boolean isBallcamInitialed = false;

	private void isGimbalGyroInitialed() {
		msg_ballcam_cmd ballcam_cmd = new msg_ballcam_cmd();
		ballcam_cmd.cmd = 0x34;
		ballcam_cmd.data = new byte[] { 0 };
		ballcam_cmd.len = ballcam_cmd.data.length;
		readBallcamCommonParam(ballcam_cmd);
	}
	private OnReadedListener ballCamVersionReadedListener;
	private OnReadedListener gimbalGyroInitialedListener;
	public boolean isGimbalGyroInitialed = false;

	private void startGetGimbalGyroInitialStatus() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				int count = 10;
				int countOut = count;
				// Up to 10 read attempts, 2 s apart, about 20 s in total. The loop ends early once
				// isGimbalGyroInitialed is set to true.
				while (!isGimbalGyroInitialed && countOut-- > 0) {
					isGimbalGyroInitialed();
					try {
						//间隔2秒运行一次读取球机数据
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// This runs whether or not the gyro ever reported initialised, so
				// writeBallcamParam is unblocked after the loop either way.
				CopterClient.this.isBallcamInitialed = true;
				CopterClient.this.pauseGetCameraStatus = false;
				if (CopterClient.this.isSupportHeartbeat()) {
					CopterClient.this.cameraStatus = CopterClient.CameraStatus.busy;
					if (CopterClient.this.cameraStatusChangedListener != null) {
						CopterClient.this.cameraStatusChangedListener.onCameraStatusChanged();
					}
				}
			}
		}).start();
	}

	public interface OnChangedGpsModeListener{
		void onChanged();
	}
	/**
	 * 球机响应读取参数完成
	 *
	 */
	public interface OnReadedListener {
		void onReaded();
	}

	public interface OnAccCalibrationListener {
		void onCalibration();
	}

	public void setOnBallCamVersionReadedListener(
			OnReadedListener onReadedListener) {
		ballCamVersionReadedListener = onReadedListener;
	}

	public void setOnGimbalGyroInitialedListener(OnReadedListener listener) {
		gimbalGyroInitialedListener = listener;
	}
	public void forceGimbalGyroInitial(OnSdkCallback callback) {
		// The write-callback slot is shared by all common-param writes, so the most recent
		// caller's callback replaces any earlier one.
		writeBCCommonParamCallback = callback;
		isForcingGimbalInitial = true;
		msg_ballcam_cmd ballcam_cmd = new msg_ballcam_cmd();
		ballcam_cmd.cmd = 0x41;
		ballcam_cmd.data = new byte[] { 0x00, 0x21 };
		ballcam_cmd.len = ballcam_cmd.data.length;
		writeBallcamCommonParam(ballcam_cmd);
	}
	private OnSdkCallback writeBCCommonParamCallback;

	private boolean isForcingGimbalInitial = false;

	private boolean isGimbalCalibrating = false;

	public void setGimbalPitchSpeed(boolean isSoftMode, OnSdkCallback callback) {
		writeBCCommonParamCallback = callback;
		// This clears the flag that forceGimbalGyroInitial sets.
		isForcingGimbalInitial = false;
		msg_ballcam_cmd ballcam_cmd = new msg_ballcam_cmd();
		ballcam_cmd.cmd = 0x4f;
		ballcam_cmd.data = new byte[] { 0x01, 0x02,
				(byte) (isSoftMode ? 0x01 : 0x00) };
		ballcam_cmd.len = ballcam_cmd.data.length;
		writeBallcamCommonParam(ballcam_cmd);
	}

	public void setGimbalControlMode(boolean isRateMode, OnSdkCallback callback) {
		writeBCCommonParamCallback = callback;
		msg_ballcam_cmd ballcam_cmd = new msg_ballcam_cmd();
		ballcam_cmd.cmd = 0x4f;
		ballcam_cmd.data = new byte[] { 0x02, 0x03,
				(byte) (isRateMode ? 0x01 : 0x00) };
		ballcam_cmd.len = ballcam_cmd.data.length;
		writeBallcamCommonParam(ballcam_cmd);
	}

	public void startGimbalCalibrate(OnSdkCallback callback) {
		writeBCCommonParamCallback = callback;
		msg_ballcam_cmd ballcam_cmd = new msg_ballcam_cmd();
		ballcam_cmd.cmd = 0x41;
		ballcam_cmd.data = new byte[] { 0x00, 0x13 };
		ballcam_cmd.len = ballcam_cmd.data.length;
		// The flag must be set before the write starts, because the retry task reads it when it is
		// created to choose 100 attempts instead of 10.
		isGimbalCalibrating = true;
		writeBallcamCommonParam(ballcam_cmd);
	}

	public void stopGimbalCalibrate(OnSdkCallback callback) {
		writeBCCommonParamCallback = callback;
		msg_ballcam_cmd ballcam_cmd = new msg_ballcam_cmd();
		ballcam_cmd.cmd = 0x41;
		ballcam_cmd.data = new byte[] { 0x00, 0x14 };
		ballcam_cmd.len = ballcam_cmd.data.length;
		writeBallcamCommonParam(ballcam_cmd);
	}

	private boolean isWritingBCCommonParam = false;

	private void writeBallcamCommonParam(final msg_ballcam_cmd ballcam_cmd) {
		isWritingBCCommonParam = true;
		// The previous retry timer is cancelled before the new one is scheduled. The sequence is
		// bumped once per call, not per resend.
		cancelWriteCommonBCParamTimer();
		ballcam_cmd.seq_info = ++writeBCCommonParamSeq;
		writeBCCommonParamTimerTask = new TimerTask() {
			// The count is decremented before the test, so 10 gives 9 sends, 150 ms apart (0 to
			// 1200 ms), and a timeout at 1350 ms. During gimbal calibration 100 gives 99 sends and
			// a timeout about 14.85 s in.
			int count = isGimbalCalibrating ? 100 : 10;

			@Override
			public void run() {
				count--;
				if (count > 0) {
					sendString(createMessage(ballcam_cmd));
				} else {
					testLog.onPrint("writeBallcamCommonParam timeout");
					isWritingBCCommonParam = false;
					cancelWriteCommonBCParamTimer();
					sendHandlerMessage(30);
					if (isGimbalCalibrating) {
						isGimbalCalibrating = false;
					}
				}
			}
		};
		int interval = 150;
		writeBCCommonParamTimer = new Timer();
		writeBCCommonParamTimer.schedule(writeBCCommonParamTimerTask, 0, interval);
	}

	private byte ballcamSeq = 1;

	private Timer writeBCCommonParamTimer;
	private TimerTask writeBCCommonParamTimerTask;
	private TimerTask readBCCommonParamTimerTask;

	/**
	 * Both sequences are pre-incremented bytes, so the first write carries 'F'+1 and the first
	 * read 'P'+1. Each wraps after 127.
	 */
	private byte writeBCCommonParamSeq = (byte) 'F';
	private byte readBCCommonParamSeq = (byte) 'P';

	private Timer readBCCommonParamTimer;
	private boolean isReadingBCCommonParam = false;

	private void readBallcamCommonParam(final msg_ballcam_cmd ballcam_cmd) {
		try {
            isReadingBCCommonParam = true;
            cancelReadCommonBCParamTimer();
            ballcam_cmd.seq_info = ++readBCCommonParamSeq;
            readBCCommonParamTimerTask = new TimerTask() {
                // As with the write path, 10 gives 9 sends at 150 ms intervals, then message 31 at
                // 1350 ms.
                int count = 10;

                @Override
                public void run() {
                    count--;
                    if (count > 0) {
                        sendString(createMessage(ballcam_cmd));
                    } else {
                        isReadingBCCommonParam = false;
                        cancelReadCommonBCParamTimer();
                        sendHandlerMessage(31);
                    }
                }
            };
            int interval = 150;
            readBCCommonParamTimer = new Timer();
            readBCCommonParamTimer.schedule(readBCCommonParamTimerTask, 0, interval);
        } catch (Throwable err) {
            err.printStackTrace();
        }
	}

	public void cancelWriteCommonBCParamTimer() {
		if (writeBCCommonParamTimerTask != null) {
			writeBCCommonParamTimerTask.cancel();
			writeBCCommonParamTimerTask = null;
		}
		if (writeBCCommonParamTimer != null) {
			writeBCCommonParamTimer.cancel();
			writeBCCommonParamTimer = null;
		}
	}

	public void cancelReadCommonBCParamTimer() {
		if (readBCCommonParamTimerTask != null) {
			readBCCommonParamTimerTask.cancel();
			readBCCommonParamTimerTask = null;
		}
		if (readBCCommonParamTimer != null) {
			readBCCommonParamTimer.cancel();
			readBCCommonParamTimer = null;
		}
	}

	private boolean lastSdCardStatus = false;

	public boolean isAllowedToTakeoff() {
		// Bit 8 (0x100) of the shared health word.
		return (sensors_health & 0x100) == 0x100; // sys_status

	}

	public boolean isTaskCompleted() {
		return (sensors_health & 0x200) == 0x200; // sys_status
	}

	/**
	 * 判断是否是起飞完成后的状态
	 * @return true 表示起飞完成
	 */
	public boolean isTakeOffCompleted() {
		// This test is inverted: a clear bit 11 means takeoff is complete.
		return (sensors_health & (1L << 11)) == 0;
	}

    public interface OnTaskCompleteListener {
        void onComplete(int index);
    }

	private OnTaskCompleteListener onTaskCompleteListener;
	private int taskIndex = 0;
	/**
	 * 开启状态监听
	 * @param listener 状态监听
	 */
    public void startTaskCompleteListener(OnTaskCompleteListener listener) {
        this.onTaskCompleteListener = listener;
        // The task index restarts at 0 each time a listener is installed.
        taskIndex = 0;
    }

	/**
	 * 结束状态监听
	 */
	public void endTaskCompleteFinishListener() {
		onTaskCompleteListener = null;
	}


	/**
	 * 0x2000 Landing on rtl mode
	 */
	public boolean isLandingOnRtlMode() {
		// Bit 13 is 0x2000. The int literal widens to long for the comparison.
		return (sensors_health & (1L << 13)) == (1<<13);
	}

	/**
	 * 低电量进入RTL
	 *
	 * */
	public boolean isLowBatteryRTL(){
		return (sensors_health & (1L << 27)) == (1L<<27);
	}

	//低电量直接降落
	public boolean isLowBatteryLand(){
		return (sensors_health & (1L << 28)) == (1L<<28);
	}

	/**
	 * 0x1000 RTL finish
	 */
	public boolean isRtlFinish() {
		return (sensors_health & (1L << 12)) != 0;
	}

	protected enum MAV_AUTOPILOT {
		GENERIC(0), // Generic autopilot, full support for everything
		PIXHAWK(1), // PIXHAWK autopilot
		SLUGS(2), // SLUGS autopilot
		ARDUPILOTMEGA(3), // ArduPilotMega / ArduCopter
		OPENPILOT(4), // OpenPilot
		GENERIC_WAYPOINTS_ONLY(5), // Generic autopilot only supporting
		// simple waypoints
		GENERIC_WAYPOINTS_AND_SIMPLE_NAVIGATION_ONLY(6), // Generic
		// autopilot
		// supporting
		// waypoints
		// and
		// other
		// simple
		// navigation
		// commands
		GENERIC_MISSION_FULL(7), // Generic autopilot supporting the full
		// mission command set
		INVALID(8), // No valid autopilot, e.g. a GCS or other MAVLink component
		PPZ(9), // PPZ UAV
		UDB(10), // UAV Dev Board
		FP(11), // FlexiPilot
		PX4(12), // PX4 Autopilot
		ENUM_END(13);

		private int desc;

		MAV_AUTOPILOT(int i) {
			desc = i;
		}

		public int getValue() {
			return desc;
		}
	}

	protected enum MAV_COMPONENT {
		MAV_COMP_ID_ALL(0), MAV_COMP_ID_CAMERA(
				100), MAV_COMP_ID_SERVO1(140), MAV_COMP_ID_SERVO2(
				141), MAV_COMP_ID_SERVO3(142), MAV_COMP_ID_SERVO4(
				143), MAV_COMP_ID_SERVO5(144), MAV_COMP_ID_SERVO6(
				145), MAV_COMP_ID_SERVO7(146), MAV_COMP_ID_SERVO8(
				147), MAV_COMP_ID_SERVO9(148), MAV_COMP_ID_SERVO10(
				149), MAV_COMP_ID_SERVO11(150), MAV_COMP_ID_SERVO12(
				151), MAV_COMP_ID_SERVO13(152), MAV_COMP_ID_SERVO14(
				153), MAV_COMP_ID_MAPPER(180), // Mapper component
		MAV_COMP_ID_MISSIONPLANNER(190), // Mission planner component
		MAV_COMP_ID_PATHPLANNER(195), // Path planning component
		MAV_COMP_ID_IMU(200), MAV_COMP_ID_IMU_2(201), MAV_COMP_ID_IMU_3(202), MAV_COMP_ID_GPS(
				220), // GPS component
		MAV_COMP_ID_UDP_BRIDGE(240), // Component that bridges MAVLink to
		// UDP(i.e.from a UART)
		MAV_COMP_ID_UART_BRIDGE(241), MAV_COMP_ID_SYSTEM_CONTROL(
				250), // Component for handling system messages (e.g.
		// to ARM, takeoff, etc.)
		ENUM_END(251);

		private int desc;

		MAV_COMPONENT(int i) {
			desc = i;
		}

		public int getValue() {
			return desc;
		}
	}

	public enum GPS_FIX_STATUS {
		NOGPS(0), NO_FIX(1), GPS_2D_FIX(2), GPS_3D_FIX(3);

		private int desc;

		GPS_FIX_STATUS(int i) {
			desc = i;
		}

		public int getValue() {
			return desc;
		}
	}

	protected enum MAV_TYPE {
		GENERIC(0), // Generic micro air vehicle.
		FIXED_WING(1), // Fixed wing aircraft.
		QUADROTOR(2), // Quadrotor
		COAXIAL(3), // Coaxial helicopter
		HELICOPTER(4), // Normal helicopter with tail rotor.
		ANTENNA_TRACKER(5), // Ground installation
		GCS(6), // Operator control unit / ground control station
		AIRSHIP(7), // Airship, controlled
		FREE_BALLOON(8), // Free balloon, uncontrolled
		ROCKET(9), // Rocket
		GROUND_ROVER(10), // Ground rover
		SURFACE_BOAT(11), // Surface vessel, boat, ship
		SUBMARINE(12), // Submarine
		HEXAROTOR(13), // Hexarotor
		OCTOROTOR(14), // Octorotor
		TRICOPTER(15), // Tricopter
		FLAPPING_WING(16), //飞翼
		KITE(17), // Kite
		ENUM_END(18);
		private int desc;

		MAV_TYPE(int i) {
			desc = i;
		}

		public int getValue() {
			return desc;
		}
	}

	public interface OnCalcAccStepListener {
		void onStep(CalcAccStep step);
	}

	public enum CalcAccStep {
		reserve, front, left, right, down, up, back, success, failure, timeout
	}

	private OnUploadListener uploadListener;

	private class SendTimerTask extends TimerTask {

		public SendTimerTask(int startPos) {
			// This sets the shared currentSeq field. run pre-increments it, so the first packet
			// sent is startPos + 1. The task cancels itself once sendPacket returns true.
			currentSeq = startPos;
		}

		@Override
		public void run() {
			currentSeq++;
			if ((sendPacket(currentSeq))) {
				cancelSendTimer();
			}
		}
	}

	/**
	 * 发送单个包的计时器，超时则上传失败
	 * 
	 */
	private class SingleSendTimerTask extends TimerTask {
		/**
		 * There are 39 resends of startPos + 1, then the upload is marked failed with TIMEOUT.
		 * uploadListener must be non-null by then.
		 */
		private int count = 40;
		private short startPos;

		public SingleSendTimerTask(short startPos) {
			this.startPos = startPos;
		}

		@Override
		public void run() {
			count--;
			if (count > 0) {
				currentSeq = startPos;
				currentSeq++;
				sendPacket(currentSeq);
			} else {
				testLog.onPrint("发送单个包超时，上传失败");
				CopterClient.this.isFailure = true;
				CopterClient.this.cancelRomUpdate();
				CopterClient.this.isUploading = false;
				uploadListener.onFailure(UploadErrorType.TIMEOUT);
			}
		}
	}

	private class SpecialSendTimerTask extends TimerTask {
		private int packetSeqs[];
		private int seq = 0;

		public SpecialSendTimerTask(int[] packetSeqs) {
			this.packetSeqs = packetSeqs;
		}

		@Override
		public void run() {
			// Each listed packet is sent once. After that the last one is resent on every run
			// until the task is cancelled, so packetSeqs must not be empty.
			if (seq < packetSeqs.length) {
				sendPacket(packetSeqs[seq++]);
			} else {
				sendPacket(packetSeqs[packetSeqs.length - 1]);
			}
		}
	}

	public interface DistanceCallback {
		float getDistance();
	}

	enum WriteCommand {
		tellcopter0, tellcopter1, tellcopter2, tellcopter3, tellcopter4, tellcopter5, tellcopter6,
		fileTransMode, checkSeatsInfo, socketInfo, checkSocketInfo
	}

	enum WriteStep {
		tellcopter5, tellcopter6, transmode, tellcopter1, socketInfo, startSend, tellcopter4,
		tellcopter2, tellcopter3, done, specialSend, checkSeats, checkSocketInfo
	}

}
