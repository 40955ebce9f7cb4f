/*
 * Runs the selfie flight screen: an embedded XWalk web page drives the copter, and this activity
 * relays state back to it. Navigations the page makes to non-start URLs are parsed into Command
 * values and dispatched by HandleCommand. Results go to the page through SEND_MESSAGE_TO_UI
 * events, which onEventMainThread hands to sendMessage. A processing thread, recreated in onResume
 * and stopped in onPause, calls processing(), which reports arm and Bluetooth transitions and
 * pushes stored stick channels to the copter. The channels are rotated by the angle between copter
 * and phone headings, which onSensorChanged keeps from fused sensor data.
 */
package com.app.ehang.copter.activitys.ghost;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.view.View;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.AccelerometerCalibrationActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.Convert_XY;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.event.Command;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.AvatarThread;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.app.ehang.copter.utils.file.ConfigFile;
import com.app.ehang.copter.utils.file.SoFile;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.FlightMode;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class SelfieActivity extends GhostBaseActivity {
    public static final String MODE_KEY = "mode_key";
    /**
     * Set true once the start page has finished loading and cleared again in onDestroy.
     */
    boolean canSendMessage = false;
    /**
     * Selfie mode passed in the launching intent under MODE_KEY; -1 when the extra is absent.
     */
    private int currentMode = -1;
    XWalkResourceClient client = null;
    boolean isInitSetting = false;
    boolean isArmed = false;
    /**
     * Last Bluetooth state reported to the page: 1 connected, 0 not. It starts at 2 so the first
     * processing pass always reports whichever state holds.
     */
    private int lastWifiStatus = 2;
    private float lastPhoneInBearValue = 0f;
    /**
     * Static, so the flag is shared by every instance and survives the activity being recreated.
     * Land, RTL and Loiter clear it, and the next setchannel command sets it again.
     */
    private static boolean isSetChannel = true;
    /**
     * Latest two-axis stick input from the page; processing() reads it on each pass.
     */
    List<Command.Channel> channels;
    private long lastSendRotateTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enterGuide();
        try {
            setContentView(R.layout.activity_ghost_layout);
        } catch (Throwable e) {
            e.printStackTrace();
            ConfigFile file = new SoFile(ConfigFile.XWALK_CORE_NAME);
            try {
                file.load();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            setContentView(R.layout.activity_ghost_layout);
        }

        sStartUrl = "file:///android_asset/html/html/selfie.html";
        ViewUtils.inject(this);
        initWebView();
        cleanMode();
        AvatarThread.isUrgentLoiter = false;

        // Channel 7 output starts at 1633; processing() sets it back to this value each pass while
        // currentMode is 1.
        CopterClient.ch7out=1633;
    }


    @Override
    protected void enterGuide() {
        isShowGuide = false;
    }


    @Override
    protected void setCurrentVersion() {
        super.setCurrentVersion();
        Intent intent = getIntent();
        // getIntExtra falls back to -1 when the launching intent has no mode, which leaves
        // currentMode unset.
        currentMode = intent.getIntExtra(MODE_KEY, -1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (xWalkWebView != null) {
            xWalkWebView.onDestroy();
            xWalkWebView = null;
        }
        canSendMessage = false;
        isSay = false;
    }


    private void initWebView() {
        copterSetting = copterUtil.getCopterSetting();
        if (copterSetting == null) copterSetting = CopterSetting.getDefault();
        xWalkWebView = (XWalkView) findViewById(R.id.xwalkWebView);
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING,
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        xWalkWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Only the start URL is loaded as a page. Every other URL the page navigates to is a
        // command channel: it is parsed, handled, and the navigation is cancelled by returning
        // true.
        client = new XWalkResourceClient(xWalkWebView) {
            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                if (sStartUrl.equals(url)) {
                    return false;
                }
                Command command = getCommand(url);
                HandleCommand(command);
                return true;
            }

            ;

            @Override
            public void onLoadFinished(XWalkView view, String url) {
                super.onLoadFinished(view, url);
                // The first finished load of the start page enables messaging and voice.
                // isInitSetting makes this run once until onBackPressed clears the flag.
                if (sStartUrl.equals(url)) {
                    if (!isInitSetting) {
                        canSendMessage = true;
                        isInitSetting = true;
                        isSay = true;
                    }
                }

            }

        };
        xWalkWebView.setResourceClient(client);
        xWalkWebView.load(sStartUrl, null);

    }

    ;

    private void HandleCommand(Command command) {
        youcansetexceptmap = true;
        if (command != null) {
            switch (command) {
                case unlock://解锁
                    unLock();
                    break;
                case takeoff://起飞
                    takeOff();
                    break;
                case lock://上锁
                    lock();
                    break;
                case setchannel://摇杆信息
                    isSetChannel = true;
                    // Two channels are stored for processing() to send; a single channel goes
                    // straight to the inherited one-channel overload. Any other count is ignored.
                    if (command.getChannels().size() == 2) {
                        setChannel(command.getChannels());
                    } else if (command.getChannels().size() == 1) {
                        setChannel(command.getChannels().get(0));
                    }
                    break;
                case rtl://返航
                    RTL();
                    break;
                case land://降落
                    Land();
                    break;
                case follow://跟踪
                    follow();
                    break;
                case flyto:// 普通模式飞行至指定点
                    flyTo(command.getPoint());
                    break;
                case badSixModify:
                    startActivity(new Intent(this, AccelerometerCalibrationActivity.class));
                    finish();
                    break;
                case back:// 返回键
                    if (isShowGuide && copterClient.isTakingOff) {
                        String warnMessage = getString(R.string.negative_for_exiting_while_taking_off_text);
                        VoiceUtil.getInstance().speak(warnMessage);
                        showCopterMessage(warnMessage);
                    } else {
                        finishActivity();
                    }
                    break;
                // pause has no body of its own and falls through, so it is handled exactly like
                // loiter.
                case pause://暂停

                case loiter://暂停
                    Loiter();
                    VoiceUtil.getInstance().speak(getString(R.string.speak_Loiter_text));
                    break;
                case lowheight://超过低电子高度
                    lowHeight();
                    break;
                case skylock://天空上锁
                    skyLock();
                    break;
                case lowsatellitegps://卫星少
                    lowSatelliteGPS();
                    break;
                case lowsatellitefly://卫星少
                    lowSatelliteFly();
                    break;
                case lowbattery:
                    lowBattery();
                    break;
                case indoornopoint://室内模式无跟拍
                    indoorNopPoint();
                    break;
                case indoornopause://室内模式无跟拍
                    indoorNoPause();
                    break;
                case indoornogps:
                    indoorNoGPS();
                    break;
                case stopVideo:
                    stopVideo();
                    break;
                case startVideo:
                    startVideo();
                    break;
                case takePhoto:
                    takePhoto();
                    break;
                case newUnlock:
                    newUnlock();
                    break;
                case newTakeoff:
                    newTakeoff();
                    break;
                case please_cancel_companion://请取消环绕
                    pleaseCancelCompanion();
                    break;
                case youcanchoosemode:
                    setMyMode(currentMode);
                    break;
                case beginSelfie:
                    LogUtils.d("beginSelfie=====");
                    startPullFat(currentMode);
                    break;
                case stopSelfie:
                    stopPullFat();
                    LogUtils.d("stopSelfie=====");
                    break;
                case pullOutNumber:
                    LogUtils.d("pullOutNumber value===== " + command.getValue());
                    // map the value (90 = full range) onto channel 7 around 1500
                    double v=(float) command.getValue()/90.0* 400.0 + 1500.0;
                    // The double is truncated to int before narrowing, so a value of 1700.9
                    // becomes 1700.
                    CopterClient.ch7out= (short) (int) v;
                    break;
                case surroundspeed:
                    LogUtils.d("surroundspeed value===== " + command.getValue());
                    break;
            }
        }
    }

    @Override
    public void setChannel(List<Command.Channel> channels) {
        // Lists of any other size are dropped, and the previously stored channels stay in use.
        if (channels.size() == 2) {
            this.channels = channels;
        }


    }

    private void back() {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back while flying does not leave at once. The first press clears isInitSetting and sends
        // a back tip to the page, and a later press exits through back().
        if (isShowGuide && copterClient.isTakingOff) {
            String warnMessage = getString(R.string.negative_for_exiting_while_taking_off_text);
            VoiceUtil.getInstance().speak(warnMessage);
            showCopterMessage(warnMessage);
        } else if (isInitSetting && isFlying) {
            isInitSetting = false;
            MessageEvent messageEvent = new MessageEvent();
            messageEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
            messageEvent.setArgs(getMessage("special_tips", "back", false));
            EventBus.getDefault().post(messageEvent);
        } else {
            back();
        }

    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case SEND_MESSAGE_TO_UI:
                String message = (String) event.getArgs();
                sendMessage(message);
                break;
            case TEST_MESSAGE:
                String m = (String) event.getArgs();
                ToastUtil.showLongToast(getApplicationContext(), m);
                break;
            case BLUETOOTH_DISCONNECT:
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("unconnected", "1", true)));
                break;
            case WEBVIEW_LOADFINISHED:
                // Replays the load-finished handling if the page reported loading before the
                // resource client's own callback set things up.
                if (!isInitSetting) {
                    client.onLoadFinished(xWalkWebView, sStartUrl);
                }
                break;

        }
        super.onEventMainThread(event);
    }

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
                    break;
            }
            // The fused azimuth is in radians; for example π/2 becomes 90 degrees, which is then
            // smoothed by optimizeAzimuth.
            phoneInBear = (float) (sensorFusion.getAzimuth() / Math.PI * 180);//手机朝向的值
            phoneInBear = sensorFusion.optimizeAzimuth(phoneInBear);
        }

    }

    ;

    @Override
    protected void processing() {
        super.processing();
        // Edge detection: the unlock event goes to the page only on the pass where arming is first
        // seen, and only when not already flying. Disarming just resets the flag.
        if (CopterClient.isArmed() && !isArmed) {
            isArmed = true;
            if (!isFlying) {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("unlockevent", "1", true)));
            }
        } else if (!CopterClient.isArmed() && isArmed) {
            isArmed = false;
        }
        if (BaseActivity.copterClient != null) {
            // Posts only when the connection state changes, so the page is not flooded with
            // repeated showBluetooth messages.
            if (isConnectBluetooth() && lastWifiStatus != 1) {//蓝牙已连接且上次状态不是已连接状态
                EventBus.getDefault().post(
                        new MessageEvent(EventType.SEND_MESSAGE_TO_UI,
                                getMessage("showBluetooth", "1", true)));
                lastWifiStatus = 1;
            } else if ((!isConnectBluetooth()) && lastWifiStatus != 0) {
                EventBus.getDefault().post(
                        new MessageEvent(EventType.SEND_MESSAGE_TO_UI,
                                getMessage("showBluetooth", "0", true)));
                lastWifiStatus = 0;
            }
        }

        if (isConnectBluetooth()) {
            if (!bFollowMe) {
                if (channels != null && channels.size() == 2) {
                    if (CopterClient.mode == FlightMode.LOITER
                            || CopterClient.mode == FlightMode.LAND) {
                        Command.Channel channel1 = null, channel2 = null;
                        if (channels.size() == 2) {
                            channel1 = channels.get(0);
                            channel2 = channels.get(1);
                        }
                        if (channel1 != null && channel2 != null) {
                            // Readings from 1495 to 1505 on both axes count as centred and are
                            // snapped to the 1500 neutral value, so small stick jitter does not
                            // move the copter.
                            if (channel1.getValue() >= 1495
                                    && channel1.getValue() <= 1505
                                    && channel2.getValue() >= 1495
                                    && channel2.getValue() <= 1505) {
                                CopterClient.ch1out=1500;
                                CopterClient.ch2out=1500;
                            } else {
                                // Rotates the stick input into the copter's frame using the
                                // heading difference. For example, with copter heading 90 and
                                // phone heading 0 the angle is 0.
                                float deltaAngle = (copterInBear - phoneInBear - 90);
                                Convert_XY mMove=NoheadConvert(channel2.getValue(),channel1.getValue(), deltaAngle);
                                copterClient.SetChannel12(mMove.X, mMove.Y);
                                CopterClient.ch1out= (short) mMove.X;
                                CopterClient.ch2out= (short) mMove.Y;
                            }

                        }
                    }

                } else if (copterClient.isCopterConnected() && CopterClient.mode == FlightMode.LAND) {
                    CopterClient.ch1out=1500;
                    CopterClient.ch2out=1500;
                }
                // While isSetChannel is false, channels are sent only when the copter is not in
                // GUIDED mode.
                if (isSetChannel || CopterClient.mode != FlightMode.GUIDED) {
                    if (CopterClient.mode == FlightMode.RTL) {
                        CopterClient.ch1out=1500;
                        CopterClient.ch2out=1500;
                        CopterClient.ch3out=1500;
                    }
                    if(currentMode==1){
                        CopterClient.ch7out=1633;
                    }

                    copterClient.SetChannel();
                }
            }
        }
    }

    ;


    @Override
    public void Land() {
        // Clearing isSetChannel keeps channel pushes out of GUIDED mode until the page sends its
        // next setchannel command.
        isSetChannel = false;
        stopPullFat();
        super.Land();
    }

    @Override
    public void RTL() {
        isSetChannel = false;
        stopPullFat();
        super.RTL();
    }

    @Override
    public void Loiter() {
        isSetChannel = false;
        stopPullFat();
        super.Loiter();

    }


    @Override
    protected void onResume() {
        super.onResume();
        if (xWalkWebView != null) {
            xWalkWebView.resumeTimers();
            xWalkWebView.onShow();
        }
        // The old thread is destroyed first, so repeated resumes never leave two processing
        // threads running.
        destroyProcessingThread();
        initProcessingThread();


        isSay = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (xWalkWebView != null) {
            xWalkWebView.pauseTimers();
            xWalkWebView.onHide();
        }
        destroyProcessingThread();
        isSay = false;
        // Leaving the screen while flying puts the copter into loiter and announces it, unless it
        // is already returning home.
        if (isFlying && CopterClient.mode != FlightMode.RTL) {
            this.setLoiter();
            VoiceUtil.getInstance().speak(getString(R.string.speak_Loiter_text));
        }
    }

    ;

}
