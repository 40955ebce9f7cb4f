/*
 * Drives the home "fly" tab, reflecting whether the Bluetooth controller link (called GBox here)
 * and the aircraft are connected, and gating entry to the flight screens. onResume picks the
 * current state from BaseActivity.copterClient and registers two connection listeners that onPause
 * removes; their callbacks funnel into aircraftConnected, gboxConnectSuccess, emptyConnectState or
 * aircraftDisconnected, which set icons, labels and buttons. EventBus MessageEvents arriving in
 * onEventMainThread swap the aircraft icon, toggle the settings red-dot icon and dismiss or follow
 * up on dialogs. Clicking tvConnect runs an ordered chain of checks (params read, forced firmware,
 * gimbal update, accelerometer calibration) before FlyActivity opens. Much state is shared through
 * statics on this class, HomeActivity, BaseActivity, GhostBaseActivity and VersionUpdateActivity,
 * and the attached context is cast to HomeActivity throughout.
 */
package com.app.ehang.copter.activitys.NewHome.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.functions.help.UserHelpActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.UpdateFirmwareGuideActivity;
import com.app.ehang.copter.activitys.NewHome.pair.PairActivity;
import com.app.ehang.copter.activitys.NewHome.update.FirmwareActivity;
import com.app.ehang.copter.activitys.VersionUpdateActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;
import com.app.ehang.copter.activitys.ghost.StandardActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.OTAVersionInfo;
import com.app.ehang.copter.dialog.BluetoothDialog;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.dialog.MyProgressDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.test.view.ElralioTestActivity;
import com.app.ehang.copter.thread.UploadUserActionThread;
import com.app.ehang.copter.utils.CameraUtil;
import com.app.ehang.copter.utils.CommonUtils;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.NetUtils;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.UserActionUtil;
import com.app.ehang.copter.widget.MarqueeView;
import com.app.ehang.copter.widget.ScrollTextView;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.CopterParams;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every clickable view registers this fragment as its listener, so all click handling is routed
 * through the single onClick switch.
 */
public class FlyFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Battery threshold for openTouchToGo; the level must be strictly above it, so 40 is rejected
     * and 41 passes, unless the battery is charging or the standard guide is already done.
     */
    public static final int BATTERY_MORE_THAN_CAN_FLY =40;
    /**
     * Static, so it is shared by all instances; every disconnect or controller-only path clears
     * it.
     */
    private static boolean isReadedGimbalVersion =false;

    /**
     * When true, openTouchToGo stops and shows the gimbal firmware dialog instead of continuing.
     */
    public static boolean isNeedUpdateGimbal =false;
    /**
     * reserve is the initial value; emptyConnectState and aircraftDisconnected set
     * devicesDisconnect, aircraftConnected sets copterConnected, and onResume reads it to avoid
     * repeating a disconnect reset.
     */
    public enum ViewState{reserve,devicesDisconnect,copterConnected}

    /**
     * False while the view exists and the fragment is resumed or visible, true after onPause or
     * when the fragment is hidden in a pager.
     */
    public boolean isPause = true;

    private ViewState viewState = ViewState.reserve;

    /**
     * Set true by aircraftConnected and never reset in this class, so onResume treats "nothing
     * connected" as a lost connection only after an aircraft was seen at least once.
     */
    private boolean hadConnected =false;

    private View view;
    private TextView tvStateConnectPlane;
    private TextView tvStateConnectGBox;
    private TextView btnMyPlane;
    private TextView btnConnectDevice;
    private ImageButton btnDrawLayout;
    private ImageButton btnHelp;
    private TextView tvEquipmentName;
    private View tvConnect, llBottomSpace;
    private View tvUpdateOTAFirmware ;
    private TextView btnRepair;
    TextView tv_message;
    /**
     * Dismissed by aircraftConnected when it is non-null.
     */
    private BluetoothDialog bluetoothDialog=null;
    private ImageView iv_logo_ghostdrone;
    /**
     * Both are created anew in each onResume and removed by reference in onPause, so each
     * resume/pause pair adds and removes exactly one of each.
     */
    private CopterClient.ConnectionListener copterConnectListener, gboxConnectListener;
    /**
     * Activity class to launch when a START_ACTIVITY event arrives while the firmware-reading
     * progress dialog is showing; openTouchToGo stores StandardActivity here.
     */
    private Class startActivity=null;
    /**
     * Passed as the "updateInfo" extra to FirmwareActivity by the OTA button and by the gimbal
     * firmware dialog.
     */
    public  static OTAVersionInfo newOTAVersionInfo =null;
    /**
     * Reset to zero each time the aircraft connects.
     */
    private int readFirmwareTimeout =0;
    private String TAG = "FlyFragment";
    /**
     * Set in onAttach; many methods cast it to HomeActivity, so the host activity must be a
     * HomeActivity or those casts throw ClassCastException.
     */
    private  Context context;
    /**
     * Target of the rotation started by runCircle.
     */
    private TextView bgOutsideLane;
    /**
     * Static so it outlives this instance; onDestroy stores the position in tempList of the tip
     * text last on screen, and -1 means none was recorded or the text was not found.
     */
    static  int currentTextIndex  =-1 ;
    /**
     * Time of the last ACTION_DOWN on the help button, used to tell a long press from a normal
     * click.
     */
    private long lastTouchHelpBtnTime =0;

    public FlyFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        view = inflater.inflate(R.layout.new_home_fragment_fly, container, false);
        // The view is live from here on, so the fragment no longer counts as paused.
        isPause =false;
        initView();
        // Needs the inflated view because it looks up the scrolling tip widget in it.
        initMarqueeView(view);
        setActionBar(true);
        LogUtils.d("====== FlyFragment.OnCreateView()");
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // lastIndexOf returns -1 when the shown text is not in the list; the index refers to the
        // current shuffled order, which initMarqueeView reshuffles on the next view creation.
        if (marqueeView != null && marqueeView.getCurrentTextView() != null) {
            String currentText = marqueeView.getCurrentTextView().getText().toString();
            currentTextIndex = tempList.lastIndexOf(currentText);
            LogUtils.d("currentText="+currentText+" index="+currentTextIndex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isPause = true;
        // Removing the listeners keeps connection callbacks, which touch views and the host
        // activity, from arriving while paused; onResume registers new ones.
        BaseActivity.copterClient.removeCopterConnectionListener(copterConnectListener);
        BaseActivity.copterClient.removeGBoxConnectionListener(gboxConnectListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "!!!!!!  Restart Search Bluetooth");
        // Automatic Bluetooth reconnection is switched back on each time the tab resumes.
        App.getInstance().enableAutoConnectBluetooth(true);

        // States are checked in priority order: aircraft connected, then only the controller link,
        // then neither. For example, a live controller link with no aircraft leads to
        // gboxConnectSuccess.
        if (BaseActivity.copterClient.isCopterConnected()) {
            aircraftConnected();
        } else if (BaseActivity.copterClient.isConnected()) {
            gboxConnectSuccess();
        } else {
            // With nothing connected, the reset runs only after an earlier aircraft connection and
            // only if the view is not already in devicesDisconnect, so repeated resumes do not
            // redo it.
            if (hadConnected) {
                if (viewState != ViewState.devicesDisconnect)
                    heartbeatLost();
            }
        }

        // An aircraft connect goes to the full connected view; a disconnect goes to heartbeatLost,
        // which falls back to the controller-only view if Bluetooth is still up.
        copterConnectListener = new CopterClient.ConnectionListener() {
            @Override
            public void onConnect() {
                planeConnectSuccess();
            }

            @Override
            public void onDisconnect() {
                heartbeatLost();
            }
        };
        BaseActivity.copterClient.addCopterConnectionListener(copterConnectListener);
        gboxConnectListener = new CopterClient.ConnectionListener() {
            @Override
            public void onConnect() {
                // A controller connect is ignored while the aircraft is connected, so the richer
                // aircraft view is not overwritten.
                if (!BaseActivity.copterClient.isCopterConnected()) {
                    gboxConnectSuccess();
                }
            }

            @Override
            public void onDisconnect() {
                // The view is reset first, then this fragment is replaced by the connection guide
                // page.
                gboxDisconnect();
                changePageByBluetoothStateChanged();
            }
        };
        BaseActivity.copterClient.addGBoxConnectionListener(gboxConnectListener);
        // Set after both listeners are registered, matching the state that onPause undoes.
        isPause =false;

    }

    /**
     * 处理界面相关的事件
     *
     * @param event MessageEvent
     */
    @Override
    public void onEventMainThread(MessageEvent event) {
        // Each case only adjusts this fragment's UI; the base class still receives every event
        // afterwards through the super call at the end.
        switch (event.getEventType()) {
            case START_ACTIVITY:
                // A visible prompt dialog (for example the not-connected prompt) blocks the
                // pending launch. Otherwise the stored activity opens only while the progress
                // dialog from hasReadFirmwareVersion is showing, and that dialog is then
                // dismissed.
                if (promptDialog != null && promptDialog.isShowing()) {
                    break;
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    if (startActivity != null) {
                        startActivity(new Intent(getActivity(), startActivity));
                    }
                    progressDialog.dismiss();
                }
                break;

            case CLOSE_OTHER_WINDOW:
                // Both dialogs are dismissed only if they exist and are showing, so the event is
                // harmless when neither was created.
                if (promptDialog != null && promptDialog.isShowing()) {
                    promptDialog.dismiss();
                }

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                break;

            case GHOSTDRONE_STANDARD_1_POINT_0:
                // Each fixed model event picks its own home icon, while the series and
                // parameter-read events ask CommonUtils for the icon that matches the copter type.
                btnMyPlane.setBackgroundResource(R.mipmap.icon_1_standard_home);
                break;

            case GHOSTDRONE_AERIALVERSION_1_POINT_0:
                btnMyPlane.setBackgroundResource(R.mipmap.icon_1_aerialversion_home);
                break;

            case GHOSTDRONE_PASIC_1_POINT_0:
                btnMyPlane.setBackgroundResource(R.mipmap.icon_1_pasic_home);
                break;

            case GHOSTDRONE_2_POINT_0_SERIES:
                btnMyPlane.setBackgroundResource(CommonUtils.getIconByCopterType());
                break;
            case READ_PARAM_DONE:
                btnMyPlane.setBackgroundResource(CommonUtils.getIconByCopterType());
                break;

            case HAVE_NEW_UPGRADE:
                // The red-dot settings icon appears only while the aircraft is connected;
                // disconnected paths reset it through DISAPPEAR_RED_POINT.
                if(BaseActivity.copterClient.isCopterConnected()){
                    btnDrawLayout.setImageResource(R.mipmap.home_page_icon_settings_note);
                }
                break;
            case DISAPPEAR_RED_POINT:
                // Because && binds tighter than ||, the plain icon returns either when all three
                // update statuses are noneUpdate or when GhostBaseActivity.copterClient exists and
                // the aircraft is disconnected. For example, a pending drone update with the
                // aircraft disconnected still clears the red dot.
                if ((VersionUpdateActivity.isGimbalNeedUpgrade == VersionUpdateActivity.VersionCheckStatus.noneUpdate) &&
                        (VersionUpdateActivity.isCameraNeedUpgrade == VersionUpdateActivity.VersionCheckStatus.noneUpdate) &&
                        (VersionUpdateActivity.isDroneNeedUpgrade == VersionUpdateActivity.VersionCheckStatus.noneUpdate) ||
                        (GhostBaseActivity.copterClient != null) && (!GhostBaseActivity.copterClient.isCopterConnected())) {
                    btnDrawLayout.setImageResource(R.mipmap.home_page_icon_settings);
                }

                break;

        }

        super.onEventMainThread(event);

    }


    /**
     * Chooses between the two fallback views by whether the Bluetooth link to the controller is
     * still up.
     */
    private void heartbeatLost() {
        ((HomeActivity) context).hideShadeLayout();
        if (GhostBaseActivity.isConnectBluetooth()) {
            gboxConnectSuccess();
        } else {
            aircraftDisconnected();
        }

    }

    /**
     * Removes the host's shade overlay before showing the connected layout.
     */
    private void planeConnectSuccess() {
        ((HomeActivity) context).hideShadeLayout();
        aircraftConnected();
    }

    /**
     * Shows the disconnect message when the message view exists, then applies the common empty
     * state.
     */
    private void gboxDisconnect() {
        if (tv_message!=null) {
            tv_message.setText(R.string.gbox_disconnect);
        }
        ((HomeActivity) context).hideShadeLayout();
        emptyConnectState();
    }

    /**
     * Marks only the controller as connected: the view is first reset to empty, which sets the
     * Bluetooth icon to unconnected, so the connected icon must be set after that call. It also
     * clears version-check state, hides the OTA button and posts events that clear the update red
     * points, which onEventMainThread above also handles.
     */
    private void gboxConnectSuccess() {
        if (tv_message != null) {
            tv_message.setText(R.string.gbox_connected);
        }
        isReadedGimbalVersion = false;
        VersionUpdateActivity.resetVersionCheckStatus();

        ((HomeActivity) context).hideShadeLayout();
        emptyConnectState();
        tvStateConnectGBox.setBackgroundResource(R.mipmap.icon_bluetooth_connect);
        ((HomeActivity) context).hideRedPoint();

        tvUpdateOTAFirmware.setVisibility(View.GONE);

        EventBus.getDefault().post(new MessageEvent(EventType.CLEAR_ALL_UPDATE_RED_POINT));
        EventBus.getDefault().post(new MessageEvent(EventType.DISAPPEAR_RED_POINT));

    }

    /**
     * Common reset to "nothing connected" used by the controller paths; it clears the gimbal-read
     * flag and the version-check status and records devicesDisconnect.
     */
    private void emptyConnectState() {
        ((HomeActivity) context).hideShadeLayout();
        btnMyPlane.setBackgroundResource(R.mipmap.flyfragment_drone_disconnect);
        btnConnectDevice.setVisibility(View.VISIBLE);
        tvConnect.setVisibility(View.GONE);
        tvStateConnectPlane.setBackgroundResource(R.mipmap.icon_drone_unconnect);
        tvStateConnectGBox.setBackgroundResource(R.mipmap.icon_bluetooth_unconnect);
        tvEquipmentName.setText(ResourceManager.getString(R.string.equipment_not_connected));
        iv_logo_ghostdrone.setVisibility(View.GONE);
        tvEquipmentName.setVisibility(View.VISIBLE);
        isReadedGimbalVersion = false;
        VersionUpdateActivity.resetVersionCheckStatus();
        viewState =ViewState.devicesDisconnect;
    }


    public void changePageByBluetoothStateChanged() {
        // getActivity must be non-null here, so this only works while the fragment is attached.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        ConnectGuiderFragment connectGuiderFragment = new ConnectGuiderFragment();
        Fragment f = connectGuiderFragment;
        fragmentTransaction.replace(R.id.fgMainContext, f);
        // commitAllowingStateLoss lets the swap happen even if the activity has already saved its
        // state, such as when a callback arrives late; the cost is that the change may not be
        // restored after the process is recreated.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Must run after onCreateView inflates view, because every lookup goes through it.
     */
    private void initView() {
        tvStateConnectGBox = (TextView) view.findViewById(R.id.tvStateConnectGBox);
        tvStateConnectPlane = (TextView) view.findViewById(R.id.tvStateConnectPlane);
        btnMyPlane = (TextView) view.findViewById(R.id.btnMyPlane);
        btnConnectDevice = (TextView) view.findViewById(R.id.btnConnectDevice);
        btnDrawLayout = (ImageButton) view.findViewById(R.id.btnDrawLayout);
        btnHelp = (ImageButton) view.findViewById(R.id.btnHelp);
        tvEquipmentName = (TextView) view.findViewById(R.id.tvEquipmentName);
        tvConnect = view.findViewById(R.id.tvConnect);
        tvConnect.setOnClickListener(this);

        iv_logo_ghostdrone = (ImageView) view.findViewById(R.id.iv_logo_ghostdrone);
        llBottomSpace = view.findViewById(R.id.llBottomSpace);
        tvUpdateOTAFirmware = view.findViewById(R.id.tvUpdateOTAFirmware);
        btnRepair = (TextView) view.findViewById(R.id.btnRepair);
        btnRepair.setOnClickListener(this);
        tv_message = (TextView) view.findViewById(R.id.tv_message);
        btnConnectDevice.setOnClickListener(this);
        tvStateConnectGBox.setOnClickListener(this);
        tvStateConnectPlane.setOnClickListener(this);
        btnDrawLayout.setOnClickListener(this);
        btnHelp.setOnClickListener(this);
        // A press held longer than 2000 ms opens ElralioTestActivity and returns true on
        // ACTION_UP, which consumes the release so the normal click to UserHelpActivity does not
        // fire. A shorter press returns false and is handled as an ordinary click. For example,
        // down at 0 ms and up at 2500 ms opens the test screen.
        btnHelp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lastTouchHelpBtnTime = System.currentTimeMillis();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (System.currentTimeMillis() - lastTouchHelpBtnTime >2000) {
                        startActivity(new Intent(getActivity(), ElralioTestActivity.class));
                        return true;
                    }

                }
                return false;
            }
        });
        tvUpdateOTAFirmware.setOnClickListener(this);
        TextView title=(TextView)view.findViewById(R.id.center_title);
        title.setText(ResourceManager.getString(R.string.fly));

        // Restores the red-dot settings icon if an upgrade was flagged before this view was
        // created.
        if (VersionUpdateActivity.isHaveUpgrade) {
            btnDrawLayout.setImageResource(R.mipmap.home_page_icon_settings_note);
        }

    }
    /**
     * Filled only when empty, so a view recreated on the same instance keeps the same twelve tips
     * and only reshuffles them.
     */
    final  List<String> tempList =new ArrayList<>();
    /**
     * Read only in onDestroy, where the tip on screen is located in tempList.
     */
    MarqueeView marqueeView =null;
    /**
     * Scrolling tip widget; it receives the shuffled list and reports each finished tip back
     * through its callback.
     */
    ScrollTextView tv_scroll_tips = null;
    //循环播放的动画提示
    private void initMarqueeView(View view)
    {
        if(tempList==null||tempList.size()==0){
            tempList.add(ResourceManager.getString(R.string.no_flight_above_streets_or_crowds_text));
            tempList.add(ResourceManager.getString(R.string.no_obstacles_within_5_meters_around_takeoff_point_for_safety_reasons_text));
            tempList.add(ResourceManager.getString(R.string.please_separate_the_battery_from_a_used_drone_text));
            tempList.add(ResourceManager.getString(R.string.remember_to_check_propeller_installation_before_flight_text));
            tempList.add(ResourceManager.getString(R.string.flying_the_drone_behind_a_building_may_cause_disconnection_text));
            tempList.add(ResourceManager.getString(R.string.manual_mode_demands_skilled_controls_newbies_should_use_it_with_care_text));
            tempList.add(ResourceManager.getString(R.string.more_stable_vr_visions_lead_to_better_aerial_shots_text));
            tempList.add(ResourceManager.getString(R.string.hover_the_drone_to_take_better_photos_text));
            tempList.add(ResourceManager.getString(R.string.turn_off_the_front_lights_for_night_shots_text));
            tempList.add(ResourceManager.getString(R.string.please_take_down_the_gimbal_lock_before_flight_text));
            tempList.add(ResourceManager.getString(R.string.please_remove_the_prop_guards_in_high_altitude_flights_text));
            tempList.add(ResourceManager.getString(R.string.please_make_sure_the_battery_is_secured_before_flight_text));

        }
        //打乱list顺序
        Collections.shuffle(tempList);

        tv_scroll_tips = (ScrollTextView) view.findViewById(R.id.tv_scroll_tips);
        // The first shuffled tip is shown at once; the callback's index is used directly with
        // tempList.get, so it must lie between 0 and size-1.
        tv_scroll_tips.setText(tempList.get(0));
        tv_scroll_tips.setTotalTips(tempList.size());
        tv_scroll_tips.setList(tempList);
        tv_scroll_tips.setCallback(new ScrollTextView.onFinishedCallback() {
            @Override
            public void onFinish(int currentTipIndex   ) {
                LogUtils.d("currentTipIndex="+currentTipIndex);
                tv_scroll_tips.setText(tempList.get(currentTipIndex ));

            }
        });
        tv_scroll_tips.startScroll();
    }

    /**
     * 飞机断开连接时
     */
    public void aircraftDisconnected() {
        // The message reports whether the controller link survives, while the rest of the method
        // resets the view as fully disconnected.
        if (tv_message!=null) {
            if (BaseActivity.copterClient.isConnected()) {
                tv_message.setText(R.string.gbox_connected);
            } else {
                tv_message.setText(R.string.gbox_disconnect);
            }

        }
        btnMyPlane.setBackgroundResource(R.mipmap.flyfragment_drone_disconnect);
        ((HomeActivity) context).hideShadeLayout();
        ((HomeActivity) context).hideRedPoint();

        // Like emptyConnectState, this clears version-check state, and it also hides the OTA
        // button and the red point and posts the events that clear the update markers.
        isReadedGimbalVersion =false;
        VersionUpdateActivity.resetVersionCheckStatus();

        tvUpdateOTAFirmware.setVisibility(View.GONE);

        btnConnectDevice.setVisibility(View.VISIBLE);
        tvConnect.setVisibility(View.GONE);
        tvStateConnectPlane.setBackgroundResource(R.mipmap.icon_drone_unconnect);
        tvStateConnectGBox.setBackgroundResource(R.mipmap.icon_bluetooth_unconnect);
        tvEquipmentName.setText(ResourceManager.getString(R.string.equipment_not_connected));

        iv_logo_ghostdrone.setVisibility(View.GONE);


        EventBus.getDefault().post(new MessageEvent(EventType.CLEAR_ALL_UPDATE_RED_POINT));
        EventBus.getDefault().post(new MessageEvent(EventType.DISAPPEAR_RED_POINT));
        viewState =ViewState.devicesDisconnect;

    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        this.context = context;
    }

    public void aircraftConnected() {

        // Any open Bluetooth dialog is closed, since the aircraft connection makes it stale.
        if(bluetoothDialog!=null){
            bluetoothDialog.dismiss();
        }

        if (tv_message!=null){
            tv_message.setText(R.string.drone_is_connected_text);
        }
        hadConnected=true;
        // Boolean.valueOf is true only for the text "true" in any case; any other value, or null,
        // leaves the repair button hidden.
        if(Boolean.valueOf(PropertiesUtils.SWITCH_REPAIR_FOR_TEST.value())){
            btnRepair.setVisibility(View.VISIBLE);
        }
        tvEquipmentName.setVisibility(View.GONE);
        iv_logo_ghostdrone.setVisibility(View.VISIBLE);
        btnConnectDevice.setVisibility(View.GONE);
        tvStateConnectPlane.setBackgroundResource(R.mipmap.icon_drone_connect);
        tvStateConnectGBox.setBackgroundResource(R.mipmap.icon_bluetooth_connect);
        tvConnect.setVisibility(View.VISIBLE);
        tvEquipmentName.setText(ResourceManager.getString(R.string.ghost_series));

        // The icon depends on the copter type; READ_PARAM_DONE later refreshes it once parameters
        // are read.
        btnMyPlane.setBackgroundResource(CommonUtils.getIconByCopterType());

        readFirmwareTimeout = 0;
        viewState =ViewState.copterConnected;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            isPause = false;
        } else {
            isPause = true;
        }
    }

    /**
     * 开启外圈的旋转动画
     * @param view
     */
    public void runCircle(View view) {
        //首先加载动画资源，然后实例化animation
        Animation operatingAnimForwardRotation = AnimationUtils.loadAnimation(getActivity(),R.anim.forward_rotatation);
        LinearInterpolator forwardInterpolator=new LinearInterpolator();//设置匀速旋转
        operatingAnimForwardRotation.setInterpolator(forwardInterpolator);


        Animation operatingAnimBackwardRotation = AnimationUtils.loadAnimation(getActivity(),R.anim.backward_rotation);
        LinearInterpolator backwardInterpolator=new LinearInterpolator();//设置匀速旋转
        operatingAnimBackwardRotation.setInterpolator(backwardInterpolator);


        bgOutsideLane.startAnimation(operatingAnimBackwardRotation);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogUtils.d("====== FlyFragment.onDetach()");
    }
GlobalDialog gimbalFirmwareDialog =null;
    /**
     * A new dialog is built only when none exists or the previous one has closed, so repeated taps
     * never stack two dialogs.
     */
    private void showGimbalFirmwareDialog() {
        if (gimbalFirmwareDialog == null || !gimbalFirmwareDialog.isShowing()) {
            gimbalFirmwareDialog = new GlobalDialog (BaseActivity.currentActivity);
            gimbalFirmwareDialog.setTitle(R.string.dialog_Prompt);
            gimbalFirmwareDialog.setMessage(R.string.new_gimbal_firmware_found_pls_update);
            gimbalFirmwareDialog.setShowCancelBtn(true);
            gimbalFirmwareDialog.setConfirmBtnText(R.string.goto_update);
            gimbalFirmwareDialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
                @Override
                public void OnClick(View view) {

                    // Confirming marks the OTA tab as shown on HomeActivity and opens
                    // FirmwareActivity with newOTAVersionInfo as its "updateInfo" extra.
                    HomeActivity.isShowedOTAUpgradeBlueTab =true;
                    Intent intent =new Intent(context.getApplicationContext(), FirmwareActivity.class);
                    intent.putExtra("updateInfo", newOTAVersionInfo);
                    context.startActivity(intent);

                }
            });
            gimbalFirmwareDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnHelp:
                Intent intent = new Intent(getActivity(), UserHelpActivity.class);
                startActivity(intent);
                break;
            case R.id.btnDrawLayout:
                // Opening the drawer clears both the red-dot icon and the global isHaveUpgrade
                // flag, so initView will not restore the dot later.
                btnDrawLayout.setImageResource(R.mipmap.home_page_icon_settings);
                ((HomeActivity) context).showDrawLayout();
                VersionUpdateActivity.isHaveUpgrade =false;
                break;
            case R.id.btnRepair:
                Intent intent1 = new Intent(getActivity(), PairActivity.class);
                // Request code 1; onActivityResult reacts only to the result code that the pairing
                // screen returns.
                startActivityForResult(intent1,1);
                break;
            case R.id.tvStateConnectGBox://控制端状态
                // The toast reports the live link state at tap time rather than the icon currently
                // shown.
                if (BaseActivity.copterClient.isConnected()) {
                    ToastUtil.showMidToast(getActivity(), 0, ResourceManager.getString(R.string.gbox_connected));
                } else {
                    ToastUtil.showMidToast(getActivity(), 0, ResourceManager.getString(R.string.gbox_disconnect));
                }
                break;
            case R.id.tvStateConnectPlane://飞机状态
                if (BaseActivity.copterClient.isCopterConnected()) {
                    ToastUtil.showMidToast(getActivity(), 0, ResourceManager.getString(R.string.plane_connected));
                } else {
                    ToastUtil.showMidToast(getActivity(), 0, ResourceManager.getString(R.string.plane_disconnect));
                }
                break;
            case R.id.tvUpdateOTAFirmware:
                HomeActivity.isShowedOTAUpgradeBlueTab =true;

                Intent intent2 = new Intent(context.getApplicationContext(), FirmwareActivity.class);
                intent2.putExtra("updateInfo", newOTAVersionInfo);
                context.startActivity(intent2);
                break;
            case R.id.btnConnectDevice://连接设备
                // Records the ACC1 user action before opening the connection guide.
                UserActionUtil.getInstance().saveUserAction(UploadUserActionThread.UIUserAction.ACC1);
                Intent intent3 = new Intent(getActivity(), RepeaterConnectGuiderActivity.class);
                startActivity(intent3);

                break;
            case R.id.tvConnect://连接
                // Checks run in this order and each one ends the tap. Parameters not yet read give
                // no feedback, a forced firmware update shows its dialog inside isUpdateFirmware,
                // a pending gimbal update shows the gimbal dialog, and a needed calibration posts
                // its event. When the aircraft is armed, the firmware and gimbal checks are
                // skipped, so an armed aircraft can still reach FlyActivity.
                if(isGhost1()){
                    showGhost1Message();
                    break;
                }

                if (!BaseActivity.copterClient.isAlreadyReadedParams()) {
                    break;
                }

                if (isUpdateFirmware() && !CopterClient.isArmed()) {
                    break;
                }

                if(VersionUpdateActivity.isGimbalNeedUpgrade== VersionUpdateActivity.VersionCheckStatus.haveUpdate&&!CopterClient.isArmed()){
                    showGimbalFirmwareDialog();
                    break;
                }

                if (needAccCalibration()) {
                    break;
                }
                context.startActivity(new Intent(context.getApplicationContext(), FlyActivity.class));
                break;

        }

    }

    /**
     * Built once by showGhost1Message and reused on later calls.
     */
    GlobalDialog dialog =null;
    /**
     * Time of the last progress toast, used to throttle upload progress messages.
     */
    private long lastUpdataTime=0;
    private void uploadBootload() {
        File bootloadFile=new File(Environment.getExternalStorageDirectory(),"Bootloader.bin");
        try {
            // uploadFile is called with the Bootloader.bin file from the root of external storage;
            // an IOException it throws is reported with a toast instead of being passed on.
            BaseActivity.copterClient.uploadFile(true, CopterClient.FileType.bootload, bootloadFile, new CopterClient.OnUploadListener() {
                @Override
                public void onProgress(long current, long total) {
                    //每秒最多提示一次上传进度
                    if(System.currentTimeMillis()-lastUpdataTime>1000) {
                        ToastUtil.showShortToast(ResourceManager.getContext(), current+"/"+total);
                        lastUpdataTime=System.currentTimeMillis();
                    }
                }
                @Override
                public void onSuccess() {
                    ToastUtil.showShortToast(ResourceManager.getContext(), "上传成功");
                }
                @Override
                public void onFailure(CopterClient.UploadErrorType uploadErrorType) {
                    ToastUtil.showShortToast(ResourceManager.getContext(), "上传失败");

                }
            });
        } catch (IOException e) {
            ToastUtil.showShortToast(ResourceManager.getContext(),"根目录没有Bootloader.bin文件");

        }

    }

    /**
     * Gates entry to StandardActivity through a fixed order of checks, each returning early. Only
     * version 4 adds the "version_key" extra; any other value launches without it.
     */
    private void openTouchToGo(int version) {
        if (!BaseActivity.copterClient.isAlreadyReadedParams()) {
            return;
        }
        if (isUpdateFirmware()  ) { return;}

        if(isNeedUpdateGimbal){
            showGimbalFirmwareDialog();
            return;
        }

        if (needAccCalibration()) {
            return;
        }

        // isCopterConnected also shows a not-connected prompt when it returns false.
        if (!isCopterConnected()) {
            return;
        }

        if (isNoNetworkAndCameraWifi()) {
            ToastUtil.showLongToast(BaseActivity.currentActivity, R.string.internet_connectionisrequired_fly_page_text);
            return;
        }

        if(isGhost1()){
            showGhost1Message();
            return;
        }

        // The battery rule is skipped once guideCacheBean reports the standard guide done.
        // Otherwise the level must exceed BATTERY_MORE_THAN_CAN_FLY or the battery must be
        // charging; for example, level 35 while not charging is refused with a toast.
        if (( ! (GhostBaseActivity.guideCacheBean !=null&&GhostBaseActivity.guideCacheBean.isStandardDone() ))&& ( ! ((HomeActivity.BATTERY_LEVEL> BATTERY_MORE_THAN_CAN_FLY)  || (HomeActivity.IS_BATTERY_CHARGING)  ))){
            ToastUtil.showLongToast(getActivity(),  ResourceManager.getString(R.string.battery_life_is_more_than_40_text));
            return;
        }
        // When the firmware version is still unknown, a progress dialog is shown and
        // StandardActivity is stored so that a later START_ACTIVITY event can launch it.
        if( ! hasReadFirmwareVersion()){
            FlyFragment.this.startActivity=StandardActivity.class;
            return;
        }
        Intent intent = new Intent(getActivity(), StandardActivity.class);


            switch (version) {

                case 4:

                    intent.putExtra("version_key", 4);

                    break;

            }
        startActivity(intent);


    }

    /**
     * True when there is no internet connection or when the phone is joined to the camera's Wi-Fi.
     */
    private boolean isNoNetworkAndCameraWifi() {
        return !NetUtils.isConnectNet() || CameraUtil.isCameraWifi().isCameraWifi;
    }


    private void showGhost1Message() {

        // The dialog cannot be dismissed with back; its confirm button opens the download URL from
        // resources in a browser and its cancel button closes it.
        if(dialog==null){
            dialog =new GlobalDialog(BaseActivity.currentActivity);
            dialog.setTitle(R.string.dialog_Prompt);
            dialog.setMessage(R.string.cannot_enter_fly_page_because_of_your_ghost_1);
            dialog.setConfirmBtnText(getString(R.string.download));
            dialog.setCancelable(false);
            dialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
                @Override
                public void OnClick(View view) {

                    CopterUtil.newInstance().openBrowser(BaseActivity.currentActivity,getString(R.string.ghost_1_download_url));

                }
            });

            dialog.setCancelBtnText(getString(R.string.dialog_cancel));
            dialog.setOnCancelClick(new GlobalDialog.OnCancelClick() {
                @Override
                public void OnClick(View view) {
                    if(dialog!=null&&dialog.isShowing()){
                        dialog.dismiss();
                    }

                }
            });

        }

        // Showing is skipped if the dialog is already up, so repeated taps do not re-show it.
        if(!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * 判断飞机是否需要加速度计校准,需要时发送校准事件
     *
     * @return
     */
    private boolean needAccCalibration() {
        // Callers stop on true; the NEED_ACC_CALIBRATION event is posted as a side effect so that
        // another subscriber can start calibration.
        boolean isNeedCalibration = false;
        isNeedCalibration = BaseActivity.copterClient.isNeedAccCalibration();
        if (isNeedCalibration) {
            EventBus.getDefault().post(new MessageEvent(EventType.NEED_ACC_CALIBRATION));

        }
        return isNeedCalibration;
    }

    private boolean isGhost1() {
        // True only when HomeActivity.isGhost1 holds the Ghost 1 error; null or any other error
        // gives false.
        return HomeActivity.isGhost1 != null && HomeActivity.isGhost1 == CopterClient.ReadParamError.GHOST1_0;
    }

    /**
     * 判断飞机固件是否需要升级 当飞机已经连接时
     *
     * @return
     */
    private boolean isUpdateFirmware() {

        // An armed aircraft is never blocked here, so the forced-update dialog cannot appear while
        // armed.
        if (CopterClient.isArmed()) {
            return false;
        }


        // The cached firmware parameter is also copied into
        // GhostBaseActivity.firmwareVersionValue, even when no dialog follows; with no cached
        // value or no versionInfo the method returns false.
        Float paramValue = BaseActivity.copterClient.getCachedCopterParam(CopterParams.FIRMWARE_VERSION);
        if (paramValue != null) {
            GhostBaseActivity.firmwareVersionValue = paramValue;
            if (VersionUpdateActivity.versionInfo == null) {
                return false;
            }
            // A dialog appears only for a forced update whose code is newer than the aircraft's
            // value. For example, code 13000 against value 12800 shows the in-app message because
            // 12800 is at least 12544, while value 12000 shows the PC-upgrade message.
            if (VersionUpdateActivity.versionInfo.forced == 1) {
                if (VersionUpdateActivity.versionInfo.code > GhostBaseActivity.firmwareVersionValue) {
                    GlobalDialog globalDialog = new GlobalDialog(GhostBaseActivity.currentActivity);

                    String message = ResourceManager.getString(R.string.drone_firmware_is_too_old_please_upgrade_your_firmware_using_PC_before_flying_text);
                    String confirmStr = ResourceManager.getString(R.string.go_to_upgrade);

                    if (GhostBaseActivity.firmwareVersionValue >= 12544) {
                        message = ResourceManager.getString(R.string.drone_firmware_is_too_old_please_upgrade_before_flying_text);
                        confirmStr = ResourceManager.getString(R.string.go_to_upgrade);
                    }

                    globalDialog.setTitle(R.string.dialog_Prompt);
                    globalDialog.setMessage(message);
                    globalDialog.setConfirmBtnText(confirmStr);
                    globalDialog.setShowCancelBtn(true);
                    globalDialog.setCancelBtnText(ResourceManager.getString(R.string.dialog_cancel));

                    globalDialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
                        @Override
                        public void OnClick(View view) {

                            // The route is decided again at click time from the static value: at
                            // or above 12544 it opens FirmwareActivity with versionInfo, and below
                            // that it opens UpdateFirmwareGuideActivity.
                            if (GhostBaseActivity.firmwareVersionValue >= 12544) {
                                Intent intent = new Intent(context.getApplicationContext(), FirmwareActivity.class);
                                intent.putExtra("updateInfo", VersionUpdateActivity.versionInfo);
                                context.startActivity(intent);
                            } else {
                                context.startActivity(new Intent(context, UpdateFirmwareGuideActivity.class));
                            }
                        }
                    });
                    globalDialog.show();

                    return true;

                }

            }
        }


        return false;
    }

    /**
     * 判断飞机是否连接
     *
     * @return
     */
    private boolean isCopterConnected() {
        // Each failed check builds a new prompt dialog and stores it in promptDialog, which the
        // START_ACTIVITY handler then sees as showing and so holds back any pending launch.
        boolean copterConnected = BaseActivity.copterClient.isCopterConnected();
        if (!copterConnected) {
            promptDialog=new GlobalDialog(getActivity());
            promptDialog.setMessage(ResourceManager.getString(R.string.plane_unconnect));
            promptDialog.setTitle(ResourceManager.getString(R.string.dialog_Prompt));
            promptDialog.setShowCancelBtn(false);
            promptDialog.show();
        }
        return copterConnected;
    }

    /**
     * Created by hasReadFirmwareVersion and dismissed by the START_ACTIVITY or CLOSE_OTHER_WINDOW
     * events.
     */
    MyProgressDialog progressDialog = null;

    /**
     * Holds the most recent not-connected prompt; a visible prompt suppresses both the progress
     * dialog and pending launches.
     */
    GlobalDialog promptDialog = null;

    /**
     * 判断是否读取了固件版本，没有读取出来则弹框
     *
     * @return
     */
    private boolean hasReadFirmwareVersion() {
        // A blank version means it has not been read yet. The progress dialog is shown only when
        // no prompt is visible, and cleanFirmwareVersion is called alongside it; the method
        // returns true only when a version is present.
        boolean firmwareVersion = StringUtil.isBlank(GhostBaseActivity.firmwareVersion);
        if (firmwareVersion) {

            if(((promptDialog == null) ||(!promptDialog.isShowing()))) {
                progressDialog = new MyProgressDialog(getActivity(), ResourceManager.getString(R.string.reading_copter_setting_text));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                GhostBaseActivity.cleanFirmwareVersion();
            }
        }
        return !firmwareVersion;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
         // Only the result code is checked: 3 replaces the main container with
         // PairSuccessFragment, and every other code leaves the page unchanged.
         if(resultCode==2){

        }else if(resultCode==3){
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            PairSuccessFragment connectGuiderFragment = new PairSuccessFragment();
            Fragment f = connectGuiderFragment;
            fragmentTransaction.replace(R.id.fgMainContext, f);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }


}
