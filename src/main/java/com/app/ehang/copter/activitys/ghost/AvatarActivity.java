/*
 * Flies a copter from the phone's tilt and heading while an XWalkView page draws the controls. The
 * page asks for actions by navigating to URLs, which the resource client turns into Command values
 * for HandleCommand. Replies go out as SEND_MESSAGE_TO_UI events that onEventMainThread passes to
 * sendMessage. Sensor callbacks keep roll, pitch and azimuth in degrees, and processing(), whose
 * timestamp throttles assume repeated calls, turns them into SensorBean samples on
 * AvatarThread.Sensor_queue and runs throttled status checks. The pause state is the static
 * AvatarThread.isUrgentLoiter, which setPaused and UnPaused change and setPausedStatus mirrors to
 * the page.
 */
package com.app.ehang.copter.activitys.ghost;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.AccelerometerCalibrationActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.bean.SensorBean;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.bean.thread.Type;
import com.app.ehang.copter.event.Command;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.AvatarThread;
import com.app.ehang.copter.thread.DataBaseThread;
import com.app.ehang.copter.thread.FollowMeThread;
import com.app.ehang.copter.utils.CameraUtil;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.app.ehang.copter.utils.file.ConfigFile;
import com.app.ehang.copter.utils.file.SoFile;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.FlightMode;
import com.elralio.gcs_amap.comms.OnSdkCallback;
import com.elralio.gcs_amap.comms.OnWriteListener;
import com.elralio.gcs_amap.comms.ballcam.PhotoQuality;
import com.elralio.gcs_amap.comms.ballcam.PhotoResolution;
import com.elralio.gcs_amap.comms.ballcam.SetISO;
import com.elralio.gcs_amap.comms.ballcam.VideoQuality;
import com.elralio.gcs_amap.comms.ballcam.VideoResolution;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class AvatarActivity extends GhostBaseActivity {
    /**
     * Static, so it outlives the activity. When the SWITCH_IS_CLOSE_CAMERA_WIFI property is true
     * and this is non-null, leaving through back() or through the page's back command calls
     * CameraUtil.openWifi and resets this to null, so the wifi is reopened at most once per stored
     * value.
     */
    public static CameraUtil.CameraWifiInfo cameraWifiInfo = null;
    /**
     * Static flag that onResume resets to false each time the screen comes back; nothing else in
     * this class writes it.
     */
    public static boolean isFrontFly = false;

    /**
     * Static gate on manual control: processing queues sensor samples only while this is true. The
     * avatarTip9 watcher loops while it is false and sets it back to true once the phone is held
     * nearly level.
     */
    public static boolean peace = true;

    /**
     * Set by preElralioLy and cleared by exitZoomOut or by an unpause on version 5. While set, a
     * version 5 avatarloiter press is treated as if the copter were already paused.
     */
    public static boolean LY_UnPaused = false;

    /**
     * PreferenceUtil key read when entering VR mode. While its stored value is false (the default
     * passed in), the page is told to show the VR welcome and the key is then saved as true, so
     * the welcome appears only once.
     */
    public static final String VR_MODE_ALREADY_USE_KEY = "vr_mode_already_use_key";

    HandlerThread handlerThread;

    /**
     * Set true the first time the start page finishes loading. Set false on a page load error, on
     * an SSL error, or when the activity is destroyed while armed in GPS mode.
     */
    boolean canSendMessage = false;

    /**
     * Azimuth last sent to the page as setRotate. It is updated only when a send happens, so the 1
     * degree threshold in processing is measured from the last value sent, not from the previous
     * sensor reading.
     */
    private float lastPhoneInBearValue = 0.0f;


    private String TAG = "AvatarActivity";

    long inbearTime = 0;


    /**
     * While true, processing skips queuing sensor samples; processing itself clears it once more
     * than 500 ms have passed since pauseSendMessageTime.
     */
    boolean pauseSendMessage = false;
    long pauseSendMessageTime = 0;

    /**
     * Last Bluetooth state reported to the page: 1 connected, 0 disconnected. It starts at 2,
     * which matches neither, so the first processing call after creation always posts a
     * showBluetooth message.
     */
    private int lastWifiStatus = 2;

    /**
     * Kept so that a WEBVIEW_LOADFINISHED event can replay onLoadFinished for the start page if
     * the real callback has not set the page up yet.
     */
    XWalkResourceClient client = null;

    /**
     * True while the page is in VR mode. It changes how avatarloiter toggles the pause and makes
     * the system back key do nothing; exitVRMode clears it on low battery.
     */
    boolean isVRMode = false;


    /**
     * Inflates the page layout and applies the guide rule, then loads the start page and copter
     * settings only for this exact class; the user id and the alt-hold selection are reset for
     * subclasses too.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If inflating throws anything, including an Error, the ConfigFile for XWALK_CORE_NAME is
        // loaded and the layout is inflated a second time; a failure of that second attempt is not
        // caught here.
        try {
            setContentView(R.layout.activity_ghost_layout);
        } catch (Throwable e1) {
            e1.printStackTrace();
            ConfigFile configFile = new SoFile(ConfigFile.
                    XWALK_CORE_NAME);
            try {
                configFile.load();
            } catch (Exception e) {
                e.printStackTrace();
            }
            setContentView(R.layout.activity_ghost_layout);
        }

        enterGuide(); // Avatar's guide rule, for EasyShoot and VR too; their page is their own
        // Exact class comparison rather than instanceof, so instances of subclasses skip the start
        // URL, the view injection, the web view setup and the settings load below.
        if (getClass() == AvatarActivity.class) {
            sStartUrl = "file:///android_asset/html/html/avatartest.html";
            ViewUtils.inject(AvatarActivity.this);

            initWebView();

            copterSetting = copterUtil.getCopterSetting();
            // Falls back to the defaults when nothing is stored, so later code can call
            // copterSetting getters without a null check.
            if (copterSetting == null) {
                copterSetting = CopterSetting.getDefault();
            }

            cleanMode();
            initAerialMode();
        }

        userId = UserBean.getUser().getSimpleId();
        isAltHoldSelected = false;
    }

    /**
     * Local copy of the armed state, used as an edge detector in processing. It flips to true on
     * the first tick that sees the copter armed over Bluetooth, so unlockevent is posted once per
     * arming rather than on every tick.
     */
    boolean isArmed = false;//是否解锁
    private long lastSendRotateTime = 0;

    /**
     * Decides whether the guide is shown before the base class runs. It is shown only when a guide
     * cache exists and its avatar time is 0, and in that case the one-time guide is also marked;
     * otherwise isShowGuide stays false.
     */
    @Override
    protected void enterGuide() {
        isShowGuide = false;
        if (guideCacheBean != null && guideCacheBean.getAvatarTime() == 0) {
            isShowGuide = true;
            isOneGuide = true;
        }
        super.enterGuide();
    }

    /**
     * After the base tip, starts a watcher thread that polls every 800 ms while peace is false.
     * Once the absolute roll and pitch are both under 15 degrees, for example roll -10 and pitch
     * 12, it sets peace, which ends the loop on its next check, and posts avatarTip9 with true to
     * the page. If peace is already true, the thread exits at once without posting.
     */
    @Override
    protected void avatarTip9() {
        super.avatarTip9();

        new Thread(new Runnable() {
            @Override
            public void run() {

                while (!peace) {
                    try {
                        float mRollTmp = Math.abs(mRoll);
                        float mPitchTmp = Math.abs(mPitch);

                        if (mRollTmp < 15.0f && mPitchTmp < 15.0f) {
                            peace = true;

                            MessageEvent messageEvent = new MessageEvent();
                            messageEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
                            messageEvent.setArgs(getMessage("avatarTip9", "true", true));
                            EventBus.getDefault().post(messageEvent);
                        }
                        Thread.sleep(800);
                    } catch (InterruptedException e) {
                        // An interrupt is only printed; the loop keeps polling until peace becomes
                        // true.
                        e.printStackTrace();
                    }

                }
            }
        }).start();
    }

    /**
     * Feeds each sensor reading into sensorFusion, then refreshes the three angles from it,
     * converting radians to degrees. Accelerometer and magnetometer readings both recompute the
     * accelerometer/magnetometer orientation, and gyroscope events go through gyroFunction.
     * Nothing is updated while sensorFusion is null.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (sensorFusion != null) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    sensorFusion.setAccel(event.values);
                    sensorFusion.calculateAccMagOrientation();
                    break;

                case Sensor.TYPE_GYROSCOPE:
                    sensorFusion.gyroFunction(event);
                    break;

                case Sensor.TYPE_MAGNETIC_FIELD:
                    sensorFusion.setMagnet(event.values);
                    sensorFusion.calculateAccMagOrientation();
                    break;
            }

            // Roll is negated after conversion: a fused roll of π/6 rad gives mRoll = -30, while a
            // pitch of π/6 gives mPitch = 30. The angles are recomputed after every event,
            // including sensor types that the switch does not handle.
            mRoll = (float) -(sensorFusion.getRoll() / Math.PI * 180);
            mPitch = (float) (sensorFusion.getPitch() / Math.PI * 180);
            phoneInBear = (float) (sensorFusion.getAzimuth() / Math.PI * 180);
        }
    }


    /**
     * Orbit heading. hr_angle is the angle from the copter location to the orbit centre as
     * returned by CalcAngle. hr_yaw is that value scaled by CopterClient.rad2deg and is sent as
     * the mobile heading on each tick.
     */
    double hr_angle = 0;
    float hr_yaw = 0;

    /**
     * sendPhoneInBear holds the azimuth after sensorFusion.optimizeAzimuth and is what goes to the
     * copter and to the sensor queue; the raw phoneInBear only drives the page's rotate display.
     */
    float sendPhoneInBear = 0;
    float sendPhoneInBearTemp = 0;

    /**
     * Compared against the current time, so that processing re-posts the pause state at most once
     * per 1000 ms.
     */
    private long setPauseStatusTime = 0;//设置暂停，取消暂停命令发送时间

    /**
     * Timestamp of the last battery, BMS and RTL-landing check; processing runs that block at most
     * once per 1000 ms.
     */
    protected long not_low_battery_rtl_check = 0;

    /**
     * One tick of the control loop; each step compares timestamps with earlier calls. In order, it
     * updates the smoothed heading and the page compass, tracks arming, and steers the copter from
     * either the running smart mode or the phone's tilt. It then lets the send pause expire,
     * reports Bluetooth changes, feeds follow-me and re-syncs the pause state. Once a second it
     * refreshes the battery flags.
     */
    @Override
    protected void processing() {
        super.processing();

        long time = System.currentTimeMillis();

        if (sensorFusion != null) {
            sendPhoneInBearTemp = phoneInBear;
            sendPhoneInBear = sensorFusion.optimizeAzimuth(sendPhoneInBearTemp);
        }

        // Throttles compass updates to the page: a change of more than 1 degree and more than 80
        // ms since the last send are both needed. From a last sent value of 10.0, a reading of
        // 11.5 arriving 100 ms later is sent, whereas 10.8 is never sent however long it waits.
        if (Math.abs(lastPhoneInBearValue - phoneInBear) > 1f && (time - lastSendRotateTime > 80)) {
            lastSendRotateTime = time;
            lastPhoneInBearValue = phoneInBear;
               MessageEvent messageEvent = new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setRotate", phoneInBear + "", true));
             EventBus.getDefault().post(messageEvent);
        }


        // A Bluetooth link with the copter armed while the local flag is still false marks a new
        // arming; the page's unlockevent is posted only if the copter is not yet flying. The else
        // branch clears the flag on disarming even when Bluetooth has dropped.
        if (isConnectBluetooth() && CopterClient.isArmed() && !isArmed) {
            isArmed = true;
            if (!isFlying) {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("unlockevent", "1", true)));
            }
        } else if (!CopterClient.isArmed() && isArmed) {
            isArmed = false;
        }

        // While a smart mode runs, phone tilt is ignored. With follow-me off, orbit mode (set_Yaw)
        // points the copter's heading from its location toward the orbit centre once both
        // locations are known, and any other mode calls copterClient.SetChannel on each tick.
        if (currentAerialMode != null) {//正在进行智能飞行
            if (!bFollowMe) {
                if (currentAerialMode == SmartAerialMode.set_Yaw) {
                    if (currentAerialMode.getHrCenterLocation() != null && currentAerialMode.getHrCopterLocation() != null) {
                        hr_angle = copterUtil.CalcAngle(currentAerialMode.getHrCopterLocation(), currentAerialMode.getHrCenterLocation());
                        hr_yaw = (float) (hr_angle * CopterClient.rad2deg);
                        copterClient.SetMobileOutHead(hr_yaw);
                    }
                } else {
                    copterClient.SetChannel();
                }
            }
        } else {
            // Manual tilt control. Samples are queued only when the copter is connected and armed
            // in a mode other than NORMAL and AUTO, the phone is level (peace) and no send pause
            // is active. Each sample carries the smoothed heading, roll, pitch and the alt-hold
            // speed level, which defaults to slow when no setting is loaded. Nothing is queued
            // while AvatarThread.Sensor_queue is null or follow-me is on.
            if (copterClient.isCopterConnected() && CopterClient.isArmed() &&
                    CopterClient.mode != FlightMode.NORMAL &&//非普通飞行模式
                    CopterClient.mode != FlightMode.AUTO &&
                    peace) {

                if (!pauseSendMessage) {
                    if (!bFollowMe)
                    {
                        try {
                            if (AvatarThread.Sensor_queue != null) {

                                if (copterSetting != null) {
                                    AvatarThread.Sensor_queue.put(new SensorBean(sendPhoneInBear, mRoll, mPitch, copterSetting.getAltHoldSpeedLevel()));
                                } else {
                                    AvatarThread.Sensor_queue.put(new SensorBean(sendPhoneInBear, mRoll, mPitch, CopterSetting.AltHoldSpeedLevel.slow));
                                }

                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }

            } else {
                // When tilt control does not apply, protocol versions 1, 5 and 6 still send the
                // phone heading to a connected copter, but only while it is disarmed, so the
                // heading on the ground follows the phone.
                if (copterClient.isCopterConnected() && (CURRENT_VERSION == 1 || CURRENT_VERSION == 5 ||
                        CURRENT_VERSION == 6)) {

                    if (!CopterClient.isArmed()) {
                        copterClient.SetMobileOutHead(sendPhoneInBear);
                    }

                }
            }
        }

        // Expiry of the send pause. With pauseSendMessageTime at 1000 and the current time at
        // 1600, 600 ms have passed, so sampling resumes on this tick.
        if (pauseSendMessage) {
            if (time - pauseSendMessageTime > 500) {
                pauseSendMessage = false;
            }
        }


        //判断蓝牙链接状态
        if (copterClient != null) {
            // Reports only transitions. Each state is posted once, and lastWifiStatus then
            // suppresses repeats until the link changes.
            if (BaseActivity.isConnectBluetooth() && lastWifiStatus != 1) {

                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showBluetooth", "1", true)));
                lastWifiStatus = 1;
            } else if (!BaseActivity.isConnectBluetooth() && lastWifiStatus != 0) {

                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showBluetooth", "0", true)));
                lastWifiStatus = 0;
            }
        }

        //共飞模式给线程发送消息
        if (bFollowMe) {
            try {
                // A value of -1 is moved to 0 on the first follow-me tick; other values are left
                // alone.
                if (FollowMeThread.isAlreadyUseFollowMe == -1) {
                    FollowMeThread.isAlreadyUseFollowMe = 0;
                }

                // In GUIDED mode, each tick puts an empty string on Follow_queue, so
                // FollowMeThread gets one entry per tick. Any Throwable here is logged by its
                // message instead of ending the tick.
                if (CopterClient.mode == FlightMode.GUIDED) {
                    FollowMeThread.Follow_queue.put("");
                }
            } catch (Throwable e) {
                logger.writeLog(e.getMessage());
            }
        }

        //设置底层是否暂停
        if (copterClient.isCopterConnected() && CopterClient.isArmed() &&
                CURRENT_VERSION != 5 && CURRENT_VERSION != 6) {
            // For protocol versions other than 5 and 6, while connected and armed, the page's
            // pause indicator is re-posted from AvatarThread.isUrgentLoiter at most once per
            // second, so the page catches up if it missed a change.
            if (time - setPauseStatusTime > 1000) {
                if (AvatarThread.isUrgentLoiter) {
                    setPausedStatus(true);
                } else {
                    setPausedStatus(false);
                }
                setPauseStatusTime = time;
            }
        }

        // Once-per-second status refresh. While armed, it sets the BMS indicator to normal when
        // there is no BMS error (setGimbalheading posts the error case). It shows the vertical-RTL
        // indicator only while an RTL is in its landing phase, and shows low battery when either
        // the local flag or the RTL low-battery flag is set.
        if (time - not_low_battery_rtl_check > 1000) {
            not_low_battery_rtl_check = time;


            if (CopterClient.isArmed()) {
                if (!hasBmsError()) {
                    elralioSetBMS(PushBtnType.bms_normal);
                }
                if (CopterClient.mode == FlightMode.RTL &&
                        copterClient.isLandingOnRtlMode()) {
                    elralioSetRtlVertical(PushBtnType.rtl_vertical);
                } else {
                    elralioSetRtlVertical(PushBtnType.rtl_vertical_done);
                }

                if (isLowBattery() || copterClient.isLowBatteryRTL()) {
                    elralioSetLowBattery(PushBtnType.battery_low);
                } else {
                    elralioSetLowBattery(PushBtnType.battery_normal);
                }
            }

            // Checked whether or not the copter is armed, so a VR session is left as soon as low
            // battery is seen, even on the ground.
            if ((isLowBattery() || copterClient.isLowBatteryRTL()) && isVRMode)//电量低需要平滑退出VR模式
            {
                exitVRMode();
            }


        }

    }

    @Override
    public void flyTo(LatLng latLng) {
        super.flyTo(latLng);
    }

    /**
     * After a takeoff outside the guide, the copter is left paused without the usual pause voice,
     * and the spoken prompt tells the user to cancel the hover to start flying.
     */
    @Override
    protected void takeoffFinish() {
        super.takeoffFinish();
        if (!isShowGuide) {
            elralioCancelAvatar("1");
            setPaused(true, false);
            VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.Takeoff_complete_Cancel_hover_to_start_Avatar_Mode_text));
        }
    }

    /**
     * A pending pause is cleared silently first, so the pause flag and the page indicator do not
     * stay set through the landing.
     */
    @Override
    public void Land() {
        if (AvatarThread.isUrgentLoiter) {
            setPaused(false, false);
        }

        super.Land();
    }

    /**
     * RTL is refused during a low-battery landing and during takeoff, and only the takeoff case
     * tells the user why. Otherwise any pause is cleared silently before the base
     * return-to-launch.
     */
    @Override
    public void RTL() {
        if (!copterClient.isLowBatteryLand() && !copterClient.isTakingOff) {
            if (AvatarThread.isUrgentLoiter) {
                setPaused(false, false);
            }

            super.RTL();
        } else {
            if (copterClient.isTakingOff) {
                showCopterMessage(ResourceManager.getString(R.string.taking_off_can_not_rtl_text));
            }
        }
    }

    /**
     * Sets up the page host. Remote debugging is turned on only when the app is built debuggable,
     * and the view uses a hardware layer. The resource client below carries every page request to
     * the activity: any navigation away from the start URL is treated as a command.
     */
    protected void initWebView() {
        xWalkWebView = (XWalkView) findViewById(R.id.xwalkWebView);
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING,
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        xWalkWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);


        client = new XWalkResourceClient(xWalkWebView) {
            // Returning false lets the start page load normally. Any other URL is parsed into a
            // Command, handed to HandleCommand and reported as handled, so the view never
            // navigates away.
            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                //如果页面地址为初始化页面地址，直接加载
                if (sStartUrl.equals(url)) {
                    return false;
                } else {
                    HandleCommand(getCommand(url));
                    return true;
                }
            }

            @Override
            public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
                WebResourceResponse response = super.shouldInterceptLoadRequest(view, url);
                return response;
            }

            // Runs the first-load setup once, and only for the start page: it enables page
            // messaging and speech. If the copter is already armed in GPS mode, is not returning
            // home, and no guide is shown, it pauses the copter with voice so that tilt control
            // does not start on its own.
            @Override
            public void onLoadFinished(XWalkView view, String url) {
                super.onLoadFinished(view, url);
                if (sStartUrl.equals(url)) {
                    copterClient.testLog.onPrint("onLoadFinished");
                    if (!isInitSetting) {
                        isInitSetting = true;
                        canSendMessage = true;
                        isSay = true;

                        if (CopterClient.isArmed() &&
                                CopterClient.mode != FlightMode.RTL &&
                                copterClient.isAlreadyChangeGpsMode() &&
                                !isShowGuide) {
                            setPaused(true, true);
                        }
                    }
                }
            }

            // A failed load or a certificate error marks the page as unable to receive messages.
            @Override
            public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
                super.onReceivedLoadError(view, errorCode, description, failingUrl);
                canSendMessage = false;
            }

            @Override
            public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
                super.onReceivedSslError(view, callback, error);
                canSendMessage = false;
            }

        };
        xWalkWebView.setResourceClient(client);
        xWalkWebView.load(sStartUrl, null);
    }

    /**
     * Pushes stored display settings to the page: horizon shown or hidden, and pointing mode on or
     * off. Enum values other than the two listed post nothing. It ends by enabling speech and
     * asking the page to set up its VR controls.
     */
    @Override
    protected void initSetting() {
        super.initSetting();

        //地平线类型
        switch (copterSetting.getHorizonType()) {
            case show:

                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("sethorizon", "1", true)));
                break;
            case hide:

                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("sethorizon", "0", true)));
                break;
        }

        //设置兴趣点模式
        switch (copterSetting.getPointingMode()) {
            case On:

                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setpointtogo", "1", true)));
                break;
            case Off:
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setpointtogo", "0", true)));
                break;
        }

        isSay = true;

        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("vrModeInit", "", true)));
    }

    private long writeLogTime = 0;


    /**
     * Besides the base work, while armed it refreshes the BMS indicator in both its error and
     * normal states, and the low-battery indicator from the same flags that processing uses.
     */
    @Override
    protected void setGimbalheading() {
        super.setGimbalheading();

        if (CopterClient.isArmed()) {
            if (hasBmsError()) {
                elralioSetBMS(PushBtnType.bms_error);
            } else {
                elralioSetBMS(PushBtnType.bms_normal);
            }

            if (isLowBattery() || copterClient.isLowBatteryRTL()) {
                elralioSetLowBattery(PushBtnType.battery_low);
            } else {
                elralioSetLowBattery(PushBtnType.battery_normal);
            }
        }
    }

    private void pauseSendMessage() {
    }

    /**
     * isInitSetting guards the one-time page setup in onLoadFinished. ballCameraCallback is
     * created when youcansetexceptmap arrives, and it reports camera setting writes back through
     * cameraSetSuccess or cameraSetFailed.
     */
    boolean isInitSetting = false;
    OnSdkCallback ballCameraCallback = null;
    String userId = null;

    //处理网页发来的命令
    protected boolean HandleCommand(Command command) {
        // Gate: myerror always triggers refresh. Any other command is acted on only after
        // youcansetexceptmap has arrived once, or when it is that command. Before that, commands
        // are dropped, nothing is recorded and true is returned. Past the gate, a null command
        // skips the switch but is still passed to recordUserAction. The result is false only for a
        // command that the switch does not list.
        boolean result = true;
        if (command != null && command == Command.myerror) {
            refresh();
        } else if (youcansetexceptmap || command == Command.youcansetexceptmap) {
            if (command != null) {
                switch (command) {
                    // When the gimbal version is valid, the unlock box appears only after the
                    // gimbal gyro has initialised or been forced; otherwise the gimbal prompt is
                    // shown instead. After a successful forced initialisation, the
                    // skipGimbalModify branch opens the box named by want2TakeoffOrUnlock. An
                    // invalid gimbal version skips this check.
                    case wantToUnlock: //跳解锁引导箱
                        if (copterUtil.isGimbalVersionValid(copterClient.getGimbalVersion())) {
                            if (copterClient.isGimbalGyroInitialed || isForceGimbalGyroInitial) {
                                showUnlockBox();
                            } else {
                                showGimbalModify(Command.wantToUnlock);
                            }
                        } else {
                            showUnlockBox();
                        }
                        break;
                    // Same gimbal check as wantToUnlock, leading to the takeoff box.
                    case wantToTakeoff: //跳起飞引导箱
                        if (copterUtil.isGimbalVersionValid(copterClient.getGimbalVersion())) {
                            if (copterClient.isGimbalGyroInitialed || isForceGimbalGyroInitial) {
                                showTakeoffBox();
                            } else {
                                showGimbalModify(Command.wantToTakeoff);
                            }
                        } else {
                            showTakeoffBox();
                        }
                        break;

                    case unlock:
                        pauseSendMessage();
                        unLock();
                        break;
                    case takeoff:
                        pauseSendMessage();
                        takeOff();
                        break;
                    case lock:
                        pauseSendMessage();
                        lock();
                        break;
                    // Opens accelerometer calibration and closes this screen.
                    case badSixModify:
                        startActivity(new Intent(AvatarActivity.this, AccelerometerCalibrationActivity.class));
                        finish();
                        break;
                    case avatarmodechange5: //切换定点
                        isAltHoldSelected = false;
                        // Ignored while taking off under the altitude limit. The loiter
                        // announcement and the hiding of the push button are skipped only when a
                        // low-battery RTL is active without a low-battery landing.
                        if (!isTakingOffAndAltLimit()) {
                            pauseSendMessage();
                            // With firmware that supports the new takeoff, loiter is set whether
                            // or not the copter is flying, and a disarmed copter gets the takeoff
                            // button. With older firmware, loiter is set only in flight; on the
                            // ground, the takeoff button appears only if the copter is disarmed
                            // and isCanTakeoff allows it.
                            if (isSupportNewTakeoff(firmwareVersionValue)) {
                                if (!copterClient.isLowBatteryRTL() || copterClient.isLowBatteryLand()) {

                                    VoiceUtil.getInstance().speak(getString(R.string.speak_gps_Loiter_text));
                                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hidePushBtn", "", true)));
                                }
                                setLoiter();
                                if (!CopterClient.isArmed()) {
                                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showTakeoffBtn", "", true)));
                                }
                            } else {
                                if (isFlying) {
                                    if (!copterClient.isLowBatteryRTL() || copterClient.isLowBatteryLand()) {
                                        VoiceUtil.getInstance().speak(getString(R.string.speak_gps_Loiter_text));
                                        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hidePushBtn", "", true)));
                                    }
                                    setLoiter();
                                } else {
                                    if (!CopterClient.isArmed() && isCanTakeoff()) {
                                        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showTakeoffBtn", "", true)));
                                    }
                                }
                            }

                            // 200 ms later, on a background thread, the search-status flags are
                            // reset if the copter is still disarmed.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {


                                    try {
                                        Thread.sleep(200);
                                        if (!CopterClient.isArmed()) {
                                            isShowSearched = false;
                                            showSearching = false;
                                            isShowBadSearched = false;
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();

                        }
                        break;
                    case avatarmodechange2://切换定高
                        isAltHoldSelected = true;
                        // isAltHoldSelected is set before the checks, so it stays true even when
                        // the switch is refused. During takeoff or the one-time guide, the page
                        // gets setChangeMode 1 and a message explains the refusal.
                        if (copterClient.isTakingOff || isOneGuide) //起飞中时，不可切换状态
                        {
                            MessageEvent messageEvent = new MessageEvent();
                            messageEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
                            messageEvent.setArgs(getMessage("setChangeMode", "1", true));
                            EventBus.getDefault().post(messageEvent);

                            showCopterMessage(ResourceManager.getString(R.string.taking_off_can_not_althold_text));
                        } else {
                            if (!AvatarThread.isUrgentLoiter) {//暂停时，不可进入定高
                                pauseSendMessage();
                                // Disarmed: offers unlock and announces alt hold. Armed: shows
                                // ALT_HOLD on the page, unless a low-battery RTL is active without
                                // landing, and then switches mode.
                                if (!CopterClient.isArmed()) {
                                    showUnlockBtn();
                                    VoiceUtil.getInstance().speak(getString(R.string.speak_AltHold_text));
                                    hideSearchingDelay();
                                } else {
                                    if (!copterClient.isLowBatteryRTL() || copterClient.isLowBatteryLand()) {

                                        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showmode", "" + FlightMode.ALT_HOLD.getValue(), true)));
                                        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hidePushBtn", "", true)));
                                    }
                                    setAltHold();
                                }
                            }
                        }


                        break;
                    case setchannel://解析摇感数据
                        isInterruptFollowMeAndTip = false;
                        // Two channel values go through the list overload and one through the
                        // single-value overload; any other count is ignored.
                        if (command.getChannels().size() == 2) {
                            setChannel(command.getChannels());
                        } else if (command.getChannels().size() == 1) {
                            setChannel(command.getChannels().get(0));
                        }
                        break;
                    case rtl://返航
                        pauseSendMessage();
                        RTL();
                        break;
                    case land://降落
                        pauseSendMessage();
                        Land();
                        break;
                    case follow://共飞
                        follow();
                        break;
                    case wantSmart://智能飞行模式
                        enterSmart();
                        break;

                    case flyto:
                        // Fly-to points are ignored while taking off.
                        if (!copterClient.isTakingOff) {
                            pauseSendMessage();
                            flyTo(command.getPoint());
                        }
                        break;

                    // Each stop command passes its own name to smartStop as a tag; for example,
                    // stopSmartehangCz passes "stopSmartehangCz".
                    case smartStop://退出智能飞行
                        smartStop(true, "smartStop");
                        break;
                    case elralioGs://共飞
                        follow();
                        break;
                    case elralioQj:
                        elralioQjStart();
                        break;
                    case stopSmartehangQj:
                        smartStop(true, "stopSmartehangQj");
                        break;
                    case elralioCz:
                        elralioCzStart();
                        break;
                    case stopSmartehangCz:
                        smartStop(true, "stopSmartehangCz");
                        break;
                    case elralioXz:
                        elralioXzStart();
                        break;
                    case stopSmartehangXz:
                        smartStop(true, "stopSmartehangXz");
                        break;
                    case elralioXzN:
                        elralioXzNStart();
                        break;
                    case stopSmartehangXzN:
                        smartStop(true, "stopSmartehangXzN");
                        break;
                    case elralioSpR:
                        elralioSpRStart();
                        break;
                    case elralioSpL:
                        elralioSpLStart();
                        break;
                    case stopSmartehangSp:
                        smartStop(true, "stopSmartehangSp");
                        break;
                    case stopSmartehangGs:
                        smartStop(true, "stopSmartehangGs");
                        break;
                    case stopSmartehangLy:
                        smartStop(true, "stopSmartehangLy");
                        break;
                    case elralioLy:
                        elralioLYStart();
                        break;
                    // Marks the version 5 unpaused state and clears the pause without the checks,
                    // voice or page RTL message that setPaused applies.
                    case preElralioLy:
                        LY_UnPaused = true;
                        UnPaused();
                        break;
                    // Refusal order: during takeoff, a message. Then low battery while returning
                    // home, low battery while landing, and landing each get a spoken message.
                    // Entry needs GPS mode and no BMS error; otherwise the command is dropped
                    // silently. Low battery in any other mode does not block entry, but processing
                    // calls exitVRMode on its next once-per-second check.
                    case wantVrMode:
                        if (!copterClient.isTakingOff)//非起飞中
                        {
                            if ((isLowBattery() || copterClient.isLowBatteryRTL()) &&
                                    CopterClient.mode == FlightMode.RTL) {
                                showCopterMessageSay(ResourceManager.getString(R.string.Gps_Low_battery_Drone_will_auto_return_now));
                            } else if ((isLowBattery() || copterClient.isLowBatteryRTL()) &&
                                    CopterClient.mode == FlightMode.LAND) {
                                showCopterMessageSay(ResourceManager.getString(R.string.Low_battery_Drone_will_auto_return_now));
                            } else if (CopterClient.mode == FlightMode.LAND) {
                                showCopterMessageSay(ResourceManager.getString(R.string.landing_can_t_go_into_vr_mode_text));
                            } else if (copterClient.isAlreadyChangeGpsMode() && !hasBmsError()) {
                                // Entering VR stops follow-me, pauses with voice and switches
                                // gimbal pitch control to the glasses before telling the page.
                                isInterruptFollowMeAndTip = false;
                                closeFollowMe();
                                setPaused(true, true);
                                isVRMode = true;
                                copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.Glasses);
                                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("elralioSetVRTip", "1", true)));
                                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("vrMode", "1", true)));
                                VRmodeShake();
                                boolean isFirstUseVrMode = PreferenceUtil.getBoolean(VR_MODE_ALREADY_USE_KEY, false);
                                if (!isFirstUseVrMode) {
                                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("elralioShowVrWelcome", "", true)));
                                    PreferenceUtil.putBoolean(VR_MODE_ALREADY_USE_KEY, true);
                                }
                            }
                        } else {
                            showCopterMessage(ResourceManager.getString(R.string.taking_off_can_t_go_into_vr_mode_text));
                        }
                        break;

                    // Page-initiated exit: the setting is reloaded from storage, which drops the
                    // Glasses pitch set on entry, and if the stored pitch is ScrollBar, ch7out is
                    // set back to ch7in. Unlike exitVRMode, no vrMode message is posted to the
                    // page.
                    case exitVrMode:

                        //退出VR模式
                        VRmodeShake();

                        copterSetting = copterUtil.getCopterSetting();
                        if (copterSetting == null) {
                            copterSetting = CopterSetting.getDefault();
                        }

                        if (copterSetting.getGimbalPitch() == CopterSetting.GimbalPitch.ScrollBar) {
                            CopterClient.ch7out = CopterClient.ch7in;
                        }

                        isVRMode = false;
                        break;
                    case inVrMode:
                        isVRMode = true;
                        break;
                    // Gimbal pitch source: 1 selects ScrollBar and sets ch7out to 1567, and 2
                    // selects Glasses. Whatever the value, the setting is then queued for saving
                    // through DataBaseThread and reported as a successful camera setting,
                    // including for values the switch ignores.
                    case xj1:
                        switch (command.getValue()) {
                            case 1:
                                copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.ScrollBar);
                                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setgimbalpitch", "1", true)));
                                CopterClient.ch7out = 1567;
                                break;
                            case 2:
                                copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.Glasses);
                                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setgimbalpitch", "0", true)));
                                break;
                            default:
                                break;
                        }
                        try {
                            DataBaseThread.DB_queue.put(new Type(1002, copterSetting));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        cameraSetSuccess();
                        break;
                    // Auto video start (1) or stop (2); other values do nothing.
                    case sp4:
                        switch (command.getValue()) {
                            case 1:
                                setCopterAutoVideo(CopterSetting.AutoVideo.Start, ballCameraCallback);
                                break;
                            case 2:
                                setCopterAutoVideo(CopterSetting.AutoVideo.Stop, ballCameraCallback);
                                break;
                            default:
                                break;
                        }
                        break;

                    case mapLayerComplete:
                        LogUtils.d("mapLayerComplete");
                        //地图图层加载完成
                        mapLayerComplete = true;
                        break;
                    case freeAvatar:
                        freeAvatar();
                        break;
                    case please_cancel_hover:
                        pleaseCancelHover();
                        break;
                    case please_cancel_companion:
                        pleaseCancelCompanion();
                        break;

                    case please_follow:
                        pleaseFollow();
                        break;

                    case newUnlock:
                        newUnlock();
                        break;
                    case newTakeoff:
                        newTakeoff();
                        break;
                    case takePhoto:
                        takePhoto();
                        break;
                    case startVideo:
                        startVideo();
                        break;
                    case stopVideo:
                        stopVideo();
                        break;
                    case landPushing:
                        landPushing();
                        break;
                    case landPushEnd:
                        landPushEnd();
                        break;

                    case noFlyConfirm:
                        noFlyConfirm();
                        break;
                    case stillWantToFly:
                        stillWantToFly();
                        break;
                    case noflyCancel:
                        noFlyConfirm();
                        break;
                    case pleaseWaitRtl:
                        pleaseWaitRtl();
                        break;
                    case xj2://灯光控制
                        // 1 turns all lights on, 2 the head LED only, and 3 all lights off; other
                        // values do nothing.
                        switch (command.getValue()) {
                            case 1:
                                setCopterLights(CopterSetting.PilotLamp.allOn, ballCameraCallback);
                                break;
                            case 2:
                                setCopterLights(CopterSetting.PilotLamp.headLed, ballCameraCallback);
                                break;
                            case 3:
                                setCopterLights(CopterSetting.PilotLamp.allOff, ballCameraCallback);
                                break;
                            default:
                                break;
                        }
                        break;

                    // Gimbal pitch speed: 2 selects false, while 1 and any other value keep the
                    // default true. The value is both sent to the copter and saved.
                    case xj3:
                        boolean pitchSpeed = true;
                        switch (command.getValue()) {

                            case 1:
                                pitchSpeed = true;
                                break;
                            case 2:
                                pitchSpeed = false;
                                break;
                            default:
                                break;
                        }
                        copterClient.setGimbalPitchSpeed(pitchSpeed, ballCameraCallback);
                        copterUtil.saveGimbalPitchSpeed(pitchSpeed);
                        break;

                    case sp1://视频分辨率
                        // The page value is 1-based: 3 selects VideoResolution.Value.values()[2],
                        // and values above 8 are ignored. zp1, zp2, zp3 and sp3 below use the same
                        // mapping with upper bounds of 3, 4, 6 and 3.
                        if (command.getValue() <= 8) {
                            VideoResolution value = new VideoResolution(VideoResolution.Value
                                    .values()[command.getValue() - 1]);
                            writeBollCamParam(value, ballCameraCallback);

                        }
                        break;

                    case sp2:
                        break;

                    case zp1:
                        if (command.getValue() <= 3) {
                            PhotoResolution value = new PhotoResolution(PhotoResolution.Value
                                    .values()[command.getValue() - 1]);
                            writeBollCamParam(value, ballCameraCallback);
                        }
                        break;

                    case zp2:
                        if (command.getValue() <= 4) {
                            PhotoQuality value = new PhotoQuality(PhotoQuality.Value
                                    .values()[command.getValue() - 1]);
                            writeBollCamParam(value, ballCameraCallback);
                        }
                        break;
                    case zp3: //ISO
                        if (command.getValue() <= 6) {
                            SetISO value = new SetISO(SetISO.Value.values()[command.getValue() - 1]);
                            writeBollCamParam(value, ballCameraCallback);
                        }
                        break;

                    case sp3:
                        if (command.getValue() <= 3) {
                            VideoQuality value = new VideoQuality(VideoQuality.Value
                                    .values()[command.getValue() - 1]);
                            writeBollCamParam(value, ballCameraCallback);
                        }
                        break;

                    // Page back button. During takeoff, exit is refused with voice. In GPS mode,
                    // the screen closes at once without restoring camera wifi. Otherwise a flying,
                    // set-up copter must land first; on the ground, the camera wifi is restored
                    // when the switch and the saved info allow, and then the screen closes.
                    case back:
                        if (copterClient.isTakingOff) {
                            String text = getString(R.string.negative_for_exiting_while_taking_off_text);
                            VoiceUtil.getInstance().speak(text);
                            showCopterMessage(text);
                        } else {
                            if (copterClient.isAlreadyChangeGpsMode()) {
                                closeGuideThread();
                                finishActivity();
                            } else if (isInitSetting && isFlying) {
                                String text = getString(R.string.please_land_first_text);
                                showCopterMessage(text);
                                VoiceUtil.getInstance().speak(text);
                            } else {
                                closeGuideThread();
                                if (Boolean.valueOf(PropertiesUtils.SWITCH_IS_CLOSE_CAMERA_WIFI.value()) && cameraWifiInfo != null) {//关闭相机wifi，返回时打开wifi
                                    CameraUtil.openWifi();
                                    cameraWifiInfo = null;

                                }
                                finishActivity();
                            }
                        }
                        break;

                    case youcansetmap://开始设置地图
                        // setMapType runs 300 ms later on a new background thread, not on the main
                        // thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(300);

                                    setMapType();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                        break;
                    // Opens the command gate and pushes all stored state to the page in order:
                    // guide, settings, gimbal and battery indicators, then the low-battery push
                    // button. Each arrival repeats this and replaces ballCameraCallback with a new
                    // instance.
                    case youcansetexceptmap:
                        youcansetexceptmap = true;
                        guideLoading();
                        initSetting();
                        setGimbalheading();

                        lowBatteryRtlShowPushBtn();
                        ballCameraCallback = new OnSdkCallback() {
                            @Override
                            public void onSuccess() {
                                cameraSetSuccess();
                            }

                            @Override
                            public void onFailure() {
                                cameraSetFailed();
                            }
                        };

                        break;

                    case clickCameraGrey: //点击灰色的相机位置
                        // The SD card message is shown only while connected.
                        if (copterClient.isCopterConnected() && !copterClient.hasSdCard()) {
                            showCopterMessage(ResourceManager.getString(R.string.camera_sd_card_is_not_correctly_inserted_text));
                        }
                        break;

                    case lowHeightNoWaypoints:
                        showCopterMessageSay(ResourceManager.getString(R.string.waypoints_enable_at_height_no_less_than_8_meters));
                        break;

                    case lowheight:
                        lowHeight();
                        break;
                    case lowbattery:
                        lowBattery();
                        break;
                    case lowsatellitegps:
                        lowSatelliteGPS();
                        break;

                    case lowsatellitefly:
                        lowSatelliteFly();
                        break;
                    case skylock:
                        skyLock();
                        break;
                    case indoornopoint:
                        indoorNopPoint();
                        break;
                    case indoornopause:
                        indoorNoPause();
                        break;
                    case indoornogps:
                        indoorNoGPS();
                        break;
                    case indoornotakeoff:
                        indoorNoTakeoff();
                        break;

                    case tfExit:
                        isTfExit = true;
                        hideNoTfCard();
                        break;
                    case exitCameraSettingDiv:
                        isBeInCamBallSetting = false;
                        saveBallCamParam();
                        break;
                    case wantInSetting: //进入摄像头设置页并设置飞机进入暂停模式
                        if (copterClient.isCopterConnected() && !isTakingOffAndAltLimit()) {
                            // Setting page 2 is used when the gimbal version is known and the ball
                            // camera firmware is newer than CAMBALL_FIRMWARE_199; otherwise page 0
                            // is used. The pause is skipped on a BMS error, during low-battery RTL
                            // or landing, and during the guide.
                            if (!StringUtil.isBlank(copterClient.getGimbalVersion()) &&
                                    copterUtil.BallCamFirmwareGreaterThan(CopterUtil.CAMBALL_FIRMWARE_199)) {
                                showCameraSetting(2);
                            } else {
                                showCameraSetting(0);
                            }

                            isBeInCamBallSetting = true;
                            if (!hasBmsError() && !copterClient.isLowBatteryRTL()
                                    && !copterClient.isLowBatteryLand() && !isShowGuide) {
                                setPaused(true, true);
                            }
                        }
                        break;

                    case avatarloiter:
                        logger.writeLog("avatarloiter=======");
                        pauseSendMessage();
                        // Pause button logic depends on mode. In VR or on version 6, presses more
                        // than 600 ms apart toggle the pause, but a press within 600 ms of the
                        // previous one always pauses, so a quick double press cannot unpause.
                        // Example: paused at t=0, a press at t=400 pauses again, and a press at
                        // t=1200 unpauses. Only presses while armed update vrPauseTime.
                        if (isVRMode || CURRENT_VERSION == 6) {
                            if (CopterClient.isArmed()) {
                                if (System.currentTimeMillis() - vrPauseTime > 600) {
                                    if (AvatarThread.isUrgentLoiter) {
                                        setPaused(false, true);
                                    } else {
                                        setPaused(true, true);
                                    }
                                } else {
                                    setPaused(true, true);
                                }
                                vrPauseTime = System.currentTimeMillis();
                            }
                        } else if (CURRENT_VERSION == 5) {
                            // Version 5: when already paused or marked LY_UnPaused, an armed
                            // copter in a smart mode other than set_Yaw stays paused and otherwise
                            // unpauses; a copter that is not paused is paused.
                            if (AvatarThread.isUrgentLoiter || LY_UnPaused) {
                                if (!CopterClient.isArmed()) {
                                    setPaused(true, true);
                                } else {
                                    if (currentAerialMode != null &&
                                            currentAerialMode != SmartAerialMode.set_Yaw) {
                                        setPaused(true, true);
                                    } else {
                                        setPaused(false, true);
                                    }
                                }
                            } else {
                                setPaused(true, true);
                            }
                        } else {
                            // Other versions: a plain toggle that unpauses only when the copter is
                            // paused and armed.
                            if (AvatarThread.isUrgentLoiter && CopterClient.isArmed()) {
                                setPaused(false, true);
                            } else {
                                setPaused(true, true);
                            }
                        }


                        break;
                    // Clears the version 5 unpaused mark and pauses with voice.
                    case exitZoomOut:
                        LY_UnPaused = false;
                        setPaused(true, true);
                        break;
                    case wantToOrbit://盘旋绕点
                        enterHr();
                        break;
                    case avatarTip1:
                        teachTip1();
                        break;
                    case avatarTip2:
                        teachTip2();
                        currentStep = 2;
                        break;
                    case pleaseSearch:
                        teachTip7();
                        break;

                    // Stops the guide counter before running the tip 8 callback.
                    case peaceAndTakeoff:
                        isStartCount = false;
                        callBackAvatarTip8();

                        break;
                    case avatarTip8:
                        avatarTip8();
                        break;
                    case peace11:
                        peace11();
                        break;
                    case peace12:
                        peace12();
                        break;
                    case peace13:
                        peace13();
                        break;
                    case LockGogglesControl://关闭眼镜控制
                        // Head tracking off: gimbal pitch returns to the remote's ScrollBar input
                        // by copying ch7in to ch7out. Nothing happens when no setting is loaded.
                        if (copterSetting != null) {
                            LogUtils.d("关闭眼镜控制");
                            VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.disable_head_tracking_text));
                            copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.ScrollBar);
                            CopterClient.ch7out = CopterClient.ch7in;//遥控器杆量
                            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("elralioSetVRTip", "0", true)));
                        }
                        break;
                    case UnlockGogglesControl://打开眼镜控制
                        // Head tracking on: only the pitch source and the page tip change; ch7out
                        // is left as it is.
                        if (copterSetting != null) {
                            LogUtils.d("打开眼镜控制");
                            VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.enable_head_tracking_text));
                            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("elralioSetVRTip", "1", true)));
                            copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.Glasses);
                        }
                        break;

                    case skipGimbalModify:
                        // Forces gimbal gyro initialisation. On success, both the local and the
                        // client flags are set and the box the user was trying to reach, unlock or
                        // takeoff, is shown. On failure, only the force flag is cleared. Nothing
                        // is sent while disconnected.
                        if (copterClient.isCopterConnected()) {
                            copterClient.forceGimbalGyroInitial(new OnSdkCallback() {
                                @Override
                                public void onSuccess() {
                                    isForceGimbalGyroInitial = true;
                                    copterClient.isGimbalGyroInitialed = true;
                                    if (want2TakeoffOrUnlock != null) {
                                        switch (want2TakeoffOrUnlock) {
                                            case wantToUnlock:
                                                showUnlockBox();
                                                break;
                                            case wantToTakeoff:
                                                showTakeoffBox();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    isForceGimbalGyroInitial = false;
                                }
                            });
                        }
                        break;
                    default:
                        result = false;
                        break;
                }
            }
            // Reached for every command past the gate, including unrecognised ones.
            recordUserAction(command);// 记录用户行为
        }
        return result;
    }

    /**
     * Time of the last armed avatarloiter press in VR or on version 6, used for the 600 ms window.
     */
    long vrPauseTime = 0;

    /**
     * Called on low battery and for the EXIT_VR_MODE event. It logs the current flag; only when VR
     * is active does it clear the flag, send vrMode 0 to the page and vibrate. Outside VR it
     * changes nothing.
     */
    private void exitVRMode() {
        logger.writeLog("退出VR模式isVRMode=" + isVRMode);
        if (isVRMode) {
            isVRMode = false;
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("vrMode", "0", true)));
            VRmodeShake();
        }
    }

    /**
     * During the guide only: turns point-to-go off on the page and shows the loading view, then
     * after 1.5 s, on a background thread, branches on the armed state. Outside the guide, only
     * the base class runs.
     */
    @Override
    protected void guideLoading() {

        super.guideLoading();

        if (isShowGuide) {
            MessageEvent messageEventSetpointtogo = new MessageEvent();
            messageEventSetpointtogo.setEventType(EventType.SEND_MESSAGE_TO_UI);
            messageEventSetpointtogo.setArgs(getMessage("setpointtogo", "0", true));
            EventBus.getDefault().post(messageEventSetpointtogo);

            MessageEvent messageEvent = new MessageEvent();
            messageEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
            messageEvent.setArgs(getMessage("avatarLoading", "", true));
            EventBus.getDefault().post(messageEvent);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1500); //停留
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Armed: the pause is cleared and loiter is set. Tip 11 follows at an altitude
                    // of 30 or more; below that, after another second, tip 10 is posted to the
                    // page and run locally. Example: alt 30 gives tip 11, and alt 25 gives tip 10.
                    if (CopterClient.isArmed()) {//起飞后
                        UnPaused();
                        setLoiter();
                        boolean tip11 = true;
                        if (CopterClient.alt >= 30) {
                            tip11 = true;
                        } else {
                            tip11 = false;
                        }

                        if (tip11) {
                            callBackAvatarTip11();
                        } else {
                            try {
                                Thread.sleep(1000); //停留
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }


                            MessageEvent messageEventTip10 = new MessageEvent();
                            messageEventTip10.setEventType(EventType.SEND_MESSAGE_TO_UI);
                            messageEventTip10.setArgs(getMessage("avatarTip10", "", true));
                            EventBus.getDefault().post(messageEventTip10);
                            avatarTip10();
                        }


                    } else {
                        // Disarmed: step 1 begins, and after a further 1.5 s on another thread the
                        // first tip is posted. With the battery-limit switch on, avatarTip1
                        // carries true only when bp is above 69, so 70 gives true and 69 gives
                        // false. With the switch off, the guide jumps to avatarTip2.
                        currentStep = 1;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {


                                try {
                                    Thread.sleep(1500); //停留
                                    MessageEvent messageEvent = new MessageEvent();

                                    if (Boolean.valueOf(PropertiesUtils.SWITCH_AVATAR_BATTERY_LIMIT.value())) {
                                        if (bp > 69) {
                                            messageEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
                                            messageEvent.setArgs(getMessage("avatarTip1", "true", true));
                                        } else {
                                            messageEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
                                            messageEvent.setArgs(getMessage("avatarTip1", "false", true));
                                        }

                                    } else {
                                        messageEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
                                        messageEvent.setArgs(getMessage("avatarTip2", "", true));
                                    }

                                    EventBus.getDefault().post(messageEvent);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            }).start();
        }
    }

    /**
     * Main-thread sink for the bus events used here. Every SEND_MESSAGE_TO_UI event, including
     * those posted from the background threads above, reaches the page through sendMessage on this
     * thread. Each event is also passed to the base class afterwards.
     */
    @Override
    public void onEventMainThread(MessageEvent messageEvent) {
        switch (messageEvent.getEventType()) {
            case SEND_MESSAGE_TO_UI:
                String msg = (String) messageEvent.getArgs();
                sendMessage(msg);
                break;
            case TEST_MESSAGE:
                String m = (String) messageEvent.getArgs();
                ToastUtil.showLongToast(getApplicationContext(), m);
                break;

            case BLUETOOTH_DISCONNECT:
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("unconnected", "1", true)));
                break;

            case WEBVIEW_LOADFINISHED:
                // Replays the start page setup through the kept client if it has not run yet;
                // ignored once isInitSetting is set.
                if (!isInitSetting && client != null) {
                    client.onLoadFinished(xWalkWebView, sStartUrl);
                }
                break;

            case CANCEL_LOITER:
                UnPaused();
                break;

            case AVATAR_VIBRATE:
                //短震动
                shake(new long[]{0, 100}, 1);
                break;
            case EXIT_VR_MODE:
                exitVRMode();
                break;
            // Speaks the attached text when it is not blank, then vibrates for 800 ms either way.
            case VR_MODE_VIBRATE:
                    String voiceStr = (String) messageEvent.getArgs();
                    if (!StringUtil.isBlank(voiceStr)) {
                        VoiceUtil.getInstance().speak(voiceStr);
                    }
                    shake(800L);

                break;
            case UPDATE_TAKEOFF_LOCATION:
                LatLng latLng = (LatLng) messageEvent.getArgs();
                if(latLng != null){
                    showTakeoffLocation(latLng);
                }

                break;

            // The argument chooses whether the pause is spoken; a null argument means it is
            // spoken.
            case AVATAR_LOITER:
                boolean isSay = true;
                if (messageEvent.getArgs() != null) {
                    isSay = (boolean) messageEvent.getArgs();
                }
                setPaused(true, isSay);
                break;
        }
        super.onEventMainThread(messageEvent);
    }

    /**
     * Leaves the screen only outside VR, but the camera wifi restore and the ball camera parameter
     * save run in every case.
     */
    protected void back() {
        if (!isVRMode) {
            closeGuideThread();
            super.onBackPressed();
        }
        if (Boolean.valueOf(PropertiesUtils.SWITCH_IS_CLOSE_CAMERA_WIFI.value()) && cameraWifiInfo != null) {//关闭相机wifi，返回时打开wifi
            CameraUtil.openWifi();
            cameraWifiInfo = null;
        }

        saveBallCamParam();
    }

    /**
     * The system back key does nothing in VR, during a smart mode, or while the smart chooser is
     * open. Otherwise takeoff blocks it with voice, a flying, set-up copter gets the page's
     * special_tips prompt with back, and back() runs only on the ground.
     */
    @Override
    public void onBackPressed() {
        if (!isVRMode && currentAerialMode == null && !isShowSmartChooseDiv)//如果不在虚拟现实模式
        {
            if (copterClient.isTakingOff) {
                String text = getString(R.string.negative_for_exiting_while_taking_off_text);
                VoiceUtil.getInstance().speak(text);
                showCopterMessage(text);
            } else {

                if (isInitSetting && isFlying) {
                    MessageEvent messageEvent = new MessageEvent();
                    messageEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
                    messageEvent.setArgs(getMessage("special_tips", "back", false));
                    EventBus.getDefault().post(messageEvent);
                } else {
                    back();
                }
            }
        }

    }

    /**
     * Besides the base cleanup, stops all guide step counters.
     */
    @Override
    protected void closeGuideThread() {
        super.closeGuideThread();

        isStartCount = false;
        isStartCount11 = false;
        isStartCount12 = false;
        isStartCount13 = false;
        isStartCount14 = false;
    }

    /**
     * Resumes the page's timers and shows it before the base resume, then calls
     * initProcessingThread. A copter in GPS mode that is not returning home is paused again unless
     * the guide is shown; setPaused itself still requires a connected, armed copter.
     */
    @Override
    protected void onResume() {
        if (xWalkWebView != null) {
            xWalkWebView.resumeTimers();
            xWalkWebView.onShow();
        }

        super.onResume();
        isFrontFly = false;

        initProcessingThread();


        if (copterClient.isAlreadyChangeGpsMode() && CopterClient.mode != FlightMode.RTL && !isShowGuide) {
            setPaused(true, true);
        }

        isSay = true;
    }

    /**
     * Unconditional unpause: posts setpaused 0, clears the shared flag and cancels the avatar
     * state with "0". Unlike setPaused(false, ...), it skips the connection, arming and battery
     * checks, plays no voice and leaves LY_UnPaused untouched.
     */
    private void UnPaused() {
        MessageEvent messageEvent = new MessageEvent();// 取消暂停消息
        messageEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
        messageEvent.setArgs(getMessage("setpaused", "0", true));
        EventBus.getDefault().post(messageEvent);

        AvatarThread.isUrgentLoiter = false;
        elralioCancelAvatar("0");
    }

    /**
     * Central pause switch. Pausing is refused during the takeoff altitude limit, but unpausing is
     * not. Both directions need a connected, armed copter in GPS mode. On a BMS error, or a
     * low-battery RTL without a low-battery landing, any pause is cleared and the call returns, so
     * the copter cannot be held paused then. In NORMAL mode nothing happens.
     */
    protected void setPaused(boolean isPause, boolean isSay) {
        if (isPause && isTakingOffAndAltLimit()) {
            return;
        }

        if (!copterClient.isCopterConnected()) {
            return;
        }

        if (!CopterClient.isArmed()) {
            return;
        }

        if (!copterClient.isAlreadyChangeGpsMode()) {
            return;
        }
        if (hasBmsError() || copterClient.isLowBatteryRTL()) {
            if (!copterClient.isLowBatteryLand()) {
                if (AvatarThread.isUrgentLoiter) {
                    AvatarThread.isUrgentLoiter = false;
                    setPausedStatus(false);
                }
                return;
            }

        }

        // Both directions clear the page's RTL pause, reset isLowBatteryRtl, mark takeoff as
        // finished, update the page indicator and set loiter before the pause-specific steps.
        if (CopterClient.isArmed() && CopterClient.mode != FlightMode.NORMAL) {
            String message = getMessage("elralioSetRtlPause", "0", true);
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, message));
            isLowBatteryRtl = false;
            isTakeoffFinish = true;
            setPausedStatus(isPause);
            setLoiter();
            if (isPause) { //刹车
                logger.writeLog("setPaused setLoiter");
                // On pause, version 5 stops any smart mode except orbit (set_Yaw). With no smart
                // mode running, currentAerialMode is null, which also differs from set_Yaw, so
                // smartStop is called in that case too.
                if (CURRENT_VERSION == 5 && currentAerialMode != SmartAerialMode.set_Yaw) {
                    smartStop(true, "setPaused");
                }
                AvatarThread.isUrgentLoiter = true;

                if (isSay) {
                    VoiceUtil.getInstance().speak(getString(R.string.urgentLoiter_text));
                }
            } else {
                logger.writeLog("unPaused");
                isInterruptFollowMeAndTip = false;
                AvatarThread.isUrgentLoiter = false;
                // Version 5 unpause: leaving an orbit also quits the orbit centre and clears the
                // smart mode, while other smart modes keep running. Every version 5 unpause clears
                // LY_UnPaused.
                if (CURRENT_VERSION == 5) {
                    if (currentAerialMode == null || currentAerialMode == SmartAerialMode.set_Yaw)
                    {
                        if (currentAerialMode == SmartAerialMode.set_Yaw) {
                            quitOrbitCenter();
                            currentAerialMode = null;
                        }
                    }
                    LY_UnPaused = false;
                }
                elralioCancelAvatar("0");
                if (isSay) {
                    VoiceUtil.getInstance().speak(getString(R.string.not_urgentLoiter_text));
                }
            }
        }
    }

    /**
     * 设置底层暂停状态
     */
    protected boolean setPausedStatus(boolean isPause) {
        // Only updates the page's pause indicator; it does not touch AvatarThread.isUrgentLoiter.
        // Returns false without posting when disconnected, disarmed or not in GPS mode, and true
        // after posting.
        if (!copterClient.isCopterConnected() || !CopterClient.isArmed()) {
            return false;
        }

        if (!copterClient.isAlreadyChangeGpsMode()) {
            return false;
        }

        MessageEvent messageEvent = new MessageEvent();
        if (isPause) { //刹车
            messageEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
            messageEvent.setArgs(getMessage("setpaused", "1", true));
        } else {
            messageEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
            messageEvent.setArgs(getMessage("setpaused", "0", true));
        }
        EventBus.getDefault().post(messageEvent);

        return true;
    }

    /**
     * Leaving the screen stops the page timers, sets ch1out and ch2out to 1500 and mutes speech.
     * If the copter is armed in GPS mode, smart flight stops and the copter is paused with voice.
     * The processing thread is destroyed only when the screen is on and no call is active, so a
     * locked screen or a phone call leaves it running. When disarmed, the thread is destroyed
     * whenever the screen is on.
     */
    @Override
    protected void onPause() {
        super.onPause();
        copterClient.testLog.onPrint("=========onPause=========");
        if (xWalkWebView != null) {
            xWalkWebView.pauseTimers();
            xWalkWebView.onHide();
        }

        boolean flag = isScreenOn();
        LogUtils.d("onPause");
        LogUtils.d("activity= flag=" + flag);
        CopterClient.ch1out = 1500;
        CopterClient.ch2out = 1500;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (CopterClient.isArmed()) {
            if (copterClient.isAlreadyChangeGpsMode()) {
                copterClient.testLog.onPrint("=========setPaused=========");
                smartStop(true, "onPause");
                if (isVRMode) {
                    VRmodeShake();
                }

                if (flag && tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    copterClient.testLog.onPrint("=========destroyProcessingThread=========");
                    destroyProcessingThread();

                }

                setPaused(true, true);
            }
        } else {
            if (isVRMode) {
                VRmodeShake();
            }
            if (flag) {
                destroyProcessingThread();
            }

        }

        //离开界面声音关闭
        isSay = false;

        LogUtils.d(" end onPause");
        isStartCount11 = false;
        isStartCount12 = false;
        isStartCount13 = false;
        isStartCount14 = false;

        tempThread = null;
    }

    /***
     * 判断屏幕是否开启
     */
    private boolean isScreenOn() {
        // API levels above 19 use isInteractive; older ones fall back to isScreenOn.
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        boolean flag = false;

        if (Build.VERSION.SDK_INT > 19) {
            flag = pm.isInteractive();
        } else {
            flag = pm.isScreenOn();
        }
        return flag;
    }

    /**
     * Destroys the page view after the base teardown. An armed copter in GPS mode that is paused
     * is paused again silently, and page messaging is turned off. Speech and the card-exit flag
     * are reset.
     */
    @Override
    protected void onDestroy() {
        LogUtils.d("onDestroy");
        super.onDestroy();
        if (xWalkWebView != null) {
            xWalkWebView.onDestroy();
            xWalkWebView = null;
        }

        if (CopterClient.isArmed() && copterClient.isAlreadyChangeGpsMode()) {
            if (AvatarThread.isUrgentLoiter) {
                setPaused(true, false);
            }
            canSendMessage = false;
        }

        isSay = false;

        isTfExit = false;
    }

    private void testStartVideo() {
        new Thread(new Runnable() {
            int count = 50;
            int successCount = 0;
            int failedCount = 0;

            int photoSuccessCount = 0;
            int photoFailedCount = 0;
            boolean isBusy = false;
            boolean isTakePhoto = false;

            @Override
            public void run() {
                while (count > 0) {
                    if (copterClient.isCopterConnected() && !isBusy) {
                        if (copterClient.getCameraStatus() == CopterClient.CameraStatus.standby) {
                            isBusy = true;
                            if (!isTakePhoto) {
                                isTakePhoto = true;
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                logger.writeLog("takePhoto");
                                copterClient.takePhoto(new OnWriteListener() {
                                    @Override
                                    public void onProgress(long l, long l1) {

                                    }

                                    @Override
                                    public void onSuccess() {
                                        isBusy = false;
                                        photoSuccessCount++;
                                        logger.writeLog("takePhoto success");
                                        AvatarActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastUtil.showShortToast(AvatarActivity.this, "拍照成功" + photoSuccessCount + "/" + (51 - count));
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure() {
                                        isBusy = false;
                                        photoFailedCount++;
                                        logger.writeLog("takePhoto success");
                                        AvatarActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastUtil.showShortToast(AvatarActivity.this, "拍照失败" + photoFailedCount + "/" + (51 - count));
                                            }
                                        });
                                    }
                                });
                            } else {
                                isTakePhoto = false;
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                logger.writeLog("startVideo");
                                copterClient.startVideo(new OnWriteListener() {
                                    @Override
                                    public void onProgress(long l, long l1) {

                                    }

                                    @Override
                                    public void onSuccess() {

                                        logger.writeLog("startVideo success");
                                        AvatarActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastUtil.showShortToast(AvatarActivity.this, "录像开始成功");
                                            }
                                        });
                                        isBusy = false;

                                    }

                                    @Override
                                    public void onFailure() {

                                        logger.writeLog("startVideo failed");
                                        AvatarActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastUtil.showShortToast(AvatarActivity.this, "录像开始失败");
                                            }
                                        });
                                        isBusy = false;

                                    }
                                });
                            }

                        } else if (copterClient.getCameraStatus() == CopterClient.CameraStatus.recording) {
                            isBusy = true;
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            logger.writeLog("stopVideo");
                            copterClient.stopVideo(new OnWriteListener() {
                                @Override
                                public void onProgress(long l, long l1) {

                                }

                                @Override
                                public void onSuccess() {
                                    successCount++;
                                    logger.writeLog("stopVideo success");
                                    AvatarActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.showShortToast(AvatarActivity.this, "录像停止成功：" + successCount + "/" + (50 - count) + "");
                                        }
                                    });
                                    isBusy = false;

                                }

                                @Override
                                public void onFailure() {
                                    failedCount++;
                                    logger.writeLog("stopVideo failed");
                                    AvatarActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.showShortToast(AvatarActivity.this, "录像停止失败：" + failedCount + "/" + (50 - count) + "");
                                        }
                                    });
                                    isBusy = false;

                                }
                            });
                            count--;
                        }
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
