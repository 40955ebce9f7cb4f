package com.app.ehang.copter.activitys.ghost.base;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.app.ehang.copter.R;
import com.app.ehang.copter.action.BluetoothAction;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.SettingHeightLimitOptionActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.AvatarActivity;
import com.app.ehang.copter.activitys.ghost.SelfieActivity;
import com.app.ehang.copter.activitys.ghost.StandardActivity;
import com.app.ehang.copter.activitys.ghost.WayPointActivity;
import com.app.ehang.copter.bean.CompassBean;
import com.app.ehang.copter.bean.CopterData;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.GuideCacheBean;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.dialog.Draw8TipsDialog;
import com.app.ehang.copter.event.Command;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.SensorFusion;
import com.app.ehang.copter.utils.StringUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.DataReceiveEvent;
import com.elralio.gcs_amap.comms.FlightMode;
import com.elralio.net.UserClass;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.locks.ReentrantLock;
import org.xwalk.core.XWalkView;

/**
 * Most fields are static, so every ghost screen subclass and instance shares and overwrites the
 * same state.
 */
@SuppressWarnings("WeakerAccess")
public class GhostBaseActivity extends BaseActivity implements BluetoothAction, DataReceiveEvent, SensorEventListener,
		GpsStatus.Listener, LocationListener, CopterClient.OnRequestErrorListener {

	private final static String TAG = "GhostBaseActivity";


	static StringBuilder builder = new StringBuilder();
	/**
	 * Taken from CopterClient's static coordinates at the moment this instance is constructed, not
	 * when it is created.
	 */
	protected LatLng prevLatLng = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);// 之前的经纬度

	protected CopterData data = CopterData.getInstance();
	protected static FlightMode currentMode;// The previous status of copter
	protected static boolean isArming = false;// Flag of aircraft lock
	protected static boolean isSay = false;// Flag of voice broadcast
	protected static Location location;
	protected static LocationManager locationManager;
	protected static final String BLANK_URL = "about:blank";
	@SuppressWarnings("unused")
	protected static SensorFusion sensorFusion;
	protected static final int GUIDE_BP = 69;
	public static double bp;
	public static final int GUIDE_NONE = 0;
	public static final int GUIDE_FORWARD = 1;// 前进
	public static final int GUIDE_LEFT_RIGHT = 2;// 左右拨动
	public static final int GUIDE_HEAD = 3;
	/**
	 * 10 * 1000 gives 10000.
	 */
	public static final int GUIDE_SLEEP_TIME = 10 * 1000;
	public static final int AVATAR_VERSION = 1;// avatar跟随新手指引
	public static final int SELFIE_VERSION = 3;
	public static final int WAYPOINT_VERSION = 4;// 航点规划新手指引
	public static final int HOME_VERSION = 2;// home跟随新手指引
	public static final int STANDARD_VERSION = 0;// 普通模式新手指引
	protected static final int ROLL_PITCH_OFFSET = 15;

	private static final int ACCURACY_INDEX = -1;
	private static final int MAX_DISTANCE = 20000;
	protected static String sStartUrl = null;

	/**
	 * 当前飞控保存的拍照张数
	 */
	public static int photoNumber = 0;
	public static boolean photoMode = false;
	public static CopterSetting copterSetting = null;// 获得飞机的设置数据
	public static double Latoffset = 0;
	public static double Longoffset = 0;
	// 通过手机陀螺仪获得的姿态角
	protected static float mRoll, mPitch;
	// 通过飞机的姿态计算出的航向
	public static float copterInBear;
	// 通过手机获取到的当前手机的方向
	public static float phoneInBear;
	/**
	 * Both compass lists are static and shared across screens.
	 */
	public static List<CompassBean> compassList = new ArrayList();
	public static List<CompassBean> compassList2 = new ArrayList();
	private static CompassBean lastCompassValue;
	// 获取到GPS的信号值
	protected int satellite;
	// 飞机的位置
	static LatLng copterLocation;
	protected static LatLng CopterLatLng;
	// 移图的飞机的位置
	static LatLng mapLocation;
	// 手机的位置
	public static LatLng phoneLocation;
	// 飞机的起飞点
	public static LatLng takeoffLatLng;
	/**
	 * 当前版本号
	 */
	public static int CURRENT_VERSION = -1;
	public static boolean alreadyCheckedSdkVersion = false;
	
	/**
	 * 固件版本号
	 */
	public static final int kFirmware_3_1_00 = 0X3100;
	public static final int kFirmware_3_1_01 = 0X3101;
	/**
	 * Same value as kFirmware_3_1_01, 0x3101.
	 */
	public static final int NEW_NULOCK_VERSION_CODE = kFirmware_3_1_01;
	public static final int kFirmware_3_1_02 = 0X3102;
	public static final int kFirmware_3_1_03 = 0X3103;
	/**
	 * Same value as kFirmware_3_1_03, 0x3103.
	 */
	public static final int WRITE_PARAM = kFirmware_3_1_03;
	public static final int kFirmware_3_1_04 = 0X3104;
	public static final int kFirmware_3_1_05 = 0X3105;
	public static final int kFirmware_3_1_06 = 0X3106;
	public static final int kFirmware_3_1_07 = 0X3107;
	public static final int kFirmware_3_1_08 = 0X3108;
	/**
	 * A float copy of 0x3108, which is 12552.0, for comparing against the float firmware values.
	 */
	private static final float COPTER_VERSION_318 = kFirmware_3_1_08;
	public static final int kFirmware_3_1_09 = 0X3109;
	public static final int HDOP_VERSION_CODE = 12290;
	/**
	 * The decimal constants continue the hex series: 12554 is 0x310A, and 12559 is 0x310F.
	 */
	public static final int kFirmware_3_1_10 = 12554;
	public static final int kFirmware_3_1_11 = 12555;
	public static final int kFirmware_3_1_12 = 12556;
	public static final int kFirmware_3_1_13 = 12557;
	public static final int kFirmware_3_1_14 = 12558;
	public static final int kFirmware_3_1_15 = 12559;

	// 弹窗不在提示最大高度限制
	public static final String HIDE_MAX_HEIGHT_TIP = "0";

	// 弹窗提示最大高度限制
	public static final String SHOW_MAX_HEIGHT_TIP = "1";
	public static final int VR_MODE_VERSION = 6;

	// 取消倒计时绘制
	public static final String CancelHoverHide = "0";
	// 开启倒计时绘制
	public static final String CancelHoverShow = "1";

	protected static final int STEP_1 = 1;
	protected static final int STEP_2 = 2;
	protected static final int STEP_3 = 3;
	protected static final int STEP_4 = 4;
	protected static final int STEP_5 = 5;
	protected static final int STEP_6 = 6;
	protected static final int STEP_9 = 9;// 终点高度弹窗
	protected static final int STEP_10 = 10;// 延长教学
	protected static final int STEP_11 = 11; // 高级键弹窗出现之前的延迟
	protected static final int STEP_12 = 12; // 脖子经过弹窗
	protected static final int STEP_13 = 13; // 加速减速飞机弹窗，加速弹窗
	protected static final int STEP_22 = 22; // 加速减速飞机弹窗，减速弹窗
	protected static final int STEP_23 = 23; // 跳过加速减速飞机弹窗，跳过延迟飞机减速流程
	/**
	 * 30000, in the same units as GUIDE_SLEEP_TIME.
	 */
	public static final int SKIP_TEACH_TIP_12_TIME = 30000;
	public static boolean isStartCount = true;
	public static boolean isStartCount11 = true;
	public static int guide_control = 0;
	public static boolean isStartCount14 = true;
	public static boolean isStartCount12 = true;
	public static boolean isStartCount13 = true;
	static boolean prevIsRecording = false;
	// 加载地图图层是否完成
	protected static boolean mapLayerComplete = false;
	private int disConnectionCount = 0;

	// 飞机设置的最大高度值
	private int flyAltitudeLimit = 0;
	/**
	 * copter 是否可以起飞
	 */
	public static boolean canTakeoff = false;
	float elralioRtlValue;
	protected boolean isAltHoldSelected = false;
	/**
	 * 每次起飞时间和落地时间的时间差
	 */
	protected long flyTimeInterval = 0;
	private int SpinUpNumber = 0;
	/**
	 * 电池是否过低
	 */
	private boolean lowBattery = false;
	float totalFlyTime;
	/** copter连接的总时间 */
	protected long connectTimeInterval = 0;
	/** 判断copter是否连接的时间 */
	protected long sendCopterDataTime = 0;
	/**
	 * 手机电量检测时间
	 */
	protected long phoneBatteryCheckTime = 0;
	/**
	 * 飞机起飞后检测相机是否能用的时间
	 */
	protected long checkCamTime = 0;
	protected static long ArmTime = 0;
	public static final String VERSION_KEY = "version_key";

	/**
	 * 常量字符串
	 */
	public static final String COPTER_LAST_LNG_KEY = "copter_last_lng_key";
	public static final String COPTER_LAST_LAT_KEY = "copter_last_lat_key";
	// 起降点缓存key
	public static final String TAKE_OFF_POINT_CATCH_KEY = "take_off_point_catch_key";
	// 手机位置点缓存key
	public static final String LAST_PHONE_LOCATION_POINT_CATCH_KEY = "last_phone_location_point_catch_key";

	public static final String VERSION = "3.0.2";// 适配应用软件版本

	private boolean isEverDisconnect = false;
	/**
	 * 来自哪个页面
	 */
	public static final String ACTIVITY_SOURCE = "activity_source";
	/**
	 * flyFragment进入其他Activity的在Intent里的key
	 */
	public static final String FLY_FRAGMENT_SOURCE = "fly_fragment_source";
	/**
	 * HelpVideo在Intent里的key
	 */
	public static final String HELP_VIDEO_ACTIVITY_SOURCE = "help_video_activity_source";
	protected static boolean isForceNormalMode = false;
	public static boolean isFlying = false;// 是否在飞行
	protected static Command want2TakeoffOrUnlock = null; // 是否想起飞或解锁
	protected static ElralioMode currentElralioMode = null;
	protected static int currentStep = 0;
	public static final int EASY_SHOOT_VERSION = 5;
	private static UserClass.TUDPDataEh dataEh = new UserClass.TUDPDataEh();
	private static List<UserClass.TUDPDataEh> cacheDataEH = new ArrayList<UserClass.TUDPDataEh>();
	protected XWalkView xWalkWebView;
	protected static LatLng pTakeoffPosition;// 起飞点
	public static boolean youcansetexceptmap = false;
	/**
	 * 是否显示新手指引
	 */
	public static boolean isShowGuide = true;
	/**
	 * 3S模式新手引导缓存
	 */
	public static GuideCacheBean guideCacheBean = null;

	public static int avatarTip11NewThreadCounter = 0;
	public static int avatarTip12NewThreadCounter = 0;
	public static int avatarTip13NewThreadCounter = 0;
	public static int avatarTip14NewThreadCounter = 0;
	protected static boolean isShowSmartChooseDiv = false;

	static Timer elralioXzNTimer = null;
	public static SmartAerialMode currentAerialMode = null;// 当前处于某种环绕模式
	protected static ProcessingThread processingThread = null;
	private static CopterClient.ConnectionListener connectionListener = null;

	/**
	 * Runs processing() about every 70 ms for as long as the static processingFlag is true, so
	 * clearing that flag is the only way to stop it. Every Throwable is caught, including
	 * InterruptedException from sleep, so interrupt() does not end the loop. When processing()
	 * throws, the sleep is skipped and the next pass starts at once.
	 */
	protected class ProcessingThread extends Thread
	{
		@Override
		public void run()
		{
			while (processingFlag)
			{
				try
				{
					processing();
					Thread.sleep(70);
				}
				catch (Throwable e)
				{
					logger.writeLog(e.getLocalizedMessage());
				}
			}
		}
	}

	/**
	 * 传感器
	 */
	protected static SensorManager sensorManager = null;
	protected static boolean isCountingdown = false;// 判断是否倒计时降落
	static boolean reciprocalFlag = false;
	static int countTime = 0;
	protected static float targetAlt = 0;// 新起飞 可以接收到跳转指令的截止高度
	protected static boolean isTakeoffFinish = true;
	public static final int PULL_AWAY_MODE = 1;
	protected static long heartbeatTime = 0;
	/**
	 * 从飞机里读到的PID
	 */
	public static boolean readPID = true;
	public static Map<String, Float> readPidMap = null;
	protected static boolean hasHeartbeat = false;
	/**
	 * 用于急停和重启时不更新copter数据
	 */
	public static boolean isUpdateCopterData = true;// 更新copter数据
	public static boolean readVersionFlag = true;
	static int readTimeOut = 10;
	public static boolean readBlVersionFlag = true;
	public static int readBlTimeOut = 10;
	static boolean isShowNoGyroTips = false;
	protected static boolean isInterruptEasyShoot = false;
	protected static boolean isOneGuide = false;

	protected static boolean isForceGimbalGyroInitial = false;
	static Timer delayShowMode = null;

	protected static boolean isTfExit = false;

	/**
	 * Static, so a single lock is shared by every instance.
	 */
	private static ReentrantLock lock = new ReentrantLock();

	public static boolean landSay = false;
	private static boolean rtlSay = false;
	public static boolean isHealth = true;
	public static boolean isLowBatteryRtl = false;
	public static boolean isLowBattery = false;

	protected static final String CAMERA_SETTING_MODE_DISABLE = "0";
	protected static final String CAMERA_SETTING_MODE_ENABLE = "1";
	/** 用于使用SSID显示飞机连接状态为已连接时停止显示搜索动画 **/
	protected static boolean isShowBadSearched = false;
	protected static float ch4inValue = 0;
	public static final int CAMERA_STATUS_NONE = 0;
	/** 正在加载 */
	public static final int CAMERA_STATUS_LOADING = 1;
	public static final int CAMERA_STATUS_NORMAL = 2;
	final long OUT_OF_TIME;

	public enum OperateType {
		unlock, takeoff, newTakeoff, unLockandTakeoff, other
	}

	public static String pid;
	protected static boolean isBeInCamBallSetting = false;
	protected static boolean isShowSearched = false;
	protected static boolean showSearching = false;
	public static String firmwareVersion = null;
	public static float firmwareVersionValue = 0;
	public static float blVersionValue = 0;

	static long sendCopterTime = 0;
	static int gpsNum = 0;
	public static boolean isShowDraw8Tips = false;
	public static int isShowDraw8TipsTime = 3;

	/** 是否无人机在飞行计划 **/
	protected static boolean isFlyingPlan = false;// 是否无人机在飞行计划

	private static boolean isSetChannel = false;
	protected static OperateType operateType = null;

	public static boolean bFollowMe = false;
	public static boolean isInterruptFollowMe = false;
	/** 由于连接不够gps强度大，打断进入跟随我模式 */
	public static boolean isInterruptFollowMeAndTip = false;
	public static long isInterruptFollowMeAndTipTime = 0;
	/** 卫星信息 **/
	public static List<GpsSatellite> numSatelliteList = new ArrayList<GpsSatellite>();
	/** 正在使用的卫星数量 **/
	public static int numSatellite = 0;
	protected static boolean connectCopterFlag = false;
	static boolean showTimeFlag = true;
	static Thread showTimeThread = null;

	protected static boolean processingFlag = false;
	public static boolean landPush = false;
	public static boolean isGuideShowHDOP = false;

	private static final float TOTAL_TIME = 23;

	private boolean isSayRTLPoint2TakeOff = false;// 是否已经播放返航点为起飞点的语音提示
	private boolean isSayRTLPoint2Phone = false;// 是否已经播放返航点为手机位置的语音提示
	private long isSayRTLPoint2TakeOffTime = 0;
	private long isSayRTLPoint2PhoneTime = 0;

	private long checkCopterAndPhoneLocation = 0;// 首页检查飞机和phone位置的间隔时间
	private long writeLogTime = 0;// 写入日志的间隔时间
	private long lastSendTime = 0;// 上次发出命令的时间

	private long hideMaxHeightTipsTime = 0;
	private long lastSendSayTime = 0;// 上次播放声音的时间
	private long lastPullChannelSayTime = 0;// 上次摇杆拉回播放声音的时间

	public static final int SURROUND_MODE = 0;
	boolean isCallBackAvatarTip11 = false;

	List<LatLng> noflyZoomList = null;
	int accuracy1 = -1;
	int accuracy2 = -1;
	Timer showDraw8DialogTimer = null;

	private boolean alreadyUploadData = false;
	private boolean alreadyGetLowBatteryRTL = false;
	long pairedTime = 0;
	Timer sendUDPTimer = null;

	private int phone2copterDistant = 0;
	private int home2copterDistant = 0;
	LatLng copterLatlng = null;

	private StringBuilder attitudeBuilder = new StringBuilder();

	private static boolean isWriteNotFlyCircle = false;

	private static long testTime = 0;

	private long accuracy_time;
	Draw8TipsDialog draw8TipsDialog;
	public Thread tempThread = null;
	int guideFlyToStep = 0;
	Timer taskCompletedTimer = null;
	boolean isShowLock = false;
	float totalLandTime = 0.05F;
	float kTestValue = 20.0F;
	float kBatteryPercentOfLandOutdoor = 0.05F;
	float kBatteryPercentOfLandIndoor = 0.15F;
	List<String> easyShootList = null;
	long speakBatteryTime = 0;
	public long LowBatteryRtlTime = 0;
	long distanceTime = 0;
	private boolean isCamNotBusy = true;
	private long photoSuccessTime = 0;
	Timer guideOnConnectTimer = null;
	Intent batteryStatus = null;
	BroadcastReceiver batteryReceiver = null;
	Timer peace11Timer = null;
	Timer peace12Timer = null;
	Timer peace13Timer = null;
	boolean isCallbackTips8 = false;
	boolean isCallbackTips11 = false;
	boolean isCallBackAvatarTip12 = false;
	boolean isCallBackAvatarTip14 = false;
	Timer skipTeachTip12Timer = null;
	boolean isCallbackTips12 = false;
	boolean isCallbackTips13 = false;
	boolean isCallbackTips22 = false;
	boolean isCallbackTips14 = false;
	boolean isCallbackTips23 = false;
	LatLng lastPoint = new LatLng(0.0, 0.0);
	float lastLat = 0;
	long lastRtlRecordTime = 0;
	Thread teachTip23Thread = null;
	boolean isCallbackTips10 = false;
	Timer allBackTeachTip10Timer = null;
	boolean isCallbackTips4 = false;
	boolean isCallbackTips5 = false;

	/**
	 * battery
	 */
	int[] bmsCount = {0,0,0,0,0,0,0,0,0};
	long[] bmsTime = {0,0,0,0,0,0,0,0,0};
	long bmsDisplayTime = 0;
	final long OUT_OF_COUNT;
	boolean isDown;

	/**
	 * The final timeout and count fields are fixed here: OUT_OF_TIME is 10000 and OUT_OF_COUNT is
	 * 0.
	 */
	public GhostBaseActivity() {
		OUT_OF_TIME = 10000;
		OUT_OF_COUNT = 0;
		isDown = false;
	}

	/**
	 * CURRENT_VERSION is static, so the last ghost screen to be created or resumed sets it for all
	 * of them. onResume calls this again so that returning to a screen restores its own value.
	 */
	protected void setCurrentVersion() {
		if (this instanceof AvatarActivity) {
			CURRENT_VERSION = AVATAR_VERSION;
		} else if (this instanceof StandardActivity) {
			CURRENT_VERSION = STANDARD_VERSION;
		} else if (this instanceof SelfieActivity) {
			CURRENT_VERSION = SELFIE_VERSION;
		} else if (this instanceof WayPointActivity) {
			CURRENT_VERSION = WAYPOINT_VERSION;
		} else {
			CURRENT_VERSION = -1;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Most state here is static and outlives the previous screen, so these flags are reset on
		// every create rather than relying on field initialisers.
		want2TakeoffOrUnlock = null;
		noflyZoomList = new ArrayList<>();
		isWriteNotFlyCircle = false;
		mapLayerComplete = false;
		// Must run before the switch below, which reads CURRENT_VERSION to decide whether GPS and
		// sensors are set up.
		setCurrentVersion();
		initMessageFilter();
		super.onCreate(savedInstanceState);
		// Posted after super.onCreate, so listeners on the bus close their windows as this screen
		// is set up.
		closeOtherWindow();
		heartbeatTime = 0;
		youcansetexceptmap = false;
		initTakeoffFlag();
		currentMode = null;
		initCopterClient();
		initShowTimeThread();
		getAltitudeLimit();
		// Screens that leave CURRENT_VERSION at -1, and HOME_VERSION (2), which is not listed, get
		// no GPS or sensor setup.
		switch (CURRENT_VERSION) {
			case STANDARD_VERSION:
			case AVATAR_VERSION:
			case SELFIE_VERSION:
			case WAYPOINT_VERSION:
			case EASY_SHOOT_VERSION:
			case VR_MODE_VERSION:
				initGps();
				initSensor();
				break;
			default:
				break;
		}
		// Registered on every create, and unregistered in onDestroy.
		registerBatteryReceive();
	}

	/**
	 * 读取限高设置，低于50时恢复为默认值
	 */
	private void getAltitudeLimit() {
		// Any stored limit below 50, for example 30, is replaced by ALTITUDE_LIMIT_NUM and written
		// back, so later reads agree with the value used here.
		flyAltitudeLimit = PreferenceUtil.getInt(SettingHeightLimitOptionActivity.ALTITUDE_LIMIT_KEY);
		if (flyAltitudeLimit < 50) {
			flyAltitudeLimit = SettingHeightLimitOptionActivity.ALTITUDE_LIMIT_NUM;
			PreferenceUtil.putInt(SettingHeightLimitOptionActivity.ALTITUDE_LIMIT_KEY,
					SettingHeightLimitOptionActivity.ALTITUDE_LIMIT_NUM);
		}
	}

	@Override
	protected void onResume() {
		setCurrentVersion();
		resumeGuide();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Copter data updates are switched back on when the screen goes away, so a pause for an
		// emergency stop or restart does not carry into the next screen.
		isUpdateCopterData = true;
		unRegisterBatteryReceive();
	}

	protected void enterGuide() {
		Bundle bundle = getIntent().getExtras();
		// This can only turn the guide on, when the screen was opened from help video. It never
		// turns it off.
		if (bundle != null && StringUtil.equals(bundle.getString(ACTIVITY_SOURCE), HELP_VIDEO_ACTIVITY_SOURCE)) {
			isShowGuide = true;
		}
	}

	protected void guideLoading() {
	}

	private void closeOtherWindow() {
		MessageEvent event = new MessageEvent();
		event.setEventType(EventType.CLOSE_OTHER_WINDOW);
		EventBus.getDefault().post(event);
	}

	protected void lowBatteryRtlShowPushBtn() {
		if (CopterClient.mode == FlightMode.RTL && CopterClient.return_flight_time > CopterClient.remaining_flight_time
				&& isSupportNewTakeoff(firmwareVersionValue)) {
			// This only ever sets the flag true. The condition requires RTL mode, a return time
			// longer than the remaining flight time, and firmware that supports the new takeoff.
			isLowBatteryRtl = true;
		}
	}

	/**
	 * 只向页面发送格式为 javascript:函数名(参数) 的命令
	 */
	protected void sendMessage(String message) {
		// A null message is ignored. A message is dropped without logging while youcansetexceptmap
		// is false, and onCreate sets it false. It is only logged when there is no web view.
		if (message != null) {
			if (xWalkWebView != null) {
				if (youcansetexceptmap) {
					// Only strings shaped like javascript:name(args) reach the page. The name is
					// word characters, and args may hold word characters, dot, space, comma,
					// hyphen, double quote, colon, exclamation mark, apostrophe and two full-width
					// punctuation marks. "javascript:maxHeightTip(1)" passes, while
					// "javascript:a(b(c))" fails because parentheses are not allowed inside the
					// arguments.
					if (message.matches("^javascript:{1}[\\w_]+\\({1}[\\w. \uff0c\u3002,\\-\":!']*\\){1}$")) {
						xWalkWebView.load(message, null);
					} else {
						logger.writeLog("\u9519\u8bef\u547d\u4ee4====" + message);
						LogUtils.d("\u9519\u8bef\u547d\u4ee4====" + message);
					}
				}
			} else {
				LogUtils.d("message=" + message);
				LogUtils.d("xWalkWebView=null");
			}
		}
	}

	protected void openMultiPlan() {
		EventBus.getDefault()
				.post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("openMultiPlan", "", true)));
	}

	protected void maxHeightTip(String index) {
		EventBus.getDefault()
				.post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("maxHeightTip", index, true)));
	}

	/**
	 * Checks run in this order: taking off, then low battery or low-battery return, then BMS
	 * error, then landing, then connection. With low battery in a mode other than RTL or LAND,
	 * with a BMS error, or when not connected, nothing happens and no message is shown.
	 */
	protected void enterSmart() {
		if (copterClient.isTakingOff) {
			showCopterMessageSay(ResourceManager.getString(R.string.the_drone_is_takingoff_can_t_use_smart_shots));
		} else if (!isLowBattery() && !copterClient.isLowBatteryRTL()) {
			if (!hasBmsError()) {
				if (CopterClient.mode == FlightMode.LAND) {
					showCopterMessageSay(ResourceManager.getString(R.string.the_drone_is_landing_can_not_use_smart_shots));
				} else if (copterClient.isCopterConnected()) {
					EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI,
							getMessage("showSmartChooseDiv", "", true)));
					// The previous aerial mode is cleared and loiter is set before the chooser is
					// marked as shown.
					currentAerialMode = null;
					setAerialModeLoiter();
					isShowSmartChooseDiv = true;
				}
			}
		} else if (CopterClient.mode == FlightMode.RTL) {
			showCopterMessageSay(ResourceManager.getString(R.string.Gps_Low_battery_Drone_will_auto_return_now));
		} else if (CopterClient.mode == FlightMode.LAND) {
			showCopterMessageSay(ResourceManager.getString(R.string.auto_low_battery_auto_land_text));
		}
	}

	/**
	 * Applies the same checks as enterSmart but opens the orbit panel. It also sets
	 * isShowSmartChooseDiv.
	 */
	protected void enterHr() {
		if (copterClient.isTakingOff) {
			showCopterMessageSay(ResourceManager.getString(R.string.the_drone_is_takingoff_can_t_use_smart_shots));
		} else if (!isLowBattery() && !copterClient.isLowBatteryRTL()) {
			if (!hasBmsError()) {
				if (CopterClient.mode == FlightMode.LAND) {
					showCopterMessageSay(ResourceManager.getString(R.string.the_drone_is_landing_can_not_use_smart_shots));
				} else if (copterClient.isCopterConnected()) {
					EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI,
							getMessage("showOrbitDiv", "", true)));
					currentAerialMode = null;
					setAerialModeLoiter();
					isShowSmartChooseDiv = true;
				}
			}
		} else if (CopterClient.mode == FlightMode.RTL) {
			showCopterMessageSay(ResourceManager.getString(R.string.Gps_Low_battery_Drone_will_auto_return_now));
		} else if (CopterClient.mode == FlightMode.LAND) {
			showCopterMessageSay(ResourceManager.getString(R.string.auto_low_battery_auto_land_text));
		}
	}

}
