package com.app.ehang.copter.activitys.ghost.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.provider.Settings;
import android.util.Log;

import com.app.ehang.copter.R;
import com.app.ehang.copter.action.BluetoothAction;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.AvatarActivity;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.event.Command;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.MapUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.SensorFusion;
import com.app.ehang.copter.utils.VoiceUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.CopterParams;
import com.elralio.gcs_amap.comms.DataReceiveEvent;
import com.elralio.gcs_amap.comms.FlightMode;
import com.elralio.gcs_amap.comms.OnSdkCallback;
import com.elralio.gcs_amap.comms.ballcam.BallCamDefaultSetting;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;
import java.util.Timer;
import java.util.TimerTask;

public class GhostBaseActivity extends BaseActivity implements BluetoothAction, DataReceiveEvent, SensorEventListener, GpsStatus.Listener, LocationListener, CopterClient.OnRequestErrorListener {

    public static CopterSetting copterSetting = null;//我的设置
    /**
     * -1 matches no version case, so sensors and map location stay off until it is set.
     */
    public static int CURRENT_VERSION = -1;
    public static boolean photoMode = false;//photo mode flag
    public static boolean isFlying = false;
    static Timer elralioXzNTimer = null;
    public static SmartAerialMode currentAerialMode = null;//current sky easy mode
    protected static ProcessingThread processingThread = null;
    private static CopterClient.ConnectionListener connectionListener = null;
    protected static SensorManager sensorManager = null;
    protected static boolean isCountingdown = false;//is count down
    protected static boolean isTakeoffFinish = true;//is finish take off
    protected static boolean isInterruptEasyShoot = false;//is easy shooting interrupted
    public static boolean landSay = false;//land fly voice broadcast
    private static boolean rtlSay = false;// rtl voice broadcast
    public static boolean isLowBatteryRtl = false;// is low battery rtl
    public static boolean isLowBattery = false;
    protected static boolean isBeInCamBallSetting = false;// be in cam ball setting or not
    private static boolean isSetChannel = false;// channel set flag
    protected static boolean connectCopterFlag = false;// connect copter
    protected static boolean processingFlag = false;// processing thread
    protected static boolean mapLayerComplete = false;// map layer complete
    protected static SensorFusion sensorFusion;
    static LatLng mapLocation;
    public static LatLng phoneLocation;
    protected static Command want2TakeoffOrUnlock = null;

    private int flyAltitudeLimit = 0;// fly altitude limit
    private int SpinUpNumber = 0;// XZN timer tick counter

    protected class ProcessingThread extends Thread {
        @Override
        public void run() {
            // Runs until processingFlag is cleared, with one processing() pass every 70 ms plus
            // the pass's own run time.
            while (processingFlag) {
                try {
                    processing();
                    sleep(70);
                } catch (Throwable ex) {
                    logger.writeLog(ex.getLocalizedMessage());
                }
            }
        }
    }

    protected void elralioXzNStart() {
        // Refuses to start at or above flyAltitudeLimit. Nothing has been changed yet when it
        // returns.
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
        // ch7out starts the run at 1900, replacing the ch7in copy above. The ramp at tick 80
        // counts down from this value.
        CopterClient.ch7out = 1900;
        // Reset before the new timer starts, so each run begins at tick 0.
        SpinUpNumber = 0;

        //5. Start loop
        elralioXzNTimer = new java.util.Timer();

        // Starts 3000 ms after scheduling, then runs one tick every 100 ms on the Timer's own
        // thread, so the channel values change off the UI thread. The stop at tick 280 comes about
        // 3 s + 28 s = 31 s after start.
        elralioXzNTimer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {

                // Ticks 0–79 (8 s) hold ch3out at 1800 and ch4out at 1425.
                if (SpinUpNumber < 80)
                {
                    CopterClient.ch3out = 1800;
                    CopterClient.ch4out = 1425;
                } else if (SpinUpNumber < 150)
                {
                    // Ticks 80–149 (7 s) lower ch7out by 5 per tick: 70 × 5 = 350, so 1900 ends at
                    // 1550.
                    CopterClient.ch7out -= 5;
                    CopterClient.ch4out = 1450;
                } else if (SpinUpNumber >= 250)
                {
                    // Ticks 150–249 (10 s) change nothing and keep the earlier values. Ticks
                    // 250–279 (3 s) return ch3out and ch4out to 1500.
                    if (SpinUpNumber < 280)
                    {
                        CopterClient.ch3out = 1500;
                        CopterClient.ch4out = 1500;
                    } else {
                        // From tick 280 on, smartStop runs on every tick until this timer is
                        // cancelled.
                        smartStop(false, "elralioXzNStart");
                    }
                }
                SpinUpNumber++;
            }
        }, 3000, 100);//start after 3s, one step every 100ms

        VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.xz_mode_start));
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("smartStartSuccess", "", true)));
    }


    protected void elralioXzNStop(boolean isInterrupt) {
        if (elralioXzNTimer != null) {
            elralioXzNTimer.cancel();
            elralioXzNTimer = null;
        }
        // Switches to loiter only with no BMS error, no low battery, no low-battery RTL and a live
        // link. In those cases a battery-driven mode is left as it is.
        if (!hasBmsError()) {
            if (!isLowBattery() && !copterClient.isLowBatteryRTL()) {
                if (copterClient.isCopterConnected()) {
                    copterClient.setMode(FlightMode.LOITER, !(this instanceof AvatarActivity));
                }
            }
        }
        // Reloads the shared copterSetting from copterUtil. The start of the run set its gimbal
        // pitch to ScrollBar.
        copterSetting = copterUtil.getCopterSetting();
        String strSayMsg = ResourceManager.getString(R.string.xz_mode_stop);
        // isInterrupt true speaks the stop message; false speaks the completed message.
        if (!isInterrupt) {
            strSayMsg = ResourceManager.getString(R.string.xz_mode_completed);
        }
        VoiceUtil.getInstance().speak(strSayMsg);
    }

    protected void elralioSpLStart() {
        if (!copterClient.isCopterConnected()) return;

        if (CopterClient.alt >= flyAltitudeLimit) {
            maxHeightTip("1");
            VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.height_limit_arrived));
            return;
        }

        // Below 30 m the shot is refused after the altitude-limit check. Both checks return before
        // the camera or the mode is touched.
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
        Float wp_loit_speed = copterClient.getCachedCopterParam(CopterParams.WPNAV_LOIT_SPEED);
        if (wp_loit_speed != null) {
            // Divided by 100 before the bands. For example, a cached 2500 gives 25 and ch1out
            // 1150. Reassigning the Float boxes a new value, so the cached param is not changed.
            wp_loit_speed /= 100;
            // A higher loiter speed gives a smaller offset from 1500: 1100 (-400), 1150 (-350),
            // 1210 (-290), 1320 (-180).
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
            // With no cached param this uses the same value as the 20–30 band.
            CopterClient.ch1out = 1150;
        }
        CopterClient.ch2out = 1500;
        CopterClient.ch3out = 1500;
        CopterClient.ch4out = 1500;
        VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.spl_mode_start));
    }

    protected void elralioSpStop(boolean isInterrupt) {
        // Neutral 1500 on ch1–ch4 ends the side shot's ch1out offset, while ch7out is left as it
        // is. This stop serves both side-left and side-right.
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
            // These mirror the side-left bands about 1500: 1900 (+400), 1850 (+350), 1790 (+290),
            // 1680 (+180). No cached param gives 1850.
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


    @Override
    public void onBackPressed() {
        unRegisterSensorManagerListeners();
        unRegisterLocationChangeListener();
        System.gc();
        super.onBackPressed();
    }

    protected void finishActivity() {
        unRegisterSensorManagerListeners();
        unRegisterLocationChangeListener();
        // Listeners are unregistered before the ball cam params are written and the activity
        // finishes. A back press skips the ball cam write.
        saveBallCamParam();
        finish();
    }

    protected void saveBallCamParam() {
        if (copterClient.isCopterConnected()) {
            // A new default setting is written only when connected. isBeInCamBallSetting is
            // cleared at once, without waiting for the callback.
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
        if (connectionListener == null) {
            // The listener is static and made once per process, so it keeps the activity that
            // first created it. CopterConnect and CopterDisconnect always run on that instance.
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
        }
        copterClient.setOnRequstErrorListener(this);
        copterClient.setOnChangedGpsMode(new CopterClient.OnChangedGpsModeListener() {
            @Override
            public void onChanged() {
                // isTakeoffFinish is set only when no takeoff is in progress, and it is never
                // cleared here.
                if (!copterClient.isTakingOff) {
                    isTakeoffFinish = true;
                }
            }
        });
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
                boolean isSoftMode = copterUtil.getGimbalPitchSpeed();
                copterClient.setGimbalPitchSpeed(isSoftMode, new OnSdkCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure() {
                    }
                });
                // Mode "0" is sent only when the gimbal version is valid and the ball cam is not
                // yet initialised. Every other case sends "1".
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
                // Cleared on every gimbal-ready callback, so a pending request is shown at most
                // once.
                want2TakeoffOrUnlock = null;
            }
        });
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

    protected void setCameraSettingMode(String msg) {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setCameraSettingMode", msg, true)));
    }

    protected void initProcessingThread() {
        landSay = false;
        // While flying, rtlSay keeps its value across re-initialisation.
        if (!isFlying) {
            rtlSay = false;
        }
        isSetChannel = false;
        connectCopterFlag = false;
        isLowBatteryRtl = false;
        // A new thread starts only if the flag is off or no thread is held, so repeated calls keep
        // one thread.
        if (!processingFlag||processingThread==null) {
            processingFlag = true;
            processingThread = new ProcessingThread();
            processingThread.start();
        }
        initSendUDPTimer();
    }

    protected void destroyProcessingThread() {
        // Does not wait for the thread. It leaves at its next flag check, after any pass already
        // running.
        processingFlag = false;
        processingThread = null;
        destroySendUDPTimer();
    }

    protected void attentionMessage(String msg) {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("attentionMessage", msg, false)));
    }

    protected void initSensor() {
        // Only versions 0, 1, 4, 5 and 6 register sensors. Version 3 and any other value,
        // including the initial -1, do nothing.
        switch (CURRENT_VERSION) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 6:
                // sensorManager is static, so sensors register once until
                // unRegisterSensorManagerListeners sets it back to null.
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
        // getDefaultSensor returns null on a device without that sensor.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
    }

    protected void unRegisterSensorManagerListeners() {
        switch (CURRENT_VERSION) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
                LogUtils.d("unregisterListener 传感器=====");
                // Version 3 reaches here, but sensorManager stays null for it, so nothing is
                // unregistered.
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
        // Only versions 0, 1, 4 and 5 act on location updates; 6 and others ignore them.
        switch (CURRENT_VERSION) {
            case 0:
            case 1:
            case 4:
            case 5:
                if (location != null) {
                    phoneLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    MapUtil mu = MapUtil.getInstance();
                    if (mu != null && phoneLocation != null) {
                        LatLng loction = MapUtil.getInstance().AntiLatLng(phoneLocation);
                        // Sent as "longitude,latitude", longitude first.
                        String content = getMessage("showmylocation", loction.longitude + "," + loction.latitude, true);
                        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, content));
                    }

                    // No-fly zones are written only once the map layer reports complete.
                    if (mapLayerComplete) {
                        writeNotFlyZone();
                    }
                }
                break;
            case 6:
                break;
        }
    }

    protected void initSetting() {
        if (copterSetting != null) {
            //Update the system settings.
            switch (copterSetting.getUnit()) {
                case Meter:
                    // Unit codes sent to the UI: Meter "0", Kilometer "1", Foot "2".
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
                    // ScrollBar also sets ch7out to 1567, while Glasses leaves it unchanged.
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
            // Armed on the ground shows NORMAL instead of the copter's mode. Nothing is sent while
            // disarmed.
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
        isCountingdown = true;
        // Each countdown clears the interrupted flag left by any earlier easy shot.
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
}
