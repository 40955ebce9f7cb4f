/*
 * Drives the ghost flight screens. Copter telemetry callbacks update shared flags and the dataEh
 * record, and each change reaches the web page as a "javascript:" call that getMessage builds and
 * EventBus posts as SEND_MESSAGE_TO_UI. Page commands are parsed by getCommand and end in methods
 * that arm, take off, land, return, loiter, follow, fly to a point or start a smart shot. A smart
 * shot steers by writing RC values into CopterClient's ch1out to ch7out, and smartStop unwinds it.
 * A 70 ms processing loop, a one-second flight-time thread and a one-second UDP timer run beside
 * the callbacks, and CURRENT_VERSION selects the branches.
 */
package com.app.ehang.copter.activitys.ghost.base;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import com.app.ehang.copter.R;
import com.app.ehang.copter.action.BluetoothAction;
import com.app.ehang.copter.activitys.NewHome.home.HomeActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.SettingHeightLimitOptionActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.fragments.CopterSettingFragment;
import com.app.ehang.copter.activitys.ghost.AvatarActivity;
import com.app.ehang.copter.activitys.ghost.SelfieActivity;
import com.app.ehang.copter.activitys.ghost.StandardActivity;
import com.app.ehang.copter.activitys.ghost.WayPointActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.CompassBean;
import com.app.ehang.copter.bean.Convert_XY;
import com.app.ehang.copter.bean.CopterData;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.GuideCacheBean;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.bean.NotFlyZone;
import com.app.ehang.copter.bean.NotFlyZoneUserData;
import com.app.ehang.copter.bean.Parameter;
import com.app.ehang.copter.bean.SensorOffsetBean;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.bean.UserFlightDataDBGroup;
import com.app.ehang.copter.dialog.Draw8TipsDialog;
import com.app.ehang.copter.event.Command;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.AvatarThread;
import com.app.ehang.copter.thread.FollowMeThread;
import com.app.ehang.copter.thread.ParameterThread;
import com.app.ehang.copter.thread.UploadUserActionThread;
import com.app.ehang.copter.utils.CalculateDistance;
import com.app.ehang.copter.utils.CommonUtils;
import com.app.ehang.copter.utils.CopterDataUtil;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.MapUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.SensorFusion;
import com.app.ehang.copter.utils.SensorOffset;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.UserActionUtil;
import com.app.ehang.copter.utils.UserFlightDataUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.CopterParams;
import com.elralio.gcs_amap.comms.DataReceiveEvent;
import com.elralio.gcs_amap.comms.EhError;
import com.elralio.gcs_amap.comms.FlightMode;
import com.elralio.gcs_amap.comms.Locationwp;
import com.elralio.gcs_amap.comms.OnSdkCallback;
import com.elralio.gcs_amap.comms.OnSendResultListener;
import com.elralio.gcs_amap.comms.OnTakeOffFinish;
import com.elralio.gcs_amap.comms.OnWriteListener;
import com.elralio.gcs_amap.comms.RequestError;
import com.elralio.gcs_amap.comms.ballcam.BallCamDefaultSetting;
import com.elralio.gcs_amap.comms.ballcam.BallCamParam;
import com.elralio.gcs_amap.comms.ballcam.BallCamParamTransfer;
import com.elralio.gcs_amap.comms.ballcam.PhotoQuality;
import com.elralio.gcs_amap.comms.ballcam.PhotoResolution;
import com.elralio.gcs_amap.comms.ballcam.SetISO;
import com.elralio.gcs_amap.comms.ballcam.VideoQuality;
import com.elralio.gcs_amap.comms.ballcam.VideoResolution;
import com.elralio.net.UserClass;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.EnumUtils;
import org.xwalk.core.XWalkView;

/**
 * Most fields are static, so every ghost screen subclass and instance shares and overwrites the
 * same state.
 *
 * Base for the ghost flight screens. Flight state is kept in static fields so every subclass
 * instance sees the same values; only the fly-to timer and isShowLock belong to each instance.
 *
 * Base screen for the copter apps. It turns telemetry callbacks into "javascript:" call strings
 * and posts them to the UI as SEND_MESSAGE_TO_UI events on EventBus. Most state is static, so
 * every instance of a subclass reads and writes the same flags.
 *
 * Shared base for the ghost screens. It arms or arms-and-takes-off, parses web commands, handles
 * parameter and compass data from the copter, and shows the figure-8 calibration dialog. Most
 * state is static, so it is shared by every subclass instance.
 *
 * Most state here is static, so it is shared by every activity built on this class.
 *
 * Base activity holding the guide and connection state. The guide state lives in static fields, so
 * every subclass instance shares it and it survives when the activity is recreated.
 *
 * Base for the ghost screens. It maps copter error text and battery failsafe codes to prompts, and
 * uses the volume keys as camera shortcuts.
 *
 * Base screen for the ghost activities. It turns copter commands into user-action records, and it
 * holds the shared version code and the shared processing loop.
 */
@SuppressWarnings("WeakerAccess")
public class GhostBaseActivity extends BaseActivity implements BluetoothAction, DataReceiveEvent, SensorEventListener,
		GpsStatus.Listener, LocationListener, CopterClient.OnRequestErrorListener {

	private final static String TAG = "GhostBaseActivity";


	/**
	 * Shared by every getMessage call on every thread. The lock field guards it, and setLength(0)
	 * empties it before each message is built, so its contents hold only until the next call from
	 * any screen.
	 */
	static StringBuilder builder = new StringBuilder();
	/**
	 * Previous point for the flight odometer. gpsStatus overwrites its latitude and longitude in
	 * place after each segment it measures. Its first value is whatever position CopterClient held
	 * when this screen object was constructed.
	 */
	protected LatLng prevLatLng = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);// 之前的经纬度

	//无人机当前飞行数据
	protected CopterData data = CopterData.getInstance();
	/**
	 * Set from every armed heartbeat. cleanMode, onCreate and refresh set it back to null.
	 * heartbeat reads it together with isArming to decide whether the mode label may be posted
	 * yet.
	 */
	protected static FlightMode currentMode;// The previous status of copter
	/**
	 * Raised just before doARM(true) in both unlock paths and lowered in both arm callbacks. While
	 * it is up and the heartbeat mode is ALT_HOLD, heartbeat leaves it up and skips the showmode
	 * post, so the label set by the arm callback is not overwritten.
	 */
	protected static boolean isArming = false;// Flag of aircraft lock
	protected static boolean isSay = false;// Flag of voice broadcast
	/**
	 * Last known GPS location, read once by initGps when it creates the manager. Later positions
	 * arrive through onLocationChanged and do not update this field.
	 */
	protected static Location location;
	/**
	 * Created only by initGps and set back to null by unRegisterLocationChangeListener. Because it
	 * is static, a screen that finds it already set reuses it and is not itself registered for
	 * location updates. follow reads it directly to test whether GPS is enabled.
	 */
	protected static LocationManager locationManager;
	protected static final String BLANK_URL = "about:blank";
	/**
	 * Built in FUSION mode by initSensor along with sensorManager.
	 * unRegisterSensorManagerListeners calls clearData on it and then drops it. Nothing in this
	 * class reads its output.
	 */
	@SuppressWarnings("unused")
	protected static SensorFusion sensorFusion;
	/**
	 * Battery percentage threshold for the first guide prompt. CopterConnect compares bp with the
	 * literal 69 and teachTip1 with 69.00, not with this constant, so changing it moves neither
	 * check.
	 */
	protected static final int GUIDE_BP = 69;
	/**
	 * Battery percentage from sysStatus. It is the reported value when that value is not 255, and
	 * otherwise it is derived from voltage by copterUtil. It is posted to the page divided by 100,
	 * so 75 goes out as 0.75.
	 */
	public static double bp;
	public static final int GUIDE_NONE = 0;
	public static final int GUIDE_FORWARD = 1;// 前进
	public static final int GUIDE_LEFT_RIGHT = 2;// 左右拨动
	public static final int GUIDE_HEAD = 3;
	public static final int GUIDE_SLEEP_TIME = 10 * 1000;
	/**
	 * Codes stored in CURRENT_VERSION. setCurrentVersion assigns only 1, 3, 4, 0 or -1, and this
	 * class never assigns 2, 5 or 6. Many branches still test for those three values:
	 * EASY_SHOOT_VERSION is 5 and VR_MODE_VERSION is 6.
	 */
	public static final int AVATAR_VERSION = 1;// avatar跟随新手指引
	public static final int SELFIE_VERSION = 3;
	public static final int WAYPOINT_VERSION = 4;// 航点规划新手指引
	public static final int HOME_VERSION = 2;// home跟随新手指引
	public static final int STANDARD_VERSION = 0;// 普通模式新手指引
	/**
	 * The tilt-polling loops compare |mRoll| and |mPitch| with the literal 15, not with this
	 * constant, so changing it does not move their threshold.
	 */
	protected static final int ROLL_PITCH_OFFSET = 15;

	private static final int ACCURACY_INDEX = -1;
	private static final int MAX_DISTANCE = 20000;
	protected static String sStartUrl = null;

	/**
	 * 当前飞控保存的拍照张数
	 */
	public static int photoNumber = 0;
	public static boolean photoMode = false;
	/**
	 * 设置飞行器参数
	 */
	//无人机当前设置
	public static CopterSetting copterSetting = null;// 获得飞机的设置数据
	/**
	 * Copter position minus phone position, captured when following starts in startFollow. For
	 * example, a copter latitude of 10.0003 and a phone latitude of 10.0000 give Latoffset 0.0003.
	 */
	public static double Latoffset = 0;
	public static double Longoffset = 0;
	/**
	 * Static tilt values, read every 500 ms by the avatarTip12/13 polling threads.
	 */
	// 通过手机陀螺仪获得的姿态角
	protected static float mRoll, mPitch;
	// 通过飞机的姿态计算出的航向
	public static float copterInBear;
	// 通过手机获取到的当前手机的方向
	public static float phoneInBear;
	/**
	 * Accepted compass samples, appended by getCompassData and getCompassData2 respectively. A
	 * sample is added only when at least one magnetometer axis differs by more than 2 from the
	 * last accepted sample.
	 */
	public static List<CompassBean> compassList = new ArrayList();
	public static List<CompassBean> compassList2 = new ArrayList();
	/**
	 * Last accepted sample, shared by both compass streams. A sample from one stream can therefore
	 * suppress a near-identical sample from the other.
	 */
	private static CompassBean lastCompassValue;
	// 获取到GPS的信号值
	protected int satellite;
	// 飞机的位置
	static LatLng copterLocation;
	/**
	 * Copter position created on the first gpsStatus call and updated in place on later calls.
	 * Code holding the reference always sees the newest position. The odometer and the take-off
	 * distance both read it.
	 */
	protected static LatLng CopterLatLng;
	// 移图的飞机的位置
	static LatLng mapLocation;
	//手机当前位置
	// 手机的位置
	public static LatLng phoneLocation;
	//无人机起飞位置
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
	/**
	 * NEW_NULOCK_VERSION_CODE and WRITE_PARAM are aliases of two of these codes. The firmware
	 * checks in this class compare firmwareVersionValue with literals such as 12288, 12290, 12544,
	 * 12545 and 12552, not with these names.
	 */
	public static final int kFirmware_3_1_01 = 0X3101;
	public static final int NEW_NULOCK_VERSION_CODE = kFirmware_3_1_01;
	public static final int kFirmware_3_1_02 = 0X3102;
	public static final int kFirmware_3_1_03 = 0X3103;
	public static final int WRITE_PARAM = kFirmware_3_1_03;
	public static final int kFirmware_3_1_04 = 0X3104;
	public static final int kFirmware_3_1_05 = 0X3105;
	public static final int kFirmware_3_1_06 = 0X3106;
	public static final int kFirmware_3_1_07 = 0X3107;
	public static final int kFirmware_3_1_08 = 0X3108;
	private static final float COPTER_VERSION_318 = kFirmware_3_1_08;
	public static final int kFirmware_3_1_09 = 0X3109;
	/**
	 * isSupportHDOP uses this same number and needs the firmware value to be strictly greater than
	 * it.
	 */
	public static final int HDOP_VERSION_CODE = 12290;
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
	/**
	 * CURRENT_VERSION value for the VR screen. isVRModeVersion and several switches test the
	 * literal 6, not this name.
	 */
	public static final int VR_MODE_VERSION = 6;

	// 取消倒计时绘制
	public static final String CancelHoverHide = "0";
	// 开启倒计时绘制
	public static final String CancelHoverShow = "1";

	/**
	 * Guide step numbers. currentStep is compared with the literals 2, 4, 5, 10, 11, 12, 22 and
	 * 23, not with these names.
	 */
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
	 * callBackTeachTip12 schedules its skip timer with the literal 30 * 1000, which equals this
	 * value.
	 */
	public static final int SKIP_TEACH_TIP_12_TIME = 30000;
	/**
	 * Loop flag of the avatarPeaceTip polling thread. avatarPeaceTip sets it true, and nothing in
	 * this class sets it false.
	 */
	public static boolean isStartCount = true;
	/**
	 * Loop flags of the tip 11 to 14 polling threads. Each tip method clears all four before
	 * setting its own, so older loops stop on their next 500 ms check. closeGuideThread clears all
	 * of them.
	 */
	public static boolean isStartCount11 = true;
	/**
	 * Set to 1, 2 or 3 by peace11, peace12 and peace13. The first two timers reset it to 0 when
	 * they fire after 10 s, but the peace13 timer does not. closeGuideThread also resets it to 0.
	 */
	public static int guide_control = 0;
	public static boolean isStartCount14 = true;
	public static boolean isStartCount12 = true;
	public static boolean isStartCount13 = true;
	/**
	 * Set by a successful startVideo and cleared by takePhoto and the restore timer. If it is set
	 * when the camera returns to standby, camStatusChange waits 2 s before restoring photo mode.
	 */
	static boolean prevIsRecording = false;
	// 加载地图图层是否完成
	protected static boolean mapLayerComplete = false;
	private int disConnectionCount = 0;

	/**
	 * With the default of 0, every altitude at or above zero counts as over the limit, which
	 * blocks orbit and all the mode starts.
	 */
	// 飞机设置的最大高度值
	private int flyAltitudeLimit = 0;
	/**
	 * copter 是否可以起飞
	 */
	public static boolean canTakeoff = false;
	/**
	 * Fraction of battery needed to return home, computed by showRtlTime. It is never below 0.15.
	 */
	float elralioRtlValue;
	/**
	 * Read only by the "Bad Velocity" branch of onError; this class never sets it.
	 */
	protected boolean isAltHoldSelected = false;
	//飞行"数据积累"计时器,即计时"每飞1s,数据累积+1"的过程中,上次记录的时间戳
	/**
	 * 每次起飞时间和落地时间的时间差
	 */
	protected long flyTimeInterval = 0;
	/**
	 * Tick counter for the XZN timer, reset to 0 by elralioXzNStart. It belongs to each screen
	 * object, but the timer is static.
	 */
	private int SpinUpNumber = 0;
	/**
	 * 电池是否过低
	 */
	private boolean lowBattery = false;
	/**
	 * Battery fraction from showRtlTime: battery_remaining times 0.01, capped at 1.
	 */
	float totalFlyTime;
	/** copter连接的总时间 */
	protected long connectTimeInterval = 0;
	//更新返航点位置的时间戳记录
	/** 判断copter是否连接的时间 */
	protected long sendCopterDataTime = 0;
	//飞行界面检查手机电量的时间戳记录
	/**
	 * 手机电量检测时间
	 */
	protected long phoneBatteryCheckTime = 0;
	/**
	 * 飞机起飞后检测相机是否能用的时间
	 */
	protected long checkCamTime = 0;
	/**
	 * Time of the latest unlock request, recorded before doARM in both unlock paths.
	 */
	protected static long ArmTime = 0;
	public static final String VERSION_KEY = "version_key";

	/**
	 * 常量字符串
	 */
	public static final String COPTER_LAST_LNG_KEY = "copter_last_lng_key";
	/**
	 * heartbeat and setMapType read and write these preferences through the literal strings
	 * "copter_last_lat_key" and "copter_last_lng_key". takeoffSuccess, heartbeat and CopterConnect
	 * use "take_off_point_catch_key" and "last_phone_location_point_catch_key" the same way.
	 * Changing a constant's value does not move the stored data.
	 */
	public static final String COPTER_LAST_LAT_KEY = "copter_last_lat_key";
	// 起降点缓存key
	public static final String TAKE_OFF_POINT_CATCH_KEY = "take_off_point_catch_key";
	// 手机位置点缓存key
	public static final String LAST_PHONE_LOCATION_POINT_CATCH_KEY = "last_phone_location_point_catch_key";

	public static final String VERSION = "3.0.2";// 适配应用软件版本

	/**
	 * Set by CopterDisconnect. Until then, CopterConnect adds the stored user flight time to the
	 * flight record on every connect.
	 */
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
	/**
	 * Set when an arm request succeeds and cleared by the next armed heartbeat.
	 */
	protected static boolean isForceNormalMode = false;
	/**
	 * 飞行状态
	 */
	public static boolean isFlying = false;// 是否在飞行
	/**
	 * Stored by showGimbalModify. The gimbal-gyro-ready listener consumes and clears it, and
	 * onCreate also clears it.
	 */
	protected static Command want2TakeoffOrUnlock = null; // 是否想起飞或解锁
	/**
	 * Last mode sent through elralioShowMode; initAerialMode clears it.
	 */
	protected static ElralioMode currentElralioMode = null;
	/**
	 * Current guide step. The tip methods and their delayed threads set it; hudInfo, setChannel,
	 * heartbeat and the tip guards read it.
	 */
	protected static int currentStep = 0;
	public static final int EASY_SHOOT_VERSION = 5;
	//发送给服务器的东西
	private static UserClass.TUDPDataEh dataEh = new UserClass.TUDPDataEh();
	/**
	 * Flushed to CopterDataUtil on a background thread at the first disarmed heartbeat, then
	 * cleared even if the write throws.
	 */
	private static List<UserClass.TUDPDataEh> cacheDataEH = new ArrayList<UserClass.TUDPDataEh>();
	/**
	 * Page that sendMessage loads calls into. While it is null, every call is only logged.
	 */
	protected XWalkView xWalkWebView;
	/**
	 * Take-off point converted for the map by showTakeoffLocation.
	 */
	protected static LatLng pTakeoffPosition;// 起飞点
	/**
	 * Gate for page-bound work. sendMessage loads nothing while it is false. The search-box
	 * updates, the volume-key camera shortcuts and writeNotFlyZone also wait for it. onCreate and
	 * refresh reset it to false.
	 */
	public static boolean youcansetexceptmap = false;
	/**
	 * 提示信息
	 */
	/**
	 * 是否显示新手指引
	 */
	public static boolean isShowGuide = true;
	/**
	 * 3S模式新手引导缓存
	 */
	public static GuideCacheBean guideCacheBean = null;

	/**
	 * Number of live polling threads per tip. A tip starts a new thread only while its counter is
	 * below 1.
	 */
	public static int avatarTip11NewThreadCounter = 0;
	public static int avatarTip12NewThreadCounter = 0;
	public static int avatarTip13NewThreadCounter = 0;
	public static int avatarTip14NewThreadCounter = 0;
	/**
	 * Set when the smart-shot or orbit menu is shown and cleared by initAerialMode.
	 */
	protected static boolean isShowSmartChooseDiv = false;

	/**
	 * Static, so elralioXzNStart can cancel a timer left by an earlier start before scheduling a
	 * new one. elralioXzNStop cancels it and sets it to null.
	 */
	static Timer elralioXzNTimer = null;
	/**
	 * Enum constants are shared singletons, so the value and positions stored on the current mode
	 * stay until the next start overwrites them.
	 */
	public static SmartAerialMode currentAerialMode = null;// 当前处于某种环绕模式
	/**
	 * Handle to the loop started by initProcessingThread. destroyProcessingThread sets it to null
	 * after lowering the flag.
	 */
	protected static ProcessingThread processingThread = null;
	private static CopterClient.ConnectionListener connectionListener = null;

	/**
	 * Runs processing() about every 70 ms for as long as the static processingFlag is true, so
	 * clearing that flag is the only way to stop it. Every Throwable is caught, including
	 * InterruptedException from sleep, so interrupt() does not end the loop. When processing()
	 * throws, the sleep is skipped and the next pass starts at once.
	 */
    // Calls processing() every 70 ms while processingFlag is set
    protected class ProcessingThread extends Thread {
        @Override
        public void run() {
            while (processingFlag) {
                try {
                    processing();
                    Thread.sleep(70);
                } catch (Throwable e) {
                    BaseActivity.logger.writeLog(e.getLocalizedMessage());
                }
            }
        }
    }

	/**
	 * 传感器
	 */
	protected static SensorManager sensorManager = null;
	/**
	 * Set by countdown() and cleared by closeCountdown(). While it is set, setOrbitCenter,
	 * elralioCzStart and elralioLYStart refuse to start.
	 */
	protected static boolean isCountingdown = false;// 判断是否倒计时降落
	/**
	 * True while the takeoff countdown thread runs. takeOffProcessing ignores calls while it is
	 * set; the launch step and takeoffSuccess clear it.
	 */
	static boolean reciprocalFlag = false;
	/**
	 * Countdown value spoken by the takeoff thread: 3, then 2, then 1 at launch.
	 */
	static int countTime = 0;
	// 智能航拍中的目标高度
	protected static float targetAlt = 0;// 新起飞 可以接收到跳转指令的截止高度
	/**
	 * Set false by takeoffSuccess, except on the waypoint screen. takeoffFinish, mode commands, a
	 * GPS-mode change and BMS handling set it true again. heartbeat, the fly-to watcher and
	 * showBmsString test it.
	 */
	protected static boolean isTakeoffFinish = true;
	public static final int PULL_AWAY_MODE = 1;
	/**
	 * attitude posts setheartbeat and recomputes isFlying once this is more than 1000 ms old.
	 * onCreate and refresh set it to zero so the next attitude call does both at once.
	 */
	protected static long heartbeatTime = 0;
	/**
	 * 从飞机里读到的PID
	 */
	public static boolean readPID = true;
	/**
	 * PID values collected so far, taken from CopterSettingFragment.CopterInfo.getReadMap().
	 * paired clears it and sets readPID so that heartbeat reads them again.
	 */
	public static Map<String, Float> readPidMap = null;
	/**
	 * True from CopterConnect until CopterDisconnect.
	 */
	protected static boolean hasHeartbeat = false;
	/**
	 * 用于急停和重启时不更新copter数据
	 */
	public static boolean isUpdateCopterData = true;// 更新copter数据
	/**
	 * The firmware and bootloader version reads each retry from heartbeat up to 10 times. The
	 * flags stop the retries, and getParamValue resets the counters to 10 when a reply arrives.
	 */
	public static boolean readVersionFlag = true;
	static int readTimeOut = 10;
	public static boolean readBlVersionFlag = true;
	public static int readBlTimeOut = 10;
	/**
	 * Makes the no-gyroscope notice in setGimbalheading appear once per process.
	 */
	static boolean isShowNoGyroTips = false;
	protected static boolean isInterruptEasyShoot = false;
	protected static boolean isOneGuide = false;

	protected static boolean isForceGimbalGyroInitial = false;
	/**
	 * 录像结束后延时恢复拍照模式的定时器
	 */
	static Timer delayShowMode = null;

	protected static boolean isTfExit = false;

	/**
	 * Guards builder in getMessage, which is called from the UI thread, timers and worker threads
	 * alike.
	 */
	private static ReentrantLock lock = new ReentrantLock();

	/**
	 * Set once the low-battery landing has been handled in sysStatus; initProcessingThread clears
	 * it.
	 */
	public static boolean landSay = false;
	/**
	 * Set when autoRTL warns. sysStatus stops calling autoRTL while it is set, and
	 * initProcessingThread clears it only when not flying.
	 */
	private static boolean rtlSay = false;
	/**
	 * Set false when sysStatus finds any of the health bits 0x01, 0x02, 0x04, 0x08 or 0x20
	 * missing.
	 */
	public static boolean isHealth = true;
	/**
	 * Set by sysStatus once per low-battery return, or by lowBatteryRtlShowPushBtn. It is cleared
	 * on disarm, on connect and by initProcessingThread.
	 */
	public static boolean isLowBatteryRtl = false;
	/**
	 * 是否低电量
	 */
	//低电量
	public static boolean isLowBattery = false;

	/**
	 * setCameraSettingMode is called with the literals "0" and "1", matching these values. "0" is
	 * used while recording, busy or not initialised, and "1" otherwise.
	 */
	protected static final String CAMERA_SETTING_MODE_DISABLE = "0";
	protected static final String CAMERA_SETTING_MODE_ENABLE = "1";
	/** 用于使用SSID显示飞机连接状态为已连接时停止显示搜索动画 **/
	protected static boolean isShowBadSearched = false;
	protected static float ch4inValue = 0;
	public static final int CAMERA_STATUS_NONE = 0;
	/** 正在加载 */
	public static final int CAMERA_STATUS_LOADING = 1;
	public static final int CAMERA_STATUS_NORMAL = 2;
	/**
	 * Assigned 10000 in the constructor.
	 */
	final long OUT_OF_TIME;

	/**
	 * Arming action interrupted by a no-fly prompt. elralioNoflyBan stores it, and stillWantToFly
	 * replays it.
	 */
	public enum OperateType {
		unlock, takeoff, newTakeoff, unLockandTakeoff, other
	}

	/**
	 * PID summary built by CopterSettingFragment.CopterInfo.getPID once heartbeat has all six
	 * values.
	 */
	public static String pid;
	protected static boolean isBeInCamBallSetting = false;
	protected static boolean isShowSearched = false;
	protected static boolean showSearching = false;
	/**
	 * 飞行器固件版本
	 */
	public static String firmwareVersion = null;
	/**
	 * Raw FIRMWARE_VERSION value. It is compared with numeric thresholds, for example more than
	 * 12290 for HDOP and at least 12545 for the one-command takeoff. cleanFirmwareVersion sets it
	 * back to 0.
	 */
	public static float firmwareVersionValue = 0;
	public static float blVersionValue = 0;

	/**
	 * gpsStatus sends the copter's map position at most once a second.
	 */
	static long sendCopterTime = 0;
	/**
	 * Priming count for the odometer. The first qualifying position only raises it to 1. The
	 * second seeds prevLatLng and sets it to 2. Later positions add distance. Nothing in this
	 * class resets it.
	 */
	static int gpsNum = 0;
	/**
	 * CopterConnect resets these to false and 3.
	 */
	public static boolean isShowDraw8Tips = false;
	public static int isShowDraw8TipsTime = 3;

	/** 是否无人机在飞行计划 **/
	protected static boolean isFlyingPlan = false;// 是否无人机在飞行计划

	/**
	 * Lets channels raise ch3out to the throttle stick value once. initProcessingThread clears it,
	 * and a setchannel command sets it.
	 */
	private static boolean isSetChannel = false;
	/**
	 * Pending action saved by elralioNoflyBan. stillWantToFly reads it and does not clear it.
	 */
	protected static OperateType operateType = null;

	//是否进入自动跟随
	public static boolean bFollowMe = false;
	//是否因为控制打破自动跟随
	public static boolean isInterruptFollowMe = false;
	/** 由于连接不够gps强度大，打断进入跟随我模式 */
	public static boolean isInterruptFollowMeAndTip = false;
	/**
	 * Timestamp for the interrupted-follow tip; nothing in this class reads it.
	 */
	public static long isInterruptFollowMeAndTipTime = 0;
	/** 卫星信息 **/
	public static List<GpsSatellite> numSatelliteList = new ArrayList<GpsSatellite>();
	/** 正在使用的卫星数量 **/
	public static int numSatellite = 0;
	/**
	 * Cleared by initProcessingThread.
	 */
	protected static boolean connectCopterFlag = false;
	/**
	 * Loop flag and handle for the single flight-time thread. Because both are static,
	 * initShowTimeThread starts the thread once per process until destroyShowTimeThread clears
	 * them.
	 */
	static boolean showTimeFlag = true;
	static Thread showTimeThread = null;

	/**
	 * Loop flag of ProcessingThread. setLoiter, Land, setAuto and startFollow also read it when
	 * they choose setMode's second argument.
	 */
	protected static boolean processingFlag = false;
	/**
	 * True while the land button is held, from landPushing until landPushEnd.
	 */
	public static boolean landPush = false;
	/**
	 * Loop flag of the search poll in teachTip7. The poll clears it once takeoff is allowed.
	 */
	public static boolean isGuideShowHDOP = false;

	private static final float TOTAL_TIME = 23;

	/**
	 * Each of these flags lets processing() announce a home-point change once per switch between
	 * the take-off point and the phone position. The matching timestamps keep the announcements at
	 * least 3 s apart.
	 */
	private boolean isSayRTLPoint2TakeOff = false;// 是否已经播放返航点为起飞点的语音提示
	private boolean isSayRTLPoint2Phone = false;// 是否已经播放返航点为手机位置的语音提示
	private long isSayRTLPoint2TakeOffTime = 0;
	private long isSayRTLPoint2PhoneTime = 0;

	/**
	 * writeNotFlyZone recalculates at most every 500 ms.
	 */
	private long checkCopterAndPhoneLocation = 0;// 首页检查飞机和phone位置的间隔时间
	private long writeLogTime = 0;// 写入日志的间隔时间
	/**
	 * hudInfo posts the height-limit tip at most every 3 s and speaks it at most every 6 s.
	 * setChannel speaks it at most every 3 s. These three timestamps enforce those gaps.
	 */
	private long lastSendTime = 0;// 上次发出命令的时间

	private long hideMaxHeightTipsTime = 0;
	private long lastSendSayTime = 0;// 上次播放声音的时间
	private long lastPullChannelSayTime = 0;// 上次摇杆拉回播放声音的时间

	public static final int SURROUND_MODE = 0;
	boolean isCallBackAvatarTip11 = false;

	/**
	 * Zones already drawn, checked with contains. onCreate starts a new list, so a recreated
	 * screen draws the zones again.
	 */
	List<LatLng> noflyZoomList = null;
	int accuracy1 = -1;
	int accuracy2 = -1;
	/**
	 * Pending 2 s timer that opens the compass dialog. onAccuracyChanged creates it at most once
	 * until it is cleared.
	 */
	Timer showDraw8DialogTimer = null;

	/**
	 * Makes the user-info upload in getParamValue happen once per screen object.
	 */
	private boolean alreadyUploadData = false;
	/**
	 * Ends the FS_POWER_RTL polling loop once a reply arrives. Nothing in this class sets it back
	 * to false.
	 */
	private boolean alreadyGetLowBatteryRTL = false;
	/**
	 * paired speaks the binding message at most once every 8 s.
	 */
	long pairedTime = 0;
	/**
	 * Created and cancelled by initSendUDPTimer and destroySendUDPTimer.
	 */
	Timer sendUDPTimer = null;

	private int phone2copterDistant = 0;
	private int home2copterDistant = 0;
	//无人机当前位置
	LatLng copterLatlng = null;

	/**
	 * Buffer for the copter_3d argument, one per screen and emptied on each attitude call.
	 */
	private StringBuilder attitudeBuilder = new StringBuilder();

	/**
	 * Makes writeNotFlyZone start its zone query once per onCreate.
	 */
	private static boolean isWriteNotFlyCircle = false;

	private static long testTime = 0;

	private long accuracy_time;
	/**
	 * Compass calibration dialog; it is non-null while shown.
	 */
	Draw8TipsDialog draw8TipsDialog;
	/**
	 * Handle to the newest tilt-polling thread. The tip methods set it to null before starting
	 * another, and nothing interrupts it.
	 */
	public Thread tempThread = null;
	int guideFlyToStep = 0;
	/**
	 * Polls isTaskCompleted after a flyTo. stopFlyToTask cancels it, and the task cancels itself
	 * when the flight completes.
	 */
	Timer taskCompletedTimer = null;
	/**
	 * heartbeat sets it while armed. On the first disarmed heartbeat afterwards, heartbeat runs
	 * the landing cleanup once and clears it. lock also sets it.
	 */
	boolean isShowLock = false;
	float totalLandTime = 0.05F;
	/**
	 * Subtracted from return_flight_time in showRtlTime before the ratio is taken.
	 */
	float kTestValue = 20.0F;
	/**
	 * Landing battery fractions used by showRtlTime. 5% applies outdoors unless FS_BATT_PERCENT is
	 * at least 5, and 15% applies when not in GPS mode.
	 */
	float kBatteryPercentOfLandOutdoor = 0.05F;
	float kBatteryPercentOfLandIndoor = 0.15F;
	/**
	 * Page functions suppressed on the easy-shoot screen; initMessageFilter builds the list.
	 */
	List<String> easyShootList = null;
	/**
	 * sysStatus speaks the battery at most every 30 s while armed.
	 */
	long speakBatteryTime = 0;
	/**
	 * Time of the latest low-battery-return status. The return handling runs only after a gap of
	 * more than 1 s since the previous one.
	 */
	public long LowBatteryRtlTime = 0;
	long distanceTime = 0;
	/**
	 * False while a video or photo request is in flight. startVideo, stopVideo and takePhoto do
	 * nothing until the request's callback restores it.
	 */
	private boolean isCamNotBusy = true;
	/**
	 * camStatusChange ignores status changes for 100 ms after a photo succeeds.
	 */
	private long photoSuccessTime = 0;
	Timer guideOnConnectTimer = null;
	Intent batteryStatus = null;
	BroadcastReceiver batteryReceiver = null;
	Timer peace11Timer = null;
	Timer peace12Timer = null;
	Timer peace13Timer = null;
	/**
	 * One-shot latches for the callBackTeachTip methods. Nothing in this class resets them, so
	 * each tip fires once per screen object.
	 */
	boolean isCallbackTips8 = false;
	//提示11黑线是否回调了
	boolean isCallbackTips11 = false;
	boolean isCallBackAvatarTip12 = false;
	//虚拟人提示14黑线是否回调了
	boolean isCallBackAvatarTip14 = false;
	//跳过[新手指点] 12步的Timer{ 30秒后自动进入 14步}
	Timer skipTeachTip12Timer = null;
	//新手指点12黑线是否回调了
	boolean isCallbackTips12 = false;
	//新手指点13黑线是否回调了
	boolean isCallbackTips13 = false;
	boolean isCallbackTips22 = false;
	//新手指点14黑线是否回调了
	boolean isCallbackTips14 = false;
	boolean isCallbackTips23 = false;
	/**
	 * State of the teachTip23 watcher: position, altitude and time of the previous 5 s sample.
	 * lastLat holds the altitude. The thread resets all three when it ends.
	 */
	LatLng lastPoint = new LatLng(0.0, 0.0);
	float lastLat = 0;
	long lastRtlRecordTime = 0;
	//teachTip23 线程 句柄
	Thread teachTip23Thread = null;
	//新手指点10黑线是否回调了
	boolean isCallbackTips10 = false;
	//指点10的Timer
	Timer allBackTeachTip10Timer = null;
	//新手指点4黑线是否回调了
	boolean isCallbackTips4 = false;
	//新手指点5黑线是否回调了
	boolean isCallbackTips5 = false;

	/**
	 * battery
	 */
	int[] bmsCount = {0,0,0,0,0,0,0,0,0};
	/**
	 * One entry per BMS bit, 0 to 8. bmsCount holds how many times in a row the bit was seen
	 * within 10 s of the previous sighting; bmsTime holds when it was last seen.
	 */
	long[] bmsTime = {0,0,0,0,0,0,0,0,0};
	/**
	 * Last time any BMS message was shown. Messages appear at most once every 10 s across all
	 * bits.
	 */
	long bmsDisplayTime = 0;
	/**
	 * Assigned 0 in the constructor.
	 */
	final long OUT_OF_COUNT;
	/**
	 * Set when a volume key starts a camera action and cleared on key up, so holding a key does
	 * not repeat the action.
	 */
	boolean isDown;

	/**
	 * Assigns the final fields (OUT_OF_TIME 10000, OUT_OF_COUNT 0) and releases isDown.
	 */
	public GhostBaseActivity() {
		OUT_OF_TIME = 10000;
		OUT_OF_COUNT = 0;
		isDown = false;
	}

	/**
	 * Chooses CURRENT_VERSION from the concrete screen type; any other subclass gets -1. Because
	 * instanceof is used, a subclass of one of these screens takes its parent's branch. The field
	 * is static, so the screen that ran this last decides the branches for every instance.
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
		// Resets state for this screen before super.onCreate: the deferred unlock or takeoff
		// request, the list of drawn zones and the zone-query latch. The version and message
		// filter are set next, so any getMessage call from then on already applies the filter.
		want2TakeoffOrUnlock = null;
		noflyZoomList = new ArrayList<>();
		isWriteNotFlyCircle = false;
		mapLayerComplete = false;
		setCurrentVersion();
		initMessageFilter();
		super.onCreate(savedInstanceState);
		closeOtherWindow();
		heartbeatTime = 0;
		youcansetexceptmap = false;
		initTakeoffFlag();
		currentMode = null;
		// initCopterClient registers this screen for data and connection events. The flight-time
		// thread starts only if none is running in the process.
		initCopterClient();
		initShowTimeThread();
		getAltitudeLimit();
		// Only recognised versions start GPS and phone sensors. For -1 both managers are left as
		// they were.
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
		// The receiver fills HomeActivity.BATTERY_LEVEL and IS_BATTERY_CHARGING, which
		// processing() uses for the phone-battery check. onDestroy unregisters it.
		registerBatteryReceive();
	}

	/**
	 * 读取限高设置，低于50时恢复为默认值
	 */
	private void getAltitudeLimit() {
		// Loaded in onCreate and compared with CopterClient.alt by orbit, follow, every smart-shot
		// start, hudInfo and setChannel.
		flyAltitudeLimit = PreferenceUtil.getInt(SettingHeightLimitOptionActivity.ALTITUDE_LIMIT_KEY);
		// Example: a stored 30 is replaced by ALTITUDE_LIMIT_NUM and written back, while a stored
		// 120 is kept.
		if (flyAltitudeLimit < 50) {
			flyAltitudeLimit = SettingHeightLimitOptionActivity.ALTITUDE_LIMIT_NUM;
			PreferenceUtil.putInt(SettingHeightLimitOptionActivity.ALTITUDE_LIMIT_KEY,
					SettingHeightLimitOptionActivity.ALTITUDE_LIMIT_NUM);
		}
	}

	@Override
	protected void onResume() {
		// Setting the version again on resume lets a screen coming back to the front take the
		// static CURRENT_VERSION back from another ghost screen.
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
		// freeAvatar turns the disarm upload off. Destroying the screen turns it back on for the
		// next screen.
		isUpdateCopterData = true;
		unRegisterBatteryReceive();
	}

	protected void enterGuide() {
		Bundle bundle = getIntent().getExtras();
		// Only ever turns the guide on. A launch from anywhere else leaves isShowGuide as it was.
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

	/**
	 * Marks a low-battery return when the mode is RTL, the reported return time exceeds the
	 * remaining flight time, and firmware is at least 12545. For example, return 200 with
	 * remaining 150 sets the flag.
	 */
	protected void lowBatteryRtlShowPushBtn() {
		if (CopterClient.mode == FlightMode.RTL && CopterClient.return_flight_time > CopterClient.remaining_flight_time
				&& isSupportNewTakeoff(firmwareVersionValue)) {
			isLowBatteryRtl = true;
		}
	}

	/**
	 * 只向页面发送格式为 javascript:函数名(参数) 的命令
	 */
	protected void sendMessage(String message) {
		// Null messages are skipped here. getMessage returns null for names filtered on the
		// easy-shoot screen.
		if (message != null) {
			if (xWalkWebView != null) {
				// Messages that arrive before the page sets youcansetexceptmap are dropped without
				// a log entry.
				if (youcansetexceptmap) {
					// Loads only a single call of the form javascript:name(args). args may contain
					// word characters, dots, spaces, commas, hyphens, double and single quotes,
					// colons, exclamation marks and the two escaped punctuation characters.
					// "javascript:showdistance(12)" passes. An argument containing '/' or '('
					// fails the match and is only logged.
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

	/**
	 * index "1" shows the height-limit tip and "0" hides it, matching SHOW_MAX_HEIGHT_TIP and
	 * HIDE_MAX_HEIGHT_TIP.
	 */
	protected void maxHeightTip(String index) {
		EventBus.getDefault()
				.post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("maxHeightTip", index, true)));
	}

	/**
	 * Checks run in order: a takeoff in progress, then low battery (BMS bit 0 or the client's
	 * low-battery return), then any BMS error, then landing. Only a connected copter that passes
	 * all four gets the smart-shot menu. Messages sent through showCopterMessageSay appear only
	 * while armed, so a disarmed refusal is silent.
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
					// The mode is cleared before setAerialModeLoiter, so the next shot starts with
					// no active mode.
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
	 * Same checks as enterSmart, but shows the orbit panel instead of the smart-shot menu.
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


    /**
     * 环绕
     *
     * @param center
     */
    protected void setOrbitCenter(final LatLng center)
    {
        // Returns while disconnected or while a shot countdown runs, so an orbit request cannot
        // overlap a countdown.
        if (!copterClient.isCopterConnected() || isCountingdown)
        {
            return;
        }
        // At or above the stored height limit the request is refused with the height-limit tip and
        // speech. The copter keeps its current mode.
        if (CopterClient.alt >= flyAltitudeLimit)
        {
            logger.writeLog("超过高度");
            maxHeightTip("1");
            VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.height_limit_arrived));
            return;
        }
        if (center == null)
        {
            logger.writeLog("setOrbitCenter center==null");
            return;
        }

        // The centre arrives in map coordinates and OrgLatLng converts it back. The radius is
        // measured from the copter's current position. On a successful write, gimbal control
        // switches to ScrollBar, ch7out copies ch7in to hold the current pitch, and setCircle runs
        // its 3 s countdown on yet another thread. A failed write starts nothing and shows
        // nothing.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                LatLng centerLatlng = (MapUtil.getInstance().OrgLatLng(center));
                LatLng copterLocation = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);

                // The distance in centimetres is written as CIRCLE_RADIUS: 12.7 m becomes 1270.
                int distant = (int) Math.round(copterUtil.CalcDistance(centerLatlng, copterLocation) * 100);

                logger.writeLog("distant=" + distant);
                Map<String, Float> map = new HashMap<>();
                map.put("CIRCLE_RADIUS", (float) distant);
                copterClient.writeParameters(map, new OnSdkCallback()
                {
                    @Override
                    public void onSuccess()
                    {
                        logger.writeLog("写入环绕成功");
                        copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.ScrollBar);

                        CopterClient.ch7out = CopterClient.ch7in;

                        setCircle();
                    }

                    @Override
                    public void onFailure()
                    {
                    }
                });
            }
        }).start();

    }

    /**
     * 环绕
     *
     * @param center
     */
    protected void setHrYaw(final LatLng center)
    {
        // Only records the centre and copter position on the set_Yaw constant and makes it
        // current; nothing is sent to the copter. While set_Yaw is current, RTL and Land on the
        // easy-shoot screen skip smartStop.
        if (!copterClient.isCopterConnected())
        {
            return;
        }
        LatLng centerLatlng = (MapUtil.getInstance().OrgLatLng(center));
        LatLng copterLocation = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
        currentAerialMode = SmartAerialMode.set_Yaw;
        currentAerialMode.setHrCenterLocation(centerLatlng);
        currentAerialMode.setHrCopterLocation(copterLocation);
    }

    /**
     * Clears the shot state shared by every screen, including AvatarActivity.LY_UnPaused.
     */
    protected void initAerialMode()
    {
        /**
         * reset common
         */
        currentAerialMode = null;
        isShowSmartChooseDiv = false;
        AvatarActivity.LY_UnPaused = false;
        currentElralioMode = null;
    }

    /**
     * send UI
     *
     * @param index
     */
    protected void showCancelHover(String index)
    {
        // index "0" hides the cancel-hover control and "1" shows it, matching CancelHoverHide and
        // CancelHoverShow.
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showCancelHover", index, true)));
    }

    /**
     * 停止当前智能航拍模式
     *
     * @param isInterruptSmart 是否打断智能指令
     */
    protected void smartStop(boolean isInterruptSmart, String source)
    {
        try
        {
            // source names the caller in the log. When it is "backToMain", an orbit also skips
            // re-showing the orbit panel.
            logger.writeLog(source + " 调用了 smartStop");
            closeCountdown();

            // Raised before anything else, so a countdown thread (CZ, XZ, LY or orbit) that wakes
            // afterwards returns without starting its shot. countdown() lowers it again when the
            // next shot begins.
            isInterruptEasyShoot = true;


            /**
             * 配置起停
             */
            if (currentAerialMode != null)
            {
                switch (currentAerialMode)
                {
                    // Follow switches to loiter only with a healthy battery and a connected
                    // copter. In every case follow-me is closed and the stop is spoken.
                    case GS_mode:
                        if (!isLowBattery() && !copterClient.isLowBatteryRTL() && copterClient.isCopterConnected())
                        {
                            setAerialModeLoiter();
                        }
                        closeFollowMe();
                        VoiceUtil.getInstance().speak(getString(R.string.stop_follow_text));
                        break;
                    case QJ_mode:
                        elralioQjStop();
                        break;
                    case CZ_mode:
                        elralioCzStop(isInterruptSmart);
                        break;
                    case XZ_mode:
                        elralioXzStop(isInterruptSmart);
                        break;
                    case XZN_mode:
                        elralioXzNStop(isInterruptSmart);
                        break;
                    case SPL_mode:
                    case SPR_mode:
                        elralioSpStop(isInterruptSmart);
                        break;
                    case LY_mode:
                        elralioLYStop();
                        break;
                    // Orbit is quit through elralioQuitOrbiting, which sets urgent loiter and
                    // switches to LOITER.
                    case HR_mode:
                        logger.writeLog("ehangQuitOrbiting=====");
                        elralioQuitOrbiting();
                        break;
                    default:
                        break;
                }
            }

            /**
             * 配置解绑
             */
            if (currentAerialMode != null)
            {
                // Orbit is unbound through quitOrbitCenter, except when the source is
                // "backToMain". Every other mode maps to an ElralioMode for the UI.
                if (currentAerialMode == SmartAerialMode.HR_mode)
                {
                    if (!StringUtil.equals("backToMain", source))
                    {
                        logger.writeLog("停止环绕====");
                        quitOrbitCenter();
                    }
                }
                else
                {
                    /**
                     * 自定义销毁逻辑
                     */
                    ElralioMode elralioMode = null;
                    switch (currentAerialMode)
                    {
                        case GS_mode:
                            elralioMode = ElralioMode.Follow;
                            break;
                        case CZ_mode:
                            elralioMode = ElralioMode.VerticalPull;
                            break;
                        case XZ_mode:
                            elralioMode = ElralioMode.RotatePull1;
                            break;
                        case SPL_mode:
                        case SPR_mode:
                            elralioMode = ElralioMode.HorizontalPull;
                            break;
                        case LY_mode:
                            elralioMode = ElralioMode.PullFat;
                            break;
                        default:
                            break;
                    }
                    // QJ_mode, XZN_mode and any other unmapped mode leave elralioMode null.
                    // showActionDiv then returns without posting anything.
                    elralioShowMode(elralioMode);

                    showActionDiv(elralioMode, false);
                }
            }
            // Clears the mode, the smart-choose flag, LY_UnPaused and currentElralioMode. This runs
            // even when no mode was active.
            initAerialMode();
        }
        catch (Exception e)
        {
            // An exception before the end skips initAerialMode and is only printed.
            e.printStackTrace();
        }
    }


    protected void quitOrbitCenter()
    {
        // Ends the orbit on the page. With a healthy battery and a connection, it shows the orbit
        // panel again.
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("elralioQuitOrbiting", "", true)));
        if (!hasBmsError() && !isLowBattery() && !copterClient.isLowBatteryRTL() && copterClient.isCopterConnected())
        {
            showOrbitDiv();
        }
    }

    protected void showRecording()
    {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showRecording", "", true)));
    }

    protected void hideRecording()
    {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hideRecording", "", true)));
    }

    protected void showEshootChoose(final boolean isSay)
    {
        // The isSay parameter hides the static field of the same name. The menu is posted only
        // while armed, but the remaining steps run in either state.
        if (CopterClient.isArmed())
        {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showEshootChoose", "", true)));
        }
        AvatarActivity.isFrontFly = false;

        logger.writeLog("showEshootChoose AVATAR_LOITER");

        // The hover speech is skipped when the battery is low by either measure. The static flag
        // comes from sysStatus's BMS bit, and isLowBattery() also counts BMS bit 0 and the
        // client's low-battery return.
        if (!hasBmsError() && !isLowBattery && !isLowBattery())
        {
            /**
             * 播放悬停语音
             */
            EventBus.getDefault().post(new MessageEvent(EventType.AVATAR_LOITER, isSay));
        }

        // Hides the map, ends any countdown, raises isInterruptEasyShoot so pending shot threads
        // give up, and tells the page the orbit ended.
        hideMap();

        closeCountdown();

        isInterruptEasyShoot = true;

        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("elralioQuitOrbiting", "", true)));
    }

    protected void hideEshootChoose()
    {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hideEshootChoose", "", true)));
    }

    protected void hideMap()
    {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hideMap", "", true)));
    }

    protected void showActionDiv(ElralioMode mode, boolean isSay)
    {
        // Does nothing for a null mode, while disconnected, or for modes other than the five pull
        // and follow modes. Those five post the action panel with their index and a hover event
        // carrying isSay.
        if (mode == null || !copterClient.isCopterConnected())
        {
            return;
        }

        switch (mode)
        {
            case VerticalPull:
            case RotatePull1:
            case HorizontalPull:
            case Follow:
            case PullFat:
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showActionDiv", mode.getIndex(), true)));
                logger.writeLog("showActionDiv AVATAR_LOITER");
                EventBus.getDefault().post(new MessageEvent(EventType.AVATAR_LOITER, isSay));
                break;
            default:
                break;
        }
    }


    protected void showOrbitDiv()
    {
        if (copterClient.isCopterConnected())
        {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showOrbitDiv", "", true)));
        }
    }

    private void elralioQuitOrbiting()
    {
        // Refreshes the setting and ends the orbit on the page and in speech. With a healthy
        // battery and a connection, it then sets urgent loiter and switches to LOITER.
        copterSetting = copterUtil.getCopterSetting();

        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("elralioQuitOrbiting", "", true)));
        VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.finish_circle_text));
        if (!hasBmsError() && !isLowBattery() && !copterClient.isLowBatteryRTL() && copterClient.isCopterConnected())
        {
            logger.writeLog("停止环绕........");
            AvatarThread.isUrgentLoiter = true;
            copterClient.setMode(FlightMode.LOITER, true);
        }
    }

    protected void showNoTfCard()
    {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showNoTfCard", "", true)));
    }

    protected void hideNoTfCard()
    {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hideNoTfCard", "", true)));
    }


    /**
     * 启动 QJ 模式
     */
    protected void elralioQjStart()
    {
        // QJ starts at once, without the countdown or the connection check used by the CZ and LY
        // starts. Recording starts first if the camera is idle.
        if (CopterClient.alt >= flyAltitudeLimit)
        {
            maxHeightTip("1");
            VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.height_limit_arrived));
            return;
        }

        if (copterClient.getCameraStatus() == CopterClient.CameraStatus.standby)
        {
            startVideo();
        }

        setAerialModeLoiter();

        currentAerialMode = SmartAerialMode.QJ_mode;
        copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.ScrollBar);
        CopterClient.ch7out = CopterClient.ch7in;
        // ch4out 1550 holds the fourth channel 50 above the 1500 used as neutral everywhere else,
        // while the other three sticks stay neutral.
        CopterClient.ch4out = 1550;
        CopterClient.ch1out = 1500;
        CopterClient.ch2out = 1500;
        CopterClient.ch3out = 1500;
        VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.qj_mode_start));

        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("smartStartSuccess", "", true)));
    }

    /**
     * 关闭 QJ 模式
     */
    protected void elralioQjStop()
    {
        // The sticks are centred first, so the copter stops steering even when the mode change
        // below is skipped for low battery or a lost connection.
        CopterClient.ch1out = 1500;
        CopterClient.ch2out = 1500;
        CopterClient.ch3out = 1500;
        CopterClient.ch4out = 1500;
        if (!hasBmsError() && !isLowBattery() && !copterClient.isLowBatteryRTL() && copterClient.isCopterConnected())
        {
            copterClient.setMode(FlightMode.LOITER, !(this instanceof AvatarActivity));
        }
        copterSetting = copterUtil.getCopterSetting();
        String str = ResourceManager.getString(R.string.qj_mode_stop);
        VoiceUtil.getInstance().speak(str);
    }

    /**
     * mode choose 垂直拉飞
     */
    protected void elralioCzStart()
    {
        // Refused while another countdown runs, while disconnected, or at the height limit.
        if (isCountingdown)
        {
            return;
        }
        if (!copterClient.isCopterConnected())
        {
            return;
        }

        if (CopterClient.alt >= flyAltitudeLimit)
        {
            maxHeightTip("1");
            VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.height_limit_arrived));
            return;
        }

        copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.ScrollBar);
        // ch7out is first copied from ch7in and then overwritten with 1900, so 1900 is the value
        // that stays.
        CopterClient.ch7out = CopterClient.ch7in;
        CopterClient.ch1out = 1500;
        CopterClient.ch2out = 1500;
        CopterClient.ch3out = 1500;
        CopterClient.ch4out = 1500;
        CopterClient.ch7out = 1900;

        // After the 3 s countdown the shot starts only if isInterruptEasyShoot is still false.
        // Recording starts if the camera is idle, and the start altitude is stored so hudInfo ends
        // the shot 100 above it: a start at 25 ends at 125.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    /**
                     * 开始相机倒计时
                     */
                    countdown();
                    Thread.sleep(3000);
                    closeCountdown();
                    /**
                     * 如果没有被打断则启动
                     */
                    if (!isInterruptEasyShoot)
                    {
                        if (copterClient.getCameraStatus() == CopterClient.CameraStatus.standby)
                        {
                            startVideo();
                        }
                    }
                    else
                    {
                        return;
                    }
                    CopterClient.ch1out = 1500;
                    CopterClient.ch2out = 1500;
                    CopterClient.ch3out = 1500;
                    CopterClient.ch4out = 1500;
                    CopterClient.ch7out = 1900;
                    currentAerialMode = SmartAerialMode.CZ_mode;
                    currentAerialMode.setValue(CopterClient.alt);
                    VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.cz_mode_start));
                    // ch3out is raised only after currentAerialMode is CZ_mode. A later smartStop
                    // therefore reaches elralioCzStop, which resets it to 1500.
                    CopterClient.ch3out = 1900;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * mode choose 向前拉飞
     */
    protected void elralioLYStart()
    {
        // Same refusals as the CZ start. Two threads follow: one waits 4 s and starts recording,
        // the other runs the 3 s countdown and sends the pull. Without an interruption, recording
        // begins about a second after the pull.
        if (isCountingdown)
        {
            return;
        }
        if (!copterClient.isCopterConnected())
        {
            return;

        }

        if (CopterClient.alt >= flyAltitudeLimit)
        {
            maxHeightTip("1");
            VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.height_limit_arrived));
            return;
        }

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Either thread returns without acting once smartStop has raised
                    // isInterruptEasyShoot, reloading copterSetting first.
                    Thread.sleep(4000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                if (isInterruptEasyShoot)
                {
                    copterSetting = copterUtil.getCopterSetting();
                    return;
                }
                if (copterClient.getCameraStatus() == CopterClient.CameraStatus.standby)
                {
                    startVideo();
                }
            }
        }).start();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // During the countdown the mode is counting_down, which smartStop clears without
                // any stop action or page mode.
                copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.ScrollBar);
                /**
                 * 倒计时
                 */
                currentAerialMode = SmartAerialMode.counting_down;

                countdown();
                try
                {
                    Thread.sleep(3000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                closeCountdown();
                if (isInterruptEasyShoot)
                {
                    copterSetting = copterUtil.getCopterSetting();
                    return;
                }
                currentAerialMode = SmartAerialMode.LY_mode;
                elralioShowMode(ElralioMode.PullFat);

                // The pull is sent with urgent loiter cleared. elralioQuitOrbiting sets the same
                // flag to true before switching to LOITER.
                AvatarThread.isUrgentLoiter = false;
                // Pull angle from the gimbal channel is (ch7in - 1500) / 400 * 90 degrees, or 30
                // when there is no gimbal or the result is not positive, capped at 89. ch7in 1700
                // gives 45 and a height of tan 45 * 20000 = 20000. ch7in 1500 gives 30 and about
                // 11547. The target altitude is the current altitude plus that height, over a
                // distance of 20000.
                float ly_angle = 30;
                if (!StringUtil.isBlank(copterClient.getGimbalVersion()))
                {
                    ly_angle = (CopterClient.ch7in - 1500.0F) / 400.0F * 90F;
                }
                if (ly_angle <= 0)
                {
                    ly_angle = 30F;
                }
                else if (ly_angle >= 89F)
                {
                    ly_angle = 89F;
                }
                double height = Math.tan(CommonUtils.degToRad(ly_angle)) * 20000;

                logger.writeLog("height=" + height + " ly_angle=" + ly_angle + " ch7in=" + (int) CopterClient.ch7in);
                if (height <= 0)
                {
                    height = Math.tan(CommonUtils.degToRad(30F)) * 20000;
                }

                copterClient.pullToFar(20000, (float) (CopterClient.alt + height), new OnSendResultListener()
                {
                    @Override
                    public void onSuccess()
                    {
                    }

                    @Override
                    public void onFinish()
                    {

                    }

                    @Override
                    public void onFailure()
                    {

                    }
                });

                VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.ly_mode_start));

                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("smartStartSuccess", "", true)));
            }
        }).start();
    }

    protected void elralioLYStop()
    {
        copterClient.cancelOneKeySelfRecord();
        VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.ly_mode_completed));
        copterSetting = copterUtil.getCopterSetting();
    }

    protected void setLyCamera(String index)
    {
        String msg = getMessage("setLyCamera", index, true);
        logger.writeLog("msg=" + msg);
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, msg));
    }

    /**
     * isInterrupt chooses the phrase. true, from a user or safety stop, speaks the stop text.
     * false, when hudInfo sees the target height, speaks the completed text.
     */
    protected void elralioCzStop(boolean isInterrupt)
    {
        CopterClient.ch1out = 1500;
        CopterClient.ch2out = 1500;
        CopterClient.ch3out = 1500;
        CopterClient.ch4out = 1500;
        if (!hasBmsError() && !isLowBattery() && !copterClient.isLowBatteryRTL() && copterClient.isCopterConnected())
        {
            copterClient.setMode(FlightMode.LOITER, !(this instanceof AvatarActivity));
        }
        copterSetting = copterUtil.getCopterSetting();
        String str = ResourceManager.getString(R.string.cz_mode_stop);
        if (!isInterrupt)
        {
            str = ResourceManager.getString(R.string.cz_mode_completed);
        }
        VoiceUtil.getInstance().speak(str);
    }

    /**
     * mode choose 旋转拉飞
     */
    protected void elralioXzStart()
    {
        // Starts without a connection check. After the 3 s countdown it climbs at ch3out 1800
        // while turning at ch4out 1425, and hudInfo stops it 100 above the start altitude.
        if (CopterClient.alt >= flyAltitudeLimit)
        {
            maxHeightTip("1");
            VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.height_limit_arrived));
            return;
        }
        copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.ScrollBar);
        CopterClient.ch7out = CopterClient.ch7in;
        CopterClient.ch1out = 1500;
        CopterClient.ch2out = 1500;
        CopterClient.ch7out = 1900;
        CopterClient.ch3out = 1500;
        CopterClient.ch4out = 1500;

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    /**
                     * 开始相机倒计时
                     */
                    countdown();
                    Thread.sleep(3000);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                closeCountdown();
                if (!isInterruptEasyShoot)
                {
                    if (copterClient.getCameraStatus() == CopterClient.CameraStatus.standby)
                    {
                        startVideo();
                    }
                }
                else
                {
                    return;
                }
                currentAerialMode = SmartAerialMode.XZ_mode;
                currentAerialMode.setValue(CopterClient.alt);
                CopterClient.ch3out = 1800;
                CopterClient.ch4out = 1425;
                VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.xz_mode_start));

                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("smartStartSuccess", "", true)));
            }
        }).

                start();

    }

    /**
     * 切换为定高定点模式
     */
    private void setAerialModeLoiter()
    {
        // Only the standard screen (0) loiters directly and speaks. The avatar (1) and easy-shoot
        // (5) screens post AVATAR_LOITER. Any other version keeps its current mode.
        switch (CURRENT_VERSION)
        {
            case 0:
                setLoiter();
                VoiceUtil.getInstance().speak(getString(R.string.speak_Loiter_text));
                break;
            case 1:
            case 5:
                logger.writeLog("setAerialModeLoiter");
                EventBus.getDefault().post(new MessageEvent(EventType.AVATAR_LOITER, false));
                break;
        }
    }

    protected void elralioXzStop(boolean isInterrupt)
    {
        CopterClient.ch1out = 1500;
        CopterClient.ch2out = 1500;
        CopterClient.ch3out = 1500;
        CopterClient.ch4out = 1500;
        if (!hasBmsError() && !isLowBattery() && !copterClient.isLowBatteryRTL() && copterClient.isCopterConnected())
        {
            copterClient.setMode(FlightMode.LOITER, !(this instanceof AvatarActivity));
        }

        copterSetting = copterUtil.getCopterSetting();

        String str = ResourceManager.getString(R.string.xz_mode_stop);

        if (!isInterrupt)
        {
            str = ResourceManager.getString(R.string.xz_mode_completed);
        }
        VoiceUtil.getInstance().speak(str);
    }

    /**
     * Refused at the height limit. Unlike XZ, it starts recording and loiters at once, and a timer
     * with a 3 s delay drives the whole shot instead of a countdown thread.
     */
    protected void elralioXzNStart() {
        if (CopterClient.alt >= flyAltitudeLimit) {
            maxHeightTip("1");
            VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.height_limit_arrived));
            return;
        }

        //Start recording if the camera is on standby.
        if (copterClient.getCameraStatus() == CopterClient.CameraStatus.standby) {
            startVideo();
        }
        //2. Change to loiter mode
        setAerialModeLoiter();
        //Stop the previous timer.
        if (elralioXzNTimer != null) {
            elralioXzNTimer.cancel();
            elralioXzNTimer = null;
        }

        //4. Initialize current channel and current Ch7;
        currentAerialMode = SmartAerialMode.XZN_mode;
        currentAerialMode.setValue(CopterClient.alt);

        copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.ScrollBar);

        CopterClient.ch7out = CopterClient.ch7in;

        CopterClient.ch1out = 1500;
        CopterClient.ch2out = 1500;
        CopterClient.ch3out = 1500;
        CopterClient.ch4out = 1500;
        CopterClient.ch7out = 1900;
        SpinUpNumber = 0;

        //5. Start loop
        elralioXzNTimer = new java.util.Timer();

        // Ticks run every 100 ms. Ticks 0 to 79 (8 s) climb at ch3out 1800 and turn at ch4out
        // 1425. Ticks 80 to 149 keep climbing, ease the turn to 1450 and lower ch7out by 5 per
        // tick, from 1900 to 1550. Ticks 150 to 249 hold those values. Ticks 250 to 279 centre
        // throttle and yaw. Tick 280, about 31 s after start, calls smartStop(false), which
        // cancels the timer.
        elralioXzNTimer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {

                if (SpinUpNumber < 80)
                {
                    CopterClient.ch3out = 1800;
                    CopterClient.ch4out = 1425;
                } else if (SpinUpNumber < 150)
                {
                    CopterClient.ch7out -= 5;
                    CopterClient.ch4out = 1450;
                } else if (SpinUpNumber >= 250)
                {
                    if (SpinUpNumber < 280)
                    {
                        CopterClient.ch3out = 1500;
                        CopterClient.ch4out = 1500;
                    } else {
                        smartStop(false, "elralioXzNStart");
                    }
                }
                SpinUpNumber++;
            }
        }, 3000, 100);//start after 3s, one step every 100ms

        VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.xz_mode_start));
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("smartStartSuccess", "", true)));
    }


    /**
     * Cancels the timer first so no later tick overwrites the sticks. It then loiters when healthy
     * and speaks the stop or completed text depending on isInterrupt.
     */
    protected void elralioXzNStop(boolean isInterrupt) {
        if (elralioXzNTimer != null) {
            elralioXzNTimer.cancel();
            elralioXzNTimer = null;
        }
        if (!hasBmsError()) {
            if (!isLowBattery() && !copterClient.isLowBatteryRTL()) {
                if (copterClient.isCopterConnected()) {
                    copterClient.setMode(FlightMode.LOITER, !(this instanceof AvatarActivity));
                }
            }
        }
        copterSetting = copterUtil.getCopterSetting();
        String strSayMsg = ResourceManager.getString(R.string.xz_mode_stop);
        if (!isInterrupt) {
            strSayMsg = ResourceManager.getString(R.string.xz_mode_completed);
        }
        VoiceUtil.getInstance().speak(strSayMsg);
    }

    /**
     * Side pull to the left. It needs a connection, altitude below the limit, and altitude of at
     * least 30. The start position is stored on SPL_mode so gpsStatus can end the shot once the
     * copter is 200 away from it.
     */
    protected void elralioSpLStart() {
        if (!copterClient.isCopterConnected()) return;

        if (CopterClient.alt >= flyAltitudeLimit) {
            maxHeightTip("1");
            VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.height_limit_arrived));
            return;
        }

        if (CopterClient.alt < 30) {
            showCopterMessageSay(ResourceManager.getString(R.string.side_tracking_shot_is_only_available_when_the_drone_is_at_least_30_meters_high));
            return;
        }

        //Start recording if the camera is on standby.
        if (copterClient.getCameraStatus() == CopterClient.CameraStatus.standby) {
            startVideo();
        }

        //2. Change to loiter mode
        setAerialModeLoiter();
        //4. Initialize current channel and current Ch7;
        currentAerialMode = SmartAerialMode.SPL_mode;
        currentAerialMode.setLatLng(new LatLng(CopterClient.CopterLat, CopterClient.CopterLng));
        copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.ScrollBar);

        CopterClient.ch7out = CopterClient.ch7in;
        // Stick strength comes from WPNAV_LOIT_SPEED divided by 100. Below 20 gives ch1out 1100,
        // below 30 gives 1150, below 40 gives 1210, otherwise 1320, and 1150 when the parameter is
        // not cached. A stored 2500 gives 25 and 1150, so a faster loiter speed moves the stick
        // less far from 1500.
        Float wp_loit_speed = copterClient.getCachedCopterParam(CopterParams.WPNAV_LOIT_SPEED);
        if (wp_loit_speed != null) {
            wp_loit_speed /= 100;
            if (wp_loit_speed < 20) {
                CopterClient.ch1out = 1100;
            } else if (wp_loit_speed < 30) {
                CopterClient.ch1out = 1150;
            } else if (wp_loit_speed < 40) {
                CopterClient.ch1out = 1210;
            } else {
                CopterClient.ch1out = 1320;
            }
        } else {
            CopterClient.ch1out = 1150;
        }
        CopterClient.ch2out = 1500;
        CopterClient.ch3out = 1500;
        CopterClient.ch4out = 1500;
        VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.spl_mode_start));
    }

    /**
     * Shared by both side pulls. The sticks are centred before the mode change, which is skipped
     * on low battery or without a connection.
     */
    protected void elralioSpStop(boolean isInterrupt) {
        CopterClient.ch1out = 1500;
        CopterClient.ch2out = 1500;
        CopterClient.ch3out = 1500;
        CopterClient.ch4out = 1500;
        if (!hasBmsError()) {
            if (!isLowBattery() && !copterClient.isLowBatteryRTL()) {
                if (copterClient.isCopterConnected()) {
                    copterClient.setMode(FlightMode.LOITER, !(this instanceof AvatarActivity));
                }
            }
        }
        copterSetting = copterUtil.getCopterSetting();
        String strSayMsg = ResourceManager.getString(R.string.sp_mode_stop);
        if (!isInterrupt) {
            strSayMsg = ResourceManager.getString(R.string.sp_mode_completed);
        }
        VoiceUtil.getInstance().speak(strSayMsg);
    }

    /**
     * Mirror of the left pull. The ch1out values 1900, 1850, 1790 and 1680 lie as far above 1500
     * as the left values lie below it.
     */
    protected void elralioSpRStart() {
        if (!copterClient.isCopterConnected()) return;

        if (CopterClient.alt >= flyAltitudeLimit) {
            maxHeightTip("1");
            VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.height_limit_arrived));
            return;
        }

        if (CopterClient.alt < 30) {
            showCopterMessageSay(ResourceManager.getString(R.string.side_tracking_shot_is_only_available_when_the_drone_is_at_least_30_meters_high));
            return;
        }
        //Start recording if the camera is on standby.
        if (copterClient.getCameraStatus() == CopterClient.CameraStatus.standby) {
            startVideo();
        }
        //2. Change to loiter mode
        setAerialModeLoiter();

        currentAerialMode = SmartAerialMode.SPR_mode;
        currentAerialMode.setLatLng(new LatLng(CopterClient.CopterLat, CopterClient.CopterLng));

        copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.ScrollBar);

        CopterClient.ch7out = CopterClient.ch7in;
        Float wp_loit_speed = copterClient.getCachedCopterParam(CopterParams.WPNAV_LOIT_SPEED);
        if (wp_loit_speed != null) {
            wp_loit_speed /= 100;
            if (wp_loit_speed < 20) {
                CopterClient.ch1out = 1900;
            } else if (wp_loit_speed < 30) {
                CopterClient.ch1out = 1850;
            } else if (wp_loit_speed < 40) {
                CopterClient.ch1out = 1790;
            } else {
                CopterClient.ch1out = 1680;
            }
        } else {
            CopterClient.ch1out = 1850;
        }
        CopterClient.ch2out = 1500;
        CopterClient.ch3out = 1500;
        CopterClient.ch4out = 1500;
        VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.spr_mode_start));
    }


    /**
     * Stops phone sensors and location updates before leaving. System.gc only requests a
     * collection.
     */
    @Override
    public void onBackPressed() {
        unRegisterSensorManagerListeners();
        unRegisterLocationChangeListener();
        System.gc();
        super.onBackPressed();
    }

    /**
     * Unlike onBackPressed, this also writes the ball camera defaults before finishing.
     */
    protected void finishActivity() {
        unRegisterSensorManagerListeners();
        unRegisterLocationChangeListener();
        saveBallCamParam();
        finish();
    }

    /**
     * Writes BallCamDefaultSetting only while connected, and leaves camera-settings mode in either
     * case. The result is only logged.
     */
    protected void saveBallCamParam() {
        if (copterClient.isCopterConnected()) {
            BallCamDefaultSetting ballCamParam = new BallCamDefaultSetting();
            copterClient.writeBallcamParam(ballCamParam, new OnSdkCallback() {
                @Override
                public void onSuccess() {
                    LogUtils.d("saveBallCamParam onSuccess");
                }

                @Override
                public void onFailure() {
                    LogUtils.d("saveBallCamParam onFailure");
                }
            });
        }
        isBeInCamBallSetting = false;
    }

    @Override
    protected void initCopterClient() {
        super.initCopterClient();
        copterClient.SetOnDataReceiveEvent(this);
        // The listener is static: each new screen takes it over, as it takes the data events above,
        // so CopterConnect and CopterDisconnect run on the latest screen, also after it closes.
        copterClient.removeCopterConnectionListener(connectionListener);
        connectionListener = new CopterClient.ConnectionListener() {
            @Override
            public void onConnect() {
                CopterConnect();
            }

            @Override
            public void onDisconnect() {
                CopterDisconnect();
            }
        };
        copterClient.addCopterConnectionListener(connectionListener);
        copterClient.setOnRequstErrorListener(this);
        // A change of GPS mode ends the wait for takeoff to finish, unless a takeoff is still
        // running.
        copterClient.setOnChangedGpsMode(new CopterClient.OnChangedGpsModeListener() {
            @Override
            public void onChanged() {
                if (!copterClient.isTakingOff) {
                    isTakeoffFinish = true;
                }
            }
        });
        // Camera status changes go to camStatusChange, which updates the photo and record controls
        // on the page.
        copterClient.setOnCameraStatusChangedListener(new CopterClient.OnCameraStatusChangedListener() {
            @Override
            public void onCameraStatusChanged() {
                Log.d("CopterClient", "onCameraStatusChanged============================");
                camStatusChange();
            }
        });
        copterClient.setOnGimbalGyroInitialedListener(new CopterClient.OnReadedListener() {
            @Override
            public void onReaded() {
                LogUtils.d("setOnGimbalGyroInitialedListener========");
                // When the gimbal gyro is ready, the stored pitch-speed choice is applied. Camera
                // settings are allowed for a valid gimbal only once the ball camera is
                // initialised, and always when the gimbal version is not valid. The gimbal-modify
                // prompt is hidden, then any unlock or takeoff box the user asked for meanwhile is
                // shown.
                boolean isSoftMode = copterUtil.getGimbalPitchSpeed();
                copterClient.setGimbalPitchSpeed(isSoftMode, new OnSdkCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure() {
                    }
                });
                if (copterUtil.isGimbalVersionValid(copterClient.getGimbalVersion())) {
                    if (!copterClient.isBallcamInitialed()) {//keep default
                        setCameraSettingMode("0");
                    } else {
                        setCameraSettingMode("1");
                    }
                } else {
                    hideGimbalMovement();
                    setCameraSettingMode("1");
                }
                hideGimbalModify();

                // Show the unlock or takeoff box the user asked for before the gimbal was ready.
                if (want2TakeoffOrUnlock != null) {
                    switch (want2TakeoffOrUnlock) {
                        case wantToUnlock:
                            showUnlockBox();
                            break;
                        case wantToTakeoff:
                            showTakeoffBox();
                            break;
                    }
                }
                want2TakeoffOrUnlock = null;
            }
        });
        // A ball-camera version read refreshes the camera settings on the page. A gimbal version
        // read refreshes the gimbal controls.
        copterClient.setOnBallCamVersionReadedListener(new CopterClient.OnReadedListener() {
            @Override
            public void onReaded() {
                logger.writeLog("setOnBallCamVersionReadedListener");
                initCameraSetting();
            }
        });

        copterClient.setOnGimbalVersionReadedListenr(new CopterClient.OnReadedListener() {
            @Override
            public void onReaded() {
                setCameraStatus();
            }
        });
    }

    /**
     * msg "0" disables the camera-settings entry on the page and "1" enables it.
     */
    protected void setCameraSettingMode(String msg) {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setCameraSettingMode", msg, true)));
    }

    protected void initProcessingThread() {
        // Resets flags for the new run. rtlSay is kept while flying, so a low-battery warning
        // already given is not repeated.
        landSay = false;
        if (!isFlying) {
            rtlSay = false;
        }
        isSetChannel = false;
        connectCopterFlag = false;
        isLowBatteryRtl = false;
        // Starts a thread only when none is marked running; a call while the flag is up reuses the
        // running thread. The UDP timer is recreated on every call.
        if (!processingFlag||processingThread==null) {
            processingFlag = true;
            processingThread = new ProcessingThread();
            processingThread.start();
        }
        initSendUDPTimer();
    }

    protected void destroyProcessingThread() {
        // The loop sees the lowered flag on its next pass, within about 70 ms plus the duration of
        // the current processing() call.
        processingFlag = false;
        processingThread = null;
        destroySendUDPTimer();
    }

    protected void attentionMessage(String msg) {
        // isNum is false, so the text is quoted, for example
        // javascript:attentionMessage('noGyro').
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("attentionMessage", msg, false)));
    }

    protected void initSensor() {
        // Versions 0, 1, 4, 5 and 6 register the accelerometer, gyroscope and magnetometer, but
        // only while no manager exists. The selfie screen (3) uses no phone sensors. Because the
        // manager is static, a later screen that finds one in place is not registered itself.
        switch (CURRENT_VERSION) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 6:
                if (sensorManager == null) {
                    LogUtils.d("initSensor 传感器=============");
                    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                    sensorFusion = new SensorFusion();
                    sensorFusion.setMode(SensorFusion.Mode.FUSION);
                    registerSensorManagerListeners();
                }
                break;
            case 3:
                break;
        }
    }

    public void registerSensorManagerListeners() {
        LogUtils.d("registerSensorManagerListeners 传感器========");
        // All three sensors run at SENSOR_DELAY_FASTEST. onAccuracyChanged uses the magnetometer
        // accuracy for the calibration prompt.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
    }

    protected void unRegisterSensorManagerListeners() {
        // Unregisters this screen and discards the fusion data. The selfie version is listed here
        // even though initSensor never registers for it.
        switch (CURRENT_VERSION) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
                LogUtils.d("unregisterListener 传感器=====");
                if (sensorManager != null) {
                    LogUtils.d("unregisterListener 传感器");
                    sensorManager.unregisterListener(this);
                    if (sensorFusion != null) {
                        sensorFusion.clearData();
                        sensorFusion = null;
                    }
                    sensorManager = null;
                }
                break;
        }
    }

    /**
     * Asks the user to open the system location settings. Declining only closes the dialog, and
     * follow does not start.
     */
    private void OpenGPS() {
        //提示用户去打开GPS
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(getString(R.string.setting_page_prompt_text));
        builder.setMessage(getString(R.string.pls_open_the_gps_text));
        //go to open button
        builder.setPositiveButton(getString(R.string.go_to_open_the_gps_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Open GPS Pages
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 0);
            }
        });
        //Do not open button
        builder.setNegativeButton(getString(R.string.not_open_the_gps_text), null);
        builder.show();
    }

    protected void updateMapLocation(Location location) {
        // Only versions 0, 1, 3 (the selfie orbit's centre), 4 and 5 act on location updates; 6
        // and others ignore them.
        switch (CURRENT_VERSION) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
                if (location != null) {
                    // phoneLocation keeps the raw location. Only the copy sent to the page is
                    // converted with AntiLatLng.
                    phoneLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    MapUtil mu = MapUtil.getInstance();
                    if (mu != null && phoneLocation != null) {
                        LatLng loction = MapUtil.getInstance().AntiLatLng(phoneLocation);
                        String content = getMessage("showmylocation", loction.longitude + "," + loction.latitude, true);
                        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, content));
                    }

                    if (mapLayerComplete) {
                        writeNotFlyZone();
                    }
                }
                break;
            case 6:
                break;
        }
    }

    /**
     * Pushes the stored units, gimbal control, mode, Bluetooth state, photo mode, home point and
     * connection state to the page. Parts that need copterSetting are skipped while it is null.
     */
    protected void initSetting() {
        if (copterSetting != null) {
            //Update the system settings.
            switch (copterSetting.getUnit()) {
                case Meter:
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmeasure", "0", true)));
                    break;
                case Kilometer:
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmeasure", "1", true)));
                    break;
                case Foot:
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmeasure", "2", true)));
                    break;
            }
            if (!isConnectBluetooth()) {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("unconnected", "1", true)));
            }

            switch (copterSetting.getGimbalPitch()) {
                case ScrollBar:
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setgimbalpitch", "1", true)));
                    // ScrollBar control also sets ch7out to 1567, the same value setGimbalControl
                    // uses.
                    CopterClient.ch7out = 1567;
                    break;
                case Glasses:
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setgimbalpitch", "0", true)));
                    break;
            }
        }
        //Updating UI based on the drone's status
        //Mode update
        if (CopterClient.isArmed()) {
            // Armed on the ground shows NORMAL rather than the copter's reported mode.
            if (isFlying) {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showmode", "" + CopterClient.mode.getValue(), true)));
            } else {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showmode", "" + FlightMode.NORMAL.getValue(), true)));
            }
        }
        //Bluetooth connection status update
        if (isConnectBluetooth()) {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showBluetooth", "1", true)));
        } else {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showBluetooth", "0", true)));
        }
        //Photo mode flag
        if (photoMode) {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("photoMode", "1", true)));
        } else {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("photoMode", "0", true)));
        }
        //Home location update
        LatLng l = LatLng.getTakeoffLocation();
        if (l != null) {
            mapLocation = MapUtil.getInstance().AntiLatLng(l);
            getlnglat(mapLocation);
        }
        //Connection update
        if (isConnectBluetooth()) {
            if (copterClient != null && !copterClient.isCopterConnected()) {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("unconnected", "0", true)));
            } else {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("connectsuccess", "", true)));
            }
        }
    }

    protected void countdown() {
        // Also lowers isInterruptEasyShoot, so a smartStop made before this countdown does not
        // cancel the shot that follows it.
        isCountingdown = true;
        isInterruptEasyShoot = false;
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("countdown", "", true)));
    }

    protected void closeCountdown() {
        isCountingdown = false;
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("closeCountdown", "", true)));
    }

    @Override
    public void connect(String mac) {

    }

    @Override
    public void Reconnect(String mac) {

    }

    @Override
    public void Disconnect() {

    }

    /**
     * 上锁
     */
    @Override
    public void lock() {
        // Clears the mode and sets isShowLock, so the next disarmed heartbeat runs the landing
        // cleanup. The arm result is only spoken.
        if (copterClient.isCopterConnected()) {
            cleanMode();
            isShowLock = true;
            AvatarThread.isUrgentLoiter =false;
            copterClient.doARM(false,new OnSdkCallback(){
                @Override
                public void onSuccess() {
                    VoiceUtil.getInstance().speak(getString(R.string.speak_lock_text));
                }

                @Override
                public void onFailure() {
                    VoiceUtil.getInstance().speak(getString(R.string.speak_lock_failed_text));
                }
            });

        }
    }

    /**
     * 起飞
     */
    @Override
    public void takeOff() {
        // With the no-fly check on, takeoff starts later from the callback. Inside a zone, the
        // prompt from elralioNoflyBan takes over, and a null result starts nothing.
        if(App.needJudgeForbiddenArea){
            LatLng copterLatLng = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
            copterUtil.isNotFlyZone(copterLatLng,phoneLocation,canTakeoff, new CopterUtil.onFlyZoneCallBack() {
                @Override
                public void success(FlyZoneData flyZoneData) {
                    if(flyZoneData != null){
                        switch (flyZoneData){
                            case in:
                            case in_but_allow:
                            case polygon_in:
                            case polygon_in_but_allow://禁飞区 不允许起飞
                                elralioNoflyBan("1", flyZoneData,OperateType.takeoff);
                                break;
                            case out:
                            case polygon_out://可起飞
                                startTakeOff();
                                break;
                        }
                    }
                }
            });
        }else {
            startTakeOff();
        }
    }
    /**
     * Satellite gate before the countdown. Known firmware of at least 12288 uses isCanTakeoff when
     * it supports HDOP (above 12290), and otherwise needs more than 11 satellites. Unknown or
     * older firmware needs more than 5. For example, firmware 12289 with 11 satellites is refused,
     * and with 12 satellites the countdown starts.
     */
    private void startTakeOff(){
        if (copterClient.isCopterConnected()) {// 判断是否有连接
            if (!StringUtil.isBlank(firmwareVersion)
                    && !(firmwareVersionValue < 12288)) {
                boolean flag = isSupportHDOP(firmwareVersionValue);
                if(flag) {//支持HDOP
                    if(isCanTakeoff()) {
                        takeOffProcessing();
                    }else {
                        can_not_takeOff();
                    }
                } else {//不支持HDOP，用卫星数判断
                    if (CopterClient.satellites > 11) {
                        takeOffProcessing();
                    } else {
                        VoiceUtil.getInstance().speak(getString(R.string.can_not_takeoff_gps_is_not_enough));
                    }
                }
            } else {
                if (CopterClient.satellites > 5) {
                    takeOffProcessing();
                } else {
                    VoiceUtil.getInstance().speak(getString(R.string.can_not_takeoff_gps_is_not_enough));
                }
            }
        }
    }
    private void can_not_takeOff(){
        VoiceUtil.getInstance().speak(getString(R.string.can_not_takeoff_gps_is_not_enough));
        MessageEvent event = new MessageEvent();
        event.setEventType(EventType.SEND_MESSAGE_TO_UI);
        event.setArgs(getMessage("show_hdop_bad","1",true));
        EventBus.getDefault().post(event);
    }
    /**
     * True only when a setting is loaded and set to the Indoor manual mode.
     */
    private boolean isIndoor() {
        return (copterSetting != null && copterSetting.getManualMode() == CopterSetting.ManualMode.Indoor);
    }
    /**
     * 进入起飞之前的倒计时
     */
    protected void takeOffProcessing() {
        // A second call during the countdown is ignored. The thread speaks 3 at once, 2 after 1.1
        // s, and 1 after 2.2 s together with the takeoff command. It then exits after one more
        // sleep because the flag is down. isFlying is set right after the command, before its
        // result arrives.
        if (!reciprocalFlag) { //启动起飞倒计时
            countTime = 3;
            reciprocalFlag = true;
            new Thread(new Runnable() { //启动语音倒计时
                @Override
                public void run() {
                    while (reciprocalFlag) {
                        if (VoiceUtil.getInstance().isChinese()) { //数字倒计时
                            VoiceUtil.getInstance().speak(countTime+ "");
                        } else {
                            if (countTime == 3)
                                VoiceUtil.getInstance().speak("three");
                            else if (countTime == 2)
                                VoiceUtil.getInstance().speak("two");
                            else
                                VoiceUtil.getInstance().speak("one");
                        }
                        if (countTime <= 1) { //启动起飞
                            showdistance(0);
                            reciprocalFlag = false;
                            copterClient.takeoff(new OnTakeOffFinish() {
                                @Override
                                public void onFinish() {
                                    takeoffFinish();
                                }

                                @Override
                                public void onSuccess() {
                                    takeoffSuccess();
                                }

                                @Override
                                public void onFailure() {
                                    takeoffFailed();
                                }
                            });
                            isFlying = true;
                        }
                        countTime--;
                        try {
                            Thread.sleep(1100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("countdown", "", true)));
        }
    }


    protected void takeoffSuccess() {
        // Records the copter's position as the takeoff point, shows it with distance 0, and caches
        // it as JSON so CopterConnect can restore it.
        hideSearchingDelay();
        if (this instanceof StandardActivity) {
            MessageEvent event = new MessageEvent();
            event.setEventType(EventType.SEND_MESSAGE_TO_UI);
            event.setArgs(getMessage("showFlyLeft", "", true));
            EventBus.getDefault().post(event);
        }
        takeoffLatLng = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
        showTakeoffLocation(takeoffLatLng);
        showdistance(0);

        MessageEvent setModeNameEvent = new MessageEvent();
        setModeNameEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
        setModeNameEvent.setArgs(getMessage("showTakeoffMode", "", true));
        EventBus.getDefault().post(setModeNameEvent);

        MessageEvent hideCopterUpdownEvent = new MessageEvent();
        hideCopterUpdownEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
        hideCopterUpdownEvent.setArgs(getMessage("hideCopterUpdown", "", true));
        EventBus.getDefault().post(hideCopterUpdownEvent);

        reciprocalFlag = false;
        // The waypoint screen treats takeoff as finished at once; other screens wait for
        // takeoffFinish.
        if (CURRENT_VERSION == 4) {
            isTakeoffFinish = true;
        } else {
            isTakeoffFinish = false;
        }
        isFlying = true;
        // 初始化所有的参数
        data.cleanData();
        UserFlightDataUtil.getInstance().clean();

        PreferenceUtil.putString("take_off_point_catch_key", GsonUtil.getGson().toJson(takeoffLatLng));

        // returnToPerson(0.0, 0.0) is sent after every successful takeoff.
        copterClient.returnToPerson(0.0,0.0);

    }

    /**
     * 起飞失败时的友好性提示
     */
    private void takeoffFailed() {
        VoiceUtil.getInstance().speak(getString(R.string.speak_takeoff_failure));
        // With the guide on, the takeoff button returns and avatarTip8 follows 2 s later.
        // Otherwise the search flags are reset, if disarmed, so the search box can reappear.
        if (isShowGuide) {
            showTakeoffBtn();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                        callBackAvatarTip8();// 提示起飞失败
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            initTakeoffFlag();
        }

    }

    /**
     * 起飞完成
     */
    protected void takeoffFinish() {
        isTakeoffFinish = true;

        // Only the avatar screen gets the next guide prompt, 3 s after takeoff finishes.
        if (isShowGuide) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    if (CURRENT_VERSION == 1) {
                        MessageEvent avatarTip10Event = new MessageEvent();
                        avatarTip10Event.setEventType(EventType.SEND_MESSAGE_TO_UI);
                        avatarTip10Event.setArgs(getMessage("avatarTip10", "", true));
                        EventBus.getDefault().post(avatarTip10Event);
                        avatarTip10();//提示飞行器起飞成功
                    }
                }
            }).start();
        }


    }


    /**
     * 返航
     */
    @Override
    public void RTL() {
        // Refused with a message during takeoff. Otherwise, while connected: follow is marked
        // interrupted, easy-shoot shots are stopped unless set_Yaw is current, and RTL is set. The
        // speech and multi-plan clearing are skipped during a low-battery landing.
        if (copterClient.isCopterConnected() && !copterClient.isTakingOff) {
            isTakeoffFinish = true;
            if (bFollowMe) {//特殊处理，中断跟随
                isInterruptFollowMe = true;
            }
            if(CURRENT_VERSION  == 5 && (currentAerialMode != SmartAerialMode.set_Yaw)){
                smartStop(true,"rtl");
            }
            closeFollowMe();
            copterClient.setMode(FlightMode.RTL, !(this instanceof AvatarActivity));
            if(!copterClient.isLowBatteryLand()){
                EventBus.getDefault().post(new MessageEvent(EventType.CLEAN_MULTI_PLAN_TO_GO));
                VoiceUtil.getInstance().speak(getString(R.string.speak_click_rtl_text));
            }

        } else if (copterClient.isTakingOff) {
            showCopterMessage(ResourceManager.getString(R.string.taking_off_can_not_rtl_text));
        }
    }

    @Override
    public void Loiter() {
        // Also stops any active shot, closes follow and clears the interrupted-follow tip before
        // switching to LOITER.
        if (copterClient.isCopterConnected()) {
            isTakeoffFinish = true;
            isInterruptFollowMeAndTip = false;
            closeFollowMe();
            smartStop(true,"loiter");
            copterClient.setMode(FlightMode.LOITER, !(this instanceof AvatarActivity));
            // In flight, the throttle channel is also centred.
            if (isFlying) {
                CopterClient.ch3out = 1500;// 设置油门
            }
        }
    }

    protected void elralioHidePlan() {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("elralioHidePlan", "", true)));
    }

    /**
     * 判断是否正在起飞且高度未超过限制
     *
     * @return
     */
    protected boolean isTakingOffAndAltLimit() {
        // True only while taking off at altitude 8 or lower; in that case the takeoff message is
        // also shown.
        boolean flag = false;
        logger.writeLog("copterClient.isTakingOff =====" + copterClient.isTakingOff);
        if (copterClient.isTakingOff && CopterClient.alt <= 8) {
            flag = true;
            showCopterMessageSay(ResourceManager
                    .getString(R.string.taking_off_can_not_hover_text));
        }
        return flag;
    }

    /**
     * 飞行器悬停
     */
    @Override
    public void setLoiter() {
        if (copterClient.isCopterConnected()) {
            isTakeoffFinish = true;
            closeFollowMe();
            // setMode's second argument is false only on AvatarActivity while the processing loop
            // runs.
            copterClient.setMode(FlightMode.LOITER, !(this instanceof AvatarActivity && processingFlag));
        }
    }

    /**
     * 环绕：倒计时三秒后进入环绕模式
     */
    public void setCircle() {
        // Runs on its own thread: a 3 s countdown, then, unless smartStop interrupted it,
        // recording starts if idle, loiter is cancelled, CIRCLE is set and HR_mode becomes
        // current. elralioOrbiting is posted even when the countdown was interrupted.
        if (copterClient.isCopterConnected()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        countdown();
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("elralioOrbiting", "", true)));
                    closeCountdown();
                    if (!isInterruptEasyShoot) {
                        if (copterClient.getCameraStatus() == CopterClient.CameraStatus.standby) {
                            startVideo();
                        }
                        EventBus.getDefault().post(new MessageEvent(EventType.CANCEL_LOITER));
                        isTakeoffFinish = true;
                        closeFollowMe();
                        copterClient.setMode(FlightMode.CIRCLE, true);
                        currentAerialMode = SmartAerialMode.HR_mode;
                        VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.orbitStart_text));
                    }
                }
            }).start();
        }
    }

    /**
     * 降落
     */
    @Override
    public void Land() {
        if (copterClient.isCopterConnected()) {
            isTakeoffFinish = true;
            isInterruptFollowMeAndTip = false;
            closeFollowMe();
            // The easy-shoot screen stops an active shot first, except when set_Yaw is current.
            if(CURRENT_VERSION  == 5 && (currentAerialMode != SmartAerialMode.set_Yaw)){
                smartStop(true,"land");
            }
            copterClient.setMode(FlightMode.LAND, !(this instanceof AvatarActivity && processingFlag));
            EventBus.getDefault().post(new MessageEvent(EventType.CLEAN_MULTI_PLAN_TO_GO));
            VoiceUtil.getInstance().speak(getString(R.string.speak_land_standard_text));
        }
    }

    protected void setAuto() {
        // Sets AUTO while connected, using the same second setMode argument as setLoiter.
        if (copterClient.isCopterConnected()) {
            copterClient.setMode(FlightMode.AUTO, !(this instanceof AvatarActivity && processingFlag));
        }
    }

    @Override
    public void writePoints() {
    }

    @Override
    public void writeTakeOffHeight() {
    }

    @Override
    public void getPoints() {

    }

    @Override
    public void setTheHeight() {

    }

    @Override
    public void setTheYaw() {

    }

    @Override
    public void microControl() {

    }

    /**
     * 云台Y轴控制
     */
    @Override
    public void cameraY() {

    }

    /**
     * 云台X轴控制
     */
    @Override
    public void cameraX() {

    }

    /**
     * FlyTo
     */
    @Override
    public void flyTo(LatLng latLng) {
        // Refused during a low-battery landing or return, while disconnected, or with a null
        // target. The target is converted from map to raw coordinates and flown at targetAlt, so
        // nothing is sent while targetAlt is 0 or less.
        if (!copterClient.isLowBatteryLand() && !copterClient.isLowBatteryRTL() && copterClient.isCopterConnected() && latLng!=null) {
            closeFollowMe();
            LatLng myLatlng = MapUtil.getInstance().OrgLatLng(latLng);
            if (targetAlt > 0) {
                isInterruptFollowMeAndTip = false;
                // The same FlyTo command is sent five times in a row.
                copterClient.FlyTo(myLatlng.latitude, myLatlng.longitude, targetAlt);
                copterClient.FlyTo(myLatlng.latitude, myLatlng.longitude, targetAlt);
                copterClient.FlyTo(myLatlng.latitude, myLatlng.longitude, targetAlt);
                copterClient.FlyTo(myLatlng.latitude, myLatlng.longitude, targetAlt);
                copterClient.FlyTo(myLatlng.latitude, myLatlng.longitude, targetAlt);
                if (isShowGuide) {
                    if (skipTeachTip12Timer != null) {
                        skipTeachTip12Timer.cancel();
                        skipTeachTip12Timer = null;
                    }
                    callBackTeachTip14();
                }
                if (!isFlyingPlan) {
                    VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.heading_for_the_destination_text));
                }
                // Replaces any earlier arrival watcher. It polls every second starting after 2 s.
                // When the task completes, it announces arrival only outside follow, in GUIDED and
                // after takeoff finished, then cancels itself.
                stopFlyToTask();
                taskCompletedTimer = new Timer();
                taskCompletedTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (copterClient.isTaskCompleted()) { // 跟随模式下不提示到达
                            if (!bFollowMe && CopterClient.mode == FlightMode.GUIDED && isTakeoffFinish) {
                                //通知导航模式到达
                                EventBus.getDefault().post(new MessageEvent(EventType.FLY_TO_LATLNG_COMPLETED));
                                if (!isFlyingPlan) {
                                    String str = ResourceManager.getString(R.string.arrived_at_destination_text);
                                    VoiceUtil.getInstance().speak(str);
                                    logger.writeLog("TaskCompleted say " + str);
                                }
                            }
                            taskCompletedTimer.cancel();
                            taskCompletedTimer = null;
                        }
                    }
                }, 2000, 1000);
            }
        }
    }

    private void showRtlTime() {
        // Worked example: battery_remaining 80 gives 0.8. return_flight_time 120 and
        // remaining_flight_time 600 give (120 - 20) / 600 * 0.8 = 0.133, which is raised to the
        // 0.15 floor. FS_BATT_PERCENT 10 gives a landing mark of 0.10, replaced by 0.15 outside
        // GPS mode. The page receives "0.8,0.15,0.1".
        totalFlyTime = 0.01f * CopterClient.battery_remaining; //可飞
        if (totalFlyTime >= 1.f) {
            totalFlyTime = 1;
        }
        elralioRtlValue = ((CopterClient.return_flight_time - kTestValue) / (CopterClient.remaining_flight_time)) * totalFlyTime;
        if (elralioRtlValue < 0.15) {
            elralioRtlValue = 0.15f;  // 15%
        }

        float elralioLandValue = kBatteryPercentOfLandOutdoor;// 5%
        Float copterLandValue = copterClient.getCachedCopterParam(CopterParams.FS_BATT_PERCENT);
        if (copterLandValue != null && copterLandValue >= 5) {
            elralioLandValue = copterLandValue / (float) 100;
        }
        if (!copterClient.isAlreadyChangeGpsMode()) {
            elralioLandValue = kBatteryPercentOfLandIndoor;
        }
        // Only versions 0, 1, 4, 5 and 6 receive the RTL bar.
        switch (CURRENT_VERSION) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 6:
                MessageEvent RTLtimeEvent = new MessageEvent(EventType.SEND_MESSAGE_TO_UI,
                        getMessage("elralioRtlShow", totalFlyTime + "," + elralioRtlValue + "," + elralioLandValue, true));
                EventBus.getDefault().post(RTLtimeEvent);
                break;
            default:
                break;
        }
    }

    @Override
    public void heartbeat(FlightMode ac2modes, boolean isCopterOnline) {
        readVersion();
        // Only the three pitch values are requested here; completion also needs the three roll
        // values, which HomeActivity files from the same replies (both sets are written equal).
        // Until then readPID stays true and this block runs on every heartbeat.
        if (readPID) {
            if (readPidMap == null) {
                readPidMap = CopterSettingFragment.CopterInfo.getReadMap();
            }
            try {
                if (readPidMap.get("RATE_PIT_D") == null) {
                    ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.READ_PARAMETER, "RATE_PIT_D"));
                }
                if (readPidMap.get("RATE_PIT_I") == null) {
                    ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.READ_PARAMETER, "RATE_PIT_I"));
                }
                if (readPidMap.get("RATE_PIT_P") == null) {
                    ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.READ_PARAMETER, "RATE_PIT_P"));
                }
                if (readPidMap.get("RATE_PIT_D") != null && readPidMap.get("RATE_PIT_I") != null && readPidMap.get("RATE_PIT_P") != null && readPidMap.get("RATE_RLL_D") != null && readPidMap.get("RATE_RLL_I") != null
                        && readPidMap.get("RATE_RLL_P") != null) {
                    readPID = false;
                    pid = CopterSettingFragment.CopterInfo.getPID(readPidMap);
                    EventBus.getDefault().post(new MessageEvent(EventType.READ_PID_DONE));
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Armed: records the mode and holds the label back while arming in ALT_HOLD. The label is
        // shown only in a finished flight, outside takeoff, and not on versions 5 and 6. LAND and
        // RTL end follow-me.
        if (CopterClient.isArmed()) {
            dataEh.Mode = (byte) ac2modes.getValue();
            isForceNormalMode = false;
            currentMode = ac2modes;
            if (!(isArming && currentMode == FlightMode.ALT_HOLD)) {
                isArming = false;
                if (isFlying && isTakeoffFinish && !copterClient.isTakingOff && CURRENT_VERSION != 5 && CURRENT_VERSION != 6) {
                    EventBus.getDefault().post(
                            new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showmode", "" + ac2modes.getValue(), true)));
                }
            }

            if (ac2modes != null && (ac2modes == FlightMode.LAND || ac2modes == FlightMode.RTL)) {
                closeFollowMe();
            }
            isShowLock = true;
        } else {
            // First disarmed heartbeat after an armed one. Clears the takeoff point and its cached
            // JSON, speaks the lock, uploads flight data, stops the fly-to watcher and flushes
            // cached records. In GPS mode the last copter position is stored for the next map
            // centre.
            if (isShowLock) {
                isShowLock = false;
                cleanMode();
                takeoffLatLng = null;
                PreferenceUtil.removeString("take_off_point_catch_key");
                PreferenceUtil.removeString("last_phone_location_point_catch_key");
                FollowMeThread.lastPhoneLocation = null;
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("lockevent", "", true)));
                VoiceUtil.getInstance().speak(getString(R.string.speak_lock_text));
                if (isUpdateCopterData) {
                    new Thread(new Runnable() {
                        public void run() {
                            updateCopterData();
                        }
                    }).start();
                }
                stopFlyToTask();
                isFlying = false;
                MessageEvent cancel_loiterEvent = new MessageEvent();
                cancel_loiterEvent.setEventType(EventType.CANCEL_LOITER);
                EventBus.getDefault().post(cancel_loiterEvent);
                isLowBatteryRtl = false;
                if (isShowGuide) {
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hideTip24", "", true)));
                }
                if (cacheDataEH != null && cacheDataEH.size() > 0) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                CopterDataUtil.getInstance().putCopterData(cacheDataEH);
                            } catch (Throwable e) {

                            }
                            cacheDataEH.clear();
                        }
                    }).start();

                }

                if (copterClient.isAlreadyChangeGpsMode()) {
                    double lat = CopterClient.CopterLat;
                    double lng = CopterClient.CopterLng;
                    PreferenceUtil.putString("copter_last_lat_key", "" + lat);
                    PreferenceUtil.putString("copter_last_lng_key", "" + lng);
                }

                int height = data.getFly_height();
                int time = data.getFly_time();
                // A standard flight of at least 30 s and above height 1 ends the guide. The
                // tutorial is marked done only if step 23 was reached. Each later such flight
                // raises the counter, and counts 1 to 3 show the matching freshman tip.
                if (this instanceof StandardActivity && (time >= 30 && height > 1)) {
                    isShowGuide = false;
                    if (guideCacheBean != null) {
                        if (!guideCacheBean.isStandardDone()) {
                            if (currentStep == 23) {
                                guideCacheBean.setStandardDone(true);
                                guideCacheBean.setStandardTime(guideCacheBean.getStandardTime() + 1);
                                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("stopTeaching", "", true)));
                            }
                        } else {
                            guideCacheBean.setStandardTime(guideCacheBean.getStandardTime() + 1);
                        }
                        switch (guideCacheBean.getStandardTime()) {
                            case 1:
                                freshmanTip("1");
                                break;
                            case 2:
                                freshmanTip("2");
                                break;
                            case 3:
                                freshmanTip("3");
                                break;

                            default:
                                break;
                        }

                        try {
                            CopterDataUtil.getInstance().putGuideCache(guideCacheBean);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (CURRENT_VERSION == 1) {
                    EventBus.getDefault().post(new MessageEvent(EventType.EXIT_VR_MODE));
                    if (isShowGuide) {
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                    callBackAvatarTip8();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                } else if (CURRENT_VERSION == 5) {
                    EventBus.getDefault()
                            .post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("elralioQuitOrbiting", "", true)));
                    elralioShowMode(ElralioMode.Initial);
                }
                isOneGuide = false;
                // The search flags are reset 2 s later, and only if the copter is still disarmed.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                            initTakeoffFlag();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                if (CURRENT_VERSION == 6) {
                    VRmodeShake();
                }
            }
        }
        // The GPS indicator is sent on every heartbeat, armed or not.
        if (copterClient.isAlreadyChangeGpsMode()) {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setGps", "1", true)));

        } else {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setGps", "0", true)));
        }
    }

    protected void stopFlyToTask() {
        if (taskCompletedTimer != null) {
            taskCompletedTimer.cancel();
            taskCompletedTimer = null;
        }
    }

    private void freshmanTip(String num) {
        MessageEvent event = new MessageEvent();
        event.setEventType(EventType.SEND_MESSAGE_TO_UI);
        event.setArgs(getMessage("freshmanTip", num, true));
        EventBus.getDefault().post(event);

    }

    private void autoRTL() {
        // Warns when fewer than 30 remain between the remaining and return flight times, in GPS
        // mode and outside RTL. For example, remaining 150 and return 125 leave 25 and trigger the
        // warning. rtlSay then stops sysStatus from calling this again.
        if (copterClient.isAlreadyChangeGpsMode() && (CopterClient.remaining_flight_time - CopterClient.return_flight_time) < 30 && CopterClient.mode != FlightMode.RTL && copterClient.isAlreadyChangeGpsMode()) {
            MessageEvent event = new MessageEvent();
            event.setEventType(EventType.SEND_MESSAGE_TO_UI);
            event.setArgs(getMessage("show_rtl_tip", "", true));
            EventBus.getDefault().post(event);
            VoiceUtil.getInstance().speak(getString(R.string.low_battery_will_return_home_in_30_seconds));
            rtlSay = true;
        }

    }

    public static void readVersion() {
        // Called from heartbeat; requests FIRMWARE_VERSION while the flag is up. Starting from 10,
        // requests go out at counts 10 down to 1. At 0 the flag drops, GET_FIRMWAREVERSION_FAILED
        // is posted only if the bootloader read also ran out, and the counter ends at -1.
        if (readVersionFlag) {
            if (readTimeOut <= 0) {
                if (readBlTimeOut <= 0) {
                    EventBus.getDefault().post(new MessageEvent(EventType.GET_FIRMWAREVERSION_FAILED));
                }
                readVersionFlag = false;
            } else {
                copterClient.request_read("FIRMWARE_VERSION");
            }
            readTimeOut--;
        }
    }

    /**
     * Same retry scheme for BL_NUM. The failure event here needs the firmware read to have run out
     * too.
     */
    public static void readBlVersion() {
        if (readBlVersionFlag) {
            if (readBlTimeOut <= 0) {
                if (readTimeOut <= 0) {
                    EventBus.getDefault().post(new MessageEvent(EventType.GET_FIRMWAREVERSION_FAILED));
                }
                readBlVersionFlag = false;
            } else {
                copterClient.request_read("BL_NUM");
            }
            readBlTimeOut--;
        }
    }

    protected void updateCopterData() {
        // Runs on a background thread at disarm or from freeAvatar. Database errors are only
        // printed.
        try {

            UserFlightDataDBGroup data = UserFlightDataUtil.getInstance().getUserFlightDataDBGroupWithinAnHour(0);
            UserFlightDataUtil.getInstance().commitUserFlightData(data);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    protected void cleanMode() {
        currentMode = null;
    }

    protected void setGimbalheading() {
        // Refreshes the camera, gimbal, RTL bar and settings controls. Gimbal movement stays
        // hidden unless the gimbal version is valid and newer than GIMBAL_FIRMWARE_211.
        disableCamStatus();
        setCameraStatus();
        showRtlTime();
        hideCameraDefautSetting();
        if (!ResourceManager.hasGyroscope() && CURRENT_VERSION == 1 && !isShowNoGyroTips) {
            attentionMessage("noGyro");
            isShowNoGyroTips = true;

        }
        showSetButton("1");
        String gimbalVer = copterClient.getGimbalVersion();
        if (!copterUtil.isGimbalVersionValid(gimbalVer) || !copterUtil.GimbalFirmwareGreaterThan(gimbalVer, CopterUtil.GIMBAL_FIRMWARE_211)) {
            hideGimbalMovement();
        }
        if (copterUtil.isGimbalVersionValid(copterClient.getGimbalVersion())) {
            if (!copterClient.isBallcamInitialed()) {
                setCameraSettingMode("0");// 没有初始化不能进入修改参数
            } else {
                setCameraSettingMode("1");
            }
        } else {
            hideGimbalMovement();
            setCameraSettingMode("1");
        }
    }

    private void disableCamStatus() {
        MessageEvent event = new MessageEvent();
        event.setEventType(EventType.SEND_MESSAGE_TO_UI);
        event.setArgs(getMessage("photoAck", "", true));
        EventBus.getDefault().post(event);

        setCameraSettingMode("0");
    }

    protected void hideGimbalMovement() {
        EventBus.getDefault()
                .post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hideGimbalMovement", "", true)));
    }

    protected void showGimbalMovement() {
        EventBus.getDefault()
                .post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showGimbalMovement", "", true)));
    }

    protected void showSetButton(String show) {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showSetButton", show, true)));

    }

    // if has move tools, there is also a control.
    protected void setCameraStatus() {
        // A blank gimbal version means no gimbal: the heading is shown as unavailable ("1"),
        // movement is hidden and settings are allowed. With a gimbal, whether settings are allowed
        // depends on ball-camera initialisation.
        if (StringUtil.isBlank(copterClient.getGimbalVersion())) {// 没有云台
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setgimbalheading", "1", true)));//显示不可用
            hideGimbalMovement();
            setCameraSettingMode("1");
        } else {// 有云台
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setgimbalheading", "2", true)));
            initCameraSetting();
            if (!copterClient.isBallcamInitialed()) {
                setCameraSettingMode("0");// 没有初始化不能进入修改参数
            } else {
                setCameraSettingMode("1");
            }
            String gimbalVer = copterClient.getGimbalVersion();
            if (copterUtil.isGimbalVersionValid(gimbalVer) && copterUtil.GimbalFirmwareGreaterThan(gimbalVer, CopterUtil.GIMBAL_FIRMWARE_211)) {
                showGimbalMovement();
            }
        }
        setGimbalControl();
        setPilotLight();

    }

    private void initCameraSetting() {
        PhotoResolution photoResolution = (PhotoResolution) copterClient.getBallcamParam(BallCamParam.PhotoResolution);
        // Each setting goes to the page as its enum ordinal plus 1, so the first value is sent as
        // 1. recordUserAction maps them back with values()[value - 1].
        int photoResolutionIndex = photoResolution.getValue().ordinal() + 1;
        LogUtils.d("PhotoResolution=" + photoResolutionIndex);
        EventBus.getDefault().post(
                new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setPhotoResolution", "" + photoResolutionIndex, true)));

        PhotoQuality photoQuality = (PhotoQuality) copterClient.getBallcamParam(BallCamParam.PhotoQuality);
        int photoQualityIndex = photoQuality.getValue().ordinal() + 1;
        LogUtils.d("photoQuality=" + photoQualityIndex);
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setPhotoQuality", "" + photoQualityIndex, true)));

        SetISO iso = (SetISO) copterClient.getBallcamParam(BallCamParam.SetISO);
        int isoIndex = iso.getValue().ordinal() + 1;
        LogUtils.d("iso=" + isoIndex);
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setElralioISO", "" + isoIndex, true)));

        VideoResolution videoResolution = (VideoResolution) copterClient.getBallcamParam(BallCamParam.VideoResolution);
        int videoResolutionIndex = videoResolution.getValue().ordinal() + 1;
        LogUtils.d("videoResolution=" + videoResolutionIndex);
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setVideoSize", "" + videoResolutionIndex, true)));

        VideoQuality videoQuality = (VideoQuality) copterClient.getBallcamParam(BallCamParam.VideoQuality);
        int videoQualityIndex = videoQuality.getValue().ordinal() + 1;
        LogUtils.d("videoQuality=" + videoQualityIndex);
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setVideoQuality", "" + videoQualityIndex, true)));

        // Auto-record is 1 only when connected and AUTO_VEDIO is cached as 1; otherwise it is 2.
        int autoReCode = 2;
        if (copterClient.isCopterConnected()) {
            Float autoRec = copterClient.getCachedCopterParam(CopterParams.AUTO_VEDIO);
            if (autoRec == null) {
                autoReCode = 2;
            } else {
                if (autoRec == 1) {
                    autoReCode = 1;
                } else {
                    autoReCode = 2;
                }
            }
        }
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setAutoRecode", "" + autoReCode, true)));
        setGimbalControl();
        setPilotLight();
        boolean isSoftMode = copterUtil.getGimbalPitchSpeed();

        if (isSoftMode) {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setGimbalMovement", "1", true)));
        } else {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setGimbalMovement", "2", true)));
        }
    }

    protected void setGimbalControl() {
        int type = 1;
        // copterSetting is static and also read directly by the smart-shot starts. It is reloaded
        // here only when null.
        if (copterSetting == null) {
            copterSetting = copterUtil.getCopterSetting();
        }
        // Glasses maps to 1. ScrollBar maps to 2 and also sets ch7out to 1567. processing() writes
        // 0 to ch7out on every pass while Glasses is selected.
        switch (copterSetting.getGimbalPitch()) {
            case Glasses:
                type = 1;
                break;
            case ScrollBar:
                type = 2;
                CopterClient.ch7out = 1567;
                break;

            default:
                break;
        }
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setGimbalControl", "" + type, true)));

    }

    protected void setPilotLight() {
        int type = 1;
        if (copterClient.isCopterConnected()) {
            Float notiArmled = copterClient.getCachedCopterParam(CopterParams.NOTI_ARMLED);
            Float notiGpsLed = copterClient.getCachedCopterParam(CopterParams.NOTI_GPSLED);
            Float notiheadled = copterClient.getCachedCopterParam(CopterParams.NOTI_HEADLED);

            // 1 when all three LED parameters are 1, 3 when all are 0, and 2 for any mix. The
            // result is 1 when disconnected or when any value is missing. The headLed preset of
            // setCopterLights (0, 1, 1) therefore reads back as 2.
            if (notiArmled != null && notiGpsLed != null && notiheadled != null) {

                if (notiArmled == 1 && notiGpsLed == 1 && notiheadled == 1) {
                    type = 1;
                    LogUtils.d("灯---全开");
                } else if (notiArmled == 0 && notiGpsLed == 0 && notiheadled == 0) {
                    type = 3;
                    LogUtils.d("灯---全关");
                } else {
                    type = 2;
                    LogUtils.d("红灯---开");
                }

            }
        }
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setPilotLight", "" + type, true)));

    }

    protected void hideGimbalModify() {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hideGimbalModify", "", true)));
    }

    protected void showCameraSetting(int version) {
        EventBus.getDefault().post(
                new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showCameraSetting", "" + version, true)));
    }

    protected void hideCameraDefautSetting() {
        EventBus.getDefault().post(
                new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hideCameraDefautSetting", "", true)));
    }
    /**
     * 相机状态监听
     */
    private void camStatusChange() {
        // Status changes within 100 ms of a successful photo are ignored.
        if (System.currentTimeMillis() - photoSuccessTime < 100) {
            return;
        }
        Log.d("CopterClient", "camStatusChange========================" + copterClient.getCameraStatus());
        // The SD-card prompt is handled only when the camera and gimbal gyro are initialised, and
        // not on the easy-shoot screen. Without a card it appears only for ball-camera firmware
        // above CAMBALL_FIRMWARE_199 and while isTfExit is false.
        if (copterClient.isBallcamInitialed() && copterClient.isGimbalGyroInitialed) {
            if (copterClient.hasSdCard()) {
                if (CURRENT_VERSION != 5) {
                    hideNoTfCard();
                }
            } else {
                if (!isTfExit) {
                    if (CURRENT_VERSION != 5) {
                        if (CopterUtil.newInstance().BallCamFirmwareGreaterThan(CopterUtil.CAMBALL_FIRMWARE_199)) {
                            showNoTfCard();
                        }
                    }
                }
            }
        }

        CopterClient.CameraStatus status = copterClient.getCameraStatus();
        // An uninitialised camera that is not recording is treated as busy.
        if (!copterClient.isBallcamInitialed() && status != CopterClient.CameraStatus.recording) {
            status = CopterClient.CameraStatus.busy;
        }
        switch (status) {
            case standby:
                // Standby right after recording: the acknowledgement is posted at once, and photo
                // mode is restored after 2 s. The timer is created only if none is pending, and
                // while it is pending the volume keys are ignored.
                if (prevIsRecording) {
                    MessageEvent photoModeEvent = new MessageEvent();
                    photoModeEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
                    photoModeEvent.setArgs(getMessage("photoAck", "", true));
                    EventBus.getDefault().post(photoModeEvent);
                    if (delayShowMode == null) {
                        delayShowMode = new Timer();
                        delayShowMode.schedule(new TimerTask() {
                            public void run() {
                                LogUtils.d("\u5ef6\u65f6\u628a\u72b6\u6001\u6062\u590d");
                                setPhotoMode("0");
                                delayShowMode.cancel();
                                delayShowMode = null;
                                prevIsRecording = false;
                            }
                        }, 2000);
                    }

                } else {
                    setPhotoMode("0");
                }

                if (CURRENT_VERSION == 5) {
                    hideRecording();
                }

                break;
            case recording:
                setPhotoMode("1");

                if (CURRENT_VERSION == 5) {//显示录像中标志
                    showRecording();
                }

                break;
            case wifi:
            case usb:
            case off:
            case busy:
                disableCamStatus();
                if (CURRENT_VERSION == 5) {//隐藏录像中
                    hideRecording();
                }
                break;
            default:
                setPhotoMode("0");
                break;
        }
    }

    private void initMessageFilter() {
        // Built once per screen object. The duplicate names do not matter because the list is only
        // searched.
        if (easyShootList == null) {
            easyShootList = new ArrayList<>();
            easyShootList.add("showsatellite");
            easyShootList.add("showBluetooth");
            easyShootList.add("photoMode");
            easyShootList.add("photoAck");
            easyShootList.add("setCameraSettingMode");
            easyShootList.add("hideGimbalMovement");
            easyShootList.add("setCameraSettingMode");
            easyShootList.add("setGimbalControl");
            easyShootList.add("setPilotLight");
            easyShootList.add("hideCameraDefautSetting");
            easyShootList.add("showSetButton");
            easyShootList.add("hideGimbalMovement");
            easyShootList.add("hideCameraSetting");
            easyShootList.add("showspeed");
            easyShootList.add("showmode");
            easyShootList.add("showTime");
            easyShootList.add("elralioSetBMS");
            easyShootList.add("elralioSetRtlVertical");
            easyShootList.add("elralioSetLowBattery");
            easyShootList.add("elralioCancelAvatar");
        }
    }

    /**
     * Builds the page call under lock. ("showdistance", "12", true) gives
     * javascript:showdistance(12). ("lock_connect", "hi", false) gives
     * javascript:lock_connect('hi'). An argument containing ' is wrapped in double quotes instead.
     * An empty argument with isNum false gives empty parentheses. On the easy-shoot screen, names
     * in easyShootList return null.
     */
    protected String getMessage(String method, String arg, boolean isNum) {
        lock.lock();
        try {
            if (CURRENT_VERSION == 5 && StringUtil.equalsAnyOne(method, easyShootList))
                return null;
            builder.setLength(0);
            builder.append("javascript:");
            if (isNum)
                builder.append(method).append("(").append(arg).append(")");
            else if (!StringUtil.isBlank(arg)) {
                if (arg.indexOf("'") != -1) {
                    builder.append(method).append("(\"").append(arg).append("\")");
                } else
                    builder.append(method).append("('").append(arg).append("')");
            } else
                builder.append(method).append("(").append(arg).append(")");
            // 在持有锁时读取结果，避免被其他线程改写
            return builder.toString();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return builder.toString();
    }

    private void stopTeaching() {
        // Only the avatar and standard screens react. The avatar screen stops its timers and frees
        // the avatar; the standard screen clears the guide and tells the page.
        if (isShowGuide) {
            if (CURRENT_VERSION == 1) {
                closeGuideThread();
                freeAvatar();
            } else if (CURRENT_VERSION == 0) {
                isShowGuide = false;
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("stopTeaching", "", true)));
            }
        }
    }
    @Override
    public void sysStatus(float voltage, int battery_remaining,long sensors_health) {
        // 255 means the packet carried no percentage, so the value is estimated from voltage.
        if (battery_remaining != 255) {// 如果STATUS包含百分比，直接使用此百分比
            bp = battery_remaining;
        } else {// 如果没有，就根据电压计算
            bp = copterUtil.getBatteryPercent(voltage);// 获取电池百分比
        }
        // Spoken summary every 30 s while armed, except on version 2 and unknown screens. At 30%
        // or more, with GPS it gives battery, height and distance, and without GPS battery and
        // height. Below 30% it gives the return or land prompt. A BMS error or the low-battery
        // flag silences it, except that the VR screen vibrates and speaks the return notice.
        if (CURRENT_VERSION != 2 && CURRENT_VERSION != -1) {
            if (CopterClient.isArmed() && (System.currentTimeMillis() - speakBatteryTime) > 30 * 1000) {// 已解锁，每隔30秒播报一次电池电量
                String str = "";
                if (!hasBmsError() && !isLowBattery) {// 非禁飞电压且非低电量 才播报
                    if (bp >= 30) {
                        str = ResourceManager.getString(R.string.speak_current_battery_gps_text);
                        if (copterClient.isAlreadyChangeGpsMode()) {// GPS模式
                            str = String.format(str, (int) bp, (int) CopterClient.alt, CopterClient.flight_distance);
                        } else {
                            str = this.getString(R.string.speak_current_battery_nogps_text);
                            str = String.format(str, (int) bp, (int) CopterClient.alt);
                        }
                    } else {
                        if (copterClient.isAlreadyChangeGpsMode()) {// GPS模式
                            str = ResourceManager.getString(R.string.speak_current_battery_rtl_text);
                        } else {// 非GPS模式（没有定位）
                            str = ResourceManager.getString(R.string.speak_current_battery_land_text);
                        }
                        str = String.format(str, (int) bp);
                    }
                    VoiceUtil.getInstance().speak(str);
                } else if (CURRENT_VERSION == 6) {// VR版本要震动手机
                    VRmodeShake();
                    str = ResourceManager.getString(R.string.Gps_Low_battery_Drone_will_auto_return_now);
                    VoiceUtil.getInstance().speak(str);
                }
                speakBatteryTime = System.currentTimeMillis();
            }
        }

        MessageEvent showbatteryEvent = new MessageEvent();
        showbatteryEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
        // bp 75 goes out as 0.75.
        showbatteryEvent.setArgs(getMessage("showbattery", bp / 100 + "", true));
        EventBus.getDefault().post(showbatteryEvent);

        dataEh.Battery = (byte) bp;
        // Bit 0x10000000 sets the static low-battery flag. On the standard screen it also sets
        // StandardActivity.isSetChannel.
        int SYS_COMMAND_BMS_OK = 0x10000000;
        if ((sensors_health & SYS_COMMAND_BMS_OK) == SYS_COMMAND_BMS_OK) {
            isLowBattery = true;
            switch (CURRENT_VERSION) {
                case 0:
                    StandardActivity.isSetChannel = true;
                    break;
                default:
                    break;
            }
        } else {
            isLowBattery = false;
        }
        // Health needs all of 0x01, 0x02, 0x04, 0x08 and 0x20. Each missing bit among the first
        // four shows the drone-error text, and a missing 0x20 shows the GPS text. So 0x0F, with
        // 0x20 missing, gives only the GPS message.
        int SYS_HEALTH_OK_Val = 0x002f;//关注sensors_health的1，2，4 ，8 ，0x20
        if ((sensors_health & SYS_HEALTH_OK_Val) == SYS_HEALTH_OK_Val) {
            isHealth = true;
        } else {
            isHealth = false;
            boolean gyro = (sensors_health & 1) == 1;
            boolean accel = (sensors_health & 2) == 2;
            boolean marg = (sensors_health & 4) == 4;
            boolean baro = (sensors_health & 8) == 8;
            boolean gps = (sensors_health & 0x20) != 0x20;
            String message = "";
            if (!gyro) {
                message = getString(R.string.drone_error_text);
                showCopterMessage(message);
            }
            if (!accel) {
                message = getString(R.string.drone_error_text);
                showCopterMessage(message);
            }
            if (!marg) {
                message = getString(R.string.drone_error_text);
                showCopterMessage(message);
            }
            if (!baro) {
                message = getString(R.string.drone_error_text);
                showCopterMessage(message);
            }
            if (gps) {
                message = getString(R.string.GPS_not_working_text);
                showCopterMessage(message);
            }
        }

        /**
         * 低电量RTL
         */
        int SYS_COMMAND_BMS_ = 0x08000000;
        // Low-battery return while flying in RTL with bit 0x08000000 set. The handling runs only
        // when more than 1 s has passed since the previous matching status, and its main part runs
        // only once per return because of isLowBatteryRtl. The timestamp is refreshed on every
        // matching status.
        if (isFlying && ((sensors_health & SYS_COMMAND_BMS_) == SYS_COMMAND_BMS_) && CopterClient.mode == FlightMode.RTL) {// 飞机起飞并且状态为低电量
            if (System.currentTimeMillis() - LowBatteryRtlTime > 1000) {
                MessageEvent cancel_loiterEvent = new MessageEvent();
                cancel_loiterEvent.setEventType(EventType.CANCEL_LOITER);
                EventBus.getDefault().post(cancel_loiterEvent);
                if (!isLowBatteryRtl) {
                    isLowBatteryRtl = true;
                    showCopterMessageSay(getString(R.string.Gps_Low_battery_Drone_will_auto_return_now));
                    stopTeaching();
                    EventBus.getDefault().post(new MessageEvent(EventType.EXIT_VR_MODE));
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setNoPoint", "1", true)));
                    if (bFollowMe) {
                        isInterruptFollowMe = true;
                        closeFollowMe();
                    }
                    smartStop(true, "sysStatus");
                    EventBus.getDefault().post(new MessageEvent(EventType.CLEAN_MULTI_PLAN_TO_GO));
                    if (CURRENT_VERSION == 5) {
                        showCancelHover("0");
                    }
                }
            }

            LowBatteryRtlTime = System.currentTimeMillis();
        }

        /**
         * 低电量降落
         */
        int SYS_COMMAND_BMS_OK_ = 0x10000000;
        // Low-battery landing is handled once, guarded by landSay.
        if (isFlying && ((sensors_health & SYS_COMMAND_BMS_OK_) == SYS_COMMAND_BMS_OK_) && CopterClient.mode == FlightMode.LAND && !landSay) {// 飞机起飞并且状态为低电量
            MessageEvent cancel_loiter_Event = new MessageEvent();
            cancel_loiter_Event.setEventType(EventType.CANCEL_LOITER);
            EventBus.getDefault().post(cancel_loiter_Event);
            landSay = true;
            stopTeaching();
        }

        // HDOP firmware allows takeoff with bit 0x100 and at least 12 satellites. While disarmed
        // and with the page ready, the search box switches to found or searching once in each
        // direction. Older firmware never sets the takeoff flag here and uses the satellite count
        // in Ghost1Hdop.
        boolean support = isSupportHDOP(firmwareVersionValue);
        if (support) {// 支持 hdop gps_status 部分
            if ((sensors_health & 0x100) == 0x100 && CopterClient.satellites >= 12) {// 正常
                canTakeoff = true;// 普通解锁飞行
                if (!isShowSearched && youcansetexceptmap && !CopterClient.isArmed() && !isShowGuide) {
                    showSearching = false;
                    showSearched();
                }
            } else {// 不正常
                canTakeoff = false;// 不能进行普通解锁飞行
                if (!showSearching && youcansetexceptmap && !CopterClient.isArmed()) {
                    isShowSearched = false;
                    if (!isShowGuide) {
                        showSearching();
                    }
                    showSearching = true;
                }
            }
        } else {// 不支持
            canTakeoff = false;// 不能进行普通解锁飞行
            Ghost1Hdop();
        }

        // autoRTL runs only in flight, on known firmware of at least 12288, and until it has
        // warned.
        if (!rtlSay && isFlying && !StringUtil.isBlank(firmwareVersion)) {
            if (firmwareVersionValue < 12288) {
            } else {
                autoRTL();
            }
        }

    }

    /**
     * 是否满足起飞必要条件
     */
    protected boolean isCanTakeoff() {
        // Firmware of at least 12552 also needs a GPS appraisement of 3 or more.
        if (isSupportGpsAppraisement())
            return CopterClient.gps_appraisement >= 3 && canTakeoff;
        return canTakeoff;
    }

    private void showSearching() {
        // Hides the takeoff box and marks HDOP bad before showing the searching box.
        hideTakeoffBox();
        setHdop("0");
        MessageEvent event = new MessageEvent();
        event.setEventType(EventType.SEND_MESSAGE_TO_UI);
        event.setArgs(getMessage("showSearching", "", true));
        EventBus.getDefault().post(event);
    }

    private void showSearched() {
        setHdop("1");
        MessageEvent event = new MessageEvent();
        event.setEventType(EventType.SEND_MESSAGE_TO_UI);
        event.setArgs(getMessage("showSearched", "", true));
        EventBus.getDefault().post(event);
        isShowSearched = true;
    }

    /**
     * 是否支持gps评估
     */
    protected boolean isSupportGpsAppraisement() {
        // Reads the cached parameter, not firmwareVersionValue, so it is false until the parameter
        // cache holds a version.
        Float currentVersion = copterClient.getCachedCopterParam(CopterParams.FIRMWARE_VERSION);
        return currentVersion != null && currentVersion >= 12552;
    }

    private void showBadSearched() {
        setHdop("0");
        MessageEvent event = new MessageEvent();
        event.setEventType(EventType.SEND_MESSAGE_TO_UI);
        event.setArgs(getMessage("showBadSearched", "", true));
        EventBus.getDefault().post(event);
    }

    protected void hideSearching() {
        MessageEvent event = new MessageEvent();
        event.setEventType(EventType.SEND_MESSAGE_TO_UI);
        event.setArgs(getMessage("hideSearching", "", true));
        EventBus.getDefault().post(event);
    }

    protected void hideSearchingDelay() {//延迟200毫秒隐藏搜索框
        // Marking all three flags as shown stops sysStatus from re-showing a search box. The hide
        // call follows 200 ms later on its own thread.
        isShowSearched = true;
        showSearching = true;
        isShowBadSearched = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                    hideSearching();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    protected void setHdop(String index) {
        MessageEvent setHdopEvent = new MessageEvent();
        setHdopEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
        setHdopEvent.setArgs(getMessage("setHdop", index, true));
        EventBus.getDefault().post(setHdopEvent);
    }

    private void Ghost1Hdop() {
        // Older firmware: 6 or more satellites count as found, fewer as searching.
        if (CopterClient.satellites >= 6) {
            setHdop("1");
            if (!isShowSearched && youcansetexceptmap && !CopterClient.isArmed() && !isShowGuide) {
                showSearched();
            }
        } else {
            setHdop("0");
            if (!showSearching && youcansetexceptmap && !CopterClient.isArmed()) {
                isShowSearched = false;
                if (!isShowGuide) {
                    showSearching();
                }
                showSearching = true;
            }
        }
    }

    /**
     * 显示飞机消息
     */
    protected void showCopterMessage(String message) {
        MessageEvent event = new MessageEvent();
        event.setEventType(EventType.SEND_MESSAGE_TO_UI);
        // isNum is false, so the message is quoted.
        event.setArgs(getMessage("lock_connect", message, false));
        EventBus.getDefault().post(event);
    }

    /**
     * 已解锁时显示消息并语音播报
     */
    protected void showCopterMessageSay(String message) {
        // Silent while disarmed, so warnings routed through here appear only when the copter is
        // armed.
        if (CopterClient.isArmed()) {
            showCopterMessage(message);
            VoiceUtil.getInstance().speak(message);
        }
    }

    /**
     * 比较版本号，version2不低于version1时返回true
     */
    private boolean compareVersion(String version1, String version2) {
        // Dots are removed and the digits compared as integers. "3.0.2" against "3.1.0" compares
        // 302 with 310 and returns true. Both strings need a dot. A string of dots alone becomes
        // empty, fails parseInt, and returns false.
        boolean isNewVersion = false;
        if (!StringUtil.isBlank(version1) && !StringUtil.isBlank(version2)) {
            if (version1.contains(".") && version2.contains(".")) {
                version1 = version1.replaceAll("\\.", "");
                version2 = version2.replaceAll("\\.", "");
                if (isNumeric(version1) && isNumeric(version2)) {
                    try {
                        int v1 = Integer.parseInt(version1);
                        int v2 = Integer.parseInt(version2);
                        if (v2 >= v1) {
                            isNewVersion = true;
                        }
                    } catch (NumberFormatException e) {
                        LogUtils.e(e.getMessage());
                    }
                }
            }
        }
        return isNewVersion;
    }

    /*
     * 是否支持新的自动解锁
     */
    protected boolean isSupportNewTakeoff(float version) {
        // A firmware value of at least 12545 takes the one-command takeoff path.
        return 12545 <= version;
    }

    /*
     * 是否支持hdop
     */
    protected boolean isSupportHDOP(float version) {
        // Strictly greater than 12290, the value of HDOP_VERSION_CODE.
        return 12290 < version;
    }

    public boolean isNumeric(String str) {
        // The pattern allows zero digits, so an empty string counts as numeric.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (isNum.matches()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void gpsStatus(double map_lon, double map_lat, int heading, int satellite) {
        // Besides showing the satellite count, updates the shared copter position in place.
        this.satellite = satellite;
        MessageEvent showsatelliteEvent = new MessageEvent();
        showsatelliteEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
        showsatelliteEvent.setArgs(getMessage("showsatellite", satellite + "", true));
        EventBus.getDefault().post(showsatelliteEvent);

        if (CopterLatLng == null) {
            CopterLatLng = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
        } else {
            CopterLatLng.latitude = CopterClient.CopterLat;
            CopterLatLng.longitude = CopterClient.CopterLng;
        }
        if (CURRENT_VERSION == 3) {
        } else {
            // The map marker moves only with non-zero coordinates and at least 6 satellites, and
            // at most once a second. The selfie screen skips it.
            if (map_lon == 0 || map_lat == 0 || satellite < 6) {

            } else {
                if (copterLocation == null) {
                    copterLocation = new LatLng(map_lon, map_lat);
                } else {
                    copterLocation.latitude = map_lon;
                    copterLocation.longitude = map_lat;
                }
                if (System.currentTimeMillis() - sendCopterTime > 1000) {
                    mapLocation = MapUtil.getInstance().AntiLatLng(copterLocation);
                    getlnglat(mapLocation);
                    sendCopterTime = System.currentTimeMillis();
                }
            }
        }
        if (CopterClient.isArmed()) {
            // A side pull ends once the copter is 200 or more from where the pull started.
            if (currentAerialMode != null && (currentAerialMode == SmartAerialMode.SPR_mode || currentAerialMode == SmartAerialMode.SPL_mode)) {
                if (copterUtil.CalcDistance(currentAerialMode.getLatLng(), new LatLng(CopterClient.CopterLat, CopterClient.CopterLng)) >= 200) {
                    smartStop(false, "gpsStatus");
                }
            }
            dataEh.Latitude = (float) CopterClient.CopterLat;
            dataEh.Longitude = (float) CopterClient.CopterLng;
            dataEh.Satellite = (byte) satellite;
            // The distance comes from the copter when it reports one (0 or more). Otherwise, with
            // at least 6 satellites, the distance to the takeoff point minus 12 is shown when the
            // result is between 0 and 9999, so 112 shows as 100.
            if (CopterClient.flight_distance >= 0) {
                showdistance(CopterClient.flight_distance);
            } else if (satellite >= 6) {
                if (takeoffLatLng != null) {
                    int actuallyDistanceThreshold = 12;//距离修正值
                    int distanceRough = (int) copterUtil.CalcDistance(takeoffLatLng, CopterLatLng) - actuallyDistanceThreshold;
                    if (distanceRough < 10000 && distanceRough >= 0) {//防止位置出错导致非常大的数值
                        showdistance(distanceRough);
                    }
                }
            }
        }
        // The odometer counts only with 6 or more satellites, armed, not taking off and not
        // landing. A segment counts when it is longer than 0 and shorter than 100. A jump of 150
        // is dropped, but prevLatLng still moves to the new point.
        if (satellite >= 6 && CopterClient.isArmed() && !copterClient.isTakingOff && CopterClient.mode != FlightMode.LAND) {// 记载飞行里程，根据当前位置不停计算
            if (CopterLatLng != null) {
                if (gpsNum > 0) {
                    if (gpsNum == 1) {
                        prevLatLng.longitude = CopterLatLng.longitude;
                        prevLatLng.latitude = CopterLatLng.latitude;
                    } else {
                        double distance = CalculateDistance.GetShortDistance(prevLatLng, CopterLatLng);
                        if (distance > 0 && distance < 100) {// 两点间距离小于100米才累计
                            data.setFly_distance(data.getFly_distance() + distance);// 把两点之间的距离累加到飞行里程
                        }
                        prevLatLng.longitude = CopterLatLng.longitude;
                        prevLatLng.latitude = CopterLatLng.latitude;
                    }
                    gpsNum = 2;
                } else {
                    gpsNum++;
                }
            }
        }

    }

    /**
     * 显示当前经纬度
     */
    private void getlnglat(LatLng latLng) {
        // Also starts the no-fly query once the map layers have loaded.
        MessageEvent getlnglatEvent = new MessageEvent();
        getlnglatEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
        getlnglatEvent.setArgs(getMessage("getlnglat", latLng.longitude + "," + latLng.latitude, true));
        EventBus.getDefault().post(getlnglatEvent);
        if (mapLayerComplete) {
            writeNotFlyZone();
        }
    }

    protected void showdistance(int distance) {
        // Also stores the distance in dataEh for the UDP record.
        MessageEvent event = new MessageEvent();
        event.setEventType(EventType.SEND_MESSAGE_TO_UI);
        event.setArgs(getMessage("showdistance", "" + distance, true));
        EventBus.getDefault().post(event);
        dataEh.Distance = distance;
    }

    /**
     * 显示手动起飞点
     */
    protected void showTakeoffLocation(LatLng takeoffLocation) {
        pTakeoffPosition = MapUtil.getInstance().AntiLatLng(takeoffLocation);
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showtakeoffpoint", pTakeoffPosition.longitude + "," + pTakeoffPosition.latitude, true)));
    }

    @Override
    public void attitude(float roll, float pitch, float inBear) {
        // copter_3d receives pitch, roll and heading in that order, for example
        // javascript:copter_3d(2.0,-1.5,90.0).
        MessageEvent copter_3d_event = new MessageEvent();
        copter_3d_event.setEventType(EventType.SEND_MESSAGE_TO_UI);
        attitudeBuilder.setLength(0);
        copter_3d_event.setArgs(getMessage("copter_3d", attitudeBuilder.append(pitch).append(",").append(roll).append(",").append(inBear).toString(), true));
        EventBus.getDefault().post(copter_3d_event);
        this.copterInBear = inBear;
        if (CopterClient.isArmed()) {
            dataEh.Roll = roll;
            dataEh.Pitch = pitch;
            dataEh.Yaw = inBear;
        }
        // Once a second: a heartbeat pulse goes to the page, and isFlying is recomputed as
        // throttle above 5, overriding other writers of isFlying.
        if (System.currentTimeMillis() - heartbeatTime > 1000) {
            MessageEvent setheartbeatEvent = new MessageEvent();
            setheartbeatEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
            setheartbeatEvent.setArgs(getMessage("setheartbeat", "", true));
            EventBus.getDefault().post(setheartbeatEvent);
            heartbeatTime = System.currentTimeMillis();

            if (copterClient.throttle > 5) {
                isFlying = true;
            } else {
                isFlying = false;
            }
        }
    }

    @Override
    public void hudInfo(float airspeed, float speed, float alt, float climbRate, int throttle, int heading) {

        // Outside GUIDED the target altitude follows the current altitude, so in GUIDED it keeps
        // the altitude from before. flyTo needs it above 0 and follow needs it above 5.
        if (CopterClient.mode != FlightMode.GUIDED) {
            targetAlt = copterClient.alt;
        }
        if (copterClient.isArmed()) {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showspeed", "" + speed, true)));
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showheight", "" + Math.round(alt), true)));
            if (copterClient.isArmed()) {
                dataEh.Speed = (byte) speed;
                dataEh.Altitude = (int) alt;
                if (data.getFly_height() < alt) {
                    data.setFly_height((int) alt);
                }
                // Above the limit, a climbing throttle is cut back to 1500 and any shot is
                // stopped. The tip and speech are limited to every 3 s and every 6 s. Below the
                // limit, the tip is hidden at most every 1.5 s.
                if (copterClient.ch3out > 1500 && copterClient.alt > flyAltitudeLimit) {
                    copterClient.ch3out = 1500;
                    if (System.currentTimeMillis() - lastSendTime > 3000) {
                        lastSendTime = System.currentTimeMillis();
                        maxHeightTip("1");
                    }
                    if (currentAerialMode != null) {
                        smartStop(true, "hudInfo1");
                    }
                    if (System.currentTimeMillis() - lastSendSayTime > 6000) {
                        lastSendSayTime = System.currentTimeMillis();
                        VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.height_limit_arrived));
                    }
                } else if (copterClient.alt < flyAltitudeLimit && System.currentTimeMillis() - hideMaxHeightTipsTime > 1500) {
                    hideMaxHeightTipsTime = System.currentTimeMillis();
                    maxHeightTip("0");
                }
            }
            // At altitude 20 or lower the throttle channel is held at 1350 or more, the same floor
            // that the descent scaling in setChannel produces.
            if (alt <= 20 && copterClient.ch3out < 1350) {
                copterClient.ch3out = 1350;
            }

            // Guide triggers at step 10: the standard screen reaching 50 calls teach tip 12, and
            // the avatar screen reaching 30 calls avatar tip 11.
            if (CURRENT_VERSION == 0) {
                if (isShowGuide && currentStep == 10 && copterClient.alt >= 50) {
                    callBackTeachTip12();
                }
            } else if (CURRENT_VERSION == 1) {
                if (isShowGuide && currentStep == 10 && copterClient.alt >= 30) {
                    logger.writeLog("当拉高到30米之后调用");
                    callBackAvatarTip11();
                }
            }


            // CZ and XZ end as completed 100 above their start altitude; LY ends at the height
            // limit.
            if (currentAerialMode != null) {
                switch (currentAerialMode) {
                    case XZ_mode:
                    case CZ_mode:
                        if (alt >= currentAerialMode.getValue() + 100) {
                            smartStop(false, "hudInfo2");
                        }
                        break;
                    case LY_mode:
                        if (alt >= flyAltitudeLimit) {
                            smartStop(false, "hudInfo2");
                            maxHeightTip("1");
                            VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.height_limit_arrived));
                        }
                        break;
                }
            }
        }
    }

    /**
     * 如果拉高到30米弹出新手教程11
     */
    protected void callBackAvatarTip11() {
        // Skipped while the tip 11 polling loop is already running at step 11.
        if (isStartCount11 && currentStep == 11) {
            logger.writeLog("callBackAvatarTip11 return");
            return;
        }
        logger.writeLog("callBackAvatarTip11");
        MessageEvent event = new MessageEvent();
        event.setEventType(EventType.SEND_MESSAGE_TO_UI);
        event.setArgs(getMessage("avatarTip11", "", true));
        EventBus.getDefault().post(event);
        avatarTip11();
    }
    
    @Override
    public void channels(short ch1in, short ch2in, short ch3in, short ch4in, short ch5in, short ch6in, short ch7in, short ch8in) {
        // Once per reset of isSetChannel, raises ch3out to the pilot's throttle if that is higher,
        // for example from 1500 to 1520.
        if (!isSetChannel) {
            if (ch3in > copterClient.ch3out) {
                copterClient.ch3out = ch3in;
            }
            isSetChannel = true;
        }
    }

    @Override
    public void getWpCount(short i) {

    }

    @Override
    public void getWP(short i, Locationwp locationwp) {
        // Each received waypoint is forwarded as a GET_PARAMETER event of type WAY_POINT, with its
        // index as the name.
        Parameter parameter = new Parameter(Parameter.Type.WAY_POINT, "" + i, locationwp);
        EventBus.getDefault().post(new MessageEvent(EventType.GET_PARAMETER, parameter));
    }

    @Override
    public void setAltHold() {
        if (copterClient.isCopterConnected()) {
            closeFollowMe();
            copterClient.setMode(FlightMode.ALT_HOLD, !(this instanceof AvatarActivity));
            // The voice prompt is skipped only during a low-battery return that is not also a
            // low-battery landing.
            if (!copterClient.isLowBatteryRTL() || copterClient.isLowBatteryLand()) {
                VoiceUtil.getInstance().speak(getString(R.string.speak_AltHold_text));
            }
        }
    }

    // 设置飞机的 RC 值
    @Override
    public void setChannel(Command.Channel channel) {
        // Needs a channel and a Bluetooth connection. When armed, each channel accepts only 1100
        // to 1900, and the guide advances at steps 2 and 4. When disarmed, only ch6 and ch7 are
        // taken, without a range check.
        if (channel != null && isConnectBluetooth()) {
            if (copterClient.isArmed()) {
                switch (channel) {
                    case ch1:
                        if (channel.getValue() >= 1100 && channel.getValue() <= 1900) {
                            copterClient.ch1out = (short) channel.getValue();

                            if (isShowGuide && currentStep == 2) {
                                callBackTeachTip4();
                            }
                        }
                        break;
                    case ch2:
                        if (channel.getValue() >= 1100 && channel.getValue() <= 1900) {
                            copterClient.ch2out = (short) channel.getValue();

                            if (isShowGuide && currentStep == 4) {
                                callBackTeachTip5();
                            }
                        }
                        break;
                    case ch3:
                        if (channel.getValue() >= 1100 && channel.getValue() <= 1900) {

                            // Throttle is applied only in ALT_HOLD, LOITER or CIRCLE. Values from
                            // 1495 to 1505 snap to 1500. Below altitude 20, a descent is scaled to
                            // 150 of travel: 1100 becomes 1350 and 1300 becomes 1425. Above the
                            // limit, a climb is clamped to 1500 and the tip is shown.
                            if (copterClient.mode == FlightMode.ALT_HOLD
                                    || copterClient.mode == FlightMode.LOITER
                                    || copterClient.mode == FlightMode.CIRCLE) {
                                isFlying = true;
                                if (channel.getValue() >= 1495 && channel.getValue() <= 1505) {
                                    copterClient.ch3out = 1500;
                                } else {
                                    int value = channel.getValue();
                                    if (value < 1500 && value >= 1100 && copterClient.alt < 20) {
                                        value = (short) ((float) (1500 - (1500 - value) / 400.0f * 150.0f));
                                    }
                                    if (value > 1500 && copterClient.alt > flyAltitudeLimit) {
                                        value = 1500;
                                        maxHeightTip("1");
                                        if (System.currentTimeMillis() - lastPullChannelSayTime > 3000) {
                                            lastPullChannelSayTime = System.currentTimeMillis();
                                            VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.height_limit_arrived));
                                        }
                                    }
                                    copterClient.ch3out = (short) value;
                                }
                            }
                        }
                        break;
                    case ch4:
                        if (channel.getValue() >= 1100 && channel.getValue() <= 1900) {
                            copterClient.ch4out = (short) channel.getValue();
                        }
                        break;
                    case ch6:
                        if (channel.getValue() >= 1100 && channel.getValue() <= 1900) {
                            copterClient.ch6out = (short) channel.getValue();
                        }
                        break;
                    case ch7:
                        if (channel.getValue() >= 1100 && channel.getValue() <= 1900) {
                            copterClient.ch7out = (short) channel.getValue();
                        }
                        break;
                    default:
                        break;
                }
            } else {
                if (channel == Command.Channel.ch6) {
                    copterClient.ch6out = (short) channel.getValue();
                    if (isShowGuide && currentStep == 4) {
                        callBackTeachTip5();
                    }
                } else if (channel == Command.Channel.ch7) {
                    copterClient.ch7out = (short) channel.getValue();
                    if (isShowGuide && currentStep == 5) {
                        // At step 5, a gimbal move sets step 6 at once and speaks tip 6 after 2.5
                        // s.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    currentStep = 6;
                                    Thread.sleep(2500);
                                    teachTip6();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            }
        }
    }

    @Override
    public void setChannel(List<Command.Channel> channels) {
        if (channels.size() == 2) {
            Command.Channel ch1=channels.get(0);
            Command.Channel ch2=channels.get(1);
            if (ch1.getValue()>=1495&&ch1.getValue()<=1505&&
                    ch2.getValue()>=1495&&ch2.getValue()<=1505){
                copterClient.SetChannel12(1500,1500);
            }else {
                double noheadAngle =  copterInBear- phoneInBear -90F;
                Convert_XY noheadXY = NoheadConvert(ch2.getValue(), ch1.getValue(), noheadAngle);
                copterClient.SetChannel12(noheadXY.X, noheadXY.Y);
            }
        }
    }

    protected Convert_XY NoheadConvert(int X, int Y, double angle) {
        int offset_x, offset_y;
        offset_x = X - 1500;
        offset_y = Y - 1500;
        double Hypotenuse = Math.sqrt(offset_x * offset_x + offset_y * offset_y);
        double angle_Now = angle / 180 * Math.PI - Math.atan2(offset_y, offset_x);
        int temp_x = (int) (Hypotenuse * Math.cos(angle_Now));
        int temp_y = (int) (Hypotenuse * Math.sin(angle_Now - Math.PI));

        if (temp_x < -250) {
            temp_x = -250;
        } else if (temp_x > 250) {
            temp_x = 250;
        }
        if (temp_y < -250) {
            temp_y = -250;
        } else if (temp_y > 250) {
            temp_y = 250;
        }
        Convert_XY result = new Convert_XY();
        result.X = temp_x + 1500;
        result.Y = temp_y + 1500;
        return result;
    }

    protected void closeFollowMe() {
        if (bFollowMe) {
            bFollowMe = false;
            if (CURRENT_VERSION == 1) {
                currentAerialMode = null;
            }
            logger.writeLog("closeFollowMe 1500 ========");
            copterClient.ch1out = 1500;
            copterClient.ch2out = 1500;
            copterClient.ch3out = 1500;
            copterClient.ch4out = 1500;
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setfollowed", "0", true)));
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showmode", "" + copterClient.mode.getValue(), true)));
        }
    }

    private void showUnlockTips() {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hideSearching", "", true)));
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showUnlockTip", "", true)));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hideUnlockTip", "", true)));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void unLock() {
        if (App.needJudgeForbiddenArea) {
            final LatLng copterLatLng = new LatLng(copterClient.CopterLat, copterClient.CopterLng);
            copterUtil.isNotFlyZone(copterLatLng, phoneLocation,canTakeoff,new CopterUtil.onFlyZoneCallBack() {
                @Override
                public void success(CopterUtil.onFlyZoneCallBack.FlyZoneData flyZoneData) {
                    if (flyZoneData != null) {
                        switch (flyZoneData) {
                            case in:
                            case in_but_allow:
                            case polygon_in:
                            case polygon_in_but_allow:
                                //如果在禁飞区,以提示解锁 elralio_noflye_ban:1
                                elralioNoflyBan("1",flyZoneData,OperateType.unlock);
                                break;
                            case out:
                            case polygon_out:
                                //不在禁飞区内，执行解锁
                                startUnlock();
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        } else {
            startUnlock();
        }
    }

    protected void setNoflyZoom(NotFlyZone.AirportsBean bean) {
        if (bean != null) {
            if (bean.getCategory() == 1) {
                List<LatLng> latLngList = bean.getPolygon();
                if (latLngList != null && latLngList.size() > 0) {
                    for (LatLng l : latLngList) {
                        LatLng latLng = MapUtil.getInstance().AntiLatLng(l);
                        pushPolygonArr(latLng);
                    }
                    setNoFlyPolygon();
                }
            } else {
                LatLng latLng = MapUtil.getInstance().AntiLatLng(bean.getLatLng());
                if (noflyZoomList != null && !noflyZoomList.contains(latLng) && latLng != null) {
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setNoflyZoom", latLng.longitude + "," + latLng.latitude + "," + bean.getRadius(), true)));
                    noflyZoomList.add(latLng);
                }
            }
        }
    }

    protected void pushPolygonArr(LatLng latLng) {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("pushPolygonArr", latLng.longitude + "," + latLng.latitude, true)));
    }

    protected void setNoFlyPolygon() {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setNoFlyPolygon", "", true)));
    }

    protected void stillWantToFly() {
        final UserBean userBean = UserBean.getUser();
        if (userBean != null) {
            final NotFlyZoneUserData userData = new NotFlyZoneUserData(userBean.getSimpleId(), new LatLng(copterClient.CopterLat, copterClient.CopterLng), new Date());
            EhHttpUtils.post(PropertiesUtils.NO_FLY_ZONE_RECORD_RUL.value(),
                    new HttpCallback() {
                        @Override
                        public void onSuccess(String result) {
                            if (StringUtil.equals(EhHttpUtils.PARAMS_1, result)) {
                                LogUtils.d("上传禁飞区用户数据成功");
                                logger.writeLog("上传禁飞区用户数据成功");
                            }
                        }

                        @Override
                        public void onFailure(HttpException exception, String message) {
                            try {
                                LogUtils.d("上传禁飞区用户数据失败,缓存到本地");
                                logger.writeLog("上传禁飞区用户数据失败,缓存到本地");
                                userData.putCopterData();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    , userData.getUserId(), userData.getLatLng(), userData.getTime());
        }
        if (operateType != null) {
            switch (operateType) {
                case takeoff:
                    startTakeOff();
                    break;
                case unlock:
                    startUnlock();
                    break;
                case newTakeoff:
                    startNewTakeoff();
                    break;
                case unLockandTakeoff:
                    startUnLockandTakeoff();
                    break;
            }
        }
    }

    /*	是否允许解锁:elralio_noflye_ban 0 不允许 */
    protected void elralioNoflyBan(String value, CopterUtil.onFlyZoneCallBack.FlyZoneData flyZoneData,OperateType type) {
        if (StringUtil.equals("0", value)) {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("elralioNoflyBan", value, true)));
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("ehangNoflyBan1", value, true)));
        } else {
            operateType=type;
            if (flyZoneData != null) {
                switch (flyZoneData) {
                    case in:
                    case polygon_in:
                        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("elralioNoflyBan", value, true)));
                        break;
                    case in_but_allow:
                    case polygon_in_but_allow:
                        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("ehangNoflyBan1", value, true)));
                        break;
                }
            }
        }
    }

    private void startUnlock() {
        logger.writeLog("unlock start");

        if (copterClient.isCopterConnected()) {
            if (isLowBattery || isLowBattery()) {
                String message = getString(R.string.low_battery_unable_to_fly_text);
                VoiceUtil.getInstance().speak(message);
                showCopterMessage(message);
                showTakeoffBtnDelay(500);
                return;
            }

            data.cleanData();
            ArmTime = System.currentTimeMillis();
            if (CopterClient.satellites >= 6) {
            takeoffLatLng = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
            showTakeoffLocation(takeoffLatLng);
            }
            AvatarThread.isUrgentLoiter = false;
            isArming = true;
            copterClient.doARM(true, new OnSdkCallback() {

                @Override
                public void onSuccess() {
                    logger.writeLog(getString(R.string.speak_unlock_success));
                    hideSearchingDelay();
                    if (takeoffLatLng != null) {
                        takeoffLatLng.cacheTakeoffLocation();
                    }
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showmode", "" + FlightMode.ALT_HOLD.getValue(), true)));
                    isForceNormalMode = true;
                    isArming = false;
                    if (StringUtil.equals(currentActivity.getClass().getSimpleName(), AvatarActivity.class.getSimpleName())) {
                        VoiceUtil.getInstance().speak(getString(R.string.speak_unlock_success));
                        GhostBaseActivity.this.showUnlockTips();
                    } else {
                        VoiceUtil.getInstance().speak(getString(R.string.speak_unlock_success1));
                    }
                    //清除飞行数据记录
                    UserFlightDataUtil.getInstance().clean();
                }

                @Override
                public void onFailure() {
                    logger.writeLog(getString(R.string.speak_unlock_failure));
                    VoiceUtil.getInstance().speak(getString(R.string.speak_unlock_failure));
                    initTakeoffFlag();
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setChangeMode", "" + 1, true)));
                    isArming = false;
                }
            });
        }
        logger.writeLog("unlock end");

    }
    /**
     * 解锁然后起飞
     */
    public void unLockandTakeoff() {
        if(App.needJudgeForbiddenArea){
            LatLng copterLatLng = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
            copterUtil.isNotFlyZone(copterLatLng, phoneLocation, canTakeoff, new CopterUtil.onFlyZoneCallBack() {
                @Override
                public void success(CopterUtil.onFlyZoneCallBack.FlyZoneData isInFlyZone) {
                    if (isInFlyZone != null) {
                        switch (isInFlyZone){
                            case in:
                            case in_but_allow:
                            case polygon_in:
                            case polygon_in_but_allow:
                                elralioNoflyBan("1", isInFlyZone, OperateType.unLockandTakeoff);
                                break;
                            case out:
                            case polygon_out:
                                startUnLockandTakeoff();
                                break;
                        }
                    }
                }
            });
        }else{
            startUnLockandTakeoff();
        }


    }

    private void startUnLockandTakeoff() {
        logger.writeLog("unlock start");

        if (copterClient.isCopterConnected()) {
            if (isLowBattery || isLowBattery()) {
                String message = getString(R.string.low_battery_unable_to_fly_text);
                VoiceUtil.getInstance().speak(message);
                showCopterMessage(message);
                showTakeoffBtnDelay(500);
                return;
            }

            data.cleanData();
            ArmTime = System.currentTimeMillis();

            if (CopterClient.satellites >= 6) {
                takeoffLatLng = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
                showTakeoffLocation(takeoffLatLng);
            }
            AvatarThread.isUrgentLoiter = false;
            isArming = true;
            copterClient.doARM(true, new OnSdkCallback() {

                @Override
                public void onSuccess() {
                    logger.writeLog(getString(R.string.speak_unlock_success));
                    VoiceUtil.getInstance().speak(getString(R.string.speak_unlock_success));
                    if (takeoffLatLng != null) {
                        takeoffLatLng.cacheTakeoffLocation();
                    }
                    if (CURRENT_VERSION != 4) {
                        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showmode", ""+FlightMode.NORMAL.getValue(), true)));
                    }
                    isForceNormalMode = true;
                    isArming = false;

                    if (CURRENT_VERSION == 4) {
                        takeOffProcessing();
                    } else {
                        takeOff();
                    }
                    //清除飞行数据记录
                    UserFlightDataUtil.getInstance().clean();
                }

                @Override
                public void onFailure() {
                    logger.writeLog(getString(R.string.speak_unlock_failure));
                    VoiceUtil.getInstance().speak(getString(R.string.speak_unlock_failure));
                    initTakeoffFlag();
                    isArming = false;
                }
            });
        }
        logger.writeLog("unlock end");

    }

    /**
     * 将web指令转换为命令对象
     */
    protected Command getCommand(String webCommand) {
        Command command = null;
        if (StringUtil.isBlank(webCommand)) {
            return command;
        }
        String elralioCommandKey = getString(R.string.command_key);
        if (!webCommand.contains(elralioCommandKey)) {
            return command;
        }
        // 替换为空字符串
        webCommand = webCommand.replace(elralioCommandKey, "");

        String[] queryParams = null;
        if (webCommand.indexOf("?") != -1) {
            queryParams = webCommand.split("[?]");
        }
        String commandMethod = webCommand;

        if (queryParams != null && queryParams.length == 2) {
            commandMethod = queryParams[0];
        }
        command = EnumUtils.getEnum(Command.class, commandMethod);
        if (command != null) {
            switch (command) {
                case sp1:
                case sp2:
                case sp3:
                case sp4:
                case xj2:
                case xj3:
                case zp2:
                case xj1:
                case zp1:
                case zp3:
                case pullOutNumber:
                case surroundspeed:
                    if (queryParams != null && queryParams.length == 2) {
                        Map<String, String> paraMap = StringUtil.URLRequest(queryParams[1]);
                        command.setValue(paraMap, "value");
                    }
                    break;
                case flyto:
                case orbitCenter:
                case startOrbitCenter:
                case startHr:
                    if (queryParams != null && queryParams.length == 2) {
                        Map<String, String> paraMap = StringUtil.URLRequest(queryParams[1]);
                        if (paraMap.get("lat") != null && paraMap.get("lng") != null) {
                            BigDecimal bigLat = new BigDecimal(paraMap.get("lat"));
                            BigDecimal bigLng = new BigDecimal(paraMap.get("lng"));
                            double lat = bigLat.doubleValue();
                            double lng = bigLng.doubleValue();
                            LatLng point = new LatLng(lat, lng);
                            command.setPoint(point);
                        }
                    }
                    break;
                case multiPlan:
                    if (queryParams != null && queryParams.length == 2) {
                        Map<String, String> paraMap = StringUtil.URLRequest(queryParams[1]);
                        command.args = paraMap;
                    }
                    break;
                case setchannel:
                    if (queryParams != null && queryParams.length == 2) {
                        Map<String, String> paraMap = StringUtil.URLRequest(queryParams[1]);
                        command.args = paraMap;
                        command.setChannel(paraMap);
                    }
                    break;
                default:
                    if (queryParams != null && queryParams.length == 2) {
                        Map<String, String> paraMap = StringUtil.URLRequest(queryParams[1]);
                        command.args = paraMap;
                    }
                    break;
            }
        }
        return command;
    }

    protected void elralioPlanFlyed(int count) {
        EventBus.getDefault().post(
                new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("elralioPlanFlyed", count + "", true)));
    }

    protected void writeBollCamParam(BallCamParamTransfer ballCamParamTransfer, OnSdkCallback callback) {
        if (copterClient.isCopterConnected()) {
            if (ballCamParamTransfer != null && callback != null) {
                copterClient.writeBallcamParam(ballCamParamTransfer, callback);
            }
        }
    }

    protected void setCopterLights(CopterSetting.PilotLamp pilotLampType, OnSdkCallback callback) {
        if (copterClient.isCopterConnected()) {
            Map<String, Float> map = new HashMap<String, Float>();
            switch (pilotLampType) {
                case allOff:
                    map.put("NOTI_ARMLED", 0.0f);
                    map.put("NOTI_GPSLED", 0.0f);
                    map.put("NOTI_HEADLED", 0.0f);
                    break;
                case headLed:
                    map.put("NOTI_ARMLED", 0.0f);
                    map.put("NOTI_GPSLED", 1.0f);
                    map.put("NOTI_HEADLED", 1.0f);
                    break;
                case allOn:
                    map.put("NOTI_ARMLED", 1.0f);
                    map.put("NOTI_GPSLED", 1.0f);
                    map.put("NOTI_HEADLED", 1.0f);
                default:
                    break;
            }
            if (map.size() > 0) {
                if (callback != null) {
                    copterClient.writeParameters(map, callback);
                }
            }
        }
    }

    protected void setCopterAutoVideo(CopterSetting.AutoVideo autoVideo, OnSdkCallback callback) {
        if (copterClient.isCopterConnected()) {
            Map<String, Float> map = new HashMap<String, Float>();
            switch (autoVideo) {
                case Start:
                    map.put("AUTO_VEDIO", 1.0f);
                    break;
                case Stop:
                    map.put("AUTO_VEDIO", 0.0f);
                default:
                    break;
            }
            if (map.size() > 0) {
                if (callback != null) {
                    copterClient.writeParameters(map, callback);
                }
            }
        }
    }

    protected void cameraSetSuccess() {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("cameraSetSuccess", "", true)));
    }

    protected void hideCameraSetting() {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hideCameraSetting", "", true)));
    }

    protected void cameraSetFailed() {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("cameraSetFailed", "", true)));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d("GhostBaseActivity", "onAccuracyChanged: "+sensor +" accuracy:"+accuracy);
        if(CopterClient.isArmed()){
            if (draw8TipsDialog != null && draw8TipsDialog.isShowing()) {
                draw8TipsDialog.dismiss();
                draw8TipsDialog = null;
            }

        }else{
            if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                if (3 > accuracy) {
                    System.out.println("进来1");
                    if(showDraw8DialogTimer == null){
                        System.out.println("进来2");
                        showDraw8DialogTimer = new Timer(true);
                        showDraw8DialogTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(draw8TipsDialog == null && !CopterClient.isArmed() && (CURRENT_VERSION == 1 || CURRENT_VERSION == 0 || CURRENT_VERSION == 4)){
                                            System.out.println("进来3");
                                            draw8TipsDialog = new Draw8TipsDialog(currentActivity);
                                            draw8TipsDialog.setCancelable(false);
                                            draw8TipsDialog.show();
                                        }
                                    }
                                });
                            }
                        }, 2000);
                    }
                }else{
                    if (draw8TipsDialog != null && draw8TipsDialog.isShowing()) {
                        System.out.println("进来4");
                        draw8TipsDialog.dismiss();
                        draw8TipsDialog = null;
                        shake(500);
                        VoiceUtil.getInstance().speak(getString(R.string.compass_calibration_is_succeed_text));
                        showDraw8DialogTimer = null;
                    }else{
                        System.out.println("进来5");
                        if(showDraw8DialogTimer != null){
                            showDraw8DialogTimer.cancel();
                            showDraw8DialogTimer = null;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void getParamValue(String paramid, float paramValue) {
        if (StringUtil.equals(paramid, "FIRMWARE_VERSION")) {
            firmwareVersion = copterUtil.getFirmwareVersion(paramValue);
            if (!alreadyUploadData){
                alreadyUploadData = true;
                CommonUtils.uploadUserInfo(0,firmwareVersion);
                CommonUtils.getNeedWriteToCopterParam(new Float(paramValue).intValue());
            }
            MessageEvent start_activity_event = new MessageEvent();
            start_activity_event.setEventType(EventType.START_ACTIVITY);
            EventBus.getDefault().post(start_activity_event);
            readVersionFlag = false;
            firmwareVersionValue = paramValue;
            readTimeOut = 10;
            MessageEvent get_firmwareversion_success_event = new MessageEvent();
            get_firmwareversion_success_event.setEventType(EventType.GET_FIRMWAREVERSION_SUCCESS);
            get_firmwareversion_success_event.setArgs(firmwareVersion);
            EventBus.getDefault().post(get_firmwareversion_success_event);
            PreferenceUtil.putString("FIRMWARE_VERSION", firmwareVersion);

            requestLowBatteryRTLSetting();

        } else if (StringUtil.equals(paramid, "BL_NUM")) {
            blVersionValue = paramValue;
            readBlVersionFlag = false;
            readBlTimeOut = 10;
        } else if (StringUtil.equals(paramid, "FS_POWER_RTL")) {
            alreadyGetLowBatteryRTL = true;
            if (paramValue == 1 && firmwareVersionValue > 12544 ) {
                copterClient.setParamA("FS_POWER_RTL", 3.0f);
            }
        } else {

            Parameter param = new Parameter(Parameter.Type.PARAMETER, paramid, paramValue);
            EventBus.getDefault().post(new MessageEvent(EventType.GET_PARAMETER, param));
        }
    }

    private void requestLowBatteryRTLSetting() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!alreadyGetLowBatteryRTL) {
                    copterClient.request_read("FS_POWER_RTL");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public static void cleanFirmwareVersion() {
        readVersionFlag = true;
        readBlVersionFlag = true;
        readTimeOut = 10;
        readBlTimeOut = 10;
        firmwareVersion = null;
        firmwareVersionValue = 0.0f;
        blVersionValue = 0.0f;
        PreferenceUtil.putString("FIRMWARE_VERSION", null);
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case SET_COPTER_SETTING_DONE:
                cleanFirmwareVersion();
                break;
            default:
                break;
        }
    }
    
    @Override
    public void paired() {

        EventBus.getDefault().post(new MessageEvent(EventType.PAIR_SUCCESS));
        readPID = true;
        readPidMap = null;
        if (System.currentTimeMillis() - pairedTime > 8000) {
            VoiceUtil.getInstance().speak(getString(R.string.speak_binding_successfullg));
            pairedTime = System.currentTimeMillis();
        }
    }

    @Override
    public void getCompassData(short xacc, short yacc, short zacc, short xmag, short ymag, short zmag) {

        CompassBean tmp = new CompassBean(xacc, yacc, zacc, xmag, ymag, zmag);
        Log.d("GhostBaseActivity", "getCompassData: 1=====");

        if (lastCompassValue == null || Math.abs(lastCompassValue.xmag - xmag) > 2 || Math.abs(lastCompassValue.ymag - ymag) > 2
                || Math.abs(lastCompassValue.zmag - zmag) > 2) {
            lastCompassValue = tmp;
            compassList.add(tmp);
            Log.d("GhostBaseActivity", "getCompassData: =====");
            EventBus.getDefault().post(new MessageEvent(EventType.GET_COMPASS_DATA, tmp));
        }

    }

    @Override
    public void getSensorOffsets(float magOfsX, float magOfsY, float magOfsZ) {
        EventBus.getDefault().post(new MessageEvent(EventType.GET_SENSOR_OFFSET, new SensorOffsetBean(magOfsX, magOfsY, magOfsZ)));
    }

    @Override
    public void follow() {

        if (CopterClient.alt >= flyAltitudeLimit) {
            maxHeightTip("1");
            VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.height_limit_arrived));
            return;
        }
        if (copterClient.isTakingOff) {
            logger.writeLog("follow isTakingOff");
            return;
        }
        if (hasBmsError()) {
            logger.writeLog("follow hasBmsError");
            return;
        }
        String sayStr;
        if (CopterClient.mode == FlightMode.LAND) {
            sayStr = getString(R.string.land_can_not_follow_text);
            ToastUtil.showLongToast(getApplicationContext(), sayStr);
            return;
        } else if (CopterClient.mode == FlightMode.RTL) {
            sayStr = getString(R.string.rtl_can_not_follow_text);
            ToastUtil.showLongToast(getApplicationContext(), sayStr);
            return;
        } else if (copterClient.isLowBatteryLand() || copterClient.isLowBatteryRTL()) {
            sayStr = getString(R.string.low_battery_can_not_follow_text);
            ToastUtil.showLongToast(getApplicationContext(), sayStr);
            return;
        }
        if (bFollowMe) {

            isTakeoffFinish = true;

            bFollowMe = false;
            logger.writeLog("结束了跟随 ========");
            isInterruptFollowMeAndTip = false;
            setLoiter();
            CopterClient.ch1out = 1500;
            CopterClient.ch2out = 1500;
            CopterClient.ch3out = 1500;
            CopterClient.ch4out = 1500;

            isInterruptFollowMe = false;

            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setfollowed", "0", true)));
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showmode", "" + CopterClient.mode.getValue(), true)));

            VoiceUtil.getInstance().speak(getString(R.string.stop_follow_text));

            if (CURRENT_VERSION == 1) {
                currentAerialMode = null;
            }
        } else {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (phoneLocation != null) {

                    if (CopterClient.throttle > 0 && targetAlt > 5) {
                        startFollow();
                    } else {
                        showCopterMessageSay(ResourceManager.getString(R.string.less_than_5_meters_can_not_follow));
                        smartStop(true, "follow1");
                    }
                } else {
                    showCopterMessageSay(ResourceManager.getString(R.string.mobile_positioning_failure_can_not_follow));
                    smartStop(true, "follow2");
                }
            } else {
                OpenGPS();
            }
        }
    }

    protected void startFollow() {
        switch (CURRENT_VERSION) {
            case 5:
                if (copterClient.getCameraStatus() == CopterClient.CameraStatus.standby) {
                    startVideo();
                }
                break;
        }
        stopFlyToTask();


        FollowMeThread.lastPhoneLocation = new LatLng(0.0, 0.0);
        bFollowMe = true;

        AvatarThread.Sensor_queue.clear();

        logger.writeLog("开始了跟随");
        Latoffset = CopterClient.CopterLat - phoneLocation.latitude;
        Longoffset = CopterClient.CopterLng - phoneLocation.longitude;

        isInterruptFollowMeAndTip = false;

        copterClient.setMode(FlightMode.GUIDED, !(this instanceof AvatarActivity) || !processingFlag);

        CopterClient.ch1out = 1500;
        CopterClient.ch2out = 1500;
        CopterClient.ch3out = 1500;
        CopterClient.ch4out = 1500;

        FollowMeThread.lastSetYaw = -500;
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setfollowed", "1", true)));
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showmode", "" + CopterClient.mode.getValue(), true)));
        VoiceUtil.getInstance().speak(getString(R.string.start_follow_text));

        currentAerialMode = SmartAerialMode.GS_mode;

        MessageEvent cancel_loiter_Event = new MessageEvent();
        cancel_loiter_Event.setEventType(EventType.CANCEL_LOITER);
        EventBus.getDefault().post(cancel_loiter_Event);

    }


    protected void initGps() {
        if (locationManager == null) {
            // 设置定位条件
            Criteria criteria = new Criteria();
            // 是否要求高精度
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            // 是否允许付费
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_HIGH);
            criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);// 设置速度精度
            criteria.setPowerRequirement(Criteria.POWER_HIGH);// 设置电源需求
            criteria.setSpeedRequired(true); // 设置是否要求速度
            locationManager = (LocationManager) this
                    .getSystemService(Context.LOCATION_SERVICE);

            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            String bestProvider = locationManager.getBestProvider(criteria, true);

            locationManager.requestLocationUpdates(bestProvider, 1, 0, this);
            locationManager.addGpsStatusListener(this);

        }

    }

    public void unRegisterLocationChangeListener() {
        if (locationManager != null) {
            locationManager.removeGpsStatusListener(this);
            locationManager.removeUpdates(this);
            locationManager = null;
        }


    }

    @Override
    public void onGpsStatusChanged(int event) {


    }

    @Override
    public void onProviderEnabled(String provider) {

        updateMapLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));

    }


    @Override
    public void onProviderDisabled(String provider) {

    }

    private void initSendUDPTimer() {
        destroySendUDPTimer();
        sendUDPTimer = new Timer("发送udpTimer");
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    if (CopterClient.isArmed()) {
                        if (copterUtil.getElralioNet().isLogin() && CopterClient.satellites >= 9) {
                            copterUtil.getElralioNet().sendGhostNewPos(dataEh);
                        }
                        //总是缓存
                        UserFlightDataUtil.getInstance().cacheFlightData(dataEh, data);
                    }
                } catch (Throwable throwable) {

                }
            }
        };
        sendUDPTimer.schedule(timerTask, 0, 1000);
    }


    private void destroySendUDPTimer() {
        if (sendUDPTimer != null) {
            sendUDPTimer.cancel();
            sendUDPTimer = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null && !SensorOffset.isInitialed()) {
            SensorOffset.initOffsetValue(location.getLatitude(), location.getLongitude());
        }
        updateMapLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        switch (status) {
            case LocationProvider.AVAILABLE://当前GPS状态为可见状态
                break;
            case LocationProvider.OUT_OF_SERVICE://当前GPS状态为服务区外状态
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE://当前GPS状态为暂停服务状态
                break;
        }
    }



    private void initShowTimeThread() {
        if (showTimeThread == null) {
            showTimeFlag = true;
            showTimeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (showTimeFlag) {
                        try {
                            if (CopterClient.isArmed()) {
                                data.setFly_time(data.getFly_time() + 1);
                                flyTimeInterval = System.currentTimeMillis();
                                int minute = data.getFly_time() / 60;
                                int second = data.getFly_time() % 60;
                                MessageEvent showTimeEvent = new MessageEvent();
                                showTimeEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
                                showTimeEvent.setArgs(getMessage("showTime", (minute < 10 ? "0" + minute : minute) + ":" + (second < 10 ? "0" + second : second), false));
                                EventBus.getDefault().post(showTimeEvent);
                                dataEh.FlySecond = data.getFly_time();
                            }
                            showRtlTime();
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            showTimeThread.start();
        }
    }

    private void destroyShowTimeThread() {
        showTimeFlag = false;
        if (showTimeThread != null) {
            showTimeThread = null;
        }
    }


    protected void processing() {
        //当前时间戳
        long currentTime = System.currentTimeMillis();

        if (copterSetting != null) {
            CopterSetting.GimbalPitch pitch = copterSetting.getGimbalPitch();
            if (null != pitch) {
                switch (pitch) {
                    case Glasses:
                        if (null != copterClient) {
                            CopterClient.ch7out = 0;
                        }
                        break;
                    default:
                        break;

                }
            }
        }

        if (CopterClient.isArmed() && (currentTime - sendCopterDataTime) > 1000) {
            if (FollowMeThread.isAlreadyUseFollowMe != -1 && CopterClient.isArmed()) {
                copterLatlng = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
                if (takeoffLatLng != null && FollowMeThread.lastPhoneLocation != null) {
                    home2copterDistant = (int) CopterUtil.newInstance().CalcDistance(takeoffLatLng, copterLatlng);
                    phone2copterDistant = (int) CopterUtil.newInstance().CalcDistance(FollowMeThread.lastPhoneLocation, copterLatlng);
                    if (phone2copterDistant > home2copterDistant) {
                        EventBus.getDefault().post(new MessageEvent(EventType.UPDATE_TAKEOFF_LOCATION, takeoffLatLng));
                        if (!isSayRTLPoint2TakeOff && (System.currentTimeMillis() - isSayRTLPoint2TakeOffTime) > 3000) {
                            isSayRTLPoint2TakeOffTime = System.currentTimeMillis();
                            isSayRTLPoint2TakeOff = true;
                            VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.the_home_point_has_been_updated_text));
                            isSayRTLPoint2Phone = false;
                        }
                    } else {
                        EventBus.getDefault().post(new MessageEvent(EventType.UPDATE_TAKEOFF_LOCATION, FollowMeThread.lastPhoneLocation));
                        if ((System.currentTimeMillis() - isSayRTLPoint2PhoneTime) > 3000) {
                            isSayRTLPoint2PhoneTime = System.currentTimeMillis();
                            if (!isSayRTLPoint2Phone) {
                                isSayRTLPoint2Phone = true;
                                VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.the_home_point_has_been_updated_text));
                                isSayRTLPoint2TakeOff = false;
                            }
                        }
                    }
                }
            }
            sendCopterDataTime = currentTime;
        }


        if (CopterClient.isArmed() && (currentTime - phoneBatteryCheckTime) > 30000) {
            phoneBatteryCheckTime = currentTime;
            if (HomeActivity.BATTERY_LEVEL <= 20 && !HomeActivity.IS_BATTERY_CHARGING) {
                String lowBatteryStr = ResourceManager.getString(R.string.battery_of_your_mobile_device_is_too_low_rtl_quickly_text);
                if (!copterClient.isAlreadyChangeGpsMode() || CopterClient.mode == FlightMode.LAND) {
                    lowBatteryStr = ResourceManager.getString(R.string.battery_of_your_mobile_device_is_too_low_land_quickly_text);
                }
                showCopterMessageSay(lowBatteryStr);
            }
        }

        if (isInterruptFollowMe && copterClient.isLandingOnRtlMode() && copterClient.isCopterConnected() && CopterClient.isArmed()) {
            isInterruptFollowMe = false;
            isInterruptFollowMeAndTip = true;
            switch (CURRENT_VERSION) {
                case 0:
                    Loiter();
                    break;
                case 1:
                case 5:
                    logger.writeLog("processing AVATAR_LOITER");
                    EventBus.getDefault().post(new MessageEvent(EventType.AVATAR_LOITER, false));
                    break;
                default:
                    break;
            }
            String str = ResourceManager.getString(R.string.please_control_landing_by_yourself);
            VoiceUtil.getInstance().speak(str);
        }

    }

    protected void writeNotFlyZone() {
        //大于500毫秒再次重新计算
        if ((System.currentTimeMillis() - checkCopterAndPhoneLocation) > 500) {
            checkCopterAndPhoneLocation = System.currentTimeMillis();
            if (youcansetexceptmap && (canTakeoff || phoneLocation != null) && !isWriteNotFlyCircle) {
                LogUtils.d("开始运算附近十公里半径的禁飞区");
                logger.writeLog("开始运算附近十公里半径的禁飞区");
                isWriteNotFlyCircle = true;
                LatLng copterLatLng = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
                LatLng phoneLatLng = phoneLocation;

                CopterUtil.newInstance().isNotFlyZoneAll(copterLatLng, phoneLatLng, canTakeoff, new CopterUtil.onCalcFlyZoneDataCallBack() {
                    @Override
                    public void success(List<NotFlyZone.AirportsBean> airportsBeenList) {
                        if (airportsBeenList != null) {
                            LogUtils.d("附近共有 " + airportsBeenList.size() + "个禁飞区");
                            logger.writeLog("附近共有 " + airportsBeenList.size() + "个禁飞区");
                            for (NotFlyZone.AirportsBean bean : airportsBeenList) {
                                if (noflyZoomList != null) {
                                    LatLng latLng = bean.getLatLng();
                                    if (!noflyZoomList.contains(latLng)) {
                                        setNoflyZoom(bean);
                                        noflyZoomList.add(latLng);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    protected void lowHeight() {
        VoiceUtil.getInstance().speak(getString(R.string.lowHeight_text));
    }

    protected void indoorNopPoint() {
        VoiceUtil.getInstance().speak(getString(R.string.indoorNopPoint_text));

    }

    protected void indoorNoPause() {
        VoiceUtil.getInstance().speak(getString(R.string.indoorNoPause_text));

    }

    protected void indoorNoGPS() {
        VoiceUtil.getInstance().speak(getString(R.string.indoorNoGPS_text));

    }

    protected void skyLock() {
        VoiceUtil.getInstance().speak(getString(R.string.skyLock_text));

    }

    protected void lowSatelliteGPS() {
        VoiceUtil.getInstance().speak(getString(R.string.lowSatelliteGPS_text));

    }

    protected void lowSatelliteFly() {
        VoiceUtil.getInstance().speak(getString(R.string.lowSatelliteFly_text));

    }

    protected void lowBattery() {
        if(copterClient.isAlreadyChangeGpsMode()){
            VoiceUtil.getInstance().speak(getString(R.string.lowBattery_text));
        }
    }

    protected void pleaseCancelHover() {
        VoiceUtil.getInstance().speak(getString(R.string.please_cancel_hover_text));

    }

    protected void indoorNoTakeoff() {
        VoiceUtil.getInstance().speak(getString(R.string.indoor_No_Takeoff_text));
    }

    protected void pleaseCancelCompanion() {
        VoiceUtil.getInstance().speak(getString(R.string.please_cancel_companion_text));

    }

    protected void showUnlockBtn() {
        if (!CopterClient.isArmed()) {
            MessageEvent event = new MessageEvent();
            event.setEventType(EventType.SEND_MESSAGE_TO_UI);
            event.setArgs(getMessage("showUnlockBtn", "", true));
            EventBus.getDefault().post(event);
        }
    }

    protected void showTakeoffBtn() {
        if (!CopterClient.isArmed()) {
            MessageEvent event = new MessageEvent();
            event.setEventType(EventType.SEND_MESSAGE_TO_UI);
            event.setArgs(getMessage("showTakeoffBtn", "", true));
            EventBus.getDefault().post(event);
        }
    }

    protected void showTakeoffBtnDelay(final int delay) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                showTakeoffBtn();
            }
        }).start();
    }

    @Override
    public void getCompassData2(short xacc, short yacc, short zacc, short xmag, short ymag, short zmag) {
        CompassBean tmp = new CompassBean(xacc, yacc, zacc, xmag, ymag, zmag);
        if (lastCompassValue == null || Math.abs(lastCompassValue.xmag - xmag) > 2 || Math.abs(lastCompassValue.ymag - ymag) > 2 || Math
                .abs(lastCompassValue.zmag - zmag) > 2) {
            lastCompassValue = tmp;
            compassList2.add(tmp);
        }
    }



    protected void setMapType() {

        if (copterSetting!=null){
            VoiceUtil.MaxVolume(this);
            //设置网络环境

            if (CommonUtils.isCurrentNetworkChinese()){
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setnetEnvironmet", "1", true)));
            }else{
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setnetEnvironmet", "2", true)));
            }

            //设置地图中心
            String lat= PreferenceUtil.getString("copter_last_lat_key");
            String lng=PreferenceUtil.getString("copter_last_lng_key");
            if(!StringUtil.isBlank(lat)&&!StringUtil.isBlank(lng)){
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setLastCenter", lng + "," + lat, true)));
            }else if(phoneLocation!=null){
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setLastCenter", phoneLocation.longitude + "," + phoneLocation.latitude, true)));
            }else{
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setLastCenter", ResourceManager.getString(R.string.copter_lng_text) + "," + ResourceManager.getString(R.string.copter_lat_text), true)));
            }

            switch (copterSetting.getMapType()){
                case SatelliteMap:
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmaplayer", "1", true)));
                    break;
                case _2dMap:
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmaplayer", "2", true)));
                    break;
                case _3dMap:
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmaplayer", "3", true)));
                    break;
                default:
                    break;
            }
        }

        //设置连接状态
        if(isConnectBluetooth()){
            if(copterClient!=null&&!copterClient.isCopterConnected()){
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("unconnected", "0", true)));
            }
        }else{
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("unconnected", "1", true)));
        }

    }

    @Override
    public void setModeTimeout(FlightMode mode) {


    }

    @Override
    public void setChannelTimeout() {

    }

    @Override
    public void getStatusText(String message) {

    }

    @Override
    public void GetMissionRequest(int seq) {
        EventBus.getDefault().post(new MessageEvent(EventType.WP_COUNT, seq));
    }

    @Override
    public void onError(EhError error) {

    }

    @Override
    public void getCommandAck(short command, int result, int seq) {

    }

    @Override
    public void getCameraAck(boolean isBall, int isRecord, boolean isSuccess) {
        if (isSuccess) {
            if (isBall) {
                ToastUtil.showLongToast(getApplicationContext(), R.string.take_photo_successfully_text);
            } else {
                if(isRecord==0){
                    ToastUtil.showLongToast(getApplicationContext(), R.string.stop_recording_text);
                    MessageEvent me=new MessageEvent();
                    me.setEventType(EventType.SEND_MESSAGE_TO_UI);
                    me.setArgs(getMessage("photoMode", "0", true));
                    EventBus.getDefault().post(me);
                    photoMode=false;
                }else if(isRecord==1) {
                    ToastUtil.showLongToast(getApplicationContext(), R.string.start_recording_text);
                    MessageEvent me=new MessageEvent();
                    me.setEventType(EventType.SEND_MESSAGE_TO_UI);
                    me.setArgs(getMessage("photoMode", "1", true));
                    EventBus.getDefault().post(me);
                    photoMode=true;
                }
            }

        } else {
            if (isBall) {
                ToastUtil.showLongToast(getApplicationContext(), R.string.taking_photo_failure_text);
            } else {
                MessageEvent msgVideo = new MessageEvent();
                msgVideo.setEventType(EventType.SEND_MESSAGE_TO_UI);
                msgVideo.setArgs(getMessage("photoMode", "0", true));
                EventBus.getDefault().post(msgVideo);
                ToastUtil.showLongToast(getApplicationContext(), R.string.recording_failure_text);
            }

        }
    }


    protected void newUnlock() {
        unLock();
    }

    protected void newTakeoff(){
        // The no-fly check answers through the callback, so takeoff starts later, not in this
        // call. Results inside a zone go to elralioNoflyBan. A null or unlisted result starts
        // nothing.
        if (App.needJudgeForbiddenArea){
            LatLng copterLatLng = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
            copterUtil.isNotFlyZone(copterLatLng, GhostBaseActivity.phoneLocation, canTakeoff, new CopterUtil.onFlyZoneCallBack() {
                @Override
                public void success(CopterUtil.onFlyZoneCallBack.FlyZoneData flyZone) {

                    if (flyZone!=null){
                        switch (flyZone){
                            case polygon_in:
                            case polygon_in_but_allow:
                            case in_but_allow:
                            case in:

                                elralioNoflyBan("1", flyZone, OperateType.newTakeoff);
                                break;
                            case polygon_out:
                            case out:

                                startNewTakeoff();

                                break;
                            default:
                                break;
                        }
                    }

                }
            });
        }else {
            startNewTakeoff();
        }
    }


    private void startNewTakeoff(){
        if (copterClient.isCopterConnected()&&!CopterClient.isArmed()){
            if (!isLowBattery && !isLowBattery()) {
                boolean isNewFirmware = isSupportNewTakeoff( firmwareVersionValue);
                if(isNewFirmware){
                    LogUtils.d("takeoff--新起飞");
                    int alt = CopterUtil.newInstance().getTakeOffAlt();
                    copterClient.takeoff(alt, new OnTakeOffFinish() {
                        @Override
                        public void onSuccess() {
                            takeoffSuccess();
                            //上传数据到服务器
                            String userId = UserBean.getUser() == null ? "" : UserBean.getUser().getId();
                            CommonUtils.uploadUnlockStatus(userId, firmwareVersionValue, CopterClient.gps_appraisement);
                        }

                        @Override
                        public void onFailure() {
                            takeoffFailed();
                        }

                        @Override
                        public void onFinish() {
                            takeoffFinish();
                        }
                    });
                }else{
                    LogUtils.d("takeoff--老起飞");
                    unLockandTakeoff();
                }
            }else {
                String message = getString(R.string.low_battery_unable_to_fly_text);
                VoiceUtil.getInstance().speak(message);
                showCopterMessage(message);
                showTakeoffBtnDelay(500);
            }
        }
    }

    public void CopterConnect() {
        if (!isEverDisconnect){
            long flightTime= UserFlightDataUtil.getInstance().getUserFlightTime();
            data.setFly_time(data.getFly_time()+(int)flightTime);
        }
        logger.writeLog("onConnect===========");
        hasHeartbeat = true;
        CopterUtil.newInstance().resetBatteryBuff();
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("connectsuccess", "", true)));

        if(isConnectBluetooth()){
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showBluetooth", "1", true)));
        }else{
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showBluetooth", "0", true)));
        }
        isShowDraw8Tips = false;
        isShowDraw8TipsTime = 3;
        isLowBatteryRtl =false;

        resumeGuide();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(6000);
                    if ( isShowGuide&& currentStep == 1&&!CopterClient.isArmed()){//引导
                        MessageEvent msg = new MessageEvent();
                        String type="teachTip1";
                        if (CURRENT_VERSION==1){
                            type="avatarTip1";
                        }
                        if (bp > 69d){
                            msg.setEventType(EventType.SEND_MESSAGE_TO_UI);
                            msg.setArgs(getMessage(type, "true", true));
                        }else {
                            msg.setEventType(EventType.SEND_MESSAGE_TO_UI);
                            msg.setArgs(getMessage(type, "false", true));
                        }
                        EventBus.getDefault().post(msg);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    if (CopterClient.isArmed() && CopterClient.mode == FlightMode.RTL ) {
						isTakeoffFinish =true;
						MessageEvent msgCancel = new MessageEvent();
						msgCancel.setEventType(EventType.CANCEL_LOITER);
						EventBus.getDefault().post(msgCancel);

					}
                    if(isShowGuide&&!CopterClient.isArmed()&&canTakeoff){
                        showTakeoffBtn();//显示一键起飞
                    }else if(isShowGuide&&!canTakeoff){
                        showSearching();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();


        if (CopterClient.isArmed()&&CURRENT_VERSION==1){
            MessageEvent msg = new MessageEvent();
            msg.setEventType(EventType.SEND_MESSAGE_TO_UI);
            msg.setArgs(getMessage("hideModeMask", "", true));
            EventBus.getDefault().post(msg);
            EventBus.getDefault().post(new MessageEvent(EventType.VR_MODE_VIBRATE, ResourceManager.getString(R.string.speak_click_rtl_text)));
            if (!isShowGuide){
                switch (copterSetting.getPointingMode()){
                    case On:
                        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setpointtogo", "1", true)));
                        break;
                    case Off:
                        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setpointtogo", "0", true)));
                        break;
                    default:
                        break;
                }
            }
        }

        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setNoPoint", "0", true)));

        if(isInterruptFollowMe&&copterClient.isCopterConnected()&& CopterClient.isArmed()){
            isInterruptFollowMe =false;
            isInterruptFollowMeAndTip =true;
            switch (CURRENT_VERSION){
                case 0:
                    VoiceUtil.getInstance().speak(getString(R.string.speak_Loiter_text));
                    Loiter();
                    break;
                case 1:
                    logger.writeLog("CopterConnect isInterruptFollowMe AVATAR_LOITER");
                    EventBus.getDefault().post(new MessageEvent(EventType.AVATAR_LOITER));
                    break;
                case 5:
                    logger.writeLog("CopterConnect isInterruptFollowMe AVATAR_LOITER");
                    EventBus.getDefault().post(new MessageEvent(EventType.AVATAR_LOITER));
                    break;
                default:
                    break;
            }
        }


        if(takeoffLatLng==null){
            String takeOffPointJson = PreferenceUtil.getString("take_off_point_catch_key");
            if(takeOffPointJson!=null){
                try {
                    takeoffLatLng = GsonUtil.getGson().fromJson(takeOffPointJson, LatLng.class);
                }catch (Throwable e){
                    logger.writeLog(e.getMessage());
                }
            }
        }
        String lastPhoneLocationPointJson=PreferenceUtil.getString("last_phone_location_point_catch_key");
        if(lastPhoneLocationPointJson!=null){
            try {
                FollowMeThread.lastPhoneLocation=GsonUtil.getGson().fromJson(lastPhoneLocationPointJson, LatLng.class);
            }catch (Exception e){
                logger.writeLog(e.getMessage());
            }
        }

        if(!CopterClient.isArmed()){
            setChangeMode();
            hideStartBtn();
        }
        setCameraSettingMode("1");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                    if(!CopterClient.isArmed()){
                        isShowSearched =false;
                        showSearching =false;
                        isShowBadSearched =false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    protected void stopVideo() {
        if(isCamNotBusy&&copterClient.isCopterConnected()&&copterClient.getCameraStatus()== CopterClient.CameraStatus.recording){
            LogUtils.d("------停止录像");
            isCamNotBusy=false;
            copterClient.stopVideo(new OnWriteListener() {
                @Override
                public void onProgress(long l, long l1) {

                }

                @Override
                public void onSuccess() {
                    LogUtils.d("------停止录像成功");
                    musicPlayer.playSound(R.raw.video_stop);
                    isCamNotBusy=true;
                }

                @Override
                public void onFailure() {
                    LogUtils.d("------停止录像失败");
                    String message = getString(R.string.recording_stop_failure_text);
                    VoiceUtil.getInstance().speak(message);
                    ToastUtil.showLongToast(getApplicationContext(), message);
                    isCamNotBusy=true;
                }
            });
        }
    }

    protected void startVideo(){
        if(isCamNotBusy&&copterClient.isCopterConnected()&&copterClient.isBallcamInitialed()&&copterClient.getCameraStatus()== CopterClient.CameraStatus.standby){
            LogUtils.d("------开始录像");
            isCamNotBusy=false;
            copterClient.startVideo(new OnWriteListener() {
                @Override
                public void onProgress(long l, long l1) {

                }

                @Override
                public void onSuccess() {
                    LogUtils.d("------录像成功");
                    prevIsRecording=true;
                    musicPlayer.playSound(R.raw.video_start);
                    setPhotoMode("1");
                    isCamNotBusy=true;

                }

                @Override
                public void onFailure() {
                    LogUtils.d("------录像失败");
                    prevIsRecording=false;
                    shake(100L);
                    String message = getString(R.string.recording_failure_text);
                    VoiceUtil.getInstance().speak(message);
                    ToastUtil.showShortToast(getApplicationContext(), message);
                    setPhotoMode("0");
                    isCamNotBusy=true;
                }
            });
        }
    }

    private void setPhotoMode(String mode){
        LogUtils.d("setPhotoMode==="+mode);
        if (StringUtil.equals(mode,"0")){
            setCameraSettingMode("1");
        }else {
            setCameraSettingMode("0");
        }
        MessageEvent msg=new MessageEvent();
        msg.setEventType(EventType.SEND_MESSAGE_TO_UI);
        msg.setArgs(getMessage("photoMode", mode, true));
        EventBus.getDefault().post(msg);

    }

    protected void takePhoto() {
        if(isCamNotBusy&&copterClient.isCopterConnected()&&copterClient.isBallcamInitialed()&&copterClient.getCameraStatus()== CopterClient.CameraStatus.standby){
            LogUtils.d("------开始拍照");
            isCamNotBusy=false;
            prevIsRecording=false;
            copterClient.takePhoto(new OnWriteListener() {
                @Override
                public void onProgress(long l, long l1) {

                }

                @Override
                public void onSuccess() {
                    LogUtils.d("------拍照成功");
                    musicPlayer.playSound(R.raw.photo);
                    photoSuccessTime=System.currentTimeMillis();
                    MessageEvent msg=new MessageEvent();
                    msg.setArgs(getMessage("photoSuccess", "", true));
                    msg.setEventType(EventType.SEND_MESSAGE_TO_UI);
                    EventBus.getDefault().post(msg);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            disableCamStatus();
                            isCamNotBusy=true;
                        }
                    }).start();
                }

                @Override
                public void onFailure() {
                    LogUtils.d("------拍照失败");
                    shake(100L);
                    String message = getString(R.string.taking_photo_failure_text);
                    ToastUtil.showLongToast(getApplicationContext(), message);
                    VoiceUtil.getInstance().speak(message);
                    isCamNotBusy=true;
                }
            });
        }
    }

    protected void landPushing() {
        landPush=true;
        if (CURRENT_VERSION==5){
            AvatarThread.isUrgentLoiter=false;
        }

        //长时间按着降落时，如果电量严重低，则停止再回到低电安全流程。
        if (CopterClient.mode== FlightMode.RTL&&(hasBmsError()||isLowBattery()||copterClient.isLowBatteryRTL())){
            if (!copterClient.isLandingOnRtlMode()){
                copterClient.stopLowBatteryRTL();
            }

            elralioSetRtlPause(PushBtnType.set_rtl_pause);
        }
    }

    protected void landPushEnd() {
        CopterClient.ch1out=1500;
        CopterClient.ch2out=1500;
        CopterClient.ch3out=1500;
        CopterClient.ch4out=1500;
        landPush=false;
        if (!copterClient.isLandingOnRtlMode()){
            copterClient.resumeLowBatteryRTL();
            if (isLowBattery()||copterClient.isLowBatteryRTL()){
                elralioSetRtlPause(PushBtnType.set_rtl_pause_done);
            }
        }

    }


    public enum PushBtnType {
        bms_normal("0"),    // 所有bms返回正常 复位
        bms_error("1"),     // 有bms异常
        battery_low("1"),   // 电量低
        battery_normal("0"),// 电量恢复正常
        rtl_vertical("1"),        // RTL降落，垂直降落
        rtl_vertical_done("0"),   //RTL降落，垂直降落完成
        set_rtl_pause("1"),       //设置暂停
        set_rtl_pause_done("0");  //暂停已经进行完成

        public String getValue() {
            return value;
        }

        public PushBtnType setValue(String value) {
            this.value = value;
            return this;
        }

        private String value;

        PushBtnType(String value) {
            this.value = value;
        }
    }

	private void resumeGuide() {
		if (isShowGuide) {
			if (CopterClient.isArmed()) {
				if (CURRENT_VERSION == 0) {
					callBackTeachTip22();
				} else if (CURRENT_VERSION == 1) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(1500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (CopterClient.alt >= 30) {
								setLoiter();
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								callBackAvatarTip11();
							} else {
								closeGuideThread();
								MessageEvent event = new MessageEvent();
								event.setEventType(EventType.SEND_MESSAGE_TO_UI);
								event.setArgs(getMessage("stopTeaching", "", true));
								EventBus.getDefault().post(event);
								setLoiter();
								guideOnConnectTimer = new Timer();
								guideOnConnectTimer.schedule(new TimerTask() {
									@Override
									public void run() {
										MessageEvent event = new MessageEvent();
										event.setEventType(EventType.SEND_MESSAGE_TO_UI);
										event.setArgs(getMessage("avatarTip10", "", true));
										EventBus.getDefault().post(event);
										avatarTip10();
									}
								}, 1500);
							}
						}
					}).start();
				}
			}
		}
	}

	protected void noFlyConfirm() {
		initTakeoffFlag();
		setChangeMode();
		hideStartBtn();
	}

	private void setChangeMode() {
		MessageEvent setChangeModeEvent = new MessageEvent();
		setChangeModeEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
		setChangeModeEvent.setArgs(getMessage("setChangeMode", "1", true));
		EventBus.getDefault().post(setChangeModeEvent);
	}

	private void hideStartBtn(){
		MessageEvent setChangeModeEvent = new MessageEvent();
		setChangeModeEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
		setChangeModeEvent.setArgs(getMessage("hideStartBtn", "", true));
		EventBus.getDefault().post(setChangeModeEvent);
	}

	private void registerBatteryReceive() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				HomeActivity.BATTERY_LEVEL = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				switch (status) {
					case BatteryManager.BATTERY_STATUS_CHARGING:
						HomeActivity.IS_BATTERY_CHARGING = true;
						break;
					case BatteryManager.BATTERY_STATUS_DISCHARGING:
					case BatteryManager.BATTERY_STATUS_FULL:
					default:
						HomeActivity.IS_BATTERY_CHARGING = false;
						break;
				}
			}
		};
		batteryStatus = registerReceiver(batteryReceiver, ifilter);
	}

	private void unRegisterBatteryReceive() {
		if (batteryReceiver != null) {
			unregisterReceiver(batteryReceiver);
		}
	}


	protected void hideTakeoffBox() {
		EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hideTakeoffBox", "", true)));
	}

	protected void CopterDisconnect() {
		isEverDisconnect = true;
		if (!CopterClient.isArmed()) {
			hideTakeoffBox();
		} else {
			if (isVRModeVersion()) {
				VRmodeShake();
				VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.copter_connect_failed_text));
			}
		}
		stopFlyToTask();
		hasHeartbeat = false;
		cleanFirmwareVersion();
		if (!isWayPointVersion()) {
			initTakeoffFlag();
		}
		if (BaseActivity.isConnectBluetooth()) {
			EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("unconnected", "0", true)));
		} else {
			EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("unconnected", "1", true)));
		}
		closeGuideThread();
		//震动
		if (isAvatarVersion()) {
			if (CopterClient.isArmed()) {
				VRmodeShake();
				MessageEvent event = new MessageEvent();
				event.setEventType(EventType.SEND_MESSAGE_TO_UI);
				event.setArgs(getMessage("stopTeaching", "", true));
				EventBus.getDefault().post(event);
			}
		}
		smartStop(true, "CopterDisconnect");

		if (isEShootVersion()) {
			showCancelHover("0");
			showEshootChoose(false);
		}
		EventBus.getDefault().post(new MessageEvent(EventType.COPTER_DISCONNECT));
		hideCameraSetting();
		closeFollowMe();
		elralioNoflyBan("0", null, OperateType.other);
		disableCamStatus();
		// 清空多航点
		EventBus.getDefault().post(new MessageEvent(EventType.CLEAN_MULTI_PLAN_TO_GO));
	}

	protected void VRmodeShake() {
		logger.writeLog("VR模式震动");
		EventBus.getDefault().post(new MessageEvent(EventType.VR_MODE_VIBRATE));
	}

	protected void initTakeoffFlag() {
		if (!CopterClient.isArmed()) {
			isShowSearched = false;
			showSearching = false;
			isShowBadSearched = false;
		}
	}

	protected void refresh() {
		heartbeatTime = 0;
		youcansetexceptmap = false;
		initTakeoffFlag();

		currentMode = null;
		EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("myRefresh", "", true)));
	}


	protected void teachTip1() {
		logger.writeLog("teachTip1");
		if (bp >= 69.00d) {
			VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.teachTip1_text));
		} else {
			VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.teachTip1_1_text));
		}
	}

	protected void teachTip2() {
		logger.writeLog("teachTip2");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.teachTip2_text));
	}

	protected void teachTip3() {
		logger.writeLog("teachTip3");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.teachTip3_text));
	}

	protected void teachTip4() {
		logger.writeLog("teachTip4");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.teachTip4_text));
	}

	protected void teachTip5() {
		logger.writeLog("teachTip5");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.teachTip5_text));
	}

	protected void teachTip6() {
		logger.writeLog("teachTip6");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.teachTip6_text));
	}

	protected void teachTip7() {
		logger.writeLog("teachTip7 这个是提示搜星的方法,阿凡达和标准版都可用");
		isGuideShowHDOP = true;
		if (isCanTakeoff()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						showSearched();
						Thread.sleep(1500);
						if (CURRENT_VERSION == 1) {
							avatarPeaceTip();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();
		} else {
			showSearching();
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (isGuideShowHDOP) {
						try {
							if (isCanTakeoff()) {
								isGuideShowHDOP = false;
								showSearched();
								Thread.sleep(1500);
								if (CURRENT_VERSION == 1) {
									avatarPeaceTip();
								}
							}
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
	}

	protected void avatarPeaceTip() {
		MessageEvent avatarPeaceTipEvent = new MessageEvent();
		avatarPeaceTipEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
		avatarPeaceTipEvent.setArgs(getMessage("avatarPeaceTip", "", true));
		EventBus.getDefault().post(avatarPeaceTipEvent);
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.current_mode_is_avater_mode));
		isStartCount = true;
		showTakeoffBtn();
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (isStartCount) {
					try {
						float tempmRoll = Math.abs(mRoll);
						float tempmPitch = Math.abs(mPitch);
						if (tempmRoll < 15 && tempmPitch < 15) {
							MessageEvent event = new MessageEvent();
							event.setEventType(EventType.SEND_MESSAGE_TO_UI);
							event.setArgs(getMessage("avatarPeaceTip", "1", true));
							EventBus.getDefault().post(event);
						} else {
							MessageEvent event = new MessageEvent();
							event.setEventType(EventType.SEND_MESSAGE_TO_UI);
							event.setArgs(getMessage("avatarPeaceTip", "0", true));
							EventBus.getDefault().post(event);
						}
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	protected void callBackAvatarTip8() {
		MessageEvent event = new MessageEvent();
		event.setEventType(EventType.SEND_MESSAGE_TO_UI);
		event.setArgs(getMessage("avatarTip8", "", true));
		EventBus.getDefault().post(event);
	}


	protected void avatarTip4() {
		logger.writeLog("avatarTip4");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.keep_camera_pointing_forward));
	}

	protected void avatarTip5() {
		logger.writeLog("avatarTip5");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.ajust_control_slider));
	}

	protected void avatarTip6() {
		logger.writeLog("avatarTip6");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.double_click_to_ajust_the_camera_angle_automatically));
	}

	protected void avatarTip7() {
		logger.writeLog("avatarTip7");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.please_click_the_unlock_btn));
	}

	protected void avatarTip8() {
		logger.writeLog("avatarTip8");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.avatarTip8_text));
	}

	protected void avatarTip9() {
		logger.writeLog("avatarTip9");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.current_mode_is_avater_mode));
	}

	protected void avatarTip10() {
		logger.writeLog("avatarTip10");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.increase_the_alititude));
		currentStep = 10;
	}

	protected void closeGuideThread() {
		if (peace11Timer != null) {
			peace11Timer.cancel();
			peace11Timer = null;
		}
		if (peace12Timer != null) {
			peace12Timer.cancel();
			peace12Timer = null;
		}
		if (peace13Timer != null) {
			peace13Timer.cancel();
			peace13Timer = null;
		}
		if (allBackTeachTip10Timer != null) {
			allBackTeachTip10Timer.cancel();
			allBackTeachTip10Timer = null;
		}
		if (guideOnConnectTimer != null) {
			guideOnConnectTimer.cancel();
			guideOnConnectTimer = null;
		}
		guide_control = 0;
		isStartCount11 = false;
		isStartCount12 = false;
		isStartCount13 = false;
		isStartCount14 = false;
		tempThread = null;
	}


	protected void peace11() {
		logger.writeLog("peace11");
		isStartCount11 = false;
		if (CopterClient.mode == FlightMode.RTL) {
			Loiter();
		}
		guide_control = 1;
		peace11Timer = new Timer();
		peace11Timer.schedule(new TimerTask() {
			@Override
			public void run() {
				guide_control = 0;
				callBackAvatarTip12();
			}
		}, 10000);
	}


	protected void peace12() {
		logger.writeLog("peace12");
		isStartCount12 = false;
		if (CopterClient.mode == FlightMode.RTL) {
			Loiter();
		}
		guide_control = 2;
		peace12Timer = new Timer();
		peace12Timer.schedule(new TimerTask() {
			@Override
			public void run() {
				guide_control = 0;
				callBackAvatarTip13();
			}
		}, 10000);
	}

	protected void peace13() {
		logger.writeLog("peace13");
		isStartCount13 = false;
		if (CopterClient.mode == FlightMode.RTL) {
			Loiter();
		}
		guide_control = 3;
		peace13Timer = new Timer();
		peace13Timer.schedule(new TimerTask() {
			@Override
			public void run() {
				callBackAvatarFreeTip();
			}
		}, 10000);
	}

	//阿凡达第十四步平放手机
	protected void callBackAvatarFreeTip() {
		logger.writeLog("callBackAvatarFreeTip");
		MessageEvent avatarFreeTipEvent = new MessageEvent();
		avatarFreeTipEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
		avatarFreeTipEvent.setArgs(getMessage("avatarFreeTip", "", true));
		EventBus.getDefault().post(avatarFreeTipEvent);
		isStartCount11 = false;
		isStartCount12 = false;
		isStartCount13 = false;
		isStartCount14 = false;
		tempThread = null;
		isStartCount14 = true;
		if (avatarTip14NewThreadCounter < 1) {
			tempThread = new Thread(new Runnable() {
				@Override
				public void run() {
					avatarTip14NewThreadCounter++;
					boolean isFirstTime = true;
					boolean isPeaceLastTime = false;

					while (isStartCount14) {
						try {
							float tempmRoll = Math.abs(mRoll);
							float tempmPitch = Math.abs(mPitch);
							if (tempmRoll < 15 && tempmPitch < 15) {
								if (isFirstTime || (!isFirstTime && !isPeaceLastTime)) {
									MessageEvent event = new MessageEvent();
									event.setEventType(EventType.SEND_MESSAGE_TO_UI);
									event.setArgs(getMessage("avatarFreeTip", "1", true));
									EventBus.getDefault().post(event);
									isPeaceLastTime = true;
								}
							} else {
								if (isFirstTime || (!isFirstTime && isPeaceLastTime)) {
									MessageEvent event = new MessageEvent();
									event.setEventType(EventType.SEND_MESSAGE_TO_UI);
									event.setArgs(getMessage("avatarFreeTip", "0", true));
									EventBus.getDefault().post(event);
									isPeaceLastTime = false;
								}
							}
							Thread.sleep(500);
							isFirstTime = false;
						} catch (InterruptedException e) {
							avatarTip14NewThreadCounter--;
							e.printStackTrace();
						}
					}
					avatarTip14NewThreadCounter--;
				}
			});

			tempThread.start();
		}
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.avatar_guide_done));
	}

	protected void freeAvatar() {
		logger.writeLog("freeAvatar");
		isStartCount14 = false;
		isShowGuide = false;
		MessageEvent event = new MessageEvent();
		event.setEventType(EventType.SEND_MESSAGE_TO_UI);
		event.setArgs(getMessage("stopTeaching", "", true));
		EventBus.getDefault().post(event);
		isUpdateCopterData = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				updateCopterData();
			}
		}).start();
		if (guideCacheBean != null) {
			guideCacheBean.setAvatarTime(guideCacheBean.getAvatarTime() + 1);
			try {
				CopterDataUtil.getInstance().putGuideCache(guideCacheBean);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void avatarTip11() {
		logger.writeLog("avatarTip11");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.tilt_the_mobile_device_forward));
		currentStep = 11;
		isStartCount11 = false;
		isStartCount12 = false;
		isStartCount13 = false;
		isStartCount14 = false;
		tempThread = null;
		isStartCount11 = true;
		if (avatarTip11NewThreadCounter < 1) {
			tempThread = new Thread(new Runnable() {
				@Override
				public void run() {
					avatarTip11NewThreadCounter++;
					boolean isFirstTime = true;
					boolean isPeaceLastTime = false;

					while (isStartCount11) {
						try {
							float tempmRoll = Math.abs(mRoll);
							float tempmPitch = Math.abs(mPitch);
							if (tempmRoll < 15 && tempmPitch < 15) {
								if (isFirstTime || (!isFirstTime && !isPeaceLastTime)) {
									MessageEvent event = new MessageEvent();
									event.setEventType(EventType.SEND_MESSAGE_TO_UI);
									event.setArgs(getMessage("avatarTip11", "1", true));
									EventBus.getDefault().post(event);
									isPeaceLastTime = true;
								}
							} else {
								if (isFirstTime || (!isFirstTime && isPeaceLastTime)) {
									MessageEvent event = new MessageEvent();
									event.setEventType(EventType.SEND_MESSAGE_TO_UI);
									event.setArgs(getMessage("avatarTip11", "0", true));
									EventBus.getDefault().post(event);
									isPeaceLastTime = false;
								}
							}
							Thread.sleep(500);
							isFirstTime = false;
						} catch (InterruptedException e) {
							e.printStackTrace();
							avatarTip11NewThreadCounter--;
							logger.writeLog("run: avatarTip11 thread InterruptedException!!!! e.getCause() = " + e.getCause() + " avatarTip11NewThreadCounter = " + --avatarTip11NewThreadCounter);
						}
					}
					logger.writeLog("run: avatarTip11 destroy thread!!!! avatarTip11NewThreadCounter = " + --avatarTip11NewThreadCounter);
				}
			});

			tempThread.start();
		}
	}

	protected void callBackTeachTip8() {
		logger.writeLog("callBackTeachTip8");
		if (!isCallbackTips8) {
			isCallbackTips8 = true;
		}
	}

    protected void callBackTeachTip11() {
        if ( !isCallbackTips11 ) {
            logger.writeLog( "callBackTeachTip11" );
            isCallbackTips11 = true;
            MessageEvent countMessage = new MessageEvent();
            countMessage.setEventType( EventType.SEND_MESSAGE_TO_UI );
            countMessage.setArgs(  getMessage( "teachTip11", "", true ) );
            EventBus.getDefault().post( countMessage );
            teachTip11();
            currentStep = 11;
        }
    }
    //虚拟人提示12黑线回调
    protected void callBackAvatarTip12(){
        if (isStartCount11 && currentStep == 12) {//提示12已说过
            return;
        }
        logger.writeLog("callBackAvatarTip12");
        currentStep = 12;
        MessageEvent avatarTip12Event = new MessageEvent();
        avatarTip12Event.setEventType(EventType.SEND_MESSAGE_TO_UI);
        avatarTip12Event.setArgs(getMessage("avatarTip12", "", true));
        EventBus.getDefault().post(avatarTip12Event);
        //执行语音提示
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.tilt_the_mobile_device_leftward));
        isStartCount11 = false;
        isStartCount12 = false;
        isStartCount13 = false;
        isStartCount14 = false;
        tempThread = null;
        isStartCount12 = true;
        if (avatarTip12NewThreadCounter < 1) {
            tempThread = new java.lang.Thread(new Runnable() {
                @Override
                public void run() {
                    avatarTip12NewThreadCounter++;
                    logger.writeLog("========= run: avatarTip12 start new thread!!!! avatarTip12NewThreadCounter = " + avatarTip12NewThreadCounter);
                    //判断手机是否保持水平, 状态变化时通知界面
                    boolean isFirstTime = true;
                    boolean isPeaceLastTime = false;
                    while (isStartCount12) {
                        try {
                            float roll = Math.abs(mRoll);
                            float pitch = Math.abs(mPitch);
                            if (roll < 15f && pitch < 15f) {
                                if (isFirstTime || (!isFirstTime && !isPeaceLastTime)) {
                                    MessageEvent avatarTip12Event = new MessageEvent();
                                    avatarTip12Event.setEventType(EventType.SEND_MESSAGE_TO_UI);
                                    avatarTip12Event.setArgs(getMessage("avatarTip12", "1", true));
                                    EventBus.getDefault().post(avatarTip12Event);
                                    isPeaceLastTime = true;
                                }
                            } else {
                                if (isFirstTime || (!isFirstTime && isPeaceLastTime)) {
                                    MessageEvent avatarTip12Event = new MessageEvent();
                                    avatarTip12Event.setEventType(EventType.SEND_MESSAGE_TO_UI);
                                    avatarTip12Event.setArgs(getMessage("avatarTip12", "0", true));
                                    EventBus.getDefault().post(avatarTip12Event);
                                    isPeaceLastTime = false;
                                }
                            }
                            Thread.sleep(500);
                            isFirstTime = false;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            avatarTip12NewThreadCounter--;
                            logger.writeLog("run: avatarTip12 thread InterruptedException!!!! e.getCause() = " + e.getCause() + " avatarTip12NewThreadCounter = " + --avatarTip12NewThreadCounter);
                        }
                    }
                    avatarTip12NewThreadCounter--;
                    logger.writeLog("run: avatarTip12 destroy thread!!!! avatarTip12NewThreadCounter = " + avatarTip12NewThreadCounter);
                }
            });
            tempThread.start();
        }
        currentStep = 12;
    }
    protected void callBackAvatarTip13(){
        logger.writeLog("callBackAvatarTip13");
        MessageEvent avatarTip13Event = new MessageEvent();
        avatarTip13Event.setEventType(EventType.SEND_MESSAGE_TO_UI);
        avatarTip13Event.setArgs(getMessage("avatarTip13", "", true));
        EventBus.getDefault().post(avatarTip13Event);
        //执行语音提示
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.turn_your_body));

        isStartCount11 = false;
        isStartCount12 = false;
        isStartCount13 = false;
        isStartCount14 = false;
        tempThread = null;
        isStartCount13 = true;
        if (avatarTip13NewThreadCounter < 1) {
            tempThread = new java.lang.Thread(new Runnable() {
                @Override
                public void run() {
                    avatarTip13NewThreadCounter++;
                    logger.writeLog("======== run: avatarTip13 start new thread!!!! avatarTip13NewThreadCounter = " + avatarTip13NewThreadCounter);
                    boolean isFirstTime = true;
                    boolean isPeaceLastTime = false;
                    while (isStartCount13) {
                        try {
                            float roll = Math.abs(mRoll);
                            float pitch = Math.abs(mPitch);
                            if (roll < 15f && pitch < 15f) {
                                if (isFirstTime || (!isFirstTime && !isPeaceLastTime)) {
                                    MessageEvent avatarTip13Event = new MessageEvent();
                                    avatarTip13Event.setEventType(EventType.SEND_MESSAGE_TO_UI);
                                    avatarTip13Event.setArgs(getMessage("avatarTip13", "1", true));
                                    EventBus.getDefault().post(avatarTip13Event);
                                    isPeaceLastTime = true;
                                }
                            } else {
                                if (isFirstTime || (!isFirstTime && isPeaceLastTime)) {
                                    MessageEvent avatarTip13Event = new MessageEvent();
                                    avatarTip13Event.setEventType(EventType.SEND_MESSAGE_TO_UI);
                                    avatarTip13Event.setArgs(getMessage("avatarTip13", "0", true));
                                    EventBus.getDefault().post(avatarTip13Event);
                                    isPeaceLastTime = false;
                                }
                            }
                            Thread.sleep(500);
                            isFirstTime = false;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            avatarTip13NewThreadCounter--;
                            logger.writeLog("run: avatarTip13 thread InterruptedException!!!! e.getCause() = " + e.getCause() + " avatarTip13NewThreadCounter = " + --avatarTip13NewThreadCounter);
                        }
                    }
                    avatarTip13NewThreadCounter--;
                    logger.writeLog("run: avatarTip13 destroy thread!!!! avatarTip13NewThreadCounter = " + avatarTip13NewThreadCounter);
                }
            });
            tempThread.start();
        }
        currentStep = 13;
    }
    //虚拟人提示14黑线回调
    protected void callBackAvatarTip14(){
        if(isCallBackAvatarTip14) {
            return;
        }
        isCallBackAvatarTip14 = true;
        logger.writeLog("callBackAvatarTip14");
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                MessageEvent avatarTip14Event = new MessageEvent();
                avatarTip14Event.setEventType(EventType.SEND_MESSAGE_TO_UI);
                avatarTip14Event.setArgs(getMessage("avatarTip14", "", true));
                EventBus.getDefault().post(avatarTip14Event);}
            },
            10000);
    }


    //教学12黑线回调
    protected void callBackTeachTip12(){
        if (isCallbackTips12) {
            return;
        }
        logger.writeLog("callBackTeachTip12");
        isCallbackTips12 = true;
        MessageEvent tips12Message = new MessageEvent();
        tips12Message.setEventType(EventType.SEND_MESSAGE_TO_UI);
        tips12Message.setArgs(getMessage("teachTip12", "", true));
        EventBus.getDefault().post(tips12Message);
        teachTip12();
        //启动一个定时器,30秒后进入教学14
        currentStep = 12;
        skipTeachTip12Timer = new Timer("跳过新手指点12步timer");
        skipTeachTip12Timer.schedule( new TimerTask() {
                @Override
                public void run() {
                    MessageEvent tips12Message = new MessageEvent();
                    tips12Message.setEventType( EventType.SEND_MESSAGE_TO_UI );
                tips12Message.setArgs(getMessage("teachTip14", "", true));
                    EventBus.getDefault().post( tips12Message );
                }
            },
            30 * 1000);
    }
    //指点8语音提示
    protected void teachTip8() {
        logger.writeLog("teachTip8");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip8_text));
    }
    //指点9语音提示
    protected void teachTip9(){
        logger.writeLog("teachTip9");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip9_text));
    }
    //指点10语音提示
    protected void teachTip10(){
        logger.writeLog("teachTip10");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip10_text));
    }
    //指点11语音提示
    protected void teachTip11(){
        logger.writeLog("teachTip11");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip11_text));
    }
    //指点12语音提示
    protected void teachTip12(){
        logger.writeLog("teachTip12");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip12_text));
    }
    //指点13语音提示
    protected void teachTip13(){
        logger.writeLog("teachTip13");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip13_text));
    }


    protected void callBackTeachTip13(){
        if ( isCallbackTips13 ) {
            return;
        }

        logger.writeLog("callBackTeachTip13");
        isCallbackTips13 = true;
        new java.lang.Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                MessageEvent tips13Message = new MessageEvent();
                tips13Message.setEventType(EventType.SEND_MESSAGE_TO_UI );
                tips13Message.setArgs( getMessage( "teachTip13", "", true ) );
                EventBus.getDefault().post( tips13Message );
            }
        }).start();

    }

    //指点14语音提示
    protected void teachTip14(){
        logger.writeLog("teachTip14");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip14_text));
    }
    //指点15语音提示
    protected void teachTip15(){
        logger.writeLog("teachTip15");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip15_text));
    }
    //指点16语音提示
    protected void teachTip16(){
        logger.writeLog("teachTip16");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip16_text));
    }
    //指点17语音提示
    protected void teachTip17(){
        logger.writeLog("teachTip17");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip17_text));
    }
    //指点18语音提示
    protected void teachTip18(){
        logger.writeLog("teachTip18");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip18_text));
    }
    //指点19语音提示
    protected void teachTip19(){
        logger.writeLog("teachTip19");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip19_text));
    }
    //指点20语音提示
    protected void teachTip20(){
        logger.writeLog("teachTip20");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip20_text));
    }
    //指点21语音提示
    protected void teachTip21(){
        logger.writeLog("teachTip21");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip21_text));
    }
    //指点22语音提示
    protected void teachTip22(){
        logger.writeLog("teachTip22");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip22_text));
    }
    //指点23语音提示
    protected void teachTip23(){
        logger.writeLog("teachTip23");
        currentStep = 23;
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip23_text));
    }
    //指点24语音提示
    protected void teachTip24(){
        logger.writeLog("teachTip24");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string.teachTip24_text));
    }
    //语音提示:请等待返航
    protected void pleaseWaitRtl(){
        logger.writeLog("pleaseWaitRtl");
        VoiceUtil.getInstance().speak(ResourceManager.getString( R.string. say_pleaseWaitRtl_text ));
    }
    //教学22黑线回调
    protected void callBackTeachTip22() {
        logger.writeLog("callBackTeachTip22");
        MessageEvent tips22Message = new MessageEvent();
        tips22Message.setEventType(EventType.SEND_MESSAGE_TO_UI);
        tips22Message.setArgs(getMessage("teachTip22", "", true));
        EventBus.getDefault().post(tips22Message);
        currentStep = 22;
        teachTip22();
    }
    //虚拟人提示10
    protected void callBackAvatarTip10() {
        logger.writeLog("callBackAvatarTip10");
        MessageEvent avatarTip10Event = new MessageEvent();
        avatarTip10Event.setEventType(EventType.SEND_MESSAGE_TO_UI);
        avatarTip10Event.setArgs(getMessage("avatarTip10", "", true));
        EventBus.getDefault().post(avatarTip10Event);
    }
    //提示14黑线回调
    protected void callBackTeachTip14() {
        if(isCallbackTips14) {
            return;
        }
        isCallbackTips14 = true;
        logger.writeLog( "callBackTeachTip14" );
        new java.lang.Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(15 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                MessageEvent tips14Message = new MessageEvent();
                tips14Message.setEventType(EventType.SEND_MESSAGE_TO_UI );
                tips14Message.setArgs( getMessage( "teachTip14", "", true ) );
                EventBus.getDefault().post( tips14Message );
            }
        }).start();
    }
    //教学23黑线回调
    protected void callBackTeachTip23() {
        logger.writeLog("callBackTeachTip23");
        if ( teachTip23Thread == null ) {
            logger.writeLog( "teachTip23Thread = null " );

            teachTip23Thread = new Thread( new Runnable() {

                public boolean done = false;
                boolean alreadySetRltMode = false;

                @Override
                public void run() {
                    logger.writeLog( "done = " + done );
                    while ( !done ) {
                        try {
                            Thread.sleep( 300 );
                        } catch ( InterruptedException e ) {
                            e.printStackTrace();
                        }
                        logger.writeLog( "mode = " + CopterClient.mode );

                        if ( CopterClient.mode == FlightMode.RTL ) {
                            alreadySetRltMode = true;
                            if ( System.currentTimeMillis() - lastRtlRecordTime > 5 * 1000 ) {
                                LatLng currentPoint = new LatLng( CopterClient.CopterLat, CopterClient.CopterLng );
                                double distanceD = CopterUtil.newInstance().CalcDistance( currentPoint, lastPoint );
                                // 间隔5秒 观察距离差是否小于3米
                                if ( distanceD < 3 ) {
                                    // 间隔5秒 观察高度差是否小于1.1米
                                    if ( Math.abs( lastLat - CopterClient.alt ) < 1.1 ) {
                                        done = true;
                                        MessageEvent tips23Message = new MessageEvent();
                                        tips23Message.setEventType( EventType.SEND_MESSAGE_TO_UI );
                                        tips23Message.setArgs( getMessage( "teachTip23", "", true ) );
                                        EventBus.getDefault().post( tips23Message );
                                    }
                                }
                                lastRtlRecordTime = System.currentTimeMillis();
                                lastPoint = currentPoint;
                                lastLat = CopterClient.alt;
                            }
                        } else if ( alreadySetRltMode ) {
                            logger.writeLog( "alreadySetRltMode = " + alreadySetRltMode );
                            done = true;
                        }
                    }
                    teachTip23Thread = null;
                    lastPoint = new LatLng( 0, 0 );
                    lastLat = 0;
                    lastRtlRecordTime = 0;
                    logger.writeLog( "teachTip23Thread = " + teachTip23Thread );
                }
            });
            teachTip23Thread.start();
        }
        logger.writeLog("callBackTeachTip23 end");
    }






    //指点10
    protected void callBackTeachTip10() {
        if(isCallbackTips10) {
            return;
        }
        logger.writeLog( "callBackTeachTip10" );
        isCallbackTips10 = true;
        allBackTeachTip10Timer = new Timer();
        allBackTeachTip10Timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        teachTip10();
                        currentStep = 10;
                    }
                },
                3000
        );
    }

    //新手指点4回调
    protected void callBackTeachTip4() {
        if ( isCallbackTips4 ) {
            return;
        }
        logger.writeLog( "callBackTeachTip4" );
        isCallbackTips4 = true;
        new Thread( new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep( 3000 );
                    teachTip4();
                    currentStep = 4;
                } catch ( InterruptedException e ) {
                    e.printStackTrace();
                }
            }
        } ).start();
    }

    //新手指点5回调
    protected void callBackTeachTip5() {
        if ( isCallbackTips5 ) {
            return;
        }
        logger.writeLog( "callBackTeachTip5" );
        isCallbackTips5 = true;
        new Thread( new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep( 3000 );
                    teachTip5();
                    currentStep = 5;
                } catch ( InterruptedException e ) {
                    e.printStackTrace();
                }
            }
        } ).start();
    }

    //请跟着教学操作
    protected void pleaseFollow(){
        VoiceUtil.getInstance().speak( getString( R.string.please_follow_the_tutorial_text ) );
    }

    @Override
    public void onError( RequestError requestError ) {
        if ( CopterClient.isArmed() ) {
            switch ( requestError ) {
                case forbiddenChangeModeInLBRTL:
                    String sayString = getString( R.string.auto_low_battery_auto_rtl_text );
                    showCopterMessage( sayString );
                    break;
                case forbiddenChangeModeInLBLand:
                    sayString = getString( R.string.auto_low_battery_auto_land_text );
                    showCopterMessage( sayString );
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onReceivedBmsInfo(long bmsInfo) {
        for ( int i = 0; i < 9; i++ ) {
            if ( ( (1 << i) & bmsInfo) != 0 ) {
                long currentTime = System.currentTimeMillis();
                if ( currentTime - bmsTime[i] < 10 * 1000 ) {
                    bmsCount[i]++;
                    if ( bmsCount[i] > 0 ) {
                        // 显示错误信息
                        if (currentTime - bmsDisplayTime > 10 * 1000) {
                            showBmsString(i);
                            bmsDisplayTime = currentTime;
                        }
                    }
                } else {
                    bmsCount[i] = 1;
                }
                bmsTime[i] = currentTime;

            } else {
                bmsCount[i] = 0;
            }
        }
    }

    public boolean hasBmsError() {
        for ( int i = 0; i < bmsCount.length; i++ ) {
            if ( bmsCount[i] > 0 && System.currentTimeMillis() - bmsTime[i] < 10 * 1000 ) {
                return true;
            }
        }
        return false;
    }

    public boolean isLowBattery() {
        return bmsCount[0] > 0 && System.currentTimeMillis() - bmsTime[0] < 10 * 1000 || copterClient.isLowBatteryRTL();
    }
    public boolean isBMSLowBattery() {
        return bmsCount[0] > 0 && System.currentTimeMillis() - bmsTime[0] < 10 * 1000;
    }

    protected void elralioSetBMS ( PushBtnType value ) {
        String msg = getMessage( "elralioSetBMS", value.getValue(), true );
        EventBus.getDefault().post( new MessageEvent( EventType.SEND_MESSAGE_TO_UI, msg ) );
    }
    protected void elralioSetLowBattery (PushBtnType value) {
        String msg = getMessage( "elralioSetLowBattery", value.getValue(), true );
        EventBus.getDefault().post( new MessageEvent( EventType.SEND_MESSAGE_TO_UI, msg ) );
    }
    protected void elralioSetRtlVertical ( PushBtnType value )  {
        String msg = getMessage( "elralioSetRtlVertical", value.getValue(), true );
        EventBus.getDefault().post( new MessageEvent( EventType.SEND_MESSAGE_TO_UI, msg ) );
    }

    @Override
    public void onError(String info) {
        if (!copterClient.isTakingOff && !CopterClient.isArmed()) {
            if (info.contains("Gyro cal failed")) {
                showCopterMessage(getString(R.string.GyrosNotHealthy));
            } else if (info.contains("Baro not healthy")) {
                showCopterMessage(getString(R.string.BaroNotHealthy));
            } else if (info.contains("Alt disparity")) {
                showCopterMessage(getString(R.string.AltDisparity));
            } else if (info.contains("Compass not healthy")
                    || info.contains("Compass not calibrated")
                    || info.contains("Compass offsets too high")
                    || info.contains("compasses inconsistent")) {
                showCopterMessage(getString(R.string.CompassNotHealthy));
            } else if (info.contains("Check mag field")) {
                showCopterMessage(getString(R.string.CheckMagField));
            } else if (info.contains("INS not calibrated")) {
                showCopterMessage(getString(R.string.InsNotCalibrated));
            } else if (info.contains("Accels not healthy")) {
                showCopterMessage(getString(R.string.AccelsNotHealthy));
            } else if (info.contains("Accels inconsistent")) {
                if (!CopterClient.isArmed()) {
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showSixModify", "", true)));

                }
            } else if (info.contains("Gyros not healthy")
                    || info.contains("Gyro cal failed")) {
                showCopterMessage(getString(R.string.GyrosNotHealthy));
            } else if (info.contains("Gyros inconsistent")) {
                showCopterMessage(getString(R.string.GyrosInconsistent));
            } else if (info.contains("Check Board Voltage")) {
                showCopterMessage(getString(R.string.CheckBoardVoltage));
            } else if (info.contains("Ch7&Ch8 Opt cannot be same")) {
                showCopterMessage(getString(R.string.Ch78OptCannotBeSame));
            } else if (info.contains("Check FS_THR_VALUE")) {
                showCopterMessage(getString(R.string.CheckFSThrValue));
            } else if (info.contains("Check ANGLE_MAX")) {
                showCopterMessage(getString(R.string.CheckAngleMax));
            } else if (info.contains("ACRO_BAL_ROLL/PITCH")) {
                showCopterMessage(getString(R.string.AcroBalRollPitch));
            } else if (info.contains("GPS Glitch")) {
                showCopterMessage(getString(R.string.GPSGlitch));
            } else if (info.contains("Bad Velocity")) {
                if (canTakeoff) {
                    if (!isAltHoldSelected) {
                        if (!CopterClient.isArmed()) {
                            showCopterMessage(getString(R.string.badSearched_text));
                        }
                    }
                }
            } else if (info.contains("battery communicate error")
                    || info.contains("battery protect error")) {
                showCopterMessage(getString(R.string.batteryCommunicateError));
            } else if (info.contains("low battery")) {
                showCopterMessage(getString(R.string.Battery_level_low_Please_charge_before_you_fly));
            } else if (info.contains("Ghost not stable")) {
                showCopterMessage(getString(R.string.GhostNotStable));
                EventBus.getDefault().post(new MessageEvent(EventType.GHOST_NOT_STABLE));
            } else if (info.contains("Mode not armable")) {
                // 不提示
            } else if (info.contains("Alt disparity")) {
                showCopterMessage(getString(R.string.AltDisparity));
            } else if (info.contains("Leaning")) {
                showCopterMessage(getString(R.string.Leaning));
            } else if (info.contains("Accelerometers need Calibration")) {
                if (!CopterClient.isArmed()) {
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showSixModify", "", true)));
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (!StringUtil.isBlank(copterClient.getGimbalVersion()) && copterUtil.BallCamFirmwareGreaterThan(CopterUtil.CAMBALL_FIRMWARE_199)) {
                    if (!copterClient.hasSdCard() && CopterUtil.newInstance().BallCamFirmwareGreaterThan(CopterUtil.CAMBALL_FIRMWARE_199)) {
                        String ms = ResourceManager.getString(R.string.camera_sd_card_is_not_correctly_inserted_text);
                        showCopterMessage(ms);
                        VoiceUtil.getInstance().speak(ms);
                    } else {
                        if (CURRENT_VERSION != 5) {
                            hideNoTfCard();
                        }// 版本[[5]]不隐藏tf卡显示
                    }
                }
                break;
            default:
                break;
        }
        // 音量键用于拍照和录像
        if (youcansetexceptmap && !isDown && delayShowMode == null && !isBeInCamBallSetting) {
            if (copterClient.isBallcamInitialed() || copterClient.getCameraStatus() == CopterClient.CameraStatus.recording) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_MUTE:// 静音键
                        LogUtils.d("MUTE");
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        isDown = true;
                        LogUtils.d("----------------- 录像");
                        MessageEvent videoEvent = new MessageEvent(EventType.SEND_MESSAGE_TO_UI);
                        if (copterClient.getCameraStatus() == CopterClient.CameraStatus.standby) {
                            videoEvent.setArgs(getMessage("videomode4", "", true));
                            EventBus.getDefault().post(videoEvent);
                            startVideo();
                        } else if (copterClient.getCameraStatus() == CopterClient.CameraStatus.recording) {
                            videoEvent.setArgs(getMessage("videomode2", "", true));
                            EventBus.getDefault().post(videoEvent);
                            stopVideo();
                        }

                        break;
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        if (copterClient.getCameraStatus() == CopterClient.CameraStatus.standby) {
                            LogUtils.d("----------------- 拍照");
                            isDown = true;
                            MessageEvent photoEvent = new MessageEvent(EventType.SEND_MESSAGE_TO_UI);
                            photoEvent.setArgs(getMessage("photomode2", "", true));
                            EventBus.getDefault().post(photoEvent);
                            takePhoto();
                        }
                        break;
                    default:
                        return super.onKeyDown(keyCode, event);
                }

                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_MUTE:// 静音键
                LogUtils.d("MUTE");
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (youcansetexceptmap) {
                    if (delayShowMode != null) {

                        return true;
                    }
                    if (isBeInCamBallSetting) {

                        return true;
                    }
                    LogUtils.d("----------------- 拍照弹起");
                    isDown = false;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (youcansetexceptmap) {
                    if (delayShowMode != null) {

                        return true;
                    }
                    if (isBeInCamBallSetting) {

                        return true;
                    }
                    isDown = false;
                    LogUtils.d("----------------- 录像弹起");
                }
                break;
            default:
                return super.onKeyUp(keyCode, event);
        }
        return true;
    }


    protected void elralioSetRtlPause(PushBtnType pushBtnType) {
        String arg = getMessage("elralioSetRtlPause", pushBtnType.getValue(), true);
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, arg));
    }

    private void showBmsString(int batteryFailsafeType) {

        stopTeaching();
        //进入BMS
        if (CopterClient.isArmed() && isTakeoffFinish) {
            if (!copterClient.isLowBatteryRTL() && !copterClient.isLowBatteryLand() && CURRENT_VERSION != 5) {
                MessageEvent cancelLoiterEvent = new MessageEvent();
                cancelLoiterEvent.setEventType(EventType.CANCEL_LOITER);
                EventBus.getDefault().post(cancelLoiterEvent);
            }
            if (copterClient.isAlreadyChangeGpsMode()) {
                elralioSetBMS(PushBtnType.bms_error);
            }
        }
        if (CURRENT_VERSION == 5) {
            showCancelHover("0");
        }

        if (CopterClient.isArmed()) {
            isTakeoffFinish = true;
            EventBus.getDefault().post(new MessageEvent(EventType.EXIT_VR_MODE));//退出vr模式
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setNoPoint", "1", true)));
            if (bFollowMe) {
                isInterruptFollowMe = true;
                closeFollowMe();
            }

            smartStop(true, "showBmsString");

            EventBus.getDefault().post(new MessageEvent(EventType.CLEAN_MULTI_PLAN_TO_GO));
        }
        hideCameraSetting();
        switch (batteryFailsafeType) {
            case 0://低电压
                switch (CURRENT_VERSION) {
                    case 0:
                        StandardActivity.isSetChannel = true;
                        break;
                }

                if (copterClient.isAlreadyChangeGpsMode() && CopterClient.isArmed()) {
                    if (CopterClient.mode == FlightMode.RTL) {
                        showCopterMessageSay(getString(R.string.Gps_Low_battery_Drone_will_auto_return_now));
                    } else if (CopterClient.mode == FlightMode.LAND) {
                        showCopterMessageSay(getString(R.string.Low_battery_Drone_will_auto_return_now));
                    }
                } else {
                    showCopterMessageSay(getString(R.string.Low_battery_Drone_will_auto_return_now));
                }
                break;
            case 1://连接断开
                if (copterClient.isAlreadyChangeGpsMode()) {
                    if (CopterClient.mode == FlightMode.RTL) {
                        showCopterMessageSay(getString(R.string.battery_connection_error_rtl));
                    } else if (CopterClient.mode == FlightMode.LAND) {
                        showCopterMessageSay(getString(R.string.battery_connection_error_land));
                    }
                } else {
                    showCopterMessageSay(getString(R.string.battery_connection_error_land));
                }
                break;
            case 2:
                if (copterClient.isAlreadyChangeGpsMode()) {
                    if (CopterClient.mode == FlightMode.RTL) {
                        showCopterMessageSay(getString(R.string.payload_is_too_high_rtl));
                    } else if (CopterClient.mode == FlightMode.LAND) {
                        showCopterMessageSay(getString(R.string.payload_is_too_high_land));
                    }
                } else {
                    showCopterMessageSay(getString(R.string.payload_is_too_high_land));
                }
                break;
            case 3:
                if (!CopterClient.isArmed()) {
                    showCopterMessage(getString(R.string.Battery_voltage_low_Please_charge_before_you_fly));
                } else {
                    if (copterClient.isAlreadyChangeGpsMode()) {
                        if (CopterClient.mode == FlightMode.RTL) {
                            showCopterMessageSay(getString(R.string.Gps_Low_battery_Drone_will_auto_return_now));
                        } else if (CopterClient.mode == FlightMode.LAND) {
                            showCopterMessageSay(getString(R.string.Battery_voltage_low_Drone_is_landing));
                        }
                    } else {
                        showCopterMessageSay(getString(R.string.Battery_voltage_low_Drone_is_landing));
                    }
                }
                break;
            case 4:
                if (!CopterClient.isArmed()) {
                    showCopterMessage(getString(R.string.Cell_voltage_low_Please_charge_before_you_fly));
                } else {
                    if (copterClient.isAlreadyChangeGpsMode()) {
                        if (CopterClient.mode == FlightMode.RTL) {
                            showCopterMessageSay(getString(R.string.Cell_voltage_low_Drone_will_autoreturn_now_Please_land_quickly));
                        } else if (CopterClient.mode == FlightMode.LAND) {
                            showCopterMessageSay(getString(R.string.Cell_voltage_low_Drone_is_landing));
                        }
                    } else {
                        showCopterMessageSay(getString(R.string.Cell_voltage_low_Drone_is_landing));
                    }
                }
                break;
            case 5:
                if (bmsCount[3] > 0) {
                    if (!CopterClient.isArmed()) {
                        showCopterMessage(getString(R.string.Battery_voltage_low_Please_charge_before_you_fly));
                    } else {
                        if (copterClient.isAlreadyChangeGpsMode()) {
                            if (CopterClient.mode == FlightMode.RTL) {
                                showCopterMessageSay(getString(R.string.Gps_Low_battery_Drone_will_auto_return_now));
                            } else if (CopterClient.mode == FlightMode.LAND) {
                                showCopterMessageSay(getString(R.string.Battery_voltage_low_Drone_is_landing));
                            }
                        } else {
                            showCopterMessageSay(getString(R.string.Battery_voltage_low_Drone_is_landing));
                        }
                    }
                } else {
                    if (!CopterClient.isArmed()) {
                        showCopterMessage(getString(R.string.voltage_delta_between_battery_cells_is_too_high_not_arm));
                    } else {
                        if (copterClient.isAlreadyChangeGpsMode()) {
                            if (CopterClient.mode == FlightMode.RTL) {
                                showCopterMessageSay(getString(R.string.voltage_delta_between_battery_cells_is_too_high_rtl));
                            } else if (CopterClient.mode == FlightMode.LAND) {
                                showCopterMessageSay(getString(R.string.voltage_delta_between_battery_cells_is_too_high_land));
                            }
                        } else {
                            showCopterMessageSay(getString(R.string.voltage_delta_between_battery_cells_is_too_high_land));
                        }
                    }
                }
                break;
            case 6:
            case 8:
                if (!CopterClient.isArmed()) {
                    showCopterMessage(getString(R.string.battery_temperature_is_too_high_not_arm));
                } else {
                    if (copterClient.isAlreadyChangeGpsMode()) {
                        if (CopterClient.mode == FlightMode.RTL) {
                            showCopterMessageSay(getString(R.string.battery_temperature_is_too_high_rtl));
                        } else if (CopterClient.mode == FlightMode.LAND) {
                            showCopterMessageSay(getString(R.string.battery_temperature_is_too_high_land));
                        }
                    } else {
                        showCopterMessageSay(getString(R.string.battery_temperature_is_too_high_land));
                    }
                }
                break;
            case 7:
                if (!CopterClient.isArmed()) {
                    showCopterMessage(getString(R.string.battery_temperature_is_too_low_not_arm));
                } else {
                    if (copterClient.isAlreadyChangeGpsMode()) {
                        if (CopterClient.mode == FlightMode.RTL) {
                            showCopterMessageSay(getString(R.string.battery_temperature_is_too_low_rtl));
                        } else if (CopterClient.mode == FlightMode.LAND) {
                            showCopterMessageSay(getString(R.string.battery_temperature_is_too_low_land));
                        }
                    } else {
                        showCopterMessageSay(getString(R.string.battery_temperature_is_too_low_land));
                    }
                }
                break;
        }
        if (isVRModeVersion() && CopterClient.isArmed() && CopterClient.mode == FlightMode.LAND) {
            VRmodeShake();
        }

    }

    protected void setMyMode(int value) {
        switch (value) {
            case 0:
            case 1:
                MessageEvent event = new MessageEvent(EventType.SEND_MESSAGE_TO_UI);
                event.setArgs(getMessage("setMymode", value + "", true));
                EventBus.getDefault().post(event);
                break;
        }
    }

    protected void startPullFat(int value) {
        switch (value) {
            case 0:
                if (phoneLocation == null) {
                    MessageEvent event = new MessageEvent(EventType.TEST_MESSAGE, "手机定位未成功.");
                    EventBus.getDefault().post(event);
                    return;
                }
                if (CopterClient.isArmed()) {
                    LatLng copterLatLng = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
                    double distance = CalculateDistance.GetShortDistance(phoneLocation, copterLatLng);
                    copterClient.circleRecord(1, (int) distance, (float) phoneLocation.latitude, (float) phoneLocation.longitude, new OnSendResultListener() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure() {

                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                }
                break;
            case 1:
                if (CopterClient.isArmed()) {

                    copterClient.pullToFar(20000.0F, CopterClient.alt + (float) (20000d * Math.tan(CommonUtils.degToRad(30f))), new OnSendResultListener() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure() {

                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                }
                break;
        }
    }

    protected void stopPullFat() {
        if (CopterClient.isArmed()) {
            copterClient.cancelOneKeySelfRecord();
        }
    }

    protected void elralioCancelAvatar(String value) {
        MessageEvent event = new MessageEvent(EventType.SEND_MESSAGE_TO_UI);
        event.setArgs(getMessage("elralioCancelAvatar", value, true));
        EventBus.getDefault().post(event);
    }

    protected void showUnlockBox() {
        if (!CopterClient.isArmed()) {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showUnlockBox", "", true)));
        }
    }

    protected void showTakeoffBox() {
        if (!CopterClient.isArmed()) {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showTakeoffBox", "", true)));
        }
    }

    protected void showGimbalModify(Command value) {
        want2TakeoffOrUnlock = value;
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showGimbalModify", "", true)));
    }


    protected void elralioShowMode(ElralioMode value) {
        // A null mode is ignored, and currentElralioMode keeps its previous value.
        if (value != null) {
            currentElralioMode = value;
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("elralioShowMode", value.getIndex(), true)));
        }
    }

    // Maps a command to the user action of the current version and saves it.
    protected void recordUserAction(Command commandWord) {
        UploadUserActionThread.UserAction action = null;
        if (commandWord != null) {
            switch (commandWord) {
                case setchannel:
                    isSetChannel = true;
                    break;
                case land:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATL;
                    } else if (isAvatarVersion()) {
                        action = UploadUserActionThread.AvatarUserAction.AAL;

                    }
                    break;
                case takeoff:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATSTC;
                    } else if (isAvatarVersion()) {
                        action = UploadUserActionThread.AvatarUserAction.AASTC;
                    }
                    break;
                case newTakeoff:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATSTC;
                    } else if (isAvatarVersion()) {
                        action = UploadUserActionThread.AvatarUserAction.AASTC;
                    }
                    break;
                case xj2:
                    switch (commandWord.getValue()) {
                        case 1:
                            if (isTouchToGoVersion()) {
                                action = UploadUserActionThread.TouchToGoUserAction.ATS7_3;
                            } else if (isAvatarVersion()) {
                                action = UploadUserActionThread.AvatarUserAction.AAS7_3;
                            }
                            break;
                        case 2:
                            if (isTouchToGoVersion()) {
                                action = UploadUserActionThread.TouchToGoUserAction.ATS7_4;
                            } else if (isAvatarVersion()) {
                                action = UploadUserActionThread.AvatarUserAction.AAS7_4;
                            }
                            break;
                        case 3:
                            if (isTouchToGoVersion()) {
                                action = UploadUserActionThread.TouchToGoUserAction.ATS7_5;
                            } else if (isAvatarVersion()) {
                                action = UploadUserActionThread.AvatarUserAction.AAS7_5;
                            }
                            break;
                    }
                    break;
                case xj1:
                    switch (commandWord.getValue()) {
                        case 1:
                            if (isTouchToGoVersion()) {
                                action = UploadUserActionThread.TouchToGoUserAction.ATS8_3;
                            } else if (isAvatarVersion()) {
                                action = UploadUserActionThread.AvatarUserAction.AAS8_3;
                            }
                            break;
                        case 2:
                            if (isTouchToGoVersion()) {
                                action = UploadUserActionThread.TouchToGoUserAction.ATS8_4;
                            } else if (isAvatarVersion()) {
                                action = UploadUserActionThread.AvatarUserAction.AAS8_4;
                            }
                            break;
                    }
                    break;
                case sp4:
                    switch (commandWord.getValue()) {
                        case 1:
                            if (isTouchToGoVersion()) {
                                action = UploadUserActionThread.TouchToGoUserAction.ATS6_3;
                            } else if (isAvatarVersion()) {
                                action = UploadUserActionThread.AvatarUserAction.AAS6_3;
                            }
                            break;
                        case 2:
                            if (isTouchToGoVersion()) {
                                action = UploadUserActionThread.TouchToGoUserAction.ATS6_4;
                            } else if (isAvatarVersion()) {
                                action = UploadUserActionThread.AvatarUserAction.AAS6_4;
                            }
                            break;
                    }
                    break;
                case zp1:
                    if (commandWord.getValue() <= 3) {
                        PhotoResolution photoResolution = new PhotoResolution(PhotoResolution.Value.values()[commandWord.getValue() - 1]);
                        switch (photoResolution.getValue()) {
                            case R12M:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS1_3;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS1_3;
                                }
                                break;
                            case R8M:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS1_4;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS1_4;
                                }
                                break;
                        }
                    }
                    break;
                case zp2:
                    if (commandWord.getValue() <= 4) {
                        PhotoQuality photoQuality = new PhotoQuality(PhotoQuality.Value.values()[commandWord.getValue() - 1]);
                        switch (photoQuality.getValue()) {
                            case high:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS2_3;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS2_3;
                                }
                                break;
                            case middle:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS2_4;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS2_4;
                                }
                                break;
                            case low:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS2_5;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS2_5;
                                }
                                break;
                        }
                    }
                    break;
                case zp3:
                    if (commandWord.getValue() <= 6) {
                        SetISO setISO = new SetISO(SetISO.Value.values()[commandWord.getValue() - 1]);
                        switch (setISO.getValue()) {
                            case ISO_AUTO:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS3_3;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS3_3;
                                }
                                break;
                            case ISO_100:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS3_4;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS3_4;
                                }
                                break;
                            case ISO_400:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS3_5;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS3_5;
                                }
                                break;
                            case ISO_800:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS3_6;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS3_6;
                                }
                                break;
                            case ISO_1600:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS3_7;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS3_7;
                                }
                                break;
                        }
                    }
                    break;
                case sp1:
                    if (commandWord.getValue() <= 8) {
                        VideoResolution videoResolution = new VideoResolution(VideoResolution.Value.values()[commandWord.getValue() - 1]);
                        switch (videoResolution.getValue()) {
                            case Q4K2KP24:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS4_3;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS4_3;
                                }
                                break;
                            case Q4K2KP30:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS4_4;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS4_4;
                                }
                                break;
                            case Q1520P24:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS4_5;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS4_5;
                                }
                                break;
                            case Q1520P30:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS4_6;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS4_6;
                                }
                                break;
                            case Q1080P25:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS4_7;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS4_7;
                                }
                                break;
                            case Q1080P30:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS4_8;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS4_8;
                                }
                                break;
                            case Q1080P60:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS4_9;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS4_9;
                                }
                                break;
                            case Q1080P120:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS4_10;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS4_10;
                                }
                                break;
                        }
                    }
                    break;
                case sp3:
                    if (commandWord.getValue() <= 3) {
                        VideoQuality videoQuality = new VideoQuality(VideoQuality.Value.values()[commandWord.getValue() - 1]);
                        switch (videoQuality.getValue()) {
                            case high:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS5_3;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS5_3;
                                }
                                break;
                            case middle:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS5_4;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS5_4;
                                }
                                break;
                            case low:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS5_5;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS5_5;
                                }
                                break;
                        }
                    }
                    break;
                case xj3:
                    if (commandWord.getValue() == 2) {
                        if (isTouchToGoVersion()) {
                            action = UploadUserActionThread.TouchToGoUserAction.ATS9_3;
                        } else if (isAvatarVersion()) {
                            action = UploadUserActionThread.AvatarUserAction.AAS9_3;
                        }
                    } else {
                        if (isTouchToGoVersion()) {
                            action = UploadUserActionThread.TouchToGoUserAction.ATS9_4;
                        } else if (isAvatarVersion()) {
                            action = UploadUserActionThread.AvatarUserAction.AAS9_4;
                        }
                    }
                    break;
                case flyto:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATGO;
                    } else if (isAvatarVersion()) {
                        action = UploadUserActionThread.AvatarUserAction.ATGO;
                    }
                    break;
                case startVideo:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATVS;
                    } else if (isAvatarVersion()) {
                        action = UploadUserActionThread.AvatarUserAction.AAVS;
                    }
                    break;
                case stopVideo:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATVE;

                    } else if (isAvatarVersion()) {
                        action = UploadUserActionThread.AvatarUserAction.AAVE;
                    }
                    break;
                case takePhoto:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATP;
                    } else if (isAvatarVersion()) {
                        action = UploadUserActionThread.AvatarUserAction.AAP;
                    }
                    break;
                case avatarmodechange5:
                    action = UploadUserActionThread.AvatarUserAction.AAGPS;
                    break;
                case avatarmodechange2:
                    action = UploadUserActionThread.AvatarUserAction.AAM;
                    break;
                case exitCameraSettingDiv:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATS10;
                    } else if (isAvatarVersion()) {
                        action = UploadUserActionThread.AvatarUserAction.AAS10;
                    }
                    break;
                case wantInSetting:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATS;
                    } else if (isAvatarVersion()) {
                        action = UploadUserActionThread.AvatarUserAction.AAS;
                    }
                    break;
                case rtl:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATL;
                    } else if (isAvatarVersion()) {
                        action = UploadUserActionThread.AvatarUserAction.AAL;
                    }
                    break;
                case landPushEnd:
                    action = UploadUserActionThread.AvatarUserAction.AAHDC;
                    break;
                case exitVrMode:
                    action = UploadUserActionThread.AvatarUserAction.AAVR5;
                    break;
                case LockGogglesControl:
                    action = UploadUserActionThread.AvatarUserAction.AAVR3;
                    break;
                case UnlockGogglesControl:
                    action = UploadUserActionThread.AvatarUserAction.AAVR2;
                    break;
                case loiter:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATH;
                    } else if (isAvatarVersion()) {
                        action = UploadUserActionThread.AvatarUserAction.AAH;
                    }
                    break;
                case follow:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATF;
                    } else if (isAvatarVersion()) {
                        action = UploadUserActionThread.AvatarUserAction.AAF;
                    }
                    break;
                case back:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATB2;
                    } else if (isAvatarVersion()) {
                        action = UploadUserActionThread.AvatarUserAction.AAB2;
                    }
                    break;
            }
            if (action != null) {
                UserActionUtil.getInstance().saveUserAction(action);

            }
        }
    }

    protected boolean isTouchToGoVersion() {
        return CURRENT_VERSION == 0;
    }

    protected boolean isAvatarVersion() {
        return CURRENT_VERSION == 1;
    }

    protected boolean isVRModeVersion() {
        return CURRENT_VERSION == 6;
    }

    protected boolean isWayPointVersion() {
        return CURRENT_VERSION == 4;
    }

    protected boolean isEShootVersion() {
        return CURRENT_VERSION == 5;
    }


    public static enum SmartAerialMode {
        GS_mode, QJ_mode, CZ_mode, XZ_mode, XZN_mode, SPL_mode, SPR_mode, LY_mode, HR_mode, set_Yaw,counting_down;
        private float value;
        private LatLng latLng;
        private LatLng hrCopterLocation, hrCenterLocation;

        public LatLng getLatLng() {
            return latLng;
        }

        public SmartAerialMode setLatLng(LatLng latLng) {
            this.latLng = latLng;
            return this;
        }

        public float getValue() {
            return value;
        }

        public SmartAerialMode setValue(float value) {
            this.value = value;
            return this;
        }

        public LatLng getHrCopterLocation() {
            return hrCopterLocation;
        }

        public SmartAerialMode setHrCopterLocation(LatLng hrCopterLocation) {
            this.hrCopterLocation = hrCopterLocation;
            return this;
        }

        public LatLng getHrCenterLocation() {
            return hrCenterLocation;
        }

        public SmartAerialMode setHrCenterLocation(LatLng hrCenterLocation) {
            this.hrCenterLocation = hrCenterLocation;
            return this;
        }
    }

    public static enum ElralioMode {
        Initial("初始模式", 1), TakingOff("正在起飞", 2), Hover("飞机悬停", 3), Avatar("阿凡达模式", 4), Guide("指点模式", 5), RTL("返航模式", 6), RTL_END("返航结束", 7), Land("正在降落", 8), RTL_LowBattery("低电返航", 9), Land_LowBattery("低电降落", 10), Follow("降落模式", 11), Surround("环绕模式", 12), PullFat("拉远模式", 13), Panorama("全景环拍", 14), RotatePull1("旋转拉升1", 15), RotatePull2("旋转拉升2", 16), VerticalPull("垂直拉升", 17), HorizontalPull("水平侧拉", 18),RTL_Force("强制返航中",19),RTL_ForceEnd("强制返航结束",20),RTL_EndLowBattery("低电量返航结束",21),RTL_NormalVertical("正常垂直返航",22);
        private int index;
        public String desc;

        ElralioMode(String desc, int index) {
            this.desc = desc;
            this.index = index;
        }

        public String getIndex() {
            return index + "";
        }
    }
}
