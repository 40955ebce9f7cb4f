/*
 * Shows a single-choice list for one copter setting picked by the option_key extra: map type,
 * unit, indicator lamps, gimbal pitch speed or gimbal pitch control. Map, unit and pitch-control
 * taps update the shared CopterSetting, queue it for the database thread and close the screen at
 * once. Lamp and speed choices wait for Done, or for the save prompt on back, and need a connected
 * copter. Gimbal speed is written through a callback. Lamp values are queued by a worker thread to
 * the parameter queue, and the screen closes once readback events for all three lamp keys arrive
 * on the main thread.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.adapter.PropertiesAdapter;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.ListItem;
import com.app.ehang.copter.bean.Parameter;
import com.app.ehang.copter.bean.thread.Type;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.DataBaseThread;
import com.app.ehang.copter.thread.ParameterThread;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.CopterParams;
import com.elralio.gcs_amap.comms.OnSdkCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//细节设置选择列表
public class SettingOptionActivity extends BaseActivity {

    // 地图类型
    private static final int MAP_SATELLITE = 1;
    /**
     * Each option constant equals the ListView position of its row, because initData always adds
     * the title item at position 0 first; MAP_SATELLITE at 1 is therefore the first option row,
     * and the click position can be switched on directly.
     */
    private static final int MAP_2D = 2;
    private static final int MAP_3D = 3;

    // 自动录像
    private static final int AUTO_VIDEO_ON = 1;
    private static final int AUTO_VIDEO_OFF = 2;

    // 指示灯
    private static final int LED_ALL_ON = 1;
    /**
     * The middle lamp row maps to PilotLamp.headLed in getPilotLamp, which writes NOTI_ARMLED as 0
     * and the other two lamp keys as 1.
     */
    private static final int CLOSE_FRONT_LAMP = 2;
    private static final int LED_ALL_OFF = 3;

    // 用户单位
    private static final int UTIL_METER = 1;
    private static final int UTIL_KILOMETER = 2;
    /**
     * saveSpeedUtil stores this third row as CopterSetting.Unit.Foot.
     */
    private static final int UTIL_MPH = 3;

    // 云台敏感度
    private static final int SENSITIVITY = 1;
    private static final int SMOOTH = 2;

    // 云台俯仰控制方式
    private static final int GIMBAL_PITCH_CONTROL_SCOLLBAR = 1;
    private static final int GIMBAL_PITCH_CONTROL_GLASSES = 2;


    /**
     * Holds the checked row index; the Done button, the back button, the save dialog and
     * getPilotLamp all read the selection from here rather than from the click position.
     */
    PropertiesAdapter adapter;
    /**
     * Filled once by initData with the title row followed by the option rows for the current
     * screen.
     */
    List<ListItem> items = new ArrayList<ListItem>();
    private String TAG = "SettingOptionActivity";

    @ViewInject(R.id.listView)
    ListView listView;

    @ViewInject(R.id.message)
    TextView tv_message;
    /**
     * Loaded from copterUtil in onCreate; map, unit and pitch-control taps do nothing at all when
     * it is null, not even close the screen.
     */
    private CopterSetting copterSetting;

    /**
     * Only disconnects matter here: resetting the three readback values to the -99 sentinel stops
     * lamp values read before a reconnect from combining with values read after it.
     */
    CopterClient.ConnectionListener copterConnectionListener = new CopterClient.ConnectionListener() {
        @Override
        public void onConnect() {
        }

        @Override
        public void onDisconnect() {
            redValue = -99;
            blueValue = -99;
            headValue = -99;
        }
    };

    /**
     * Reused by showPromptDialog so that a new prompt can dismiss the one still showing.
     */
    ActionBarBean actionBarBean = null;
    GlobalDialog globalDialog = null;
    WriteLedParamsThread writeLedParamsThread = null;
    /**
     * Screen selector from the option_key extra: 1 map, 2 unit, 3 lamps, 4 gimbal speed, 5 gimbal
     * pitch control; any other value gives the default title and only the title row.
     */
    int currentIndex = -1; // 当前需要设置的index
    Float videoParam = null;
    /**
     * Lamp state found when the screen opened; comparing it with getPilotLamp tells whether the
     * user changed the selection. It stays null if the state could not be determined.
     */
    CopterSetting.PilotLamp pilotLamp = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The default of -1 falls through every switch on currentIndex, so a missing extra yields
        // an empty settings page.
        currentIndex = getIntent().getIntExtra("option_key", -1);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_setting);
        ViewUtils.inject(this);
        // Must run before initListView, because initData reads copterSetting to preselect the
        // current option.
        getCopterSetting();
        initListView();
        initActionbar();
        // Registered here and removed in onDestroy, so the reset on disconnect only applies while
        // this screen exists.
        copterClient.addCopterConnectionListener(copterConnectionListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        copterClient.removeCopterConnectionListener(copterConnectionListener);
    }

    private void getCopterSetting() {
        copterSetting = copterUtil.getCopterSetting();
    }

    private void initActionbar() {
        // Used as the title when currentIndex matches none of the cases below.
        String str = ResourceManager.getString(R.string.preference_text);
        switch (currentIndex) {
            case 1:
                str = ResourceManager.getString(R.string.setting_page_map_text);
                break;
            case 2:
                str = ResourceManager.getString(R.string.setting_page_unit_text);
                break;
            case 3:
                str = ResourceManager.getString(R.string.pilotLamp);
                break;
            case 4:
                str = ResourceManager.getString(R.string.gimbal_sensitivity);
                break;
            case 5:
                str = ResourceManager.getString(R.string.setting_page_gimbal_pitch_text);
                break;
            default:
                break;
        }
        actionBarBean = ActionBarBean.build()
                .setTitle(str)
                .setLeftButtonClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Screens 1, 2 and 5 have already saved on tap, so only the lamp and
                        // gimbal-speed screens can hold unsaved changes; those ask before leaving,
                        // and only when the selection differs from the state at open.
                        switch (currentIndex) {
                            case 3:
                                if (getPilotLamp() != pilotLamp) {
                                    showChangeDialog(3);
                                } else {
                                    finish();
                                }
                                break;

                            case 4:
                                if (isGimbalSpeedChanged(adapter.getCheckIndex())) {
                                    showChangeDialog(4);
                                } else {
                                    finish();
                                }
                                break;
                            default:
                                finish();
                                break;
                        }
                    }
                });
        // Only the lamp and gimbal-speed screens get a Done button; they are the two that write to
        // the copter instead of saving on tap.
        switch (currentIndex) {
            case 4:
            case 3:
                actionBarBean
                        .setRightTextBtn(getString(R.string.setting_page_done_text)).setRightTextBtnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int index = adapter.getCheckIndex();
                        switch (currentIndex) {
                            case 3:
                                saveLEDSetting(index);
                                break;
                            case 4:
                                saveGimbalSpeed(index);
                                break;

                            default:
                                break;
                        }
                    }
                });
                break;
        }
        initActionBar(actionBarBean);
        // Starts disabled on every screen; only the lamp and gimbal-speed branches of the item
        // click handler enable it, and only when the selection differs from the stored state.
        actionBarBean.getmRightView().setEnabled(false);
    }

    /**
     * type is 3 or 4, the same code as currentIndex. "No" closes without writing; confirm runs the
     * same save as Done on the current checked index, and that save closes the screen itself on
     * success.
     */
    private void showChangeDialog(final int type) {
        GlobalDialog dialog = new GlobalDialog(SettingOptionActivity.this);
        dialog.setTitle(R.string.dialog_Prompt);
        dialog.setMessage(R.string.changes_are_not_saved_do_you_want_to_save_changes);
        dialog.setCancelBtnText(R.string.no_save_changes);
        dialog.setShowCancelBtn(true);
        dialog.setOnCancelClick(new GlobalDialog.OnCancelClick() {
            @Override
            public void OnClick(View view) {
                finish();
            }
        });
        dialog.setConfirmBtnText(R.string.setting_page_done_text);
        dialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
            @Override
            public void OnClick(View view) {
                int index = adapter.getCheckIndex();
                switch (type) {
                    case 3:
                        saveLEDSetting(index);
                        break;
                    case 4:
                        saveGimbalSpeed(index);
                        break;
                    default:
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Rows 1 to 3 set the map type. Any other position, such as a tap on the title row at 0,
     * leaves the type as it is but still saves and closes the screen.
     */
    private void saveMapSetting(int position) {
        LogUtils.d("saveMapSetting=" + position);
        if (copterSetting != null) {
            switch (position) {
                case MAP_SATELLITE:
                    copterSetting.setMapType(CopterSetting.MapType.SatelliteMap);
                    break;
                case MAP_2D:
                    copterSetting.setMapType(CopterSetting.MapType._2dMap);
                    break;
                case MAP_3D:
                    copterSetting.setMapType(CopterSetting.MapType._3dMap);
                    break;

                default:
                    break;
            }
            saveLocalData();
        }
    }

    /**
     * Shows the success toast before the setting is queued, hands copterSetting to
     * DataBaseThread's queue under type code 1002, and closes the screen even when the put is
     * interrupted.
     */
    private void saveLocalData() {
        try {
            ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.write_Setting_done_text));
            DataBaseThread.DB_queue.put(new Type(1002, copterSetting));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * Same pattern as saveMapSetting: rows 1 to 3 pick the unit, and any position still triggers
     * the save and close.
     */
    private void saveSpeedUtil(int position) {
        LogUtils.d("saveSpeedUtil=" + position);
        if (copterSetting != null) {
            switch (position) {
                case UTIL_METER:
                    copterSetting.setUnit(CopterSetting.Unit.Meter);
                    break;
                case UTIL_KILOMETER:
                    copterSetting.setUnit(CopterSetting.Unit.Kilometer);
                    break;
                case UTIL_MPH:
                    copterSetting.setUnit(CopterSetting.Unit.Foot);
                    break;

                default:
                    break;
            }
            saveLocalData();
        }
    }

    /**
     * Choosing the scroll bar also sets the static CopterClient.ch7out to 1566; choosing glasses
     * leaves that field as it is.
     */
    private void saveGimbalPitchControl(int position) {
        LogUtils.d("saveGimbalPitchControl=" + position);
        if (copterSetting != null) {
            switch (position) {
                case GIMBAL_PITCH_CONTROL_SCOLLBAR:
                    copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.ScrollBar);
                    CopterClient.ch7out = 1566;
                    break;
                case GIMBAL_PITCH_CONTROL_GLASSES:
                    copterSetting.setGimbalPitch(CopterSetting.GimbalPitch.Glasses);
                    break;

                default:
                    break;
            }
            saveLocalData();
        }
    }

    /**
     * Needs a live connection; otherwise only a prompt is shown and nothing is written.
     * SENSITIVITY sends false and SMOOTH sends true, the same mapping that isGimbalSpeedChanged
     * and initData use to read copterUtil's stored flag back into a row.
     */
    private void saveGimbalSpeed(int position) {
        if (!copterClient.isCopterConnected()) {
            showPromptDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.drone_is_not_connected_cannot_change_flight_preferences_text));
        } else {
            showProgressDialog(ResourceManager.getString(R.string.writing_parameters_text));
            switch (position) {

                case SENSITIVITY:
                    copterClient.setGimbalPitchSpeed(false, new OnSdkCallback() {
                        @Override
                        public void onSuccess() {
                            ToastUtil.showMidToast(ResourceManager.getContext(),
                                    ResourceManager.getString(R.string.done));
                            dismissProgressDialog();
                            // The local flag is stored only after the copter confirms, so a failed
                            // write leaves the previous choice in place and keeps the screen open
                            // for another try.
                            copterUtil.saveGimbalPitchSpeed(false);
                            EventBus.getDefault().post(new MessageEvent(EventType.SAVE_COPTER_SETTING_SUCCESS));
                            finish();
                        }

                        @Override
                        public void onFailure() {
                            dismissProgressDialog();
                        }
                    });
                    break;
                case SMOOTH:
                    copterClient.setGimbalPitchSpeed(true, new OnSdkCallback() {
                        @Override
                        public void onSuccess() {
                            // In the SMOOTH path the success toast is posted to the UI thread
                            // through runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showMidToast(ResourceManager.getContext(),
                                            ResourceManager.getString(R.string.done));
                                }
                            });
                            dismissProgressDialog();
                            copterUtil.saveGimbalPitchSpeed(true);
                            EventBus.getDefault().post(new MessageEvent(EventType.SAVE_COPTER_SETTING_SUCCESS));
                            finish();
                        }

                        @Override
                        public void onFailure() {
                            // On failure the progress dialog is dismissed and the screen stays
                            // open with the new selection still checked.
                            dismissProgressDialog();
                        }
                    });
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Writes the AUTO_VEDIO parameter as 1.0 for row 1 or 0.0 for row 2. For any other row the map
     * stays empty, so no write starts.
     */
    private void saveAutoVideo(int position) {
        if (!copterClient.isCopterConnected()) {
            showPromptDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.drone_is_not_connected_cannot_change_flight_preferences_text));
        } else {
            showProgressDialog(ResourceManager.getString(R.string.writing_parameters_text));
            Map<String, Float> param = new HashMap<>();
            switch (position) {
                case AUTO_VIDEO_ON:
                    param.put("AUTO_VEDIO", 1.0F);
                    break;
                case AUTO_VIDEO_OFF:
                    param.put("AUTO_VEDIO", 0.0F);
                    break;

                default:
                    break;
            }
            if (param.size() > 0) {
                copterClient.writeParameters(param, new OnSdkCallback() {
                    @Override
                    public void onSuccess() {
                        dismissProgressDialog();
                        ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.write_Setting_done_text));
                        EventBus.getDefault().post(new MessageEvent(EventType.SAVE_COPTER_SETTING_SUCCESS));
                        finish();
                    }

                    @Override
                    public void onFailure() {
                        dismissProgressDialog();
                    }
                });
            }
        }
    }

    /**
     * Dismisses any prompt still showing before creating a new one, so at most one prompt from
     * this method is visible. The prompt has no cancel button.
     */
    private void showPromptDialog(String title, String message) {
        if (globalDialog != null) {
            if (globalDialog.isShowing())
                globalDialog.dismiss();
        }
        globalDialog = new GlobalDialog(this);
        globalDialog.setTitle(title);
        globalDialog.setMessage(message);
        globalDialog.setShowCancelBtn(false);
        globalDialog.show();
    }

    /**
     * The position is only logged; the worker thread reads the selection again through
     * getPilotLamp. b_saveLed is set before the thread starts so that the thread's check passes,
     * and it stays true until readback completes, the dialog is cancelled, or the copter
     * disconnects.
     */
    private void saveLEDSetting(int position) {
        LogUtils.d("saveLEDSetting=" + position);
        if (!copterClient.isCopterConnected()) {
            showPromptDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.drone_is_not_connected_cannot_change_flight_preferences_text));
        } else {
            showProgressDialog(ResourceManager.getString(R.string.writing_parameters_text));
            // Cancelling the progress dialog clears the flag. The thread tests the flag once,
            // right after building its map, so a cancel only stops the writes if it lands before
            // that test; readback events that arrive later are still handled.
            getProgressDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    b_saveLed = false;
                    writeLedParamsThread = null;
                }
            });
            b_saveLed = true;
            writeLedParamsThread = new WriteLedParamsThread();
            writeLedParamsThread.start();
        }
    }

    /**
     * initData must run before setItems, because it fills items and sets the initial checked index
     * on the adapter.
     */
    private void initListView() {
        this.adapter = new PropertiesAdapter(this);
        initData();
        adapter.setItems(items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The checked index is updated before the dispatch, so getPilotLamp and the Done
                // button see the new row.
                adapter.setCheckIndex(position);
                switch (currentIndex) {
                    case 1:
                        saveMapSetting(position);
                        break;
                    case 2:
                        saveSpeedUtil(position);
                        break;
                    case 3:
                        // For example, a screen opened with allOn has pilotLamp allOn. Tapping row
                        // 3 gives allOff, which differs, so Done is enabled; tapping row 1 again
                        // disables it.
                        if (getPilotLamp() != pilotLamp) {
                            actionBarBean.getmRightView().setEnabled(true);
                        } else {
                            actionBarBean.getmRightView().setEnabled(false);
                        }
                        break;
                    case 4:
                        if (isGimbalSpeedChanged(position)) {
                            actionBarBean.getmRightView().setEnabled(true);
                        } else {
                            actionBarBean.getmRightView().setEnabled(false);
                        }
                        break;
                    case 5:
                        saveGimbalPitchControl(position);
                        break;
                    default:
                        break;
                }
                // Redraws the rows so the check mark moves to the tapped row.
                adapter.notifyDataSetChanged();
            }
        });
    }

    // 云台敏感度是否改变
    private boolean isGimbalSpeedChanged(int position) {
        int temp = -1;
        if (copterUtil.getGimbalPitchSpeed()) {
            temp = SMOOTH;
        } else {
            temp = SENSITIVITY;
        }
        return temp != position;
    }

    /**
     * Row 0 is a type 0 title item. The option rows that follow are type 3 items in the same order
     * as the option constants, and the adapter's checked index is preset to the row that matches
     * the current value.
     */
    private void initData() {
        ListItem itemTitle = new ListItem();
        itemTitle.setType(0);
        items.add(itemTitle);
        switch (currentIndex) {
            case 1:
                if (copterSetting != null) {
                    switch (copterSetting.getMapType()) {
                        case SatelliteMap:
                            adapter.setCheckIndex(1);
                            break;
                        case _2dMap:
                            adapter.setCheckIndex(2);
                            break;
                        case _3dMap:
                            adapter.setCheckIndex(3);
                            break;

                        default:
                            break;
                    }
                }
                ListItem satellite = new ListItem();
                satellite.setLeftText(ResourceManager.getString(R.string.setting_page_satellite_text)).setType(3).setRightBigImage(R.mipmap.map_weixing);
                items.add(satellite);
                ListItem _2d = new ListItem();
                _2d.setLeftText(ResourceManager.getString(R.string.setting_page_2dmap_text)).setType(3).setRightBigImage(R.mipmap.map_2d);
                items.add(_2d);
                ListItem _3d = new ListItem();
                _3d.setLeftText(ResourceManager.getString(R.string.setting_page_3dmap_text)).setType(3).setRightBigImage(R.mipmap.map_3d);
                items.add(_3d);
                break;
            case 2:
                if (copterSetting != null) {
                    switch (copterSetting.getUnit()) {
                        case Meter:
                            adapter.setCheckIndex(1);
                            break;
                        case Kilometer:
                            adapter.setCheckIndex(2);
                            break;
                        case Foot:
                            adapter.setCheckIndex(3);
                            break;
                        default:
                            break;
                    }
                }
                ListItem meter = new ListItem();
                meter.setLeftText(ResourceManager.getString(R.string.setting_page_meter_text)).setType(3);
                items.add(meter);
                ListItem kilometer = new ListItem();
                kilometer.setLeftText(ResourceManager.getString(R.string.setting_page_kilometer_text)).setType(3);
                items.add(kilometer);
                ListItem mph = new ListItem();
                mph.setLeftText(ResourceManager.getString(R.string.setting_page_mph_text)).setType(3);
                items.add(mph);
                break;
            case 3:
                // With no lamp state cached in NewAdvancedSettingActivity.myLed, the state comes
                // from the copter's cached lamp parameters instead. If any of the three is
                // missing, no row is checked and pilotLamp stays null.
                if (NewAdvancedSettingActivity.myLed == null) {
                    // These locals shadow the readback fields of the same names; the fields are
                    // not touched here.
                    Float redValue = copterClient.getCachedCopterParam(CopterParams.NOTI_ARMLED);
                    Float blueValue = copterClient.getCachedCopterParam(CopterParams.NOTI_GPSLED);
                    Float headValue = copterClient.getCachedCopterParam(CopterParams.NOTI_HEADLED);
                    if (redValue != null && blueValue != null && headValue != null) {
                        // All three at 1 gives allOn (row 1) and all three at 0 gives allOff (row
                        // 3); any mix, such as red 0, blue 1, head 1, is shown as headLed (row 2).
                        if (redValue == 1 && blueValue == 1 && headValue == 1) {
                            adapter.setCheckIndex(1);
                            pilotLamp = CopterSetting.PilotLamp.allOn;
                            LogUtils.d("灯---全开");
                        } else if (redValue == 0 && blueValue == 0 && headValue == 0) {
                            adapter.setCheckIndex(3);
                            pilotLamp = CopterSetting.PilotLamp.allOff;
                            LogUtils.d("灯---全关");
                        } else {
                            LogUtils.d("红灯---开");
                            pilotLamp = CopterSetting.PilotLamp.headLed;
                            adapter.setCheckIndex(2);
                        }
                    }
                } else {
                    // The cached state takes precedence over the copter's parameters. It is also
                    // the value that onEventMainThread updates after a successful lamp write.
                    switch (NewAdvancedSettingActivity.myLed) {
                        case allOff:
                            adapter.setCheckIndex(3);
                            pilotLamp = CopterSetting.PilotLamp.allOff;
                            break;
                        case allOn:
                            adapter.setCheckIndex(1);
                            pilotLamp = CopterSetting.PilotLamp.allOn;
                            break;
                        case headLed:
                            adapter.setCheckIndex(2);
                            pilotLamp = CopterSetting.PilotLamp.headLed;
                            break;
                    }
                }

                ListItem allOn = new ListItem();
                allOn.setLeftText(ResourceManager.getString(R.string.allOn)).setType(3);
                items.add(allOn);
                ListItem closeFrontLamp = new ListItem();
                closeFrontLamp.setLeftText(ResourceManager.getString(R.string.closeFrontLamp)).setType(3);
                items.add(closeFrontLamp);
                ListItem allOff = new ListItem();
                allOff.setLeftText(ResourceManager.getString(R.string.allOff)).setType(3);
                items.add(allOff);
                break;
            case 4:
                ListItem sensitivity = new ListItem();
                sensitivity.setLeftText(ResourceManager.getString(R.string.sensitivity)).setType(3);
                items.add(sensitivity);
                ListItem soft = new ListItem();
                soft.setLeftText(ResourceManager.getString(R.string.smooth)).setType(3);
                int temp = -1;
                if (copterUtil.getGimbalPitchSpeed()) {
                    temp = SMOOTH;
                } else {
                    temp = SENSITIVITY;
                }
                // The checked index is set before the smooth row is added; it is only a row number
                // and does not depend on the rows existing yet.
                adapter.setCheckIndex(temp);
                items.add(soft);
                break;
            case 5:

                // Unlike the other screens, this one uses the named constants for the initial
                // check; they equal the row positions of the scroll bar and glasses rows.
                if (copterSetting != null) {
                    switch (copterSetting.getGimbalPitch()) {
                        case Glasses:
                            adapter.setCheckIndex(GIMBAL_PITCH_CONTROL_GLASSES);
                            break;
                        case ScrollBar:
                            adapter.setCheckIndex(GIMBAL_PITCH_CONTROL_SCOLLBAR);
                            break;
                        default:
                            break;
                    }
                }
                ListItem scollbar = new ListItem();
                scollbar.setLeftText(ResourceManager.getString(R.string.setting_page_scollbar_text)).setType(3);
                items.add(scollbar);
                ListItem glasses = new ListItem();
                glasses.setLeftText(ResourceManager.getString(R.string.setting_page_glasses_text)).setType(3);
                items.add(glasses);
                break;
            default:
                break;
        }
    }

    /**
     * Maps the checked row to a lamp state. Row 0 or the initial -1 gives null, which differs from
     * any determined pilotLamp but equals a null one.
     */
    private CopterSetting.PilotLamp getPilotLamp() {
        CopterSetting.PilotLamp pilotLamp = null;
        int index = adapter.getCheckIndex();
        switch (index) {
            case LED_ALL_ON:
                pilotLamp = CopterSetting.PilotLamp.allOn;
                break;
            case LED_ALL_OFF:
                pilotLamp = CopterSetting.PilotLamp.allOff;
                break;
            case CLOSE_FRONT_LAMP:
                pilotLamp = CopterSetting.PilotLamp.headLed;
                break;
            default:
                break;
        }
        return pilotLamp;
    }

    /**
     * Built by getWritePilotLamp on the worker thread with all three lamp keys. onEventMainThread
     * sets an entry to null once that key's readback arrives, and the thread only queues writes
     * for entries that are not null.
     */
    private Map<String, Float> WritePilotLampMap = null;

    private void getWritePilotLamp() {
        float value = 0;
        WritePilotLampMap = new HashMap<String, Float>();
        CopterSetting.PilotLamp pilotLamp = getPilotLamp();
        // A null selection falls back to allOn, so a write always sends concrete values for all
        // three lamps: allOff sends 0 to each, allOn sends 1 to each, and headLed sends 0 to
        // NOTI_ARMLED and 1 to the other two.
        switch (pilotLamp != null ? pilotLamp : CopterSetting.PilotLamp.allOn) {
            case allOff:
                WritePilotLampMap.put("NOTI_ARMLED", value);
                WritePilotLampMap.put("NOTI_GPSLED", value);
                WritePilotLampMap.put("NOTI_HEADLED", value);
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
     * True while a lamp write is pending. It gates the worker thread's writes and the disconnect
     * failure prompt.
     */
    boolean b_saveLed = false;

    @Override
    public void OnClickEvent(View view) {
    }

    /**
     * -99 is the "not yet received" sentinel for each lamp readback. A value is filled in by a
     * GET_PARAMETER event and reset after a full set is processed or on disconnect.
     */
    float redValue = -99f;
    float blueValue = -99f;
    float headValue = -99f;
    int timeOut = 20;

    @Override
    public void onEventMainThread(MessageEvent event) {
        Parameter parameter;
        // Handles parameter readbacks for the three lamp keys and the copter disconnect event;
        // every other event type is ignored.
        switch (event.getEventType()) {
            case GET_PARAMETER:
                // The three keys may arrive in any order and in separate events; each one only
                // records its value until all three are present.
                parameter = (Parameter) event.getArgs();
                switch (parameter.getType()) {
                    case PARAMETER:
                        if (StringUtil.equals(parameter.getKey(), "NOTI_ARMLED")) {
                            LogUtils.d("获取前灯(红)=" + parameter.getValue());
                            redValue = parameter.getValue();
                            // Setting the entry to null marks this key as answered, so a write
                            // pass that builds its map before this point still skips a key whose
                            // value has already come back.
                            if (WritePilotLampMap != null) {
                                WritePilotLampMap.put("NOTI_ARMLED", null);
                            }
                        } else if (StringUtil.equals(parameter.getKey(), "NOTI_GPSLED")) {
                            blueValue = parameter.getValue();
                            LogUtils.d("获取前灯(蓝)=" + parameter.getValue());
                            if (WritePilotLampMap != null) {
                                WritePilotLampMap.put("NOTI_GPSLED", null);
                            }
                        } else if (StringUtil.equals(parameter.getKey(), "NOTI_HEADLED")) {
                            headValue = parameter.getValue();
                            if (WritePilotLampMap != null) {
                                WritePilotLampMap.put("NOTI_HEADLED", null);
                            }
                            LogUtils.d("获取头灯=" + parameter.getValue());
                        }
                        // The state saved is classified from the values read back, not from the
                        // requested selection. For example, after a headLed write the readbacks
                        // red 0, blue 1, head 1 give headLed; a partial write that leaves red at
                        // 1, blue at 1 and head at 0 would also be stored as headLed.
                        if (redValue != -99 && blueValue != -99 && headValue != -99) {
                            LogUtils.d("redValue=" + redValue + "blueValue=" + blueValue + "headValue=" + headValue);
                            // b_saveLed is cleared before the screen closes so a later disconnect
                            // event does not show the failure prompt.
                            b_saveLed = false;
                            if (redValue == 1 && blueValue == 1 && headValue == 1) {
                                LogUtils.d("灯---全开");
                                copterSetting.setPilotLampType(CopterSetting.PilotLamp.allOn);
                                // The static cache is updated as well, so reopening this screen
                                // preselects the new state without reading the copter's
                                // parameters.
                                NewAdvancedSettingActivity.myLed = CopterSetting.PilotLamp.allOn;
                            } else if (redValue == 0 && blueValue == 0 && headValue == 0) {
                                LogUtils.d("灯---全关");
                                copterSetting.setPilotLampType(CopterSetting.PilotLamp.allOff);
                                NewAdvancedSettingActivity.myLed = CopterSetting.PilotLamp.allOff;
                            } else {
                                copterSetting.setPilotLampType(CopterSetting.PilotLamp.headLed);
                                NewAdvancedSettingActivity.myLed = CopterSetting.PilotLamp.headLed;
                                LogUtils.d("红灯---开");
                            }
                            // Resetting the sentinels makes the next lamp save wait for a fresh
                            // set of three readbacks.
                            redValue = -99f;
                            blueValue = -99f;
                            headValue = -99f;
                            try {
                                ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.write_Setting_done_text));
                                DataBaseThread.DB_queue.put(new Type(1002, copterSetting));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            dismissProgressDialog();
                            finish();
                        }
                        break;

                    default:
                        break;
                }
                break;
            case COPTER_DISCONNECT:
                // A disconnect only matters while a lamp write is pending; it stops the wait,
                // dismisses the progress dialog and reports the failure.
                if (b_saveLed) {
                    b_saveLed = false;
                    dismissProgressDialog();
                    showPromptDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.setting_failed_please_try_again_text));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Runs the lamp write off the main thread. It builds the value map, queues a WRITE_PARAMETER
     * request for each entry that is not null, in the order head, GPS, arm, then pauses and ends.
     * It does not wait for replies or retry; completion is detected in onEventMainThread.
     */
    class WriteLedParamsThread extends Thread {

        @Override
        public void run() {
            timeOut = 20;
            getWritePilotLamp();
            if (b_saveLed) {
                if (WritePilotLampMap != null) {
                    // getWritePilotLamp always puts all three keys, and nulling an entry keeps the
                    // key, so the size stays 3.
                    if (WritePilotLampMap.size() == 3) {
                        if (WritePilotLampMap.get("NOTI_HEADLED") != null) {
                            try {
                                // 头灯
                                ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.WRITE_PARAMETER, "NOTI_HEADLED", WritePilotLampMap
                                        .get("NOTI_HEADLED")));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (WritePilotLampMap.get("NOTI_GPSLED") != null) {
                            try {
                                // 蓝灯
                                ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.WRITE_PARAMETER, "NOTI_GPSLED", WritePilotLampMap
                                        .get("NOTI_GPSLED")));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (WritePilotLampMap.get("NOTI_ARMLED") != null) {
                            try {
                                // 前灯
                                ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.WRITE_PARAMETER, "NOTI_ARMLED", WritePilotLampMap
                                        .get("NOTI_ARMLED")));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                try {
                    // The pause is the thread's last step; nothing is queued after it, whatever
                    // the readbacks show.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
