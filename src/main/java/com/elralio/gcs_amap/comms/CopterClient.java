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

/**
 * This silences the lint warning about locale-dependent String.format and case conversion in this
 * class.
 */
@SuppressLint("DefaultLocale")
public class CopterClient {

    public interface OnRequestErrorListener {
        void onError(RequestError error);
    }

    public interface OnUploadListener {
        void onFailure(UploadErrorType type);

        void onProgress(long progress, long max);

        void onSuccess();
    }

    enum WriteStep {
        tellcopter5, tellcopter6, transmode, tellcopter1, socketInfo, startSend, tellcopter4, tellcopter2, tellcopter3, done, specialSend, checkSeats, checkSocketInfo
    }

    public enum CameraStatus {
        off(0x00), standby(0x10), recording(0x11), busy(0x12), wifi(0x20), usb(0x30);

        public int value = 0;

        private CameraStatus(int v) {
            this.value = v;
        }

        /**
         * Any code not listed below, and not only 0x10, maps to standby. An unknown status
         * therefore cannot be told apart from a real standby.
         */
        public static CameraStatus getInstance(int value) {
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

    public interface OnCameraStatusChangedListener {
        void onCameraStatusChanged();
    }

    public interface OnSdcardStatusChangedListener {
        void onChanged(boolean isInserted);
    }

    /**
     * The calcAccStep field starts at reserve and is reset to nothing else here. The six
     * orientation steps come before the three end states: success, failure and timeout.
     */
    public enum CalcAccStep {
        /**
         * 初始值
         * */
        reserve, front, left, right, down, up, back, success, failure, timeout
    }

    public interface OnCalcAccStepListener {
        void onStep(CalcAccStep step);
    }

    public interface OnChangedGpsModeListener {
        void onChanged();
    }

    public interface OnReadedListener {
        void onReaded();
    }

    public interface OnTaskCompleteListener {
        void onComplete(int taskType);
    }

    public interface OnAccCalibrationListener {
        void onCalibration();
    }

    public interface OnFirmwareVersionReadListener {
        void onRead(float version);
    }

    public interface TestLog {
        void onPrint(String msg);
    }

    /**
     * Constant order fixes ordinal(): unUse 0, firmware 1, bootload 2, gimbal 3, paramList 4,
     * unUse2 5, battery 6. Inserting or removing a constant shifts every ordinal after it.
     */
    public enum FileType {
        unUse, firmware, bootload, gimbal, paramList, unUse2, battery
    }

    private static final String TAG = "CopterClient";
    /**
     * The value is 3000, so anything timed with it waits three seconds whatever the name says.
     */
    private static final long FIVE_SECONDS = 3000;
    private static final int OUT_OF_CONTACT_TIME = 5000;
    /**
     * This is the write-link timeout the watchdog checks. The read-link check uses a literal 5000,
     * which matches OUT_OF_CONTACT_TIME.
     */
    private static final int OUT_OF_WRITE_TIME = 3000;
    public static double CopterLat;
    public static double CopterLng;
    public static int GPS_Fix_Status;
    private static int recvpacketcount;
    private Messenger mService = null;
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    private boolean startedInit = false;
    private ICommunicationModule module = null;
    private boolean bConnectCopter = false;  //  true if connected to copter
    private long lastHeartbeatTime = 0;

    private boolean isCopterConnected = false;
    private boolean isCopterWriteConnected = false; // 飞机写入是否连接

    /**
     * Copy-on-write lists let listeners be added or removed while a notification loop is running.
     * Each loop sees the snapshot taken when it started.
     */
    private final Collection<ConnectionListener> copterConnectionListener = new CopyOnWriteArrayList<>();
    private final Collection<ConnectionListener> gBoxConnectionListener = new CopyOnWriteArrayList<>();
    private CameraStatus cameraStatus = CameraStatus.standby;
    /**
     * A ConcurrentHashMap accepts no null key or value, so a null parameter name or value throws
     * on put.
     */
    private Map<String, Float> writeParamMap = new ConcurrentHashMap<>();
    private Map<CopterParams, Float> readParamMap;
    private List<CopterParams> requestParamList;
    // 飞机飞行数据
    public static FlightMode mode;
    public static long sensors_health;
    public static short ch1in;
    public static short ch2in;
    public static short ch3in;
    public static short ch4in;
    public static short ch5in;
    public static short ch6in;
    public static short ch7in;
    public static short ch8in;
    public static float climb;
    public static float destalt;
    public static float groundspeed;
    public static float airspeed;
    public static float roll;
    public static float pitch;
    public static float alt = 0.0f;
    public static int heading;
    public static float yaw;
    public static float bearing;
    public static int throttle;
    public static int gps_appraisement;
    public static int battery_remaining;
    public static int remaining_flight_time;
    public static int return_flight_time;
    public static int flight_distance;
    public static int land_flight_time;
    // 遥控器
    public static short ch1out = 1500;
    public static short ch2out = 1500;
    public static short ch3out = 0;
    public static short ch4out = 1500;
    public static short ch5out = 0;
    public static short ch6out = 1500;
    public static short ch7out = 1500;
    public static short ch8out = 0;
    public static int satellites;
    public static float LowVoltage = 10.65f;
    public static float voltage_battery;
    static short packetSeq = 0;
    private boolean isNeedCheckHeartbeat = true;
    private boolean isNeedGetGimbalVersion = false;
    private ScheduledFuture commonBallcamScheduledFuture;
    private ScheduledFuture getBallcamStatusFuture;
    // 球形云台
    private BallCamStatus ballCamStatus = new BallCamStatus();
    private long lastBallCamHeartbeatTime = 0;
    // 读取参数相关变量
    private int readNum = 0;
    private boolean isReadingParam = false;
    private List<String> publicWriteParamList;
    private int readCountOut = 10;
    private boolean alreadyCachedParams = false;
    private String lastConnectedMac = "";
    // 关飞机时调用，不需要通知监听
    private boolean isNeedFinishParamCallback = true;
    /**
     * This is boxed so that it can hold null, its starting value, as well as true or false.
     * Unboxing it while it is still null throws.
     */
    private Boolean isNeedAccCalibration = null;
    // 是否没有请求到某个参数
    public boolean isRequstParamFailed = false;

    private int indexOfWriteParam = 0;
    private boolean isWritingPublicParams = false;
    private boolean alreadySetTime = false;
    private int setTimeCountOut = 8;
    private long lastStatusChangedTime = 0;
    private CameraStatus lastCameraStatus = CameraStatus.standby;
    private byte lastCameraSeq = 1;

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
    static final int REQUEST_CONNECT_BLUETOOTH_DEVICE = 1;
    //查找关联蓝牙设备
    static final int REQUEST_SEARCH_BLUETOOTH_DEVICE = 5;
    private static final float BALLCAM_HEARTBEAT_VERSION = 2.0f;
    private static final int BALLCAM_SEND_INTER = 200;
    // 负责发送的单线程
    private static ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    /**
     * 245 is the packet count that currentPacketCount and the 0..244 window below start from.
     * Change them together.
     */
    private static final int SIGLE_MAX_NUMBER = 245;
    private static final int SEND_INTERNAL = 53;
    private static final int BIG_SEND_INTERNAL = 53;

    private static byte Ghost_STX = (byte) 0x19;
    private static int CURRENT_SYSID = 1000; //ID ,对应地面站
    private static int EHANGCOPTER_COMPONENT_ID = 0;    //目标飞机设备id( 目标设备id)
    /**
     * 弧度转角度的系数
     */
    public static float rad2deg = (float) (180 / Math.PI);
    //  角度转弧度的系数
    public static float deg2rad = (float) (1.0 / rad2deg);
    private static boolean armed = false;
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



    static long Rc = 6378137;

    static long Rj = 6356725;

    private static Timer myTimer = new Timer();


    private Timer ballcamWriteTimer;
    private TimerTask ballcamWriteTimerTask;
    // 球形云台参数相关
    private Map<BallCamParam, BallCamParamTransfer> ballcamParams;
    private BallCamParamTransfer currentBallCamParamTransfer;
    private Timer HeartTimer;
    private Timer cameraTimer;
    private TimerTask cameraTimerTask;
    private TimerTask tellCopterTimeTask;
    private OnSdkCallback clearAllWaypointsCallback;
    private OnSdkCallback writeBallcamParamCallback;
    private DataReceiveEvent dataReceiveEvent;
    private OnSdkCallback doArmCallback;
    private ScheduledFuture clearAllWayPointsRunnable;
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
    private FileType fileType;
    private Timer sendTimer;
    private TimerTask sendTimerTask;
    private Timer sendPacketTimer;
    private TimerTask sendPacketTimerTask;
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
    private byte[] firmwareData;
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
    private Timer readBallCamParamTimer;
    private TimerTask readBallCamParamTimerTask;

    ReceiveThread receive = null;
    protected msg_heartbeat Msg_heartbeat = new msg_heartbeat();
    private boolean isClearingWaypoints = false;
    private boolean isReceivedAck = false;
    private boolean isStart = false;
    private int currentSeq = 0;
    private int lastFirmwareAck = -1;
    private long lastAckTime = 0;
    private int packetCount = 0;
    private WriteStep step = WriteStep.tellcopter5;
    private boolean isFailure = false;
    /**
     * This starts equal to SIGLE_MAX_NUMBER. The range minPacket..maxPacket, 0 to 244 inclusive,
     * covers the same 245 packets.
     */
    int currentPacketCount = 245;
    int minPacket = 0;
    int maxPacket = 244;
    boolean isSpecialSendMode = false;
    int currentSendSeq = 0;
    private boolean isBufferMode = false;
    private boolean isUploading = false;
    private long[] gimbalFileLength = new long[4];
    private int lastSeq = -1;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // mService is null until the service binds and becomes null again after
            // onServiceDisconnected. Any send through it has to expect null.
            mService = new Messenger(service);
            try {
                // Registration passes mMessenger as replyTo. That Messenger is the only route by
                // which the service's replies reach IncomingHandler.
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
    private int cameraCountOut = 30;
    private int cameraSendInter = 300;
    private byte cameraCommandSeq = 0;
    private boolean isPerformingBallCamCommand = false;
    private boolean pauseGetCameraStatus = false;
    private boolean isRequestingStartVideo = false;
    private boolean isRequestingStopVideo = false;
    private boolean isPerformingTakeoff = false;
    public boolean isTakingOff = false;
    private Timer tSetChannelTimer = null;
    private TimerTask tSetChannelTask = null;
    private int iSetChannelNumber = 0;
    public TestLog testLog = new TestLog() {
        @Override
        public void onPrint(String s) {
            Log.d(TAG, s);
        }
    };
    private FlightMode lastSetMode = null;
    private long lastSetModeTime = 0;
    private Timer tSetModeTimer = null;
    private TimerTask tSetModeTask = null;
    private int iSetModeNumber = 0;
    private boolean lastArmed = false;
    private boolean alreadyChangeGpsMode = false;
    long receivetime = 0;
    boolean firstGetData = false;
    private int signFlag = 0;
    private boolean canReceiverAllData = false;
    private int notBalanceCount = 0;
    private boolean isInitial = false;
    private boolean isReceivedChannel = false;
    private int receivedHeartbeatCount = 0;
    private StringBuffer hdopDataCollector = new StringBuffer();
    private long hdopStartRecordTime = 0;
    private boolean isNeedCollectHdopData = false;
    private boolean lastTaskCompleteFlag = false;
    private int gimbalSeq = 0;
    private int gimbalRequestSeq = 1;
    private boolean isGetAllGimbalVersions = false;
    /**
     * This is computed once, at field initialisation, from lastCameraSeq's starting value: 1 + 5 =
     * 6. Later changes to lastCameraSeq do not change it.
     */
    byte isRecordingSeq = (byte) (lastCameraSeq + 5);
    byte lastIsRecordingSeq = 0;
    int sameSeqRequestCount = 0;
    private boolean isReceivedPullAck = false;
    private boolean isCalcAccing = false;
    private int calcAccCountOut = 6;
    private CalcAccStep calcAccStep = CalcAccStep.reserve;
    private boolean isWritingBallParam = false;
    private boolean isReadBallParamParam = false;
    private List<BallCamParamTransfer> needReadBallcamParams = new ArrayList<>();
    private int indexOfReadBallcamParam = 0;
    private boolean alreadyInitBallcamParams = true;
    public boolean isGimbalGyroInitialed = false;
    private boolean isBallcamInitialed = false;
    private byte ballcamSeq = 1;
    private int commonBallcamCommandCountOut = 20;
    private boolean lastSdCardStatus = false;
    private boolean isForcingGimbalInitial = false;
    private boolean isGimbalCalibrating = false;
    private boolean isWritingBCCommonParam = false;
    private boolean isReadingBCCommonParam = false;
    private byte writeBCCommonParamSeq = 70;
    private byte readBCCommonParamSeq = 80;
    private int taskIndex = 0;

    public CopterClient(Context mainActivity) {
        this.activity = mainActivity;

        // 初始化一个按照一定间隔来执行任务的定时器，立即开始执行，之后每1秒执行一次
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // This watchdog runs on the Timer's own thread, not the caller's, once right away
                // and then every 1000 ms. The Timer is never kept in a field, so it keeps running
                // for as long as the process lives.
                if (isCopterConnected) {
                    long now = System.currentTimeMillis();
                    // The copter is declared lost after more than 5000 ms with no heartbeat. For
                    // example, a last heartbeat at t=10000 drops the link on the first tick after
                    // t=15000. No timeout happens while isNeedCheckHeartbeat is false or
                    // isCalcAccing is true.
                    if ((now - lastHeartbeatTime) > 5000 && isNeedCheckHeartbeat && !isCalcAccing) {
                        isCopterConnected = false;
                        // The cached parameters are reset before listeners hear onDisconnect, so a
                        // listener that reads parameter state sees them already cleared.
                        reGetParams(false);
                        notifyCopterListener(false);
                        // 中断操作，如视频开始或者停止
                        isPerformingBallCamCommand = false;
                        // Pending camera, ball-cam and takeoff flags are cleared so that a request
                        // in flight when the link dropped is not left waiting after a reconnect.
                        isWritingBallParam = false;
                        isRequestingStartVideo = false;
                        isRequestingStopVideo = false;
                        cancelTakeoffTask();
                        isTakingOff = false;
                    }
                }

                // The write link uses a shorter limit than the read link: 3000 ms against 5000 ms.
                // It ignores isNeedCheckHeartbeat and isCalcAccing, so it can drop while the read
                // link stays up.
                if (isCopterWriteConnected) {
                    long now = System.currentTimeMillis();
                    if ((now - lastHeartbeatTime) > OUT_OF_WRITE_TIME) {
                        isCopterWriteConnected = false;
                    }
                }

                // The ball-cam keep-alive is sent only while the copter link is up, the ball cam
                // is initialised and isSupportHeartbeat() agrees.
                if (isCopterConnected && isBallcamInitialed && isSupportHeartbeat()) {
                    long now = System.currentTimeMillis();
                    // More than 4000 ms must pass, and the ticks come every 1000 ms, so in
                    // practice one keep-alive goes out about every 5 s.
                    if ((now - lastBallCamHeartbeatTime) > 4000) {
                        lastBallCamHeartbeatTime = now;
                        msg_ballcam_cmd commmand = new msg_ballcam_cmd();
                        // ballcamSeq is a byte, so the pre-increment wraps from 127 to -128. The
                        // same seq_info value comes back after 256 sends.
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
        // The watchdog is already scheduled at this point, so its first run can happen before the
        // ball-cam defaults are set. The keep-alive branch stays idle until isBallcamInitialed is
        // true.
        setBallcamDefaultParams();
    }

    public void SetOnDataReceiveEvent(DataReceiveEvent dataeventListener) {
        dataReceiveEvent = dataeventListener;
    }

    /**
     * Builds a fixed set of flight-controller parameter values and hands it to writeParameters. A
     * ConcurrentHashMap rejects null keys and values, so every value added here must be non-null.
     */
    private void checkCopterParam() {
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
        // The two RALLY_ values are added only when a firmware version has been read and it is at
        // least 12552. Before the version is read, or on older firmware, they are left out.
        if (readParamMap != null && readParamMap.containsKey(CopterParams.FIRMWARE_VERSION) && readParamMap.get(CopterParams.FIRMWARE_VERSION) >= 12552) {
            toUpdatePublicParams.put("RALLY_TOTAL", 1.0f);
            toUpdatePublicParams.put("RALLY_LIMIT_KM", 0.001f);
        }

        // Every entry goes to writeParameters on each call, even when the copter already holds
        // that value. The keys are raw parameter names, and only RTL_ALT_FINAL comes from the
        // CopterParams enum.
        writeParameters(toUpdatePublicParams);
    }

    public interface ConnectionListener {
        void onConnect();

        void onDisconnect();
    }

    public interface OnReadParamsListener {
        void onSuccess();

        void onProgress(int current, int total);

        void onFailure(ReadParamError isKnown);

        void onStart();
    }

    public void setOnReadParamsListener(OnReadParamsListener listener) {
        readParamsListener = listener;
    }

    public boolean isAlreadyReadedParams() {
        return alreadyCachedParams;
    }
}
