package com.app.ehang.copter.activitys.ghost.base;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.view.KeyEvent;

import com.app.ehang.copter.R;
import com.app.ehang.copter.action.BluetoothAction;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.StandardActivity;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.event.Command;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.CalculateDistance;
import com.app.ehang.copter.utils.CommonUtils;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.DataReceiveEvent;
import com.elralio.gcs_amap.comms.FlightMode;
import com.elralio.gcs_amap.comms.OnSendResultListener;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;
import java.util.Timer;

/**
 * Base for the ghost screens. It maps copter error text and battery failsafe codes to prompts, and
 * uses the volume keys as camera shortcuts.
 */
public class GhostBaseActivity extends BaseActivity implements BluetoothAction, DataReceiveEvent, SensorEventListener, GpsStatus.Listener, LocationListener, CopterClient.OnRequestErrorListener {


    /**
     * These statics are shared by every activity that extends this class and outlive any single
     * instance.
     */
    protected static ElralioMode currentElralioMode = null;
    public static int CURRENT_VERSION = -1;
    protected boolean isAltHoldSelected = false;
    public static boolean canTakeoff;
    public static LatLng phoneLocation;
    public static boolean youcansetexceptmap = false;
    protected static boolean isTakeoffFinish = true;
    /**
     * While this timer exists, the volume keys do not trigger the camera.
     */
    static Timer delayShowMode = null;
    protected static boolean isBeInCamBallSetting = false;
    public static boolean bFollowMe = false;
    public static boolean isInterruptFollowMe = false;
    boolean isDown;

    @Override
    public void onError(String info) {
        // Nothing is shown while taking off or armed. Matches are tried in order and only the
        // first hit is used, so a text containing two phrases reports the earlier branch.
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
                // Bad Velocity is reported only when takeoff is allowed, altitude hold is not
                // selected and the copter is disarmed.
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
                // Volume keys first check the SD card whenever the gimbal reports a version and
                // its firmware is newer than 199. This check runs whether or not the camera branch
                // below runs.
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
            // Capture needs an initialised ball camera, or a recording already in progress so that
            // it can be stopped.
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
                        // A photo is taken only from standby. While recording, volume-up does
                        // nothing.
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

                // Returning true consumes the key, so the system volume does not change while it
                // is used for the camera. Volume-up during recording and mute are consumed without
                // any action.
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
                    // Returning here leaves isDown unchanged. Once set, it stays true until a
                    // key-up arrives while neither delay timer nor camera-ball setting is active.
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
        // Mute and both volume keys are always consumed on release, even when youcansetexceptmap
        // is false.
        return true;
    }


    protected void elralioSetRtlPause(PushBtnType pushBtnType) {
        String arg = getMessage("elralioSetRtlPause", pushBtnType.getValue(), true);
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, arg));
    }

    /**
     * Several constants share the string "0" or "1", so the value alone cannot tell which constant
     * was sent.
     */
    public enum PushBtnType {
        bms_normal("0"),
        bms_error("1"),
        battery_low("1"),
        battery_normal("0"),
        rtl_vertical("1"),
        rtl_vertical_done("0"),
        set_rtl_pause("1"),
        set_rtl_pause_done("0");

        private String value;

        PushBtnType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Enum constants are single shared instances, so setValue changes the value for every user
         * of that constant for the rest of the process.
         */
        public PushBtnType setValue(String value) {
            this.value = value;
            return this;
        }
    }

    /**
     * There are nine counters, all zero at construction. Only index 3 is read in this class.
     */
    int[] bmsCount = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Handles failsafe types 0 to 8. Any other value still runs the stop steps above the switch
     * but shows no text.
     */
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

        // Once armed, VR mode, target points, follow-me, smart actions and the multi-plan are
        // cleared before any message, so every failsafe type stops these even if no text matches.
        if (CopterClient.isArmed()) {
            isTakeoffFinish = true;
            EventBus.getDefault().post(new MessageEvent(EventType.EXIT_VR_MODE));//退出vr模式
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setNoPoint", "1", true)));
            if (bFollowMe) {
                // The interrupt flag is set before closeFollowMe runs.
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
                    // Only version 0 marks the channel as set on low voltage.
                    case 0:
                        StandardActivity.isSetChannel = true;
                        break;
                }

                // Once the GPS mode change has happened, the text depends on the current flight
                // mode. In any mode other than RTL or LAND, no text is spoken.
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
            // Types 1 and 2 do not check whether the copter is armed, unlike types 3 to 8.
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
                // Failsafe type 5 uses the low-voltage texts only when counter 3 is positive.
                // Otherwise it uses the cell-voltage-delta texts.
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
            // Types 6 and 8 share the temperature-too-high texts.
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
        // The shake is given only when the copter is armed and already in LAND after the message.
        if (isVRModeVersion() && CopterClient.isArmed() && CopterClient.mode == FlightMode.LAND) {
            VRmodeShake();
        }

    }

    /**
     * Only values 0 and 1 are forwarded to the UI. Other values are ignored.
     */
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
                // Type 0 needs a phone position fix. Without one, a test message is posted and
                // nothing is sent.
                if (phoneLocation == null) {
                    MessageEvent event = new MessageEvent(EventType.TEST_MESSAGE, "手机定位未成功.");
                    EventBus.getDefault().post(event);
                    return;
                }
                // The circle record is sent only when armed. The same is true of the climb in case
                // 1.
                if (CopterClient.isArmed()) {
                    LatLng copterLatLng = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
                    double distance = CalculateDistance.GetShortDistance(phoneLocation, copterLatLng);
                    // The distance is truncated to a whole number, and the phone position is
                    // narrowed to float, which keeps only about seven significant digits.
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

                    // The target altitude climbs by 20000 × tan(30°) ≈ 20000 × 0.577 ≈ 11547 above
                    // the current alt, so the path rises at 30 degrees over a 20000 run.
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
        // Cancelling is sent only when armed.
        if (CopterClient.isArmed()) {
            copterClient.cancelOneKeySelfRecord();
        }
    }

    protected void elralioCancelAvatar(String value) {
        MessageEvent event = new MessageEvent(EventType.SEND_MESSAGE_TO_UI);
        event.setArgs(getMessage("elralioCancelAvatar", value, true));
        EventBus.getDefault().post(event);
    }

    /**
     * This stays set until overwritten. It is shared by all subclasses.
     */
    protected static Command want2TakeoffOrUnlock = null;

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
        // The command is stored before the prompt is posted, so it is already in place when the
        // prompt is handled.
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
}
