package com.app.ehang.copter.activitys.ghost.base;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.util.Log;

import com.app.ehang.copter.R;
import com.app.ehang.copter.action.BluetoothAction;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.StandardActivity;
import com.app.ehang.copter.bean.CopterData;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.CalculateDistance;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.MapUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.CopterParams;
import com.elralio.gcs_amap.comms.DataReceiveEvent;
import com.elralio.gcs_amap.comms.FlightMode;
import com.elralio.net.UserClass;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base screen for the copter apps. It turns telemetry callbacks into "javascript:" call strings
 * and posts them to the UI as SEND_MESSAGE_TO_UI events on EventBus. Most state is static, so
 * every instance of a subclass reads and writes the same flags.
 */
public class GhostBaseActivity extends BaseActivity implements BluetoothAction, DataReceiveEvent, SensorEventListener, GpsStatus.Listener, LocationListener, CopterClient.OnRequestErrorListener {
    public static int CURRENT_VERSION = -1;
    public static boolean isFlying = false;
    public static boolean youcansetexceptmap = false;
    public static boolean isShowGuide = true;
    public static SmartAerialMode currentAerialMode = null;

    /**
     * 录像结束后延时恢复拍照模式的定时器
     */
    static Timer delayShowMode = null;
    protected static boolean isTfExit = false;
    static StringBuilder builder = new StringBuilder();

    private static ReentrantLock lock = new ReentrantLock();
    public static boolean landSay = false;
    private static boolean rtlSay = false;
    public static boolean isHealth = true;
    public static boolean isLowBatteryRtl = false;
    public static boolean isLowBattery = false;
    protected static boolean isShowBadSearched = false;
    protected static boolean isShowSearched = false;
    protected static boolean showSearching = false;
    static LatLng copterLocation;
    static LatLng mapLocation;
    static long sendCopterTime = 0L;
    static int gpsNum = 0;
    public static String firmwareVersion = null;
    public static float firmwareVersionValue = 0;
    public static boolean canTakeoff;
    public static double bp;// 电池百分比，数值
    public static boolean bFollowMe = false;
    public static boolean isInterruptFollowMe = false; // 是否需要中断跟随模式
    public static LatLng takeoffLatLng;
    protected static LatLng pTakeoffPosition; // 手动起飞点
    protected static boolean mapLayerComplete = false;
    static boolean prevIsRecording = false;
    protected static LatLng CopterLatLng;
    protected int satellite;
    List<String> easyShootList = null;
    long speakBatteryTime = 0L;
    public long LowBatteryRtlTime = 0L;

    /**
     * Seeded from the copter position at construction. Mileage tracking overwrites it on the
     * second qualifying fix, before it is ever used as a start point.
     */
    protected LatLng prevLatLng = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
    protected CopterData data = CopterData.getInstance();
    private long photoSuccessTime = 0L;
    /**
     * 相机状态监听
     */
    private void camStatusChange() {
        // A status update that arrives within 100 ms of photoSuccessTime is ignored entirely.
        if (System.currentTimeMillis() - photoSuccessTime < 100) {
            return;
        }
        Log.d("CopterClient", "camStatusChange========================" + copterClient.getCameraStatus());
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
        // Until the ball camera reports initialised, every status except recording is treated as
        // busy, so the camera controls stay disabled. An ongoing recording is still shown.
        if (!copterClient.isBallcamInitialed() && status != CopterClient.CameraStatus.recording) {
            status = CopterClient.CameraStatus.busy;
        }
        switch (status) {
            case standby:
                // When recording ends, photoAck is sent at once, but photo mode is restored only 2
                // s later. The null check keeps at most one pending timer.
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
                                // The timer cancels itself after its single run so its thread
                                // ends. Resetting it to null lets the next recording-to-standby
                                // change schedule a new one.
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

    /**
     * UI calls listed here are suppressed when CURRENT_VERSION is 5. The list is only used for
     * membership, so the repeated names have no effect.
     */
    private void initMessageFilter() {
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
     * Builds "javascript:method(arg)". For example, ("setHdop", "1", true) gives
     * "javascript:setHdop(1)". With isNum false, the arg is quoted: double quotes if it contains a
     * single quote, single quotes otherwise. Returns null for filtered methods on version 5.
     */
    protected String getMessage(String method, String arg, boolean isNum) {
        // builder is static and shared by all instances, so it is only written and read while
        // holding the lock.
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
        // Reached only when building threw. It returns whatever had been appended so far.
        return builder.toString();
    }

    /**
     * Only versions 1 and 0 act here, and only while the guide is showing. Other versions do
     * nothing.
     */
    private void stopTeaching() {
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

    private static UserClass.TUDPDataEh dataEh = new UserClass.TUDPDataEh();
    @Override
    public void sysStatus(float voltage, int battery_remaining,long sensors_health) {
        // 255 means the STATUS packet carries no percentage, so the value is estimated from the
        // voltage.
        if (battery_remaining != 255) {// 如果STATUS包含百分比，直接使用此百分比
            bp = battery_remaining;
        } else {// 如果没有，就根据电压计算
            bp = copterUtil.getBatteryPercent(voltage);// 获取电池百分比
        }
        // Version 2 and the unset value -1 never get voice reports. The timestamp is updated even
        // when nothing is spoken, so there is at most one attempt per 30 s while armed.
        if (CURRENT_VERSION != 2 && CURRENT_VERSION != -1) {
            if (CopterClient.isArmed() && (System.currentTimeMillis() - speakBatteryTime) > 30 * 1000) {// 已解锁，每隔30秒播报一次电池电量
                String str = "";
                if (!hasBmsError() && !isLowBattery) {// 非禁飞电压且非低电量 才播报
                    // At 30 % or more, the battery report is spoken (with altitude and distance in
                    // GPS mode). Below 30 %, the warning announces a return in GPS mode or a
                    // landing without GPS.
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
        // bp is a double, so 75 becomes "0.75".
        showbatteryEvent.setArgs(getMessage("showbattery", bp / 100 + "", true));
        EventBus.getDefault().post(showbatteryEvent);

        // The cast drops the fraction; for example, 99.7 is stored as 99.
        dataEh.Battery = (byte) bp;
        int SYS_COMMAND_BMS_OK = 0x10000000;
        // Bit 0x10000000 sets isLowBattery. The same bit drives the low-battery landing check
        // below.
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
        // All five bits 0x01, 0x02, 0x04, 0x08 and 0x20 must be set to count as healthy. For
        // example, 0x0f lacks 0x20, so only the GPS message is shown.
        int SYS_HEALTH_OK_Val = 0x002f;//关注sensors_health的1，2，4 ，8 ，0x20
        if ((sensors_health & SYS_HEALTH_OK_Val) == SYS_HEALTH_OK_Val) {
            isHealth = true;
        } else {
            isHealth = false;
            boolean gyro = (sensors_health & 1) == 1;
            boolean accel = (sensors_health & 2) == 2;
            boolean marg = (sensors_health & 4) == 4;
            boolean baro = (sensors_health & 8) == 8;
            // Unlike the other four flags, true here means the GPS bit is missing.
            boolean gps = (sensors_health & 0x20) != 0x20;
            String message = "";
            // Each missing sensor bit posts the same message, so several failures post it several
            // times.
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
        // Bit 0x08000000 while flying in RTL mode. LowBatteryRtlTime is refreshed on every
        // matching packet, so CANCEL_LOITER is posted only after a gap of more than 1 s. With
        // packets every 500 ms, it is posted once per uninterrupted run.
        if (isFlying && ((sensors_health & SYS_COMMAND_BMS_) == SYS_COMMAND_BMS_) && CopterClient.mode == FlightMode.RTL) {// 飞机起飞并且状态为低电量
            if (System.currentTimeMillis() - LowBatteryRtlTime > 1000) {
                MessageEvent cancel_loiterEvent = new MessageEvent();
                cancel_loiterEvent.setEventType(EventType.CANCEL_LOITER);
                EventBus.getDefault().post(cancel_loiterEvent);
                // The latched flag makes this shutdown sequence (voice, exit VR, stop follow-me
                // and smart modes, clear plans) run once while it stays true.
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
        // landSay latches, so the loiter cancel and stopTeaching happen once while it stays true.
        if (isFlying && ((sensors_health & SYS_COMMAND_BMS_OK_) == SYS_COMMAND_BMS_OK_) && CopterClient.mode == FlightMode.LAND && !landSay) {// 飞机起飞并且状态为低电量
            MessageEvent cancel_loiter_Event = new MessageEvent();
            cancel_loiter_Event.setEventType(EventType.CANCEL_LOITER);
            EventBus.getDefault().post(cancel_loiter_Event);
            landSay = true;
            stopTeaching();
        }

        // Firmware values above 12290 report a GPS quality bit (0x100). Takeoff then needs that
        // bit plus at least 12 satellites. Older firmware never sets canTakeoff and uses only the
        // satellite count for display.
        boolean support = isSupportHDOP(firmwareVersionValue);
        if (support) {// 支持 hdop gps_status 部分
            if ((sensors_health & 0x100) == 0x100 && CopterClient.satellites >= 12) {// 正常
                canTakeoff = true;// 普通解锁飞行
                // showSearched and showSearching each clear the other's flag, so each prompt is
                // posted once per change rather than on every packet. Nothing is posted while
                // armed.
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

        // autoRTL runs only for firmware values of 12288 or more.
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
        // From firmware value 12552, the GPS appraisement must also be at least 3.
        if (isSupportGpsAppraisement())
            return CopterClient.gps_appraisement >= 3 && canTakeoff;
        return canTakeoff;
    }

    private void showSearching() {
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
        Float currentVersion = copterClient.getCachedCopterParam(CopterParams.FIRMWARE_VERSION);
        // Null until the firmware parameter is cached, which counts as unsupported.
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

    /**
     * Setting all three flags stops sysStatus and Ghost1Hdop from posting search prompts again.
     * The hide is sent 200 ms later from a new thread.
     */
    protected void hideSearchingDelay() {//延迟200毫秒隐藏搜索框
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
        // Used when the firmware lacks the quality bit: 6 or more satellites counts as a good
        // signal.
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
        event.setArgs(getMessage("lock_connect", message, false));
        EventBus.getDefault().post(event);
    }

    /**
     * 已解锁时显示消息并语音播报
     */
    protected void showCopterMessageSay(String message) {
        // When the copter is not armed, nothing is shown and nothing is spoken.
        if (CopterClient.isArmed()) {
            showCopterMessage(message);
            VoiceUtil.getInstance().speak(message);
        }
    }

    /**
     * 比较版本号，version2不低于version1时返回true
     */
    private boolean compareVersion(String version1, String version2) {
        // Both strings need a dot. Dots are removed and the rest is compared as integers; for
        // example, "1.2.3" against "1.2.4" compares 123 with 124 and returns true. Blank, dotless,
        // non-digit or overflowing input returns false.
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
        return 12545 <= version;
    }

    /*
     * 是否支持hdop
     */
    protected boolean isSupportHDOP(float version) {
        return 12290 < version;
    }

    public boolean isNumeric(String str) {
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
        this.satellite = satellite;
        MessageEvent showsatelliteEvent = new MessageEvent();
        showsatelliteEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
        showsatelliteEvent.setArgs(getMessage("showsatellite", satellite + "", true));
        EventBus.getDefault().post(showsatelliteEvent);

        // Updated in place once created, so anything holding this reference sees later positions.
        if (CopterLatLng == null) {
            CopterLatLng = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
        } else {
            CopterLatLng.latitude = CopterClient.CopterLat;
            CopterLatLng.longitude = CopterClient.CopterLng;
        }
        if (CURRENT_VERSION == 3) {
        } else {
            // A fix with a zero coordinate or fewer than 6 satellites is not sent to the map.
            // Otherwise the map position is refreshed at most once per second.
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
            if (currentAerialMode != null && (currentAerialMode == SmartAerialMode.SPR_mode || currentAerialMode == SmartAerialMode.SPL_mode)) {
                // The SPR and SPL modes are stopped once the copter is 200 m or more from the
                // mode's point.
                if (copterUtil.CalcDistance(currentAerialMode.getLatLng(), new LatLng(CopterClient.CopterLat, CopterClient.CopterLng)) >= 200) {
                    smartStop(false, "gpsStatus");
                }
            }
            dataEh.Latitude = (float) CopterClient.CopterLat;
            dataEh.Longitude = (float) CopterClient.CopterLng;
            dataEh.Satellite = (byte) satellite;
            // A negative flight_distance means none was reported. Distance is then taken from the
            // takeoff point minus a 12 m correction; for example, 50 m is shown as 38. Results
            // outside 0 to 9999 are dropped.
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
        // Mileage is accumulated only while armed, not taking off and not landing, with 6 or more
        // satellites.
        if (satellite >= 6 && CopterClient.isArmed() && !copterClient.isTakingOff && CopterClient.mode != FlightMode.LAND) {// 记载飞行里程，根据当前位置不停计算
            if (CopterLatLng != null) {
                // gpsNum 0 skips the first fix, 1 seeds prevLatLng, and from 2 on every step is
                // added. Steps of 0 m or of 100 m and more are not added but still move the start
                // point.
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
        MessageEvent getlnglatEvent = new MessageEvent();
        getlnglatEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
        getlnglatEvent.setArgs(getMessage("getlnglat", latLng.longitude + "," + latLng.latitude, true));
        EventBus.getDefault().post(getlnglatEvent);
        // No-fly zones are written only after the map layer has finished loading.
        if (mapLayerComplete) {
            writeNotFlyZone();
        }
    }

    protected void showdistance(int distance) {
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
}
