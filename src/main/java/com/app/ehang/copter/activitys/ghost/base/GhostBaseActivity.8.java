package com.app.ehang.copter.activitys.ghost.base;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.util.Log;

import com.app.ehang.copter.R;
import com.app.ehang.copter.action.BluetoothAction;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.AvatarActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.CompassBean;
import com.app.ehang.copter.bean.CopterData;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.bean.Parameter;
import com.app.ehang.copter.bean.SensorOffsetBean;
import com.app.ehang.copter.dialog.Draw8TipsDialog;
import com.app.ehang.copter.event.Command;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.AvatarThread;
import com.app.ehang.copter.utils.CommonUtils;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.UserFlightDataUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.DataReceiveEvent;
import com.elralio.gcs_amap.comms.FlightMode;
import com.elralio.gcs_amap.comms.OnSdkCallback;
import com.elralio.gcs_amap.comms.ballcam.BallCamParamTransfer;

import de.greenrobot.event.EventBus;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.EnumUtils;

/**
 * Shared base for the ghost screens. It arms or arms-and-takes-off, parses web commands, handles
 * parameter and compass data from the copter, and shows the figure-8 calibration dialog. Most
 * state is static, so it is shared by every subclass instance.
 */
public class GhostBaseActivity extends BaseActivity implements BluetoothAction, DataReceiveEvent, SensorEventListener,
        GpsStatus.Listener, LocationListener, CopterClient.OnRequestErrorListener {

    protected static long ArmTime;

    public static boolean canTakeoff;
    public static List<CompassBean> compassList = new ArrayList<CompassBean>();
    private static CompassBean lastCompassValue = null;

    /**
     * Stays -1 until it is assigned. The calibration dialog and the takeoff path branch on 0, 1
     * and 4.
     */
    public static int CURRENT_VERSION = -1;
    protected static boolean isForceNormalMode;
    protected static boolean isArming;
    public static boolean readPID = true;
    
    public static Map<String ,Float> readPidMap = null;

    public static boolean readVersionFlag = true;

    /**
     * Default timeout value. Every successful or cleared read restores it to 10.
     */
    static int readTimeOut = 10;

    public static boolean readBlVersionFlag = true;
    public static int readBlTimeOut = 10;

    public static boolean isLowBattery = false;

    public static String firmwareVersion = null;

    public static float firmwareVersionValue = 0.0f, blVersionValue = 0.0f;

    protected CopterData data = CopterData.getInstance();

    public enum OperateType {
        unlock,
        takeoff,
        newTakeoff,
        unLockandTakeoff,
        other
    }

    /**
     * Arms the copter without taking off. It does nothing when disconnected.
     */
    private void startUnlock() {
        logger.writeLog("unlock start");

        if (copterClient.isCopterConnected()) {
            // Either the static low-battery flag or the live check blocks arming. The takeoff
            // button is restored after 500 ms.
            if (isLowBattery || isLowBattery()) {
                String message = getString(R.string.low_battery_unable_to_fly_text);
                VoiceUtil.getInstance().speak(message);
                showCopterMessage(message);
                showTakeoffBtnDelay(500);
                return;
            }

            data.cleanData();
            ArmTime = System.currentTimeMillis();
            // With fewer than 6 satellites, takeoffLatLng keeps whatever static value it already
            // had. That value is then cached on a successful arm.
            if (CopterClient.satellites >= 6) {
            takeoffLatLng = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
            showTakeoffLocation(takeoffLatLng);
            }
            AvatarThread.isUrgentLoiter = false;
            // Stays true from the arm request until either callback reports. Both callbacks clear
            // it.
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

    public static LatLng takeoffLatLng;
    public static LatLng phoneLocation;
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
                        // A null result, or any value not listed here, does nothing, so the copter
                        // is neither armed nor blocked.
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

            // Same satellite rule as startUnlock. Below 6, the previous takeoffLatLng is kept.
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

                    // When CURRENT_VERSION is 4, no NORMAL mode message is posted and
                    // takeOffProcessing runs instead of takeOff.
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

        // Only an exact "method?query" split uses the text before '?'. With a second '?', the part
        // count exceeds 2, so the whole string, '?' included, is looked up as the enum name and
        // yields null. A trailing '?' ("flyto?") splits to one part and also yields null.
        if (queryParams != null && queryParams.length == 2) {
            commandMethod = queryParams[0];
        }
        // EnumUtils.getEnum returns null for a name that is not a Command constant, so unknown
        // commands come back as null rather than throwing.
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
                    if (queryParams != null && queryParams.length == 2) {
                        Map<String, String> paraMap = StringUtil.URLRequest(queryParams[1]);
                        if (paraMap.get("lat") != null && paraMap.get("lng") != null) {
                            // A lat or lng that is not a decimal number makes BigDecimal throw
                            // NumberFormatException out of getCommand. If either key is absent,
                            // the point is left unset.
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
            // A null transfer or callback skips the write silently.
            if (ballCamParamTransfer != null && callback != null) {
                copterClient.writeBallcamParam(ballCamParamTransfer, callback);
            }
        }
    }

    /**
     * Nothing is written when the copter is disconnected or the callback is null. allOff turns all
     * three LEDs off, headLed turns on the GPS and head LEDs only, and allOn turns all three on.
     */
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

    /**
     * Start writes AUTO_VEDIO 1 and Stop writes 0. As with the lights, a null callback means no
     * write.
     */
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

    Timer showDraw8DialogTimer = null;

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d("GhostBaseActivity", "onAccuracyChanged: "+sensor +" accuracy:"+accuracy);
        // While armed, any open figure-8 dialog is closed and no new one is scheduled.
        if(CopterClient.isArmed()){
            if (draw8TipsDialog != null && draw8TipsDialog.isShowing()) {
                draw8TipsDialog.dismiss();
                draw8TipsDialog = null;
            }

        }else{
            if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                // Android reports SENSOR_STATUS_ACCURACY_HIGH as 3, so this branch means
                // magnetometer accuracy is below high. Only one pending timer exists at a time. It
                // is a daemon, so it does not hold the process alive.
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
                                        // Re-checked after the 2 s delay: the copter must still be
                                        // disarmed, no dialog may already be shown, and
                                        // CURRENT_VERSION must be 0, 1 or 4.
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
                    // Accuracy recovered while the dialog was up: this counts as a finished
                    // calibration, with a vibration and a spoken confirmation. The one-shot timer
                    // has already fired, so it is only cleared.
                    if (draw8TipsDialog != null && draw8TipsDialog.isShowing()) {
                        System.out.println("进来4");
                        draw8TipsDialog.dismiss();
                        draw8TipsDialog = null;
                        shake(500);
                        VoiceUtil.getInstance().speak(getString(R.string.compass_calibration_is_succeed_text));
                        showDraw8DialogTimer = null;
                    }else{
                        System.out.println("进来5");
                        // Accuracy recovered before the 2 s delay ran out, so the pending dialog
                        // is cancelled.
                        if(showDraw8DialogTimer != null){
                            showDraw8DialogTimer.cancel();
                            showDraw8DialogTimer = null;
                        }
                    }
                }
            }
        }
    }

    Draw8TipsDialog draw8TipsDialog;

    private boolean alreadyUploadData = false;
    private boolean alreadyGetLowBatteryRTL = false;

    @Override
    public void getParamValue(String paramid, float paramValue) {
        if (StringUtil.equals(paramid, "FIRMWARE_VERSION")) {
            firmwareVersion = copterUtil.getFirmwareVersion(paramValue);
            // alreadyUploadData is per activity instance, so the upload and parameter fetch run
            // once per instance even if the version is reported again.
            if (!alreadyUploadData){
                alreadyUploadData = true;
                CommonUtils.uploadUserInfo(0,firmwareVersion);
                // intValue truncates toward zero, for example 12544.9 becomes 12544.
                CommonUtils.getNeedWriteToCopterParam(new Float(paramValue).intValue());
            }
            MessageEvent start_activity_event = new MessageEvent();
            start_activity_event.setEventType(EventType.START_ACTIVITY);
            EventBus.getDefault().post(start_activity_event);
            readVersionFlag = false;
            firmwareVersionValue = paramValue;
            // Resetting to 10 restores the full timeout for the next read cycle.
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
            // Setting this ends the polling loop started by requestLowBatteryRTLSetting.
            alreadyGetLowBatteryRTL = true;
            // Only when the firmware value exceeds 12544 is an FS_POWER_RTL of 1 rewritten to 3.
            // Other values are left as read.
            if (paramValue == 1 && firmwareVersionValue > 12544 ) {
                copterClient.setParamA("FS_POWER_RTL", 3.0f);
            }
        } else {

            Parameter param = new Parameter(Parameter.Type.PARAMETER, paramid, paramValue);
            EventBus.getDefault().post(new MessageEvent(EventType.GET_PARAMETER, param));
        }
    }

    /**
     * Requests FS_POWER_RTL every 500 ms on a background thread until a reply arrives through
     * getParamValue.
     */
    private void requestLowBatteryRTLSetting() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An interrupt is only printed. The loop keeps polling until the flag is set.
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

    /**
     * Returns all version state to "unknown", so both versions are read again and the cached
     * preference is cleared.
     */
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

    long pairedTime = 0L;
    
    @Override
    public void paired() {

        EventBus.getDefault().post(new MessageEvent(EventType.PAIR_SUCCESS));
        // A new pairing forces the PID values to be read again.
        readPID = true;
        readPidMap = null;
        // Spoken confirmation is throttled to once per 8000 ms. pairedTime starts at 0, so the
        // first pairing always speaks. A repeat 5 s later is silent, and one 9 s later speaks
        // again.
        if (System.currentTimeMillis() - pairedTime > 8000) {
            VoiceUtil.getInstance().speak(getString(R.string.speak_binding_successfullg));
            pairedTime = System.currentTimeMillis();
        }
    }

    @Override
    public void getCompassData(short xacc, short yacc, short zacc, short xmag, short ymag, short zmag) {

        CompassBean tmp = new CompassBean(xacc, yacc, zacc, xmag, ymag, zmag);
        Log.d("GhostBaseActivity", "getCompassData: 1=====");

        // Filters out compass jitter. A sample is kept only when some magnetometer axis moves by
        // more than 2 from the last kept sample. For example, a last xmag of 100 and a new xmag of
        // 102 (y and z unchanged) is dropped, while 103 is kept, appended to compassList and
        // posted. The first sample is always kept because lastCompassValue starts null.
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

}
