package com.app.ehang.copter.activitys.ghost.base;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.app.ehang.copter.R;
import com.app.ehang.copter.action.BluetoothAction;
import com.app.ehang.copter.activitys.NewHome.home.HomeActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.AvatarActivity;
import com.app.ehang.copter.bean.CompassBean;
import com.app.ehang.copter.bean.CopterData;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.bean.NotFlyZone;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.AvatarThread;
import com.app.ehang.copter.thread.FollowMeThread;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.SensorOffset;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.UserFlightDataUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.DataReceiveEvent;
import com.elralio.gcs_amap.comms.FlightMode;
import com.elralio.net.UserClass;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most state here is static, so it is shared by every activity built on this class.
 */
public class GhostBaseActivity extends BaseActivity implements BluetoothAction, DataReceiveEvent, SensorEventListener, GpsStatus.Listener, LocationListener, CopterClient.OnRequestErrorListener {

    public static boolean canTakeoff;

    //无人机当前设置
    public static CopterSetting copterSetting = null;

    public static boolean youcansetexceptmap = false;
    public static SmartAerialMode currentAerialMode = null;

    protected static boolean isTakeoffFinish = true;
    protected static float targetAlt = 0f;
    //是否进入自动跟随
    public static boolean bFollowMe = false;
    //是否因为控制打破自动跟随
    public static boolean isInterruptFollowMe = false;
    public static boolean isInterruptFollowMeAndTip = false;

    static Thread showTimeThread = null;
    static boolean showTimeFlag = true;
    private static boolean isWriteNotFlyCircle = false;
    protected static boolean processingFlag = false;

    private boolean lowBattery = false;
    private int flyAltitudeLimit = 0;
    List<LatLng> noflyZoomList = null;

    @Override
    public void follow() {

        // These guards run before the start/stop toggle, so they also block stopping an active
        // follow. For example, at or above flyAltitudeLimit the method returns with bFollowMe
        // unchanged.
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
            // 1500 is the centre of the usual 1000–2000 RC channel range, so all sticks read
            // neutral.
            CopterClient.ch1out = 1500;
            CopterClient.ch2out = 1500;
            CopterClient.ch3out = 1500;
            CopterClient.ch4out = 1500;

            isInterruptFollowMe = false;

            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setfollowed", "0", true)));
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showmode", "" + CopterClient.mode.getValue(), true)));

            VoiceUtil.getInstance().speak(getString(R.string.stop_follow_text));

            // Other versions keep the GS_mode that startFollow set.
            if (CURRENT_VERSION == 1) {
                currentAerialMode = null;
            }
        } else {
            // If the GPS provider is off, this only asks to open it and follow does not start.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (phoneLocation != null) {

                    // Requires throttle above 0 and a target altitude strictly above 5, so exactly
                    // 5 is refused.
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


        // Reset before bFollowMe is set true, so code that reads lastPhoneLocation never sees a
        // position from an earlier follow.
        FollowMeThread.lastPhoneLocation = new LatLng(0.0, 0.0);
        bFollowMe = true;

        AvatarThread.Sensor_queue.clear();

        logger.writeLog("开始了跟随");
        // Copter-minus-phone offset in degrees, fixed when follow starts. A copter at 30.0005 and
        // a phone at 30.0000 give Latoffset 0.0005. This needs phoneLocation to be non-null, which
        // follow() checks before calling.
        Latoffset = CopterClient.CopterLat - phoneLocation.latitude;
        Longoffset = CopterClient.CopterLng - phoneLocation.longitude;

        isInterruptFollowMeAndTip = false;

        // The second argument is false only when this is an AvatarActivity and processingFlag is
        // set.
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

    public static double Latoffset = 0, Longoffset = 0;

    protected static LocationManager locationManager;
    protected static Location location;


    protected void initGps() {
        // Runs only while the static manager is null. unRegisterLocationChangeListener nulls it so
        // the next call registers again.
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

            // This may be null when no GPS fix has been recorded yet.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            String bestProvider = locationManager.getBestProvider(criteria, true);

            // A minimum time of 1 ms and a distance of 0 ask for every fix the provider delivers.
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

        // The last known GPS fix can be null here.
        updateMapLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));

    }


    @Override
    public void onProviderDisabled(String provider) {

    }


    private static CompassBean lastCompassValue;

    public static List<CompassBean> compassList2 = new ArrayList<>();

    public static int CURRENT_VERSION = -1;
    //发送给服务器的东西
    private static UserClass.TUDPDataEh dataEh = new UserClass.TUDPDataEh();


    Timer sendUDPTimer = null;

    private void initSendUDPTimer() {
        // The old timer is cancelled first so only one upload timer runs. The first tick is
        // immediate, then one every 1000 ms.
        destroySendUDPTimer();
        sendUDPTimer = new Timer("发送udpTimer");
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Throwable is caught because an uncaught exception would kill the Timer thread
                // and cancel all its later runs.
                try {
                    if (CopterClient.isArmed()) {
                        // The upload needs login and at least 9 satellites. The local cache below
                        // is written on every armed tick regardless.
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
        // The offset is seeded once, from the first non-null fix.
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
        // Only one counter thread is started while the static reference is set. Each loop adds one
        // second of flight time while armed.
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
                                // The time is shown as mm:ss with zero padding. 125 s gives
                                // "02:05", and minutes are not capped, so 6000 s gives "100:00".
                                showTimeEvent.setArgs(getMessage("showTime", (minute < 10 ? "0" + minute : minute) + ":" + (second < 10 ? "0" + second : second), false));
                                EventBus.getDefault().post(showTimeEvent);
                                dataEh.FlySecond = data.getFly_time();
                            }
                            // This is called every loop, armed or not.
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
        // Nothing interrupts the thread, so it stops at its next flag check, up to about a second
        // later.
        showTimeFlag = false;
        if (showTimeThread != null) {
            showTimeThread = null;
        }
    }

    //无人机当前飞行数据
    protected CopterData data = CopterData.getInstance();
    //飞行"数据积累"计时器,即计时"每飞1s,数据累积+1"的过程中,上次记录的时间戳
    protected long flyTimeInterval;
    //更新返航点位置的时间戳记录
    protected long sendCopterDataTime;
    //飞行界面检查手机电量的时间戳记录
    protected long phoneBatteryCheckTime;


    protected void processing() {
        //当前时间戳
        long currentTime = System.currentTimeMillis();

        if (copterSetting != null) {
            CopterSetting.GimbalPitch pitch = copterSetting.getGimbalPitch();
            if (null != pitch) {
                switch (pitch) {
                    case Glasses:
                        if (null != copterClient) {
                            // This is reapplied on every processing call while the gimbal pitch is
                            // Glasses.
                            CopterClient.ch7out = 0;
                        }
                        break;
                    default:
                        break;

                }
            }
        }

        // Runs at most once per second while armed. The home point goes to whichever of the
        // takeoff point or the last phone location is nearer the copter, and a tie goes to the
        // phone. With home at 80 and phone at 120, the takeoff point is posted.
        if (CopterClient.isArmed() && (currentTime - sendCopterDataTime) > 1000) {
            if (FollowMeThread.isAlreadyUseFollowMe != -1 && CopterClient.isArmed()) {
                copterLatlng = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
                if (takeoffLatLng != null && FollowMeThread.lastPhoneLocation != null) {
                    home2copterDistant = (int) CopterUtil.newInstance().CalcDistance(takeoffLatLng, copterLatlng);
                    phone2copterDistant = (int) CopterUtil.newInstance().CalcDistance(FollowMeThread.lastPhoneLocation, copterLatlng);
                    if (phone2copterDistant > home2copterDistant) {
                        EventBus.getDefault().post(new MessageEvent(EventType.UPDATE_TAKEOFF_LOCATION, takeoffLatLng));
                        // Each branch clears the other's flag, so the announcement repeats only
                        // when the chosen point switches sides. The takeoff side also needs 3 s
                        // since its last announcement.
                        if (!isSayRTLPoint2TakeOff && (System.currentTimeMillis() - isSayRTLPoint2TakeOffTime) > 3000) {
                            isSayRTLPoint2TakeOffTime = System.currentTimeMillis();
                            isSayRTLPoint2TakeOff = true;
                            VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.the_home_point_has_been_updated_text));
                            isSayRTLPoint2Phone = false;
                        }
                    } else {
                        EventBus.getDefault().post(new MessageEvent(EventType.UPDATE_TAKEOFF_LOCATION, FollowMeThread.lastPhoneLocation));
                        // This timestamp is refreshed every 3 s whether or not anything is spoken.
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
            // The timestamp advances even when the inner checks fail, so a skipped round still
            // waits another second.
            sendCopterDataTime = currentTime;
        }


        // Checked every 30 s while armed, at 20 % phone battery or below when not charging. The
        // prompt says land instead of return when GPS mode has not been switched or the copter is
        // already landing.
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

        // This fires once, because isInterruptFollowMe is cleared here. Versions other than 0, 1
        // and 5 only hear the voice prompt.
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
            // isWriteNotFlyCircle is static and only ever set true in this class, so the zone
            // lookup runs at most once per process. phoneLatLng may be null when only canTakeoff
            // allowed entry.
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
                                // Zones are drawn only while noflyZoomList exists. Each position
                                // is added once, judged by LatLng.contains.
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
        // This speaks only once the GPS mode has been switched.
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

    /**
     * Shown only while disarmed, so a delayed call after arming does nothing.
     */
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
                    // Runs on its own thread. If the sleep is interrupted, the button is still
                    // offered at once.
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                showTakeoffBtn();
            }
        }).start();
    }

    //手机当前位置
    public static LatLng phoneLocation;
    //无人机起飞位置
    public static LatLng takeoffLatLng;
    //无人机当前位置
    LatLng copterLatlng = null;
    private int phone2copterDistant = 0, home2copterDistant = 0;
    private boolean isSayRTLPoint2TakeOff = false, isSayRTLPoint2Phone = false;
    private long isSayRTLPoint2TakeOffTime = 0, isSayRTLPoint2PhoneTime = 0;

    private long checkCopterAndPhoneLocation = 0L;

    @Override
    public void getCompassData2(short xacc, short yacc, short zacc, short xmag, short ymag, short zmag) {
        CompassBean tmp = new CompassBean(xacc, yacc, zacc, xmag, ymag, zmag);
        // A sample is kept only when some magnetometer axis moved by more than 2 from the last
        // kept sample; the first sample is always kept. With a kept xmag of 100, a new 102 is
        // dropped and 103 is stored. Accelerometer changes alone never add a sample.
        if (lastCompassValue == null || Math.abs(lastCompassValue.xmag - xmag) > 2 || Math.abs(lastCompassValue.ymag - ymag) > 2 || Math
                .abs(lastCompassValue.zmag - zmag) > 2) {
            lastCompassValue = tmp;
            compassList2.add(tmp);
        }
    }

}
