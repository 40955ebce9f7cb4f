/*
 * Runs the standard flight screen. A Crosswalk web view draws the UI, and every URL it tries to
 * open, other than its start page, is parsed into a Command and dispatched by HandleCommand to
 * flight, camera, guide and multi-waypoint actions. Updates travel back to the page as
 * SEND_MESSAGE_TO_UI events, which onEventMainThread forwards. Waypoint plans are copied into
 * shared static lists, written by a 500 ms timer task that advances as WP_COUNT events arrive,
 * then flown in AUTO mode while a thread polls for arrival. The processing hook turns two page
 * joystick channels into headless stick outputs.
 */
package com.app.ehang.copter.activitys.ghost;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.AccelerometerCalibrationActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.Convert_XY;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.bean.MultiPlanBean;
import com.app.ehang.copter.bean.WayPoint;
import com.app.ehang.copter.bean.thread.Type;
import com.app.ehang.copter.event.Command;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.AvatarThread;
import com.app.ehang.copter.thread.DataBaseThread;
import com.app.ehang.copter.thread.FollowMeThread;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.app.ehang.copter.utils.WayPointUtil;
import com.app.ehang.copter.utils.file.ConfigFile;
import com.app.ehang.copter.utils.file.SoFile;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.CopterParams;
import com.elralio.gcs_amap.comms.FlightMode;
import com.elralio.gcs_amap.comms.OnSdkCallback;
import com.elralio.gcs_amap.comms.OnWriteListener;
import com.elralio.gcs_amap.comms.WayPointBean;
import com.elralio.gcs_amap.comms.ballcam.PhotoQuality;
import com.elralio.gcs_amap.comms.ballcam.PhotoResolution;
import com.elralio.gcs_amap.comms.ballcam.SetISO;
import com.elralio.gcs_amap.comms.ballcam.VideoQuality;
import com.elralio.gcs_amap.comms.ballcam.VideoResolution;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class StandardActivity extends GhostBaseActivity {
    private Runnable taskCompletedRunnble;
    private final static String IS_SHOW_STANDARD_GUIDE_KEY = "is_show_standard_guide_key";
    /**
     * Waypoints of the current plan, shared by all instances. Both btn1 and writeWayPointsAndFly
     * clear and refill it. Its size is the denominator of every writing-progress percentage in
     * writeSuccess.
     */
    static List<WayPoint> points = new ArrayList<WayPoint>();
    /**
     * The beans actually sent to the copter, produced from points by WayPointUtil.getPoints.
     * WriteTask indexes it with its write position and sends its size as the waypoint count, so it
     * must be refilled before writeWayPoints(-1) starts a write.
     */
    static List<WayPointBean> wayPointBeans = new ArrayList<WayPointBean>();
    /**
     * Countdown for repeating the last waypoint. Each WriteTask run at the final position
     * decrements it. Once it is already 0, SET_WAYPOINTS_DONE is posted. cancelTimer puts it back
     * to 5, so every new write starts with the full repeat count.
     */
    private static int lastPointWriteCount = 5;
    /**
     * Gate for pushing channel outputs in processing. flyTo and the btn6 return sequence clear it
     * so that manual channels do not fight guided flight. Loiter, Land, the setchannel command and
     * the end of the btn6 timer set it again.
     */
    public static boolean isSetChannel = true;
    /**
     * The six buttons below are handled together by OnClickEvent. For btn2, btn3, btn4 and btn6
     * the handler reads the current label to decide between the start branch and the stop branch.
     */
    @ViewInject(R.id.btn1)
    Button btn1;
    @ViewInject(R.id.btn2)
    Button btn2;
    @ViewInject(R.id.btn3)
    Button btn3;
    @ViewInject(R.id.btn4)
    Button btn4;
    @ViewInject(R.id.btn5)
    Button btn5;
    @ViewInject(R.id.btn6)
    Button btn6;
    /**
     * Becomes true the first time the start page finishes loading, and goes back to false in
     * onDestroy.
     */
    boolean canSendMessage = false;
    /**
     * True only when the launching intent carries 4 under "version_key". When true,
     * setGimbalheading opens the multi-plan UI, RTL, follow and Land hide the plan, and onPause
     * stops any waypoint write.
     */
    private boolean isOpenMultiPlan = false;
    /**
     * Drives the btn5 sequence on 100 ms ticks counted by SpinUpNumber. The timer is replaced on
     * every press, because a cancelled Timer cannot schedule again.
     */
    Timer photoTimer = null;
    int SpinUpNumber = 0;
    /**
     * Tick counter for mode6Timer in the btn6 return sequence. Each tick compares it with count.
     */
    int index = 0;
    Timer mode6Timer = null;
    XWalkResourceClient client = null;
    /**
     * One-time flag for start-page initialisation in onLoadFinished. onBackPressed also clears it
     * while flying, so that the first back press only shows a tip and the next one exits.
     */
    boolean isInitSetting = false;
    /**
     * Routes camera-setting results to cameraSetSuccess or cameraSetFailed. It stays null until
     * the youcansetexceptmap command creates it.
     */
    OnSdkCallback ballCameraCallback = null;
    /**
     * Raised for 1.5 s by setManualChangeLoiterFlag. While it is up, checkIsArrived ends a
     * waypoint flight without announcing arrival, so a user-triggered loiter or follow is not
     * mistaken for reaching the destination.
     */
    private boolean isPressedLoiterButton = false;
    /**
     * The plan point currently being flown in the FLY_TO_LATLNG_COMPLETED chain. It is reported as
     * flown when the next completion event arrives.
     */
    private static MultiPlanBean flyingPoint;
    /**
     * Once stopWrite sets this, WP_COUNT events no longer advance the waypoint write. Starting a
     * new write clears it.
     */
    private boolean stopWrite = false;
    /**
     * Collects plan points from multiPlan commands. writeWayPointsAndFly moves them into
     * useMultiPlanBeanList and empties this list.
     */
    private LinkedList<MultiPlanBean> addMultiPlanBeanList = new LinkedList<MultiPlanBean>();
    /**
     * Snapshot of the plan being written and flown. FLY_TO_LATLNG_COMPLETED consumes it from the
     * front with pollFirst.
     */
    private LinkedList<MultiPlanBean> useMultiPlanBeanList = new LinkedList<MultiPlanBean>();
    /**
     * Static, so at most one write task and one timer exist across instances. Both are created and
     * cleared only under the StandardActivity.class monitor, either in writeWayPoints or in the
     * static synchronized cancelTimer.
     */
    private static WriteTask writeTask;
    private static Timer writeTimer;
    private int flyDoneCheckSum = 60;
    /**
     * Set when SET_WAYPOINTS_DONE switches the copter to AUTO. While it is true, processing sends
     * no manual channels and the checkIsArrived thread keeps polling. That thread clears it when
     * the copter leaves AUTO.
     */
    private boolean isFlyingWaypoint = false;
    /**
     * Position, yaw and ch7 input recorded by the first btn6 press. The return sequence flies back
     * to this position and steps ch7 and heading back toward these values.
     */
    private LatLng copterPrevLatLng;
    private short copterPrevch7out;
    private float copterPrevYaw;
    /**
     * Yaw and ch7 input recorded at the moment of the return press. They are the starting points
     * of the per-tick interpolation.
     */
    private short copterPrevch7out2;
    private float copterPrevYaw2;
    /**
     * Number of 50 ms ticks in the btn6 return sequence. ch7_rate and yaw_rate are the per-tick
     * changes that cover the recorded difference across those ticks.
     */
    int count;
    float ch7_rate;
    float yaw_rate;
    /**
     * Time of the last setRotate message. processing keeps such messages at least 80 ms apart.
     */
    private long lastSendRotateTime;
    private long writeLogTime;
    @ViewInject(R.id.test_btns)
    LinearLayout test_btns;
    /**
     * Armed state seen on the previous processing pass. Comparing it with the current state lets
     * processing notify the page once per arming instead of on every pass.
     */
    boolean isArmed = false;
    /**
     * Last showBluetooth value sent to the page. It starts at 2, which matches neither 0 nor 1, so
     * the first processing pass always reports the current state.
     */
    private int lastWifiStatus = 2;
    /**
     * Bearing value last sent with setRotate. A new value is sent only if it differs from this by
     * more than 1 degree.
     */
    private float lastPhoneInBearValue = 0f;
    /**
     * Time of the last elralioSetRtlVertical report, which processing limits to about one per
     * second.
     */
    protected long not_low_battery_rtl_check = 0;

    /**
     * Decides the guide flag before the layout exists, loads the start page, and reads the
     * multi-plan switch from the intent. isOpenMultiPlan is set last, but it is only read later,
     * when the page's youcansetexceptmap command reaches setGimbalheading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enterGuide();
        // If inflating the layout throws anything, a SoFile for ConfigFile.XWALK_CORE_NAME is
        // loaded and inflation is retried once. A load failure is only printed, and a second
        // inflation failure propagates out of onCreate.
        try {
            setContentView(R.layout.activity_ghost_layout);
        } catch (Throwable e) {
            e.printStackTrace();
            ConfigFile file = new SoFile(ConfigFile.XWALK_CORE_NAME);
            try {
                file.load();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            setContentView(R.layout.activity_ghost_layout);
        }
        // Must be assigned before initWebView, which loads this URL and compares every navigation
        // against it to tell the start page apart from commands.
        sStartUrl = "file:///android_asset/html/html/pointtogotest.html";
        // Binds the @ViewInject fields and the @OnClick handler. initWebView needs no injected
        // field because it looks up the web view itself.
        ViewUtils.inject(this);

        initWebView();

        cleanMode();
        initAerialMode();
        AvatarThread.isUrgentLoiter = false;
        // The extra defaults to 0 when absent, which leaves multi-plan off.
        int version = getIntent().getIntExtra("version_key", 0);
        if (version == 4)
            isOpenMultiPlan = true;
    }

    /**
     * The guide is requested only when a guide cache exists and its standard part is not done. The
     * base enterGuide runs with that value. Only afterwards does CURRENT_VERSION 4 force the flag
     * off for the rest of the screen.
     */
    @Override
    protected void enterGuide() {
        isShowGuide = false;
        if (guideCacheBean != null && !guideCacheBean.isStandardDone()) {
            isShowGuide = true;
        }
        super.enterGuide();
        if (CURRENT_VERSION == 4) {
            isShowGuide = false;
        }
    }

    /**
     * Sends one waypoint step on each run of the shared 500 ms timer. A negative position sends
     * the waypoint count instead. The task never advances itself: writeWayPoints moves writePos
     * when a WP_COUNT event arrives, and until then the same step is resent every 500 ms.
     */
    class WriteTask extends TimerTask {
        private int writePos;

        public WriteTask(int writePos) {
            this.writePos = writePos;
        }

        public void setWritePos(int writePos) {
            this.writePos = writePos;
        }

        @Override
        public void run() {
            // Position -1 is the opening step of a write. It announces how many beans follow
            // before any single one is sent.
            if (writePos < 0) {

                copterClient.testLog.onPrint("writeCount : " + wayPointBeans.size());
                copterClient.setWPCount((short) wayPointBeans.size());
            } else {
                // writePos is always below the list size here, because writeWayPoints cancels the
                // timer instead of storing a position at or past the end.
                WayPointBean bean = wayPointBeans.get(writePos);
                copterClient.testLog.onPrint("writePos : " + writePos);
                // 最后一个航点重复写入几次后再通知写入完成
                if (writePos == wayPointBeans.size() - 1) {
                    // Trace from a fresh count of 5 at the final position: runs one to five take
                    // it down to 0, and the third run also reports 100% progress. The sixth run
                    // posts SET_WAYPOINTS_DONE and calls cancelTimer, which resets the count to 5,
                    // so the check below does not fire again. The last point is sent six times in
                    // all.
                    if (lastPointWriteCount > 0)
                        lastPointWriteCount--;
                    else {
                        EventBus.getDefault().post(new MessageEvent(EventType.SET_WAYPOINTS_DONE));
                        cancelTimer();
                    }
                    if (lastPointWriteCount == 2) {
                        // points.size() as the position makes writeSuccess compute size*100/size,
                        // which is 100%.
                        writeSuccess(points.size());
                    }
                }
                logger.writeLog("写入航点 Frame=" + bean.getFrame() + " lat=" + bean.getLoc().lat + " lng=" + bean.getLoc().lng + " alt" + bean.getLoc().alt);
                LogUtils.d("SetWP=========");
                // Also runs on the pass that posts done and cancels the timer, so that final pass
                // still sends the waypoint once more.
                copterClient.SetWP(bean.getLoc(), (short) writePos, bean.getFrame());
            }
        }
    }

    /**
     * Handles the six buttons by writing raw channel values straight into copterClient's output
     * fields. The first press of a toggling button starts a manoeuvre; pressing again while it
     * shows the other label centres ch1 to ch4 at 1500 and loiters. All the ids are Buttons, so
     * the cast is valid for every case.
     */
    @Override
    @OnClick({R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6})
    public void OnClickEvent(View view) {
        String buttonText = ((Button) view).getText().toString();
        switch (view.getId()) {
            case R.id.btn1:
                // Four fixed plan points are appended to the snapshot list. The list is not
                // cleared first.
                useMultiPlanBeanList.add(new MultiPlanBean(1, "113.11231511", "113.11231611"));
                useMultiPlanBeanList.add(new MultiPlanBean(2, "113.11231141", "113.11231611"));
                useMultiPlanBeanList.add(new MultiPlanBean(3, "113.112311412", "113.11231711"));
                useMultiPlanBeanList.add(new MultiPlanBean(4, "113.11233111", "113.11231311"));

                if (useMultiPlanBeanList != null) {
                    EventBus.getDefault().post(new MessageEvent(EventType.SHOW_PROGRESS_DIALOG, "正在写入航点"));
                    logger.writeLog("show loading");
                    logger.writeLog("useMultiPlanBeanList=" + useMultiPlanBeanList);
                    wayPointBeans.clear();
                    points.clear();
                    for (MultiPlanBean bean : useMultiPlanBeanList) {
                        WayPoint p = new WayPoint();
                        p.latLng = bean.getLatLng();
                        // Every waypoint takes targetAlt truncated to an int. writeWayPointsAndFly
                        // derives the height differently.
                        p.height = (int) targetAlt;
                        points.add(p);
                    }
                    wayPointBeans.addAll(WayPointUtil.getPoints(points));

                    stopWrite = false;
                    // Starts the write at -1, so the count goes out first. Unlike
                    // writeWayPointsAndFly, this path does not clear the copter's stored waypoints
                    // and does not switch to LOITER first.
                    writeWayPoints(-1);

                }
                break;
            case R.id.btn2:
                // Stop branch: ch1 to ch4 are centred before Loiter, so no offset is left on the
                // outputs when the mode changes. The gimbal pitch returns to Glasses.
                if (StringUtil.equals("停止", buttonText)) {
                    copterClient.ch1out = 1500;
                    copterClient.ch2out = 1500;
                    copterClient.ch3out = 1500;
                    copterClient.ch4out = 1500;
                    Loiter();
                    VoiceUtil.getInstance().speak(getString(R.string.speak_Loiter_text));
                    copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.Glasses);
                    btn2.setText("垂直拉升");

                } else {
                    // Start branch: pitch switches to ScrollBar, ch3out is raised to 1900 and
                    // ch7out is set to 1900, with the other channels centred.
                    copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.ScrollBar);
                    copterClient.ch7out = CopterClient.ch7in;
                    btn2.setText("停止");
                    copterClient.ch1out = 1500;
                    copterClient.ch2out = 1500;
                    copterClient.ch3out = 1900;
                    copterClient.ch4out = 1500;
                    copterClient.ch7out = 1900;
                }
                break;
            case R.id.btn3:
                if (StringUtil.equals("停止", buttonText)) {
                    copterClient.ch1out = 1500;
                    copterClient.ch2out = 1500;
                    copterClient.ch3out = 1500;
                    copterClient.ch4out = 1500;
                    Loiter();
                    VoiceUtil.getInstance().speak(getString(R.string.speak_Loiter_text));
                    copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.Glasses);
                    btn3.setText("旋转拉升");

                } else {
                    copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.ScrollBar);
                    copterClient.ch7out = CopterClient.ch7in;
                    btn3.setText("停止");


                    // Same as btn2, except that ch3out is 1800 and ch4out is offset to 1425 at the
                    // same time.
                    copterClient.ch1out = 1500;
                    copterClient.ch2out = 1500;
                    copterClient.ch3out = 1800;
                    copterClient.ch4out = 1425;
                    copterClient.ch7out = 1900;
                }
                break;
            case R.id.btn4:
                if (StringUtil.equals("停止", buttonText)) {
                    copterClient.ch1out = 1500;
                    copterClient.ch2out = 1500;
                    copterClient.ch3out = 1500;
                    copterClient.ch4out = 1500;
                    Loiter();
                    VoiceUtil.getInstance().speak(getString(R.string.speak_Loiter_text));
                    btn4.setText("水平侧拉");
                    copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.Glasses);

                } else {
                    copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.ScrollBar);
                    copterClient.ch7out = CopterClient.ch7in;
                    btn4.setText("停止");
                    // The cached loiter speed parameter is divided by 100, and four bands pick
                    // ch1out. For example, a cached 2500 becomes 25, which falls in the below-30
                    // band and gives 1150. With no cached value the output is also 1150.
                    Float loiterSpeed = copterClient.getCachedCopterParam(CopterParams.WPNAV_LOIT_SPEED);
                    if (loiterSpeed != null) {
                        loiterSpeed /= 100;
                        if (loiterSpeed < 20) {
                            copterClient.ch1out = 1100;
                        } else if (loiterSpeed < 30) {
                            copterClient.ch1out = 1150;
                        } else if (loiterSpeed < 40) {
                            copterClient.ch1out = 1210;
                        } else {
                            copterClient.ch1out = 1320;
                        }
                    } else {
                        copterClient.ch1out = 1150;
                    }
                    copterClient.ch2out = 1500;
                    copterClient.ch3out = 1500;
                    copterClient.ch4out = 1500;
                }
                break;
            case R.id.btn5:
                copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.ScrollBar);
                copterClient.ch7out = CopterClient.ch7in;
                copterClient.ch1out = 1500;
                copterClient.ch2out = 1500;
                copterClient.ch3out = 1500;
                copterClient.ch4out = 1500;
                copterClient.ch7out = 1900;
                // Starts 3 s after the press, with one tick every 100 ms. Ticks 0 to 79 hold ch3
                // at 1800 and ch4 at 1425. Ticks 80 to 149 lower ch7out by 5 per tick, 70 × 5 =
                // 350, so ch7out goes from 1900 to 1550. Ticks 150 to 249 change nothing. Ticks
                // 250 to 279 centre ch3 and ch4. Tick 280 ends the sequence.
                SpinUpNumber = 0;
                stopTimer(photoTimer);
                photoTimer = new Timer();
                photoTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (SpinUpNumber < 80) {
                            copterClient.ch3out = 1800;
                            copterClient.ch4out = 1425;
                        } else if (SpinUpNumber < 150) {
                            copterClient.ch7out -= 5;
                        } else if (SpinUpNumber >= 250) {
                            if (SpinUpNumber < 280) {
                                copterClient.ch3out = 1500;
                                copterClient.ch4out = 1500;
                            } else {
                                copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.Glasses);
                                // The timer cancels itself from inside its own task and clears the
                                // field, so the next press creates a fresh Timer.
                                photoTimer.cancel();
                                photoTimer = null;
                                Loiter();
                                VoiceUtil.getInstance().speak(getString(R.string.speak_Loiter_text));
                            }
                        }
                        SpinUpNumber++;
                    }
                }, 3000, 100);
                break;
            case R.id.btn6:
                // Two-press sequence. The first press records the current position, yaw and ch7
                // input. The second flies back to that position while stepping ch7 and heading
                // back to the recorded values.
                if (StringUtil.equals("返回", buttonText)) {
                    btn6.setText("P2P");
                    Float speed = copterClient.getCachedCopterParam(CopterParams.WPNAV_SPEED);
                    // Without a cached WPNAV_SPEED, or with targetAlt at 5 or below, the second
                    // press only restores the label and does nothing else.
                    if (speed != null && targetAlt > 5)
                    {
                        double distance = copterUtil.CalcDistance(copterPrevLatLng, new LatLng(CopterClient.CopterLat, CopterClient.CopterLng));
                        // Travel time is distance / (speed/100), which becomes 50 ms ticks via
                        // ×1000/50 and is then doubled. Example: distance 100 and speed 500 give
                        // 100/5 = 20, then 20×1000/50 = 400, so count = 800 ticks, about 40 s.
                        count = (int) (distance / (speed / 100) * 1000 / 50) * 2;
                        logger.writeLog("count=" + count + " speed=" + speed + " distance=" + distance);
                        copterPrevch7out2 = CopterClient.ch7in;
                        ch7_rate = (float) (copterPrevch7out2 - copterPrevch7out) / count;
                        copterPrevYaw2 = CopterClient.yaw;
                        logger.writeLog("copterPrevYaw1=" + copterPrevYaw + " copterPrevYaw2" + copterPrevYaw2);
                        // Picks the shorter way round. Example: recorded 350 and current 10 give a
                        // difference of -340, which becomes 20/count per tick. The heading then
                        // moves from 10 down to -10, which is 350, instead of sweeping through 340
                        // degrees. A difference of +340 becomes -20/count in the same way.
                        float yaw21sub = copterPrevYaw2 - copterPrevYaw;
                        if (Math.abs(yaw21sub) > 180) {
                            if (yaw21sub > 0) yaw_rate = (yaw21sub - 360) / count;
                            else             yaw_rate = (360 + yaw21sub) / count;
                        } else {
                            yaw_rate = yaw21sub / count;
                        }
                        // Stops processing from pushing channels while FlyTo is in control. The
                        // timer below restores the flag after its last tick.
                        isSetChannel = false;
                        copterClient.FlyTo(copterPrevLatLng.latitude, copterPrevLatLng.longitude, targetAlt);
                        copterClient.FlyTo(copterPrevLatLng.latitude, copterPrevLatLng.longitude, targetAlt);
                        copterClient.FlyTo(copterPrevLatLng.latitude, copterPrevLatLng.longitude, targetAlt);
                        index = 0;
                        stopTimer(mode6Timer);
                        mode6Timer = new Timer();
                        // Runs every 50 ms with no initial delay. At tick n, ch7out is the
                        // return-time ch7 minus n×ch7_rate and the heading is the return-time yaw
                        // minus n×yaw_rate, with ch1 to ch4 centred. When index reaches count, the
                        // timer cancels itself.
                        mode6Timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                index++;
                                if (index < count) {
                                    float yaw = copterPrevYaw2 - (yaw_rate * index);
                                    copterClient.ch7out = (short) (copterPrevch7out2 - (ch7_rate * index));
                                    copterClient.ch1out = 1500;
                                    copterClient.ch2out = 1500;
                                    copterClient.ch3out = 1500;
                                    copterClient.ch4out = 1500;
                                    copterClient.SetMobileOutHead(yaw);

                                } else {
                                    mode6Timer.cancel();
                                    mode6Timer = null;
                                    isSetChannel = true;
                                }
                            }
                        }, 0, 50);
                    }
                } else {
                    btn6.setText("返回");
                    // First press: the label changes so the next press takes the return branch,
                    // and the current position, yaw and ch7 input become the point to come back
                    // to.
                    copterPrevLatLng = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
                    copterPrevYaw = CopterClient.yaw;
                    copterPrevch7out = CopterClient.ch7in;
                }
                break;
        }
    }


    /**
     * The web view is destroyed and dropped after the base teardown. The message and voice flags
     * are cleared so nothing more is sent to the page.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (xWalkWebView != null) {
            xWalkWebView.onDestroy();
            xWalkWebView = null;
        }

        canSendMessage = false;
        isSay = false;
        isTfExit = false;
    }

    /**
     * Accepts null. A cancelled java.util.Timer cannot schedule again, so callers always assign a
     * new Timer after calling this.
     */
    private void stopTimer(Timer timer) {
        if (timer != null)
            timer.cancel();
    }

    /**
     * Falls back to CopterSetting.getDefault() when none is stored. It then loads the start page
     * with a resource client that turns every other navigation into a Command.
     */
    private void initWebView() {

        copterSetting = copterUtil.getCopterSetting();
        if (copterSetting == null) {
            copterSetting = CopterSetting.getDefault();
        }
        xWalkWebView = (XWalkView) findViewById(R.id.xwalkWebView);
        XWalkPreferences.setValue("remote-debugging", true);
        xWalkWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        client = new XWalkResourceClient(xWalkWebView) {

            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                boolean bRet = false;
                // Only the start URL is allowed to load. Any other URL is parsed into a Command
                // and handled, and returning true stops the web view from navigating to it.
                if (sStartUrl.equals(url)) {
                    bRet = false;
                } else {
                    Command command = getCommand(url);
                    HandleCommand(command);
                    bRet = true;
                }
                return bRet;
            }

            @Override
            public void onLoadFinished(XWalkView view, String url) {
                super.onLoadFinished(view, url);
                // The first completed load of the start URL enables messaging and speech.
                // isInitSetting keeps later reloads, including ones replayed from
                // WEBVIEW_LOADFINISHED, from repeating this.
                if (sStartUrl.equals(url) && !isInitSetting) {
                    canSendMessage = true;
                    isInitSetting = true;
                    isSay = true;
                }
            }

        };
        xWalkWebView.setResourceClient(client);
        xWalkWebView.load(sStartUrl, null);
    }

    // 所有的指令都应该在这里执行
    private void HandleCommand(Command command) {
        if (command != null && command == Command.myerror) {
            refresh();
            return;
        }

        // 如果界面还未加载完毕，不响应
        if (!youcansetexceptmap && command != Command.youcansetexceptmap)
            return;

        if (command != null) {
            switch (command) {
                // With a valid gimbal version and a gyro that has neither initialised nor been
                // forced, the gimbal-modify prompt is shown with this command. skipGimbalModify
                // later reopens the matching box from want2TakeoffOrUnlock.
                case wantToUnlock:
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
                case wantToTakeoff:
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
                    unLock();
                    break;
                case takeoff:
                    takeOff();
                    break;
                case lock:
                    lock();
                    break;
                case setchannel:
                    // Two channels are stored for the headless conversion in processing. A single
                    // channel goes to the one-channel overload instead. isSetChannel is turned on
                    // in either case.
                    isSetChannel = true;
                    if (command.getChannels().size() == 2)
                        setChannel(command.getChannels());
                    else if (command.getChannels().size() == 1) {
                        setChannel(command.getChannels().get(0));
                    }
                    break;
                case rtl:
                    RTL();
                    break;
                case land:
                    Land();
                    break;
                case follow:
                    follow();
                    break;
                case flyto:
                    // Point-to-go requests are ignored while a takeoff is in progress.
                    if (!copterClient.isTakingOff) {
                        flyTo(command.getPoint());
                    }
                    break;
                case badSixModify:
                    startActivity(new Intent(StandardActivity.this, AccelerometerCalibrationActivity.class));
                    finish();
                    break;
                case back:
                    if (copterClient.isTakingOff) {
                        String str = getString(R.string
                                .negative_for_exiting_while_taking_off_text);
                        VoiceUtil.getInstance().speak(str);
                        showCopterMessage(str);
                    } else {
                        finishActivity();
                    }
                    break;
                case loiter:
                    logger.writeLog("enter loiter");
                    // Loitering is refused while isTakingOffAndAltLimit reports a takeoff still
                    // under its altitude limit. Only the first log line is written in that case.
                    if (!isTakingOffAndAltLimit()) {
                        logger.writeLog("enter loiter success");
                        Loiter();
                        VoiceUtil.getInstance().speak(getString(R.string.speak_Loiter_text));
                    }
                    break;
                case lowheight:
                    lowHeight();
                    break;
                case skylock:
                    skyLock();
                    break;
                case lowsatellitegps:
                    lowSatelliteGPS();
                    break;
                case lowsatellitefly:
                    lowSatelliteFly();
                    break;
                case lowbattery:
                    lowBattery();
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
                case youcansetmap:
                    // Sets the map type 300 ms later on a background thread, so this dispatch does
                    // not wait on the sleep.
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
                case youcansetexceptmap:
                    // The page's readiness signal opens the gate above. It then runs the base
                    // setup and gimbal heading, which is where multi-plan opens, starts the guide,
                    // and creates the camera callback.
                    youcansetexceptmap = true;
                    initSetting();
                    setGimbalheading();
                    guideLoading();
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
                case please_cancel_companion:
                    pleaseCancelCompanion();
                    break;
                //------------------------------------------教学的内容

                case teachTip1:
                    teachTip1();
                    break;
                case teachTip2:
                    teachTip2();
                    // Some tips also record currentStep. Loiter ends the guide once the step has
                    // reached 23 while flying.
                    currentStep = 2;
                    break;
                case teachTip4:
                    teachTip4();
                    currentStep = 4;
                    break;
                case teachTip7:
                    teachTip7();
                    break;
                case teachTip8:
                    teachTip8();
                    break;
                case teachTip9:
                    teachTip9();
                    currentStep = 9;
                    break;
                case teachTip10:
                    teachTip10();
                    currentStep = 10;
                    break;
                case teachTip13:
                    teachTip13();
                    currentStep = 13;
                    break;
                case teachTip14:
                    teachTip14();
                    break;
                case teachTip15:
                    teachTip15();
                    break;
                case teachTip16:
                    teachTip16();
                    break;
                case teachTip17:
                    teachTip17();
                    break;
                case teachTip18:
                    teachTip18();
                    break;
                case teachTip19:
                    teachTip19();
                    break;
                case teachTip20:
                    teachTip20();
                    break;
                case teachTip21:
                    teachTip21();
                    break;
                case teachTip22:
                    teachTip22();
                    break;
                case teachTip23:
                    teachTip23();
                    break;
                case teachTip24:
                    teachTip24();
                    break;
                case please_follow:
                    pleaseFollow();
                    break;

                case pleaseWaitRtl:
                    pleaseWaitRtl();
                    break;

                case myerror:
                    refresh();
                    break;
                case wantSmart:
                    enterSmart();
                    break;
                case smartStop:
                    smartStop(true, "标准版 smartStop ");
                    break;
                case elralioGs:
                    follow();
                    break;
                case elralioQj:
                    elralioQjStart();
                    break;
                case stopSmartehangQj:
                    smartStop(true, "标准版 stopSmartehangQj ");
                    break;
                case elralioCz:
                    elralioCzStart();
                    break;
                case stopSmartehangCz:
                    smartStop(true, "标准版 stopSmartehangCz ");
                    break;
                case elralioXz:
                    elralioXzStart();
                    break;
                case stopSmartehangXz:
                    smartStop(true, "标准版 stopSmartehangXz ");
                    break;
                case elralioXzN:
                    elralioXzNStart();
                    break;
                case stopSmartehangXzN:
                    smartStop(true, "标准版 stopSmartehangXzN ");
                    break;
                case elralioSpR:
                    elralioSpRStart();
                    break;
                case elralioSpL:
                    elralioSpLStart();
                    break;
                case stopSmartehangSp:
                    smartStop(true, "标准版 stopSmartehangSp ");
                    break;
                case stopSmartehangGs:
                    smartStop(true, "标准版 stopSmartehangGs ");
                    break;
                case wantInSetting://标准版的进入的方法
                    // Needs a connected copter that is not in takeoff. Settings page 2 is shown
                    // when a gimbal version is known and the ball camera firmware is above
                    // CAMBALL_FIRMWARE_199; otherwise page 0 is shown. An armed copter with no
                    // battery error, no low-battery RTL or land, and no guide also loiters.
                    if (copterClient.isCopterConnected() && !isTakingOffAndAltLimit()) {
                        if (!StringUtil.isBlank(copterClient.getGimbalVersion()) &&
                                copterUtil.BallCamFirmwareGreaterThan(CopterUtil.CAMBALL_FIRMWARE_199)) {
                            showCameraSetting(2);
                        } else {
                            showCameraSetting(0);
                        }
                        if (CopterClient.isArmed() && !hasBmsError() && !copterClient.isLowBatteryRTL() && !copterClient.isLowBatteryLand() && !isShowGuide) {
                            Loiter();
                            VoiceUtil.getInstance().speak(getString(R.string.speak_Loiter_text));
                        }
                        isBeInCamBallSetting = true;
                    }
                    break;

                case xj2://指示灯xj，值1是全部开启，2是仅大灯，3是全部关闭
                    // Values outside 1 to 3 change nothing.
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
                    }
                    break;
                case xj1://俯仰值
                    switch (command.getValue()) {
                        // 俯视
                        case 1:
                            copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.ScrollBar);
                            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setgimbalpitch", "1", true)));
                            // Looking down also drives ch7out to 1567 directly. Looking ahead
                            // leaves ch7out unchanged.
                            copterClient.ch7out = 1567;
                            break;
                        // 前视
                        case 2:
                            copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.Glasses);
                            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setgimbalpitch", "0", true)));
                            break;
                        default:
                            break;
                    }
                    //保存CopterSeting设置到数据库
                    try {
                        // Whatever the value, the setting is queued for storage under type code
                        // 1002 and success is reported to the page.
                        DataBaseThread.DB_queue.put(new Type(1002, copterSetting));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    cameraSetSuccess();
                    break;
                case sp4://录像开关 ，1是开始，2是关闭
                    switch (command.getValue()) {
                        case 1:
                            setCopterAutoVideo(CopterSetting.AutoVideo.Start, ballCameraCallback);
                            break;
                        case 2:
                            setCopterAutoVideo(CopterSetting.AutoVideo.Stop, ballCameraCallback);
                            break;
                    }
                    break;
                case zp1:// 拍照分辨率
                    // The command value is a 1-based index into the enum constants, with the upper
                    // bound checked against each enum's size. For example, value 3 selects
                    // values()[2], the third photo resolution.
                    if (command.getValue() <= 3) {
                        writeBollCamParam(new PhotoResolution(PhotoResolution.Value.values()[command.getValue() - 1]), ballCameraCallback);
                    }
                    break;
                case zp2:// 拍照画质
                    if (command.getValue() <= 4) {
                        writeBollCamParam(new PhotoQuality(PhotoQuality.Value.values()[command.getValue() - 1]), ballCameraCallback);
                    }
                    break;
                case zp3:// ISO感光度
                    if (command.getValue() <= 6) {
                        writeBollCamParam(new SetISO(SetISO.Value.values()[command.getValue() - 1]), ballCameraCallback);
                    }
                    break;
                case sp1:// 录像分辨率
                    if (command.getValue() <= 8) {
                        writeBollCamParam(new VideoResolution(VideoResolution.Value.values()[command.getValue() - 1]), ballCameraCallback);
                    }
                    break;
                case sp3://录像画质
                    if (command.getValue() <= 3) {
                        writeBollCamParam(new VideoQuality(VideoQuality.Value.values()[command.getValue() - 1]), ballCameraCallback);
                    }
                    break;
                case skipGimbalModify:
                    if (copterClient.isCopterConnected()) {
                        // On success the forced flag is set and the unlock or takeoff box that the
                        // prompt had interrupted is reopened. On failure the flag is cleared and
                        // nothing is shown.
                        copterClient.forceGimbalGyroInitial(new OnSdkCallback() {

                            @Override
                            public void onSuccess() {
                                isForceGimbalGyroInitial = true;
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
                            }

                            @Override
                            public void onFailure() {
                                isForceGimbalGyroInitial = false;
                            }
                        });
                    }
                    break;
                case xj3:
                    // Value 2 selects the non-soft pitch speed, and any other value keeps soft
                    // mode. The choice is sent to the copter and also saved locally.
                    boolean isSoftMode = true;
                    if (command.getValue() == 2)
                        isSoftMode = false;
                    copterClient.setGimbalPitchSpeed(isSoftMode, ballCameraCallback);
                    copterUtil.saveGimbalPitchSpeed(isSoftMode);
                    break;
                case elralioNoPoint:
                    // Low-battery RTL takes priority. The waypoint-unavailable message appears
                    // only when there is no battery error. If neither applies, nothing is said.
                    if (copterClient.isLowBatteryRTL()) {
                        String str1 = ResourceManager.getString(R.string.Gps_Low_battery_Drone_will_auto_return_now);
                        VoiceUtil.getInstance().speak(str1);
                        ToastUtil.showShortToast(StandardActivity.this, str1);
                    } else if (!hasBmsError()) {
                        String str1 = ResourceManager.getString(R.string.can_not_point_when_way_point);
                        VoiceUtil.getInstance().speak(str1);
                        ToastUtil.showShortToast(StandardActivity.this, str1);
                    }
                    break;
                case exitCameraSettingDiv:
                    // Leaving the camera settings stores the ball camera parameters and clears the
                    // flag that wantInSetting raised.
                    saveBallCamParam();
                    isBeInCamBallSetting = false;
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
                case mapLayerComplete:
                    mapLayerComplete = true;
                    break;
                case cancelWriting:
                    stopWrite();
                    break;
                case multiPlan:
                    logger.writeLog("enter multiPlan");
                    // A bean that contains() finds already in the list is replaced in place.
                    // Otherwise it is appended, so repeated edits to one point keep its original
                    // position. The local index hides the field of the same name.
                    MultiPlanBean multiPlanBean = command.getMultiPlanBean();
                    LogUtils.d("" + addMultiPlanBeanList);
                    if (multiPlanBean != null) {
                        if (addMultiPlanBeanList.contains(multiPlanBean)) {
                            int index = addMultiPlanBeanList.indexOf(multiPlanBean);
                            addMultiPlanBeanList.set(index, multiPlanBean);
                            logger.writeLog("addMultiPlanBeanList update multiPlan");
                        } else {
                            addMultiPlanBeanList.add(multiPlanBean);
                            logger.writeLog("addMultiPlanBeanList add multiPlan");
                        }
                    }

                    break;
                case multiPlanToGo:
                    writeWayPointsAndFly();
                    break;
                case tfExit:
                    isTfExit = true;
                    hideNoTfCard();
                    break;
                case clickCameraGrey:
                    if (copterClient.isCopterConnected() && !copterClient.hasSdCard())
                        showCopterMessage(ResourceManager.getString(R.string.camera_sd_card_is_not_correctly_inserted_text));
                    break;
                case lowHeightNoWaypoints:
                    showCopterMessageSay(ResourceManager.getString(R.string.waypoints_enable_at_height_no_less_than_8_meters));
                    break;
            }
        }
        recordUserAction(command);
    }


    private void setCopterHead() {
        LatLng firstWayPoint = points.get(0).latLng;
        LatLng copter = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
        copterClient.testLog.onPrint("开始转头：copter = " + copter.toString() + " ,firstWayPoint = " + firstWayPoint.toString());
        CopterUtil copterUtil = CopterUtil.newInstance();
        double tg_angle = copterUtil.CalcAngle(copter, firstWayPoint);
        float yaw = (float) (CopterClient.rad2deg * tg_angle);
        copterClient.SetMobileOutHead(yaw);
    }

    /**
     * Each call raises the flag and starts its own thread, which lowers it 1.5 s later.
     */
    private void setManualChangeLoiterFlag() {
        isPressedLoiterButton = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                isPressedLoiterButton = false;
            }
        }).start();
    }

    /**
     * Holds the same class monitor as the static synchronized cancelTimer, so starting and
     * stopping cannot interleave. A position at or past the end cancels the write. Otherwise the
     * single task has its position moved, and the task and 500 ms timer are created only if
     * absent. The first run is immediate.
     */
    private void writeWayPoints(int writePos) {
        synchronized (StandardActivity.class) {
            if (writePos >= wayPointBeans.size()) {
                cancelTimer();
            } else {
                if (writeTask == null) {
                    writeTask = new WriteTask(writePos);
                } else
                    writeTask.setWritePos(writePos);
                if (writeTimer == null) {
                    writeTimer = new Timer();
                    writeTimer.schedule(writeTask, 0, 500);
                }
            }
        }
    }


    /**
     * Switches to LOITER, shows progress at 1%, snapshots the collected plan and empties the
     * collection. It then clears the copter's waypoints and starts writing only after that clear
     * succeeds.
     */
    private void writeWayPointsAndFly() {
        copterClient.setMode(FlightMode.LOITER, true);
        copterClient.testLog.onPrint("开始写航点");
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setWritingRate", "1", true)));
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showWritingRate", "", true)));
        useMultiPlanBeanList.clear();
        useMultiPlanBeanList.addAll(addMultiPlanBeanList);
        addMultiPlanBeanList.clear();
        if (useMultiPlanBeanList != null) {
            points.clear();
            for (MultiPlanBean bean : useMultiPlanBeanList) {
                WayPoint p = new WayPoint();
                p.latLng = bean.getLatLng();
                // Each point takes the current altitude truncated to an int, with 10 as the floor.
                // For example, 7.6 gives 10 and 23.9 gives 23.
                p.height = CopterClient.alt > 10 ? (int) CopterClient.alt : 10;
                points.add(p);
            }

            wayPointBeans.clear();
            wayPointBeans.addAll(WayPointUtil.getPoints(points));

            stopWrite = false;
            copterClient.clearAllWayPoints(new OnSdkCallback() {

                @Override
                public void onSuccess() {
                    writeWayPoints(-1);
                }

                @Override
                public void onFailure() {
                    // The failure callback may arrive off the UI thread, so stopping and the
                    // message are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopWrite();
                            showCopterMessageSay(getString(R.string.operate_failed));
                        }
                    });
                }
            });


        }
    }


    /**
     * Sets stopWrite so late WP_COUNT events cannot restart the write, then hides the progress bar
     * and the plan and cancels the timer.
     */
    private void stopWrite() {
        stopWrite = true;
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hideWritingRate", "", true)));
        elralioHidePlan();
        cancelTimer();
    }

    /**
     * Cancels the task as well as the timer, and nulls both so writeWayPoints builds fresh ones
     * next time. It also restores the last-point repeat count to 5. Because it is static, it stops
     * the write whichever instance started it.
     */
    public static synchronized void cancelTimer() {
        logger.writeLog("cancelTimer");
        LogUtils.d("cancelTimer");
        if (writeTask != null) {
            writeTask.cancel();
            writeTask = null;
        }
        if (writeTimer != null) {
            writeTimer.cancel();
            writeTimer = null;
        }
        lastPointWriteCount = 5;
    }

    /**
     * Stops the fly-to task, drops the remaining points and hides the plan. After this,
     * FLY_TO_LATLNG_COMPLETED no longer chains more points, because isFlyingPlan is false.
     */
    private void cleanMultiPlanToGo() {
        stopFlyToTask();
        useMultiPlanBeanList.clear();
        elralioHidePlan();
        isFlyingPlan = false;
    }

    @Override
    public void RTL() {
        if (isOpenMultiPlan)
            elralioHidePlan();
        super.RTL();
        if (isShowGuide)
            callBackTeachTip23();
    }

    @Override
    public void follow() {
        // The manual flag is raised first, so when follow moves the copter out of AUTO,
        // checkIsArrived does not treat the change as arrival.
        setManualChangeLoiterFlag();
        if (isOpenMultiPlan)
            elralioHidePlan();
        super.follow();
    }

    @Override
    protected void guideLoading() {
        super.guideLoading();
        // Guide only. After 2 s, a copter already flying jumps to tip 22. Otherwise the loading
        // view is shown, and 2 s later tip 1 is sent with "true" or "false" depending on whether
        // bp exceeds 69, and the step becomes 1.
        if (isShowGuide) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (isFlying) {
                        callBackTeachTip22();
                    } else {
                        MessageEvent teachLoadingEvent = new MessageEvent();
                        teachLoadingEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
                        teachLoadingEvent.setArgs(getMessage("teachLoading", "", true));
                        EventBus.getDefault().post(teachLoadingEvent);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(2000);
                                    MessageEvent event = new MessageEvent();
                                    if (bp > 69) {
                                        event.setEventType(EventType.SEND_MESSAGE_TO_UI);
                                        event.setArgs(getMessage("teachTip1", "true", true));
                                    } else {
                                        event.setEventType(EventType.SEND_MESSAGE_TO_UI);
                                        event.setArgs(getMessage("teachTip1", "false", true));
                                    }
                                    EventBus.getDefault().post(event);
                                    currentStep = 1;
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
     * The last two-channel list received from the page. processing reads it to build stick
     * outputs.
     */
    List<Command.Channel> channels;

    @Override
    public void setChannel(List<Command.Channel> channels) {
        // Lists of any other size are ignored, so the previous pair stays in effect.
        if (channels.size() == 2)
            this.channels = channels;
    }

    private void back() {
        // The base back handling runs before the ball camera parameters are saved.
        super.onBackPressed();
        saveBallCamParam();
    }

    @Override
    public void onBackPressed() {
        // Back is refused during takeoff. While flying with setup done, the first press clears
        // isInitSetting and shows a tip, and a later press exits through back().
        if (copterClient.isTakingOff) {
            String str = getString(R
                    .string.negative_for_exiting_while_taking_off_text);
            VoiceUtil.getInstance().speak(str);
            showCopterMessage(str);
        } else if (isInitSetting && isFlying) {
            isInitSetting = false;
            MessageEvent event = new MessageEvent();
            event.setEventType(EventType.SEND_MESSAGE_TO_UI);
            event.setArgs(getMessage("special_tips", "back", false));
            EventBus.getDefault().post(event);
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
                // Replays the load-finished handling for the start URL when the page's own
                // callback has not yet run the one-time setup.
                if (!isInitSetting)
                    client.onLoadFinished(xWalkWebView, sStartUrl);
                break;
            case UPDATE_TAKEOFF_LOCATION:
                LatLng latLng = (LatLng) event.getArgs();
                if (latLng != null) {
                    showTakeoffLocation(latLng);
                }
                break;
            case FLY_TO_LATLNG_COMPLETED:
                // Chains plan points. Example with [A, B]: the first event polls A and flies
                // there. The second marks A flown and flies to B. The third marks B flown, polls
                // null and announces completion, which leaves flyingPoint null.
                if (isFlyingPlan)
                    if (useMultiPlanBeanList != null) {
                        if (flyingPoint != null)
                            elralioPlanFlyed(flyingPoint.getIndex());
                        flyingPoint = useMultiPlanBeanList.pollFirst();
                        if (flyingPoint != null)
                            flyTo(flyingPoint.getLatLng());
                        else showCopterMessageSay("已完成所有航点");
                    }
                break;
            case CLEAN_MULTI_PLAN_TO_GO:
                cleanMultiPlanToGo();
                break;
            case SHOW_PROGRESS_DIALOG:
                String msg = event.getArgs().toString();
                showProgressDialog(msg);
                break;

            case SET_WAYPOINTS_DONE:
                // Writing finished: the no-point flag is shown on the page, the progress bar is
                // hidden, AUTO is requested, and arrival polling begins.
                copterClient.testLog.onPrint("写入完成");
                setNoPoint(true);
                isFlyingWaypoint = true;
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hideWritingRate", "", true)));
                String startFly = ResourceManager.getString(R.string.heading_for_the_destination_text);
                VoiceUtil.getInstance().speak(startFly);
                ToastUtil.showShortToast(this, startFly);
                copterClient.setMode(FlightMode.AUTO, false);
                checkIsArrived();
                break;
            case WP_COUNT:
                // The event carries the position to write next. Progress shows the one before it.
                // For example, with 5 points and position 3, writeSuccess(2) gives 2×100/5 = 40%.
                // Positions 0 and 1 show no progress.
                if (!stopWrite) {
                    int i = (Integer) event.getArgs();
                    writeWayPoints(i);
                    if (i > 1) {
                        writeSuccess(i - 1);
                    }
                }
                break;
        }
        super.onEventMainThread(event);
    }

    /**
     * Tells the page whether a waypoint flight is under way, as "1" or "0".
     */
    private void setNoPoint(boolean noPoint) {
        if (noPoint)
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setNoPoint", "1", true)));
        else
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setNoPoint", "0", true)));
    }

    /**
     * This polls the flight mode every 500 ms while isFlyingWaypoint is set. Any exit from AUTO
     * ends the waypoint flight; AUTO is first awaited for up to 3 s (the mode comes with the
     * heartbeat, once a second). It counts as arrival only when AUTO was seen, the new mode is
     * LOITER and no manual loiter was pressed in the last 1.5 s.
     */
    private void checkIsArrived() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean auto = false;
                int polls = 0;
                while (isFlyingWaypoint) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    copterClient.testLog.onPrint("mode = " + CopterClient.mode);
                    // Sticky: once AUTO has been seen in any poll, it stays true for the rest of
                    // the loop.
                    auto |= CopterClient.mode == FlightMode.AUTO;
                    // polls is counted only while AUTO has not yet appeared. Example: if the
                    // copter never enters AUTO, the sixth non-AUTO poll, about 3 s in, ends the
                    // flight without an arrival message.
                    if (isFlyingWaypoint && (CopterClient.mode != FlightMode.AUTO) && (auto || ++polls > 5)) {
                        isFlyingWaypoint = false;
                        setNoPoint(false);
                        copterClient.testLog.onPrint("checkIsArrived1");
                        if (!isPressedLoiterButton) {
                            if (auto && CopterClient.mode == FlightMode.LOITER) {
                                copterClient.testLog.onPrint("checkIsArrived2");
                                EventBus.getDefault().post(new MessageEvent(EventType.FLY_TO_LATLNG_COMPLETED));
                                String str = ResourceManager.getString(R.string.arrived_at_destination_text);
                                VoiceUtil.getInstance().speak(str);
                                ToastUtil.showShortToast(StandardActivity.this, str);
                                // Arrival also clears the remaining plan. The
                                // FLY_TO_LATLNG_COMPLETED event posted above has already been
                                // queued for the main thread.
                                cleanMultiPlanToGo();
                            }
                        }
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Integer percentage of points. For example, pos 3 with 4 points gives 300/4 = 75.
     */
    private void writeSuccess(int pos) {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setWritingRate", String.valueOf(pos * 100 / points.size()), true)));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Feeds each sensor reading into the fusion object. After every event the azimuth is
        // converted from radians to degrees and passed through optimizeAzimuth to give
        // phoneInBear.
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
            phoneInBear = (float) (sensorFusion.getAzimuth() / Math.PI * 180);
            phoneInBear = sensorFusion.optimizeAzimuth(phoneInBear);
        }
    }

    @Override
    protected void processing() {
        super.processing();
        long currentTime = System.currentTimeMillis();
        // Sends the phone bearing plus 90 only when more than 80 ms have passed and the bearing
        // has moved by more than 1 degree.
        if (currentTime - lastSendRotateTime > 80 && Math.abs(lastPhoneInBearValue - phoneInBear) > 1) {
            lastSendRotateTime = currentTime;
            lastPhoneInBearValue = phoneInBear;
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setRotate", "" + (phoneInBear + 90), true)));
        }
        // Edge detection: unlockevent goes to the page once per transition to armed, and only if
        // the copter is not already flying.
        if (CopterClient.isArmed() && !isArmed) {
            isArmed = true;
            if (!isFlying)
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("unlockevent", "1", true)));
        } else if (!CopterClient.isArmed() && isArmed) {
            isArmed = false;
        }
        if (bFollowMe) {
            try {
                // A follow-me value of -1 is moved to 0. While the copter is in GUIDED, an empty
                // string is queued for FollowMeThread on every pass.
                if (FollowMeThread.isAlreadyUseFollowMe == -1) {
                    FollowMeThread.isAlreadyUseFollowMe = 0;
                }
                if (CopterClient.mode == FlightMode.GUIDED) {
                    FollowMeThread.Follow_queue.put("");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // 如果蓝牙连接
        if (copterClient != null) {
            // Only a change of Bluetooth state is sent, using lastWifiStatus as memory.
            if (isConnectBluetooth() && lastWifiStatus != 1) {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showBluetooth", "1", true)));
                lastWifiStatus = 1;
            } else if (!isConnectBluetooth() && lastWifiStatus != 0) {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showBluetooth", "0", true)));
                lastWifiStatus = 0;
            }
        }
        // The manual stick path runs only when connected, not following, not in AUTO and not
        // flying waypoints.
        if (copterClient.isCopterConnected() && !bFollowMe && CopterClient.mode != FlightMode.AUTO && !isFlyingWaypoint) {
            if (channels != null && channels.size() == 2) {
                // && binds tighter than ||, so RTL qualifies only while isLandingOnRtlMode reports
                // landing. LOITER and LAND qualify unconditionally.
                if (CopterClient.mode == FlightMode.LOITER || CopterClient.mode == FlightMode.LAND ||
                        CopterClient.mode == FlightMode.RTL && copterClient.isLandingOnRtlMode()) {

                    Command.Channel ch1 = null, ch2 = null;
                    if (channels.size() == 2) {
                        ch1 = channels.get(0);
                        ch2 = channels.get(1);
                    }
                    if (ch1 != null && ch2 != null) {
                        // Both sticks within 1495 to 1505 count as centred and give exactly 1500,
                        // so small jitter does not drift the copter.
                        if (ch1.getValue() >= 1495 && ch1.getValue() <= 1505 && ch2.getValue() >= 1495 && ch2.getValue() <= 1505) {
                            copterClient.ch1out = 1500;
                            copterClient.ch2out = 1500;
                        } else {
                            // Angle between the copter heading and the phone bearing, offset by
                            // 90. For example, copter 90 and phone 0 give 0. The conversion takes
                            // ch2 first, its X goes to ch1out and its Y to ch2out.
                            double noheadAngle = copterInBear
                                    - phoneInBear - 90;
                            Convert_XY noheadXY = NoheadConvert(ch2.getValue(), ch1.getValue(), noheadAngle);
                            copterClient.SetChannel12(noheadXY.X, noheadXY.Y);
                            copterClient.ch1out = (short) noheadXY.X;
                            copterClient.ch2out = (short) noheadXY.Y;
                        }
                    }
                }
            } else if (copterClient.isCopterConnected() && CopterClient.mode == FlightMode.LAND) {
                copterClient.ch1out = 1500;
                copterClient.ch2out = 1500;
            }
            if (isSetChannel && !bFollowMe) {
                // During RTL before the landing stage, ch1 to ch3 are centred before each push, so
                // the page sticks cannot steer the return.
                if (CopterClient.mode == FlightMode.RTL && !copterClient.isLandingOnRtlMode()) {
                    copterClient.ch1out = 1500;
                    copterClient.ch2out = 1500;
                    copterClient.ch3out = 1500;
                }
                copterClient.SetChannel();
            }
        }
        // At most once a second, and only while armed, the page is told whether RTL is in its
        // vertical landing stage.
        if (currentTime - not_low_battery_rtl_check > 1 * 1000) {
            not_low_battery_rtl_check = currentTime;
            if (CopterClient.isArmed()) {
                if (CopterClient.mode == FlightMode.RTL && copterClient.isLandingOnRtlMode()) {
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("elralioSetRtlVertical", "1", true)));
                } else {
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("elralioSetRtlVertical", "0", true)));
                }
            }
        }
    }

    @Override
    public void flyTo(LatLng latLng) {
        // Channel pushing stops before the base fly-to, so processing does not override guided
        // movement.
        isSetChannel = false;
        super.flyTo(latLng);
    }

    @Override
    public void Loiter() {
        // Manual channels are re-enabled, and the manual flag keeps checkIsArrived from treating
        // this loiter as arrival. A guide at step 23 or later while flying is stopped.
        isSetChannel = true;
        setManualChangeLoiterFlag();
        super.Loiter();
        if (isShowGuide && isFlying && currentStep >= 23) {
            isShowGuide = false;
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("stopTeaching", "", true)));
        }
    }

    @Override
    protected void setGimbalheading() {
        // Reached from the youcansetexceptmap command. While armed it syncs the RTL-vertical
        // button with the landing state, and it opens the multi-plan UI when the intent enabled
        // it.
        super.setGimbalheading();
        if (CopterClient.isArmed()) {
            if (copterClient.isLandingOnRtlMode()) {
                elralioSetRtlVertical(GhostBaseActivity.PushBtnType.rtl_vertical);
            } else {
                elralioSetRtlVertical(GhostBaseActivity.PushBtnType.rtl_vertical_done);
            }
        }
        LogUtils.d("openMultiPlan=" + isOpenMultiPlan);
        if (isOpenMultiPlan) {
            LogUtils.d("openMultiPlan");
            openMultiPlan();
        }
    }

    @Override
    protected void takeoffFinish() {
        super.takeoffFinish();
        VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.takeoff_completed_text));
    }

    @Override
    public void Land() {
        // Re-enables channel pushing so processing centres ch1 and ch2 during the landing, then
        // hides the plan when multi-plan is on.
        isSetChannel = true;
        if (isOpenMultiPlan)
            elralioHidePlan();
        super.Land();
    }

    @Override
    protected void onResume() {
        // The web view resumes before the base. The processing thread is destroyed and recreated,
        // so only one runs after repeated resumes.
        if (xWalkWebView != null) {
            xWalkWebView.resumeTimers();
            xWalkWebView.onShow();
        }
        super.onResume();
        destroyProcessingThread();
        initProcessingThread();
        isSay = true;
        // A connected, disarmed copter gets initTakeoffFlag 500 ms later, on a separate thread.
        if (copterClient.isCopterConnected() && !CopterClient.isArmed())
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    initTakeoffFlag();
                }
            }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (xWalkWebView != null) {
            xWalkWebView.pauseTimers();
            xWalkWebView.onHide();
        }
        // Stops the processing loop and speech, and aborts any waypoint write when multi-plan is
        // on.
        destroyProcessingThread();
        isSay = false;
        if (isOpenMultiPlan) stopWrite();
        // Leaving the screen in flight, outside RTL and after takeoff limits, forces a loiter and
        // drops the plan. The manual flag keeps checkIsArrived from reporting that loiter as
        // arrival.
        if (isFlying && CopterClient.mode != FlightMode.RTL && !isTakingOffAndAltLimit()) {
            setManualChangeLoiterFlag();
            setLoiter();
            cleanMultiPlanToGo();
            VoiceUtil.getInstance().speak(getString(R.string.speak_Loiter_text));
        }
    }

    private void testStartVideo() {
        new Thread(new Runnable() {
            int count = 20;

            int successCount = 0, failedCount = 0;
            boolean isBusy = false;

            @Override
            public void run() {
                while (count > 0) {
                    if (copterClient.isCopterConnected() && !isBusy) {
                        if (copterClient.getCameraStatus() == CopterClient.CameraStatus.standby) {
                            isBusy = true;
                            logger.writeLog("startVideo");
                            copterClient.startVideo(new OnWriteListener() {

                                @Override
                                public void onSuccess() {
                                    logger.writeLog("startVideo success");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.showShortToast(StandardActivity.this, "录像开始成功");
                                        }
                                    });
                                    isBusy = false;
                                }

                                @Override
                                public void onProgress(long progress, long total) {

                                }

                                @Override
                                public void onFailure() {
                                    logger.writeLog("startVideo failed");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.showShortToast(StandardActivity.this, "录像开始失败");
                                        }
                                    });
                                    isBusy = false;
                                }
                            });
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
                                public void onSuccess() {
                                    successCount++;
                                    logger.writeLog("stopVideo success");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.showShortToast(StandardActivity.this, "录像停止成功：" + successCount + "/" + (20 - count));
                                        }
                                    });
                                    isBusy = false;
                                }

                                @Override
                                public void onProgress(long progress, long total) {

                                }

                                @Override
                                public void onFailure() {
                                    failedCount++;
                                    logger.writeLog("stopVideo failed");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.showShortToast(StandardActivity.this, "录像停止失败：" + failedCount + "/" + (20 - count));
                                        }
                                    });
                                    isBusy = false;
                                }
                            });
                            count--;
                        }
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private void testStartPhoto() {
        new Thread(new Runnable() {
            int count = 20;
            int successCount = 0, failedCount = 0;
            boolean isBusy = false;

            @Override
            public void run() {
                while (count > 0) {
                    if (copterClient.isCopterConnected() && !isBusy) {
                        if (copterClient.getCameraStatus() == CopterClient.CameraStatus.standby) {
                            isBusy = true;
                            copterClient.takePhoto(new OnWriteListener() {
                                @Override
                                public void onSuccess() {
                                    isBusy = false;
                                    successCount++;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.showShortToast(StandardActivity.this, "拍照成功：" + successCount + "/" + (20 - count));
                                        }
                                    });
                                }

                                @Override
                                public void onProgress(long progress, long total) {

                                }

                                @Override
                                public void onFailure() {
                                    isBusy = false;
                                    failedCount++;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.showShortToast(StandardActivity.this, "拍照失败：" + failedCount + "/" + (20 - count));
                                        }
                                    });
                                }
                            });
                            count--;
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
