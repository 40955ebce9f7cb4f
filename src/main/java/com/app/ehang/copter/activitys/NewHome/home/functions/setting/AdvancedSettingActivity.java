/*
 * Lets the user view and change flight preferences. Some settings are kept only in the local
 * database through DataBaseThread, such as map type, unit, gimbal, manual mode, horizon and
 * pointing mode. Others are drone parameters read and written through ParameterThread: waypoint
 * speed, return altitude, final return altitude, the takeoff waypoint and three lamp values.
 * onCreate asks the database for the saved CopterSetting, and its event builds the fixed-position
 * rows and starts a reader thread. The reader re-queues a request every 500 ms for each value not
 * yet received, while GET_PARAMETER events set flags and fill row text. Picking a wheel value
 * updates the row, then either saves locally or starts a writer thread that re-queues writes until
 * event flags show them confirmed.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.adapter.PropertiesAdapter;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.ListItem;
import com.app.ehang.copter.bean.Parameter;
import com.app.ehang.copter.bean.WheelViewBean;
import com.app.ehang.copter.bean.thread.Type;
import com.app.ehang.copter.dialog.CommonWheel;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.dialog.MyProgressDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.DataBaseThread;
import com.app.ehang.copter.thread.ParameterThread;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.Locationwp;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows sit at fixed positions, so row taps are dispatched by position rather than by the row's
 * content.
 */
public class AdvancedSettingActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /*
    高级设置
     */

    public static final int TITLE = -1;
    /**
     * Each constant is an index into items and must match the order in which initCopterSetting
     * adds rows: 0 title, 1 map, 2 unit, 3 lamp, 4 gimbal pitch, 5 gimbal type, 6 takeoff, 7
     * return altitude, 8 point speed, 9 remote title, 10 manual mode. TITLE is -1, which no row
     * has, so initData returns no wheel for it.
     */
    public static final int MAP_TYPE = 1;
    public static final int SPEED_UTIL = 2;
    public static final int LED = 3;
    public static final int GIMBAL_PITCH_CONTROL = 4;
    public static final int GIMBAL_TYPE = 5;
    public static final int TAKEOFF_ALT = 6;

    public static final int RTL_ALT = 7;
    public static final int POINT_SPEED = 8;
    public static final int SPEED_LEVEL = 10;

    @ViewInject(R.id.listView)
    ListView listView;
    /**
     * Created over items itself, so changing a row's text followed by notifyDataSetChanged is how
     * every value shown on screen is updated.
     */
    PropertiesAdapter adapter;
    /**
     * Row list in display order. getPilotLamp, getRtlAlt, getWayPointSpeed and getTakeOffAlt read
     * values back by parsing this list's right-hand text, so that text is the working copy of the
     * user's choices.
     */
    List<ListItem> items = new ArrayList<>();
    /**
     * Stays null until READ_COPTER_SETTING_SUCCESS arrives, and is replaced by
     * CopterSetting.getDefault() if the event carries null. saveCopterSetting skips all work while
     * it is null.
     */
    CopterSetting copterSetting = null;

    /**
     * rtlHeight and speed hold the last values read back from the drone, in metres and km/h.
     * saveCopterSetting compares them with the rows so that an unchanged selection starts no
     * write.
     */
    int rtlHeight = 0;       //返航高度
    int speed = 0;           //点像速度
    int takeOffHeight = 0;   //起飞高度
    /**
     * Lamp mode decided from the last complete triple of lamp readings; compared against the row
     * in saveCopterSetting.
     */
    CopterSetting.PilotLamp readPilotLamp = CopterSetting.PilotLamp.allOn;      //读取到的飞机灯状态

    MyProgressDialog progressDialog;

    /**
     * Null until the writer first calls getWritePilotLamp, which replaces it with a new
     * three-entry map on every writer pass that still needs the lamps written.
     */
    private Map<String, Float> WritePilotLampMap = null;

    GlobalDialog globalDialog = null;

    /**
     * Loop condition of ReadCopterSettingThread. It is cleared by the loop itself on completion,
     * timeout or lost link, and by onStop/onDestroy; nothing here sets it back to true.
     */
    volatile boolean readFlag = true;

    /**
     * Each flag means that value has been seen in a GET_PARAMETER event, or marked done. The
     * reader and writer loops keep queuing requests for any flag still false.
     */
    boolean sbSpeed;
    boolean sbFlyHeight;
    boolean sbBackHeight;
    boolean b_Red;
    boolean b_Blue;
    boolean b_Head;

    /**
     * -99 marks a lamp value not received since the last reset. The lamp mode is only decided once
     * all three differ from -99.
     */
    float redValue = -99;          //前灯(红)
    float blueValue = -99;         //前灯(蓝)
    float headValue = -99;         //头灯

    /**
     * Budget in milliseconds-like units, decremented by 100 on each reader pass; see the worked
     * count in the reader loop.
     */
    int readTimeOut = 15 * 1000;

    /**
     * Loop condition of WriteCopterSettingThread. It is set true just before each writer starts,
     * and cleared on completion, lost link, WRITE_PARAMETER_DONE or lifecycle end.
     */
    volatile boolean writeFlag = true;

    /**
     * finalRtlAlt, b_saveLed and b_loitSpeed start true so the reader never waits on them; only
     * saveCopterSetting clears them to request a write.
     */
    boolean finalRtlAlt = true;

    boolean b_saveLed = true;

    boolean b_loitSpeed = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_setting);
        // Must run before initListView, because it fills listView from the ViewInject annotation.
        ViewUtils.inject(this);
        initListView();
        ActionBarBean actionBarBean = ActionBarBean.build()
                .setTitle(ResourceManager.getString(R.string.preference_text))
                .setLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        initActionBar(actionBarBean);
        // Stays up until READ_COPTER_SETTING_SUCCESS calls hideProgressDialog. The same dialog
        // object is reused later as the write progress dialog.
        showProgressDialog(ResourceManager.getString(R.string.checking_drone_current_status_text));
    }

    private void initListView() {
        listView.setOnItemClickListener(this);
        adapter = new PropertiesAdapter(items, this);
        listView.setAdapter(adapter);
        //发送事件，读取数据库 配置
        try {
            // Code 1003 with no payload is the request for the stored settings. Rows are built
            // only when READ_COPTER_SETTING_SUCCESS arrives, so items is empty until then. put
            // blocks if the queue is full and throws if interrupted while waiting.
            DataBaseThread.DB_queue.put(new Type(1003, null));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case READ_COPTER_SETTING_SUCCESS:
                LogUtils.d("READ_COPTER_SETTING_SUCCESS");
                copterSetting = (CopterSetting) event.getArgs();
                if (copterSetting == null) {
                    copterSetting = CopterSetting.getDefault();
                }
                // Builds the rows and then starts the reader, so the placeholders are on screen
                // before any parameter value replaces them.
                initCopterSetting(copterSetting);
                hideProgressDialog();
                adapter.notifyDataSetChanged();
                break;
            case GET_PARAMETER:
                Parameter parameter = (Parameter) event.getArgs();
                switch (parameter.getType()) {
                    case PARAMETER:
                        if (parameter != null) {
                            // RTL_ALT  返航高度
                            if (StringUtil.equals(parameter.getKey(), "RTL_ALT")) {
                                LogUtils.d("返航高度--" + parameter.getValue());
                                sbBackHeight = true;
                                // The parameter holds 100 times the metres shown, rounded to the
                                // nearest metre; for example 1500 becomes 15 and 1549 also becomes
                                // 15.
                                int rtlAlt = (int) Math.round(parameter.getValue() / 100.0);
                                rtlHeight = rtlAlt;
                                // Fixed-position lookup; this needs the rows to have been built
                                // already, otherwise ArrayList.get throws
                                // IndexOutOfBoundsException.
                                ListItem item = items.get(RTL_ALT);
                                if (item != null) {
                                    item.setRightText(String.format(ResourceManager.getString(R.string.setting_page_takeoff_height_meter_text), rtlAlt + ""));
                                }
                            } else if (StringUtil.equals(parameter.getKey(), "RTL_ALT_FINAL")) {
                                // Only marks the value as present. Its number is not shown
                                // anywhere, and the writer derives it from the takeoff altitude.
                                finalRtlAlt = true;
                            } else if (StringUtil.equals(parameter.getKey(), "WPNAV_SPEED")) {
                                //获取点像速度
                                sbSpeed = true;
                                // Converts the stored speed to km/h, rounded half up by adding 0.5
                                // before truncating: 500 gives 500*3.6/100 = 18.0, plus 0.5,
                                // giving 18. The writer reverses this as km/h*100/3.6.
                                int speed = (int) ((parameter.getValue() * 3.6) / 100 + 0.5);
                                this.speed = speed;
                                ListItem item = items.get(POINT_SPEED);
                                if (item != null) {
                                    item.setRightText(String.format(ResourceManager.getString(R.string.setting_page_kilometer_util_text), speed + ""));
                                }
                            } else if (StringUtil.equals(parameter.getKey(), "NOTI_ARMLED")) {
                                //获取前灯，红
                                LogUtils.d("获取前灯(红)=" + parameter.getValue());
                                redValue = parameter.getValue();
                                b_Red = true;
                                // Replaces this key's entry with null once the drone reports it.
                                // The writer skips null entries, but it also rebuilds the map on
                                // each pass that still needs lamps.
                                if (WritePilotLampMap != null) {
                                    WritePilotLampMap.put("NOTI_ARMLED", null);
                                }

                            } else if (StringUtil.equals(parameter.getKey(), "NOTI_GPSLED")) {
                                //获取前灯，蓝
                                b_Blue = true;
                                blueValue = parameter.getValue();
                                LogUtils.d("获取前灯(蓝)=" + parameter.getValue());
                                if (WritePilotLampMap != null) {
                                    WritePilotLampMap.put("NOTI_GPSLED", null);
                                }

                            } else if (StringUtil.equals(parameter.getKey(), "NOTI_HEADLED")) {
                                //获取头灯
                                b_Head = true;
                                headValue = parameter.getValue();
                                if (WritePilotLampMap != null) {
                                    WritePilotLampMap.put("NOTI_HEADLED", null);
                                }

                                LogUtils.d("获取头灯=" + parameter.getValue());
                            } else if (StringUtil.equals(parameter.getKey(), "WPNAV_LOIT_SPEED")) {
                                // Only marks the value as present; the reader never requests this
                                // key, and it is not part of the writer's exit condition.
                                b_loitSpeed = true;
                            }


                            // The lamp mode is decided only from a full triple, so a single late
                            // reply cannot flip the row on its own. Deciding it also counts as
                            // confirmation of a lamp write.
                            if (redValue != -99 && blueValue != -99 && headValue != -99) {
                                LogUtils.d("redValue=" + redValue + "blueValue=" + blueValue + "headValue=" + headValue);
                                b_saveLed = true;
                                ListItem item = items.get(LED);
                                if (item != null) {
                                    // All 1 gives allOn and all 0 gives allOff. Any mix, for
                                    // example red 0, blue 1, head 1, is shown as headLed.
                                    if (redValue == 1 && blueValue == 1 && headValue == 1) {
                                        LogUtils.d("灯--全开");
                                        item.setRightText(ResourceManager.getString(R.string.allOn));
                                        readPilotLamp = CopterSetting.PilotLamp.allOn;
                                    } else if (redValue == 0 && blueValue == 0 && headValue == 0) {
                                        LogUtils.d("灯--全关");
                                        item.setRightText(ResourceManager.getString(R.string.allOff));
                                        readPilotLamp = CopterSetting.PilotLamp.allOff;
                                    } else {
                                        readPilotLamp = CopterSetting.PilotLamp.headLed;
                                        item.setRightText(ResourceManager.getString(R.string.closeFrontLamp));
                                        LogUtils.d("红灯--开");
                                    }
                                    // Resetting to -99 makes the next complete triple get
                                    // evaluated again. It happens only when the lamp row exists.
                                    redValue = -99;
                                    blueValue = -99;
                                    headValue = -99;
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                        break;

                    case WAY_POINT:
                        // Reply to the GET_WP request; it marks the takeoff height as seen but
                        // leaves the takeoff row text as it is.
                        if (parameter != null) {
                            sbFlyHeight = true;
                            LogUtils.d("起飞高度--" + parameter.getLocationwp().alt);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                }
                // 继续执行下面的写入完成处理

            case WRITE_PARAMETER_DONE:
                // Reached on WRITE_PARAMETER_DONE and also by fall-through after every
                // GET_PARAMETER case, since the inner switch has no break after it. Any parameter
                // arriving while the dialog shows therefore dismisses it, shows the done toast,
                // marks the three main flags and stops the writer.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.write_Setting_done_text));
                    sbFlyHeight = true;
                    sbBackHeight = true;
                    sbSpeed = true;
                    writeFlag = false;
                }
                break;
        }
    }

    /**
     * Maps the lamp row text back to the enum. Text matching neither allOff nor closeFrontLamp
     * becomes allOn, and the method returns null only if the row itself is null.
     */
    private CopterSetting.PilotLamp getPilotLamp() {
        CopterSetting.PilotLamp pilotLamp = null;
        ListItem item = items.get(LED);
        if (item != null) {
            String s = item.getRightText().toString();
            if (StringUtil.equals(ResourceManager.getString(R.string.allOff), s)) {
                pilotLamp = CopterSetting.PilotLamp.allOff;
            } else if (StringUtil.equals(ResourceManager.getString(R.string.closeFrontLamp), s)) {
                pilotLamp = CopterSetting.PilotLamp.headLed;
            } else {
                pilotLamp = CopterSetting.PilotLamp.allOn;
            }
        }
        return pilotLamp;
    }

    /**
     * Fills a fresh map from the row's current lamp text: allOff writes 0,0,0; allOn writes 1,1,1;
     * headLed writes arm 0, gps 1, head 1. Rebuilding it discards any null entries set by the
     * event handler.
     */
    private void getWritePilotLamp() {
        WritePilotLampMap = new HashMap<>();
        CopterSetting.PilotLamp pilotLamp = getPilotLamp();
        switch (pilotLamp) {
            case allOff:
                WritePilotLampMap.put("NOTI_ARMLED", 0f);
                WritePilotLampMap.put("NOTI_GPSLED", 0f);
                WritePilotLampMap.put("NOTI_HEADLED", 0f);
                break;
            case allOn:
                WritePilotLampMap.put("NOTI_ARMLED", 1f);
                WritePilotLampMap.put("NOTI_GPSLED", 1f);
                WritePilotLampMap.put("NOTI_HEADLED", 1f);
                break;
            case headLed:
                WritePilotLampMap.put("NOTI_ARMLED", 0f);
                WritePilotLampMap.put("NOTI_GPSLED", 1f);
                WritePilotLampMap.put("NOTI_HEADLED", 1f);
                break;
            default:
                WritePilotLampMap.put("NOTI_ARMLED", 1f);
                WritePilotLampMap.put("NOTI_GPSLED", 1f);
                WritePilotLampMap.put("NOTI_HEADLED", 1f);
                break;
        }
    }

    /**
     * 显示配置项数据
     *
     * @param copterSetting
     */

    private void initCopterSetting(CopterSetting copterSetting) {
        // Appends to items, so the positions match the constants only when this runs on an empty
        // list. The row order below defines those constants.
        if (copterSetting != null) {
            ListItem itemTitle = new ListItem();
            itemTitle.setType(0).setLeftText(ResourceManager.getString(R.string.basic_flight_preferences_text));
            items.add(itemTitle);                         //飞行偏好

            //地图选择
            ListItem mapType = new ListItem();
            mapType.setLeftText(ResourceManager.getString(R.string.setting_page_map_text)).setShowRightArrow(true);
            if (copterSetting.getMapType() == CopterSetting.MapType._2dMap) {
                mapType.setRightText(ResourceManager.getString(R.string.setting_page_2dmap_text));
            } else if (copterSetting.getMapType() == CopterSetting.MapType._3dMap) {
                mapType.setRightText(ResourceManager.getString(R.string.setting_page_3dmap_text));
            } else {
                mapType.setRightText(ResourceManager.getString(R.string.setting_page_satellite_text));
            }
            items.add(mapType);

            //距离单位
            ListItem speedUtil = new ListItem();
            speedUtil.setLeftText(ResourceManager.getString(R.string.setting_page_unit_text)).setShowRightArrow(true);
            if (copterSetting.getUnit() == CopterSetting.Unit.Meter) {
                speedUtil.setRightText(ResourceManager.getString(R.string.setting_page_meter_text));
            } else if (copterSetting.getUnit() == CopterSetting.Unit.Kilometer) {
                speedUtil.setRightText(ResourceManager.getString(R.string.setting_page_kilometer_text));
            } else {
                speedUtil.setRightText(ResourceManager.getString(R.string.setting_page_mph_text));
            }
            items.add(speedUtil);

            ListItem led = new ListItem();
            led.setLeftText(ResourceManager.getString(R.string.pilotLamp)).setShowRightArrow(true);
            if (copterSetting.getPilotLampType() == CopterSetting.PilotLamp.allOff) {
                led.setRightText(ResourceManager.getString(R.string.allOff));
            } else if (copterSetting.getPilotLampType() == CopterSetting.PilotLamp.headLed) {
                led.setRightText(ResourceManager.getString(R.string.closeFrontLamp));
            } else {
                led.setRightText(ResourceManager.getString(R.string.allOn));
            }
            items.add(led);


            //云台俯仰控制
            ListItem gimbalControl = new ListItem();
            gimbalControl.setLeftText(ResourceManager.getString(R.string.setting_page_gimbal_pitch_text)).setShowRightArrow(true);
            if (copterSetting.getGimbalPitch() == CopterSetting.GimbalPitch.Glasses) {
                gimbalControl.setRightText(ResourceManager.getString(R.string.setting_page_glasses_text));
            } else {
                gimbalControl.setRightText(ResourceManager.getString(R.string.setting_page_scollbar_text));
            }
            items.add(gimbalControl);

            //云台类型
            ListItem gimbalType = new ListItem();
            gimbalType.setLeftText(ResourceManager.getString(R.string.setting_page_gimbal_text)).setShowRightArrow(true);
            if (copterSetting.getGimbalType() == CopterSetting.GimbalType.Triaxial) {
                gimbalType.setRightText(ResourceManager.getString(R.string.setting_page_triaxial_text));
            } else if (copterSetting.getGimbalType() == CopterSetting.GimbalType.Ball) {
                gimbalType.setRightText(ResourceManager.getString(R.string.setting_page_ball_text));
            }
            items.add(gimbalType);

            //起飞高度 ARL_ALT(RTL_ALT_FINAL)
            ListItem takeOffAlt = new ListItem();
            // The takeoff row text is the CopterUtil value followed by the meter_text2 suffix.
            // getTakeOffAlt strips exactly that suffix to parse it back.
            String takeoffAlt = CopterUtil.newInstance().getTakeOffAlt() + ResourceManager.getString(R.string.setting_page_takeoff_height_meter_text2);
            takeOffAlt.setLeftText(ResourceManager.getString(R.string.setting_page_takeoff_height_text)).setShowRightArrow(true).setRightText(takeoffAlt);
            items.add(takeOffAlt);

            //返航高度 RTL_ALT
            ListItem rtlAlt = new ListItem();
            // Placeholder text, replaced when the RTL_ALT reply arrives. getRtlAlt parses whatever
            // text is present, so this placeholder must also strip cleanly to a number.
            rtlAlt.setLeftText(ResourceManager.getString(R.string.setting_page_rtl_height_text)).setShowRightArrow(true).setRightText(ResourceManager.getString(R.string.setting_page_fifteen_meter_text));
            items.add(rtlAlt);

            //点像速度  WPNAV_SPEED
            ListItem point_speed = new ListItem();
            // Placeholder text, replaced by the WPNAV_SPEED reply; getWayPointSpeed parses it by
            // removing the kilometer_util_text2 suffix.
            point_speed.setLeftText(ResourceManager.getString(R.string.setting_page_pointing_speed_text)).setShowRightArrow(true).setRightText(ResourceManager.getString(R.string.setting_page_fifteen_kilometer_text));
            items.add(point_speed);

            //遥控器
            ListItem avatarTitle = new ListItem();
            avatarTitle.setType(0).setLeftText(ResourceManager.getString(R.string.setting_page_avatar_settings_text));
            items.add(avatarTitle);

            //手动设置
            ListItem environment = new ListItem();
            environment.setLeftText(ResourceManager.getString(R.string.setting_page_manually_set_text)).setShowRightArrow(true);
            if (copterSetting.getManualMode() == CopterSetting.ManualMode.Indoor) {
                environment.setRightText(ResourceManager.getString(R.string.setting_page_indoor_text));
            } else {
                environment.setRightText(ResourceManager.getString(R.string.setting_page_outdoor_text));
            }
            items.add(environment);

            //隐藏水平线
            ListItem showHUD = new ListItem();
            showHUD.setType(2);
            showHUD.setLeftText(ResourceManager.getString(R.string.setting_page_hide_horizon_text)).setOnSwitchButtonChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // When disconnected, the switch is flipped back to its previous state and
                    // nothing is saved, so the shown state keeps matching copterSetting.
                    if (!copterClient.isCopterConnected()) {
                        buttonView.setChecked(!isChecked);
                        showPromptDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.drone_is_not_connected_cannot_change_flight_preferences_text));
                    } else {
                        if (isChecked) {
                            copterSetting.setHorizonType(CopterSetting.HorizonType.show);
                        } else {
                            copterSetting.setHorizonType(CopterSetting.HorizonType.hide);
                        }
                        // Queues the whole copterSetting object, not just the horizon field.
                        saveLocalData();
                    }
                }
            });
            if (copterSetting.getHorizonType() == CopterSetting.HorizonType.show) {
                showHUD.setSwitchButtonCheck(true);
            } else {
                showHUD.setSwitchButtonCheck(false);
            }
            items.add(showHUD);

            //指点模式
            ListItem canPoint = new ListItem();
            canPoint.setType(2);
            canPoint.setLeftText(ResourceManager.getString(R.string.setting_page_pointing_text)).setOnSwitchButtonChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!copterClient.isCopterConnected()) {
                        buttonView.setChecked(!isChecked);
                        showPromptDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.drone_is_not_connected_cannot_change_flight_preferences_text));
                    } else {
                        if (isChecked) {
                            copterSetting.setPointingMode(CopterSetting.PointingMode.On);
                        } else {
                            copterSetting.setPointingMode(CopterSetting.PointingMode.Off);
                        }
                        saveLocalData();
                    }
                }
            });
            // Any pointing mode other than Off shows as checked.
            if (copterSetting.getPointingMode() == CopterSetting.PointingMode.Off) {
                canPoint.setSwitchButtonCheck(false);
            } else {
                canPoint.setSwitchButtonCheck(true);
            }
            items.add(canPoint);

            // Type-0 spacer with no text. Its position, 13, falls to initData's default case, so
            // tapping it opens nothing.
            ListItem bottomItem = new ListItem();
            bottomItem.setType(0);
            items.add(bottomItem);
        }
        //开始读取飞机设置
        initReadThread();
    }

    /**
     * The toast is shown before the database write is queued. It reports the request, not a
     * completed write, because DataBaseThread handles code 1002 later.
     */
    private void saveLocalData() {
        try {
            ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.write_Setting_done_text));
            DataBaseThread.DB_queue.put(new Type(1002, copterSetting));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call creates a new GlobalDialog with only a confirm button.
     */
    private void showPromptDialog(String title, String message) {
        globalDialog = new GlobalDialog(AdvancedSettingActivity.this);
        globalDialog.setTitle(title);
        globalDialog.setMessage(message);
        globalDialog.setShowCancelBtn(false);
        globalDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing both flags makes any running reader or writer leave its loop at the next check,
        // within one 500 ms sleep.
        readFlag = false;
        writeFlag = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Same as onDestroy. Because the reader is started only from initCopterSetting, it does
        // not resume after the screen returns from stopped.
        readFlag = false;
        writeFlag = false;
    }

    /**
     * Local-only rows go to the database. Lamp, takeoff, return altitude and point speed go
     * through saveCopterSetting, which also writes to the drone. Positions not listed do nothing.
     */
    private void save(int index) {
        switch (index) {
            case MAP_TYPE:
                saveLocalData();
                break;
            case SPEED_UTIL:
                saveLocalData();
                break;
            case LED:
                saveCopterSetting();
                break;
            case GIMBAL_PITCH_CONTROL:
                saveLocalData();
                break;
            case GIMBAL_TYPE:
                saveLocalData();
                break;
            case TAKEOFF_ALT:
                saveCopterSetting();
                break;
            case RTL_ALT:
                saveCopterSetting();
                break;
            case POINT_SPEED:
                saveCopterSetting();
                break;
            case SPEED_LEVEL:
                saveLocalData();
                break;
        }
    }

    /**
     * 保存飞机设置  1.点像速度 2.起飞高度 3.返航高度 4.灯光
     */
    private void saveCopterSetting() {
        // Does nothing when disconnected or before the settings have loaded.
        if (copterClient.isCopterConnected() && copterSetting != null) {
            try {
                // Clears any partial lamp triple, so replies to the upcoming lamp writes are
                // evaluated as a fresh set.
                redValue = -99;
                blueValue = -99;
                headValue = -99;
                DataBaseThread.DB_queue.put(new Type(1002, copterSetting));
                ListItem item = items.get(LED);
                CopterSetting.PilotLamp city = getPilotLamp();
                int takeOffAlt = getTakeOffAlt();
                // The takeoff altitude is stored in preferences under TAKE_OFF_ARL, in metres,
                // whether or not a write to the drone follows.
                PreferenceUtil.putInt("TAKE_OFF_ARL", takeOffAlt);
                // All four row values equal to the last read-back values means nothing needs
                // writing, so only the done toast is shown.
                if (rtlHeight == getRtlAlt() && speed == getWayPointSpeed()
                        && takeOffHeight == takeOffAlt && readPilotLamp == city) {
                    ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.write_Setting_done_text));
                } else if (isConnectBluetooth()) {
                    // Clearing these flags makes the new writer send each item. Each flag comes
                    // back true only through a matching GET_PARAMETER event or
                    // WRITE_PARAMETER_DONE.
                    sbFlyHeight = false;
                    sbBackHeight = false;
                    sbSpeed = false;
                    finalRtlAlt = false;
                    b_saveLed = false;
                    b_loitSpeed = false;
                    // A new writer is started on each save that needs one, and writeFlag is set
                    // just before start so its loop runs at least once.
                    WriteCopterSettingThread thread = new WriteCopterSettingThread();
                    writeFlag = true;
                    thread.start();
                    if (progressDialog != null && !progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @OnClick({})
    @Override
    public void OnClickEvent(View v) {
        super.OnClickEvent(v);
        switch (v.getId()) {

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every row tap is refused while disconnected, including rows for local-only settings.
        if (!copterClient.isCopterConnected()) {
            showPromptDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.drone_is_not_connected_cannot_change_flight_preferences_text));
        } else if ((position == TAKEOFF_ALT || position == RTL_ALT || position == POINT_SPEED || position == SPEED_LEVEL) && CopterClient.isArmed()) {
            showPromptDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.drone_is_in_the_air_cannot_change_flight_preferences_text));
        } else {
            WheelViewBean wheelViewBean = initData(position);
            if (wheelViewBean != null) {
                CommonWheel commonWheel = new CommonWheel(AdvancedSettingActivity.this, wheelViewBean);
                commonWheel.show();
            }
        }
    }

    private void sortItem(ArrayList<String> array, int position) {
        // Ignores empty option lists and positions past the end of items, which covers the title
        // and switch rows.
        if (array == null || array.size() == 0 || items == null || items.size() - 1 < position) {
            return;
        }
        ListItem listItem = items.get(position);
        String o = listItem.getRightText().toString();
        for (String s : array) {
            if (StringUtil.equals(s, o)) {
                // Moves the current value to the front of the options. The break right after the
                // edit stops the for-each loop before its iterator advances over the changed list,
                // which would throw ConcurrentModificationException.
                array.remove(s);
                array.add(0, o);
                break;
            }
        }
    }

    private WheelViewBean initData(int position) {
        WheelViewBean wheelViewBean = WheelViewBean.build();
        ArrayList<String> array = new ArrayList<>();
        switch (position) {
            case TITLE:
                wheelViewBean = null;
                break;
            case MAP_TYPE:
                array.add(ResourceManager.getString(R.string.setting_page_2dmap_text));
                array.add(ResourceManager.getString(R.string.setting_page_3dmap_text));
                array.add(ResourceManager.getString(R.string.setting_page_satellite_text));
                break;
            case SPEED_UTIL:
                array.add(ResourceManager.getString(R.string.setting_page_meter_text));
                array.add(ResourceManager.getString(R.string.setting_page_kilometer_text));
                array.add(ResourceManager.getString(R.string.setting_page_mph_text));
                break;
            case LED:
                array.add(ResourceManager.getString(R.string.allOn));
                array.add(ResourceManager.getString(R.string.closeFrontLamp));
                array.add(ResourceManager.getString(R.string.allOff));
                break;
            case GIMBAL_PITCH_CONTROL:
                array.add(ResourceManager.getString(R.string.setting_page_scollbar_text));
                array.add(ResourceManager.getString(R.string.setting_page_glasses_text));
                break;
            case GIMBAL_TYPE:
                array.add(ResourceManager.getString(R.string.setting_page_triaxial_text));
                array.add(ResourceManager.getString(R.string.setting_page_ball_text));
                break;
            case TAKEOFF_ALT:
                // Steps of 5 from 10 to 30 give 10, 15, 20, 25 and 30 metres, formatted like the
                // row text so getTakeOffAlt can parse the chosen value.
                for (int i = 10; i <= 30; i++) {
                    if (i % 5 == 0) {
                        array.add(String.format(ResourceManager.getString(R.string.setting_page_takeoff_height_meter_text), i + ""));
                    }
                }
                break;
            case RTL_ALT:
                // Steps of 5 from 10 to 50 give nine return-altitude options, 10 to 50 metres.
                for (int i = 10; i <= 50; i++) {
                    if (i % 5 == 0) {
                        array.add(String.format(ResourceManager.getString(R.string.setting_page_takeoff_height_meter_text), i + ""));
                    }
                }
                break;
            case POINT_SPEED:
                // Steps of 5 from 10 to 40 give seven speed options, 10 to 40 km/h.
                for (int i = 10; i <= 40; i++) {
                    if (i % 5 == 0) {
                        array.add(String.format(ResourceManager.getString(R.string.setting_page_kilometer_util_text), i + ""));
                    }
                }
                break;
            case SPEED_LEVEL:
                array.add(ResourceManager.getString(R.string.setting_page_outdoor_text));
                array.add(ResourceManager.getString(R.string.setting_page_indoor_text));
                break;
            default:
                wheelViewBean = null;
                break;
        }
        // Called even when no wheel will be shown; the options list is then discarded.
        sortItem(array, position);
        if (wheelViewBean != null) {
            // The row position is stored in the bean, and the listener below uses the index it
            // receives as a position in items.
            wheelViewBean.setIndex(position);
            wheelViewBean.setArray(array).setOnCommonWheelListener(new CommonWheel.OnCommonWheelListener() {
                @Override
                public void onClick(String str, int index) {
                    if (!copterClient.isCopterConnected()) {
                        showPromptDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.drone_is_not_connected_cannot_change_flight_preferences_text));
                    } else {
                        // The connection is checked again because it may drop while the wheel is
                        // open.
                        ListItem item = items.get(index);
                        item.setRightText(str);
                        adapter.notifyDataSetChanged();
                        // The row text must be updated first: setCopterSetting maps this text to
                        // enums, and save reads the row text through getPilotLamp, getRtlAlt,
                        // getWayPointSpeed and getTakeOffAlt.
                        setCopterSetting(str, index);
                        save(index);
                    }
                }
            });
        }
        return wheelViewBean;
    }

    /**
     * 将常用的设置存入CopterSetting类中
     *
     * @param str
     * @param index
     */

    private void setCopterSetting(String str, int index) {
        // Maps the chosen display string onto copterSetting's enums, and only while connected.
        if (copterClient.isCopterConnected()) {
            switch (index) {
                case MAP_TYPE:
                    if (StringUtil.equals(ResourceManager.getString(R.string.setting_page_2dmap_text), str)) {
                        copterSetting.setMapType(CopterSetting.MapType._2dMap);
                    } else if (StringUtil.equals(ResourceManager.getString(R.string.setting_page_3dmap_text), str)) {
                        copterSetting.setMapType(CopterSetting.MapType._3dMap);
                    } else {
                        copterSetting.setMapType(CopterSetting.MapType.SatelliteMap);
                    }
                    break;
                case SPEED_UTIL:
                    if (StringUtil.equals(ResourceManager.getString(R.string.setting_page_meter_text), str)) {
                        copterSetting.setUnit(CopterSetting.Unit.Meter);
                    } else if (StringUtil.equals(ResourceManager.getString(R.string.setting_page_kilometer_text), str)) {
                        copterSetting.setUnit(CopterSetting.Unit.Kilometer);
                    } else {
                        // Any text other than meter or kilometer, which in the wheel is the mph
                        // option, is stored as Foot.
                        copterSetting.setUnit(CopterSetting.Unit.Foot);
                    }
                    break;
                case LED:
                    if (StringUtil.equals(ResourceManager.getString(R.string.allOn), str)) {
                        copterSetting.setPilotLampType(CopterSetting.PilotLamp.allOn);
                    } else if (StringUtil.equals(ResourceManager.getString(R.string.closeFrontLamp), str)) {
                        copterSetting.setPilotLampType(CopterSetting.PilotLamp.headLed);
                    } else {
                        copterSetting.setPilotLampType(CopterSetting.PilotLamp.allOff);
                    }
                    break;
                case GIMBAL_PITCH_CONTROL:
                    if (StringUtil.equals(ResourceManager.getString(R.string.setting_page_scollbar_text), str)) {
                        copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.ScrollBar);
                    } else {
                        copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.Glasses);
                    }
                    break;
                case GIMBAL_TYPE:
                    if (StringUtil.equals(ResourceManager.getString(R.string.setting_page_triaxial_text), str)) {
                        copterSetting.setGimbalType(CopterSetting.GimbalType.Triaxial);
                    } else if (StringUtil.equals(ResourceManager.getString(R.string.setting_page_ball_text), str)) {
                        copterSetting.setGimbalType(CopterSetting.GimbalType.Ball);
                    }
                    break;
                // Takeoff, return altitude and speed have no field here; their values live only in
                // the row text and are written to the drone by the writer.
                case TAKEOFF_ALT:
                    break;
                case RTL_ALT:
                    break;
                case POINT_SPEED:
                    break;
                case SPEED_LEVEL:
                    if (StringUtil.equals(ResourceManager.getString(R.string.setting_page_outdoor_text), str)) {
                        copterSetting.setManualMode(CopterSetting.ManualMode.Outdoor);
                    } else {
                        copterSetting.setManualMode(CopterSetting.ManualMode.Indoor);
                    }
                    break;
            }
        }
    }


    @Override
    public void showProgressDialog(String msg) {
        // A single dialog instance is kept and only its message changes, so the load and write
        // phases share one dialog that hideProgressDialog and the done handler dismiss.
        if (progressDialog == null) {
            progressDialog = new MyProgressDialog(AdvancedSettingActivity.this, msg);
        } else {
            progressDialog.setMessage(msg);
        }
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
    }

    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void initReadThread() {
        // No reader starts when disconnected, so the rows keep their placeholder text.
        if (copterClient.isCopterConnected()) {
            ReadCopterSettingThread thread = new ReadCopterSettingThread();
            thread.start();
        }
    }

    class ReadCopterSettingThread extends Thread {
        @Override
        public void run() {
            while (readFlag) {
                if (isConnectBluetooth()) {   //是否连接
                    try {
                        // Finishes once speed, takeoff waypoint, return altitude and all three
                        // lamps have been seen. The final return altitude and loiter speed are not
                        // waited on.
                        if (sbSpeed && sbFlyHeight && sbBackHeight && b_Red && b_Blue && b_Head) {
                            LogUtils.d("读取参数完成");
                            readFlag = false;
                        } else {
                            if (!sbSpeed)
                                ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.READ_PARAMETER, "WPNAV_SPEED"));
                            if (!sbFlyHeight)
                                ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.GET_WP, 0x0001));
                            if (!sbBackHeight)
                                ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.READ_PARAMETER, "RTL_ALT"));
                            if (!b_Red) {
                                LogUtils.d("读取红灯");
                                ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.READ_PARAMETER, "NOTI_ARMLED"));
                            }
                            if (!b_Blue) {
                                LogUtils.d("读取蓝灯");
                                ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.READ_PARAMETER, "NOTI_GPSLED"));
                            }
                            if (!b_Head) {
                                LogUtils.d("读取机头灯");
                                ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.READ_PARAMETER, "NOTI_HEADLED"));
                            }
                            // The budget starts at 15000 and drops by 100 per pass, while each
                            // pass sleeps 500 ms. After 150 passes it reaches 0, and the next pass
                            // ends the loop, roughly 75 seconds in.
                            if (readTimeOut <= 0) {
                                LogUtils.d("读取参数超时");
                                readFlag = false;
                            } else {
                                readTimeOut -= 100;
                            }
                        }
                    } catch (InterruptedException e) {

                    }
                } else {
                    // A lost link ends reading at once. Values not yet received keep their
                    // placeholder text.
                    readFlag = false;
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    class WriteCopterSettingThread extends Thread {

        @Override
        public void run() {
            // Values are captured once when the thread starts, so later row changes do not alter
            // this writer. Example: 15 km/h becomes 15*100/3.6, about 416.67.
            float speed = getWayPointSpeed();
            speed = (float) (speed * 100f / 3.6);
            float rtlAlt = getRtlAlt();
            // Metres to the stored unit, for example 30 becomes 3000, the inverse of the /100 on
            // read.
            rtlAlt *= 100f;
            float takeOffAlt = getTakeOffAlt();
            while (writeFlag) {
                if (isConnectBluetooth()) {   //是否连接
                    // The loiter-speed flag is not part of the exit condition, so loiter speed is
                    // re-sent on each pass only until its flag is set or the loop ends.
                    if (sbSpeed && sbFlyHeight && sbBackHeight && finalRtlAlt && b_saveLed) {
                        LogUtils.d("写入参数完成");
                        writeFlag = false;
                        // The WRITE_PARAMETER_DONE handler dismisses the progress dialog and marks
                        // the three main flags.
                        EventBus.getDefault().post(new MessageEvent(EventType.WRITE_PARAMETER_DONE));
                    } else {

                        if (!sbFlyHeight) {
                            try {
                                // The takeoff height is written as a two-item waypoint list: first
                                // the count of 2, then the first waypoint, then the second
                                // waypoint carrying takeOffAlt in metres.
                                Parameter param_wp_count = new Parameter();
                                param_wp_count.setType(Parameter.Type.SET_WAP_POINT_COUNT);
                                param_wp_count.setWay_point_count(2);
                                ParameterThread.Parameter_queue.put(param_wp_count);
                                Locationwp locationwp = new Locationwp();
                                ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.SET_FIRST_WP, null));
                                ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.SET_SECOND_WP, null, takeOffAlt));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            LogUtils.d("写入起飞高度");
                        }

                        if (!sbSpeed) {
                            try {
                                ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.WRITE_PARAMETER, "WPNAV_SPEED", speed));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        if (!b_loitSpeed) {
                            try {
                                ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.WRITE_PARAMETER, "WPNAV_LOIT_SPEED", speed));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }


                        if (!sbBackHeight) {
                            try {
                                ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.WRITE_PARAMETER, "RTL_ALT", rtlAlt));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            LogUtils.d("写入返航高度");
                        }
                        if (!finalRtlAlt) {
                            try {
                                // Uses the takeoff altitude, not the return altitude, scaled by
                                // 100; a takeoff of 20 m is written as 2000.
                                ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.WRITE_PARAMETER, "RTL_ALT_FINAL", takeOffAlt * 100f));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            LogUtils.d("写入最终返航高度");
                        }
                        if (!b_saveLed) {
                            // The map is rebuilt from the current lamp row on each pass until the
                            // lamp triple has been seen in events.
                            getWritePilotLamp();
                            if (WritePilotLampMap != null && WritePilotLampMap.size() == 3) {
                                // Each lamp is written only if its map entry is non-null.
                                if (WritePilotLampMap.get("NOTI_HEADLED") != null) {
                                    try {
                                        ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.WRITE_PARAMETER, "NOTI_HEADLED", WritePilotLampMap.get("NOTI_HEADLED").floatValue()));
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (WritePilotLampMap.get("NOTI_GPSLED") != null) {
                                    try {
                                        ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.WRITE_PARAMETER, "NOTI_GPSLED", WritePilotLampMap.get("NOTI_GPSLED").floatValue()));
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (WritePilotLampMap.get("NOTI_ARMLED") != null) {
                                    try {
                                        ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.WRITE_PARAMETER, "NOTI_ARMLED", WritePilotLampMap.get("NOTI_ARMLED").floatValue()));
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        }
                    }
                } else {
                    // A lost link ends writing without posting WRITE_PARAMETER_DONE, so the
                    // progress dialog is left showing.
                    writeFlag = false;
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Strips the km/h suffix and parses the number; returns -1 only if the row is null. Any other
     * leftover character makes Integer.parseInt throw NumberFormatException.
     */
    private int getWayPointSpeed() {
        ListItem item = items.get(POINT_SPEED);
        int speed = -1;
        if (item != null) {
            String s = item.getRightText().toString();
            speed = Integer.parseInt(s.replace(ResourceManager.getString(R.string.setting_page_kilometer_util_text2), ""));
        }
        return speed;
    }


    /**
     * Parses the return-altitude row by stripping the meter_text2 suffix. It requires the
     * formatted row text to be exactly the number followed by that suffix.
     */
    private int getRtlAlt() {
        ListItem item = items.get(RTL_ALT);
        int RtlAlt = -1;
        if (item != null) {
            String s = item.getRightText().toString();
            RtlAlt = Integer.parseInt(s.replace(ResourceManager.getString(R.string.setting_page_takeoff_height_meter_text2), ""));
        }
        return RtlAlt;
    }


    /**
     * Falls back to 10 metres only when the row is null; otherwise it parses the row like
     * getRtlAlt.
     */
    private int getTakeOffAlt() {
        ListItem item = items.get(TAKEOFF_ALT);
        int takeOffAlt = 10;
        if (item != null) {
            String s = item.getRightText().toString();
            takeOffAlt = Integer.parseInt(s.replace(ResourceManager.getString(R.string.setting_page_takeoff_height_meter_text2), ""));
        }
        return takeOffAlt;
    }
}
