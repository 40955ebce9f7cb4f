package com.app.ehang.copter.activitys.ghost.base;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.LocationListener;

import com.app.ehang.copter.R;
import com.app.ehang.copter.action.BluetoothAction;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.fragments.CopterSettingFragment;
import com.app.ehang.copter.activitys.ghost.StandardActivity;
import com.app.ehang.copter.bean.CopterData;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.GuideCacheBean;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.bean.Parameter;
import com.app.ehang.copter.bean.UserFlightDataDBGroup;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.FollowMeThread;
import com.app.ehang.copter.thread.ParameterThread;
import com.app.ehang.copter.utils.CopterDataUtil;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.UserFlightDataUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.CopterParams;
import com.elralio.gcs_amap.comms.DataReceiveEvent;
import com.elralio.gcs_amap.comms.FlightMode;
import com.elralio.gcs_amap.comms.ballcam.BallCamParam;
import com.elralio.gcs_amap.comms.ballcam.PhotoQuality;
import com.elralio.gcs_amap.comms.ballcam.PhotoResolution;
import com.elralio.gcs_amap.comms.ballcam.SetISO;
import com.elralio.gcs_amap.comms.ballcam.VideoQuality;
import com.elralio.gcs_amap.comms.ballcam.VideoResolution;
import com.elralio.net.UserClass;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * Base for the ghost flight screens. Flight state is kept in static fields so every subclass
 * instance sees the same values; only the fly-to timer and isShowLock belong to each instance.
 */
public class GhostBaseActivity extends BaseActivity implements BluetoothAction, DataReceiveEvent, SensorEventListener,
        CopterClient.OnRequestErrorListener, GpsStatus.Listener, LocationListener {

    protected static FlightMode currentMode;
    protected static int currentStep;
    public static String pid;
    public static LatLng takeoffLatLng;
    public static CopterSetting copterSetting = null;
    public static int CURRENT_VERSION = -1;
    protected static boolean isForceNormalMode = false;
    protected static boolean isArming = false;
    public static boolean isFlying = false;
    private static UserClass.TUDPDataEh dataEh = new UserClass.TUDPDataEh();
    private static List<UserClass.TUDPDataEh> cacheDataEH = new ArrayList<UserClass.TUDPDataEh>();
    public static boolean isShowGuide = true;
    public static GuideCacheBean guideCacheBean;
    protected static boolean isTakeoffFinish = true;
    public static boolean readPID = true;
    public static Map<String, Float> readPidMap = null;
    public static boolean isUpdateCopterData = true;
    protected static boolean isOneGuide = false;
    public static boolean readVersionFlag = true;
    static int readTimeOut = 10;
    public static boolean readBlVersionFlag = true;
    public static int readBlTimeOut = 10;
    static boolean isShowNoGyroTips = false;

    private static boolean rtlSay = false;
    public static boolean isLowBatteryRtl = false;

    Timer taskCompletedTimer = null;
    boolean isShowLock = false;


    protected CopterData data = CopterData.getInstance();

    @Override
    public void heartbeat(FlightMode ac2modes, boolean isCopterOnline) {
        readVersion();
        // Only the three pitch values are requested here, but completion also needs the three roll
        // values. Until something else puts the roll values into readPidMap, readPID stays true
        // and this block runs on every heartbeat.
        if (readPID) {
            if (readPidMap == null) {
                readPidMap = CopterSettingFragment.CopterInfo.getReadMap();
            }
            try {
                // Each heartbeat queues again any pitch value that is still missing, so one
                // parameter can be queued several times before its reply arrives.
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
                    // readPID is cleared before the PID is built, so no more requests are queued
                    // and READ_PID_DONE is posted once.
                    readPID = false;
                    pid = CopterSettingFragment.CopterInfo.getPID(readPidMap);
                    EventBus.getDefault().post(new MessageEvent(EventType.READ_PID_DONE));
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (CopterClient.isArmed()) {
            dataEh.Mode = (byte) ac2modes.getValue();
            isForceNormalMode = false;
            currentMode = ac2modes;
            // While arming, ALT_HOLD keeps isArming set and suppresses the mode message. Any other
            // mode clears the flag.
            if (!(isArming && currentMode == FlightMode.ALT_HOLD)) {
                isArming = false;
                // The mode is shown only in the air after takeoff has finished, and never when
                // CURRENT_VERSION is 5 or 6.
                if (isFlying && isTakeoffFinish && !copterClient.isTakingOff && CURRENT_VERSION != 5 && CURRENT_VERSION != 6) {
                    EventBus.getDefault().post(
                            new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showmode", "" + ac2modes.getValue(), true)));
                }
            }

            if (ac2modes != null && (ac2modes == FlightMode.LAND || ac2modes == FlightMode.RTL)) {
                closeFollowMe();
            }
            // Records that the copter was seen armed. The else branch runs its disarm handling
            // once per armed-to-disarmed change, not on every disarmed heartbeat.
            isShowLock = true;
        } else {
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
                // The cache is written on a background thread and is cleared even when the write
                // throws, so entries from a failed write are not retried.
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

                // The last copter position is saved only after the GPS mode change. It is stored
                // as text.
                if (copterClient.isAlreadyChangeGpsMode()) {
                    double lat = CopterClient.CopterLat;
                    double lng = CopterClient.CopterLng;
                    PreferenceUtil.putString("copter_last_lat_key", "" + lat);
                    PreferenceUtil.putString("copter_last_lng_key", "" + lng);
                }

                int height = data.getFly_height();
                int time = data.getFly_time();
                // Guide progress counts only on the standard screen and only for a flight with fly
                // time of at least 30 and height above 1.
                if (this instanceof StandardActivity && (time >= 30 && height > 1)) {
                    isShowGuide = false;
                    if (guideCacheBean != null) {
                        if (!guideCacheBean.isStandardDone()) {
                            // The first completion needs guide step 23, and it sets the counter
                            // and marks the guide done. After that, every qualifying flight adds
                            // one. Freshman tips are shown for counts 1 to 3 only.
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
                            // The guide cache is saved after every qualifying flight, whether or
                            // not the count changed.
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
                // initTakeoffFlag runs 2 seconds after disarm on its own thread, after the disarm
                // handling above has finished.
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
        // The GPS state goes to the UI on every heartbeat, armed or not.
        if (copterClient.isAlreadyChangeGpsMode()) {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setGps", "1", true)));

        } else {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setGps", "0", true)));
        }
    }

    /**
     * Safe to call repeatedly. The timer is set to null after cancelling, so a second call does
     * nothing.
     */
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
        // Warns when remaining flight time minus return flight time drops below 30, unless the
        // copter is already in RTL. For example, 100 remaining and 75 to return gives 25, which
        // triggers the warning.
        if (copterClient.isAlreadyChangeGpsMode() && (CopterClient.remaining_flight_time - CopterClient.return_flight_time) < 30 && CopterClient.mode != FlightMode.RTL && copterClient.isAlreadyChangeGpsMode()) {
            MessageEvent event = new MessageEvent();
            event.setEventType(EventType.SEND_MESSAGE_TO_UI);
            event.setArgs(getMessage("show_rtl_tip", "", true));
            EventBus.getDefault().post(event);
            VoiceUtil.getInstance().speak(getString(R.string.low_battery_will_return_home_in_30_seconds));
            rtlSay = true;
        }

    }

    /**
     * Called on every heartbeat. It sends one FIRMWARE_VERSION request per call while readTimeOut
     * is positive, then gives up on the next call. With 10 that is ten requests, the stop on the
     * eleventh call, and readTimeOut ends at -1.
     */
    public static void readVersion() {
        if (readVersionFlag) {
            // The failure event is posted only if the BL_NUM counter has also run out, and
            // readBlVersion does the mirror check. So whichever read gives up second posts
            // GET_FIRMWAREVERSION_FAILED, and it is posted once.
            if (readTimeOut <= 0) {
                if (readBlTimeOut <= 0) {
                    EventBus.getDefault().post(new MessageEvent(EventType.GET_FIRMWAREVERSION_FAILED));
                }
                readVersionFlag = false;
            } else {
                copterClient.request_read("FIRMWARE_VERSION");
            }
            // The decrement also runs on the call that gives up. Both flags and counters are
            // static, so once a read has given up it stays off until other code resets them.
            readTimeOut--;
        }
    }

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

    /**
     * disableCamStatus first forces settings mode "0". The steps after it may set it back to "1",
     * so the order of these calls decides the final mode.
     */
    protected void setGimbalheading() {
        disableCamStatus();
        setCameraStatus();
        showRtlTime();
        hideCameraDefautSetting();
        // The no-gyroscope warning appears at most once per process, because the flag is static.
        // It is only checked when CURRENT_VERSION is 1.
        if (!ResourceManager.hasGyroscope() && CURRENT_VERSION == 1 && !isShowNoGyroTips) {
            attentionMessage("noGyro");
            isShowNoGyroTips = true;

        }
        showSetButton("1");
        String gimbalVer = copterClient.getGimbalVersion();
        // Gimbal movement is hidden unless the gimbal version is valid and newer than
        // GIMBAL_FIRMWARE_211. This can undo showGimbalMovement from setCameraStatus.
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
        // UI indices are 1-based: the first enum constant is sent as "1". Reordering the enum
        // constants changes the values the UI receives.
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

        // "1" is sent only when the cached AUTO_VEDIO equals 1. A null value, any other value, or
        // no connection all give "2".
        int autoReCode = 2;
        if (copterClient.isCopterConnected()) {
            Float autoRec = copterClient.getCachedCopterParam(CopterParams.AUTO_VEDIO);
            if (autoRec == null) {
                autoReCode = 2;
            } else {
                // autoRec is known to be non-null here, so unboxing it for the compare cannot
                // throw.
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
        // true is sent as "1" and false as "2".
        boolean isSoftMode = copterUtil.getGimbalPitchSpeed();

        if (isSoftMode) {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setGimbalMovement", "1", true)));
        } else {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setGimbalMovement", "2", true)));
        }
    }

    protected void setGimbalControl() {
        int type = 1;
        // The setting is loaded once and kept in a static field. Later changes are not picked up
        // unless copterSetting is reset to null.
        if (copterSetting == null) {
            copterSetting = copterUtil.getCopterSetting();
        }
        switch (copterSetting.getGimbalPitch()) {
            case Glasses:
                type = 1;
                break;
            // ScrollBar also writes a fixed value to CopterClient.ch7out. Glasses and any other
            // setting leave ch7out unchanged.
            case ScrollBar:
                type = 2;
                CopterClient.ch7out = 1567;
                break;

            default:
                break;
        }
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setGimbalControl", "" + type, true)));

    }

    /**
     * All three LEDs at 1 gives 1, all three at 0 gives 3, and any other mix gives 2. A missing
     * value or no connection keeps the default 1.
     */
    protected void setPilotLight() {
        int type = 1;
        if (copterClient.isCopterConnected()) {
            Float notiArmled = copterClient.getCachedCopterParam(CopterParams.NOTI_ARMLED);
            Float notiGpsLed = copterClient.getCachedCopterParam(CopterParams.NOTI_GPSLED);
            Float notiheadled = copterClient.getCachedCopterParam(CopterParams.NOTI_HEADLED);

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

}
