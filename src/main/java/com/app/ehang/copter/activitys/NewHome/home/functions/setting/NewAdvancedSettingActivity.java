/*
 * Shows a preferences list built from the stored copter setting, flight-controller parameters
 * cached by the client, and a saved height limit, then opens an option screen for the tapped row.
 * A tap passes the row position under OPTION_KEY; some rows first require a connected copter, a
 * disarmed copter or a valid gimbal version, and a prompt dialog replaces the screen change when a
 * check fails. The static fields rtlHeight, speed, heightLimit and myLed are shared by every
 * instance of this screen and persist between visits. Setting-saved, parameter-read and
 * setting-read events rebuild the list by clearing it, refilling it and notifying the adapter.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.adapter.PropertiesAdapter;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.ListItem;
import com.app.ehang.copter.bean.thread.Type;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.DataBaseThread;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.CopterParams;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * 高级设置界面
 */
public class NewAdvancedSettingActivity extends BaseActivity {
    /**
     * Reassigned from copterUtil at the start of every initData call, so a value stored by the
     * setting-read event is replaced as soon as the list is rebuilt.
     */
    private CopterSetting copterSetting;

    /**
     * Intent extra key carrying the tapped row's list position to the option activity.
     */
    public static final String OPTION_KEY = "option_key";

    /**
     * Several of these values match the row positions that initData produces: title 0, map 1, unit
     * 2, lamp 3, sensitivity 4, pitch control 5, second title 6, return altitude 7 and GPS speed
     * 8. That position is the number sent under OPTION_KEY. Some constants share a value, for
     * example 7 and 8.
     */
    public static final int RTL_ALT = 7;// 返航高度
    public static final int SPEED_LEVEL = 8;// GPS飞控模式下的飞行速度

    public static final int MAP_TYPE = 1;// 地图类型
    public static final int SPEED_UTIL = 2;// 速度单位

    public static final int TITLE = 0;
    public static final int TITLE2 = 6;
    public static final int TITLE3 = 7;
    public static final int LED = 3;
    public static final int MICRO_CONTROL = -1;// 微操
    public static final int TAKEOFF_ALT = 8;// 自动起飞高度

    public static final int GIMBAL_PITCH_CONTROL = 5;// 使用转筒控制云台俯仰还是滚轮控制(主要是由转筒控制还是滚轮控制)
    public static final int GIMBAL_SENSITIVITY = 4;// 云台灵敏度

    public static final int HEIGHT_LIMIT = 9;// 高度限制

    /**
     * Return altitude in whole meters. Zero means not yet loaded, which makes getCacheParam try
     * the cached parameter again.
     */
    public static int rtlHeight = 0;
    public static int heightLimit = 0;
    /**
     * Flight speed in km/h, derived in getCacheParam. Zero means not yet loaded.
     */
    public static int speed = 0;
    /**
     * When null, the lamp row text is derived from three cached lamp parameters. Otherwise this
     * enum value chooses the text directly.
     */
    public static CopterSetting.PilotLamp myLed = null;

    /**
     * Rows shown by the adapter. They are cleared and refilled in place before each
     * notifyDataSetChanged, because initData only appends.
     */
    List<ListItem> items = new ArrayList<ListItem>();

    @ViewInject(R.id.listView)

    ListView listView;

    PropertiesAdapter adapter;
    GlobalDialog globalDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_setting);
        // Binds listView through its annotation. It must run before initListView, which sets the
        // adapter on it.
        ViewUtils.inject(this);

        // Loads the cached altitude and speed before the first build, so the return-altitude row
        // can show a value on the first pass.
        getCacheParam();
        initListView();

        final ActionBarBean actionBarBean = ActionBarBean.build()
                .setTitle(ResourceManager.getString(R.string.preference_text))
                .setLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        initActionBar(actionBarBean);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initListView() {
        initData();
        adapter = new PropertiesAdapter(items, NewAdvancedSettingActivity.this);
        listView.setAdapter(adapter);

        // Rows are matched by their left label rather than by position. Section title rows match
        // no branch, so tapping them does nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                Intent intent = new Intent();
                intent.putExtra(OPTION_KEY, position);
                intent.setClass(getApplicationContext(), SettingOptionActivity.class);
                ListItem item = items.get(position);

                if (item.getLeftText().equals(
                        ResourceManager.getString(R.string.setting_page_map_text))) {
                    // Map type, unit and pitch control open with no copter checks, since both
                    // flags are false.
                    checkCopterStatus(intent, false, false);

                } else if (item.getLeftText().equals(
                        ResourceManager.getString(R.string.setting_page_unit_text))) {
                    checkCopterStatus(intent, false, false);
                } else if (item.getLeftText().equals(
                        ResourceManager.getString(R.string.setting_page_gimbal_pitch_text))) {
                    checkCopterStatus(intent, false, false);
                } else if (item.getLeftText().equals(
                        ResourceManager.getString(R.string.pilotLamp))) {
                    // The lamp row needs a live connection but may be changed while armed.
                    checkCopterStatus(intent, true, false);
                } else if (item.getLeftText().equals(
                        ResourceManager.getString(R.string.gimbal_sensitivity))) {
                    // Gimbal sensitivity also checks the gimbal version before the connection
                    // checks.
                    checkCopterStatus(intent, true, false, true);
                } else if (item.getLeftText().equals(
                        ResourceManager.getString(R.string.setting_page_rtl_height_text))) {

                    //设置自动返航高度
                    intent.setClass(getApplicationContext(), SettingRtlOptionActivity.class);
                    // The return altitude needs a connection and a disarmed copter, and it opens
                    // its own activity instead of the generic option screen.
                    checkCopterStatus(intent, true, true);

                } else if (item.getLeftText().equals(
                        ResourceManager.getString(R.string.setting_speed_under_gps_mode_text))) {

                    //飞控gps模式下速度
                    intent.setClass(getApplicationContext(), SettingGpsSpeedOptionActivity.class);
                    checkCopterStatus(intent, true, true);

                } else if (item.getLeftText().equals(
                        ResourceManager.getString(R.string.setting_page_fly_height_limit_fullname_text))) {

                    intent.setClass(getApplicationContext(), SettingHeightLimitOptionActivity.class);//设置飞行的高度限制
                    // The height limit is held in local preferences, so it opens without any
                    // copter checks.
                    checkCopterStatus(intent, false, false);
                }
            }
        });
    }

    /**
     * Checks run in order, connection first. A disconnected copter always gets the not-connected
     * prompt, even when the armed test would also fail. The activity starts only when every
     * requested check passes.
     */
    private void checkCopterStatus(Intent intent, boolean isConnect, boolean arm) {
        if (isConnect && !copterClient.isCopterConnected()) {
            showPromptDialog(ResourceManager.getString(R.string.dialog_Prompt),
                    ResourceManager.getString(R.string.drone_is_not_connected_cannot_change_flight_preferences_text));
        } else if (arm && CopterClient.isArmed()) {
            showPromptDialog(ResourceManager.getString(R.string.dialog_Prompt),
                    ResourceManager.getString(R.string.drone_is_in_the_air_cannot_change_flight_preferences_text));
        } else {
            startActivity(intent);
        }
    }

    /**
     * The gimbal version is checked only while connected. A blank version or one that copterUtil
     * rejects shows the no-ball-camera prompt and stops. When disconnected, the call falls through
     * to the base check, which shows the not-connected prompt at the sensitivity row because
     * isConnect is true there.
     */
    private void checkCopterStatus(Intent intent, boolean isConnect, boolean arm, boolean isBallCam) {
        if (isBallCam && copterClient.isCopterConnected()) {
            String gimbalVersion = copterClient.getGimbalVersion();
            if (!copterUtil.isGimbalVersionValid(gimbalVersion) || StringUtil.isBlank(gimbalVersion)) {
                showNoBallCamMsg();
                return;
            }
        }
        checkCopterStatus(intent, isConnect, arm);
    }

    private void showNoBallCamMsg() {
        showPromptDialog(ResourceManager
                .getString(R.string.dialog_Prompt), ResourceManager
                .getString(R.string.no_ball_cam_text));
    }

    /**
     * Each value is fetched only while it is still zero. A missing cached parameter leaves it at
     * zero, so a later READ_PARAM_DONE event can fill it.
     */
    private void getCacheParam() {
        if (rtlHeight == 0) {
            Float rtl_alt = copterClient.getCachedCopterParam(CopterParams.RTL_ALT);
            if (rtl_alt != null) {
                // The cached value is in centimeters, and integer division truncates it. For
                // example, 1550 becomes 1550 / 100 = 15 m.
                rtlHeight = rtl_alt.intValue() / 100;
            }
        }
        if (speed == 0) {
            Float wpnav_loit_speed = copterClient.getCachedCopterParam(CopterParams.WPNAV_LOIT_SPEED);
            if (wpnav_loit_speed != null) {
                // Converts cm/s to km/h with rounding to the nearest whole number. For example,
                // 500 gives 500 × 3.6 / 100 = 18.0, plus 0.5, which becomes 18. A value of 1240
                // gives 44.64 + 0.5, which becomes 45.
                speed = (int) ((wpnav_loit_speed.intValue() * 3.6) / 100 + 0.5);
            }
        }

        if (heightLimit == 0) {
            heightLimit = PreferenceUtil.getInt(SettingHeightLimitOptionActivity.ALTITUDE_LIMIT_KEY);
        }
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        // Every branch clears items before initData, because initData appends rows and would
        // otherwise duplicate the list.
        switch (event.getEventType()) {
            case SAVE_COPTER_SETTING_SUCCESS:
                items.clear();
                initData();
                adapter.notifyDataSetChanged();
                break;
            case READ_PARAM_DONE:
                // Re-reads the cached parameters first, so fields still at zero can pick up the
                // freshly read values before the rebuild.
                getCacheParam();
                items.clear();
                initData();
                adapter.notifyDataSetChanged();
                break;
            case READ_COPTER_SETTING_SUCCESS:
                LogUtils.d("READ_COPTER_SETTING_SUCCESS");
                copterSetting = (CopterSetting) event.getArgs();
                if (copterSetting == null) {
                    // Falls back to the default setting when the event carries no setting.
                    copterSetting = CopterSetting.getDefault();
                }
                items.clear();
                initData();
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    /**
     * Appends eleven rows in a fixed order: three section titles (type 0) and eight option rows. A
     * null setting leaves the map, unit and pitch rows without right-hand text.
     */
    private void initData() {
        copterSetting = copterUtil.getCopterSetting();
        ListItem itemTitle = new ListItem();
        itemTitle.setType(0).setLeftText(ResourceManager.getString(R.string.basic_flight_preferences_text));
        items.add(itemTitle);

        ListItem mapType = new ListItem();//地图类型
        mapType.setLeftText(ResourceManager.getString(R.string.setting_page_map_text)).setShowRightArrow(true);
        if (copterSetting != null) {
            switch (copterSetting.getMapType()) {
                case _3dMap:
                    mapType.setRightText(ResourceManager.getString(R.string.setting_page_3dmap_text));
                    break;
                case _2dMap:
                    mapType.setRightText(ResourceManager.getString(R.string.setting_page_2dmap_text));
                    break;
                case SatelliteMap:
                    mapType.setRightText(ResourceManager.getString(R.string.setting_page_satellite_text));
                    break;
                default:
                    break;
            }
        }
        items.add(mapType);

        ListItem speedUtil = new ListItem();
        speedUtil.setLeftText(ResourceManager.getString(R.string.setting_page_unit_text)).setShowRightArrow(true);
        if (copterSetting != null) {
            switch (copterSetting.getUnit()) {
                case Meter:
                    speedUtil.setRightText(ResourceManager.getString(R.string.setting_page_meter_text));
                    break;
                case Kilometer:
                    speedUtil.setRightText(ResourceManager.getString(R.string.setting_page_kilometer_text));
                    break;
                case Foot:
                    speedUtil.setRightText(ResourceManager.getString(R.string.setting_page_mph_text));
                    break;
                default:
                    break;
            }
        }
        items.add(speedUtil);

        ListItem led = new ListItem();
        led.setLeftText(ResourceManager.getString(R.string.pilotLamp)).setShowRightArrow(true);
        if (myLed == null) {
            Float floatValue1 = copterClient
                    .getCachedCopterParam(CopterParams.NOTI_ARMLED);
            Float floatValue2 = copterClient
                    .getCachedCopterParam(CopterParams.NOTI_GPSLED);
            Float floatValue3 = copterClient
                    .getCachedCopterParam(CopterParams.NOTI_HEADLED);

            // The lamp text is set only when all three cached values exist. All 1 means all on,
            // all 0 means all off, and any other mix shows the close-front-lamp text.
            if (floatValue1 != null && floatValue2 != null && floatValue3 != null) {

                if (floatValue1 == 1.0f && floatValue2 == 1.0f
                        && floatValue3 == 1.0f) {
                    led.setRightText(ResourceManager
                            .getString(R.string.allOn));
                    LogUtils.d("灯---全开");
                } else if (floatValue1 == 0.0f && floatValue2 == 0.0f
                        && floatValue3 == 0.0f) {
                    led.setRightText(ResourceManager
                            .getString(R.string.allOff));
                    LogUtils.d("灯---全关");
                } else {
                    LogUtils.d("红灯---开");
                    led.setRightText(ResourceManager
                            .getString(R.string.closeFrontLamp));
                }
            }
        } else {
            switch (myLed) {
                case allOff:
                    led.setRightText(ResourceManager
                            .getString(R.string.allOff));
                    break;
                case allOn:
                    led.setRightText(ResourceManager
                            .getString(R.string.allOn));
                    break;
                case headLed:
                    led.setRightText(ResourceManager
                            .getString(R.string.closeFrontLamp));
                    break;
                default:
                    break;
            }
        }
        items.add(led);

        // 转速灵敏度
        ListItem sensibility = new ListItem();

        String temp = null;
        // When getGimbalPitchSpeed returns true, the row shows the smooth label; otherwise it
        // shows the sensitive label.
        if (copterUtil.getGimbalPitchSpeed()) {//判断是否是平滑还是灵敏模式
            temp = ResourceManager.getString(R.string.smooth);
        } else {
            temp = ResourceManager.getString(R.string.sensitivity);
        }
        sensibility.setLeftText(
                ResourceManager.getString(R.string.gimbal_sensitivity))
                .setRightText(temp).setShowRightArrow(true);
        items.add(sensibility);

        // 使用转筒控制云台俯仰还是滚轮控制
        ListItem gimbalControl = new ListItem();
        gimbalControl.setLeftText(
                ResourceManager.getString(R.string.setting_page_gimbal_pitch_text))
                .setShowRightArrow(true);
        if (copterSetting != null) {
            switch (copterSetting.getGimbalPitch()) {
                case Glasses:
                    gimbalControl.setRightText(ResourceManager
                            .getString(R.string.setting_page_glasses_text));
                    break;
                case ScrollBar:
                    gimbalControl.setRightText(ResourceManager
                            .getString(R.string.setting_page_scollbar_text));
                    // Building this row also writes the shared ch7out value whenever ScrollBar is
                    // selected, so every rebuild reapplies it.
                    CopterClient.ch7out = 1567;
                    break;
                default:
                    break;
            }
        }

        items.add(gimbalControl);

        ListItem speedSettingTitle = new ListItem();
        speedSettingTitle.setType(0).setLeftText(getString(R.string.speed_and_height_settings));
        items.add(speedSettingTitle);

        //自动返航高度
        ListItem rtlAlt = new ListItem();
        rtlAlt.setLeftText(ResourceManager.getString(R.string.setting_page_rtl_height_text)).setShowRightArrow(true);
        // A return altitude of zero leaves the value blank. Otherwise the meters are formatted
        // into the height string, for example 15 shown with the meter text.
        if (rtlHeight > 0) {
            rtlAlt.setRightText(
                    String.format(ResourceManager
                            .getString(R.string.setting_page_takeoff_height_meter_text), rtlHeight + ""));
        }
        items.add(rtlAlt);


        // 飞控GPS模式下的飞行速度
        ListItem point_speed = new ListItem();
        point_speed.setLeftText(ResourceManager.getString(R.string.setting_speed_under_gps_mode_text))
                .setShowRightArrow(true);
        items.add(point_speed);

        ListItem flyLimitSettingTitle = new ListItem();
        flyLimitSettingTitle.setType(0).setLeftText(getString(R.string.fly_limit_text));
        items.add(flyLimitSettingTitle);

        // 飞行高度限制
        ListItem flyAltLimit = new ListItem();
        flyAltLimit.setLeftText(ResourceManager.getString(R.string.setting_page_fly_height_limit_fullname_text))
                .setShowRightArrow(true);
        // Re-read from preferences on every build. A stored value below 50, including zero when
        // nothing is stored, is replaced by ALTITUDE_LIMIT_NUM, and that default is written back.
        heightLimit = PreferenceUtil.getInt(SettingHeightLimitOptionActivity.ALTITUDE_LIMIT_KEY);
        if (heightLimit >= 50) {
            flyAltLimit.setRightText(String.format(ResourceManager
                    .getString(R.string.setting_page_takeoff_height_meter_text), heightLimit + ""));
        } else {
            PreferenceUtil.putInt(SettingHeightLimitOptionActivity.ALTITUDE_LIMIT_KEY, SettingHeightLimitOptionActivity.ALTITUDE_LIMIT_NUM);
            flyAltLimit.setRightText(String.format(ResourceManager
                    .getString(R.string.setting_page_takeoff_height_meter_text), SettingHeightLimitOptionActivity.ALTITUDE_LIMIT_NUM + ""));
        }
        items.add(flyAltLimit);
    }

    /**
     * 将设置文件存放到本地数据库
     */
    private void saveLocalData() {
        // The toast is shown before the queue put, so it appears even if the blocking put is
        // interrupted. An interruption is only printed.
        try {
            ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.write_Setting_done_text));
            DataBaseThread.DB_queue.put(new Type(1002, copterSetting));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new dialog on each call with only the confirm button shown. The field keeps a
     * reference to the most recent dialog.
     */
    private void showPromptDialog(String title, String message) {
        globalDialog = new GlobalDialog(this);
        globalDialog.setTitle(title);
        globalDialog.setMessage(message);
        globalDialog.setShowCancelBtn(false);
        globalDialog.show();
    }

    @Override
    @OnClick({})
    public void OnClickEvent(View view) {
        // Passes the click to the base handler before the local switch.
        super.OnClickEvent(view);
        switch (view.getId()) {
        }
    }
}
