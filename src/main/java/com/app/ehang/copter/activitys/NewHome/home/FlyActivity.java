/*
 * Shows the flight-mode menu for a connected copter, greying out modes whose guide counters in
 * GhostBaseActivity.guideCacheBean are too low and showing a tip bubble when a greyed mode is
 * tapped. onResume recomputes the four enable flags in initStatus, then refreshView redraws the
 * buttons, the title colours and the single tip chosen by tipValue. A tap passes through ordered
 * gates (enable flags, Ghost 1 model check, battery values written by the receiver registered in
 * onCreate, network state) before a mode screen starts with REQUEST_CODE. On return, checkStatus
 * closes this screen if the copter is disconnected or not armed, and a disconnect while this
 * screen is current also closes it.
 */
package com.app.ehang.copter.activitys.NewHome.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.AvatarActivity;
import com.app.ehang.copter.activitys.ghost.EasyShootActivity;
import com.app.ehang.copter.activitys.ghost.StandardActivity;
import com.app.ehang.copter.activitys.ghost.VRModeActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.thread.UploadUserActionThread;
import com.app.ehang.copter.utils.CameraUtil;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.NetUtils;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.UserActionUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class FlyActivity extends BaseActivity {

    /**
     * Each flag starts true and is recomputed by initStatus only when a guide cache exists;
     * refreshView reads them to choose active or greyed images and title colours.
     */
    private boolean isAvatarModeEnable = true;
    private boolean isWayPointModeEnable = true;
    private boolean isEShootModeEnable = true;
    private boolean isVRModeEnable = true;
    /**
     * Tip selectors tested by refreshView in this order: the avatar and waypoint tips use the top
     * bubble, the other four use the bottom bubble.
     */
    private static final byte TIP_AVATAR_BIT_VALUE = 0x1;
    private static final byte TIP_WAYPOINT_BIT_VALUE = 0x2;
    private static final byte TIP_E_SHOOT_BIT_VALUE = 0x4;
    private static final byte TIP_E_SHOOT_2_BIT_VALUE = 0x8;
    private static final byte TIP_VR_MODE_BIT_VALUE = 0x10;
    private static final byte TIP_VR_MODE_2_BIT_VALUE = 0x20;
    /**
     * Clicks assign a single tip value instead of OR-ing, so at most one bit is set; zero means no
     * tip is shown.
     */
    private byte tipValue = 0x00;
    @ViewInject(R.id.rl_parent)
    View rl_parent;
    @ViewInject(R.id.btnAvatar)
    ImageView btnAvatar;
    @ViewInject(R.id.btnWaypoint)
    ImageView btnWaypoint;
    @ViewInject(R.id.btnEshoot)
    ImageView btnEshoot;
    @ViewInject(R.id.btnVRMode)
    ImageView btnVRMode;
    @ViewInject(R.id.top_tips)
    View topTips;
    @ViewInject(R.id.bottom_tips)
    View bottomTips;
    @ViewInject(R.id.top_tv)
    TextView top_tv;
    @ViewInject(R.id.bottom_tv)
    TextView bottom_tv;
    @ViewInject(R.id.tv_Avatar_title)
    TextView tv_Avatar_title;
    @ViewInject(R.id.tv_PointToGo_title)
    TextView tv_PointToGo_title;
    @ViewInject(R.id.tv_Eshoot_title)
    TextView tv_Eshoot_title;
    @ViewInject(R.id.tv_VRMode_title)
    TextView tv_VRMode_title;
    @ViewInject(R.id.tv_Waypoint_title)
    TextView tv_Waypoint_title;
    /**
     * Shared by each startActivityForResult call here, so onActivityResult re-checks copter status
     * after any mode screen returns.
     */
    public static final int REQUEST_CODE = 1100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly);
        ViewUtils.inject(this);
        // Paired with the removal in onDestroy so the client stops calling back into a destroyed
        // screen.
        copterClient.addCopterConnectionListener(connectionListener);
        registerBatteryReceive();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        copterClient.removeCopterConnectionListener(connectionListener);
        unRegisterBatteryReceive();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initStatus has to run before refreshView, otherwise the images and tips would reflect
        // the counters from the previous visit.
        initStatus();
        refreshView();//每次都要刷新一遍view
    }

    /**
     * Both failure cases end the same way: the screen closes and the user leaves the menu.
     */
    private void checkStatus() {
        if (!copterClient.isCopterConnected()) {
            finish();
        } else if (!CopterClient.isArmed()) {
            finish();
        }
    }

    /**
     * onConnect does nothing; onDisconnect finishes only while the current activity is a
     * FlyActivity.
     */
    CopterClient.ConnectionListener connectionListener = new CopterClient.ConnectionListener() {
        @Override
        public void onConnect() {
        }

        @Override
        public void onDisconnect() {
            if (currentActivity != null && currentActivity instanceof FlyActivity){
                finish();
            }
        }
    };

    /**
     * Stays null until registerBatteryReceive runs, which is why unRegisterBatteryReceive checks
     * it.
     */
    BroadcastReceiver batteryReceiver = null;
    Intent batteryStatus = null;

    private void registerBatteryReceive() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives -1, which counts as low battery in the later checks
                // against 40.
                HomeActivity.BATTERY_LEVEL = intent.getIntExtra("level",
                        -1);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
                // Only the charging status sets the flag; full, not charging, discharging and
                // unknown statuses all fall through to false.
                switch (status) {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        HomeActivity.IS_BATTERY_CHARGING = true;
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    case BatteryManager.BATTERY_STATUS_FULL:
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    default:
                        HomeActivity.IS_BATTERY_CHARGING = false;
                        break;
                }
            }
        };
        // Keeps the intent that registerReceiver returns for this battery action.
        batteryStatus = registerReceiver(batteryReceiver, ifilter);
    }

    private void unRegisterBatteryReceive() {
        if (null != batteryReceiver) {
            unregisterReceiver(batteryReceiver);
        }
    }

    /**
     * Example: standardTime 2 and avatarTime 1 give avatar off (2 < 3), waypoint on, VR on and
     * e-shoot off; with no cache the flags keep their previous values.
     */
    private void initStatus() {
        if (GhostBaseActivity.guideCacheBean != null) {
            //当条件达到，相应按钮点击按钮时，按钮会更换成常亮
            isAvatarModeEnable = true;
            isWayPointModeEnable = true;
            isEShootModeEnable = true;
            isVRModeEnable = true;
            int standardTime = GhostBaseActivity.guideCacheBean
                    .getStandardTime();
            int avatarTime = GhostBaseActivity.guideCacheBean.getAvatarTime();
            if (standardTime < 3) {
                isAvatarModeEnable = false;
            }
            if (standardTime < 1) {
                isWayPointModeEnable = false;
            }
            if (avatarTime < 1) {
                isVRModeEnable = false;
                // When the avatar counter is zero the stored VR-used preference is also reset to
                // false.
                PreferenceUtil.putBoolean("vr_mode_already_use_key", false);
            }
            if (standardTime < 3 || avatarTime < 1) {
                isEShootModeEnable = false;
            }
        }
    }

    /**
     * For a greyed mode a tap stores one tip value, redraws and returns without launching
     * anything.
     */
    @OnClick({2131689686, 2131689770, 2131689773, 2131689775,
            2131689777, 2131689772, 2131689766, 2131689779})
    public void ButtonClick(View v) {
        switch (v.getId()) {
            case R.id.ibClose:
                UserActionUtil.getInstance().saveUserAction(UploadUserActionThread.UIUserAction.ACCM3);
                finish();
                break;
            // Tapping the background dismisses whichever tip bubble is showing.
            case R.id.rl_parent:
                tipsGone();
                break;
            case R.id.btnPointToGo:
                UserActionUtil.getInstance().saveUserAction(UploadUserActionThread.UIUserAction.ACCM1);
                openTouchToGo(0);
                break;
            case R.id.btnAvatar:
                UserActionUtil.getInstance().saveUserAction(UploadUserActionThread.UIUserAction.ACCM2);
                // A disabled avatar mode shows the top avatar tip instead of continuing to the
                // later checks.
                if (!isAvatarModeEnable) {
                    tipValue = TIP_AVATAR_BIT_VALUE;
                    refreshView();
                    return;
                }
                if (isGhost1()) {
                    showGhost1Message();
                    break;
                }
                // The battery gate applies only before the first avatar flight: with no cache or
                // avatar time 0, level 35 while not charging shows a toast and returns, while
                // level 41 passes.
                if (GhostBaseActivity.guideCacheBean == null
                        || GhostBaseActivity.guideCacheBean.getAvatarTime() == 0) {
                    if (HomeActivity.BATTERY_LEVEL <= 40
                            && !HomeActivity.IS_BATTERY_CHARGING) {
                        ToastUtil.showMidToast(
                                this,
                                ResourceManager
                                        .getString(R.string.battery_life_is_more_than_50_text));
                        return;
                    }
                }
                // Here missing internet or camera Wi-Fi only warns and records the action; the
                // avatar screen still opens.
                if(isNoNetworkAndCameraWifi()){
                    ToastUtil.showLongToast(currentActivity,R.string.internet_connectionisrequired_fly_page_text);
                    UserActionUtil.getInstance().saveUserAction(UploadUserActionThread.UIUserAction.ACCM4);
                }
                tipsGone();
                startActivityForResult(new Intent(this, AvatarActivity.class),
                        REQUEST_CODE);
                break;
            case R.id.btnWaypoint:
                if (!isWayPointModeEnable) {
                    tipValue = TIP_WAYPOINT_BIT_VALUE;
                    refreshView();
                    return;
                }
                // Waypoint passes 4, which openTouchToGo stores as the version_key extra;
                // point-to-go passes 0 and adds no extra.
                openTouchToGo(4);
                break;
            case R.id.btnEshoot:
                // The avatar flag is checked first, so with standardTime below 3 this tip wins;
                // the e-shoot tip below appears only when avatar is enabled but avatarTime is
                // below 1.
                if (!isAvatarModeEnable) {
                    tipValue = TIP_E_SHOOT_2_BIT_VALUE;
                    refreshView();
                    return;
                }
                if (!isEShootModeEnable) {
                    tipValue = TIP_E_SHOOT_BIT_VALUE;
                    refreshView();
                    return;
                }
                if (isGhost1()) {
                    showGhost1Message();
                    break;
                }
                // Same warning as for avatar but without recording an action, and the launch still
                // proceeds.
                if(isNoNetworkAndCameraWifi()){
                    ToastUtil.showLongToast(currentActivity, R.string.internet_connectionisrequired_fly_page_text);
                }
                tipsGone();
                startActivityForResult(new Intent(this, EasyShootActivity.class),
                        REQUEST_CODE);
                break;
            case R.id.btnVRMode:
                // The VR tap is gated on the avatar and e-shoot flags in the same order as the
                // e-shoot button, choosing between the two VR tips.
                if (!isAvatarModeEnable) {
                    tipValue = TIP_VR_MODE_2_BIT_VALUE;
                    refreshView();
                    return;
                }
                if (!isEShootModeEnable) {
                    tipValue = TIP_VR_MODE_BIT_VALUE;
                    refreshView();
                    return;
                }
                if (isGhost1()) {
                    showGhost1Message();
                    break;
                }
                tipsGone();
                startActivityForResult(new Intent(this, VRModeActivity.class),
                        REQUEST_CODE);
                break;
        }
    }

    /**
     * Clearing tipValue stops the next refreshView, such as the one in onResume, from showing the
     * tip again.
     */
    private void tipsGone() {
        tipValue = 0x00;
        topTips.setVisibility(View.INVISIBLE);
        bottomTips.setVisibility(View.INVISIBLE);
    }

    /**
     * A null view is skipped.
     */
    private void setTitleTextColor(boolean isEnable, TextView textView) {
        if (textView != null) {
            if (isEnable) {
                textView.setTextColor(ResourceManager.getResources().getColor(R.color.c8));
            } else {
                textView.setTextColor(ResourceManager.getResources().getColor(R.color.c8_2));
            }
        }
    }

    /**
     * Both bubbles are hidden first, so a tipValue of zero leaves none visible.
     */
    private void refreshView() {
        topTips.setVisibility(View.INVISIBLE);
        bottomTips.setVisibility(View.INVISIBLE);

        if (isAvatarModeEnable) {
            btnAvatar.setImageResource(R.drawable.fly_activity_avatar_btn);
        } else {
            btnAvatar.setImageResource(R.mipmap.icon_avatar_unpress);
        }
        setTitleTextColor(isAvatarModeEnable, tv_Avatar_title);

        if (isWayPointModeEnable) {
            btnWaypoint.setImageResource(R.drawable.fly_activity_waypoint_btn);
        } else {
            btnWaypoint.setImageResource(R.mipmap.icon_waypoint_unpress);
        }
        setTitleTextColor(isWayPointModeEnable, tv_Waypoint_title);

        if (isEShootModeEnable) {
            btnEshoot.setImageResource(R.drawable.fly_activity_eshoot_btn);
        } else {
            btnEshoot.setImageResource(R.mipmap.icon_eshoot_unpress);
        }
        setTitleTextColor(isEShootModeEnable, tv_Eshoot_title);

        if (isVRModeEnable) {
            btnVRMode.setImageResource(R.drawable.fly_activity_vrmode_btn);
        } else {
            btnVRMode.setImageResource(R.mipmap.icon_vrmode_unpress);
        }
        setTitleTextColor(isVRModeEnable, tv_VRMode_title);

        // The else-if chain shows at most one bubble even if several bits were set.
        if ((tipValue & TIP_AVATAR_BIT_VALUE) != 0) {
            topTips.setBackgroundResource(R.mipmap.img_prompt_box_2_2);
            top_tv.setText(R.string.fly_tip_2);
            topTips.setVisibility(View.VISIBLE);
        } else if ((tipValue & TIP_WAYPOINT_BIT_VALUE) != 0) {
            topTips.setBackgroundResource(R.mipmap.img_prompt_box_2_3);
            top_tv.setText(R.string.fly_tip_3);
            topTips.setVisibility(View.VISIBLE);
        } else if ((tipValue & TIP_E_SHOOT_BIT_VALUE) != 0) {
            bottomTips.setBackgroundResource(R.mipmap.img_prompt_box_2_4);
            bottom_tv.setText(R.string.fly_tip_4);
            bottomTips.setVisibility(View.VISIBLE);
        } else if ((tipValue & TIP_E_SHOOT_2_BIT_VALUE) != 0) {
            bottomTips.setBackgroundResource(R.mipmap.img_prompt_box_2_4);
            bottom_tv.setText(R.string.fly_tip_5);
            bottomTips.setVisibility(View.VISIBLE);
        } else if ((tipValue & TIP_VR_MODE_BIT_VALUE) != 0) {
            bottomTips.setBackgroundResource(R.mipmap.img_prompt_box_2_5);
            bottom_tv.setText(R.string.fly_tip_7);
            bottomTips.setVisibility(View.VISIBLE);
        } else if ((tipValue & TIP_VR_MODE_2_BIT_VALUE) != 0) {
            bottomTips.setBackgroundResource(R.mipmap.img_prompt_box_2_5);
            bottom_tv.setText(R.string.fly_tip_6);
            bottomTips.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The gates run in order: copter connected (otherwise a dialog from isCopterConnected),
     * network, Ghost 1 model, then battery; only the last gate can start StandardActivity.
     */
    private void openTouchToGo(int version) {
        if (isCopterConnected()) {
            if(isNoNetworkAndCameraWifi()){
                // Returns early while the network dialog is already open, so repeated taps do not
                // stack dialogs.
                if(showNetWorkPoorDialog!=null && showNetWorkPoorDialog.isShowing())return;
                showNetWorkPoorDialog = new GlobalDialog(FlyActivity.this);
                showNetWorkPoorDialog.setTitle(R.string.dialog_Prompt);
                showNetWorkPoorDialog.setMessage(R.string.internet_connectionisrequired_fly_page_text);
                showNetWorkPoorDialog.setShowCancelBtn(true);
                showNetWorkPoorDialog.setCancelBtnText(R.string.dialog_cancel);
                showNetWorkPoorDialog.setConfirmBtnText(R.string.network_connection_settings_text);
                showNetWorkPoorDialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
                    @Override
                    public void OnClick(View view) {
                        // The confirm button opens the system data roaming settings screen and
                        // records the action.
                        Intent wifiSettingsIntent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                        startActivity(wifiSettingsIntent);
                        UserActionUtil.getInstance().saveUserAction(UploadUserActionThread.UIUserAction.ACCM5);
                    }
                });
                showNetWorkPoorDialog.show();
                UserActionUtil.getInstance().saveUserAction(UploadUserActionThread.UIUserAction.ACCM4);
            }else if (isGhost1()) {
                // Because && binds tighter than ||, the launch passes when the standard guide is
                // done, or the level is above 40, or the phone is charging; level 40 while not
                // charging and without a finished guide gives the toast.
                showGhost1Message();
            }else if (GhostBaseActivity.guideCacheBean != null
                    && GhostBaseActivity.guideCacheBean.isStandardDone()
                    || (HomeActivity.BATTERY_LEVEL > 40 || HomeActivity.IS_BATTERY_CHARGING)) {
                Intent intent = new Intent(this, StandardActivity.class);
                // Only version 4 adds the version_key extra; any other value starts
                // StandardActivity without it.
                switch (version) {
                    case 4:
                        intent.putExtra("version_key", 4);
                        break;
                }
                tipsGone();
                startActivityForResult(intent, REQUEST_CODE);
            } else {
                ToastUtil.showLongToast(
                        getApplicationContext(),
                        ResourceManager
                                .getString(R.string.battery_life_is_more_than_40_text));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes skip the status check.
        if (requestCode == REQUEST_CODE) {
            checkStatus();
        }
    }

    /***************  显示 错误弹窗     ******************/
    GlobalDialog showNetWorkPoorDialog = null;
    /**
     * Besides returning the state, shows a new prompt dialog on each call made while the copter is
     * disconnected.
     */
    private boolean isCopterConnected() {
        boolean flag = copterClient.isCopterConnected();
        if (!flag) {
            promptDialog = new GlobalDialog(FlyActivity.this);
            promptDialog.setMessage(ResourceManager
                    .getString(R.string.plane_unconnect));
            promptDialog.setTitle(ResourceManager
                    .getString(R.string.dialog_Prompt));
            promptDialog.setShowCancelBtn(false);
            promptDialog.show();
        }
        return flag;
    }

    GlobalDialog promptDialog = null;

    /**
     * True when there is no internet connection or the phone is joined to the camera Wi-Fi.
     */
    private boolean isNoNetworkAndCameraWifi() {
        boolean flag = false;
        if(!NetUtils.isConnectNet() || CameraUtil.isCameraWifi().isCameraWifi)flag = true;
        return flag;
    }
    GlobalDialog dialog = null;
    /**
     * A null value in HomeActivity.isGhost1 counts as not a Ghost 1.
     */
    private boolean isGhost1() {
        boolean flag = false;
        if (HomeActivity.isGhost1 != null
                && HomeActivity.isGhost1 == CopterClient.ReadParamError.GHOST1_0) {
            flag = true;
        }
        return flag;
    }

    /**
     * The dialog is built once and reused, and shown only when not already visible; confirm opens
     * the download page from the string resource, cancel dismisses it.
     */
    private void showGhost1Message() {
        if (dialog == null) {
            dialog = new GlobalDialog(currentActivity);
            dialog.setTitle(R.string.dialog_Prompt);
            dialog.setMessage(R.string.cannot_enter_fly_page_because_of_your_ghost_1);
            dialog.setConfirmBtnText(getString(R.string.download));
            dialog.setCancelable(false);
            dialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
                @Override
                public void OnClick(View view) {
                    CopterUtil.newInstance()
                            .openBrowser(currentActivity,
                                    getString(R.string.ghost_1_download_url));
                }
            });
            dialog.setCancelBtnText(getString(R.string.dialog_cancel));
            dialog.setOnCancelClick(new GlobalDialog.OnCancelClick() {

                @Override
                public void OnClick(View view) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
        }
        if (!dialog.isShowing())
            dialog.show();
    }
}
