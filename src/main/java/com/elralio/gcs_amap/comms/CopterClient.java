/*
 * Links a ground-control app to a copter over a Bluetooth serial module and speaks a framed binary
 * protocol with it. ConnectAsyncTask opens the link and starts ReceiveThread, which cuts checked
 * frames from the byte stream, decodes each in receivedByte into shared static flight state, and
 * posts it through mMessenger to IncomingHandler, so listeners run on the thread that built the
 * client. Outgoing commands are packed by createMessage and written by sendString, mostly resent
 * by timers until a matching reply cancels them or retries run out. Parameter reads, file uploads,
 * ball camera setup and calibration are small state machines driven by those replies.
 */
package com.elralio.gcs_amap.comms;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.elralio.gcs_amap.comms.ballcam.BallCamParam;
import com.elralio.gcs_amap.comms.ballcam.BallCamParamTransfer;
import com.elralio.gcs_amap.comms.ballcam.BallCamStatus;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import com.elralio.gcs_amap.comms.ballcam.BallCamVersion;
import com.elralio.gcs_amap.comms.ballcam.PhotoQuality;
import com.elralio.gcs_amap.comms.ballcam.PhotoResolution;
import com.elralio.gcs_amap.comms.ballcam.SdCardCapacity;
import com.elralio.gcs_amap.comms.ballcam.SetISO;
import com.elralio.gcs_amap.comms.ballcam.VideoQuality;
import com.elralio.gcs_amap.comms.ballcam.VideoResolution;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 与飞机相关的类,包括一些数据状态，地面站的出发检查状态，发送指令CMD，返回消息状态等功能
 * <p>
 * This class uploads files through an ack-driven step machine and timed 125-byte packet sends, and
 * holds shared RC channel state.
 * <p>
 * This silences the lint warning about locale-dependent String.format and case conversion in this
 * class.
 */
@SuppressLint("DefaultLocale")
public class CopterClient {

    /**
     * Told by setMode and FlyTo when a low-battery state in sensors_health refuses the requested
     * flight mode or waypoint.
     */
    public interface OnRequestErrorListener {
        void onError(RequestError error);
    }

    /**
     * Receives upload results: onProgress carries bytes sent so far against the total file size,
     * onSuccess fires once after the final acknowledgement, and onFailure carries DISCONNECTED,
     * TIMEOUT or FAILED.
     */
    public interface OnUploadListener {
        void onFailure(UploadErrorType type);

        /**
         * Progress is computed as sequence number times 125 against firmwareData.length, so for a
         * 1000-byte file chunk 4 reports 500 of 1000.
         */
        void onProgress(long progress, long max);

        void onSuccess();
    }

    /**
     * Current stage of an upload; the acknowledgement handlers compare against it to pick the next
     * command, so a reply that arrives in the wrong stage is ignored.
     */
    enum WriteStep {
        tellcopter5, tellcopter6, transmode, tellcopter1, socketInfo, startSend, tellcopter4, tellcopter2, tellcopter3, done, specialSend, checkSeats, checkSocketInfo
    }

	/**
	 * Camera states carried in the status byte of a camera reply packet, and also set locally from
	 * the ball camera heartbeat.
	 */
	public enum CameraStatus {
		off(0x00), standby(0x10), recording(0x11), busy(0x12), wifi(0x20), usb(0x30);
		public int value;

		CameraStatus(int value) {
			this.value = value;
		}

		/**
		 * Maps a raw status byte to a constant; any value outside the six known ones, such as
		 * 0x13, falls back to standby instead of failing.
		 */
		public static CameraStatus getInstance(int value) {
			CameraStatus cameraStatus;
			switch (value) {
				case 0x00:
					cameraStatus = off;
					break;
				case 0x10:
					cameraStatus = standby;
					break;
				case 0x11:
					cameraStatus = recording;
					break;
				case 0x12:
					cameraStatus = busy;
					break;
				case 0x20:
					cameraStatus = wifi;
					break;
				case 0x30:
					cameraStatus = usb;
					break;
				default:
					cameraStatus = standby;
					break;
			}
			return cameraStatus;
		}
	}

    /**
     * Fired from camera replies and from the ball camera heartbeat, at most once per second and
     * not while a camera command is pending.
     */
    public interface OnCameraStatusChangedListener {
        void onCameraStatusChanged();
    }


    /**
     * The interface Sdcard status changed listener.
     */
    public interface OnSdcardStatusChangedListener {
        /**
         * On changed.
         *
         * @param hasSdCard the has sd card
         */
        public void onChanged(boolean hasSdCard);
    }

    /**
     * Stages of accelerometer calibration; checkAccStep moves through front to back from status
     * text, timeouts come from retry timers or a lost link, and the ordinal of a stage is what
     * sendCalAccCommandToCopter puts on the wire.
     */
    public enum CalcAccStep {
        /**
         * 初始值
         * */
        reserve, front, left, right, down, up, back, success, failure, timeout
    }

    /**
     * Gets each stage of accelerometer calibration once, because every producer checks calcAccStep
     * before calling it again.
     */
    public interface OnCalcAccStepListener {
        void onStep(CalcAccStep step);
    }

    /**
     * Called from heartbeat decoding when the autopilot byte is non-zero while armed and above 15
     * of altitude.
     */
    public interface OnChangedGpsModeListener {
        void onChanged();
    }

	/**
	 * 球机响应读取参数完成
	 *
	 */
	public interface OnReadedListener {
		/**
		 * Shared by gimbal version reading, gyro-initialised detection and ball camera version
		 * reading; each has its own setter.
		 */
		void onReaded();
	}

    /**
     * Receives a running count starting at 1 for each rising edge of the task-complete bit in
     * sensors_health.
     */
    public interface OnTaskCompleteListener {
        void onComplete(int taskType);
    }

    /**
     * Called once per initialisation, after parameters are cached, when isNeedAccCalibration
     * reports true.
     */
    public interface OnAccCalibrationListener {
        void onCalibration();
    }


	/**
	 * Called on the handler thread for every FIRMWARE_VERSION parameter value that arrives,
	 * solicited or not.
	 */
	public interface OnFirmwareVersionReadListener {
		void onRead(float copterVersion);
	}

    /**
     * Debug sink used throughout; the default writes to Logcat, and the field is public so a
     * caller can replace it.
     */
    public interface TestLog {
        void onPrint(String msg);
    }

    /**
     * The ordinal is sent as param1 of the TELLCOPTER command, so the order fixes the wire values:
     * firmware is 1, bootload 2, gimbal 3, battery 6; inserting a constant shifts them all.
     */
    public enum FileType {
        unUse, firmware, bootload, gimbal, paramList, unUse2, battery
    }

    /**
     * Tag for the Log calls that use the constant; several calls write the same text literally.
     */
    private static final String TAG = "CopterClient";
    private static final long FIVE_SECONDS = 3000;
    private static final int OUT_OF_CONTACT_TIME = 5000;
    /**
     * A link counts as writable only while bytes arrived within this many milliseconds; the
     * watchdog in the constructor enforces it.
     */
    private static final int OUT_OF_WRITE_TIME = 3000;
    /**
     * Latitude from the latest GPS message, in degrees, computed from the 1E7-scaled integer in
     * float precision.
     */
    public static double CopterLat;  //飞机的纬度
    public static double CopterLng;  //飞机的经度
    /**
     * Fix type from the latest GPS message; get_GPS_Status turns it into text.
     */
    public static int GPS_Fix_Status;  //GPS在线状态
    /**
     * Holds the sequence byte of the latest heartbeat frame.
     */
    private static int recvpacketcount;
    /**
     * Set by mConnection when a bound service connects; onDestroy uses it to send the unregister
     * message.
     */
    private Messenger mService = null;
    /**
     * Every cross-thread event is posted here; because IncomingHandler uses the creating thread's
     * Looper, the client must be built on a thread that has one.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Set by connect and cleared by disconnect; onDestroy only stops streams and unbinds while it
     * is true.
     */
    private boolean startedInit = false;
    /**
     * The Bluetooth link; created lazily by ConnectAsyncTask and reused for later connects.
     */
    private ICommunicationModule module = null;
    /**
     * Set to true by the first heartbeat the handler sees.
     */
    private boolean bConnectCopter = false;  //  true if connected to copter
    /**
     * Updated by ReceiveThread whenever any bytes arrive, not only heartbeats; the watchdog
     * compares it with the clock.
     */
    private long lastHeartbeatTime = 0;

    /**
     * True from the first received bytes until 5 seconds of silence; most retry loops stop or fail
     * when it drops.
     */
    private boolean isCopterConnected = false;  //飞机连接的标志位
    /**
     * Drops after 3 seconds of silence; upload senders check it before each packet and fail the
     * upload when it is false.
     */
    private boolean isCopterWriteConnected = false; // 飞机写入是否连接

    /**
     * Copy-on-write lists, so the handler can iterate while another thread adds or removes
     * listeners.
     */
    private final Collection<ConnectionListener> copterConnectionListener = new CopyOnWriteArrayList<>();
    private final Collection<ConnectionListener> gBoxConnectionListener = new CopyOnWriteArrayList<>();
    private CameraStatus cameraStatus = CameraStatus.standby;
    /**
     * Parameters being pushed by the background writer; clearWriteSuccessParams removes a key once
     * the copter echoes the same value, which ends that writer's loop.
     */
    private Map<String, Float> writeParamMap = new ConcurrentHashMap<>();
    /**
     * Cached copter parameters, created on the first read; unsolicited parameter values only
     * update keys that are already present.
     */
    private Map<CopterParams, Float> readParamMap;
    /**
     * The list being read; readNum indexes it and only a reply whose name matches that entry
     * advances the read.
     */
    private List<CopterParams> requestParamList;
    // 飞机飞行数据
    public static FlightMode mode;  //飞行状态
    /**
     * Bit field from system status; the isXxx helpers near the end read individual bits such as
     * 0x100, 0x200 and bits 11, 12, 13, 27 and 28.
     */
    public static long sensors_health;
    /**
     * Channel inputs from the RC channels message; setChannelTimer compares channels 1 to 4 with
     * the outputs to confirm an override took effect.
     */
    public static short ch1in;
    public static short ch2in;
    /***
     * 存储油门，在地面站
     */
    public static short ch3in;
    public static short ch4in;
    public static short ch5in;
    public static short ch6in;
    public static short ch7in;
    public static short ch8in;  // RC channel in
    public static float climb;
    public static float destalt;
    /**
     * 速度
     */
    public static float groundspeed;
    /**
     * Speeds, altitude, climb, heading and throttle below are overwritten by every HUD message.
     */
    public static float airspeed;
    public static float roll;  //横滚
    public static float pitch;  //俯仰
    public static float alt = 0.0f;
    public static int heading;
    public static float yaw;  //偏航
    /**
     * 航向
     */
    public static float bearing;
    public static int throttle;
    public static int gps_appraisement;
    /**
     * Percentage from byte 36 of system status.
     */
    public static int battery_remaining;  //剩余电量
    /**
     * These four values arrive in system status fields named for communication counters and are
     * stored here as flight times and distance.
     */
    public static int remaining_flight_time;
    public static int return_flight_time;
    public static int flight_distance;
    public static int land_flight_time;
    // 遥控器
    public static short ch1out = 1500;
    public static short ch2out = 1500;
    /**
     * Channels 3, 5 and 8 start at 0, and createMessage refuses to build a channel frame while any
     * of them is 0; the first RC channels message fills them from the inputs or 1100.
     */
    public static short ch3out = 0;
    public static short ch4out = 1500;
    public static short ch5out = 0;
    public static short ch6out = 1500;
    public static short ch7out = 1500;
    public static short ch8out = 0;
    public static int satellites;  //卫星数量
    /**
     * Voltage threshold value held for callers.
     */
    public static float LowVoltage = 10.65f;
    /**
     * Battery voltage in volts, rounded down to two decimals in system status decoding.
     */
    public static float voltage_battery;  //电池电压
    /**
     * Sequence byte for outgoing frames, counting 0 to 255 and wrapping in createMessage.
     */
    static short packetSeq = 0;
    /**
     * Cleared for 20 seconds after the last upload window is confirmed, which stops the watchdog
     * declaring the copter lost during that time.
     */
    private boolean isNeedCheckHeartbeat = true;
    /**
     * Set by readCopterParams and consumed by the next attitude message on a GHOST2_0 copter,
     * which starts the gimbal version query once.
     */
    private boolean isNeedGetGimbalVersion = false;
    /**
     * The Ballcam scheduled future.
     */
    private ScheduledFuture commonBallcamScheduledFuture;
    /**
     * Handle of the one-second recording-status poll; removed when the copter connection state
     * changes.
     */
    private ScheduledFuture getBallcamStatusFuture;
    // 球形云台
    private BallCamStatus ballCamStatus = new BallCamStatus();
    /**
     * Updated both when a keepalive is sent and when a heartbeat reply arrives, so the watchdog
     * sends at most one keepalive per 4 seconds.
     */
    private long lastBallCamHeartbeatTime = 0;
    // 读取参数相关变量
    private int readNum = 0;
    private boolean isReadingParam = false;
    private List<String> publicWriteParamList;
    /**
     * Requests left for the current parameter; reset to 15 each time a new parameter starts.
     */
    private int readCountOut = 10;
    /**
     * True once a read finished or failed; while false, heartbeats after the sixth start a new
     * read.
     */
    private boolean alreadyCachedParams = false;
    /**
     * A connect to a different address than this one forces a fresh parameter read with callbacks.
     */
    private String lastConnectedMac = "";
    // 关飞机时调用，不需要通知监听
    private boolean isNeedFinishParamCallback = true;
    /**
     * Cached answer of isNeedAccCalibration; null means recompute from the cached parameters.
     */
    private Boolean isNeedAccCalibration = null;
    // 是否没有请求到某个参数
    public boolean isRequstParamFailed = false;

    /**
     * Position in publicWriteParamList of the parameter being written one at a time.
     */
    private int indexOfWriteParam = 0;
    private boolean isWritingPublicParams = false;
    /**
     * Set once the ball camera clock is confirmed or the set-time loop gives up; ends
     * startSetTimeTask's loop.
     */
    private boolean alreadySetTime = false;
    private int setTimeCountOut = 8;
    /**
     * Time of the last camera-status notification, used to keep notifications at least one second
     * apart.
     */
    private long lastStatusChangedTime = 0;
    private CameraStatus lastCameraStatus = CameraStatus.standby;
    /**
     * Sequence byte from the latest camera reply; doCamera numbers its next command two above it.
     */
    private byte lastCameraSeq = 1;

    /**
     * Message codes for the service and handler; most call sites use the same numbers as literals,
     * so a change must be made in both places.
     */
    private static final int MSG_REGISTER_CLIENT = 1;
    private static final int MSG_UNREGISTER_CLIENT = 2;
    private static final int MSG_DEVICE_CONNECTED = 11;
    private static final int MSG_DEVICE_DISCONNECTED = 12;
    private static final int MSG_COPTER_CONNECTE_STATUS_CHANGED = 14;
    private static final int MSG_COPTER_RECEIVED = 20;
    private static final int MSG_REQUST_PARAM = 22;
    private static final int MSG_CAMERA = 23;       //  获取相机状态
    private static final int MSG_BALLCAM_SEND_SUCCESS = 24;   //  球形云台发送成功
    private static final int MSG_BALLCAM_SEND_FAILURE = 25;   //  球形云台发送失败
    private static final int MSG_DO_CAMERA_SUCCESS = 26;   //  相机命令成功
    private static final int MSG_DO_CAMERA_FAILURE = 27;   //  相机命令失败
    private static final int MSG_COPTER_PARAM_WRITE_SUCCESS = 28;   //  飞控参数写入成功
    private static final int MSG_COPTER_PARAM_WRITE_FAILURE = 29;   //  飞控参数写入失败
    private static final int MSG_BALL_CAM_PARAM_WRITE_FAILURE = 30; // 球形云台参数写入失败
    private static final int MSG_BALL_CAM_PARAM_READ_FAILURE = 31; // 球形云台参数读取失败
    private static final int MSG_BALL_CAM_COMMON_COMMAND_PERFORM_FAILURE = 32; // 球形云台通用命令执行失败
    private static final int MSG_READED_FIRMWARE_VERSION = 33; // 读取到固件版本
    /**
     * Request codes kept for callers.
     */
    static final int REQUEST_CONNECT_BLUETOOTH_DEVICE = 1;
    //查找关联蓝牙设备
    static final int REQUEST_SEARCH_BLUETOOTH_DEVICE = 5;
    private static final float BALLCAM_HEARTBEAT_VERSION = 2.0f;
    /**
     * Interval constants held with the other ball camera settings.
     */
    private static final int BALLCAM_SEND_INTER = 200;
    // 负责发送的单线程
    private static ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    /**
     * Constants matching the window size of 245 packets and the 53 ms packet gap hard-coded in the
     * upload code.
     */
    private static final int SIGLE_MAX_NUMBER = 245;
    private static final int SEND_INTERNAL = 53;
    private static final int BIG_SEND_INTERNAL = 53;

    /**
     * First byte of every frame; ReceiveThread skips bytes until it finds it.
     */
    private static byte Ghost_STX = (byte) 0x19;
    /**
     * 载体系统编号
     */
    private static int CURRENT_SYSID = 1000; //ID ,对应地面站
    /**
     * Target component for outgoing messages; every heartbeat overwrites it with byte 4 of the
     * frame.
     */
    private static int EHANGCOPTER_COMPONENT_ID = 0;    //目标飞机设备id( 目标设备id)
    /**
     * 弧度转角度的系数
     */
    public static float rad2deg = (float) (180 / Math.PI);
    //  角度转弧度的系数
    public static float deg2rad = (float) (1.0 / rad2deg);
    /**
     * Updated by every heartbeat from the SAFETY_ARMED bit of base_mode.
     */
    private static boolean armed = false;
    /**
     * One byte per message type, indexed by the unsigned type byte; both createMessage and
     * ReceiveThread fold the entry into the checksum after the frame bytes, so sender and receiver
     * must use the same table.
     */
    public static byte[] GHOST_MESSAGE_CRCS = new byte[]{50, 124, -119, 0, -19, -39, 104, 119, 0, 0, 0, 89, 0, 0, 0, 0, 0, 0, 0,
            0, -42, -97, -36, -88, 24, 23, -86, -112, 67, 115, 39, -10, -71, 104, -19, -12, -34, -44, 9, -2, -26, 28,
            28, -124, -35, -24, 11, -103, 41, 39, -42, -33, -115, 33, 15, 3, 100, 24, -17, -18, 30, -16, -73, -126,
            -126, 0, -108, 21, 0, -13, 124, 0, 0, 0, 20, 0, -104, -113, 0, 0, 127, 106, 0, 0, 0, 0, 0, 0, 0, -25, -73,
            63, 54, 0, 0, 0, 0, 0, 0, 0, -81, 102, -98, -48, 56, 93, -45, 108, 32, -71, -21, 93, 124, 124, 119, 4, 76,
            -128, 56, 116, -122, -19, -53, 0, 0, -53, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            -79, -15, 15, -122, -37, -48, -68, 84, 22, 19, 21, -122, 0, 78, 68, -67, 127, -102, 21, 21, -112, 1, -22,
            73, -75, 22, 83, -89, -118, -22, 0, 47, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 59,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -52, 49, -86, 44, 83, 46, 0
    };


    // Initialization value for accumulator used for Checksum
    protected static int X25_INIT_CRC = 0xffff;

    // value used to validate CRC
    protected static int X25_VALIDATE_CRC = 0xf0b8;



    /**
     * Equatorial and polar radii in metres; the distance and angle helpers interpolate between
     * them by latitude.
     */
    static long Rc = 6378137;  //赤道半径(单位m)

    static long Rj = 6356725;  //极半径(单位m)

    private static Timer myTimer = new Timer();


    /**
     * Resend timer for a ball camera parameter write; cancelled by a matching reply or after 10
     * tries.
     */
    private Timer ballcamWriteTimer;
    private TimerTask ballcamWriteTimerTask;
    // 球形云台参数相关
    private Map<BallCamParam, BallCamParamTransfer> ballcamParams;
    /**
     * The Current ball cam param transfer.
     */
    private BallCamParamTransfer currentBallCamParamTransfer;
    /**
     * Sends a heartbeat every 400 ms while the link is up; started by btConnect and cancelled by
     * disconnect.
     */
    private Timer HeartTimer;  // 心跳
    /**
     * Resend timer for doCamera commands.
     */
    private Timer cameraTimer;
    private TimerTask cameraTimerTask;
    /**
     * Resend task for the current upload command; tellcopter replaces it on every step.
     */
    private TimerTask tellCopterTimeTask;
    private OnSdkCallback clearAllWaypointsCallback;
    private OnSdkCallback writeBallcamParamCallback;
    private DataReceiveEvent dataReceiveEvent;
    private OnSdkCallback doArmCallback;
    private ScheduledFuture clearAllWayPointsRunnable;
    /**
     * Packet numbers the copter reported missing, resent by SpecialSendTimerTask.
     */
    private int[] failedPakcetSeq;

    private Timer circleTimer;
    private TimerTask circleTimerTask;
    private boolean isCircling;
    private Timer lowBatteryRtlTimer;
    private TimerTask lowBatteryRtlTimerTask;
    private Timer resumeLowBatteryRTLTimer;
    private TimerTask resumeLowBatteryRTLTimerTask;
    private Timer readTimer;
    private TimerTask readTimerTask;
    /**
     * Type of the file being uploaded; its ordinal goes into every TELLCOPTER command.
     */
    private FileType fileType;
    /**
     * Drives the packet senders; cancelRomUpdate stops it together with the command timer.
     */
    private Timer sendTimer;
    private TimerTask sendTimerTask;
    private Timer sendPacketTimer;
    private TimerTask sendPacketTimerTask;
    /**
     * While true, SetATTControl leaves the outputs alone.
     */
    private boolean bFollowMe;
    private Timer pullToFarTimer;
    private TimerTask pullToFarTimerTask;
    private OnSdkCallback gimbalCalibrateCallback;
    private OnSdkCallback writeParamCallback;
    private Timer gimbalVersionTimer;
    private TimerTask gimbalVersionTimerTask;
    private Timer tellCopterTimer;
    private Timer takeOffTimer;
    private TimerTask writeParamTimerTask;
    private Timer writeParamTimer;
    private TimerTask takeOffTimerTask;
    private OnUploadListener uploadListener;
    private Context activity;
    private OnReadParamsListener requestParamCallback;
    /**
     * The whole file being uploaded, held in memory and sent in 125-byte slices.
     */
    private byte[] firmwareData;
    /**
     * Version text for four gimbal components; "0" marks a slot not yet read.
     */
    private String[] gimbalVersion;
    private OnFileUploadListener fileUploadListener;
    private OnReadParamsListener readParamsListener;
    private OnRequestErrorListener requestErrorListener;
    private OnCameraStatusChangedListener cameraStatusChangedListener;
    private OnSdcardStatusChangedListener sdCardStatusChangedListener;
    private OnAccCalibrationListener accCalibrationListener;
    private OnCalcAccStepListener calcAccStepListener;
    private OnChangedGpsModeListener onChangedGpsModeListener;
    private OnReadedListener gimbalGyroInitialedListener;
    private OnReadedListener gimbalVersionReadListenr;
    private OnFirmwareVersionReadListener firmwareVersionReadListener;
    private OnTaskCompleteListener onTaskCompleteListener;
    private Timer calAccTimer;
    private Map<String, Float> publicWriteParam;
    private TimerTask calAccTimerTask;
    private OnReadBallCamCommandParamCallback readBCCommonParamCallback;
    private Timer readBCCommonParamTimer;
    private TimerTask readBCCommonParamTimerTask;
    private TimerTask writeBCCommonParamTimerTask;
    private Timer writeBCCommonParamTimer;
    private OnSdkCallback writeBCCommonParamCallback;
    private OnReadedListener ballCamVersionReadedListener;
    private OnWriteListener cameraListener;
    /**
     * The Timer.
     */
    private Timer readBallCamParamTimer;
    /**
     * The Timer task.
     */
    private TimerTask readBallCamParamTimerTask;

    /**
     * The running reader; disconnect clears its running flag so the loop ends after the current
     * pass.
     */
    ReceiveThread receive = null;
    /**
     * Heartbeat sent by btConnect, typed as a GCS with a generic autopilot.
     */
    protected msg_heartbeat Msg_heartbeat = new msg_heartbeat();
    private boolean isClearingWaypoints = false;
    /**
     * Set by the first acknowledgement of a step so repeated acks from resent commands do not
     * advance the upload twice.
     */
    private boolean isReceivedAck = false;
    private boolean isStart = false;
    /**
     * Shared by SendTimerTask and SingleSendTimerTask as the last packet number handed to
     * sendPacket.
     */
    private int currentSeq = 0;
    /**
     * Last packet acknowledged with result 131 and when, used to ignore the same ack within 3
     * seconds.
     */
    private int lastFirmwareAck = -1;
    private long lastAckTime = 0;
    /**
     * Number of 125-byte packets in the file, rounded up.
     */
    private int packetCount = 0;
    private WriteStep step = WriteStep.tellcopter5;
    private boolean isFailure = false;
    /**
     * Size and bounds of the current window of at most 245 packets; calcCurrentPacketInfo
     * recomputes them.
     */
    int currentPacketCount = 245;
    int minPacket = 0;
    int maxPacket = 244;
    boolean isSpecialSendMode = false;
    /**
     * Index of the current window; window n covers packets 245n to 245n+244.
     */
    int currentSendSeq = 0;
    /**
     * True selects the windowed transfer with socket and seats messages; false the
     * packet-by-packet acknowledged transfer.
     */
    private boolean isBufferMode = false;
    private boolean isUploading = false;
    /**
     * Lengths of up to four concatenated gimbal files, sent with tellcopter6.
     */
    private long[] gimbalFileLength = new long[4];
    /**
     * Last packet sent; in buffer mode sending the same number twice ends the burst.
     */
    private int lastSeq = -1;
    /**
     * Registers mMessenger as reply target as soon as a bound service connects; a failed send is
     * ignored.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            try {
                Message msg = Message.obtain(null, MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
        }
    };
    private float targetDistance = 80.0f;
    /**
     * Resend count and interval for doCamera: 40 tries at 300 ms, about 12 seconds.
     */
    private int cameraCountOut = 30;
    private int cameraSendInter = 300;
    /**
     * Sequence of the last camera command; a reply only counts when it carries this value.
     */
    private byte cameraCommandSeq = 0;
    /**
     * The Is performing ball cam command.
     */
    private boolean isPerformingBallCamCommand = false;
    /**
     * Set while ball camera parameters are being read so the recording-status poll stays quiet.
     */
    private boolean pauseGetCameraStatus = false;
    /**
     * The Is requesting start video.
     */
    private boolean isRequestingStartVideo = false;
    /**
     * The Is requesting stop video.
     */
    private boolean isRequestingStopVideo = false;
    /**
     * True from a takeoff command until its result check ends; heartbeats then do not force
     * ALT_HOLD.
     */
    private boolean isPerformingTakeoff = false;
    /**
     * True while a started takeoff is being watched for completion.
     */
    public boolean isTakingOff = false;
    /**
     * Resend timer for channel overrides; iSetChannelNumber counts its sends.
     */
    private Timer tSetChannelTimer = null;
    private TimerTask tSetChannelTask = null;
    private int iSetChannelNumber = 0;
    /**
     * Default log sink; a caller may assign another.
     */
    public TestLog testLog = new TestLog() {
        @Override
        public void onPrint(String s) {
            Log.d(TAG, s);
        }
    };
    /**
     * Last requested mode and time, so setMode drops the same request within 500 ms.
     */
    private FlightMode lastSetMode = null;
    private long lastSetModeTime = 0;
    /**
     * Resend timer for mode changes; iSetModeNumber counts its sends.
     */
    private Timer tSetModeTimer = null;
    private TimerTask tSetModeTask = null;
    private int iSetModeNumber = 0;  //多次发起设置模式的命令
    /**
     * Armed state of the previous heartbeat, used to see the armed-to-disarmed edge.
     */
    private boolean lastArmed = false;
    private boolean alreadyChangeGpsMode = false;
    /**
     * Time of the last decoded frame; a gap over 5 seconds resets camera status and stream flags.
     */
    long receivetime = 0;
    boolean firstGetData = false;
    /**
     * 按位标识各类数据流是否已经获取
     */
    private int signFlag = 0;
    private boolean canReceiverAllData = false;
    /**
     * Consecutive level attitude samples that failed the balance check.
     */
    private int notBalanceCount = 0;
    /**
     * Set when initialisation after caching ran; reGetStreamData clears it so the next heartbeat
     * runs it again.
     */
    private boolean isInitial = false;
    /**
     * The first RC channels message after start pushes the current outputs once while disarmed.
     */
    private boolean isReceivedChannel = false;
    /**
     * Heartbeats counted while idle; the check uses the old value, so the seventh heartbeat is the
     * first to start reading or initialisation.
     */
    private int receivedHeartbeatCount = 0;
    /**************************************   文件上传    ****************************/
    private StringBuffer hdopDataCollector = new StringBuffer();
    private long hdopStartRecordTime = 0;
    private boolean isNeedCollectHdopData = false;
    private boolean lastTaskCompleteFlag = false;
    /**
     * Which of the four gimbal components is being queried, and the sequence used for the query.
     */
    private int gimbalSeq = 0;
    private int gimbalRequestSeq = 1;
    private boolean isGetAllGimbalVersions = false;
    /**
     * Sequence of the recording-status poll; starts at 6 and is reset from camera replies to three
     * above the last camera sequence.
     */
    byte isRecordingSeq = (byte) (lastCameraSeq + 5);
    byte lastIsRecordingSeq = 0;
    /**
     * Polls sent with an unchanged sequence; after more than 3 the sequence steps by 2.
     */
    int sameSeqRequestCount = 0;
    /**
     * Set when the copter echoes a lean-back message; pullToFar stops resending once it sees it.
     */
    private boolean isReceivedPullAck = false;
    /**
     * While true, the watchdog and the receive-gap check stay quiet so calibration is not cut off.
     */
    private boolean isCalcAccing = false;
    private int calcAccCountOut = 6;
    private CalcAccStep calcAccStep = CalcAccStep.reserve;
    private boolean isWritingBallParam = false;
    private boolean isReadBallParamParam = false;
    /**
     * Ball camera parameters to read in order; indexOfReadBallcamParam walks it.
     */
    private List<BallCamParamTransfer> needReadBallcamParams = new ArrayList<>();
    private int indexOfReadBallcamParam = 0;
    /**
     * The Already init ballcam params.
     */
    private boolean alreadyInitBallcamParams = true;
    /**
     * Set by the gyro status reply; ends the polling loop in startGetGimbalGyroInitialStatus.
     */
    public boolean isGimbalGyroInitialed = false;
    /**
     * The Is ballcam initialed.
     */
    private boolean isBallcamInitialed = false;
    /**
     * The Ballcam seq.
     */
    private byte ballcamSeq = 1;
    /**
     * The Common ballcam command count out.
     */
    private int commonBallcamCommandCountOut = 20;
    /**
     * Last SD card presence reported to the listener; only changes are reported.
     */
    private boolean lastSdCardStatus = false;
    private boolean isForcingGimbalInitial = false;
    /**
     * While true, common-write resends rise to 100 and only the calibration reply completes the
     * write.
     */
    private boolean isGimbalCalibrating = false;  // 陀螺仪校准过程中
    private boolean isWritingBCCommonParam = false;
    private boolean isReadingBCCommonParam = false;
    /**
     * Separate sequence counters for common writes and reads, starting at 70 and 80, so their
     * replies can be told apart by seq_info.
     */
    private byte writeBCCommonParamSeq = 70;
    private byte readBCCommonParamSeq = 80;
    /**
     * Count of completed tasks reported to onTaskCompleteListener.
     */
    private int taskIndex = 0;
    private boolean lastTaskCompleted;

    /**
     * Must run on a thread with a Looper, because the handler behind mMessenger binds to it.
     */
    public CopterClient(Context mainActivity) {
        this.activity = mainActivity;

        // 初始化一个按照一定间隔来执行任务的定时器，立即开始执行，之后每1秒执行一次
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (isCopterConnected) {
                    long now = System.currentTimeMillis();
                    // With no bytes for more than 5 s, unless heartbeat checking is paused or
                    // calibration runs, the copter is marked lost and pending camera and takeoff
                    // work is abandoned.
                    if ((now - lastHeartbeatTime) > 5000 && isNeedCheckHeartbeat && !isCalcAccing) {
                        isCopterConnected = false;
                        // Clears the cache so the next session re-reads parameters, silently since
                        // false is passed.
                        reGetParams(false);
                        notifyCopterListener(false);
                        // 中断操作，如视频开始或者停止
                        isPerformingBallCamCommand = false;
                        isWritingBallParam = false;
                        isRequestingStartVideo = false;
                        isRequestingStopVideo = false;
                        cancelTakeoffTask();
                        isTakingOff = false;
                    }
                }

                if (isCopterWriteConnected) {
                    long now = System.currentTimeMillis();
                    if ((now - lastHeartbeatTime) > OUT_OF_WRITE_TIME) {
                        isCopterWriteConnected = false;
                    }
                }

                // Only once the ball camera is initialised and its version supports heartbeats.
                if (isCopterConnected && isBallcamInitialed && isSupportHeartbeat()) {
                    long now = System.currentTimeMillis();
                    if ((now - lastBallCamHeartbeatTime) > 4000) {
                        lastBallCamHeartbeatTime = now;
                        msg_ballcam_cmd commmand = new msg_ballcam_cmd();
                        commmand.seq_info = ++ballcamSeq; // 每次这个值要不同，否则相当于重复发送同一条指令
                        commmand.cmd = 0x52;
                        commmand.data = new byte[]{(byte) 0xc2, (byte) 0xaa, (byte) 0xaa, (byte) 0x01, (byte) 0xff};
                        commmand.len = commmand.data.length;
                        byte[] msg = createMessage(commmand);
                        sendString(msg);
                    }
                }
            }
        }, 0, 1000);
        // Seeds ballcamParams so isSupportHeartbeat, which the watchdog calls every second, finds
        // a BallcamVersion entry before any read.
        setBallcamDefaultParams();
    }

    public void SetOnDataReceiveEvent(DataReceiveEvent dataeventListener) {
        dataReceiveEvent = dataeventListener;
    }

    /**
     * Pushes a fixed set of tuning values through the background writer, which resends them until
     * each is echoed or 30 seconds pass; the rally entries are added only on firmware 12552 or
     * later.
     */
    private void checkCopterParam() {
        // A concurrent map, because the writer thread iterates it while the receive path removes
        // confirmed keys.
        Map<String, Float> toUpdatePublicParams = new ConcurrentHashMap<>();
        toUpdatePublicParams.put("RATE_PIT_D", 0.003f);
        toUpdatePublicParams.put("RATE_PIT_I", 0.12f);
        toUpdatePublicParams.put("RATE_PIT_P", 0.12f);
        toUpdatePublicParams.put("RATE_RLL_D", 0.003f);
        toUpdatePublicParams.put("RATE_RLL_I", 0.12f);
        toUpdatePublicParams.put("RATE_RLL_P", 0.12f);
        toUpdatePublicParams.put("INAV_TC_Z", 5.0f);
        toUpdatePublicParams.put("THR_ALT_P", 0.5f);
        toUpdatePublicParams.put("THR_ACCEL_P", 0.8f);
        toUpdatePublicParams.put("THR_ACCEL_I", 1.0f);
        toUpdatePublicParams.put("THR_ACCEL_D", 0.0f);
        toUpdatePublicParams.put(CopterParams.RTL_ALT_FINAL.name(), 1000.0f);
        // A missing FIRMWARE_VERSION entry leaves the rally values out.
        if (readParamMap != null && readParamMap.containsKey(CopterParams.FIRMWARE_VERSION) && readParamMap.get(CopterParams.FIRMWARE_VERSION) >= 12552) {
            toUpdatePublicParams.put("RALLY_TOTAL", 1.0f);
            toUpdatePublicParams.put("RALLY_LIMIT_KM", 0.001f);
        }

        writeParameters(toUpdatePublicParams);
    }

    /**
     * Used both for the copter connection and for the Bluetooth box connection, each with its own
     * list.
     */
    public interface ConnectionListener {
        void onConnect();

        void onDisconnect();
    }

	/**
	 * Callbacks for parameter reading, delivered through handler message 22 on the handler thread.
	 */
	public interface OnReadParamsListener {
		void onStart();

		/**
		 * currentCount is the index of the parameter being requested, so it runs 0 to totalCount -
		 * 1.
		 */
		void onProgress(int currentCount, int totalCount);

		void onSuccess();

		void onFailure(ReadParamError readParamError);
	}

    /**
     * Only one listener is kept; a new call replaces the old one.
     */
    public void setOnReadParamsListener(OnReadParamsListener listener) {
        readParamsListener = listener;
    }

    /**
     * True once a read finished, including a failed read, which also sets the flag.
     */
    public boolean isAlreadyReadedParams() {
        return alreadyCachedParams;
    }

	/**
	 * Autopilot codes for heartbeats; get_MAV_AUTOPILOT returns null for an unknown byte.
	 */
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

	/**
	 * Vehicle type codes for heartbeats; get_MAV_TYPE returns null for an unknown byte.
	 */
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

	/**
	 * Model derived from the PRODUCT_SERIES parameter in getCopterType.
	 */
	public enum CopterType {
		GHOST2_0,
		SKYWAY2_0,
		BAT2_0,
		STG,
		BAT1_0,
	}


	/**
	 * 读取飞机参数
	 */
	private void readCopterParams() {
		// Starts a new quality log tagged as begun while connected.
		resetHdopCollector(true);

		isReadingParam = true;

		// Resets ball camera state so the gimbal version query and camera setup run again after
		// the read.
		isGimbalGyroInitialed = false;
		isBallcamInitialed = false;
		isNeedGetGimbalVersion = true;
		isPerformingBallCamCommand = false;
		isWritingBallParam = false;
		setBallcamDefaultParams();

		testLog.onPrint("开始读参数");

		// Message 22 with value 0 becomes readParamsListener.onStart on the handler thread.
		if(isNeedFinishParamCallback) {
			try {
				mMessenger.send(Message.obtain(null, 22, Integer.valueOf(0)));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		// Stops all data streams while disarmed; initCopterData requests them again once
		// parameters are cached.
		if(!isArmed()) {
			stopCopterData();
		}

		// FIRMWARE_VERSION must stay first: dealParamReadedResult fails the read as GHOST1_0 when
		// INS_ACCSCAL_X arrives with no firmware version cached, or when the version is below
		// 12288.
		List<CopterParams> paramList = new ArrayList<>(Arrays.asList(
				CopterParams.FIRMWARE_VERSION,
				CopterParams.INS_ACCSCAL_X,
				CopterParams.INS_ACCSCAL_Y,
				CopterParams.INS_ACCSCAL_Z,
				CopterParams.INS_ACC2SCAL_X,
				CopterParams.INS_ACC2SCAL_Y,
				CopterParams.INS_ACC2SCAL_Z,
				CopterParams.PRODUCT_SERIES,
				CopterParams.RTL_ALT,
				CopterParams.WPNAV_SPEED,
				CopterParams.WPNAV_LOIT_SPEED,
				CopterParams.NOTI_ARMLED,
				CopterParams.NOTI_GPSLED,
				CopterParams.NOTI_HEADLED,
				CopterParams.BL_NUM,
				CopterParams.AUTO_VEDIO,
				CopterParams.FS_BATT_PERCENT));

		readParameters(paramList, new OnReadParamsListener() {
			public void onStart() {
			}

			public void onSuccess() {
				CopterClient.this.testLog.onPrint("读取成功");
				// GHOST2_0 is also what getCopterType returns when PRODUCT_SERIES is missing.
				if(CopterClient.this.getCopterType() == CopterType.GHOST2_0) {
					CopterClient.this.testLog.onPrint("2.0飞机，强制写入pid及返航高度");
					CopterClient.this.checkCopterParam();
				}

				// Clears the cached answer so the accelerometer check uses the values just read.
				isNeedAccCalibration = null;

				try {
					// Counts only parameters that actually answered; parameters that ran out of
					// retries were skipped without an entry, so fewer than 4 answers reports
					// TIMEOUT.
					if(CopterClient.this.readParamMap.size() >= 4) {
						alreadyCachedParams = true;
						if(isNeedFinishParamCallback) {
							CopterClient.this.mMessenger.send(Message.obtain(null, 22, Integer.valueOf(1)));
						}
					} else if(isNeedFinishParamCallback) {
						Message msg = Message.obtain(null, 22, Integer.valueOf(2));
						msg.arg1 = CopterClient.ReadParamError.TIMEOUT.ordinal();
						CopterClient.this.mMessenger.send(msg);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}

			}

			public void onProgress(int current, int total) {
				if(isNeedFinishParamCallback) {
					try {
						// Value 3 carries progress in arg1 and arg2 for onProgress.
						CopterClient.this.mMessenger.send(Message.obtain(null, 22, current, total, Integer.valueOf(3)));
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

			}

			public void onFailure(CopterClient.ReadParamError error) {
				Log.d("CopterClient", "onFailure: " + error.ordinal());
				CopterClient.this.testLog.onPrint("读取失败");
				// A failed read still counts as done, so heartbeats do not restart it over and
				// over.
				alreadyCachedParams = true;
				isReadingParam = false;
				if(isNeedFinishParamCallback) {
					try {
						Message msg = Message.obtain(null, 22, Integer.valueOf(2));
						msg.arg1 = error.ordinal();
						CopterClient.this.mMessenger.send(msg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

			}
		});
	}

	/**
	 * Arms a new read: heartbeats after the sixth will call readCopterParams, with or without
	 * listener messages as the flag says.
	 */
	private void reGetParams(boolean isNeedFinishParamCallback) {
		alreadyCachedParams = false;
		receivedHeartbeatCount = 0;
		this.isNeedFinishParamCallback = isNeedFinishParamCallback;
	}

	/**
	 * The ordinal travels in arg1 of message 22; the handler maps it back and falls back to
	 * TIMEOUT when out of range.
	 */
	public enum ReadParamError {
		GHOST1_0, TIMEOUT, DISCONNECTED
	}

	/**
	 * True only when all six accelerometer scale parameters are cached and each is exactly 1.0;
	 * any missing value gives false. The answer is cached until a read or a successful calibration
	 * resets it.
	 */
	public boolean isNeedAccCalibration() {
		if(isNeedAccCalibration == null) {
			Float accx = getCachedCopterParam(CopterParams.INS_ACCSCAL_X);
			Float accy = getCachedCopterParam(CopterParams.INS_ACCSCAL_Y);
			Float accz = getCachedCopterParam(CopterParams.INS_ACCSCAL_Z);
			Float acc2x = getCachedCopterParam(CopterParams.INS_ACC2SCAL_X);
			Float acc2y = getCachedCopterParam(CopterParams.INS_ACC2SCAL_Y);
			Float acc2z = getCachedCopterParam(CopterParams.INS_ACC2SCAL_Z);
			isNeedAccCalibration = accx != null && accx.floatValue() == 1.0F && accy != null && accy.floatValue() == 1.0F && accz != null && accz.floatValue() == 1.0F && acc2x != null && acc2x.floatValue() == 1.0F && acc2y != null && acc2y.floatValue() == 1.0F && acc2z != null && acc2z.floatValue() == 1.0F;
		}

		return isNeedAccCalibration.booleanValue();
	}

	/**
	 * True only when all six compass offsets are exactly zero; every one must be cached, since
	 * each value is unboxed.
	 */
	public boolean isNeedCompassCalibration() {
		return getCachedCopterParam(CopterParams.COMPASS_OFS_X).floatValue() == 0.0F && getCachedCopterParam(CopterParams.COMPASS_OFS_Y).floatValue() == 0.0F && getCachedCopterParam(CopterParams.COMPASS_OFS_Z).floatValue() == 0.0F && getCachedCopterParam(CopterParams.COMPASS_OFS2_X).floatValue() == 0.0F && getCachedCopterParam(CopterParams.COMPASS_OFS2_Y).floatValue() == 0.0F && getCachedCopterParam(CopterParams.COMPASS_OFS2_Z).floatValue() == 0.0F;
	}

	/**
	 * paramList must not be empty, because the first entry is requested at once; the cache map is
	 * reused across reads.
	 */
	private void readParameters(List<CopterParams> paramList, OnReadParamsListener callback) {
		isReadingParam = true;
		readNum = 0;
		requestParamList = paramList;
		requestParamCallback = callback;
		if(readParamMap == null) {
			readParamMap = new ConcurrentHashMap<>(paramList.size());
		}

		startReadSpecialParam(paramList.get(readNum));
	}

	private void startReadSpecialParam(final CopterParams paramName) {
		// Firmware below 12551 skips AUTO_VEDIO without asking for it.
		if(readParamMap != null && readParamMap.containsKey(CopterParams.FIRMWARE_VERSION) && readParamMap.get(CopterParams.FIRMWARE_VERSION).floatValue() < 12551.0F && paramName == CopterParams.AUTO_VEDIO) {
			this.readNextParam();
		} else {
			this.testLog.onPrint("startReadSpecialParam : " + paramName);
			this.readCountOut = 15;
			// Cancels the previous parameter's timer so only one request loop runs.
			this.cancelReadParam();
			if(this.requestParamCallback != null && this.requestParamList.contains(paramName)) {
				this.requestParamCallback.onProgress(this.requestParamList.indexOf(paramName), this.requestParamList.size());
			}

			// Every 200 ms, sends the request again; after 15 sends, about 3 seconds, the
			// parameter is skipped rather than failing the read.
			this.readTimerTask = new TimerTask() {
				public void run() {
					// A lost copter or link fails the whole read as DISCONNECTED.
					if(!isCopterConnected || !isConnected()) {
						isReadingParam = false;
						cancelReadParam();
						if(requestParamCallback != null) {
							requestParamCallback.onFailure(ReadParamError.DISCONNECTED);
						}
						return;
					}

					if(readCountOut-- > 0) {
						request_read(paramName.name());
					} else {
						readNextParam();
					}

				}
			};
			this.readTimer = new Timer();
			this.readTimer.schedule(this.readTimerTask, 0L, 200L);
		}
	}


	public void setOnFirmwareVersionReadListener(OnFirmwareVersionReadListener listener) {
		this.firmwareVersionReadListener = listener;
	}

	/**
	 * 处理参数读取结果
	 */
	private void dealParamReadedResult(msg_param_value paramValue) {
		// param_id is a fixed-size byte field padded with zeros, so trim strips the padding.
		String readedParamName = (new String(paramValue.param_id)).trim();
		if(readedParamName.equals(CopterParams.FIRMWARE_VERSION.name())) {
			// Every FIRMWARE_VERSION value, even an unsolicited one, reaches the version listener
			// as message 33.
			sendHandlerMessage(Message.obtain(null, 33, Float.valueOf(paramValue.param_value)));
		}

		if(readParamMap != null) {
			try {
				// valueOf throws for a name with no matching constant; the catch lets such values
				// pass without updating the cache.
				CopterParams temp = CopterParams.valueOf(CopterParams.class, readedParamName);
				if(readParamMap.containsKey(temp)) {
					readParamMap.put(temp, paramValue.param_value);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		if(isReadingParam) {
			testLog.onPrint("读到参数 ： " + paramValue);
			// A value for any other name does not advance the read, so late replies to earlier
			// parameters are harmless.
			if(readedParamName.equals(requestParamList.get(readNum).name())) {
				readParamMap.put(requestParamList.get(readNum), paramValue.param_value);
				if(readedParamName.equals(CopterParams.FIRMWARE_VERSION.name())) {
					// Firmware below 12288 ends the read with GHOST1_0 and no further requests.
					if(paramValue.param_value < 12288.0F) {
						cancelReadParam();
						if(requestParamCallback != null) {
							requestParamCallback.onFailure(CopterClient.ReadParamError.GHOST1_0);
						}

						return;
					}
				} else if(readedParamName.equals(CopterParams.INS_ACCSCAL_X.name()) && !readParamMap.containsKey(CopterParams.FIRMWARE_VERSION)) {
					cancelReadParam();
					if(requestParamCallback != null) {
						requestParamCallback.onFailure(CopterClient.ReadParamError.GHOST1_0);
					}

					return;
				}

				readNextParam();
			}
		}

	}

	/**
	 * Moves to the next parameter, or ends the read with onSuccess after the last one.
	 */
	private void readNextParam() {
		if(++readNum < requestParamList.size()) {
			startReadSpecialParam(requestParamList.get(readNum));
		} else {
			cancelReadParam();
			isReadingParam = false;
			if(requestParamCallback != null) {
				requestParamCallback.onSuccess();
			}

		}
	}

	public void cancelReadParam() {
		if(readTimer != null) {
			readTimer.cancel();
			readTimer = null;
		}

		if(readTimerTask != null) {
			readTimerTask.cancel();
			readTimerTask = null;
		}

	}

	/**
	 * Returns null when no read has run or the parameter never answered.
	 */
	public Float getCachedCopterParam(CopterParams paramName) {
		return readParamMap != null && readParamMap.containsKey(paramName)? readParamMap.get(paramName):null;
	}

	/**
	 * Writes one parameter at a time: each is resent every 100 ms until the copter echoes its
	 * name, then the next starts; handler message 28 or 29 reports success or timeout to callback.
	 */
	public void writeParameters(Map<String, Float> paramMap, OnSdkCallback callback) {
		isWritingPublicParams = true;
		indexOfWriteParam = 0;
		writeParamCallback = callback;
		publicWriteParam = paramMap;
		// Fixes the order of keys so indexOfWriteParam addresses the same key throughout.
		publicWriteParamList = new ArrayList<>(publicWriteParam.keySet());
		writeNextParam();

	}

	private void writeNextParam() {
		cancelWriteParamTimer();
		// With an empty map this is reached at once and success is reported straight away.
		if(indexOfWriteParam >= publicWriteParam.size()) {
			if (isWritingPublicParams) {
				isWritingPublicParams = false;
				testLog.onPrint("写入完成");
				sendHandlerMessage(28);
			}
		} else {
			String key = publicWriteParamList.get(indexOfWriteParam);
			writeParamTimer = new Timer();
			writeParamTimerTask = new TimerTask() {
				// 20 sends at 100 ms, so about 2 seconds per parameter before a timeout.
				int count = 20;

				public void run() {
					if (count-- > 0) {
						setParam(key, publicWriteParam.get(key));
					} else {
						// stop retrying so the timeout is reported only once
						cancelWriteParamTimer();
						testLog.onPrint("写入超时");
						sendHandlerMessage(29);
					}
				}
			};

			writeParamTimer.schedule(writeParamTimerTask, 0L, 100L);
		}
	}

	private void cancelWriteParamTimer() {
		if(writeParamTimer != null) {
			writeParamTimer.cancel();
			writeParamTimer = null;
		}

		if(writeParamTimerTask != null) {
			writeParamTimerTask.cancel();
			writeParamTimerTask = null;
		}
	}

	/**
	 * Background writer with no callback: loops over the map, sending each remaining value 70 ms
	 * apart, until clearWriteSuccessParams has removed every key or 30 seconds have passed.
	 */
	private void writeParameters(final Map<String, Float> paramMap) {
		// Shares the caller's map, so removals made by the receive path end this loop.
		writeParamMap = paramMap;
		final long startTime = System.currentTimeMillis();
		(new Thread(new Runnable() {
			public void run() {
				while(!paramMap.isEmpty() && System.currentTimeMillis() - startTime <= 30000L) {
					Set<String> keys = paramMap.keySet();

					for (String s : keys) {
						Float value = paramMap.get(s);
						if(value != null) {
							CopterClient.this.setParam(s, value);

							try {
								Thread.sleep(70L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}

			}
		})).start();
	}

	/**
	 * Called for every parameter value received; a background write is confirmed only when the
	 * echoed value equals the one sent exactly.
	 */
	private void clearWriteSuccessParams(msg_param_value msg_param_value1) {
		String name = (new String(msg_param_value1.param_id)).trim();
		if(writeParamMap.containsKey(name) && msg_param_value1.param_value == writeParamMap.get(name).floatValue()) {
			writeParamMap.remove(name);
		}

		// The sequential writer advances on the name alone, whatever value came back.
		if(isWritingPublicParams && indexOfWriteParam < publicWriteParamList.size() && name.equals(publicWriteParamList.get(indexOfWriteParam))) {
			cancelWriteParamTimer();
			++indexOfWriteParam;
			writeNextParam();
		}

	}

	/**
	 * Runs on the handler thread after the link opens: tells Bluetooth box listeners, then sends a
	 * GCS heartbeat at once and every 400 ms until disconnect.
	 */
	private void btConnect() {
		for (ConnectionListener listener : gBoxConnectionListener) {
			listener.onConnect();
		}
		Msg_heartbeat.type = MAV_TYPE.GCS;
		Msg_heartbeat.autopilot = MAV_AUTOPILOT.GENERIC;
		HeartTimer = new Timer();
		HeartTimer.schedule(new TimerTask() {
			public void run() {
				sendBytesToComm(createMessage(Msg_heartbeat));
			}
		}, 0, 400);
	}

	public void setOnCameraStatusChangedListener(OnCameraStatusChangedListener listener) {
		cameraStatusChangedListener = listener;
	}

	/**
	 * Reflects bytes received within the last 5 seconds, as kept by the watchdog and
	 * ReceiveThread.
	 */
	public boolean isCopterConnected(){
		return isCopterConnected;
	}

	/**
	 * A listener already in the list, or null, is not added again.
	 */
	public void addCopterConnectionListener(ConnectionListener connectionListener) {
		if(connectionListener != null && !copterConnectionListener.contains(connectionListener)) {
			copterConnectionListener.add(connectionListener);
		}
	}

	public void removeCopterConnectionListener(ConnectionListener connectionListener) {
		if(connectionListener != null) {
			copterConnectionListener.remove(connectionListener);
		}
	}

	public void addGBoxConnectionListener(ConnectionListener connectionListener) {
		if(connectionListener != null && !gBoxConnectionListener.contains(connectionListener)) {
			gBoxConnectionListener.add(connectionListener);
		}
	}

	public void removeGBoxConnectionListener(ConnectionListener connectionListener) {
		if(connectionListener != null) {
			gBoxConnectionListener.remove(connectionListener);
		}
	}

	/**
	 * Goes through message 14, so copter listeners run on the handler thread.
	 */
	private void notifyCopterListener(boolean isConntected) {
		try {
			mMessenger.send(Message.obtain(null, 14, Boolean.valueOf(isConntected)));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Kept for doARM and mode and channel timers, which report the arm result to it.
	 */
	public void setDoArmListener(OnSdkCallback doArmCallback) {
		this.doArmCallback = doArmCallback;
	}

	/**
	 * 设置是不是设置成功
	 */
	public boolean setFollowme(boolean fm) {
		// Always returns true; when already in LOITER it also resends LOITER through the mode
		// timer.
		if (fm == true) {
			if(mode != FlightMode.LOITER) {
				bFollowMe = true;
			}else{
				setModeInter(FlightMode.LOITER);
				bFollowMe = true;
			}
		} else {
			bFollowMe = false;
		}
		return true;
	}

	/**
	 * Only acts after connect; stops data streams, unregisters from the service if bound and
	 * unbinds, ignoring unbind errors.
	 */
	public void onDestroy(){
		if(startedInit) {
			try {
				stopCopterData();
				if (mService != null) {
					Message msg = Message.obtain(null, 2);
					msg.replyTo = mMessenger;
					mService.send(msg);
				}
				activity.getApplicationContext().unbindService(mConnection);
			} catch (RemoteException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Null or empty buffers are dropped, which is how channel frames refused by createMessage
	 * disappear; a closed link or a write error disconnects and posts a disconnected event.
	 */
	private void sendString(byte[] s) {
		if (s != null && s.length != 0) {
			try {
				if (isConnected()) {
					module.write(s);
				} else {
					disconnect();
					notifyDeviceDisconnected();
				}
			} catch (IOException e) {
				disconnect();
				notifyDeviceDisconnected();
			}
		}

	}

	/**
	 * Renders each signed byte followed by a bar, for logging.
	 */
	public static String byteToString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for(byte b : data) {
			sb.append(b + "|");
		}
		return sb.toString();
	}

	public static String byteToString(byte[] data, int length) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < length; i ++) {
			sb.append(data[i]).append(" ");
		}
		return sb.toString();
	}

	private void sendBytesToComm(byte[] b) {
		if (b != null) {
			sendString(b);
		}
	}

	/**
	 * Throws IllegalAccessError for an empty address; otherwise queues a ConnectAsyncTask on the
	 * single-thread executor, recreating it if shut down.
	 */
	public void connect(String address, OnBluetoothConnectListener bluetoothConnectListener) {
		if(TextUtils.isEmpty(address)){
			throw new IllegalAccessError("蓝牙地址不能为空");
		}
		startedInit = true;
		if(singleExecutor == null || singleExecutor.isShutdown()) {
			singleExecutor = Executors.newSingleThreadExecutor();
		}

		new ConnectAsyncTask().executeOnExecutor(singleExecutor,address, bluetoothConnectListener);
	}

	public void shutDownConnectExecutor(){
		if(singleExecutor != null) {
			singleExecutor.shutdownNow();
			singleExecutor = null;
		}
	}

	public CameraStatus getCameraStatus() {
		return cameraStatus;
	}

    /**
     * Reasons passed to OnUploadListener.onFailure.
     */
    public enum UploadErrorType{DISCONNECTED,TIMEOUT,FAILED};

    /**
     * For tellcopter0 to tellcopter6 the ordinal equals the digit and is sent as param2 of
     * TELLCOPTER; the remaining four constants pick dedicated sender methods in tellcopter
     * instead.
     */
    enum WriteCommand {
        tellcopter0,
        tellcopter1,
        tellcopter2,
        tellcopter3,
        tellcopter4,
        tellcopter5,
        tellcopter6,
        fileTransMode,
        checkSeatsInfo,
        socketInfo,
        checkSocketInfo
    }

	/**
	 * Sends a DO_SET_HOME mission item at the given point and the current altitude, with current
	 * set to 4 and autocontinue off.
	 */
	public void returnToPersonLocation(double lat, double lng) {

		msg_mission_item pointitem = new msg_mission_item();
		pointitem.target_system = CURRENT_SYSID;
		pointitem.target_component = EHANGCOPTER_COMPONENT_ID;

		pointitem.command = (short) GhostCmd.DO_SET_HOME.getValue();
		pointitem.current = 4;
		pointitem.autocontinue = 0;
		pointitem.frame = GhostFrame.GLOBAL_RELATIVE_ALT.getValue();

		pointitem.x = (float) lat;
		pointitem.y = (float) lng;
		pointitem.z = alt;
		pointitem.param1 = 1f;
		pointitem.param2 = 0f;
		pointitem.param3 = 0f;
		pointitem.param4 = 0f;
		pointitem.seq = 0;
		testLog.onPrint("返航到操作者位置"+pointitem.toString());
		sendString(createMessage(pointitem));
	}

    /**
     * Sends one rally point; degrees are scaled by 1E7 into int, so 30.5 becomes 305000000.
     */
    public void returnToPerson(double lat, double lng) {
        msg_rally_point Rally_point = new msg_rally_point();

        Rally_point.lat = (int) (lat*10000000);
        Rally_point.lng = (int) (lng*10000000);
        Rally_point.idx = 0;
        Rally_point.count = 1;

        sendBytesToComm(createMessage(Rally_point));
        testLog.onPrint("returnToPerson");
    }
    /**
     * Same as the two-argument form, but lets the caller number the point and give the total.
     */
    public void returnToPerson(double lat, double lng,int index,int totalCount) {
        msg_rally_point Rally_point = new msg_rally_point();

        Rally_point.lat = (int) (lat*10000000);
        Rally_point.lng = (int) (lng*10000000);
        Rally_point.idx = index;
        Rally_point.count = totalCount;

        sendBytesToComm(createMessage(Rally_point));
    }
	public void connect(String address) {
		connect(address, null);
	}

	public boolean isConnected() {
		return module != null && module.isConnected();
	}

	/**
	 * Sends the clear-all message at once and every 200 ms until a mission ack of type 0 in
	 * receivedByte removes the task and calls onSdkCallback.onSuccess.
	 */
	public void clearAllWayPoints(OnSdkCallback onSdkCallback) {
		clearAllWaypointsCallback = onSdkCallback;
		isClearingWaypoints = true;
		clearAllWayPointsRunnable=ThreadHelper.addScheduledThread(new Runnable() {

            @Override
            public void run() {
                try {
                    testLog.onPrint("清除航点");
                    // 清除航点
                    sendString(createMessage(new msg_mission_clear_all()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 0, 200, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Null until a module exists.
	 */
	public BluetoothDevice getRomoteDevice() {
		return module != null ? module.getRomoteDevice() : null;
	}


	protected void notifyDeviceDisconnected() {
		try {
			mMessenger.send(Message
					.obtain(null, 12));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	protected void notifyDeviceConnected() {
		try {
			mMessenger.send(Message
					.obtain(null, 11));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts a bare code to the handler; RemoteException cannot reach a local messenger in practice
	 * but is logged if thrown.
	 */
	private void sendHandlerMessage(int msg){
		try {
			mMessenger.send(Message.obtain(null, msg));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	private void sendHandlerMessage(Message msg){
		try {
			mMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Ends the reader loop, stops heartbeats, closes the module and posts a disconnected event.
	 */
	public void disconnect() {
		if (receive != null) {
			receive.running = false;
			receive = null;
		}
		if (HeartTimer != null) {
			HeartTimer.cancel();
			HeartTimer = null;
		}
		if (module != null) {
			module.disconnect();
		}
		
		
		notifyDeviceDisconnected();
		
		startedInit = false;
	}

	/**
	 * Concatenates the files into one cached file, records each length, and uploads it as a gimbal
	 * file; at most four files fit, since gimbalFileLength has four slots.
	 */
	public void uploadGimbalFile(boolean isBufferMode,File[] files,OnUploadListener listener){

		File cacheFile=new File(activity.getFilesDir(),"gimbalTemp");
		if(cacheFile.exists()){
			// Removes a leftover file from an earlier upload before writing a new one.
			cacheFile.delete();
		}
		try {
			FileOutputStream fos=new FileOutputStream(cacheFile);
			try {
			for(int i=0;i<files.length;i++){
				gimbalFileLength[i]=files[i].length();
				FileInputStream fin=new FileInputStream(files[i]);
				try {
				byte buff[]=new byte[4096];
				int length=0;
				while( (length=fin.read(buff))!=-1){
					fos.write(buff,0,length);
				}
				} finally {
				fin.close();
				}
			}
			} finally {
			fos.close();
			}
			// An IOException from uploadFile itself is reported through the same FAILED path.
			uploadFile(isBufferMode,FileType.gimbal,cacheFile,listener);
		} catch (IOException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onFailure(UploadErrorType.FAILED);
			}
		}
	}
	/**
	 * Like the File form, but each length is taken from available() before the stream is read.
	 */
	public void uploadGimbalFile(boolean isBufferMode,InputStream[] inputStreams,OnUploadListener listener){

		File cacheFile=new File(activity.getFilesDir(),"gimbalTemp");
		if(cacheFile.exists()){
			cacheFile.delete();
		}
		try {
			FileOutputStream fos=new FileOutputStream(cacheFile);
			try {
			for(int i=0;i<inputStreams.length;i++){
				gimbalFileLength[i]=inputStreams[i].available();
				byte buff[]=new byte[4096];
				int length=0;
				try {
				while( (length=inputStreams[i].read(buff))!=-1){
					fos.write(buff,0,length);
				}
				} finally {
				inputStreams[i].close();
				}
			}
			} finally {
			fos.close();
			}
			uploadFile(isBufferMode,FileType.gimbal,cacheFile,listener);
		} catch (IOException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onFailure(UploadErrorType.FAILED);
			}
		}
	}

	/**
	 * Starts an upload: stops streams, loads the file into memory, resets the step machine and
	 * sends tellcopter5 with the size; later steps are driven by acks in dealFirmwareAck.
	 */
	public void uploadFile(boolean isBufferMode,FileType fileType,File file, OnUploadListener onUploadListener) throws IOException{
		isUploading=true;
		stopCopterData();
		this.fileType = fileType;
		this.uploadListener = onUploadListener;
		copyFile2Memery(file);
		this.isStart=false;
		this.isBufferMode=isBufferMode;
		isReceivedAck = false;
		isFailure=false;
		this.step = WriteStep.tellcopter5;
		tellcopter(WriteCommand.tellcopter5, fileType);
	}

	public void uploadFile(boolean isBufferMode,FileType fileType, InputStream file, OnUploadListener onUploadListener) throws IOException{
		isUploading=true;
		stopCopterData();
		this.fileType = fileType;
		this.uploadListener = onUploadListener;
		copyFile2Memery(file);
		this.isStart=false;
		this.isBufferMode=isBufferMode;
		isReceivedAck = false;
		isFailure=false;
		this.step = WriteStep.tellcopter5;
		tellcopter(WriteCommand.tellcopter5, fileType);
	}

	/**
	 * Sizes the buffer by available() and reads once into it.
	 */
	private void copyFile2Memery(File file) throws IOException{
		FileInputStream fin=new FileInputStream(file);
		int lenght=fin.available();//文件长度
		firmwareData=new byte[lenght];
		fin.read(firmwareData);
		fin.close(); //将文件内容放到内存中
	}
	/**
	 * Reads the stream to its end in 4096-byte chunks, then closes it.
	 */
	private void copyFile2Memery(InputStream inputStream) throws IOException{
		//读取全部数据
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		byte buff[]=new byte[4096];
		int length;
		while( (length=inputStream.read(buff))!=-1){
			bos.write(buff,0,length);
		}
		firmwareData=bos.toByteArray();
		inputStream.close(); //将文件内容放到内存中
	}
	/**
	 * Sends one upload command repeatedly: any running send or command timer is stopped first,
	 * then, while the link is writable, the command goes out at once and every 795 ms until an ack
	 * handler cancels it or 20 sends pass.
	 */
	private void tellcopter(WriteCommand command, FileType fileType) {
		cancelRomUpdate();
		
		if (isCopterWriteConnected && isConnected()) {
			// Always true here, since cancelRomUpdate has just cleared the task.
			if (this.tellCopterTimeTask == null){
				this.tellCopterTimeTask = new TimerTask() {

					int count = 20;

					@Override
					public void run() {// 最多重发20次
						// The 21st tick fails the upload with TIMEOUT; at 795 ms that is about 16
						// seconds.
						if (isFailure || count-- <= 0) {
							testLog.onPrint("发送tellcopter超时，上传失败");
							isFailure = true;
							cancelRomUpdate();
							isUploading=false;
							uploadListener.onFailure(UploadErrorType.TIMEOUT);
							return;
						}

						switch (command) {
						case fileTransMode:
							testLog.onPrint("buffer缓存方式发送");
							fileTransMode(true);
							break;
						case checkSeatsInfo:
							checkSeatsInfo();
							break;
						case checkSocketInfo:
							checkSocketInfo();
							break;
						case socketInfo:
							socketInfo();
							break;
						default:
							if (command == WriteCommand.tellcopter5) {
								// Rounds up to whole 125-byte packets: 1000 bytes give 8, 1001
								// bytes give 9.
								packetCount = firmwareData.length / 125;
								if (firmwareData.length % 125 > 0)
									packetCount++;

								// Splits the size into 16-bit halves: 200000 bytes give a high
								// part of 3 and a low part of 3392.
								int h_length = firmwareData.length / 0x10000;
								int l_length = firmwareData.length % 0x10000;
								testLog.onPrint("tellcopter : " + fileType.name() + " ," + command + (command == WriteCommand.tellcopter5 ? " packetCount : " + packetCount : ""));
								doCommand(GhostCmd.TELLCOPTER, fileType.ordinal(), command.ordinal(), packetCount, l_length, h_length, 0.0f, 0.0f);
							}else if(command == WriteCommand.tellcopter6){
								testLog.onPrint("tellcopter : " + fileType.name() + " ," + command + " ," +
                                    "lenght1= "+ gimbalFileLength[0]+" ,lenght2= "+ gimbalFileLength[1]+" ," +
                                        "lenght3= "+ gimbalFileLength[2]+" ,lenght4= "+ gimbalFileLength[3]);
                            // Sends the four concatenated file lengths so the receiver can split
                            // the gimbal image.
                            doCommand(GhostCmd.TELLCOPTER, fileType.ordinal(), command.ordinal(), gimbalFileLength[0], gimbalFileLength[1], gimbalFileLength[2],gimbalFileLength[3], 0.0f);
                        } else {
                                testLog.onPrint("tellcopter : " + fileType.name() + " ," + command + (command == WriteCommand.tellcopter5 ? " packetCount : " + packetCount : ""));
                                doCommand(GhostCmd.TELLCOPTER, fileType.ordinal(), command.ordinal(), 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
                            }
                            break;
				        }
			        }

		        };
			}
			
			// The float product truncates when stored, so tellcopter2 repeats every 1192 ms
			// instead of 795.
			int internal = 795;// 159*5;
			if (command == WriteCommand.tellcopter2) {
				internal *= 1.5;
			}
			
			if (tellCopterTimer == null) {
				tellCopterTimer = new Timer();
				tellCopterTimer.schedule(tellCopterTimeTask, 0, internal);
			}
		} else {
			testLog.onPrint("飞机断开");
			cancelRomUpdate();
			if (step == WriteStep.tellcopter4) {
				isUploading = false;
				uploadListener.onSuccess();
			} else {
				isFailure = true;
				isUploading = false;
				uploadListener.onFailure(UploadErrorType.DISCONNECTED);
			}
		}
	}

	// 每个字节的每一位代表一个包，位为0表示该包未收到
	private int[] getFailedPakcetSeq(msg_seats_info msgSeatsInfo) {
		// Expects currentPacketCount - filled_seats clear bits; each clear bit j of byte i names
		// packet minPacket + 8i + j, so with minPacket 245 a clear bit 1 in byte 0 means packet
		// 246. Returns null when nothing is missing or fewer clear bits are found.
		if (msgSeatsInfo.filled_seats != currentPacketCount) {
			int[] failedSeqs = new int[currentPacketCount - msgSeatsInfo.filled_seats];
			int seq = 0;
			for (int i = 0; i < msgSeatsInfo.seats.length; i++) {
				if (msgSeatsInfo.seats[i] != 255) {
					for (int j = 0; j < 8; j++) {
						if ((msgSeatsInfo.seats[i] & 1 << j) == 0) {
							failedSeqs[seq] = minPacket + j + i * 8;
							seq++;
							if (seq >= failedSeqs.length) {
								return failedSeqs;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Reply to a socket info message in buffer mode: either moves to the next window after a
	 * check, starts a burst when the copter accepted the window, resends missing packets, or
	 * fails.
	 */
	private void dealSocketInfoAck(msg_socket_info msgSocketInfo) {
		testLog.onPrint("收到" + msgSocketInfo.toString());
		cancelRomUpdate();
		int packetCount = msgSocketInfo.packet_count;
		int maxPacket = msgSocketInfo.max_packet_num;
		int minPacket = msgSocketInfo.min_packet_num;
		// After a window check, a matching max packet means the window arrived and the next one is
		// announced; otherwise the same window is announced again.
		if (step == WriteStep.checkSocketInfo) {
			if (this.maxPacket == maxPacket) {
				currentSendSeq++;
				testLog.onPrint("所有包发送成功，下一轮 currentSendSeq = " + currentSendSeq);
			} else {
				testLog.onPrint("所有包发送失败，重新发送 currentSendSeq = " + currentSendSeq);
			}
			calcCurrentPacketInfo(currentSendSeq);
			step = WriteStep.socketInfo;
			testLog.onPrint("socketinfo 0");
			tellcopter(WriteCommand.socketInfo, fileType);
		} else if (packetCount == maxPacket - minPacket + 1) {
			step = WriteStep.startSend;
			testLog.onPrint("开始依次发送 startPos = " + minPacket);
			startSend(minPacket - 1);
		} else if (failedPakcetSeq != null) {
			step = WriteStep.specialSend;
			testLog.onPrint("开始发送错误的包 failedPakcetSeq = " + Arrays.toString(failedPakcetSeq));
			startSendSpecialPacket(failedPakcetSeq);
		} else {
			isFailure = true;
			cancelRomUpdate();
			isUploading = false;
			uploadListener.onFailure(UploadErrorType.FAILED);
		}
	}

	/**
	 * Reply to a seats query: 0 filled seats or a full window count moves on; anything else names
	 * missing packets to resend.
	 */
	private void dealSeatsInfoAck(msg_seats_info msgSeatsInfo) {
		Log.d("===", "收到" + msgSeatsInfo.toString());
		cancelRomUpdate();
		if (msgSeatsInfo.filled_seats == 0) {
			testLog.onPrint("所有包都发送成功");
			// The last window is done, so the whole file is in place; the final tellcopter2 step
			// starts and heartbeat checking pauses for 20 seconds.
			if (maxPacket == packetCount - 1) {
				testLog.onPrint("发送完成,重命名文件");
				cancelRomUpdate();
				uploadListener.onProgress(firmwareData.length, firmwareData.length);
				isReceivedAck = false;
				step = WriteStep.tellcopter2;
				tellcopter(WriteCommand.tellcopter2, fileType);
				// 暂停心跳检测20秒
				new Thread(new Runnable() {
					@Override
					public void run() {
						isNeedCheckHeartbeat = false;
						try {
							Thread.sleep(20000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						isNeedCheckHeartbeat = true;
					}
				}).start();
			} else {
				step = WriteStep.socketInfo;
				// Only advance to the next window if this burst actually sent a packet of the
				// current window.
				if (lastSeq >= minPacket) {
					currentSendSeq++;
				}
				calcCurrentPacketInfo(currentSendSeq);
				isSpecialSendMode = false;
				tellcopter(WriteCommand.socketInfo, fileType);
			}
		} else if (msgSeatsInfo.filled_seats == currentPacketCount) {
			testLog.onPrint("所有包都发送成功");
			step = WriteStep.socketInfo;
			currentSendSeq++;
			calcCurrentPacketInfo(currentSendSeq);
			isSpecialSendMode = false;
			// Clears lastSeq so the first packet of the next burst is not taken for a repeat.
			lastSeq = -1;
			tellcopter(WriteCommand.socketInfo, fileType);
		} else {
			int[] failedSeq = getFailedPakcetSeq(msgSeatsInfo);
			testLog.onPrint(Arrays.toString(failedSeq) + " 发送失败");
			failedPakcetSeq = failedSeq;
			step = WriteStep.specialSend;
			testLog.onPrint("开始发送错误的包 failedPakcetSeq = " + Arrays.toString(failedPakcetSeq));
			lastSeq = -1;
			startSendSpecialPacket(failedPakcetSeq);
		}
	}

	// 每轮最多245个包，计算当前轮的包数和包序号范围
	private boolean calcCurrentPacketInfo(int currentSendSeq) {
		// Splits the file into windows of 245: for 600 packets, window 0 is 0 to 244, window 1 is
		// 245 to 489 and window 2 holds 110 packets, 490 to 599. Always returns true.
		if (packetCount > (currentSendSeq + 1) * 245) {
			currentPacketCount = 245;
			minPacket = currentSendSeq * 245;
			maxPacket = (currentSendSeq + 1) * 245 - 1;
		} else {
			currentPacketCount = packetCount - currentSendSeq * 245;
			minPacket = currentSendSeq * 245;
			maxPacket = packetCount - 1;
		}
		return true;
	}

	/**
	 * Ack handling for buffer mode: command 23 acks advance tellcopter5, tellcopter6, transmode
	 * and tellcopter2, and a command 24 ack starts the windowed phase at window 0.
	 */
	private void dealFirmwareAck1(msg_command_ack msgCommandAck) {
		testLog.onPrint("command " + (int) msgCommandAck.command + " result " + msgCommandAck.result);
		if (isFailure) {
			testLog.onPrint("已经失败，不再处理新请求");
		} else if (msgCommandAck.command == 23) {
			if (msgCommandAck.result == 0) {
				// Commands are resent every 795 ms, so several acks may come for one step; only
				// the first counts.
				if (!isReceivedAck) {
					isReceivedAck = true;
					cancelRomUpdate();
					if (step == WriteStep.tellcopter5) {
						if (fileType == FileType.gimbal) {
							step = WriteStep.tellcopter6;
							isReceivedAck = false;
							tellcopter(WriteCommand.tellcopter6, fileType);
						} else {
							// Non-gimbal files skip tellcopter6 and go straight to the transfer
							// mode command.
							step = WriteStep.transmode;
							isReceivedAck = false;
							tellcopter(WriteCommand.fileTransMode, fileType);
						}
					} else if (step == WriteStep.tellcopter6) {
						step = WriteStep.transmode;
						isReceivedAck = false;
						tellcopter(WriteCommand.fileTransMode, fileType);
					} else if (step == WriteStep.transmode) {
						step = WriteStep.startSend;
						startSend(-1);
					} else if (step == WriteStep.tellcopter2) {
						isUploading = false;
						uploadListener.onSuccess();
						reGetStreamData(); // the streams stopped for the upload are requested again
						if (fileType == FileType.gimbal) {
							startGetGimbalVersion();
						} else {
							// After a firmware upload, rereads these two parameters so the cache
							// reflects the new image.
							List<CopterParams> readList = Arrays.asList(new CopterParams[]{CopterParams.BL_NUM,
									CopterParams.FIRMWARE_VERSION});
							readParameters(readList, null);
						}
					}
				}
			} else if (msgCommandAck.result == 4 && step == WriteStep.tellcopter2) {
				isUploading = false;
				uploadListener.onFailure(UploadErrorType.FAILED);
			}
		} else if (msgCommandAck.command == 24) {
			testLog.onPrint("收到回复 " + (int) msgCommandAck.command);
			if (msgCommandAck.result == 0 && !isReceivedAck) {
				isReceivedAck = true;
				cancelRomUpdate();
				step = WriteStep.socketInfo;
				currentSendSeq = 0;
				calcCurrentPacketInfo(currentSendSeq);
				tellcopter(WriteCommand.socketInfo, fileType);
			}
		}
	}

    /**
     * Entry point for every command ack; ignored unless an upload is running and not failed.
     * Non-buffer uploads are stop-and-wait: each packet ack sends the next one.
     */
    private void dealFirmwareAck(msg_command_ack msgCommandAck) {
        testLog.onPrint("command " + msgCommandAck.command + " result " + msgCommandAck.result);
        if (!isUploading) {
            return;
        }

        if (isFailure) {
            testLog.onPrint("已经失败，不再处理新请求");
            return;
        }
        if (isBufferMode) {
            dealFirmwareAck1(msgCommandAck);
            return;
        }

        if (msgCommandAck.command == 23) {
            if (msgCommandAck.result == 0) {
                if (!isReceivedAck) {
                    isReceivedAck = true;
                    cancelRomUpdate();
                    // tellcopter5 is followed by tellcopter1, whose ack starts sending from packet
                    // 0.
                    if (step == WriteStep.tellcopter5) {
                        step = WriteStep.tellcopter1;
                        isReceivedAck = false;
                        tellcopter(WriteCommand.tellcopter1, fileType);
                    } else if (step == WriteStep.tellcopter1) {
                        step = WriteStep.startSend;
                        startSend(-1);
                    } else if (step == WriteStep.tellcopter4) {
                        step = WriteStep.tellcopter2;
                        isReceivedAck = false;
                        tellcopter(WriteCommand.tellcopter2, fileType);
                    } else if (step == WriteStep.tellcopter2) {
                        isUploading = false;
                        uploadListener.onSuccess();
                    }
                }
            } else if (msgCommandAck.result == 4) {
                // Result 4 at tellcopter4 fails the upload and marks it done.
                if (step == WriteStep.tellcopter4) {
                    step = WriteStep.done;
                    isFailure = true;
                    cancelRomUpdate();
                    isUploading = false;
                    uploadListener.onFailure(UploadErrorType.FAILED);
                    testLog.onPrint("上传失败");
                    return;
                }
            }
        }

        // A result of 23 carries the acknowledged packet sequence in the command field
        if (msgCommandAck.result == 23) {
            // The last packet acknowledged moves on to tellcopter4; any other resends from the
            // packet after it.
            isReceivedAck = true;
            cancelRomUpdate();
            int packetSeq = msgCommandAck.command;
            if (packetSeq == packetCount - 1) {
                isReceivedAck = false;
                step = WriteStep.tellcopter4;
                tellcopter(WriteCommand.tellcopter4, fileType);
            } else {
                startSendSinglePacket(msgCommandAck.command);
            }
        }
        // Result 131 also carries a packet number in the command field; the same number within 3
        // seconds is ignored.
        if (msgCommandAck.result == 131) {
            testLog.onPrint("收到回复 " + msgCommandAck.command);
            if (msgCommandAck.command == lastFirmwareAck && System.currentTimeMillis() - lastAckTime < 3000) {
                testLog.onPrint("收到相同回复 " + msgCommandAck.command + ",直接返回");
                return;
            }
            cancelRomUpdate();
            // An ack one above the previous switches to fast sequential sending from the next
            // packet; a gap falls back to resending a single packet, so ack 11 after 10 starts a
            // burst from 12 while ack 15 after 10 resends 16.
            if (msgCommandAck.command - lastFirmwareAck == 1) {
                testLog.onPrint("收到下一个包的回复 " + msgCommandAck.command + ",开始快速写入");
                startSend(msgCommandAck.command);
            } else {
                startSendSinglePacket(msgCommandAck.command);
            }
            lastFirmwareAck = msgCommandAck.command;
            lastAckTime = System.currentTimeMillis();

        }
    }

    private void cancelTellCopterTask() {
        if (tellCopterTimer != null) {
            tellCopterTimer.cancel();
            tellCopterTimer = null;
        }
        if (tellCopterTimeTask != null) {
            tellCopterTimeTask.cancel();
            tellCopterTimeTask = null;
        }
    }

    /**
     * Stops both the command resend timer and the packet sender.
     */
    public void cancelRomUpdate() {
        cancelTellCopterTask();
        cancelSendTimer();
    }

    /**
     * Sends packets in order every 53 ms, about 19 packets or 2358 bytes per second, until
     * sendPacket says to stop; the task is only built if none exists.
     */
    private void startSend(int startPos) {
        if (sendTimerTask == null) {
            sendTimerTask = new SendTimerTask(startPos);
        }
        if (sendTimer == null) {
            sendTimer = new Timer();
            int internal = 53;
            if (fileType == FileType.bootload) {
                internal = 53;
            }
            sendTimer.schedule(sendTimerTask, 0, internal);
        }

    }


    /**
     * Same pacing as startSend, but walks an explicit list of packet numbers.
     */
    private void startSendSpecialPacket(int[] packetSeqs) {
        if (sendTimerTask == null) {
            sendTimerTask = new SpecialSendTimerTask(packetSeqs);
        }
        if (sendTimer == null) {
            sendTimer = new Timer();
            int internal = 53;
            if (fileType == FileType.bootload) {
                internal = 53;
            }
            sendTimer.schedule(sendTimerTask, 0, internal);
        }

    }

	/**
	 * Each tick sends the next packet after currentSeq; a true result from sendPacket stops the
	 * timer.
	 */
	private class SendTimerTask extends TimerTask {

		public SendTimerTask(int startPos) {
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
	 * Once the list is used up it keeps sending the last entry; in buffer mode sendPacket sees
	 * that repeat and asks for seats, so the list [3, 7] sends 3, then 7, then triggers the seats
	 * query.
	 */
	private class SpecialSendTimerTask extends TimerTask {
		private int packetSeqs[];
		private int seq = 0;

		public SpecialSendTimerTask(int[] packetSeqs) {
			this.packetSeqs = packetSeqs;
		}

		@Override
		public void run() {
			if (seq < packetSeqs.length) {
				sendPacket(packetSeqs[seq++]);
			} else {
				sendPacket(packetSeqs[packetSeqs.length - 1]);
			}
		}
	}

    /**
     * Resends one packet every 159 ms until an ack cancels it.
     */
    private void startSendSinglePacket(short packetId) {
        if (sendTimerTask == null) {
            sendTimerTask = new SingleSendTimerTask(packetId);
        }
        if (sendTimer == null) {
            sendTimer = new Timer();
            int internal = 159;
            if (fileType == FileType.bootload) {
                internal = 159;
            }
            sendTimer.schedule(sendTimerTask, 0, internal);
        }

    }

	/**
	 * 发送单个包的计时器，超时则上传失败
	 * 
	 */
	private class SingleSendTimerTask extends TimerTask {
		/**
		 * count starts at 40 and is decremented before the test, so 39 sends happen, about 6.2
		 * seconds, before the upload fails with TIMEOUT.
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
				// Recomputes from startPos every tick, so the same packet startPos + 1 is resent
				// each time.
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

    /**
     * Synchronized because timer threads and the handler thread both stop the sender.
     */
    private synchronized void cancelSendTimer() {
        if (sendTimer != null) {
            sendTimer.cancel();
            sendTimer = null;
        }
        if (sendTimerTask != null) {
            sendTimerTask.cancel();
            sendTimerTask = null;
        }
    }

    // Sends the 125-byte chunk at the given sequence; returns true when sending should stop
    private boolean sendPacket(int seq) {
        // In buffer mode a packet beyond the window or a repeat of the last one ends the burst and
        // asks the copter which seats are filled.
        if (isBufferMode) {
            if (seq > maxPacket || seq == lastSeq) {
                step = WriteStep.checkSeats;
                tellcopter(WriteCommand.checkSeatsInfo, fileType);
                return true;
            }
        }
        // A lost writable link fails the upload with TIMEOUT.
        if (!isCopterWriteConnected || !isConnected()) {
            testLog.onPrint("飞机断开");
            isFailure = true;
            cancelRomUpdate();
            isUploading = false;
            uploadListener.onFailure(UploadErrorType.TIMEOUT);
            return true;
        }
        if (isFailure) {
            cancelRomUpdate();
            return true;
        }
        // Bytes left from this packet's offset: a 1001-byte file gives 125 for packet 7 and 1 for
        // packet 8; 0 or less means every packet was sent.
        int avaLength = firmwareData.length - seq * 125;
        if (avaLength > 0) {
            if (avaLength > 125) {
                avaLength = 125;
            } else {
                testLog.onPrint("最后长度：" + avaLength);
            }
            byte[] data = new byte[avaLength];
            System.arraycopy(firmwareData, seq * 125, data, 0, avaLength);
            // Remembered so buffer mode can spot a repeat and seats replies know a packet of this
            // window went out.
            lastSeq = seq;
            sendFirmwareData(seq, data);
            uploadListener.onProgress(seq * 125, firmwareData.length);
        } else {
            testLog.onPrint("写入完成");

            uploadListener.onProgress(firmwareData.length, firmwareData.length);
            isReceivedAck = false;
            step = WriteStep.tellcopter3;
            tellcopter(WriteCommand.tellcopter3, fileType);

            return true;
        }
        return false;
    }

    /**
     * Wraps a chunk in an encapsulated-data frame; chunks of 127 bytes or more are not sent.
     */
    public void sendFirmwareData(int seq, byte[] data) {
        if (data.length < 127) {
            msg_encapsulated_data curData = new msg_encapsulated_data();
            curData.seqnr = (short) seq;
            curData.data = data;
            curData.length = data.length;

            byte[] sendData = createMessage(curData);
            sendBytesToComm(sendData);
            testLog.onPrint("写入：" + seq);
        }
    }

    /**
     * param1 is 1 for buffer mode and 0 otherwise; always returns true.
     */
    public boolean fileTransMode(boolean bufferMode) {
        testLog.onPrint("FILE_TRANS_MODE : " + bufferMode);
        return doCommand(GhostCmd.FILE_TRANS_MODE, bufferMode ? 1 : 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Announces the current window so the copter can make room for it.
     */
    public void socketInfo() {
        msg_socket_info Msg_id_socket_info = new msg_socket_info();
        Msg_id_socket_info.packet_count = currentPacketCount;
        Msg_id_socket_info.min_packet_num = (short) minPacket;
        Msg_id_socket_info.max_packet_num = (short) maxPacket;
        Msg_id_socket_info.last_max_seq = 0;
        Msg_id_socket_info.check_result = 0;
        sendBytesToComm(createMessage(Msg_id_socket_info));
        testLog.onPrint("发送SOCKET_INFO : packet_count=" + currentPacketCount + " ,min_packet=" + minPacket + " ,max_packet=" + maxPacket);
    }

    /**
     * Zero bounds with both flags at 1 ask the copter to report what it holds for the window.
     */
    public void checkSocketInfo() {
        Log.d("===", "发送 check socket info");
        msg_socket_info Msg_id_socket_info = new msg_socket_info();
        Msg_id_socket_info.packet_count = 0;
        Msg_id_socket_info.min_packet_num = 0;
        Msg_id_socket_info.max_packet_num = 0;
        Msg_id_socket_info.last_max_seq = 1;
        Msg_id_socket_info.check_result = 1;
        sendBytesToComm(createMessage(Msg_id_socket_info));
    }

    /**
     * An empty seats message asks the copter to reply with its own seats bitmap.
     */
    public void checkSeatsInfo() {
        Log.d("===", "check seats info");
        msg_seats_info Msg_id_seats_info = new msg_seats_info();
        Msg_id_seats_info.seats = new byte[32];
        Msg_id_seats_info.filled_seats = 0;
        sendBytesToComm(createMessage(Msg_id_seats_info));
    }

    /**
     * Reports start through onProgress and flies to the point; no completion is reported.
     */
    private void pullToFarPlace(double lat, double lng, float alt, final OnWriteListener callback) {
        testLog.onPrint("开始执行拉远");
        callback.onProgress(0, 0);
        FlyTo(lat, lng, alt);
        testLog.onPrint("lat : " + lat + " lng :" + lng + " alt : " + alt);
    }

    /**
     * Starts recording, flies to the point, then polls every 70 ms for the task-complete bit; when
     * set, stops recording, switches to RTL and reports whether the mode change was confirmed.
     */
    private void pullToFarPlace2(final double lat, final double lng, final float alt, final OnWriteListener callback) {
        testLog.onPrint("开始执行拉远");
        startVideo(new OnWriteListener() {
            @Override
            public void onProgress(long current, long total) {
                testLog.onPrint("录像ack");
            }

            @Override
            public void onSuccess() {
                testLog.onPrint("录像开始成功");
                callback.onProgress(0, 0);
                FlyTo(lat, lng, alt);
                testLog.onPrint("lat : " + lat + " lng :" + lng + " alt : " + alt);
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        if (isTaskCompleted()) {
                            testLog.onPrint("指点完成");
                            timer.cancel();
                            cancel();
                            stopVideo(new OnWriteListener() {
                                @Override
                                public void onProgress(long current, long total) {
                                    testLog.onPrint("录像停止ack");
                                }

                                @Override
                                public void onSuccess() {
                                    testLog.onPrint("录像停止成功");
                                }

                                @Override
                                public void onFailure() {
                                    testLog.onPrint("录像停止失败");
                                }

                            });

                            setModeInter(FlightMode.RTL);
                            checkModeResult(FlightMode.RTL, new OnSdkCallback() {
                                @Override
                                public void onSuccess() {
                                    testLog.onPrint("返航模式切换成功");
                                    callback.onSuccess();
                                }

                                @Override
                                public void onFailure() {
                                    testLog.onPrint("返航模式切换失败");
                                    callback.onFailure();
                                }
                            });
                        }
                    }
                };
                timer.schedule(task, 0, 70);
            }

            @Override
            public void onFailure() {
                testLog.onPrint("录像开始失败");
                callback.onFailure();
            }
        });
    }

    /**
     * Starts recording, then pushes the outputs forward for up to 18 seconds before stopping
     * recording and returning; a distance of -1 from distanceCallback ends the timer early without
     * callbacks.
     */
    private void pullToFarPlace1(final float distance, final float targetDistance,
                                 final DistanceCallback distanceCallback, final OnWriteListener callback) {
        testLog.onPrint("开始执行拉远");


        // Rounds to one decimal, so 12.34 becomes 12.3.
        final float orignDistance = new BigDecimal(distance).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        startVideo(new OnWriteListener() {
            @Override
            public void onProgress(long current, long total) {
                testLog.onPrint("录像ack");
            }

            @Override
            public void onSuccess() {
                testLog.onPrint("录像开始成功");
                callback.onProgress(0, 0);
                // Forward stick grows with distance over altitude: distance 40 at altitude 20
                // gives 1500 + 2 × 200 = 1900.
                final short channel2 = (short) (1500 + (orignDistance / alt) * 200);
                ch1out = 1500;
                testLog.onPrint("distance : " + orignDistance + " alt : " + alt);
                ch3out = 1700;
                ch2out = channel2;
                ch4out = 1500;
                final long startTime = System.currentTimeMillis();
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // Reasserted every 70 ms so other writers of the shared outputs do not
                        // undo it.
                        ch3out = 1700;
                        ch2out = channel2;
                        testLog.onPrint("ch2out : " + ch2out + " ch3out : " + ch3out);
                        if (distanceCallback.getDistance() == -1) {
                            testLog.onPrint("退出avatar界面，停止");
                            timer.cancel();
                            cancel();
                        } else {
                            if (System.currentTimeMillis() - startTime > 18000) {
                                testLog.onPrint("飞行时间超过18秒, 停止录像并返航");
                                timer.cancel();
                                cancel();
                                ch1out = 1500;
                                ch2out = 1500;
                                stopVideo(new OnWriteListener() {
                                    @Override
                                    public void onProgress(long current, long total) {
                                        testLog.onPrint("录像停止ack");
                                    }

                                    @Override
                                    public void onSuccess() {
                                        testLog.onPrint("录像停止成功");
                                    }

                                    @Override
                                    public void onFailure() {
                                        testLog.onPrint("录像停止失败");
                                    }

                                });

                                setModeInter(FlightMode.RTL);
                                checkModeResult(FlightMode.RTL, new OnSdkCallback() {
                                    @Override
                                    public void onSuccess() {
                                        testLog.onPrint("返航模式切换成功");
                                        callback.onSuccess();
                                    }

                                    @Override
                                    public void onFailure() {
                                        testLog.onPrint("返航模式切换失败");
                                        callback.onFailure();
                                    }
                                });
                            }
                        }
                    }
                };
                timer.schedule(task, 0, 70);
            }

            @Override
            public void onFailure() {
                testLog.onPrint("录像开始失败");
                callback.onFailure();
            }

        });
    }

    public interface DistanceCallback {
        float getDistance();
    }

    /**
     * Arming needs throttle input at 1100 and ALT_HOLD: if the input is already 1100 the copter is
     * armed now or after the mode timer confirms ALT_HOLD; otherwise the channel timer lowers
     * throttle and the chain continues from there.
     */
    public void doARM(boolean armit, OnSdkCallback callback) {
        if (armit) {
            if (armed) {
                if (callback != null) {
                    callback.onSuccess();
                }
            } else {
                ch1out = 1500;
                ch2out = 1500;
                ch3out = 1100;
                ch4out = 1500;
                doArmCallback = callback;
                if (ch3in == 1100) {
                    if (mode == FlightMode.ALT_HOLD) {
                        doCommand(GhostCmd.COMPONENT_ARM_DISARM, 1, 0, 0, 0, 0, 0, 0);
                        if (doArmCallback != null) {
                            checkArmResult(true, doArmCallback);
                        }
                    } else {
                        setModeInter(FlightMode.ALT_HOLD, true);
                    }
                } else {
                    // isArm true lets setChannelTimer set ALT_HOLD once the inputs match, and
                    // setModeTimer then sends the arm command.
                    SetChannelTimes(1500, 1500, 1100, 1500, true, null);
                }
            }
        } else {
            doCommand(GhostCmd.COMPONENT_ARM_DISARM, 0, 0, 0, 0, 0, 0, 0);
            if (callback != null) {
                checkArmResult(false, callback);
            }
        }
    }

    /**
     * Polls every 200 ms for up to 30 tries, about 6 seconds; the callback runs on the main thread
     * through onPostExecute.
     */
    private void checkArmResult(final boolean armit, final OnSdkCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                for (int i = 0; i < 30; i++) {
                    try {
                        Thread.sleep(200);
                        if (armed == armit) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                return armed == armit;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Same polling as checkArmResult, but compares the decoded flight mode.
     */
    private void checkModeResult(final FlightMode targetMode, final OnSdkCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                for (int i = 0; i < 30; i++) {
                    try {
                        Thread.sleep(200);
                        if (mode == targetMode) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                return mode == targetMode;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }

    private void cancelTakeoffTask() {
        testLog.onPrint("cancelTakeoffTask");
        if (takeOffTimerTask != null) {
            takeOffTimerTask.cancel();
            takeOffTimerTask = null;
        }
        if (takeOffTimer != null) {
            takeOffTimer.cancel();
            takeOffTimer = null;
        }
    }

	/**
	 * After the copter is GUIDED and armed, centres the sticks and checks once a second for up to
	 * 40 seconds; completion needs the takeoff-complete bit and an altitude above 5, and leaving
	 * GUIDED cancels the watch.
	 */
	private void checkTakeOffResult(final OnTakeOffFinish callback) {// 最多检查30次，每200毫秒一次，等待进入guided模式并解锁
		testLog.onPrint("");
		isPerformingTakeoff = true;
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				for (int i = 0; i < 30; i++) {
					try {
						Thread.sleep(200);

					} catch (InterruptedException e) {
						e.printStackTrace();

						break;
					}

					if (mode == FlightMode.GUIDED && armed) {

						break;
					}

				}
				// Evaluated once more after the loop so an interrupt still returns the true state.
				return mode == FlightMode.GUIDED && armed;
			}

			protected void onPostExecute(Boolean result) {
				isPerformingTakeoff = false;
				if (result) {
					callback.onSuccess();
					appendHdopData("");
					testLog.onPrint("");
					isTakingOff = true;
					ch1out = 1500;
					ch2out = 1500;
					ch3out = 1500;
					ch4out = 1500;
					SetChannel();// 设置遥控器通道为1500
					cancelTakeoffTask();
					takeOffTimer = new Timer();
					takeOffTimerTask = new TimerTask() {
						int completeCount = 40;

						@Override
						public void run() {
							if (mode != FlightMode.GUIDED) {
								testLog.onPrint("mode != FlightMode.GUIDED 取消起飞任务");
								cancelTakeoffTask();
								isTakingOff = false;
								return;
							}

							if (completeCount-- > 0) {
								// The 40th check finishes the takeoff even if completion was never
								// seen.
								if (isTakeOffCompleted()&&alt>5) {
									cancelTakeoffTask();
									uploadHdopCollectedData();
									takeoffFinish(callback);
								}
							} else {
								cancelTakeoffTask();
								uploadHdopCollectedData();
								takeoffFinish(callback);
							}
						}

					};
					takeOffTimer.schedule(takeOffTimerTask, 0, 1000);
				} else {
					callback.onFailure();
					testLog.onPrint("");
				}
			}

		}.executeOnExecutor(Executors.newCachedThreadPool());
	}

	/**
	 * Switches to LOITER only if the copter is still GUIDED.
	 */
	private void takeoffFinish(final OnTakeOffFinish callback) {
		isTakingOff = false;
		if (mode == FlightMode.GUIDED) {
			testLog.onPrint("到达起飞点，切换到loiter模式");
			setMode(FlightMode.LOITER, false);
		}
		callback.onFinish();
	}

	/**
	 * Waits up to 6 seconds for AUTO and armed, then waits up to 40 seconds for LOITER, calling
	 * onFinish either way.
	 */
	private void checkTakeOffResult2(final OnTakeOffFinish callback) {
		testLog.onPrint("");
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {

				for (int i = 0; i < 30; i++) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
					if (mode == FlightMode.AUTO && armed) {
						break;
					}
				}
				return mode == FlightMode.AUTO && armed;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				isPerformingTakeoff = false;
				if (result) {
					isTakingOff = true;
					callback.onSuccess();
					testLog.onPrint("");
					takeOffTimer = new Timer();
					takeOffTimerTask = new TimerTask() {

						int completeCount = 40;

						@Override
						public void run() {
							if (completeCount-- > 0) {
								if (mode == FlightMode.LOITER) {
									cancelTakeoffTask();
									isTakingOff = false;
									completeCount = 0;

									testLog.onPrint("到达起飞点，切换到loiter模式");

									callback.onFinish();
								}

							} else {
								cancelTakeoffTask();
								isTakingOff = false;
								testLog.onPrint("起飞完成判断超时，回调起飞完成给应用层");
								callback.onFinish();
							}

						}

					};
					takeOffTimer.schedule(takeOffTimerTask, 0, 1000);
				} else {
					callback.onFailure();
					testLog.onPrint("");
				}
			}

		}.executeOnExecutor(Executors.newCachedThreadPool());
	}

	/**
	 * Packs a long command with seven float parameters; arm and disarm go to the system-control
	 * component. Always returns true.
	 */
	private boolean doCommand(GhostCmd actionid, float p1, float p2, float p3,
							  float p4, float p5, float p6, float p7) {

		msg_command_long req = new msg_command_long();
		req.target_system = CURRENT_SYSID;
		req.target_component = EHANGCOPTER_COMPONENT_ID;
		if (actionid == GhostCmd.COMPONENT_ARM_DISARM) {
			req.target_component = MAV_COMPONENT.MAV_COMP_ID_SYSTEM_CONTROL
					.getValue();
		}
		req.command = (short) actionid.getValue();
		req.param1 = p1;
		req.param2 = p2;
		req.param3 = p3;
		req.param4 = p4;
		req.param5 = p5;
		req.param6 = p6;
		req.param7 = p7;
		req.confirmation = 0;
		sendBytesToComm(createMessage(req));

		return true;

	}

	/**
	 * 拍照
	 */
	public void takePhoto(final OnWriteListener listener) {
		// Cameras whose version supports heartbeats use the common command path; older ones use
		// doCamera.
		testLog.onPrint("");
		if (isSupportHeartbeat()) {
			performCommonBallcamCommand(new byte[] {}, listener);
		} else {
			doCamera(CameraCommand.takePhoto, listener);
		}

	}

	/**
	 * 开始录像
	 */
	public void startVideo(final OnWriteListener listener) {
		testLog.onPrint("");
		if (isSupportHeartbeat()) {
			isRequestingStartVideo = true;
			performCommonBallcamCommand(new byte[] {}, listener);
		} else {
			doCamera(CameraCommand.startVideo, listener);
		}
	}

	/**
	 * 停止录像
	 */
	public void stopVideo(final OnWriteListener listener) {
		testLog.onPrint("");
		if (isSupportHeartbeat()) {
			isRequestingStopVideo = true;
			performCommonBallcamCommand(new byte[] {}, listener);
		} else {
			doCamera(CameraCommand.stopVideo, listener);
		}
	}

	/**
	 * 设置球机时间
	 */
	public void setTime(final OnWriteListener listener) {
		testLog.onPrint("设置球机时间");
		doCamera(CameraCommand.setCameraTime, listener);
	}

	/**
	 * 获取球机时间
	 */
	public void getTime(final OnWriteListener listener) {
		testLog.onPrint("获取球机时间");
		doCamera(CameraCommand.getCameraTime, listener);
	}

	/**
	 * Uses the cached version entry, seeded by setBallcamDefaultParams and replaced when a version
	 * is read.
	 */
	private boolean isSupportHeartbeat() {
		BallCamVersion version = (BallCamVersion) getBallcamParam(BallCamParam.BallcamVersion);

		return version.getValue() > 2;
	}

	/**
	 * Reads the reply as a clock: response is years after 2000, status the month from 1, data
	 * holds day, hour, minute and second; true when within 10 minutes of the phone.
	 */
	private boolean checkIsBallcamTimeCorrent(ReceivedCameraPacket packet) {
		Calendar ballcamCal = Calendar.getInstance();
		ballcamCal.set(packet.response + 2000, packet.status - 1, packet.data[0],
				packet.data[1], packet.data[2], packet.data[3]);

		long timeDiff = Math.abs(ballcamCal.getTimeInMillis() - System.currentTimeMillis());
		return timeDiff < 10 * 60 * 1000;
	}

	/**
	 * Photo, video and time commands: photo and start video fail at once before the camera is
	 * initialised. The packet is resent every 300 ms up to 40 times, and a timeout posts message
	 * 23, which reports failure.
	 */
	private synchronized void doCamera(final CameraCommand command,
									   final OnWriteListener listener) {

		try {
			if (command == CameraCommand.startVideo ||
					command == CameraCommand.stopVideo || command == CameraCommand.takePhoto) {
				if (!isBallcamInitialed && command != CameraCommand.stopVideo) {
					if (listener != null) {
						listener.onFailure();
					}
					return;
				}
				isPerformingBallCamCommand = true;
			}

			cameraListener = listener;
			cameraCountOut = 40;
			cancelCameraTimer();

			if (cameraTimerTask == null) {
				// Numbers the command two above the last camera reply sequence so replies to it
				// can be matched.
				cameraCommandSeq = (byte) (lastCameraSeq + 2);
				final SendedCameraPacket packet = new SendedCameraPacket(
						cameraCommandSeq, 2, command);

				if (command == CameraCommand.setCameraTime) {
					Calendar cal = Calendar.getInstance();
					// Calendar months start at 0, hence the plus one; the year goes as years after
					// 2000 in the ack byte.
					packet.ack = (byte) (cal.get(Calendar.YEAR) - 2000);
					packet.data = new byte[]{(byte) (cal.get(Calendar.MONTH) + 1),
							(byte) cal.get(Calendar.DAY_OF_MONTH),
							(byte) cal.get(Calendar.HOUR_OF_DAY),
							(byte) cal.get(Calendar.MINUTE),
							(byte) cal.get(Calendar.SECOND),
							0,
					};
					packet.length = 8;
				}

				cameraTimerTask = new TimerTask() {

					@Override
					public void run() {
						if (cameraCountOut-- > 0) {

							sendBytesToComm(createMessage(packet));

						} else {
							testLog.onPrint("doCamera timeout");
							cancelCameraTimer();
							isPerformingBallCamCommand = false;
							try {
								mMessenger.send(Message.obtain(null, 23));
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}

					}
				};
			}

			if (cameraTimer == null) {
				cameraTimer = new Timer();

				cameraTimer.schedule(cameraTimerTask, 0, cameraSendInter);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	private void cancelCameraTimer() {
		if (cameraTimer != null) {
			cameraTimer.cancel();
			cameraTimer = null;
		}
		if (cameraTimerTask != null) {
			cameraTimerTask.cancel();
			cameraTimerTask = null;
		}
	}

	/**
	 * Only when disarmed: sends TAKEOFF with the altitude in param7, then checks for GUIDED and
	 * armed.
	 */
	public void takeoff(float altitude, final OnTakeOffFinish callback) {

		if (!armed) {

			testLog.onPrint("doCommand TAKEOFF");
			isPerformingTakeoff = true;
			cancelTakeoffTask();
			appendHdopData("");
			doCommand(GhostCmd.TAKEOFF, 0, 0, 0, 0, 0, 0, altitude);
			checkTakeOffResult(callback);
		}

	}

	/**
	 * 设置跟随模式
	 */
	public void Followme(double destlat, double destlng) {
		// Sends a single GLOBAL-frame waypoint at the current altitude with current set to 2.
		msg_mission_item req = new msg_mission_item();
		req.target_system = CURRENT_SYSID;
		req.target_component = EHANGCOPTER_COMPONENT_ID;
		req.command = (short) GhostCmd.WAYPOINT.getValue();
		req.current = 2;
		req.autocontinue = 0;
		req.frame = GhostFrame.GLOBAL.getValue();
		req.x = (float) destlat;
		req.y = (float) destlng;
		req.z = alt;
		req.param1 = 0;
		req.param2 = 2;
		req.param3 = 0;
		req.param4 = 0;
		req.seq = 0;
		sendBytesToComm(createMessage(req));
	}

	/**
	 * param3 is 1 for clockwise and -1 otherwise; param4 is 1 for a relative angle.
	 */
	public void setYaw(float fYaw, float speed, boolean clockwise, boolean relative) {
		doCommand(GhostCmd.CONDITION_YAW, fYaw, speed, clockwise ? 1 : -1, relative == false ? 0 : 1, 0, 0, 0);
	}

	public void setYaw(float fYaw, float speed, boolean relative) {
		doCommand(GhostCmd.CONDITION_YAW, fYaw, speed, 1, relative == true ? 1 : 0, 0, 0, 0);
	}

	public void setYaw(float fYaw, float speed) {
		doCommand(GhostCmd.CONDITION_YAW, fYaw, speed, 1, 0, 0, 0, 0);
	}

	/**
	 * Absolute yaw at speed 60, clockwise.
	 */
	public void setYaw(float fYaw) {
		doCommand(GhostCmd.CONDITION_YAW, fYaw, 60, 1, 0, 0, 0, 0);
	}

	private void SetMobileControl(
			short ch1, short ch2,
			short ch3, short ch4,
			short ch5, short ch6,
			short ch7, short ch8,
			float head, float destalt) {
		msg_mobile_control rc = new msg_mobile_control();
		rc.target_component = EHANGCOPTER_COMPONENT_ID;
		rc.target_system = CURRENT_SYSID;
		rc.chan1_raw = ch1;
		rc.chan2_raw = ch2;
		rc.chan3_raw = ch3;
		rc.chan4_raw = ch4;
		rc.chan5_raw = ch5;
		rc.chan6_raw = ch6;
		rc.chan7_raw = ch7;
		rc.chan8_raw = ch8;
		rc.yaw = head;
		rc.alt = destalt;
		sendBytesToComm(createMessage(rc));

	}

	/**
	 * Stores stick outputs, heading and altitude only while follow-me is off; returns whether they
	 * were stored.
	 */
	public boolean SetATTControl(short ch1, short ch2, short ch3, short ch4,
								 float head, float alt) {

		if (!bFollowMe) {
			ch1out = ch1;
			ch2out = ch2;
			ch3out = ch3;
			ch4out = ch4;
			bearing = head;
			destalt = alt;
			return true;
		}
		return false;

	}

	/**
	 * Sends all eight outputs with the stored heading and altitude.
	 */
	private void SetMobileOut() {
		msg_mobile_control rc = new msg_mobile_control();
		rc.target_component = EHANGCOPTER_COMPONENT_ID;
		rc.target_system = CURRENT_SYSID;
		rc.chan1_raw = ch1out;
		rc.chan2_raw = ch2out;
		rc.chan3_raw = ch3out;
		rc.chan4_raw = ch4out;
		rc.chan5_raw = ch5out;
		rc.chan6_raw = ch6out;
		rc.chan7_raw = ch7out;
		rc.chan8_raw = ch8out;
		rc.yaw = bearing;
		rc.alt = destalt;
		sendBytesToComm(createMessage(rc));
	}

	/**
	 * Sends the outputs with this heading, throttle passed through getLbThrottle and altitude 0.
	 */
	public void SetMobileOutHead(float head) {
		SetMobileControl(ch1out, ch2out, getLbThrottle(ch3out), ch4out, ch5out, ch6out, ch7out, ch8out,
				head, 0);
	}

	public void stopLowBatteryRTL() {
		lowBatteryRtl(false);
	}

	/**
	 * Sends param1 0 to allow or 1 to stop low-battery return every 100 ms, up to 200 times; an
	 * accepted ack in the handler cancels it sooner.
	 */
	private void lowBatteryRtl(final boolean allow) {
		cancelLowBatteryRtlTimer();

		lowBatteryRtlTimerTask = new TimerTask() {

			int countOut = 200;

			@Override
			public void run() {
				if (countOut-- > 0) {
					if (allow) {
						testLog.onPrint("");

						doCommand(GhostCmd.MAV_CMD_ELRALIO_UE, 0, 0, 0, 0, 0, 0, 0);

					} else {
						testLog.onPrint("");
						doCommand(GhostCmd.MAV_CMD_ELRALIO_UE, 1, 0, 0, 0, 0, 0, 0);
					}
				} else {
					cancelLowBatteryRtlTimer();
				}

			}

		};

		lowBatteryRtlTimer = new Timer();
		lowBatteryRtlTimer.schedule(lowBatteryRtlTimerTask, 0, 100);
	}

	private void cancelLowBatteryRtlTimer() {
		if (lowBatteryRtlTimer != null) {
			lowBatteryRtlTimer.cancel();
			lowBatteryRtlTimer = null;
		}
		if (lowBatteryRtlTimerTask != null) {
			lowBatteryRtlTimerTask.cancel();
			lowBatteryRtlTimerTask = null;
		}
	}

	public void resumeLowBatteryRTL() {
		// Allows low-battery return again after 3 seconds; a newer call restarts the wait.
		testLog.onPrint("3秒后不降落则恢复低电量返航");

		if (resumeLowBatteryRTLTimerTask != null) {
			resumeLowBatteryRTLTimerTask.cancel();
			resumeLowBatteryRTLTimerTask = null;
		}
		if (resumeLowBatteryRTLTimer != null) {
			resumeLowBatteryRTLTimer.cancel();
			resumeLowBatteryRTLTimer = null;
		}
		resumeLowBatteryRTLTimerTask = new TimerTask() {

			@Override
			public void run() {

				lowBatteryRtl(true);

			}

		};
		resumeLowBatteryRTLTimer = new Timer();
		resumeLowBatteryRTLTimer.schedule(resumeLowBatteryRTLTimerTask, 3000);
	}

	/**
	 * 设置定时器并发送限时通道覆盖指令
	 */
	private void setChannelTimer(final msg_rc_channels_override rc, final boolean isArm, final OnSdkCallback callback) {

		// Only one override loop may run; a call while one is active is ignored and its callback
		// is never called.
		testLog.onPrint("setChannelTimer");
		if (tSetChannelTimer == null && tSetChannelTask == null) {
			tSetChannelTimer = new Timer();
			tSetChannelTask = new TimerTask() {
				@Override
				public void run() {
					// Done when inputs 1 to 4 read back the outputs; success is reported and, for
					// arming, ALT_HOLD is requested if still disarmed with throttle at 1100.
					if (ch1out == ch1in && ch2out == ch2in && ch3out == ch3in && ch4out == ch4in) {
						CancelChannelTimer();
						if (callback != null) {
							callback.onSuccess();
						}

						if (isArm&&!armed&&ch3in==1100) {
							setModeInter(FlightMode.ALT_HOLD, true);
						}

						return;
					}
					// Up to 20 resends at 300 ms, about 6 seconds, then a timeout event and
					// onFailure.
					if (iSetChannelNumber < 20) {
						testLog.onPrint("setChannelTimer : " + rc.chan1_raw + "|" + rc.chan2_raw + "|" + rc.chan3_raw + "|" + rc.chan4_raw + "|");
						sendBytesToComm(createMessage(rc));
						iSetChannelNumber += 1;
					} else {
						iSetChannelNumber = 0;

						if (dataReceiveEvent != null) {

							dataReceiveEvent.setChannelTimeout();

						}

						CancelChannelTimer();

						if (callback != null) {
							callback.onFailure();
						}
					}
				}
			};
			if (tSetChannelTimer != null && tSetChannelTask != null) {
				tSetChannelTimer.schedule(tSetChannelTask, 0, 300);
			}
		}
	}

	private void CancelChannelTimer() {
		testLog.onPrint("cancelChannelTimer");
		if (tSetChannelTimer != null) {
			tSetChannelTimer.cancel();
			tSetChannelTimer = null;
		}
		if (tSetChannelTask != null) {
			tSetChannelTask.cancel();
			tSetChannelTask = null;
		}
		iSetChannelNumber = 0;
	}

	public void SetChannelTimes(int ch1, int ch2, int ch3, int ch4, final OnSdkCallback sdkCallback){
		SetChannelTimes(ch1, ch2, ch3, ch4, false, sdkCallback);
	}

	/**
	 * Sets the outputs, sends one override at once and hands the frame to the confirm loop;
	 * bearing -1 is stored for later mobile control frames.
	 */
	private void SetChannelTimes(int ch1, int ch2, int ch3, int ch4, final boolean isArm, final OnSdkCallback callback) {
		bearing = -1;
		msg_rc_channels_override rc = new msg_rc_channels_override();
		rc.target_component = EHANGCOPTER_COMPONENT_ID;
		rc.target_system = CURRENT_SYSID;
		ch1out = (short) ch1;
		ch2out = (short) ch2;
		ch3out = getLbThrottle((short) ch3);
		ch4out = (short) ch4;
		rc.chan1_raw = ch1out;
		rc.chan2_raw = ch2out;
		rc.chan3_raw = ch3out;
		rc.chan4_raw = ch4out;
		rc.chan5_raw = ch5out;
		rc.chan6_raw = ch6out;
		rc.chan7_raw = ch7out;
		rc.chan8_raw = ch8out;
		sendBytesToComm(createMessage(rc));

		setChannelTimer(rc, isArm, callback);
	}

	/**
	 * Bit flags of base_mode; SAFETY_ARMED decodes the armed state and CUSTOM_MODE_ENABLED marks
	 * mode requests.
	 */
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


    /**
     * The value is the message rate sent in a data stream request; rate0 is used to stop streams.
     */
    public enum MAV_DATA_SPEED {
        rateattitude(10), rate9(9), rate8(8), rate7(7), rate6(6), rate5(5), rate4(4), rateposition(3), ratestatus(2), ratesensors(2), raterc(2), rateslow(1), rate0(0);

        private int intnum;

        MAV_DATA_SPEED(int num) {
            this.intnum = num;
        }

        public int getValue() {
            return intnum;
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


    /**
     * 发送当前各通道的遥控覆盖值
     */
    public void SetChannel() {
        // Sends all eight outputs once; throttle is lowered by getLbThrottle in the frame only,
        // ch3out keeps the requested value.
        bearing = -1.0f;
        msg_rc_channels_override rc = new msg_rc_channels_override();
        rc.target_component = EHANGCOPTER_COMPONENT_ID;
        rc.target_system = CURRENT_SYSID;
        rc.chan1_raw = ch1out;
        rc.chan2_raw = ch2out;
        rc.chan3_raw = getLbThrottle(ch3out);
        rc.chan4_raw = ch4out;
        rc.chan5_raw = ch5out;
        rc.chan6_raw = ch6out;
        rc.chan7_raw = ch7out;
        rc.chan8_raw = ch8out;
        sendBytesToComm(createMessage(rc));
    }

    /**
     * 低电量降落时压低油门，最低 1350
     */
    private short getLbThrottle(short ch3outOrig) {
        // In low-battery landing the throttle is compressed toward 1400: 1700 becomes 200 × 0.625
        // + 1400 = 1525, and 1100 would be 1150 so it is raised to 1350.
        if (isLowBatteryLand()) {
            ch3outOrig = (short) ((ch3outOrig - 1500) * 0.625 + 1400);
            if (ch3outOrig < 1350) {
                ch3outOrig = 1350;
            }
        }
        return ch3outOrig;
    }

    /**
     * Each setter stores outputs and sends a full override frame once, with no confirmation loop.
     */
    public void SetChannel(int ch1, int ch2, int ch3, int ch4) {
        ch1out = (short) ch1;
        ch2out = (short) ch2;
        ch3out = (short) ch3;
        ch4out = (short) ch4;
        SetChannel();
    }

    public void SetChannel(int ch1, int ch2, int ch3, int ch4, int ch5, int ch6, int ch7, int ch8) {
        ch1out = (short) ch1;
        ch2out = (short) ch2;
        ch3out = (short) ch3;
        ch4out = (short) ch4;
        ch5out = (short) ch5;
        ch6out = (short) ch6;
        ch7out = (short) ch7;
        ch8out = (short) ch8;
        SetChannel();
    }

    public void SetChannel12(int ch1, int ch2) {
        ch1out = (short) ch1;
        ch2out = (short) ch2;
        SetChannel();
    }

    public void SetChannel1(int ch1) {
        ch1out = (short) ch1;
        SetChannel();
    }

    public void SetChannel2(int ch2) {
        ch2out = (short) ch2;
        SetChannel();
    }

    public void SetChannel3(int ch3) {
        ch3out = (short) ch3;
        SetChannel();
    }

    public void SetChannel4(int ch4) {
        ch4out = (short) ch4;
        SetChannel();
    }

    public void SetChannel5(int ch5) {
        ch5out = (short) ch5;
        SetChannel();
    }

    public void SetChannel6(int ch6) {
        ch6out = (short) ch6;
        SetChannel();
    }

    public void SetChannel7(int ch7) {
        ch7out = (short) ch7;
        SetChannel();
    }

    public void SetChannel8(int ch8) {
        ch8out = (short) ch8;
        SetChannel();
    }


    /**
     * 配对
     */
    public void startpair() {
        // Sends the pairing request once now and ten more times 100 ms apart.
        final msg_set_pair Msg_set_pair = new msg_set_pair();
        Msg_set_pair.pair = 1;

        sendBytesToComm(createMessage(Msg_set_pair));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int i = 10;
                while (i-- > 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendBytesToComm(createMessage(Msg_set_pair));
                }
            }
        });
        thread.start();
    }

    /**
     * 停止配对
     */
    public void stoppair() {
        // Sends a single stop-pairing message.
        final msg_set_pair Msg_set_pair = new msg_set_pair();
        Msg_set_pair.pair = 0;
        sendBytesToComm(createMessage(Msg_set_pair));
    }


    /**
     * 设置错误监听
     */
    public void setOnRequstErrorListener(OnRequestErrorListener listener) {
        this.requestErrorListener = listener;
    }


    /***
     * 设置模式
     * @param repeat  是否是重复发送
     */
    public void setMode(FlightMode mode, boolean repeat) {
        // Refuses modes forbidden by the low-battery bits, ignores NORMAL, centres the sticks, and
        // only starts the mode timer when the copter is not already in the mode and the same
        // request was not made within 500 ms.
        testLog.onPrint("设置模式 ： mode = " + mode + " , repeat = " + repeat);
        isTakingOff = false;
        if (isLowBatteryLand()) {
            if (mode != FlightMode.LAND && mode != FlightMode.LOITER && mode != FlightMode.ALT_HOLD) {
                if (requestErrorListener != null) {
                    requestErrorListener.onError(RequestError.forbiddenChangeModeInLBLand);
                }
                return;
            }
        } else if (isLowBatteryRTL()) {
            if (mode != FlightMode.LAND && mode != FlightMode.RTL) {
                if (requestErrorListener != null) {
                    requestErrorListener.onError(RequestError.forbiddenChangeModeInLBRTL);
                }
                return;
            }
        }
        if (mode == FlightMode.NORMAL) return;
        ch1out = 1500;
        ch2out = 1500;
        ch3out = 1500;
        ch4out = 1500;
        // With repeat, also runs the channel confirm loop for the centred sticks.
        if (repeat) SetChannelTimes(1500, 1500, 1500, 1500, null);

        //避免重复执行模式切换
        if (CopterClient.mode == mode) return;

        //屏蔽0.5s内相同模式的请求
        if (lastSetMode == mode && System.currentTimeMillis() - lastSetModeTime < 500) {
            return;
        }
        lastSetMode = mode;
        lastSetModeTime = System.currentTimeMillis();
        setModeInter(mode);
    }

    private void setModeInter(FlightMode modeIn) {
        setModeInter(modeIn, false);
    }

    /**
     * Any exception from building or scheduling is logged, not thrown.
     */
    private void setModeInter(FlightMode modeIn, boolean isArm) {
        try {
            setModeTimer(modeIn, isArm);
        } catch (Throwable e) {
            e.printStackTrace();
            testLog.onPrint(e.getMessage());
        }

    }

    /**
     * 设置模式   对结果不关注
     */
    private void setModeDontCareResult(FlightMode flightMode) {
        // Sends one mode request with no resend; heartbeats use it to push ALT_HOLD while
        // disarmed.
        msg_set_mode value = new msg_set_mode();
        value.target_system = CURRENT_SYSID;
        value.base_mode = MAV_MODE_FLAG.CUSTOM_MODE_ENABLED.getValue();
        value.custom_mode = flightMode.getValue();
        sendBytesToComm(createMessage(value));
    }

    private void setModeTimer(final FlightMode modein, final boolean isArm) {
        // Cancels a previous request so only the newest target is pursued.
        cancelModeTimer();
        msg_set_mode msg_mode = new msg_set_mode();
        msg_mode.target_system = CURRENT_SYSID;
        msg_mode.base_mode = MAV_MODE_FLAG.CUSTOM_MODE_ENABLED.getValue();
        msg_mode.custom_mode = modein.getValue();
        final byte[] packet = createMessage(msg_mode);
        iSetModeNumber = 0;
        // Always true after cancelModeTimer, so every call builds a new task.
        if (tSetModeTask == null) {
            tSetModeTask = new TimerTask() {
                @Override
                public void run() {
                    //模式已切换成功，停止重发
                    if (modein == mode) {
                        // Once the heartbeat shows the target, resending stops; an arming request
                        // continues with the arm command, and AUTO centres the sticks.
                        cancelModeTimer();
                        if (isArm && (mode == FlightMode.ALT_HOLD)) {
                            if (armed) return;
                            if (ch3in == 1100) {
                                doCommand(GhostCmd.COMPONENT_ARM_DISARM, 1, 0, 0, 0, 0, 0, 0);
                                if (doArmCallback != null)
                                    checkArmResult(true, doArmCallback);
                            }
                        } else if (mode == FlightMode.AUTO) {
                            ch1out = 1500;
                            ch2out = 1500;
                            ch3out = 1500;
                            ch4out = 1500;
                        }
                    } else {
                        // Up to 10 resends at 500 ms, about 5 seconds, then a timeout event names
                        // the mode.
                        if (iSetModeNumber++ < 10) {
                            sendBytesToComm(packet);
                        } else {
                            cancelModeTimer();
                            iSetModeNumber = 0;
                            if (dataReceiveEvent != null) dataReceiveEvent.setModeTimeout(modein);
                        }
                    }
                }
            };

            if (tSetModeTimer == null) {
                tSetModeTimer = new Timer();
                tSetModeTimer.schedule(tSetModeTask, 0, 500);
            }

        }
    }

    private void cancelModeTimer() {
        if (tSetModeTimer != null) {
            tSetModeTimer.cancel();
            tSetModeTimer = null;
        }
        if (tSetModeTask != null) {
            tSetModeTask.cancel();
            tSetModeTask = null;
        }
    }


    /**
     * 设置参数
     *
     * @param param_id 参数名
     * @param value    参数值
     */
    private void setParam(String param_id, float value) {
        // Sends one write of type 4; getBytes(int, int, byte[], int) copies the low byte of each
        // char, so a name longer than param_id throws.
        testLog.onPrint("写入参数 " + param_id + " : " + value);
        msg_param_set req = new msg_param_set();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        param_id.getBytes(0, param_id.length(), req.param_id, 0);
        req.param_value = value;
        req.param_type = 4;
        sendBytesToComm(createMessage(req));
    }


    /**
     * Same write, also recorded in Global.ParamList.
     */
    public void setParamA(String param_id, float value) {
        msg_param_set req = new msg_param_set();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        param_id.getBytes(0, param_id.length(), req.param_id, 0);
        req.param_value = value;
        req.param_type = 4;
        sendBytesToComm(createMessage(req));
        Global.ParamList.put(param_id, value);
    }


    private void setParamB(String param_id, float value) {
        msg_param_set req = new msg_param_set();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        param_id.getBytes(0, param_id.length(), req.param_id, 0);
        req.param_value = value;
        req.param_type = 4;
        sendBytesToComm(createMessage(req));

    }


    /**
     * In the background, sends every entry once, 50 ms apart, and records it in
     * Global.CompassParamList after clearing it; nothing waits for an echo.
     */
    public void setCompassParam(final Map<String, Float> map) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Set<String> set = map.keySet();
                Global.CompassParamList.clear();
                for (Iterator<String> iterator = set.iterator(); iterator.hasNext(); ) {
                    String name = iterator.next();
                    float value = map.get(name);
                    msg_param_set req = new msg_param_set();
                    req.target_system = CURRENT_SYSID;
                    req.target_component = EHANGCOPTER_COMPONENT_ID;
                    name.getBytes(0, name.length(), req.param_id, 0);
                    req.param_value = value;
                    req.param_type = 4;
                    sendBytesToComm(createMessage(req));

                    Global.CompassParamList.put(name, value);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }


    public void request_read(String param_id) {
        // Asks by name, with index -1.
        testLog.onPrint("request_read : " + param_id);
        msg_param_request_read req = new msg_param_request_read();
        req.param_index = -1;
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        param_id.getBytes(0, param_id.length(), req.param_id, 0);
        sendBytesToComm(createMessage(req));
    }


    /**
     * Asks how many mission items the copter holds; the answer arrives as message 44.
     */
    public void GetWPCount() {
        msg_mission_request_list req = new msg_mission_request_list();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        sendBytesToComm(createMessage(req));
    }

    public void GetWP(short index) {
        msg_mission_request req = new msg_mission_request();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        req.seq = index;
        sendBytesToComm(createMessage(req));
    }


    /**
     * Sends one mission item from a Locationwp, not current and with autocontinue on.
     */
    public void SetWP(Locationwp loc, short index, GhostFrame frame) {
        msg_mission_item req = new msg_mission_item();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        req.command = (short) loc.id.getValue();
        req.current = (short) 0;
        req.autocontinue = (short) 1;
        req.frame = frame.getValue();
        req.x = (float) (loc.lat);
        req.y = (float) (loc.lng);
        req.z = (float) (loc.alt);

        req.param1 = loc.p1;
        req.param2 = loc.p2;
        req.param3 = loc.p3;
        req.param4 = loc.p4;
        req.seq = index;
        sendBytesToComm(createMessage(req));
    }


    public void SetWP(double destlat, double destlng, short index, float alt, short command, short frame) {
        msg_mission_item req = new msg_mission_item();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        req.command = command;
        req.current = (short) 0;
        req.autocontinue = (short) 1;
        req.frame = frame;
        req.x = (float) (destlat);
        req.y = (float) (destlng);
        req.z = (float) (alt);
        req.param1 = 0;
        req.param2 = 0;
        req.param3 = 0;
        req.param4 = 0;
        req.seq = index;


        sendBytesToComm(createMessage(req));
    }


    public void setWPCount(short wp_total) {
        msg_mission_count req = new msg_mission_count();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        req.count = wp_total;
        sendBytesToComm(createMessage(req));
    }


    /**
     * 飞向某点，目前只用单个航点
     */
    private void FlyTo(double destlat, double destlng, short index, float alt, float p1, float p2, float p3, float p4, int currect) {
        // The low-battery refusal only happens when a requestErrorListener is set; without one the
        // waypoint is sent.
        if (isLowBatteryLand()&&requestErrorListener!=null) {
            requestErrorListener.onError(RequestError.forbiddenChangeModeInLBLand);
            return;
        } else if (isLowBatteryRTL()&&requestErrorListener!=null) {
            requestErrorListener.onError(RequestError.forbiddenChangeModeInLBRTL);
            return;
        }
        msg_mission_item req = new msg_mission_item();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        req.command = (short) GhostCmd.WAYPOINT.getValue();
        req.current = currect;
        req.autocontinue = (short) 1;
        req.frame = GhostFrame.GLOBAL_RELATIVE_ALT.getValue();
        req.x = (float) (destlat);
        req.y = (float) (destlng);
        req.z = (float) (alt);

        req.param1 = p1;
        req.param2 = p2;
        req.param3 = p3;
        req.param4 = p4;
        req.seq = index;
        sendBytesToComm(createMessage(req));
    }


    public void FlyTo(double destlat, double destlng, float alt) {
        // current 2 marks a go-to point rather than a stored mission item.
        FlyTo(destlat, destlng, (short) 0, alt, 0, 0, 0, 0, 2);
    }

    /**
     * FollowMe 模式 时要发的航点
     */
    public void followMe(double destlat, double destlng, float alt) {
        // current 6 and param4 1 mark the follow-me waypoint.
        FlyTo(destlat, destlng, (short) 0, alt, 0, 0, 0, 1, 6);
        testLog.onPrint("call followMe================");
    }


    /**
     * 发送命令请求数据流
     */
    private void getDatastream(MAV_DATA_STREAM data_stream_id, MAV_DATA_SPEED hzrate, int bstart) {
        msg_request_data_stream req = new msg_request_data_stream();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        req.req_message_rate = hzrate;
        req.start_stop = bstart;
        req.req_stream_id = data_stream_id;
        sendBytesToComm(createMessage(req));
    }


    /**
     * Requests only streams whose signFlag bit is still clear: bit 0 extended status, 1 EXTRA1, 2
     * EXTRA2, 3 RC channels, 60 ms apart.
     */
    private void getCopterData() {
        Log.d("=====", "getCopterData");
        if ((signFlag & 1) == 0) {
            getDatastream(MAV_DATA_STREAM.EXTENDED_STATUS, MAV_DATA_SPEED.rate5, 1);//rate ＝ 5
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if ((signFlag & 2) == 0) {
            getDatastream(MAV_DATA_STREAM.EXTRA1, MAV_DATA_SPEED.rate4, 1);   //rate ＝ 4
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if ((signFlag & 4) == 0) {
            getDatastream(MAV_DATA_STREAM.EXTRA2, MAV_DATA_SPEED.rate5, 1);   //rate ＝ 5
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if ((signFlag & 8) == 0) {
            getDatastream(MAV_DATA_STREAM.RC_CHANNELS, MAV_DATA_SPEED.raterc, 1);  //rate ＝ 2
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopCopterData() {
        // Stop-all is sent twice in a row.
        getDatastream(MAV_DATA_STREAM.ALL, MAV_DATA_SPEED.rate0, 0);
        getDatastream(MAV_DATA_STREAM.ALL, MAV_DATA_SPEED.rate0, 0);
    }

    public void getCopterSENSORSData() {
        //sensors
        getDatastream(MAV_DATA_STREAM.RAW_SENSORS, MAV_DATA_SPEED.rateattitude, 1);    //rate ＝ 10
    }


    /**
     * 起飞
     */
    public void takeoff(OnTakeOffFinish callback) {
        // Only when throttle reads 5 or less; takeoff here is requested by switching to AUTO.
        if (throttle <= 5) {
            testLog.onPrint("doCommand TAKEOFF");
            isPerformingTakeoff = true;
            cancelTakeoffTask();
            setModeInter(FlightMode.AUTO);
            checkTakeOffResult2(callback);
        }
    }


    public static boolean isArmed() {
        return armed;
    }

    /**
     * Lets the next heartbeat rerun initialisation and request all streams again.
     */
    public void reGetStreamData() {
        isInitial = false;
        signFlag = 0;
        canReceiverAllData = false;
    }


    /**
     * 设置加速度计硬件 校准监听, 当得到加速度计校准后 就会回调
     */
    public void setOnAccCalibrationListener(OnAccCalibrationListener listener) {
        this.accCalibrationListener = listener;
    }


    /**
     * 设置标识
     */
    private void setSignFlag(int bit) {
        signFlag |= (1 << bit);
    }


    /**
     * Latches true once all four stream bits are set.
     */
    private boolean isReceivedAllData() {
        if (!canReceiverAllData && (signFlag & 0b1111) == 0b1111) {//目前需要receive的数据
            canReceiverAllData = true;
        }
        return canReceiverAllData;
    }


    /**
     * 初始化飞机数据
     */
    private void initCopterData() {
        // After a one-second pause, requests missing streams about once a second until all four
        // have arrived or the link or copter is lost.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                signFlag = 0;
                canReceiverAllData = false;
                while (!isReceivedAllData() && isConnected() && isCopterConnected) {
                    getCopterData();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }


    public boolean isAlreadyChangeGpsMode() {
        return alreadyChangeGpsMode;
    }

    /**
     * Restarts the quality log with a header such as "start_c;" for connected or "start_l;" after
     * a landing, where start is the clock in milliseconds.
     */
    private void resetHdopCollector(boolean isConnected) {
        hdopDataCollector.setLength(0);
        hdopStartRecordTime = System.currentTimeMillis();
        hdopDataCollector.append(hdopStartRecordTime).append("_").append(isConnected? "c" : "l").append(";");
        isNeedCollectHdopData = true;
    }

    /**
     * Appends an entry with time since the header, like "1520_h:3;".
     */
    private void appendHdopData(final String str) {
        hdopDataCollector.append(System.currentTimeMillis() - hdopStartRecordTime).append("_").append(str).append(";");
    }


    /**
     * hdop 数据采集上传
     */
    public void setOnHdopDataUploadListener(OnFileUploadListener fileUploadListener) {
        this.fileUploadListener = fileUploadListener;
    }


    /**
     * Stops collecting, adds the final GPS quality and hands the whole log to the listener, which
     * must be set.
     */
    private void uploadHdopCollectedData() {
        isNeedCollectHdopData = false;
        assert fileUploadListener != null;
        appendHdopData("f:" + gps_appraisement);
        fileUploadListener.onUpload(hdopDataCollector.toString());
    }

	// Decodes one received packet by its message id (byte 5) and updates the shared flight state.
	private GhostMessage receivedByte(byte[] pData) {
		msg_param_value param_value_msg;

		GhostMessage msg = null;

		// Frames too short for the fields of their type are dropped, using requiredLength.
		if (pData == null || pData.length < 6 || pData.length < requiredLength(pData[5] & 0xFF)) {
			return null;
		}

		// While idle, the seventh heartbeat onward starts a parameter read if nothing is cached,
		// or one-time initialisation once it is.
		if (!isReadingParam && !isRequstParamFailed && (pData[5] & 0xFF) == 0 && receivedHeartbeatCount++ > 5) {

			// A silent reconnect while armed counts as cached, so no read runs in flight.
			if (armed && !isNeedFinishParamCallback) {

				alreadyCachedParams = true;
			}

			if (!alreadyCachedParams) {
				readCopterParams();
			} else if (!isInitial) {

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
				// The copter's system and component are copied from every heartbeat and used as
				// targets for all outgoing messages.
				CURRENT_SYSID = pData[3] & 0xFF;
				EHANGCOPTER_COMPONENT_ID = pData[4] & 0xFF;

				bcst.custom_mode = Global.bytesToInt32(pData, 6);
				// An unknown mode number leaves mode null.
				mode = get_ac2modes(bcst.custom_mode);
				bcst.type = get_MAV_TYPE(pData[10] & 0xFF);
				bcst.autopilot = get_MAV_AUTOPILOT(pData[11] & 0xFF);

				// A zero autopilot byte clears the changed flag; any other value sets it and may
				// notify the listener.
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
				armed = ((bcst.base_mode
						& MAV_MODE_FLAG.SAFETY_ARMED.getValue()) == MAV_MODE_FLAG.SAFETY_ARMED
						.getValue()) ? true : false;

				// While disarmed and not taking off, each heartbeat asks for ALT_HOLD once.
				if (!armed && mode != FlightMode.ALT_HOLD && !isPerformingTakeoff) {
					setModeDontCareResult(FlightMode.ALT_HOLD);
				}

				// A disarm edge restarts the quality log as a landing record.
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

				// Drops to two decimals of volts: 12345 becomes 1234.5, truncated to 1234, then
				// 12.34.
				voltage_battery = ((float) ((int) (sa.voltage_battery / 10.0f))) / 100.0f;
				battery_remaining = (int) sa.battery_remaining;

				sensors_health = sa.onboard_control_sensors_health;
				// Each rise of the task-complete bit is one more task done (a waypoint reached): the
				// listener hears its number, 1, 2, ...
				if (isTaskCompleted() && !lastTaskCompleted && onTaskCompleteListener != null) {
					onTaskCompleteListener.onComplete(++taskIndex);
				}
				lastTaskCompleted = isTaskCompleted();
				gps_appraisement = sa.gps_appraisement;

				if (isNeedCollectHdopData) {

					appendHdopData("h:" + gps_appraisement);
				}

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
				param_value_msg.param_count = (short) Global.bytesToUInt16(pData, 10);// 参数总数
				param_value_msg.param_index = (short) Global.bytesToUInt16(pData, 12);// 当前参数值的索引
				System.arraycopy(pData, 14, param_value_msg.param_id, 0, 16);// param_id[16]
				param_value_msg.param_type = pData[30] & 0xFF;// param_type

				// Write confirmation runs before read handling, so one echo can serve both.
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

				// Float arithmetic, so between 16 and 32 degrees the result moves in steps of
				// about 1.9e-6 degrees.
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

				bcst.roll = Global.bytesTofloat(pData, 10) * rad2deg;// 横滚
				bcst.pitch = Global.bytesTofloat(pData, 14) * rad2deg;// 俯仰
				bcst.yaw = Global.bytesTofloat(pData, 18) * rad2deg;// 偏航
				// Wraps yaw from -180..180 into 0..360.
				if (bcst.yaw < 0)
					bcst.yaw += 360;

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

				// Bytes 6 and 7 carry the value checked for balance.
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

				// A zero output is filled from the input or 1100, since createMessage refuses
				// channel frames with a zero here.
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

				if (!isReceivedChannel) {

					isReceivedChannel = true;

					// Only while disarmed; armed copters keep their current outputs.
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

				// Type 0 stops the clear-all resend and reports success once.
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

				// The copter echoing period 0 and command 0 stops the landing-gear resend.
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
				String info = (new String(str)).trim();

				checkDroneError(info);
				checkAccStep(info);

				msg = t;
				break;
			}
			default:
				break;
		}

		// Any gap over 5 seconds since the last frame marks the camera off and re-requests
		// streams; receivetime starts at 0, so the first frame does this too.
		if (!isCalcAccing) {

			if (System.currentTimeMillis() - receivetime > 5000) {

				cameraStatus = CameraStatus.off;

				reGetStreamData();
			}
		}

		receivetime = System.currentTimeMillis();
		return msg;
	}

	// Smallest packet length holding every field that receivedByte reads for the given message id.
	private static int requiredLength(int msgId) {
		// Each value is the highest offset read plus its width: attitude reads a float at 18, so
		// 22; system status reads byte 36, so 37.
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
			case 182: return 16;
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


    /**
     * Every status text reaches onError; GPS fix or HDOP texts are mapped to highGpsHdop.
     */
    private void checkDroneError(String info) {
        if (dataReceiveEvent != null) {
            if (info.contains("3D Fix Failed") || info.contains("High GPS HDOP")) {
                dataReceiveEvent.onError(EhError.highGpsHdop);
            } else {
                testLog.onPrint("error : " + info);
                dataReceiveEvent.onError(info);
            }
        }
    }

    /**
     * Queries the version of four gimbal components, one after another.
     */
    private void startGetGimbalVersion() {
        isGetAllGimbalVersions = false;
        gimbalSeq = 0;
        gimbalRequestSeq = 1;
        gimbalVersion = new String[]{"0", "0", "0", "0"};
        startGetSpecialGimbalFile();
    }

    /**
     * Queries the current component every 200 ms up to 15 times; then moves on, and after the
     * fourth gives up but still finishes setup as if read.
     */
    private void startGetSpecialGimbalFile() {
        cancelGimbalVersionTask();
        gimbalVersionTimerTask = new TimerTask() {

            int gimbalCountOut = 15;

            @Override
            public void run() {

                if (gimbalCountOut-- > 0) {
                    getGimbalVersionInter(gimbalRequestSeq, gimbalSeq);
                } else if (gimbalSeq + 1 < 4) {
                    gimbalSeq++;
                    gimbalRequestSeq++;
                    gimbalCountOut = 10;
                    startGetSpecialGimbalFile();
                } else {
                    cancelGimbalVersionTask();
                    isGetAllGimbalVersions = true;
                    alreadyInitBallcamParams = false;
                    testLog.onPrint("获取失败 ： " + Arrays.toString(gimbalVersion));
                    if (gimbalVersionReadListenr != null) {
                        gimbalVersionReadListenr.onReaded();
                    }
                    startGetBallCamStatusTimer();
                }
            }
        };
        gimbalVersionTimer = new Timer();
        gimbalVersionTimer.schedule(gimbalVersionTimerTask, 0, 200);
    }

    /**
     * Only if some version was read: polls recording state once a second unless a command,
     * parameter write or parameter read is underway.
     */
    private void startGetBallCamStatusTimer() {
        isPerformingBallCamCommand = false;
        if (getGimbalVersion() != null) {
            getBallcamStatusFuture = ThreadHelper.addScheduledThread(new Runnable() {
                @Override
                public void run() {
                    testLog.onPrint("pauseGetCameraStatus=" + pauseGetCameraStatus + ", isPerformingBallCamCommand=" + isPerformingBallCamCommand);
                    if (!pauseGetCameraStatus && !isPerformingBallCamCommand && !isWritingBallParam) {
                        // The fifth poll with an unchanged sequence moves it up by 2; camera
                        // replies otherwise reset it.
                        if (isRecordingSeq == lastIsRecordingSeq) {
                            sameSeqRequestCount++;
                            if (sameSeqRequestCount > 3) {
                                isRecordingSeq += 2;
                            }
                        } else {
                            sameSeqRequestCount = 0;
                            lastIsRecordingSeq = isRecordingSeq;
                        }
                        SendedCameraPacket packet = new SendedCameraPacket(isRecordingSeq, 2, CameraCommand.isRecording);
                        sendString(createMessage(packet));
                    }
                }
            }, 0, 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Routes a ball camera reply: version replies while querying, then common write replies and
     * common read replies by their sequence.
     */
    private void dealBallcamMessage(msg_ballcam_rpy msgBallcamRpy) {
        testLog.onPrint("msgBallcamRpy = " + msgBallcamRpy.toString());

        if (gimbalVersion != null && !isGetAllGimbalVersions && msgBallcamRpy.id == gimbalSeq) { //返回gimbal版本
            // Component 0 with a zero major version is not a real answer yet.
            if (msgBallcamRpy.id == 0 && msgBallcamRpy.data[2] == 0) {
                return;
            }
            if (msgBallcamRpy.id < 4) {
                // Builds "major.minor.build" from signed bytes 2 and 3 and the unsigned 32-bit
                // value at 4.
                gimbalVersion[msgBallcamRpy.id] = msgBallcamRpy.data[2] + "." + msgBallcamRpy.data[3] + "." + Global.bytesToUInt32(msgBallcamRpy.data, 4);
                testLog.onPrint("id : " + msgBallcamRpy.id + " code : " + gimbalVersion[msgBallcamRpy.id]);
            }
            // Byte 0 equal to 50 ends this component; after the fourth, setup continues with
            // status polling.
            if (msgBallcamRpy.data[0] == 50) { // 文件传输完毕
                if (gimbalSeq == 3) { //所有types发完
                    cancelGimbalVersionTask();
                    isGetAllGimbalVersions = true;
                    alreadyInitBallcamParams = false;
                    if (gimbalVersionReadListenr != null) {
                        testLog.onPrint("获取完成 ： " + Arrays.toString(gimbalVersion));
                        gimbalVersionReadListenr.onReaded();
                    }
                    startGetBallCamStatusTimer();
                } else {
                    gimbalSeq++;
                    gimbalRequestSeq++;
                    startGetSpecialGimbalFile();
                }
            }
        } else if (isWritingBCCommonParam && msgBallcamRpy.seq_info == writeBCCommonParamSeq) {
            // during gimbal calibration only the calibration reply counts
            if (isGimbalCalibrating && !(msgBallcamRpy.data[0] == 65 && msgBallcamRpy.data[2] == 1)) {
                return;
            }
            if (isGimbalCalibrating) {
                isGimbalCalibrating = false;
            }
            cancelWriteCommonBCParamTimer();
            isWritingBCCommonParam = false;
            if (writeBCCommonParamCallback != null) {
                if (isForcingGimbalInitial) {
                    isForcingGimbalInitial = false;
                }
                writeBCCommonParamCallback.onSuccess();
            }
        } else if (isReadingBCCommonParam && msgBallcamRpy.seq_info == readBCCommonParamSeq && msgBallcamRpy.len == 2) {
            cancelReadCommonBCParamTimer();
            isReadingBCCommonParam = false;
            // Byte 1 equal to 1 means the gyro is initialised; the polling loop then stops.
            if (msgBallcamRpy.data[1] == 1) { //陀螺仪已经校准
                testLog.onPrint("isGimbalGyroInitialed = true");
                isGimbalGyroInitialed = true;
                if (gimbalGyroInitialedListener != null) {
                    gimbalGyroInitialedListener.onReaded();
                }
            }
        }
    }

    private void cancelGimbalVersionTask() {
        if (gimbalVersionTimer != null) {
            gimbalVersionTimer.cancel();
            gimbalVersionTimer = null;
        }
        if (gimbalVersionTimerTask != null) {
            gimbalVersionTimerTask.cancel();
            gimbalVersionTimerTask = null;
        }
    }

    public void setOnGimbalVersionReadedListenr(OnReadedListener listener) {
        gimbalVersionReadListenr = listener;
    }


    /**
     * Sorts a copy as strings and returns the smallest; null only when all four are still "0", so
     * one read slot out of four makes the result "0".
     */
    public String getGimbalVersion() {
        if (gimbalVersion != null) {
            String[] temp = Arrays.copyOf(gimbalVersion, 4);
            Arrays.sort(temp);
            if (temp[3].equals("0")) { //gimbal版本没获取玩
                return null;
            }
            return temp[0];
        }
        return null;
    }


    private void getGimbalVersionInter(int seq_info, int type) {
        // Command 50 with the component in data[0]; len 1 sends just that byte.
        msg_ballcam_cmd ballcam_cmd = new msg_ballcam_cmd();
        ballcam_cmd.seq_info = seq_info;
        ballcam_cmd.cmd = 50;
        ballcam_cmd.len = 1;
        byte[] data = new byte[8];
        data[0] = (byte) type;
        ballcam_cmd.data = data;
        sendBytesToComm(createMessage(ballcam_cmd));
    }

    /**
     * Sends a lean-back request with fixed speed and acceleration values.
     */
    public void leanBack(int seq, float distance, float height) {
        msg_lean_back lean_back = new msg_lean_back();
        lean_back.distance = distance;
        lean_back.height = height;
        lean_back.wp_speed_cms = 500;
        lean_back.wp_speed_up_cms = 300;
        lean_back.wp_speed_down_cms = 300;
        lean_back.wp_accel_cms = 300;
        lean_back.wp_accel_z_cms = 300;
        lean_back.use_param = 1;
        lean_back.seq = seq;
        testLog.onPrint(lean_back.toString());
        sendBytesToComm(createMessage(lean_back));
    }

    /**
     * Resends the lean-back request once a second until echoed, then calls onSuccess every second
     * until the task-complete bit, which calls onFinish; a lost link calls onFailure.
     */
    public void pullToFar(final float distance, final float height, final OnSendResultListener callback) {
        testLog.onPrint("开始拉远,distance = " + distance + " ,height = " + height);

        isReceivedPullAck = false;
        // Takes a fresh sequence from the shared counter so the copter can tell requests apart.
        final int seq = msg_lean_back.baseSeq++;
        cancelPullToFarTask();

        pullToFarTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (!isConnected() || !isCopterConnected()) {
                    cancelPullToFarTask();
                    callback.onFailure();
                    return;
                }
                if (isReceivedPullAck) {
                    callback.onSuccess();
                    if (isTaskCompleted()) {
                        testLog.onPrint("拉远完成");
                        cancelPullToFarTask();
                        callback.onFinish();
                    }
                } else {
                    leanBack(seq, distance, height);
                }

            }
        };
        pullToFarTimer = new Timer();
        pullToFarTimer.schedule(pullToFarTimerTask, 0, 1000);
    }

    private void cancelPullToFarTask() {
        if (pullToFarTimer != null) {
            pullToFarTimer.cancel();
            pullToFarTimer = null;
        }
        if (pullToFarTimerTask != null) {
            pullToFarTimerTask.cancel();
            pullToFarTimerTask = null;
        }
    }

    /**
     * Sends a LOITER_TURNS item once a second until the copter is in AUTO, reports onSuccess, then
     * reports onFinish when it reaches LOITER.
     */
    public void circleRecord(final int roundCount, final int radius, final float latitude, final float longitude, final OnSendResultListener callback) {
        testLog.onPrint("开始环绕");

        cancelCircleTask();
        msg_mission_item msgMissionItem = new msg_mission_item();
        msgMissionItem.target_system = CURRENT_SYSID;
        msgMissionItem.target_component = EHANGCOPTER_COMPONENT_ID;
        msgMissionItem.command = (short) GhostCmd.LOITER_TURNS.getValue();
        msgMissionItem.current = 5;
        msgMissionItem.autocontinue = 0;
        msgMissionItem.frame = GhostFrame.GLOBAL_RELATIVE_ALT.getValue();
        msgMissionItem.x = latitude;
        msgMissionItem.y = longitude;
        msgMissionItem.z = alt;
        msgMissionItem.param1 = roundCount;
        msgMissionItem.param2 = 0;
        msgMissionItem.param3 = radius;
        msgMissionItem.param4 = 0;
        msgMissionItem.seq = 0;
        isCircling = false;
        testLog.onPrint(msgMissionItem.toString());
        final byte[] packet = createMessage(msgMissionItem);

        circleTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (!isConnected() || !isCopterConnected()) {
                    isCircling = false;
                    cancelCircleTask();
                    callback.onFailure();
                    return;
                }
                if (!isCircling) {
                    if (mode != FlightMode.AUTO) {
                        sendBytesToComm(packet);
                    } else {
                        isCircling = true;
                        testLog.onPrint("正在环绕");
                        callback.onSuccess();
                    }
                } else if (mode == FlightMode.LOITER) {
                    testLog.onPrint("环绕完成");
                    cancelCircleTask();
                    isCircling = false;
                    callback.onFinish();
                }
            }
        };
        circleTimer = new Timer();
        circleTimer.schedule(circleTimerTask, 0, 1000);
    }

    private void cancelCircleTask() {
        if (circleTimer != null) {
            circleTimer.cancel();
            circleTimer = null;
        }
        if (circleTimerTask != null) {
            circleTimerTask.cancel();
            circleTimerTask = null;
        }
    }

    /**
     * Stops both helpers and requests LOITER.
     */
    public void cancelOneKeySelfRecord() {
        cancelCircleTask();
        cancelPullToFarTask();

        this.setMode(FlightMode.LOITER, false);
    }

    public void setOnChangedGpsMode(OnChangedGpsModeListener listener) {
        this.onChangedGpsModeListener = listener;
    }

    private boolean checkIsGhostBalance(int value) {
        // Splits the low 16 bits into four nibbles: 0x1234 gives 4, 3, 2, 1, a spread of 3, so
        // balanced; 0x0F00 gives a spread of 15, so not.
        byte[] ints = new byte[4];
        for (int i = 0; i < ints.length; ++i) {
            ints[i] = (byte)((value >> (i * 4)) & 15);
        }
        Arrays.sort(ints); //正序
        // Balanced when the spread between the largest and smallest of the four nibbles is at
        // most 6.
        return ints[ints.length - 1] - ints[0] <= 6;
    }

    private void checkNotBalanceError(float roll, float pitch, int value) {
        // Only level samples, within 5 degrees in roll and pitch, are checked; the sixth failure
        // in a row and each one after raise notBalance.
        if ((Math.abs(roll) < 5F) && (Math.abs(pitch) < 5F)) {
            if (!checkIsGhostBalance(value)) {
                ++notBalanceCount;
                if (notBalanceCount > 5 && dataReceiveEvent != null) {
                    dataReceiveEvent.onError(EhError.notBalance);
                }
            } else {
                notBalanceCount = 0;
            }
        }
    }

    /**
     * Firmware 12548 or later resends the start command with param5 2 every 300 ms up to 30 times
     * until status text reports a step; older firmware gets one command with param5 1.
     */
    public void beginCalAcc(final OnCalcAccStepListener step) {
        isCalcAccing = true;
        calcAccStepListener = step;
        calcAccStep = CalcAccStep.reserve;
        Log.d("CopterClient", "beginCalAcc");
        Float version = getCachedCopterParam(CopterParams.FIRMWARE_VERSION);
        if (version != null && version >= 12548.0F) {
            Log.d("CopterClient", "新校准方式");
            cancelCalcAcc();
            calcAccCountOut = 30;
            calAccTimer = new Timer();
            calAccTimerTask = new TimerTask() {
                @Override
                public void run() {
                    if (calcAccCountOut-- > 0) {
                        doCommand(GhostCmd.PREFLIGHT_CALIBRATION, 0, 0, 0, 0, 2, 0, 0);
                    } else {
                        cancelCalcAcc();
                        isCalcAccing = false;
                        Log.d("CopterClient", "CalcAccStep timeout");
                        if (calcAccStep != CalcAccStep.timeout) {
                            calcAccStep = CalcAccStep.timeout;
                            step.onStep(calcAccStep);
                        }
                    }
                }
            };
            calAccTimer.schedule(calAccTimerTask, 0, 300);
        } else {
            doCommand(GhostCmd.PREFLIGHT_CALIBRATION, 0, 0, 0, 0, 1, 0, 0);
        }
    }

    /**
     * Confirms a step by sending its ordinal; on firmware 12548 or later it is resent every second
     * up to 10 times, then times out.
     */
    public void doCalacc(final CalcAccStep step) {
        Float version = getCachedCopterParam(CopterParams.FIRMWARE_VERSION);
        if (version != null && version >= 12548.0F) {
            Log.d("CopterClient", "新校准方式");
            cancelCalcAcc();
            calcAccCountOut = 10;
            calAccTimer = new Timer();
            calAccTimerTask = new TimerTask() {
                @Override
                public void run() {
                    if (calcAccCountOut-- > 0) {
                        sendCalAccCommandToCopter(step);
                    } else {
                        cancelCalcAcc();
                        Log.d("CopterClient", "CalcAccStep timeout");
                        isCalcAccing = false;
                        if (calcAccStep != CalcAccStep.timeout) {
                            calcAccStep = CalcAccStep.timeout;
                            calcAccStepListener.onStep(calcAccStep);
                        }
                    }
                }
            };
            calAccTimer.schedule(calAccTimerTask, 0, 1000);
        } else {
            sendCalAccCommandToCopter(step);
        }
    }

    private void sendCalAccCommandToCopter(CalcAccStep step) {
        // Sent as a command ack with command 1 and the step ordinal as result, so front is 1 and
        // back 6.
        msg_command_ack req = new msg_command_ack();
        req.command = 1;
        req.result = step.ordinal();
        Log.d("CopterClient", "doCalacc: " + step.ordinal());
        sendBytesToComm(createMessage(req));
    }

    public void cancelCalcAcc() {
        if (calAccTimer != null) {
            calAccTimer.cancel();
            calAccTimer = null;
        }
        if (calAccTimerTask != null) {
            calAccTimerTask.cancel();
            calAccTimerTask = null;
        }
    }

    /**
     * Maps PRODUCT_SERIES 2, 4, 8 and 16 to models; any other value or a missing entry gives
     * GHOST2_0.
     */
    public CopterType getCopterType() {
        CopterType type = CopterType.GHOST2_0;
        if (readParamMap != null && readParamMap.containsKey(CopterParams.PRODUCT_SERIES)) {
            switch (readParamMap.get(CopterParams.PRODUCT_SERIES).intValue()) {
                case 2:
                    type = CopterType.SKYWAY2_0;
                    break;
                case 4:
                    type = CopterType.BAT2_0;
                    break;
                case 8:
                    type = CopterType.STG;
                    break;
                case 16:
                    type = CopterType.BAT1_0;
                    break;
                default:
                    type = CopterType.GHOST2_0;
                    break;
            }
        }

        return type;
    }

    /**
     * Matches calibration text to steps; each step is reported once and cancels the resend timer,
     * success clears the calibration need, and success or failure ends calibration.
     */
    private void checkAccStep(String str) {
        if (isCalcAccing) {
            Log.d("CopterClient", "checkAccStep");
            if (calcAccStepListener != null) {
                if (str.contains("Place vehicle level and press any key")) {
                    Log.d("CopterClient", "Place vehicle level and press any key");
                    if (calcAccStep != CalcAccStep.front) {
                        cancelCalcAcc();
                        calcAccStep = CalcAccStep.front;
                        calcAccStepListener.onStep(calcAccStep);
                    }
                } else if (str.contains("vehicle on its LEFT side")) {
                    Log.d("CopterClient", "vehicle on its LEFT side");
                    if (calcAccStep != CalcAccStep.left) {
                        cancelCalcAcc();
                        calcAccStep = CalcAccStep.left;
                        calcAccStepListener.onStep(calcAccStep);
                    }
                } else if (str.contains("vehicle on its RIGHT side")) {
                    Log.d("CopterClient", "vehicle on its RIGHT side");
                    if (calcAccStep != CalcAccStep.right) {
                        cancelCalcAcc();
                        calcAccStep = CalcAccStep.right;
                        calcAccStepListener.onStep(calcAccStep);
                    }
                } else if (str.contains("vehicle nose DOWN")) {
                    Log.d("CopterClient", "vehicle nose DOWN");
                    if (calcAccStep != CalcAccStep.down) {
                        cancelCalcAcc();
                        calcAccStep = CalcAccStep.down;
                        calcAccStepListener.onStep(calcAccStep);
                    }
                } else if (str.contains("vehicle nose UP")) {
                    Log.d("CopterClient", "vehicle nose UP");
                    if (calcAccStep != CalcAccStep.up) {
                        cancelCalcAcc();
                        calcAccStep = CalcAccStep.up;
                        calcAccStepListener.onStep(calcAccStep);
                    }
                } else if (str.contains("vehicle on its BACK")) {
                    Log.d("CopterClient", "vehicle on its BACK");
                    if (calcAccStep != CalcAccStep.back) {
                        cancelCalcAcc();
                        calcAccStep = CalcAccStep.back;
                        calcAccStepListener.onStep(calcAccStep);
                    }
                } else if (str.contains("Calibration successful")) {
                    Log.d("CopterClient", "Calibration successful");
                    if (calcAccStep != CalcAccStep.success) {
                        cancelCalcAcc();
                        calcAccStep = CalcAccStep.success;
                        calcAccStepListener.onStep(calcAccStep);
                    }
                    isNeedAccCalibration = false;
                    isCalcAccing = false;
                } else if (str.contains("Calibration FAILED")) {
                    Log.d("CopterClient", "Calibration FAILED");
                    if (calcAccStep != CalcAccStep.failure) {
                        cancelCalcAcc();
                        calcAccStep = CalcAccStep.failure;
                        calcAccStepListener.onStep(calcAccStep);
                    }
                    isCalcAccing = false;
                }
            }
        }
    }

    /**
     * 取消定时器
     */
    private void cancelSendPacketTimer() {
        // Stops the landing-gear resend.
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
        // Retracting is refused below 10 of altitude; otherwise the command is sent 20 times, 300
        // ms apart.
        if (alt < 10 && !open)
            return;
        cancelSendPacketTimer();
        sendPacketTimerTask = new TimerTask() {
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

    private void landgear_cmd(int period, int cmd) {
        msg_landgear_cmd landgear_cmd = new msg_landgear_cmd();

        landgear_cmd.period = (short) period;
        landgear_cmd.cmd = cmd;
        testLog.onPrint(landgear_cmd.toString());
        sendBytesToComm(createMessage(landgear_cmd));
    }

    private byte[] createMessage(GhostMessage msg) {
        // Frame layout: start byte, payload length, sequence, 0xFF, sender component, type,
        // payload, then two checksum bytes, so the frame is messageLength + 8 long.
        byte packet[] = new byte[msg.messageLength + 6 + 2];
        packet[0] = Ghost_STX;
        packet[1] = (byte) msg.messageLength;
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
                packet[offset + 4] = ((byte) ((msg_heartbeat) msg).type.getValue());
                packet[offset + 5] = ((byte) ((msg_heartbeat) msg).autopilot.getValue());
                packet[offset + 8] = (byte) ((msg_heartbeat) msg).Ghost_version;
                break;
            case 66:
                packet[offset + 0] = (byte) (((msg_request_data_stream) msg).req_message_rate.getValue() & 0xFF);
                packet[offset + 1] = (byte) (((msg_request_data_stream) msg).req_message_rate.getValue() >> 8);
                packet[offset + 2] = (byte) (((msg_request_data_stream) msg).target_system);
                packet[offset + 3] = (byte) (((msg_request_data_stream) msg).target_component);
                packet[offset + 4] = (byte) (((msg_request_data_stream) msg).req_stream_id.getValue());
                packet[offset + 5] = (byte) (((msg_request_data_stream) msg).start_stop);
                break;
            case 200://摇杆信息
                msg_mobile_control msgMobileControl = (msg_mobile_control) msg;
                // Returns null so sendString drops the frame.
                if (msgMobileControl.chan3_raw == 0 || msgMobileControl.chan5_raw == 0 || msgMobileControl.chan8_raw == 0)
                    return null;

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
                System.arraycopy(((msg_ballcam_cmd) msg).data, 0, packet, offset + 3, packet[8]);
                break;
            case 183://相机信息
                SendedCameraPacket sendedCameraPacket = (SendedCameraPacket) msg;
                testLog.onPrint(sendedCameraPacket.toString());
                sendedCameraPacket.setPacketContent(packet);
                break;
            case 39: //航点信息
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
                System.arraycopy(((msg_seats_info) msg).seats, 0, packet, offset + 0, 32);
                packet[offset + 32] = (byte) ((msg_seats_info) msg).filled_seats;
                break;

            case 175://返航信息
                byte[] rally_point = Global.int32ToBytes(((msg_rally_point) msg).lat);
                System.arraycopy(rally_point, 0, packet, offset + 0, 4);
                rally_point = Global.int32ToBytes(((msg_rally_point) msg).lng);
                System.arraycopy(rally_point, 0, packet, offset + 4, 4);
                packet[offset + 4 * 2] = 0x00;
                packet[offset + 4 * 2 + 1] = 0x00;
                packet[offset + 4 * 2 + 2] = 0x00;
                packet[offset + 4 * 2 + 3] = 0x00;
                packet[offset + 4 * 2 + 4] = 0x00;
                packet[offset + 4 * 2 + 5] = 0x00;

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
            default:
                break;
        }
        // Checksum covers bytes 1 to the payload end, then folds in the table byte for the type;
        // stored low byte first.
        int CRCValue = crc_calculate(packet);
        int checksum = crc_accumulate(GHOST_MESSAGE_CRCS[msg.messageType], CRCValue);
        packet[packet.length - 2] = (byte) (checksum & 0xff);
        packet[packet.length - 1] = (byte) (checksum >> 8);
        return packet;
    }

    protected static MAV_TYPE get_MAV_TYPE(int mav_type) {
        for (MAV_TYPE item : MAV_TYPE.values()) {
            if (item.getValue() == mav_type)
                return item;
        }
        return null;
    }

    protected static MAV_AUTOPILOT get_MAV_AUTOPILOT(int mav_autopilot) {
        for (MAV_AUTOPILOT item : MAV_AUTOPILOT.values()) {
            if (item.getValue() == mav_autopilot)
                return item;
        }
        return null;
    }

    /**
     * Fix types 0 and 1 both mean not located; unknown values give the no-GPS text.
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

    // 跳过起始字节与末尾两个校验字节
    public static int crc_calculate(byte[] pBuffer) {
        // Runs the X.25 accumulate step used by MAVLink over the frame.
        int crcTmp;
        crcTmp = X25_INIT_CRC;
        for (int i = 1; i < pBuffer.length - 2; i++) {
            crcTmp = crc_accumulate(pBuffer[i], crcTmp);
        }
        return crcTmp;
    }

    public static int crc_accumulate(byte b, int crc) {
        // Keeps the result within 16 bits when given a 16-bit crc.
        byte ch = (byte) (b ^ (byte) (crc & 0x00ff));
        ch = (byte) (ch ^ (ch << 4));
        return (crc >> 8) ^ ((ch & 0xff) << 8) ^ ((ch & 0xff) << 3) ^ ((ch & 0xff) >> 4);
    }

    /**
     * Null for an unknown command.
     */
    protected static GhostCmd get_WP_CMD(int wp_cmd) {
        for (GhostCmd item : GhostCmd.values()) {
            if (item.getValue() == wp_cmd)
                return item;
        }
        return null;
    }

    /**
     * 根据枚举得到模式
     *
     * @param modein 模式枚举
     * @return string string
     */
    public static String GetModeStr(FlightMode modein) {
        String msg = "";
        switch (modein) {


            case NORMAL:
                msg = "";
                break;
            case ACRO:
                msg = "";
                break;
            case ALT_HOLD:
                msg = "";
                break;
            case AUTO:
                msg = "";
                break;
            case GUIDED:
                msg = "";
                break;
            case LOITER:
                msg = "";
                break;
            case RTL:
                msg = "";
                break;
            case CIRCLE:
                msg = "";
                break;
            case POSITION:
                msg = "";
                break;
            case LAND:
                msg = "";
                break;
            case OF_LOITER:
                msg = "";
                break;
            case TOY:
                msg = "";
                break;


            default:
                msg = "";
                break;
        }
        return msg;
    }

    /**
     * Gets ac2modes.
     *
     * @param flightmode the flightmode
     * @return the ac2modes
     */
    public static FlightMode get_ac2modes(int flightmode) {
        // Null for an unknown mode number.
        for (FlightMode flightMode : FlightMode.values()) {
            if (flightMode.getValue() == flightmode)
                return flightMode;
        }
        return null;

    }

    /**
     * 解析坐标系
     *
     * @param coordinate 坐标系枚举值
     * @return the matching frame, or null
     */
    protected static GhostFrame get_MAV_FRAME(int coordinate) {
        // Null for an unknown frame number.
        for (GhostFrame mavFrame : GhostFrame.values()) {
            if (mavFrame.getValue() == coordinate)
                return mavFrame;
        }
        return null;

    }


    /**
     * Pauses status polling and reads seven ball camera parameters in order, once a gimbal version
     * is known.
     */
    private void initBallcamParams() {
        testLog.onPrint("");
        pauseGetCameraStatus = true;
        alreadyInitBallcamParams = true;
        needReadBallcamParams = Arrays.asList(new PhotoQuality(), new PhotoResolution(), new SetISO(), new VideoQuality(), new VideoResolution(), new BallCamVersion(), new SdCardCapacity());
        if (getGimbalVersion() != null) {
            indexOfReadBallcamParam = 0;
            readNextBallcamParam();
        }
    }

    /**
     * Defaults shown before the camera answers; reads and writes replace entries.
     */
    private void setBallcamDefaultParams() {
        Map<BallCamParam, BallCamParamTransfer> params = new HashMap<BallCamParam, BallCamParamTransfer>(5);
        params.put(BallCamParam.PhotoQuality, new PhotoQuality(PhotoQuality.Value.high));
        params.put(BallCamParam.PhotoResolution, new PhotoResolution(PhotoResolution.Value.R12M));
        params.put(BallCamParam.SetISO, new SetISO(SetISO.Value.ISO_100));
        params.put(BallCamParam.VideoQuality, new VideoQuality(VideoQuality.Value.high));
        params.put(BallCamParam.VideoResolution, new VideoResolution(VideoResolution.Value.Q4K2KP24));
        params.put(BallCamParam.BallcamVersion, new BallCamVersion());
        params.put(BallCamParam.SdCardCapacity, new SdCardCapacity());
        ballcamParams = params;
    }

    private void cancelReadBallcamParamTimer() {
        if (readBallCamParamTimer != null) {
            readBallCamParamTimer.cancel();
            readBallCamParamTimer = null;
        }

        if (readBallCamParamTimerTask != null) {
            readBallCamParamTimerTask.cancel();
            readBallCamParamTimerTask = null;
        }
    }

    /**
     * Reads the current parameter, resending every 200 ms up to 10 times and then skipping it;
     * after the last one stops status polling on heartbeat cameras and sets the clock or checks
     * the gyro.
     */
    private void readNextBallcamParam() {

        isReadBallParamParam = true;
        cancelReadBallcamParamTimer();
        if (indexOfReadBallcamParam < needReadBallcamParams.size()) {
            final msg_ballcam_cmd cmd = needReadBallcamParams.get(indexOfReadBallcamParam).createReadPacket(ballcamSeq);
            testLog.onPrint("" + needReadBallcamParams.get(indexOfReadBallcamParam).getRelativeEnum());
            final byte[] data = createMessage(cmd);
            readBallCamParamTimer = new Timer();
            readBallCamParamTimerTask = new TimerTask() {
                private int count = 10;

                @Override
                public void run() {

                    // resend the read request up to 10 times, then skip to the next parameter
                    if (count-- > 0) {
                        testLog.onPrint("" + cmd.toString());
                        sendString(data);
                    } else {
                        indexOfReadBallcamParam++;
                        ballcamSeq++;
                        isReadBallParamParam = false;
                        readNextBallcamParam();
                    }
                }
            };

            readBallCamParamTimer.schedule(readBallCamParamTimerTask, 0, 200);
        } else {
            isReadBallParamParam = false;
            testLog.onPrint("所有球机参数都获取完成");
            if (isSupportHeartbeat()) {
                ThreadHelper.removeScheduledThread(getBallcamStatusFuture);
            }


            // Versions above 1.8 set the camera clock first.
            if (((BallCamVersion) getBallcamParam(BallCamParam.BallcamVersion)).getValue() > 1.8f)
                startSetTimeTask();
            else
                startGetGimbalGyroInitialStatus();

        }

    }

    /**
     * Runs three rounds of set then get, 2 seconds each; a matching get reply sets alreadySetTime
     * and starts the gyro check itself.
     */
    private void startSetTimeTask() {
        setTimeCountOut = 4;
        alreadySetTime = false;
        new Thread(new Runnable() {
            public void run() {
                while (!alreadySetTime && --setTimeCountOut > 0) {
                    try {
                        setTime(null);
                        Thread.sleep(1000);
                        getTime(null);
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (!alreadySetTime) {
                    alreadySetTime = true;
                    startGetGimbalGyroInitialStatus();
                }

            }
        }).start();
    }


    /**
     * Gets ballcam param.
     *
     * @param ballCamParam the ball cam param
     * @return the ballcam param
     */
    public BallCamParamTransfer getBallcamParam(BallCamParam ballCamParam) {
        return ballcamParams.get(ballCamParam);
    }

    /**
     * Is ballcam initialed.
     *
     * @return the boolean
     */
    public boolean isBallcamInitialed() {
        return isBallcamInitialed;
    }


    /**
     * Drops empty replies; 0xC1 at byte 1 is a heartbeat once initialised. Other replies must
     * carry the current ballcamSeq, and parameter replies go to the pending read or write.
     */
    private void dealBallcamParamReadResult(ballcam_trans_rpy_t ballcam_trans_rpy) {
        testLog.onPrint(ballcam_trans_rpy.toString());
        if (ballcam_trans_rpy.len == 0 || ballcam_trans_rpy.id == 0)
            return;
        if (ballcam_trans_rpy.data[1] == (byte) 0xC1 && isBallcamInitialed) {
            parseBallcamHeartbeat(ballcam_trans_rpy);
            return;
        }

        if (ballcam_trans_rpy.data[1] == (byte) 0xC1 || ballcam_trans_rpy.seq != ballcamSeq) {
            return;
        }
        if (ballcam_trans_rpy.data[0] == (byte) 0x90 || ballcam_trans_rpy.data[1] == 0x22) {
            testLog.onPrint("dealBallcamParamReadResult 1");
            if (isReadBallParamParam) {
                isReadBallParamParam = false;
                testLog.onPrint("dealBallcamParamReadResult 2");

                dealReadBallCamParamResult(ballcam_trans_rpy);
            } else if (isWritingBallParam) {
                isWritingBallParam = false;
                testLog.onPrint("dealBallcamParamReadResult 3");
                dealWriteBallCamParamResult();

            }
        }
        if (isPerformingBallCamCommand) {
            isPerformingBallCamCommand = false;
            testLog.onPrint("dealBallcamParamReadResult 4");
            dealBallCamCommand(ballcam_trans_rpy);
        }
    }

    /**
     * Stores the value; a version below 2 or SdCardCapacity ends the read, and adding 10 puts the
     * index past the list so late replies are ignored.
     */
    private void dealReadBallCamParamResult(ballcam_trans_rpy_t ballcam_trans_rpy) {
        cancelReadBallcamParamTimer();
        if (indexOfReadBallcamParam < needReadBallcamParams.size()) {
            BallCamParamTransfer newTransfer = needReadBallcamParams.get(indexOfReadBallcamParam);
            newTransfer.parsePacket(ballcam_trans_rpy);
            testLog.onPrint("保存到参数列表" + newTransfer.getValue());
            ballcamParams.put(newTransfer.getRelativeEnum(), newTransfer);

            if (ballCamVersionReadedListener != null && (
                    (newTransfer.getRelativeEnum() == BallCamParam.BallcamVersion && ((BallCamVersion) newTransfer).getValue() < 2)


                            || newTransfer.getRelativeEnum() == BallCamParam.SdCardCapacity)) {
                ballCamVersionReadedListener.onReaded();
                testLog.onPrint("所有球机参数都获取完成");


                indexOfReadBallcamParam += 10;
                if (isSupportHeartbeat()) {
                    ThreadHelper.removeScheduledThread(getBallcamStatusFuture);
                }
                if (((BallCamVersion) getBallcamParam(BallCamParam.BallcamVersion)).getValue() > 1.8f)
                    startSetTimeTask();
                else
                    startGetGimbalGyroInitialStatus();

            } else {
                indexOfReadBallcamParam += 1;
                ballcamSeq += 1;
                readNextBallcamParam();
            }
        }
    }

    /**
     * Stops the resend, then acts on byte 1: SD capacity, success for format or heartbeat, a
     * version text, or a photo or video result.
     */
    private void dealBallCamCommand(final ballcam_trans_rpy_t ballcam_trans_rpy) {

        if (commonBallcamScheduledFuture != null) {
            ThreadHelper.removeScheduledThread(commonBallcamScheduledFuture);
            commonBallcamScheduledFuture = null;
        }
        if (ballcam_trans_rpy.data[1] == 0x22) {

            testLog.onPrint("dealBallCamCommand 1");
            // Big-endian 64-bit totals, stored as "current/total".
            long totalCap = Global.bytesToInt64H2L(ballcam_trans_rpy.data, 5);
            long currentCap = Global.bytesToInt64H2L(ballcam_trans_rpy.data, 13);
            SdCardCapacity sdCardCapacity = new SdCardCapacity();
            sdCardCapacity.value = currentCap + "/" + totalCap;
            ballcamParams.put(BallCamParam.SdCardCapacity, sdCardCapacity);
            if (cameraListener != null) cameraListener.onProgress(currentCap, totalCap);
        } else if (ballcam_trans_rpy.data[1] == (byte) 0xC4 || ballcam_trans_rpy.data[1] == 0x07) {
            testLog.onPrint("dealBallCamCommand 2");
            if (cameraListener != null) cameraListener.onSuccess();
        } else if (ballcam_trans_rpy.data[1] == 0x23) {
            testLog.onPrint("dealBallCamCommand 4");
            String version = "" + (char) ballcam_trans_rpy.data[4] + (char) ballcam_trans_rpy.data[5] + "." + (char) ballcam_trans_rpy.data[6] + (char) ballcam_trans_rpy.data[7];
            BallCamVersion ballCamVersion = new BallCamVersion();
            // Four ASCII characters form "ab.cd"; any non-numeric character throws
            // NumberFormatException.
            ballCamVersion.value = Float.valueOf(version);
            ballcamParams.put(BallCamParam.BallcamVersion, ballCamVersion);
            if (cameraListener != null) cameraListener.onSuccess();
        } else if (ballcam_trans_rpy.data[1] == 0x01 || ballcam_trans_rpy.data[1] == 0x02 || ballcam_trans_rpy.data[1] == 0x0B || ballcam_trans_rpy.data[1] == (byte) 0xC2) {
            testLog.onPrint("dealBallCamCommand 3");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Byte 3 equal to 0 means success; start and stop video wait 1.2 seconds
                    // before reporting.
                    if (ballcam_trans_rpy.data[3] == 0 || ballcam_trans_rpy.data[1] == (byte) 0xC2) {
                        if (ballcam_trans_rpy.data[1] == 0x01 || ballcam_trans_rpy.data[1] == 0x02) {
                            try {
                                Thread.sleep(1200);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        sendHandlerMessage(26);
                    } else {
                        sendHandlerMessage(27);
                    }
                    isRequestingStartVideo = false;
                    isRequestingStopVideo = false;
                }
            }).start();

        }
    }

    /**
     * Stores the written value and posts message 24, which reports success.
     */
    private void dealWriteBallCamParamResult() {
        testLog.onPrint("");

        cancelBallcamWriteTimer();
        if (currentBallCamParamTransfer != null) {
            ballcamParams.put(currentBallCamParamTransfer.getRelativeEnum(), currentBallCamParamTransfer);
        }
        sendHandlerMessage(24);
    }


    /**
     * Gets ballcam sd card capacity.
     *
     * @param interfaceListener the interface listener
     */
    public void getBallcamSdCardCapacity(OnWriteListener interfaceListener) {
        // Sends the SD capacity read payload through the common command path.
        performCommonBallcamCommand(new SdCardCapacity().createReadPacket(0).data, interfaceListener);
    }

    /**
     * Format ballcam sd card.
     *
     * @param interfaceListener the interface listener
     */
    public void formatBallcamSdCard(OnWriteListener interfaceListener) {
        performCommonBallcamCommand(new byte[]{(byte) 0xC1, 0x07, 0x07, (byte) 0xFF}, interfaceListener);
    }

    /**
     * Gets ball cam version async.
     *
     * @param interfaceListener the interface listener
     */
    public void getBallCamVersionAsync(OnWriteListener interfaceListener) {
        performCommonBallcamCommand(new byte[]{(byte) 0xC1, 0x23, 0x23, (byte) 0xFF}, interfaceListener);
    }

    /**
     * Needs an initialised camera; sends command 82 with the payload every 300 ms up to 20 times;
     * a reply or the timeout, which posts message 32, ends it.
     */
    private void performCommonBallcamCommand(byte[] data, final OnWriteListener interfaceListener) {
        if (!isBallcamInitialed) {
            if (interfaceListener != null) interfaceListener.onFailure();
        } else {
            this.cameraListener = interfaceListener;
            commonBallcamCommandCountOut = 20;
            isPerformingBallCamCommand = true;
            final msg_ballcam_cmd ballcam_cmd = new msg_ballcam_cmd();
            ballcam_cmd.seq_info = ++ballcamSeq;
            ballcam_cmd.cmd = 82;
            ballcam_cmd.data = data;
            ballcam_cmd.len = ballcam_cmd.data.length;
            final byte[] msg = createMessage(ballcam_cmd);
            if (commonBallcamScheduledFuture != null) {
                ThreadHelper.removeScheduledThread(commonBallcamScheduledFuture);
                commonBallcamScheduledFuture = null;
            }
            commonBallcamScheduledFuture = ThreadHelper.addScheduledThread(new Runnable() {
                public void run() {
                    // resend until a reply arrives or the retry count runs out
                    if (commonBallcamCommandCountOut-- > 0) {
                        sendString(msg);
                    } else {
                        testLog.onPrint("removeScheduledThread commonBallcamScheduledFuture");
                        isPerformingBallCamCommand = false;
                        isRequestingStartVideo = false;
                        isRequestingStopVideo = false;
                        ThreadHelper.removeScheduledThread(commonBallcamScheduledFuture);
                        sendHandlerMessage(32);
                    }

                }
            }, 0, 300, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Sets on sd card status changed listener.
     *
     * @param sdCardStatusChangedListener the sd card status changed listener
     */
    public void setOnSdCardStatusChangedListener(OnSdcardStatusChangedListener sdCardStatusChangedListener) {
        this.sdCardStatusChangedListener = sdCardStatusChangedListener;
    }

    /**
     * 两个坐标之间的距离(单位m)
     *
     * @param pos1lat the pos 1 lat
     * @param pos1lng the pos 1 lng
     * @param pos2lat the pos 2 lat
     * @param pos2lng the pos 2 lng
     * @return the double
     */
    public static double CalcDistance(double pos1lat, double pos1lng, double pos2lat, double pos2lng) {
        // Flat approximation: latitude and longitude differences become metres with a radius from
        // equatorial at 0 to polar at 90 degrees, longitude scaled by cos(latitude); 0.001 degree
        // north at the equator gives about 111.3 m.
        double a, b;
        double A_Ec, A_Ed;
        double A_RadLo, A_RadLa;
        double B_RadLo, B_RadLa;
        double dLo, dLa;
        double dDis;

        double dJiao;
        double dJiaoOut;

        A_Ec = Rj + (Rc - Rj) * (90 - pos1lat) / 90;
        A_RadLo = Math.PI * pos1lng / 180;
        A_RadLa = Math.PI * pos1lat / 180;
        A_Ed = A_Ec * Math.cos(A_RadLa);

        B_RadLo = Math.PI * pos2lng / 180;
        B_RadLa = Math.PI * pos2lat / 180;

        a = (B_RadLo - A_RadLo) * A_Ed;
        b = (B_RadLa - A_RadLa) * A_Ec;
        dDis = Math.sqrt(a * a + b * b);

        dJiao = Math.atan(Math.abs(a / b)) * 180 / Math.PI;

        dLo = pos2lng - pos1lng;
        dLa = pos2lat - pos1lat;

        if (dLo > 0 && dLa <= 0) {
            dJiaoOut = dJiao;
            dJiaoOut = (90 - dJiao) + 90;
        } else if (dLo <= 0 && dLa < 0) {
            dJiaoOut = dJiao;
            dJiaoOut = dJiaoOut + 180;
        } else if (dLo < 0 && dLa >= 0) {
            dJiaoOut = dJiao;
            dJiaoOut = (90 - dJiaoOut) + 270;
        } else
            dJiaoOut = dJiao;

        return dDis;
    }

    /**
     * 从一个坐标指向另一个坐标与正北方向的夹角
     *
     * @param pos1lat the pos 1 lat
     * @param pos1lng the pos 1 lng
     * @param pos2lat the pos 2 lat
     * @param pos2lng the pos 2 lng
     * @return the double
     */
    public static double CalcAngle(double pos1lat, double pos1lng, double pos2lat, double pos2lng) {
        // Bearing in degrees clockwise from north: due east gives 90, due south 180, due west 270;
        // identical points give 0/0 and so NaN.
        double a, b;
        double A_Ec, A_Ed;
        double A_RadLo, A_RadLa;
        double B_RadLo, B_RadLa;
        double dLo, dLa;

        double dJiao;
        double dJiaoOut;

        A_Ec = Rj + (Rc - Rj) * (90 - pos1lat) / 90;
        A_RadLo = Math.PI * pos1lng / 180;
        A_RadLa = Math.PI * pos1lat / 180;
        A_Ed = A_Ec * Math.cos(A_RadLa);

        B_RadLo = Math.PI * pos2lng / 180;
        B_RadLa = Math.PI * pos2lat / 180;

        a = (B_RadLo - A_RadLo) * A_Ed;
        b = (B_RadLa - A_RadLa) * A_Ec;

        dJiao = Math.atan(Math.abs(a / b)) * 180 / Math.PI;

        dLo = pos2lng - pos1lng;
        dLa = pos2lat - pos1lat;

        if (dLo > 0 && dLa <= 0) {
            dJiaoOut = dJiao;
            dJiaoOut = 180 - dJiaoOut;
        } else if (dLo <= 0 && dLa < 0) {
            dJiaoOut = dJiao;
            dJiaoOut = dJiaoOut + 180;
        } else if (dLo < 0 && dLa >= 0) {
            dJiaoOut = dJiao;
            dJiaoOut = (90 - dJiaoOut) + 270;
        } else
            dJiaoOut = dJiao;

        return dJiaoOut;
    }

    /**
     * 从一个坐标指向另一个坐标与正北方向的夹角(弧度)
     */
    public static double CalcAngleD(double pos1lat, double pos1lng, double pos2lat, double pos2lng) {
        // Same as CalcAngle but in radians, 0 to 2π.
        double a, b;
        double A_Ec, A_Ed;
        double A_RadLo, A_RadLa;
        double B_RadLo, B_RadLa;
        double dLo, dLa;

        double dJiao;
        double dJiaoOut;

        A_Ec = Rj + (Rc - Rj) * (90 - pos1lat) / 90;
        A_RadLo = Math.PI * pos1lng / 180;
        A_RadLa = Math.PI * pos1lat / 180;
        A_Ed = A_Ec * Math.cos(A_RadLa);

        B_RadLo = Math.PI * pos2lng / 180;
        B_RadLa = Math.PI * pos2lat / 180;

        a = (B_RadLo - A_RadLo) * A_Ed;
        b = (B_RadLa - A_RadLa) * A_Ec;

        dJiao = Math.atan(Math.abs(a / b));

        dLo = pos2lng - pos1lng;
        dLa = pos2lat - pos1lat;

        if (dLo > 0 && dLa <= 0) {
            dJiaoOut = dJiao;
            dJiaoOut = Math.PI - dJiaoOut;
        } else if (dLo <= 0 && dLa < 0) {
            dJiaoOut = dJiao;
            dJiaoOut = dJiaoOut + Math.PI;
        } else if (dLo < 0 && dLa >= 0) {
            dJiaoOut = dJiao;
            dJiaoOut = (2 * Math.PI - dJiaoOut);
        } else
            dJiaoOut = dJiao;

        return dJiaoOut;
    }

	private void parseBallcamHeartbeat(ballcam_trans_rpy_t msg_ballcam_rpy) {
		// Marks the camera alive so the watchdog holds off its keepalive.
		lastBallCamHeartbeatTime = System.currentTimeMillis();

		// SD卡状态，1 为有卡
		{
			// Only a change of SD card presence is reported.
			ballCamStatus.hasSdCard =  msg_ballcam_rpy.data[4] == 1;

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

		// Recording time as a big-endian 32-bit value from bytes 9 to 12.
		ballCamStatus.recordTime =  ((msg_ballcam_rpy.data[9] & 0xFF) << 24) | ((msg_ballcam_rpy.data[10] & 0xFF) << 16)
                | ((msg_ballcam_rpy.data[11] & 0xFF) << 8) | (msg_ballcam_rpy.data[12] & 0xFF);

		testLog.onPrint(ballCamStatus.toString());
		{
			if (ballCamStatus.isRecording) {
				cameraStatus = CameraStatus.recording;
			} else if (!ballCamStatus.isRecordReady) {
				cameraStatus = CameraStatus.busy;
			} else {
				cameraStatus = CameraStatus.standby;
			}
		}

		// Notifies at most once a second, and not while a command or video request is pending.
		if (cameraStatusChangedListener != null && !isPerformingBallCamCommand) {
			long now = System.currentTimeMillis();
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

	/**
	 * Fails at once before initialisation; otherwise sends the write packet every 200 ms up to 10
	 * times, posting 25 on timeout.
	 */
	public void writeBallcamParam(BallCamParamTransfer ballCamParam, final OnSdkCallback callback) {
		if (!isBallcamInitialed) {
			if(callback!=null)
				callback.onFailure();
			return;
		}

		currentBallCamParamTransfer = ballCamParam;
		testLog.onPrint("写参数 ： "
				+ ballCamParam.getRelativeEnum());

		cancelBallcamWriteTimer();
		isWritingBallParam = true;
		writeBallcamParamCallback = callback;
		final int interval = 200;
		ballcamWriteTimer = new Timer();
		final msg_ballcam_cmd cmd = ballCamParam
				.createWritePacket(++ballcamSeq);

		ballcamWriteTimerTask = new TimerTask() {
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

	/**
	 * Asks the gimbal for gyro status through the common read path.
	 */
	private void isGimbalGyroInitialed() {
		msg_ballcam_cmd ballcam_cmd = new msg_ballcam_cmd();
		ballcam_cmd.cmd = 0x34;
		ballcam_cmd.data = new byte[] { 0 };
		ballcam_cmd.len = ballcam_cmd.data.length;
		readBallcamCommonParam(ballcam_cmd);
	}

	/**
	 * Polls every 2 seconds up to 10 times until gyro status arrives, then marks the camera
	 * initialised whatever the result; heartbeat cameras start as busy until their heartbeat
	 * reports.
	 */
	private void startGetGimbalGyroInitialStatus() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				int count = 10;
				int countOut = count;
				while (!isGimbalGyroInitialed && countOut-- > 0) {
					isGimbalGyroInitialed();
					try {
						//间隔2秒运行一次读取球机数据
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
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

	public void setOnBallCamVersionReadedListener(
			OnReadedListener onReadedListener) {
		ballCamVersionReadedListener = onReadedListener;
	}

	public void setOnGimbalGyroInitialedListener(OnReadedListener listener) {
		gimbalGyroInitialedListener = listener;
	}
	/**
	 * Forcing initialisation is confirmed by the common write reply.
	 */
	public void forceGimbalGyroInitial(OnSdkCallback callback) {
		writeBCCommonParamCallback = callback;
		isForcingGimbalInitial = true;
		msg_ballcam_cmd ballcam_cmd = new msg_ballcam_cmd();
		ballcam_cmd.cmd = 0x41;
		ballcam_cmd.data = new byte[] { 0x00, 0x21 };
		ballcam_cmd.len = ballcam_cmd.data.length;
		writeBallcamCommonParam(ballcam_cmd);
	}

	public void setGimbalPitchSpeed(boolean isSoftMode, OnSdkCallback callback) {
		writeBCCommonParamCallback = callback;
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

	/**
	 * Sets calibrating before writing so the write waits up to 100 sends for the calibration
	 * reply.
	 */
	public void startGimbalCalibrate(OnSdkCallback callback) {
		writeBCCommonParamCallback = callback;
		msg_ballcam_cmd ballcam_cmd = new msg_ballcam_cmd();
		ballcam_cmd.cmd = 0x41;
		ballcam_cmd.data = new byte[] { 0x00, 0x13 };
		ballcam_cmd.len = ballcam_cmd.data.length;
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

	/**
	 * Decrements before testing, so 9 sends at 150 ms, or 99 while calibrating; a timeout posts
	 * 30.
	 */
	private void writeBallcamCommonParam(final msg_ballcam_cmd ballcam_cmd) {
		isWritingBCCommonParam = true;
		cancelWriteCommonBCParamTimer();
		ballcam_cmd.seq_info = ++writeBCCommonParamSeq;
		writeBCCommonParamTimerTask = new TimerTask() {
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

	/**
	 * Same pacing as the common write; a timeout posts 31.
	 */
	private void readBallcamCommonParam(final msg_ballcam_cmd ballcam_cmd) {
		try {
            isReadingBCCommonParam = true;
            cancelReadCommonBCParamTimer();
            ballcam_cmd.seq_info = ++readBCCommonParamSeq;
            readBCCommonParamTimerTask = new TimerTask() {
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

	public boolean isAllowedToTakeoff() {
		// Bit 8 of sensors_health.
		return (sensors_health & 0x100) == 0x100; // sys_status

	}

	public boolean isTaskCompleted() {
		// Bit 9; rising edges of it are counted for onTaskCompleteListener.
		return (sensors_health & 0x200) == 0x200; // sys_status
	}

	/**
	 * 判断是否是起飞完成后的状态
	 * @return true 表示起飞完成
	 */
	public boolean isTakeOffCompleted() {
		// True while bit 11 is clear.
		return (sensors_health & (1L << 11)) == 0;
	}
	/**
	 * 开启状态监听
	 * @param listener 状态监听
	 */
    public void startTaskCompleteListener(OnTaskCompleteListener listener) {
        // Restarts the count so the next completed task is number 1.
        this.onTaskCompleteListener = listener;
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
		return (sensors_health & (1L << 13)) == (1<<13);
	}

	/**
	 * 低电量进入RTL
	 *
	 * */
	public boolean isLowBatteryRTL(){
		// Bit 27; setMode then only accepts LAND and RTL.
		return (sensors_health & (1L << 27)) == (1L<<27);
	}

	//低电量直接降落
	public boolean isLowBatteryLand(){
		// Bit 28; setMode then only accepts LAND, LOITER and ALT_HOLD, and throttle is compressed.
		return (sensors_health & (1L << 28)) == (1L<<28);
	}

	/**
	 * 0x1000 RTL finish
	 */
	public boolean isRtlFinish() {
		return (sensors_health & (1L << 12)) != 0;
	}

	/**
	 * MAV_COMP_ID_MISSIONPLANNER is the sender byte of every outgoing frame;
	 * MAV_COMP_ID_SYSTEM_CONTROL is the target of arm commands.
	 */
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

	/**
	 * Connects on the executor thread: an already connected module on the same address counts as
	 * success, another address is disconnected first, and success starts a new reader and posts
	 * message 11.
	 */
	private class ConnectAsyncTask extends AsyncTask<Object, Void, Boolean> {
		private OnBluetoothConnectListener listener;
		@Override
		protected Boolean doInBackground(Object... params) {
			Log.d(this.getClass().getSimpleName(),"任务开始");
			String mac = (String)params[0];
			listener = (OnBluetoothConnectListener)params[1];
			if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {  
			    BluetoothAdapter.getDefaultAdapter().enable();  // 打开蓝牙
			} 
			if(module == null){
				Log.d(this.getClass().getSimpleName(),"new BluetoothModule()");
				module = new BluetoothModule();
			}else if(module.isConnected()){
				if(mac.equals(module.getRomoteDevice().getAddress())){
					Log.d(this.getClass().getSimpleName(),"请求连接相同的mac");
					
					return true;
				}else{
					Log.d(this.getClass().getSimpleName(),"请求连接不同的mac");
					disconnect();
				}
			}
			Log.d(this.getClass().getSimpleName(),"开始连接 mac = "+mac);
			if(module.connect(mac)) {
				if(receive != null)
					receive.running = false;
				if(module.getRomoteDevice() != null)
				if(!lastConnectedMac.equals(module.getRomoteDevice().getAddress())){
					reGetParams(true);
					lastConnectedMac = module.getRomoteDevice().getAddress();
				}
				receive = new ReceiveThread();
				receive.start();
				notifyDeviceConnected();
				
				Log.d(this.getClass().getSimpleName(),"任务结束1 成功");
				return true;
			}else
				return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(listener != null)
				if(result)
					listener.onSuccess();
				else
					listener.onFailure();
			Log.d(this.getClass().getSimpleName(),"任务结束2");
		}
		
	}

	
	/**
	 * Reads up to 384 bytes a pass into a 4096-byte buffer, frames and checks them, decodes them
	 * and sleeps 30 ms.
	 */
	private class ReceiveThread extends Thread {
		public boolean running = true;
		private int readPos = 0;
		private int writePos = 0;
		byte[] readData = new byte[384];
		byte[] savedData = new byte[4096];

		public ReceiveThread() {
		}

		@Override
		public void run() {
			while (running ) {
				int buffLength = module.readByte(readData, 0, readData.length);
				if(buffLength < 0)
					buffLength = 0;
				else if(buffLength > readData.length)
					buffLength = readData.length;
				if(buffLength > 350)
					testLog.onPrint("buffLength : "+buffLength);
				if (buffLength > 0) {
					// Any incoming bytes count as contact for both connection flags.
					lastHeartbeatTime = System.currentTimeMillis();
					if(!isCopterConnected){
						isCopterConnected = true;
						notifyCopterListener(true);
					}
					
					if(!isCopterWriteConnected)
						isCopterWriteConnected = true;
				}

				
				// Appends while there is room; otherwise compacts unread bytes to the front.
				if (savedData.length - writePos > buffLength) {
					System.arraycopy(readData, 0, savedData, writePos, buffLength);
					writePos +=  buffLength;
					
				} else {
					// If unread plus new bytes would not fit, the unread bytes are dropped:
					// readPos 100, writePos 4000 and 200 new bytes would need 4100, so only the
					// new 200 remain.
					if (writePos - readPos + buffLength > savedData.length)
						readPos = writePos;
					System.arraycopy(savedData, readPos, savedData, 0, writePos - readPos);
					System.arraycopy(readData, 0, savedData, writePos - readPos, buffLength);
					writePos = writePos - readPos + buffLength;
					readPos = 0;
					
					
				}

					
				// EH帧信息截取和处理
				while (readPos + 9 < writePos) {
					int length;
					int checksum = 0;
					
					// Bytes before a start byte are skipped one at a time.
					if(savedData[readPos] != Ghost_STX){// 检查帧开始符
						readPos++;
						
						continue;
					}

					
					// Candidates whose bytes 3 and 4 differ are skipped by one byte.
					if(savedData[readPos + 3]  != savedData[readPos +4]){//检查第3和第4字节是否相同
						readPos++;
						
						continue;
					}
					
					
					// Length is a signed byte, so values of 128 or more read negative and are
					// skipped like 0.
					length = savedData[readPos+1];
					if(length < 1)
					{
						readPos++;
					
						continue;
					}
						
					// 数据不足一个完整数据包，等待更多数据
					if(( writePos - readPos ) < (  6 + length + 2 + 1))
					{

						// Stops scanning until more bytes arrive, keeping the partial frame.
						break;
					}

						
					final byte[] msgbytes = new byte[length + 6 + 2];
					System.arraycopy(savedData, readPos , msgbytes, 0, msgbytes.length);
					try {
						int CRCValue = crc_calculate(msgbytes);
						// The unsigned type byte picks the table entry.
						checksum = crc_accumulate(GHOST_MESSAGE_CRCS[msgbytes[5]&0xFF], CRCValue);
					} catch (Exception e) {
						checksum = 0;
						testLog.onPrint("check sum error");
					}

					// 校验成功，生成消息
					if (msgbytes[msgbytes.length - 2] == (byte) (checksum & 0xFF)
							&& msgbytes[msgbytes.length - 1] == (byte) (checksum >> 8)) {
						// A good checksum decodes and consumes the whole frame; a bad one moves on
						// by one byte to resynchronise.
						GhostMessage msg = receivedByte(msgbytes);

						
						if(msg != null)
							notifyNewMessage(msg);
						
						readPos += msgbytes.length;
						
						
					} else {
						// CRC校验错误 处理
						testLog.onPrint("校验失败");
						readPos++;

					}
					
				}
				
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		
		/**
		 * Sends the decoded message to the handler thread as a serialised Bundle entry.
		 */
		private void notifyNewMessage(GhostMessage message){
			Message msg = Message.obtain(null, 20);
			Bundle data = new Bundle();
			
			data.putSerializable("msg", message);
			msg.setData(data);
			
			try {
				mMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 20:// received message
					GhostMessage ghostMessage = (GhostMessage) msg.getData().getSerializable("msg");

					switch (ghostMessage.messageType) {
						case 0:// heartbeat
							if (!bConnectCopter) {
								bConnectCopter = true;
							}
							if (dataReceiveEvent != null) {
								dataReceiveEvent.heartbeat(mode, armed);
							}
							break;
						case 74:// HUD
							if (dataReceiveEvent != null) {
								dataReceiveEvent.hudInfo(airspeed, groundspeed, alt, climb, heading, throttle);
							}
							break;
						case 30:// attitude
							if (dataReceiveEvent != null) {
								dataReceiveEvent.attitude(roll, pitch, yaw);
							}
							break;
						case 35:// RC channels
							if (dataReceiveEvent != null) {
								dataReceiveEvent.channels(ch1in, ch2in, ch3in, ch4in, ch5in, ch6in, ch7in, ch8in);
							}
							break;

						case 24:// GPS
							if (dataReceiveEvent != null) {
								dataReceiveEvent.gpsStatus(CopterLat, CopterLng, GPS_Fix_Status, satellites);
							}
							break;
						case 39:// mission item
							msg_mission_item Msg_mission_item = (msg_mission_item) ghostMessage;
							Locationwp locwp = new Locationwp();
							// Bit 0 of the frame goes into options.
							locwp.options = (byte) (Msg_mission_item.frame & 1);
							locwp.id = get_WP_CMD(Msg_mission_item.command);
							locwp.p1 = Msg_mission_item.param1;

							locwp.p2 = Msg_mission_item.param2;
							locwp.p3 = Msg_mission_item.param3;
							locwp.p4 = Msg_mission_item.param4;

							locwp.lat = Msg_mission_item.x;
							locwp.lng = Msg_mission_item.y;
							locwp.alt = Msg_mission_item.z;

							if (dataReceiveEvent != null) {
								dataReceiveEvent.getWP(Msg_mission_item.seq, locwp);
							}
							break;

						case 253:// status text
							if (dataReceiveEvent != null) {
								dataReceiveEvent.getStatusText(new String(((msg_statustext) ghostMessage).text));
							}
							break;
						case 47:// mission ack
							int type = ((msg_mission_ack) ghostMessage).type;
							break;
						case 186:// BMS info
							if (dataReceiveEvent != null) {
								dataReceiveEvent.onReceivedBmsInfo(((msg_info_bits) ghostMessage).bms_info);
							}
							break;
						case 184:// socket info
							msg_socket_info msgSocketInfo = (msg_socket_info) ghostMessage;
							// Upload replies are handled here, on the handler thread.
							dealSocketInfoAck(msgSocketInfo);
							break;
						case 188:// ballcam reply
							dealBallcamMessage((msg_ballcam_rpy) ghostMessage);
							break;


						case 185:// seats info
							msg_seats_info msgSeatsInfo = (msg_seats_info) ghostMessage;
							dealSeatsInfoAck (msgSeatsInfo);
							break;


						case 44:// mission count
							if (dataReceiveEvent != null) {
								dataReceiveEvent.getWpCount(((msg_mission_count) ghostMessage).count);
							}
							Log.e("EH", "" + (int) ((msg_mission_count) ghostMessage).count);
							break;

						case 40:// mission request
							if (dataReceiveEvent != null) {
								dataReceiveEvent.GetMissionRequest(((msg_mission_request) ghostMessage).seq);
							}
							break;
						case 1:// system status
							if (dataReceiveEvent != null) {
								dataReceiveEvent.sysStatus(voltage_battery, battery_remaining, sensors_health);
							}
							break;
						case 22:// parameter value
							if (dataReceiveEvent != null) {
								dataReceiveEvent.getParamValue(new String(((msg_param_value) ghostMessage).param_id).trim(), ((msg_param_value) ghostMessage).param_value);
							}
							break;
						case 27:// raw IMU
							if (dataReceiveEvent != null) {
								dataReceiveEvent.getCompassData(((msg_raw_imu) ghostMessage).xacc, ((msg_raw_imu) ghostMessage).yacc, ((msg_raw_imu) ghostMessage).zacc, ((msg_raw_imu) ghostMessage).xmag, ((msg_raw_imu) ghostMessage).ymag, ((msg_raw_imu) ghostMessage).zmag);
							}
							break;
						case 116:// scaled IMU 2
							if (dataReceiveEvent != null) {
								dataReceiveEvent.getCompassData2(((msg_scaled_imu2) ghostMessage).xacc, ((msg_scaled_imu2) ghostMessage).yacc, ((msg_scaled_imu2) ghostMessage).zacc, ((msg_scaled_imu2) ghostMessage).xmag, ((msg_scaled_imu2) ghostMessage).ymag, ((msg_scaled_imu2) ghostMessage).zmag);
							}
							break;
						case 150:// sensor offsets
							if (dataReceiveEvent != null) {
								dataReceiveEvent.getSensorOffsets(((msg_sensor_offsets) ghostMessage).mag_ofs_x, ((msg_sensor_offsets) ghostMessage).mag_ofs_y, ((msg_sensor_offsets) ghostMessage).mag_ofs_z);
							}
							break;
						case 77:// command ack
							msg_command_ack msgCommandAck = (msg_command_ack) ghostMessage;
							short command_ack = msgCommandAck.command;
							// Every ack reaches the upload handler first, which ignores it unless
							// an upload runs.
							dealFirmwareAck(msgCommandAck);
							// dealFirmwareAck sees every ack first. Only an accepted
							// MAV_CMD_ELRALIO_UE ack (result 0) cancels the low-battery RTL timer.
							if (command_ack == GhostCmd.MAV_CMD_ELRALIO_UE.getValue()) {
								if (((msg_command_ack) ghostMessage).result == 0) {
									cancelLowBatteryRtlTimer();
								}
							}
							if (dataReceiveEvent != null) {
								dataReceiveEvent.getCommandAck(((msg_command_ack) ghostMessage).command, ((msg_command_ack) ghostMessage).result, ((msg_command_ack) ghostMessage).seq);
							}
							break;
						case 201:// pairing complete
							// A pairing reply re-reads parameters with callbacks.
							reGetParams(true);
							if (dataReceiveEvent != null) {
								dataReceiveEvent.paired();
							}
							break;
						case 192:// ballcam parameter reply
							dealBallcamParamReadResult((ballcam_trans_rpy_t) ghostMessage);
							break;
						case 182:// camera reply
							ReceivedCameraPacket receivedCameraPacket = (ReceivedCameraPacket) ghostMessage;
							testLog.onPrint(receivedCameraPacket.toString());
							// A sequence of -1 becomes 1 so doCamera's next number is 3.
							if (receivedCameraPacket.seq == -1) {
								lastCameraSeq = 1;
							} else {
								lastCameraSeq = receivedCameraPacket.seq;
							}
							// Only a non-empty reply carrying the last command's sequence
							// completes it.
							if (receivedCameraPacket.seq == cameraCommandSeq && receivedCameraPacket.length != 0) {
								if (receivedCameraPacket.command == CameraCommand.takePhoto.value || receivedCameraPacket.command == CameraCommand.startVideo.value || receivedCameraPacket.command == CameraCommand.stopVideo.value) {
									if (receivedCameraPacket.response == 1) {
										cancelCameraTimer();
										if (isPerformingBallCamCommand) {
											isPerformingBallCamCommand = false;
											if (cameraListener != null) {
												testLog.onPrint("\u62cd\u7167/\u5f55\u50cf \u6210\u529f");
												cameraListener.onSuccess();
											}
										}

									} else if (receivedCameraPacket.response == 0) {
										cancelCameraTimer();
										if (isPerformingBallCamCommand) {
											isPerformingBallCamCommand = false;
											if (cameraListener != null) {
												testLog.onPrint("\u62cd\u7167/\u5f55\u50cf \u5931\u8d251");
												cameraListener.onFailure();

											}
										}
									}
								} else if (receivedCameraPacket.command == CameraCommand.getCameraTime.value) {
									cancelCameraTimer();
									boolean isCorrent = checkIsBallcamTimeCorrent(receivedCameraPacket);
									if (isCorrent) {
										alreadySetTime = true;
										startGetGimbalGyroInitialStatus();
									}
								}

							}
							// Time replies and empty zero-status replies carry no camera state.
							if (receivedCameraPacket.command == CameraCommand.getCameraTime.value || (receivedCameraPacket.status == 0 && receivedCameraPacket.length == 0)) {
							} else {
								// Polling uses three above the reply sequence while commands use
								// two above, so the two never collide.
								isRecordingSeq = (byte) (lastCameraSeq + 3);
								cameraStatus = CameraStatus.getInstance(receivedCameraPacket.status);
								// The first standby after the gimbal version query starts the ball
								// camera parameter read.
								if (cameraStatus == CameraStatus.standby&&!alreadyInitBallcamParams) {
									initBallcamParams();
								}
								if (cameraStatusChangedListener != null && !isPerformingBallCamCommand && System.currentTimeMillis() - lastStatusChangedTime > 1000) {
									lastStatusChangedTime = System.currentTimeMillis();
									cameraStatusChangedListener.onCameraStatusChanged();
								}
								if (lastCameraStatus != cameraStatus) {
									lastCameraStatus = cameraStatus;
									// Going back to standby while a command waits counts as
									// failure.
									if (cameraStatus == CameraStatus.standby && isPerformingBallCamCommand) {
										isPerformingBallCamCommand = false;
										if (cameraListener != null) {
											testLog.onPrint("\u62cd\u7167/\u5f55\u50cf \u5931\u8d252");
											cameraListener.onFailure();
										}
									}
									testLog.onPrint("\u72b6\u6001\u6539\u53d8\uff0cstatus = " + cameraStatus);
								}
							}
							break;
						default:
							break;
					}
					break;
				case 12:
					for (ConnectionListener listener : gBoxConnectionListener) {
						listener.onDisconnect();
					}
					isRequstParamFailed = false;
					// A lost link ends calibration with a single timeout step.
					if (isCalcAccing) {
						Log.d("CopterClient", "CalcAccStep timeout");
						isCalcAccing = false;
						if (calcAccStep != CalcAccStep.timeout) {
							calcAccStep = CalcAccStep.timeout;
							calcAccStepListener.onStep(CalcAccStep.timeout);
						}
					}
					break;
				case 11: {
					btConnect();
				}
				break;
				case 14:// copter connection state changed
					for (ConnectionListener listener : copterConnectionListener) {
						if (msg.obj instanceof Boolean) {
							if ((Boolean) msg.obj) {
								listener.onConnect();
							} else {
								listener.onDisconnect();
							}
						}
					}

					if (!isCopterConnected) {
						isRequstParamFailed = false;
					}

					if (getBallcamStatusFuture != null) {
						ThreadHelper.removeScheduledThread(getBallcamStatusFuture);
						getBallcamStatusFuture = null;
					}

					if (isCalcAccing) {
						if (!isCopterConnected) {
							Log.d("CopterClient", "CalcAccStep timeout");
							isCalcAccing = false;
							if (calcAccStep != CalcAccStep.timeout) {
								calcAccStep = CalcAccStep.timeout;
								calcAccStepListener.onStep(CalcAccStep.timeout);
							}
						}
					}
					break;
				// Value 0 is start, 1 success, 2 failure with the error ordinal in arg1, 3
				// progress in arg1 and arg2.
				case 22:// read params progress
					if (readParamsListener != null && msg.obj instanceof Integer) {
						int value = (Integer) msg.obj;
						if (value == 0) {
							readParamsListener.onStart();
						} else if (value == 1) {
							readParamsListener.onSuccess();
						} else if (value == 2) {
							ReadParamError error = ReadParamError.TIMEOUT;
							if (msg.arg1 < ReadParamError.values().length) {
								error = ReadParamError.values()[msg.arg1];
							}
							readParamsListener.onFailure(error);
						} else if (value == 3) {
							readParamsListener.onProgress(msg.arg1, msg.arg2);
						}
					}
					break;
				case 23:// camera command timeout
					testLog.onPrint("\u62cd\u7167/\u5f55\u50cf \u8d85\u65f6 \u8fd4\u56de\u5931\u8d25\u7ed9\u5e94\u7528\u5c42");
					if (cameraListener != null) {
						cameraListener.onFailure();
					}
					break;
				case 24:
					if (writeBallcamParamCallback != null) {
						writeBallcamParamCallback.onSuccess();
					}
					break;
				case 25:
					if (writeBallcamParamCallback != null) {
						writeBallcamParamCallback.onFailure();
					}
					break;
				case 26:
					testLog.onPrint("\u62cd\u7167/\u5f55\u50cf \u6210\u529f");
					if (cameraListener != null) {
						cameraListener.onSuccess();
					}
					break;
				case 27:
					testLog.onPrint("\u62cd\u7167/\u5f55\u50cf \u5931\u8d25");
					if (cameraListener != null) {
						cameraListener.onFailure();
					}
					break;
				// Messages 28 and 29 come only from the sequential writer started by the public
				// writeParameters.
				case 28:
					writeParamCallback.onSuccess();
					break;
				case 29:
					writeParamCallback.onFailure();
					break;
				case 30:
					if (writeBCCommonParamCallback != null) {
						writeBCCommonParamCallback.onFailure();
					}
					break;
				case 31:
					if (readBCCommonParamCallback != null) {
						readBCCommonParamCallback.onFailure();
					}
					break;

				case 32:
					if (cameraListener != null) {
						cameraListener.onFailure();
					}
					break;
				case 33:// firmware version read
					if (firmwareVersionReadListener != null) {
						firmwareVersionReadListener.onRead((Float) msg.obj);
					}
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	}

	/**
	 * Kinds of parameter error exposed to callers.
	 */
	public enum ParamErrorType{
		compassError, accelerometerError;
	}
}
