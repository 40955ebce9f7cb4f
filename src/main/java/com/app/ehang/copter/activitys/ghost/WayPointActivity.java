/*
 * Hosts a Crosswalk web page for planning a waypoint flight and connects it to the drone link held
 * by the base activity. Every page navigation other than the start URL is turned into a Command
 * and dispatched by HandleCommand. flightPlan commands collect points into points. On
 * startWriting, the points become the static wayPointBeans list and are saved to a JSON file. A
 * shared Timer then sends the bean count and one bean every 500 ms, while WP_COUNT events move the
 * write position and report progress to the page through javascript: loads. processing() sends the
 * phone's heading to the page and, in LOITER or LAND, turns the page's two stick channels into
 * channel outputs rotated by the phone-to-drone heading difference.
 */
package com.app.ehang.copter.activitys.ghost;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.AccelerometerCalibrationActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.Convert_XY;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.bean.WayPoint;
import com.app.ehang.copter.event.Command;
import com.app.ehang.copter.event.Command.Channel;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.app.ehang.copter.utils.WayPointUtil;
import com.app.ehang.copter.utils.file.ConfigFile;
import com.app.ehang.copter.utils.file.FileUtils;
import com.app.ehang.copter.utils.file.SoFile;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.FlightMode;
import com.elralio.gcs_amap.comms.WayPointBean;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

/**
 * App打点功能.
 */
public class WayPointActivity extends GhostBaseActivity {
    private static final String TAG = "WayPointActivity";
    /**
     * Points in page order, filled by flightPlan commands and by reloading the saved file; its
     * size sets how many write positions exist and when task-complete reports stop.
     */
    private List<WayPoint> points = new ArrayList<>();
    /**
     * Takeoff height from the last startWriting command, passed with points to
     * WayPointUtil.getPoints; it stays 0 until a command carries takeoffHeight.
     */
    private int height = 0;

    /**
     * Set once the start page has loaded and initSetting has run, so a later load does not run it
     * again; onBackPressed clears it to turn the first back press in flight into a warning.
     */
    private boolean isInitSetting = false;
    /**
     * Extra write positions on top of two per point; used both to end the write and to bound which
     * WP_COUNT values are reported to the page as written.
     */
    private static final int ADDED_POINT_COUNT = 4;
    //起飞点的序号
    private static final int TAKE_OFF_POINT_POS = 0;
    //javascript语言的头
    private static final String JAVASCRIPT_HEAD = "javascript:";
    //存贮飞行点的文件名
    private static final String WAY_POINTS_FILE_NAME = "waypoints";
    /**
     * Lets the first-connect hint in setMapType appear at most once per activity instance.
     */
    private boolean alreadyNotice = false;
    /**
     * Bearing last sent to the page, and below it the time it was sent; processing sends a new
     * rotation only after 80 ms and more than 1 degree of change.
     */
    private float lastPhoneInBearValue = 0;
    private long lastSendRotateTime;
    /**
     * Set by cancelWrite and removeAllWaypoint and cleared by startWriting; while set, WP_COUNT
     * events no longer move the write position.
     */
    private boolean stopWrite = false;
    /**
     * Static so the static WriteTask can read it; it is the list actually sent to the drone, built
     * from points at startWriting and indexed directly by write position.
     */
    private static List<WayPointBean> wayPointBeans;
    //定时任务 写航线点
    private static WriteTask writeTask;
    //定时器
    private static Timer writeTimer;
    /**
     * Static flag; while true, processing sends channel values through SetChannel whenever the
     * mode is not AUTO.
     */
    private static boolean isSetChannel = true;
    /**
     * Extra ticks for which the last bean is resent before the timer stops itself; cancelTimer
     * puts it back to 5.
     */
    private static int lastPointWriteCount = 5;

    /**
     * 写点任务.
     */
    static class WriteTask extends TimerTask {
        /**
         * -1 stands for the bean count; 0 and up index wayPointBeans.
         */
        private int writePos;

        public WriteTask(int writePos) {
            this.writePos = writePos;
        }

        public void setWritePos(int pos) {
            this.writePos = pos;
        }

        @Override
        public void run() {
            // A negative position sends only the bean count; startWriting begins each write this
            // way by calling writeWayPoints(-1).
            if (writePos < 0) {
                Log.d("=====", "writeCount : " + wayPointBeans.size());
                copterClient.setWPCount((short) wayPointBeans.size());
            } else {
                WayPointBean point = wayPointBeans.get(writePos);
                Log.d("=====", "writePos : " + writePos);
                // Example: with five beans the last index is 4; while writePos stays 4 the counter
                // goes from 5 to 0 over five ticks, and the sixth tick cancels the timer yet still
                // sends the point below, so the last bean goes out six times.
                if (writePos == wayPointBeans.size() - 1) {
                    if (lastPointWriteCount > 0) {
                        lastPointWriteCount--;
                    } else {
                        cancelTimer();
                    }
                }
                // Runs even on the tick that cancels the timer, since cancelling stops later runs,
                // not the current one.
                copterClient.SetWP(point.getLoc(), (short) writePos, point.getFrame());
            }

        }
    }

    /**
     * Latest two-channel stick input from the page; stays null until a setchannel command carries
     * exactly two channels.
     */
    List<Channel> channels;


    /**
     * 创建程序.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If inflating the layout throws, the xwalk core file is loaded through SoFile and the
        // layout is inflated once more; a throw from that second attempt leaves onCreate.
        try {
            setContentView(R.layout.activity_ghost_layout);
        } catch (Throwable e) {
            e.printStackTrace();
            ConfigFile xWalkConfigFile = new SoFile(ConfigFile.XWALK_CORE_NAME);
            try {
                xWalkConfigFile.load();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            setContentView(R.layout.activity_ghost_layout);
        }
        // Must be set before initWebView, which loads this URL and compares every navigated URL
        // with it.
        sStartUrl = "file:///android_asset/html/html/flightPlanning.html";
        ViewUtils.inject(this);
        enterGuide();
        initWebView();
        copterSetting = copterUtil.getCopterSetting();
        // Falls back to the default settings when none are returned.
        if (copterSetting == null) {
            copterSetting = CopterSetting.getDefault();
        }
        cleanMode();
        initAerialMode();
        LogUtils.d("==onCreate end");
    }

    /**
     * 初始化界面 View.
     */
    private void initWebView() {
        xWalkWebView = (XWalkView) findViewById(R.id.xwalkWebView);
        // Remote debugging of the page is switched on only when the app is built debuggable.
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING,
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        xWalkWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        XWalkResourceClient client = new XWalkResourceClient(xWalkWebView) {
            //指定不使用系统默认浏览器打开链接，防止打开系统默认浏览器。
            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                LogUtils.d("shouldOverrideUrlLoading======" + url);
                boolean isOverride = false;
                // Any URL but the start page is a command from the page: it is parsed, dispatched,
                // and its load cancelled by returning true, while the start page itself loads
                // normally.
                if (!(sStartUrl.equals(url))) {
                    isOverride = true;
                    HandleCommand(getCommand(url));
                }
                return isOverride;
            }

            public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
                return super.shouldInterceptLoadRequest(view, url);
            }

            public void onLoadFinished(XWalkView view, String url) {
                LogUtils.d("onLoadFinished======url=" + url);
                super.onLoadFinished(view, url);
                // initSetting runs only when the start page finishes while the flag is still
                // clear.
                if (sStartUrl.equals(url) && !isInitSetting) {
                    isInitSetting = true;
                    initSetting();
                    isSay = true;
                }
            }
        };

        xWalkWebView.setResourceClient(client);
        xWalkWebView.load(sStartUrl, null);
    }

    @Override
    public void onBackPressed() {
        // While flying and after setup, the first back press only shows the page's back warning
        // and clears isInitSetting, so the next press goes on to leave the screen.
        if (isInitSetting && isFlying) {
            xWalkWebView.load("javascript:special_tips('back')", null);
            isInitSetting = false;
            return;
        }
        // Stops any write in progress and the waypoint reports, which read points, and drops the
        // static bean list before the activity goes.
        cancelTimer();
        copterClient.endTaskCompleteFinishListener();
        points = null;
        wayPointBeans = null;
        super.onBackPressed();
    }

    @Override
    protected void setMapType() {
        super.setMapType();
        // When armed, saved points are read from the file and redrawn off the main thread, and the
        // page is then told the current mode. The file's points replace those in memory, so a
        // second call does not add them again.
        if (CopterClient.isArmed()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    reWriteWayPoints();
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI
                            , getMessage("showmode", "" + CopterClient.mode.getValue(), true)));
                }
            }).start();
        } else if (!alreadyNotice && hasHeartbeat) {
            // Without an armed drone, the page gets the first-connect hint once, and only while
            // hasHeartbeat is true.
            alreadyNotice = true;
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI
                    , getMessage("planFirstConnect", "", true)));
        }
    }

    /**
     * 指定程序的启动时界面与关闭闪屏.
     */
    protected void enterGuide() {
        // Turns off the guide and turns on the searching flags before the page loads;
        // confirmWrited later turns the two searching flags back off.
        isShowGuide = false;
        showSearching = true;
        isShowSearched = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 通讯调度与控制.
     *
     * @param command
     */
    private void HandleCommand(Command command) {
        //未收到 youcansetexceptmap 前只处理该命令
        if (youcansetexceptmap || command == Command.youcansetexceptmap) {
            // A null command is ignored even once the gate is open.
            if (command != null) {
                switch (command) {
                    case unlock:
                        unLock();
                        break;
                    case takeoff:
                        unLockandTakeoff();
                        break;
                    case lock:
                        lock();
                        break;
                    case setchannel:
                        // Marks that processing should send channel values again; two channels
                        // replace the stored pair, one goes to the single-channel overload, and
                        // any other count stores nothing.
                        isSetChannel = true;
                        if (command.getChannels().size() == 2) {
                            setChannel(command.getChannels());
                        } else if (command.getChannels().size() == 1) {
                            setChannel(command.getChannels().get(0));
                        }
                        break;
                    case rtl:
                        RTL();
                        break;
                    case land:
                        Land();
                        break;
                    case back:
                        finishActivity();
                        break;
                    case badSixModify:
                        startActivity(new Intent(this, AccelerometerCalibrationActivity.class));
                        finish();
                        break;
                    case loiter:
                        // Loiter and its voice prompt are skipped while isTakingOffAndAltLimit()
                        // is true.
                        if (!isTakingOffAndAltLimit()) {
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
                        // Waits 300 ms on a worker thread before calling setMapType, so setMapType
                        // and its branches run off the main thread.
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
                        // Opens the gate above so every other command is handled from now on, then
                        // applies settings and the gimbal heading.
                        youcansetexceptmap = true;
                        initSetting();
                        setGimbalheading();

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
                    case flightPlan:
                        addFlightPoint(command);
                        break;
                    //  返回  退出界面
                    case waypointBack:
                        finishActivity();
                        break;
                    case removeAllWaypoint:
                        // Stops any write before the lists are emptied, so the timer does not go
                        // on reading a bean list that is being cleared.
                        stopWrite();
                        clearFlightPoints();
                        break;
                    case stopWaypointFly:
                        if (!isTakingOffAndAltLimit()) {
                            Loiter();
                            VoiceUtil.getInstance().speak(getString(R.string.speak_Loiter_text));
                        }
                        break;
                    case cancelWrite:
                        stopWrite();
                        break;
                    case startWriting:
                        // Order matters: the height is read before the beans are built, stopWrite
                        // is cleared so WP_COUNT replies are followed, the count (-1) is sent
                        // first, and the file save runs on its own thread.
                        setFlyHeight(command);
                        wayPointBeans = WayPointUtil.getPoints(points, height);
                        stopWrite = false;
                        writeWayPoints(-1);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                saveFlightPoint();
                            }
                        }).start();
                        break;
                    case confirmWrited:
                        // Turns off the searching flags that enterGuide turned on.
                        showSearching = false;
                        isShowSearched = false;
                        break;
                    case wayPointTakeoff:
                        unLockandTakeoff();
                        break;
                    case pauseElralioWaypoints:
                        // Pausing switches to loiter unless isTakingOffAndAltLimit() is true;
                        // continuing switches to auto with no such check.
                        if (!isTakingOffAndAltLimit()) {
                            setLoiter();
                        }
                        break;
                    case continueElralioWaypoints:
                        setAuto();
                        break;
                    case lowHeightNoWaypoints:
                        showCopterMessageSay(ResourceManager.getString(R.string.waypoints_enable_at_height_no_less_than_8_meters));
                        break;
                    default:

                        break;
                }
            }
        }
    }

    @Override
    public void setChannel(List<Channel> channel) {
        // Lists of any other size are ignored and the previous pair is kept, so processing goes on
        // using it.
        if (channel.size() == 2) {
            channels = channel;
        }
    }


    /**
     * 重新解析并绘制飞行点.
     */
    @SuppressWarnings("unchecked")
    private void reWriteWayPoints() {
        // Gson yields an untyped list of maps in which every JSON number is a Double, hence the
        // casts and intValue; the keys read are latLng, height and speed, with latitude and
        // longitude inside latLng.
        List<LinkedTreeMap<String, Object>> temp = getSavedFlyPoint();
        if (temp != null) {
            // Points are cleared only when a file was read, so a missing or unreadable file leaves
            // the points in memory as they are.
            points.clear();
            for (int i = 0; i < temp.size(); i++) {
                LinkedTreeMap<String, Object> pointBrief = temp.get(i);
                LinkedTreeMap<String, Object> latLngTemp =
                        (LinkedTreeMap<String, Object>) pointBrief.get("latLng");
                LatLng latLng = new LatLng((Double) latLngTemp.get("latitude"),
                        (Double) latLngTemp.get("longitude"));
                // Example: a saved height of 30.0 becomes 30, and any fraction is cut off.
                points.add(new WayPoint(((Double) pointBrief.get("height")).intValue(),
                        latLng, ((Double) pointBrief.get("speed")).intValue()));
                // One redraw message per point, carrying longitude first and latitude second, e.g.
                // "113.9,22.5".
                EventBus.getDefault().post(new MessageEvent(
                        EventType.SEND_MESSAGE_TO_UI
                        , getMessage("elralioReDrawWrited",
                        latLng.longitude + "," + latLng.latitude, true)));
            }
        }
    }

    /**
     * 清空飞行栏.
     */
    private void clearFlightPoints() {
        points.clear();
        // wayPointBeans is null until the first startWriting and again after onBackPressed.
        if (wayPointBeans != null) {
            wayPointBeans.clear();
        }
    }

    /**
     * 设置飞行高度.
     *
     * @param command
     */
    private void setFlyHeight(Command command) {
        if (command != null && command.args != null) {
            String temp = command.args.get("takeoffHeight");
            // Without takeoffHeight the previous height is kept.
            if (temp != null) {
                height = Integer.parseInt(temp);
            }
        }
    }

    @Override
    protected void takeoffSuccess() {
        super.takeoffSuccess();
        // After takeoff, each task-complete report with a positive waypoint number is logged and
        // sent to the page as flySucceed.
        copterClient.startTaskCompleteListener(new CopterClient.OnTaskCompleteListener() {
            @Override
            public void onComplete(int waypoint) {
                if (waypoint > 0) {
                    BaseActivity.logger.writeLog("flySucceed==" + waypoint);
                    EventBus.getDefault().post(new MessageEvent(
                            EventType.SEND_MESSAGE_TO_UI
                            , getMessage("flySucceed", "" + waypoint, true)));
                }
                // Reports stop once the number passes the count of planned points; e.g. with three
                // points, a report of 4 ends the listener.
                if (waypoint > points.size()) {
                    copterClient.endTaskCompleteFinishListener();
                }
            }
        });
    }


    /**
     * 从文件中读取路径点.
     *
     * @return 路径点，为Json格式
     */
    @SuppressWarnings("unchecked")
    private List<LinkedTreeMap<String, Object>> getSavedFlyPoint() {
        File file = new File(ConfigFile.CONFIG_DATA_PATH, WAY_POINTS_FILE_NAME);
        // Returns null when the file is missing or when reading or parsing throws; the bytes are
        // decoded with the platform default charset.
        if (file.exists()) {
            try {
                byte[] bytes = FileUtils.readBytes(file);
                String pointsString = new String(bytes);
                return new Gson().fromJson(pointsString, List.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 保存路径点到文件.
     */
    private void saveFlightPoint() {
        if (points != null) {
            // The whole point list is written as JSON to the same file that getSavedFlyPoint
            // reads; after an IOException the same write is tried once more.
            String pointsString = new Gson().toJson(points);
            try {
                FileUtils.writeFile(pointsString,
                        new File(ConfigFile.CONFIG_DATA_PATH, WAY_POINTS_FILE_NAME), false);
            } catch (IOException e) {
                try {
                    FileUtils.writeFile(pointsString,
                            new File(ConfigFile.CONFIG_DATA_PATH, WAY_POINTS_FILE_NAME), false);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void processing() {
        super.processing();
        long curTime = System.currentTimeMillis();
        // Rotation updates are throttled. Example: with 10.0 last sent, a bearing of 10.8 sends
        // nothing, while 11.5 sends 101.5 because 90 is added.
        if (curTime - lastSendRotateTime > 80) {
            if (Math.abs(lastPhoneInBearValue - phoneInBear) > 1) {
                lastSendRotateTime = curTime;
                lastPhoneInBearValue = phoneInBear;
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI,
                        getMessage("setRotate", "" + (phoneInBear + 90), true)));
            }
        }

        // Stick handling is skipped without a Bluetooth link or while follow-me is on.
        if (isConnectBluetooth() && !bFollowMe) {

            if (channels == null || channels.size() != 2) {
                // Without a full pair of channels, a connected drone in LAND gets centred outputs
                // of 1500 on both channels.
                if (copterClient.isCopterConnected() && CopterClient.mode == FlightMode.LAND) {
                    CopterClient.ch1out = 1500;
                    CopterClient.ch2out = 1500;
                }
            } else {
                if (CopterClient.mode == FlightMode.LOITER || CopterClient.mode == FlightMode.LAND) {
                    Channel channel1 = null;
                    Channel channel2 = null;
                    if (channels.size() == 2) {
                        channel1 = channels.get(0);
                        channel2 = channels.get(1);
                    }
                    if (channel1 != null && channel2 != null) {
                        // Dead band: both channels within 1495 to 1505 count as centred and give
                        // 1500 each, e.g. 1502 and 1498 give 1500 and 1500.
                        if (channel1.getValue() >= 1495 && channel1.getValue() <= 1505
                                && channel2.getValue() >= 1495 && channel2.getValue() <= 1505) {
                            CopterClient.ch1out = 1500;
                            CopterClient.ch2out = 1500;
                        } else {
                            // Example: a drone bearing of 120 and a phone bearing of 30 give an
                            // angle of 0; channel2 goes in as the first value and channel1 as the
                            // second, and the result's X feeds ch1out and Y feeds ch2out.
                            double noheadAngle = copterInBear - phoneInBear - 90;
                            Convert_XY noheadXY = NoheadConvert(channel2.getValue(),
                                    channel1.getValue(), noheadAngle);
                            copterClient.SetChannel12(noheadXY.X, noheadXY.Y);
                            CopterClient.ch1out = (short) noheadXY.X;
                            CopterClient.ch2out = (short) noheadXY.Y;
                        }
                    }
                }
            }
            // Channel values are sent only while isSetChannel is true and the mode is not AUTO.
            if (isSetChannel && CopterClient.mode != FlightMode.AUTO) {
                copterClient.SetChannel();
            }

        }
    }

    /**
     * 添加路径点到路径栏.
     *
     * @param command
     */
    private void addFlightPoint(Command command) {
        if (command != null && command.args != null && command.args.containsKey("number")) {
            //序号
            int number = 0;
            // The number is 1-based; if it is not a whole number it stays 0.
            try {
                String temp = command.args.get("number");
                number = Integer.parseInt(temp);
            } catch (Throwable t) {
                t.printStackTrace();
            }

            WayPoint point = new WayPoint();
            // The point needs both lat and lng as numbers; otherwise latLng stays null and the
            // point is dropped below.
            if (command.args.containsKey("lng") && command.args.containsKey("lat")) {
                try {
                    double latitude = Double.parseDouble(command.args.get("lat"));
                    double longitude = Double.parseDouble(command.args.get("lng"));
                    point.latLng = new LatLng(latitude, longitude);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            if (point.latLng != null) {
                String height = command.args.get("height");
                String speed = command.args.get("speed");
                // Height and speed must both be present and parse as whole numbers, or the point
                // is dropped.
                if (height != null && speed != null) {
                    try {
                        point.height = Integer.parseInt(height);
                        point.speed = Integer.parseInt(speed);
                        // A number past the end appends instead of padding, so number 7 with three
                        // points becomes the fourth point; a number in range replaces, so number 2
                        // replaces index 1.
                        if (number - 1 >= points.size()) {
                            points.add(point);
                        } else {
                            points.set((number - 1), point);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * 写指定序号的点.
     *
     * @param writePos
     */
    private void writeWayPoints(int writePos) {
        // Valid positions run from -1 (the count) up to 2 * points.size() + ADDED_POINT_COUNT - 1
        // (each point is two items, its speed and the point); anything at or past that ends the write.
        synchronized (WayPointActivity.class) {
            if (writePos >= ADDED_POINT_COUNT + 2 * points.size()) {
                cancelTimer();
                return;
            }
            // The running task is reused and only its position moves, so the next tick sends the
            // new item without starting a second timer.
            if (writeTask == null) {
                writeTask = new WriteTask(writePos);
            } else {
                writeTask.setWritePos(writePos);
            }
            // The timer is created and scheduled only when none exists; it first runs at once and
            // then every 500 ms until cancelTimer.
            if (writeTimer == null) {
                writeTimer = new Timer();
                writeTimer.schedule(writeTask, 0, 500);
            }
        }
    }

    /**
     * 停止写航线.
     */
    private void stopWrite() {
        // The flag makes later WP_COUNT events ignored, so they cannot restart the timer through
        // writeWayPoints.
        stopWrite = true;
        cancelTimer();
    }

    /**
     * 取消定时任务.
     */
    public static synchronized void cancelTimer() {
        // A cancelled TimerTask cannot be scheduled again, so task and timer are both dropped and
        // the next write builds new ones; the method locks the class, the same lock writeWayPoints
        // takes.
        if (writeTask != null) {
            writeTask.cancel();
            writeTask = null;
        }
        if (writeTimer != null) {
            writeTimer.cancel();
            writeTimer = null;
        }
        // Resets the last-point repeat count for the next write.
        lastPointWriteCount = 5;
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case SEND_MESSAGE_TO_UI:
                // Page messages posted from other threads, such as setMapType's worker, reach the
                // page here on the main thread.
                String message = (String) event.getArgs();
                sendMessage(message);
                break;
            case TEST_MESSAGE:
                String tempMessage = (String) event.getArgs();
                ToastUtil.showLongToast(getApplicationContext(), tempMessage);
                break;
            case WP_COUNT:
                // After cancelWrite, WP_COUNT replies are ignored. Each one moves the task to the
                // reported index. The page is told of success only for indexes from 1 to below
                // 2 * points.size() + ADDED_POINT_COUNT, so 0 and the end value are never reported.
                if (!stopWrite) {
                    int wpcount = (Integer) event.getArgs();
                    writeWayPoints(wpcount);
                    if (wpcount > 0 && wpcount < 2 * points.size() + ADDED_POINT_COUNT) {
                        writeSuccess(wpcount);
                    }
                }
                break;
            default:
                break;
        }
        // Every event, whether handled above or not, is also passed to the base class.
        super.onEventMainThread(event);
    }

    /**
     * 通知UI飞行完成.
     *
     * @param pos
     */
    private void flySuccess(int pos) {
        xWalkWebView.load("javascript:flySucceed(" + pos + ")", null);
    }

    /**
     * 通知UI写飞行点完成.
     *
     * @param pos
     */
    private void writeSuccess(int pos) {
        Log.d(TAG, "writeSuccess: " + pos);
        // Tells the page which write position the drone has reported.
        xWalkWebView.load("javascript:writeSucceed(" + pos + ")", null);
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings are ignored until sensorFusion exists.
        if (sensorFusion != null) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    sensorFusion.setAccel(event.values);
                    // Orientation from accelerometer and magnetometer is recomputed only on
                    // accelerometer readings.
                    sensorFusion.calculateAccMagOrientation();
                    break;

                case Sensor.TYPE_MAGNETIC_FIELD:
                    sensorFusion.setMagnet(event.values);
                    break;

                case Sensor.TYPE_GYROSCOPE:
                    sensorFusion.gyroFunction(event);
                    break;
            }
            // The azimuth comes in radians and is turned into degrees, e.g. π/2 gives 90, before
            // optimizeAzimuth adjusts it; processing reads the result as phoneInBear.
            phoneInBear = (float) (sensorFusion.getAzimuth() / Math.PI * 180);
            phoneInBear = sensorFusion.optimizeAzimuth(phoneInBear);
        }

    }

    @Override
    protected void onResume() {
        LogUtils.d("==onResume start");
        super.onResume();
        if (xWalkWebView != null) {
            // Page timers and rendering resume with the screen after onPause paused them.
            xWalkWebView.resumeTimers();
            xWalkWebView.onShow();
        }
        // Any existing processing thread is destroyed before a new one starts, so repeated resumes
        // do not leave two running.
        destroyProcessingThread();
        initProcessingThread();
        isSay = true;
        LogUtils.d("==onResume end");
    }

    @Override
    protected void onPause() {
        LogUtils.d("==onPause start");
        super.onPause();
        if (xWalkWebView != null) {
            xWalkWebView.pauseTimers();
            xWalkWebView.onHide();
        }
        // Stops the processing thread while the screen is hidden; onResume starts a new one.
        destroyProcessingThread();
        isSay = false;
        LogUtils.d("==onPause stop");
    }

    @Override
    protected void onDestroy() {
        LogUtils.d("==onDestroy start");
        super.onDestroy();
        // A write still under way stops with the screen, which handles the drone's replies to it.
        cancelTimer();
        // The web view is destroyed and the reference cleared so the null checks in onResume and
        // onPause skip it afterwards.
        if (xWalkWebView != null) {
            xWalkWebView.onDestroy();
            xWalkWebView = null;
        }
        isSay = false;
        LogUtils.d("==onDestroy stop");
    }
}
