package com.app.ehang.copter.activitys.ghost.base;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.LocationListener;

import com.app.ehang.copter.R;
import com.app.ehang.copter.action.BluetoothAction;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.AvatarActivity;
import com.app.ehang.copter.activitys.ghost.StandardActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.CopterData;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.AvatarThread;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.MapUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.UserFlightDataUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.CopterParams;
import com.elralio.gcs_amap.comms.DataReceiveEvent;
import com.elralio.gcs_amap.comms.FlightMode;
import com.elralio.gcs_amap.comms.OnSdkCallback;
import com.elralio.gcs_amap.comms.OnTakeOffFinish;

import de.greenrobot.event.EventBus;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class GhostBaseActivity extends BaseActivity implements BluetoothAction,
        DataReceiveEvent, SensorEventListener, GpsStatus.Listener,
        LocationListener, CopterClient.OnRequestErrorListener {

    /**
     * Passed to the no-fly-zone check in takeOff.
     */
    public static boolean canTakeoff;
    public static LatLng phoneLocation; // 手机定位

    public enum OperateType{
        unlock, takeoff, newTakeoff, unLockandTakeoff,other
    }


    /**
     * 设置飞行器参数
     */
    public static CopterSetting copterSetting = null;
    public static int CURRENT_VERSION = -1;

    /**
     * 飞行状态
     */
    public static boolean isFlying = false;
    public static SmartAerialMode currentAerialMode = null; // 当前智能航拍模式
    static boolean reciprocalFlag = false;
    static int countTime = 0; //计时
    protected static boolean isTakeoffFinish = true; // 判断是否已经完成起飞，避免在起飞中出现
    protected static boolean isInterruptEasyShoot = false;// 中断一键拍摄到中间的三秒,马上悬停
    // 智能航拍中的目标高度
    protected static float targetAlt = 0;
    protected static boolean isFlyingPlan = false;
    /**
     * 飞行器固件版本
     */
    public static String firmwareVersion = null;//飞行器固件版本字符串
    public static float firmwareVersionValue = 0;// 飞行器固件版本数值，用于比较
    public static boolean bFollowMe = false;// 是否处于跟随模式
    public static boolean isInterruptFollowMe = false;// 异常状态中断跟随
    public static boolean isInterruptFollowMeAndTip = false;// 异常状态中断跟随并且需要语音提醒
    protected static boolean processingFlag = false;

    /**
     * 提示信息
     */
    public static boolean isShowGuide = true;

    public static LatLng takeoffLatLng;// 记录起飞的点

    protected CopterData data = CopterData.getInstance();

    /**
     * 上锁
     */
    @Override
    public void lock() {
        // Modes are cleaned and the urgent-loiter flag cleared before disarming. When
        // disconnected, nothing happens.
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

    private static ReentrantLock lock = new ReentrantLock();

    /**
     * 起飞
     */
    @Override
    public void takeOff() {
        // The no-fly check answers through a callback. A null result, or any zone value not listed
        // below, does nothing at all: no takeoff and no voice prompt. The in_but_allow cases are
        // still refused here.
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
     * Takeoff is gated on GPS quality. If the firmware string is blank or its value is below
     * 12288, more than 5 satellites are enough. Newer firmware uses the HDOP check when
     * isSupportHDOP allows it, and otherwise needs more than 11 satellites. If the copter is not
     * connected, nothing happens and nothing is spoken.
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
    /**
     * Speaks the GPS warning and flags bad HDOP to the UI with "1".
     */
    private void can_not_takeOff(){
        VoiceUtil.getInstance().speak(getString(R.string.can_not_takeoff_gps_is_not_enough));
        MessageEvent event = new MessageEvent();
        event.setEventType(EventType.SEND_MESSAGE_TO_UI);
        event.setArgs(getMessage("show_hdop_bad","1",true));
        EventBus.getDefault().post(event);
    }
    private boolean isIndoor() {
        return (copterSetting != null && copterSetting.getManualMode() == CopterSetting.ManualMode.Indoor);
    }
    /**
     * 进入起飞之前的倒计时
     */
    protected void takeOffProcessing() {
        // reciprocalFlag stops a second countdown thread from starting while one is running. With
        // about 1.1 s per tick, "3" is spoken at 0 s, "2" at 1.1 s and "1" at 2.2 s, and then the
        // takeoff command is sent.
        if (!reciprocalFlag) { //启动起飞倒计时
            countTime = 3;
            reciprocalFlag = true;
            new Thread(new Runnable() { //启动语音倒计时
                @Override
                public void run() {
                    // Clearing reciprocalFlag from outside ends the countdown at the next tick.
                    // takeoffSuccess also clears it.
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
                        // The flag is cleared in the same tick as the takeoff command, so the loop
                        // exits after one more sleep and takeoff is sent only once.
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
                            // isFlying is set as soon as the command is sent, before any success
                            // or failure callback.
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
            // Posted on the calling thread right after the countdown thread starts, so the UI
            // shows the countdown while the first number is spoken.
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("countdown", "", true)));
        }
    }


    protected void takeoffSuccess() {
        hideSearchingDelay();
        if (this instanceof StandardActivity) {
            MessageEvent event = new MessageEvent();
            event.setEventType(EventType.SEND_MESSAGE_TO_UI);
            event.setArgs(getMessage("showFlyLeft", "", true));
            EventBus.getDefault().post(event);
        }
        // The takeoff point is the copter position at the moment of the success callback. It is
        // also stored as JSON in preferences below.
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
        // Only version 4 treats takeoff as finished here. Other versions wait for the
        // takeoffFinish callback.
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

        copterClient.returnToPerson(0.0,0.0);

    }

    /**
     * 起飞失败时的友好性提示
     */
    private void takeoffFailed() {
        // With the guide on, the takeoff button returns and a failure tip follows after 2 s.
        // Otherwise only the takeoff flags are reset.
        VoiceUtil.getInstance().speak(getString(R.string.speak_takeoff_failure));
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

    boolean isShowLock = false;

    /**
     * 起飞完成
     */
    protected void takeoffFinish() {
        // Marks takeoff done right away. The success tip appears only on version 1, 3 s later and
        // off the callback thread.
        isTakeoffFinish = true;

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
     * Subtracted from return_flight_time in showRtlTime.
     */
    float kTestValue = 20;
    /**
     * Default land threshold, 5%, used when the copter parameter is missing or below 5.
     */
    float kBatteryPercentOfLandOutdoor = 0.05f;
    /**
     * Land threshold, 15%, used when the GPS mode has not been changed.
     */
    float kBatteryPercentOfLandIndoor = 0.15f;


    /**
     * 返航
     */
    @Override
    public void RTL() {
        // RTL is refused while taking off, and a message is shown. When disconnected and not
        // taking off, nothing happens.
        if (copterClient.isCopterConnected() && !copterClient.isTakingOff) {
            isTakeoffFinish = true;
            if (bFollowMe) {//特殊处理，中断跟随
                isInterruptFollowMe = true;
            }
            // On version 5 any smart aerial mode except set_Yaw is stopped before returning.
            if(CURRENT_VERSION  == 5 && (currentAerialMode != SmartAerialMode.set_Yaw)){
                smartStop(true,"rtl");
            }
            closeFollowMe();
            // The second setMode argument is false only inside AvatarActivity.
            copterClient.setMode(FlightMode.RTL, !(this instanceof AvatarActivity));
            // During a low-battery landing the plan is not cleared and no RTL prompt is spoken.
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
        if (copterClient.isCopterConnected()) {
            isTakeoffFinish = true;
            isInterruptFollowMeAndTip = false;
            closeFollowMe();
            smartStop(true,"loiter");
            copterClient.setMode(FlightMode.LOITER, !(this instanceof AvatarActivity));
            if (isFlying) {
                // Throttle output is centred only when flying.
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
        boolean flag = false;
        logger.writeLog("copterClient.isTakingOff =====" + copterClient.isTakingOff);
        // Returns true, and announces why, only while taking off at 8 or below; above that,
        // hovering is allowed.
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
            // Unlike Loiter, the second argument is false only when in AvatarActivity with
            // processingFlag set.
            copterClient.setMode(FlightMode.LOITER, !(this instanceof AvatarActivity && processingFlag));
        }
    }

    /**
     * 环绕：倒计时三秒后进入环绕模式
     */
    public void setCircle() {
        // After the countdown and a 3 s wait, the orbit message and closeCountdown always run.
        // Orbit mode, and video if the camera is on standby, start only if isInterruptEasyShoot is
        // still false.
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
            if(CURRENT_VERSION  == 5 && (currentAerialMode != SmartAerialMode.set_Yaw)){
                smartStop(true,"land");
            }
            copterClient.setMode(FlightMode.LAND, !(this instanceof AvatarActivity && processingFlag));
            EventBus.getDefault().post(new MessageEvent(EventType.CLEAN_MULTI_PLAN_TO_GO));
            VoiceUtil.getInstance().speak(getString(R.string.speak_land_standard_text));
        }
    }

    protected void setAuto() {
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

    Timer taskCompletedTimer = null;

    /**
     * FlyTo
     */
    @Override
    public void flyTo(LatLng latLng) {
        // Nothing is sent while a low-battery land or RTL is active, while disconnected, or for a
        // null target.
        if (!copterClient.isLowBatteryLand() && !copterClient.isLowBatteryRTL() && copterClient.isCopterConnected() && latLng!=null) {
            closeFollowMe();
            // The map coordinate is converted with OrgLatLng before it is sent to the copter.
            LatLng myLatlng = MapUtil.getInstance().OrgLatLng(latLng);
            // With no target altitude set, no FlyTo is sent and no arrival poll starts.
            if (targetAlt > 0) {
                isInterruptFollowMeAndTip = false;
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
                stopFlyToTask();
                taskCompletedTimer = new Timer();
                // Polls every second, starting after 2 s, until isTaskCompleted is true. Arrival
                // is announced only in GUIDED mode, outside follow mode and after takeoff
                // finished. The timer cancels itself on completion either way.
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
        // battery_remaining is a percentage scaled to 0..1 and capped at 1.
        totalFlyTime = 0.01f * CopterClient.battery_remaining; //可飞
        if (totalFlyTime >= 1.f) {
            totalFlyTime = 1;
        }
        // Worked example: battery_remaining 80 gives totalFlyTime 0.8. With return_flight_time 120
        // and remaining_flight_time 600, (120 - 20) / 600 * 0.8 ≈ 0.133, which is raised to the
        // 0.15 floor.
        elralioRtlValue = ((CopterClient.return_flight_time - kTestValue) / (CopterClient.remaining_flight_time)) * totalFlyTime;
        if (elralioRtlValue < 0.15) {
            elralioRtlValue = 0.15f;  // 15%
        }

        float elralioLandValue = kBatteryPercentOfLandOutdoor;// 5%
        // The copter's FS_BATT_PERCENT replaces the 5% default only when cached and at least 5,
        // for example 10 becomes 0.10.
        Float copterLandValue = copterClient.getCachedCopterParam(CopterParams.FS_BATT_PERCENT);
        if (copterLandValue != null && copterLandValue >= 5) {
            elralioLandValue = copterLandValue / (float) 100;
        }
        // If the GPS mode has not been changed, the indoor 15% land threshold applies and
        // overrides the value above.
        if (!copterClient.isAlreadyChangeGpsMode()) {
            elralioLandValue = kBatteryPercentOfLandIndoor;
        }
        // Only these versions show the return and land thresholds; other versions compute them but
        // post nothing.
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
    float totalFlyTime ;// 总剩余电量
    float elralioRtlValue;// 百分比%表示
    Timer skipTeachTip12Timer = null;
}
