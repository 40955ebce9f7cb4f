/*
 * Builds the row list for a settings drawer and keeps its three upgrade rows (drone firmware,
 * gimbal, ball camera) in step with the copter link and with server version checks. setList fills
 * the list and records the indexes of the upgrade rows. setListener then creates the Handler and
 * registers the copter client listeners, so it must run after setList and before any method that
 * posts to the handler. Connection events, version reads and check callbacks replace rows by index
 * and post REFLUSH, which is coalesced and delayed 800 ms; the handler then rebuilds the rows in
 * refreshState and tells the callback to redraw. Static status fields in VersionUpdateActivity
 * decide whether an upgrade row shows a version string or a red-dot image.
 */
package com.app.ehang.copter.activitys.NewHome.home;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.UpdateFirmwareGuideActivity;
import com.app.ehang.copter.activitys.NewHome.update.FirmwareActivity;
import com.app.ehang.copter.activitys.NewHome.update.camera.connectivity.CameraUpgradeActivity;
import com.app.ehang.copter.activitys.VersionUpdateActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.CameraVersionBean;
import com.app.ehang.copter.bean.ListItem;
import com.app.ehang.copter.bean.OTAVersionInfo;
import com.app.ehang.copter.bean.VerticalImageSpan;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.listener.OnCheckBallCameraVersion;
import com.app.ehang.copter.utils.CameraUtil;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StateControllerCallBack;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.CopterParams;
import com.elralio.gcs_amap.comms.OnWriteListener;
import com.elralio.gcs_amap.comms.ballcam.BallCamParam;
import com.lidroid.xutils.exception.HttpException;

import java.util.ArrayList;
import java.util.List;

public class DrawLayoutStateController {
    // 用于显示renderSpanString字符之间的空格
    private String emptySpaceBetweenIconAndText = "     ";
    /**
     * Kept in a field so Destroy can remove the same listener instance that setListener
     * registered.
     */
    private CopterClient.ConnectionListener copterConnectListener;
    private String TAG = "DrawLayoutStateController";
    private Context context;
    /**
     * Placeholder text at the start of every label. A VerticalImageSpan over its 7 characters (0
     * to 7) makes an icon draw in their place.
     */
    private static final String SPAN_INDEX = "[smile]";
    /**
     * Delay in milliseconds before a queued REFLUSH runs. handlerRefresh folds every request made
     * inside this window into one rebuild.
     */
    public static final int REFLUSH_DELAY = 800;
    /**
     * Message codes dispatched by the Handler built in setListener.
     */
    public static final int REFLUSH = 1;
    public static final int NOTIFY_CHANGE = 2;
    public static final int SHOW_TIP_DIALOG = 3;
    public static final int SHOW_PROGRESS_DIALOG = 4;
    public static final int DISMISS_PROGRESS_DIALOG = 5;
    /**
     * Static, so it is shared by every instance; getNewFirmware resets it to false before each
     * server check.
     */
    public static boolean haveNewFirmwareVersion = false;
    /**
     * Rows shown in the drawer. Upgrade rows are replaced in place by index, so the order and size
     * set by setList must not change after the indexes are computed.
     */
    private List<ListItem> Functionlist;
    /**
     * Null until setListener runs. handlerRefresh, notifyChangeByHandler and Destroy all
     * dereference it.
     */
    private Handler handler;
    /**
     * Indexes of the three upgrade rows, filled at the end of setList by getItemID; they stay 0
     * until then.
     */
    public int droneFirmwareItemID = 0;
    public int gimbalItemID = 0;
    public int ballcameraItemID = 0;
    /**
     * Holds the bean from the last camera check that reported a newer version.
     */
    public CameraVersionBean theLastestCameraVersionBean = null;

    /**
     * The list starts empty; setList must be called to fill it.
     */
    public DrawLayoutStateController(Context context) {
        this.context = context;
        Functionlist = new ArrayList<>();
    }

    public List<ListItem> getFunctionList() {
        return this.Functionlist;
    }

    /**
     * Replaces the list but does not recompute the stored row indexes.
     */
    public void setFunctionlist(List<ListItem> list) {
        this.Functionlist = list;
    }

    /**
     * Appends rows and does not clear the list first. Calling it twice would add a second copy of
     * each row, and getItemID, which searches from the end, would then point at the copies.
     */
    public void setList() {
        // Items that carry only a type and an empty label sit between the labelled rows. This one
        // becomes index 0.
        getFunctionList().add(new ListItem().setType(6).setLeftText(""));

        ListItem item = new ListItem();
        // The label is the placeholder, five spaces, then the localized title. The image span
        // covers only the placeholder characters, so the icon appears before the gap and the
        // title.
        SpannableString renderSpanString = new SpannableString(SPAN_INDEX + emptySpaceBetweenIconAndText+ResourceManager.getString(R.string.preference_text));
        VerticalImageSpan imageSpan = new VerticalImageSpan(context, R.mipmap.icon_ghost_setting2, 1);
        renderSpanString.setSpan(imageSpan, 0, SPAN_INDEX.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setLeftText(renderSpanString).setRightText("");
        item.setShowRightArrow(true);
        getFunctionList().add(item);

        getFunctionList().add(new ListItem().setType(5).setLeftText(""));
        ListItem item0 = new ListItem();
        SpannableString renderSpanString0 = new SpannableString(SPAN_INDEX + emptySpaceBetweenIconAndText + ResourceManager.getString(R.string.camera_setting_camera_title_text));
        VerticalImageSpan imageSpan0 = new VerticalImageSpan(context, R.mipmap.icon_camera_setting2, 1);
        renderSpanString0.setSpan(imageSpan0, 0, SPAN_INDEX.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        item0.setLeftText(renderSpanString0).setRightText("");
        item0.setShowRightArrow(true);
        getFunctionList().add(item0);

        getFunctionList().add(new ListItem().setType(5).setLeftText(""));
        ListItem item2 = new ListItem();
        SpannableString renderSpanString2 = new SpannableString(SPAN_INDEX + emptySpaceBetweenIconAndText + ResourceManager.getString(R.string.compass_calibration));
        VerticalImageSpan imageSpan2 = new VerticalImageSpan(context, R.mipmap.icon_calibration_setting2, 1);
        renderSpanString2.setSpan(imageSpan2, 0, SPAN_INDEX.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        item2.setLeftText(renderSpanString2).setRightText("");
        item2.setShowRightArrow(true);
        getFunctionList().add(item2);


        getFunctionList().add(new ListItem().setType(5).setLeftText(""));
        ListItem item2_1 = new ListItem();
        SpannableString renderSpanString2_1 = new SpannableString(SPAN_INDEX + emptySpaceBetweenIconAndText + ResourceManager.getString(R.string.gimbal_calibration));
        VerticalImageSpan imageSpan2_1 = new VerticalImageSpan(context, R.mipmap.icon_yuntai_calibration_setting2, 1);
        renderSpanString2_1.setSpan(imageSpan2_1, 0, SPAN_INDEX.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        item2_1.setLeftText(renderSpanString2_1).setRightText("");
        item2_1.setShowRightArrow(true);
        getFunctionList().add(item2_1);

        // Rows 8 to 10: a type-only item, an item of type 4 with no label and no arrow, and
        // another type-only item.
        getFunctionList().add(new ListItem().setType(6).setLeftText(""));
        ListItem item3 = new ListItem();
        item3.setType(4).setLeftText("");
        getFunctionList().add(item3);
        getFunctionList().add(new ListItem().setType(6).setLeftText(""));

        // The drone upgrade row starts out showing the unconnected text. refreshState or the
        // firmware-version listener replaces it later.
        ListItem item1_1 = new ListItem();
        SpannableString renderSpanString1_1 = new SpannableString(SPAN_INDEX + emptySpaceBetweenIconAndText + ResourceManager.getString(R.string.drone_upgrade));
        VerticalImageSpan imageSpan1_1 = new VerticalImageSpan(context, R.mipmap.icon_ghost_upgrate_setting, 1);
        renderSpanString1_1.setSpan(imageSpan1_1, 0, SPAN_INDEX.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        item1_1.setLeftText(renderSpanString1_1).setRightText(ResourceManager.getString(R.string.unconnected));
        item1_1.setShowRightArrow(true);
        getFunctionList().add(item1_1);

        getFunctionList().add(new ListItem().setType(5).setLeftText(""));
        ListItem item2_0 = new ListItem();
        SpannableString renderSpanString2_0 = new SpannableString(SPAN_INDEX + emptySpaceBetweenIconAndText + ResourceManager.getString(R.string.gimbal_upgrade));
        VerticalImageSpan imageSpan2_0 = new VerticalImageSpan(context, R.mipmap.icon_yuntai_upgrate_setting2, 1);
        renderSpanString2_0.setSpan(imageSpan2_0, 0, SPAN_INDEX.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if(GhostBaseActivity.copterClient != null){
            item2_0.setLeftText(renderSpanString2_0).setRightText(ResourceManager.getString(R.string.unconnected));

        }else{
            item2_0.setLeftText(renderSpanString2_0).setRightText(ResourceManager.getString(R.string.unconnected));

        }
        item2_0.setShowRightArrow(true);
        getFunctionList().add(item2_0);

        getFunctionList().add(new ListItem().setType(5).setLeftText(""));
        ListItem item2_2 = new ListItem();
        SpannableString renderSpanString2_2 = new SpannableString(SPAN_INDEX + emptySpaceBetweenIconAndText + ResourceManager.getString(R.string.camera_upgrade));
        VerticalImageSpan imageSpan2_2 = new VerticalImageSpan(context, R.mipmap.icon_photo_upgrate_setting, 1);
        renderSpanString2_2.setSpan(imageSpan2_2, 0, SPAN_INDEX.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if(GhostBaseActivity.copterClient != null){
            item2_2.setLeftText(renderSpanString2_2).setRightText(ResourceManager.getString(R.string.unconnected));

        }else{
            item2_2.setLeftText(renderSpanString2_2).setRightText(ResourceManager.getString(R.string.unconnected));

        }
        item2_2.setShowRightArrow(true);
        getFunctionList().add(item2_2);



        getFunctionList().add(new ListItem().setType(6).setLeftText(""));
        // Closing row of type 7, which holds a note text instead of an icon label.
        getFunctionList().add(new ListItem().setType(7).setLeftText(ResourceManager.getString(R.string.camera_gimbal_related_features_only_available_in_vr_version)));
        // Computed only after every row is added. With the rows built here, and each upgrade title
        // found only in its own row, the search yields 11, 13 and 15.
        droneFirmwareItemID = getItemID(ResourceManager.getString(R.string.drone_upgrade));
        gimbalItemID = getItemID(ResourceManager.getString(R.string.gimbal_upgrade));
        ballcameraItemID = getItemID(ResourceManager.getString(R.string.camera_upgrade));
    }

    /**
     * 遥控获得了OTA云台APP Ver（无论当前有未连上plane）后，设置监听，可以做红点提示
     */
    public void setGimbalAndBallCameraListener() {
        // Dereferences the shared copterClient without a null check, so a client must exist before
        // this runs. A gimbal version read first queues a redraw and then runs the private server
        // check, which only writes a preference.
        GhostBaseActivity.copterClient.setOnGimbalVersionReadedListenr(new CopterClient.OnReadedListener() {
            @Override
            public void onReaded() {
                // 使用了Handler定时发送refresh消息方式
                handlerRefresh();
                checkGimbalVersion();
                Log.d(TAG, "run: setOnGimbalVersionReadedListenr() GhostBaseActivity.copterClient.getGimbalVersion() = "+GhostBaseActivity.copterClient.getGimbalVersion());
            }
        });

        GhostBaseActivity.copterClient.setOnBallCamVersionReadedListener(new CopterClient.OnReadedListener() {
            @Override
            public void onReaded() {
                handlerRefresh();
                // Passing false lets the camera check update the row and the status without
                // opening the upgrade page.
                reCheckCameraVersion(false);
                Log.d(TAG, "onReaded: setOnBallCamVersionReadedListener()");
            }
        });

        // Queues a first rebuild so the rows reflect the current link state. This needs the
        // handler, which is why setListener calls this method only after creating it.
        handlerRefresh();
    }

    /**
     * Background variant used by the version-read listener. Unlike the public overload, it leaves
     * every row alone and shows no toast.
     */
    private void checkGimbalVersion() {
        String gimbalver = BaseActivity.copterClient.getGimbalVersion();
        if (gimbalver != null) {
            VersionUpdateActivity.checkGimbalVersion(BaseActivity.copterClient.getGimbalVersion(), new HttpCallback() {
                @Override
                public void onSuccess(String t) {
                    // Here a reply of "1" (up to date) is the case that sets the gimbal-update preference.
                    // Failures are ignored, and nothing runs when no gimbal version has been read.
                    if (StringUtil.equals("1", t)) {
                        PreferenceUtil.putBoolean("is_gimbal_firmware_update", true);
                    }
                }

                @Override
                public void onFailure(HttpException exception, String strMsg) {

                }
            });
        }
    }

    /**
     * Replaces the stored context. refreshState later casts that context to HomeActivity, so it
     * must be one. The no-argument Handler binds to the calling thread's Looper, so this must be
     * called on a thread that has one.
     */
    public void setListener(Context context, final StateControllerCallBack callback) {
        this.context = context;
        this.handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // refreshState runs before notifyChanged, so the adapter redraws from rows
                    // that were just rebuilt.
                    case REFLUSH:
                        refreshState();
                        callback.notifyChanged();
                        Log.d(TAG, "handleMessage: REFLUSH");
                        break;
                    // Redraws without rebuilding. Callers use it after replacing a row themselves.
                    case NOTIFY_CHANGE:
                        callback.notifyChanged();
                        break;
                    // Reads the keys written by showTipDialogByHandler. A missing key gives a null
                    // string or false.
                    case SHOW_TIP_DIALOG:
                        Bundle showDialogData = msg.getData();
                        if (showDialogData != null) {
                            String title = showDialogData.getString("title");
                            String content = showDialogData.getString("content");
                            boolean isShowCancelBtn = showDialogData.getBoolean("isShowCancelBtn");
                            callback.showTipDialog(title, content, isShowCancelBtn);
                        }
                        break;
                    // Expects the progress text under the key "tip".
                    case SHOW_PROGRESS_DIALOG:
                        Bundle data = msg.getData();
                        if (data != null) {
                            String tip = data.getString("tip");
                            callback.showProgressDialog(tip);
                        }
                        break;
                    case DISMISS_PROGRESS_DIALOG:
                        callback.dismissProgressDialog();
                        break;
                }
            }
        };
        // Replaces the drone row with one showing the formatted version that was just read. The
        // refresh it queues may then swap that text for a red dot if the status says an update
        // exists.
        GhostBaseActivity.copterClient.setOnFirmwareVersionReadListener(new CopterClient.OnFirmwareVersionReadListener() {
            @Override
            public void onRead(final float version) {
                getFunctionList().set(droneFirmwareItemID,
                        getDroneFirmwareUpgradeItem(CopterUtil.newInstance().getFirmwareVersion(version)));
                handlerRefresh();
            }
        });

        // 连飞机的回调
        copterConnectListener =
                new CopterClient.ConnectionListener() {
                    @Override
                    public void onConnect() {
                        handlerRefresh();
                    }

                    @Override
                    public void onDisconnect() {
                        handlerRefresh();
                    }
                };

        // Registered after the handler exists, because both callbacks call handlerRefresh. Destroy
        // removes it.
        GhostBaseActivity.copterClient.addCopterConnectionListener(copterConnectListener);
        // Adds the gimbal and camera version listeners and queues the first rebuild.
        setGimbalAndBallCameraListener();
        Log.d(TAG, "setListener: !!!");
    }



    /**
     * Example: calls at 0, 300 and 700 ms give a single REFLUSH at 800 ms. A call at 900 ms finds
     * the queue empty and schedules another one at 1700 ms.
     */
    public void handlerRefresh() {
        // 先检查这个消息是否已经在队列中，若还没有被处理，则不再重复发送，等待handler处理时再来刷新
        if (!handler.hasMessages(REFLUSH)) {
            handler.sendEmptyMessageDelayed(REFLUSH, REFLUSH_DELAY);
        }
    }

    /**
     * The dialog is built on GhostBaseActivity.currentActivity, while the target activities are
     * started from the stored context.
     */
    public void uploadFirmwareForce(){
        GlobalDialog dialog = new GlobalDialog(GhostBaseActivity.currentActivity);
        String msg = ResourceManager.getString(R.string.drone_firmware_is_too_old_please_upgrade_your_firmware_using_PC_before_flying_text);
        String btnText = ResourceManager.getString(R.string.go_to_upgrade);
        // The firmware value is compared with the 12544 threshold here to choose the message text.
        if (GhostBaseActivity.firmwareVersionValue >= 12544f) {
            msg = ResourceManager.getString(R.string.drone_firmware_is_too_old_please_upgrade_before_flying_text);
            btnText = ResourceManager.getString(R.string.go_to_upgrade);
        }
        dialog.setMessage(msg);
        dialog.setConfirmBtnText(btnText);
        dialog.setShowCancelBtn(true);
        dialog.setCancelBtnText(ResourceManager.getString(R.string.dialog_cancel));
        dialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
            @Override
            public void OnClick(View view) {
                // The threshold is read again at click time, so a value that changes while the
                // dialog is open changes which screen opens. At or above it, FirmwareActivity
                // opens with VersionUpdateActivity.versionInfo; below it, the upgrade guide opens.
                if (GhostBaseActivity.firmwareVersionValue >= 12544f) {
                    Intent in = new Intent(context.getApplicationContext(), FirmwareActivity.class);
                    in.putExtra("updateInfo",VersionUpdateActivity.versionInfo);
                    context.startActivity(in);
                } else {
                    Intent intent = new Intent(context, UpdateFirmwareGuideActivity.class);
                    context.startActivity(intent);
                }
            }
        });
        dialog.show();
    }
    /**
     * 获得最新固件
     *
     * @param isOnClickEvent true表示是用户点的击固件升级项目，false表示检查它
     */
    public void getNewFirmware(final boolean isOnClickEvent, final boolean isShowUpgradePage, final boolean isShowChekingSign) {

        // Counts as connected when the BL_NUM parameter is cached. This does not call
        // isCopterConnected, unlike the row builders below.
        boolean isCopterConnected = GhostBaseActivity.copterClient != null && GhostBaseActivity.copterClient.getCachedCopterParam(CopterParams.BL_NUM) != null;
        if (isCopterConnected) {
            final float bl_version = (float) GhostBaseActivity.copterClient.getCachedCopterParam(CopterParams.BL_NUM);
            // A missing firmware version becomes NaN. Because NaN >= 0 is false, the guard below
            // rejects it with a toast.
            final float firmware_version = GhostBaseActivity.copterClient.getCachedCopterParam(CopterParams.FIRMWARE_VERSION) == null ? Float.NaN : (float) GhostBaseActivity.copterClient.getCachedCopterParam(CopterParams.FIRMWARE_VERSION);
            // Also rejects negative values, so only two cached, non-negative numbers reach the
            // server check.
            if (!(bl_version >= 0 && firmware_version >= 0)) {
                Log.d(TAG, "getNewFirmware: error!! bl_version = " + bl_version + " , firmware_version = " + firmware_version);
                ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.get_firmware_version_failed));
                return;
            }
            // Resets static flags shared with VersionUpdateActivity and GhostBaseActivity before a
            // new check starts.
            VersionUpdateActivity.isNoAsk = true;
            GhostBaseActivity.alreadyCheckedSdkVersion = false;
            haveNewFirmwareVersion = false;

            // The row is first rebuilt from the current state and, if requested, then overwritten
            // with the checking text. Each step posts its own NOTIFY_CHANGE.
            getFunctionList().set(droneFirmwareItemID, getDroneFirmwareUpgradeItem());
            notifyChangeByHandler();
            if(isShowChekingSign){
                setCheckingDroneFirmwareItem();
            }

            // isShowUpgradePage is passed through unchanged as the final argument. What happens in
            // the dialog or page after a newer version is found is decided by checkSdkVersion.
            VersionUpdateActivity.checkSdkVersion(BaseActivity.currentActivity, firmware_version, bl_version, new HttpCallback() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(String res) {
                    // Only a click refreshes the row on success and, for a reply of "0", shows the
                    // latest-version toast.
                    if (isOnClickEvent) {
                        refreshListView();
                        if (StringUtil.equals(res, "0")) {
                            ToastUtil.showMidToast(ResourceManager.getContext(), R.string.almost_lastest_version);
                        }
                    }
                }

                @Override
                public void onFailure(HttpException exception, String strMsg) {
                    if (isOnClickEvent) {
                        refreshListView();
                    }

                    // The network toast is shown on failure whether or not the check came from a
                    // click.
                    ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.network_bad_please_retry));
                }
            }, isShowUpgradePage);

        } else {
            // With no cached BL_NUM, a click shows a disconnected toast and a background check
            // does nothing.
            if (isOnClickEvent) {
                ToastUtil.showMidToast(context, ResourceManager.getString(R.string.plane_disconnect));
            }
        }
    }

    /**
     * 没连接时 的 飞机升级项
     */
    private ListItem getUnconnectedDroneFirmwareUpgradeItem() {
        ListItem item = new ListItem();
        // The unconnected labels end with one extra space compared with the connected builders.
        // getItemID matches with contains, so these rows are still found by their title.
        String leftStr = SPAN_INDEX + emptySpaceBetweenIconAndText + ResourceManager.getString(R.string.drone_upgrade) + " ";
        SpannableString renderSpanString = new SpannableString(leftStr);
        VerticalImageSpan vertialSpan = new VerticalImageSpan(context, R.mipmap.icon_ghost_upgrate_setting, 1);
        renderSpanString.setSpan(vertialSpan, 0, SPAN_INDEX.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setLeftText(renderSpanString).setRightText(ResourceManager.getString(R.string.unconnected));
        item.setShowRightArrow(true);
        return item;
    }

    /**
     * 没连接时 的 云台升级项
     */
    private ListItem getUnconnectedGimbalFirmwareUpgradeItem() {
        ListItem item = new ListItem();
        String leftStr = SPAN_INDEX + emptySpaceBetweenIconAndText + ResourceManager.getString(R.string.gimbal_upgrade) + " ";
        SpannableString renderSpanString = new SpannableString(leftStr);
        VerticalImageSpan vertialSpan = new VerticalImageSpan(context, R.mipmap.icon_yuntai_upgrate_setting2, 1);
        renderSpanString.setSpan(vertialSpan, 0, SPAN_INDEX.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setLeftText(renderSpanString).setRightText(ResourceManager.getString(R.string.unconnected));
        item.setShowRightArrow(true);
        return item;
    }

    /**
     * 没连接时 的 相机升级项
     */
    private ListItem getUnconnectedCameraFirmwareUpgradeItem() {
        ListItem item = new ListItem();
        String leftStr = SPAN_INDEX + emptySpaceBetweenIconAndText + ResourceManager.getString(R.string.camera_upgrade) + " ";
        SpannableString renderSpanString = new SpannableString(leftStr);
        VerticalImageSpan vertialSpan = new VerticalImageSpan(context, R.mipmap.icon_photo_upgrate_setting, 1);
        renderSpanString.setSpan(vertialSpan, 0, SPAN_INDEX.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setLeftText(renderSpanString).setRightText(ResourceManager.getString(R.string.unconnected));
        item.setShowRightArrow(true);
        return item;
    }

    /**
     * 显示给定版本号的飞机升级项
     */
    public ListItem getDroneFirmwareUpgradeItem(String versionCode) {
        // Shows the given text on the right without checking the link or the update status. The
        // firmware-version listener uses this form.
        ListItem item = new ListItem();
        String leftStr = SPAN_INDEX + emptySpaceBetweenIconAndText + ResourceManager.getString(R.string.drone_upgrade);
        SpannableString sbLeftText = new SpannableString(leftStr);
        VerticalImageSpan spannableTitle = new VerticalImageSpan(context, R.mipmap.icon_ghost_upgrate_setting, 1);
        sbLeftText.setSpan(spannableTitle, 0, SPAN_INDEX.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setLeftText(sbLeftText).setRightText(versionCode);
        item.setShowRightArrow(true);
        return item;
    }

    /**
     * 飞机升级项
     */
    public ListItem getDroneFirmwareUpgradeItem() {
        // Returns the unconnected row unless a client exists and reports the copter connected.
        // When connected, the right side shows a red dot if the drone status is haveUpdate,
        // otherwise the formatted firmware version, or the checking text while the version is
        // missing or negative.
        ListItem item = new ListItem();
        // 左上角的提示文本
        String leftStr = SPAN_INDEX + emptySpaceBetweenIconAndText + ResourceManager.getString(R.string.drone_upgrade);
        // 右上角的文本或图片
        String rightStr = SPAN_INDEX;
        // 整个文本
        SpannableString sbLeftText = new SpannableString(leftStr);
        // 显示标题图片
        VerticalImageSpan spannableTitle = new VerticalImageSpan(context, R.mipmap.icon_ghost_upgrate_setting, 1);
        sbLeftText.setSpan(spannableTitle, 0, SPAN_INDEX.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        String firmwareVersion = "";
        if (GhostBaseActivity.copterClient != null && GhostBaseActivity.copterClient.isCopterConnected()) {

            SpannableString sbRightText;
            if (VersionUpdateActivity.isDroneNeedUpgrade == VersionUpdateActivity.VersionCheckStatus.haveUpdate) {
                // The right text is only the placeholder, so the dot image replaces it completely
                // and no version text is shown alongside.
                sbRightText = new SpannableString(rightStr);
                VerticalImageSpan spannableRedPoint = new VerticalImageSpan(context, R.mipmap.img_dot, 1);
                sbRightText.setSpan(spannableRedPoint, 0, SPAN_INDEX.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                if (GhostBaseActivity.copterClient.getCachedCopterParam(CopterParams.FIRMWARE_VERSION) == null) {
                    sbRightText = new SpannableString(ResourceManager.getString(R.string.checking));
                } else {
                    float firmwareVersionFloat = (float) GhostBaseActivity.copterClient.getCachedCopterParam(CopterParams.FIRMWARE_VERSION);
                    if (firmwareVersionFloat >= 0) {
                        firmwareVersion = CopterUtil.newInstance().getFirmwareVersion(firmwareVersionFloat);
                        sbRightText = new SpannableString(firmwareVersion);
                    } else {
                        sbRightText = new SpannableString(ResourceManager.getString(R.string.checking));
                    }
                }
            }
            sbLeftText = new SpannableString(leftStr);
            sbLeftText.setSpan(spannableTitle, 0, SPAN_INDEX.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setLeftText(sbLeftText).setRightText(sbRightText);
            item.setShowRightArrow(true);
        } else {
            return getUnconnectedDroneFirmwareUpgradeItem();
        }

        return item;
    }


    /**
     * Needs a client, a connected copter and a read gimbal version, or it returns the unconnected
     * row. The right side shows a red dot only when the gimbal status is haveUpdate, and otherwise
     * shows the raw gimbal version string.
     */
    public ListItem getGimbalFirmwareItem() {
        ListItem item = new ListItem();
        String rightStr;
        String leftStr = SPAN_INDEX + emptySpaceBetweenIconAndText + ResourceManager.getString(R.string.gimbal_upgrade);
        SpannableString sbLeftText = new SpannableString(leftStr);

        SpannableString sbRightText = new SpannableString("");
        VerticalImageSpan spannableTitle = new VerticalImageSpan(context, R.mipmap.icon_yuntai_upgrate_setting2, 1);
        sbLeftText.setSpan(spannableTitle, 0, SPAN_INDEX.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (GhostBaseActivity.copterClient != null && GhostBaseActivity.copterClient.isCopterConnected() && GhostBaseActivity.copterClient.getGimbalVersion() != null) {
            rightStr = SPAN_INDEX;
            if (VersionUpdateActivity.isGimbalNeedUpgrade == VersionUpdateActivity.VersionCheckStatus.haveUpdate) {
                sbRightText = new SpannableString(rightStr);
                VerticalImageSpan spannableRedPoint = new VerticalImageSpan(context, R.mipmap.img_dot, 1);
                sbRightText.setSpan(spannableRedPoint, 0, SPAN_INDEX.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                sbRightText = new SpannableString(GhostBaseActivity.copterClient.getGimbalVersion());
            }
            sbLeftText = new SpannableString(leftStr);
            sbLeftText.setSpan(spannableTitle, 0, SPAN_INDEX.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setLeftText(sbLeftText).setRightText(sbRightText);
            item.setShowRightArrow(true);
        } else {
            return getUnconnectedGimbalFirmwareUpgradeItem();
        }
        return item;
    }

    /**
     * Gives the drone row a checking label. It stays that way until something rebuilds it, usually
     * a queued REFLUSH.
     */
    public ListItem getCheckingDroneFirmwareItem(){
        ListItem item = new ListItem();
        String leftStr = SPAN_INDEX + emptySpaceBetweenIconAndText + ResourceManager.getString(R.string.drone_upgrade);

        VerticalImageSpan spannableTitle = new VerticalImageSpan(context, R.mipmap.icon_ghost_upgrate_setting, 1);
        SpannableString sbLeftText = new SpannableString(leftStr);
        sbLeftText.setSpan(spannableTitle, 0, SPAN_INDEX.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setLeftText(sbLeftText).setRightText(ResourceManager.getString(R.string.checking));
        item.setShowRightArrow(true);
        return item;
    }
    /**
     * Replaces the row by stored index and redraws at once without waiting for the REFLUSH delay.
     */
    public void setCheckingDroneFirmwareItem(){
        getFunctionList().set(droneFirmwareItemID, getCheckingDroneFirmwareItem());
        notifyChangeByHandler();
    }


    public ListItem getCheckingGimbalFirmwareItem(){
        ListItem item = new ListItem();
        String leftStr = SPAN_INDEX + emptySpaceBetweenIconAndText + ResourceManager.getString(R.string.gimbal_upgrade);

        VerticalImageSpan spannableTitle = new VerticalImageSpan(context, R.mipmap.icon_yuntai_upgrate_setting2, 1);
        SpannableString sbLeftText = new SpannableString(leftStr);
        sbLeftText.setSpan(spannableTitle, 0, SPAN_INDEX.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setLeftText(sbLeftText).setRightText(ResourceManager.getString(R.string.checking));
        item.setShowRightArrow(true);
        return item;
    }
    /**
     * Same pattern for the gimbal row.
     */
    public void setCheckingGimbalFirmwareItem(){
        getFunctionList().set(gimbalItemID, getCheckingGimbalFirmwareItem());
        notifyChangeByHandler();
    }


    public ListItem getCheckingBallCameraFirmwareItem(){
        ListItem item = new ListItem();
        String leftStr = SPAN_INDEX + emptySpaceBetweenIconAndText + ResourceManager.getString(R.string.camera_upgrade);

        VerticalImageSpan spannableTitle = new VerticalImageSpan(context, R.mipmap.icon_photo_upgrate_setting, 1);
        SpannableString sbLeftText = new SpannableString(leftStr);
        sbLeftText.setSpan(spannableTitle, 0, SPAN_INDEX.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setLeftText(sbLeftText).setRightText(ResourceManager.getString(R.string.checking));
        item.setShowRightArrow(true);
        return item;
    }
    /**
     * Same pattern for the ball-camera row. checkBallCameraCanBeUpdated starts with this.
     */
    public void setCheckingBallCameraFirmwareItem(){
        getFunctionList().set(ballcameraItemID, getCheckingBallCameraFirmwareItem());
        notifyChangeByHandler();
    }


    /**
     * 相机升级项 OR 没连接时 的 相机升级项
     */
    public ListItem getBallCameraFirmwareItem() {
        // The version value is cast to Float and formatted, so 1.5 becomes "1.5". A value of 0
        // formats as "0.0", is cleared below, and leads to the unconnected row.
        String camVerCode;
        String camVersion = "";
        if (GhostBaseActivity.copterClient != null && BaseActivity.copterClient.getBallcamParam(BallCamParam.BallcamVersion) != null) {
            camVerCode = String.valueOf(((Float) GhostBaseActivity.copterClient.getBallcamParam(BallCamParam.BallcamVersion).getValue()).floatValue());
        } else {
            camVerCode = camVersion;
        }

        if (StringUtil.equals("0.0", camVerCode)) {
            camVerCode = "";
        }

        ListItem item = new ListItem();
        String rightStr;
        // 左上角的提示文本
        String leftStr = SPAN_INDEX + emptySpaceBetweenIconAndText + ResourceManager.getString(R.string.camera_upgrade);
        // 整个文本
        SpannableString sbLeftText = new SpannableString(leftStr);
        // 右上角的文本或图片
        rightStr = SPAN_INDEX;
        SpannableString sbRightText = new SpannableString("");
        // 显示标题图片
        VerticalImageSpan spannableTitle = new VerticalImageSpan(context, R.mipmap.icon_photo_upgrate_setting, 1);
        sbLeftText.setSpan(spannableTitle, 0, SPAN_INDEX.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Any blank version, missing client, disconnected copter or missing version parameter
        // gives the unconnected row.
        if (camVerCode == null || StringUtil.equals(camVerCode, "") || GhostBaseActivity.copterClient == null
                || !GhostBaseActivity.copterClient.isCopterConnected() || BaseActivity.copterClient.getBallcamParam(BallCamParam.BallcamVersion) == null) {
            return getUnconnectedCameraFirmwareUpgradeItem();
        } else {
            // The reverse of the drone and gimbal rules: the version text is shown only for
            // noneUpdate or reserve. Every other status, including haveUpdate, shows the red dot.
            if (VersionUpdateActivity.isCameraNeedUpgrade == VersionUpdateActivity.VersionCheckStatus.noneUpdate
                    || VersionUpdateActivity.isCameraNeedUpgrade == VersionUpdateActivity.VersionCheckStatus.reserve) {
                sbRightText = new SpannableString(camVerCode);
            } else {
                sbRightText = new SpannableString(rightStr);
                VerticalImageSpan spannableRedPoint = new VerticalImageSpan(context, R.mipmap.img_dot, 1);
                sbRightText.setSpan(spannableRedPoint, 0, SPAN_INDEX.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            sbLeftText = new SpannableString(leftStr);
            sbLeftText.setSpan(spannableTitle, 0, SPAN_INDEX.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setLeftText(sbLeftText).setRightText(sbRightText);
            item.setShowRightArrow(true);
        }

        return item;
    }

    /**
     * 重新刷新所有项目
     */
    public void refreshState() {

        // Called by the REFLUSH handler, which redraws afterwards; this method does not notify
        // anything itself. Both the cached BL_NUM and the HomeActivity client's isCopterConnected
        // must hold, or all three rows become unconnected.
        boolean isCopterConnected = GhostBaseActivity.copterClient != null && GhostBaseActivity.copterClient.getCachedCopterParam(CopterParams.BL_NUM) != null;
        if (!isCopterConnected || !((HomeActivity)context).copterClient.isCopterConnected()) {
            getFunctionList().set(droneFirmwareItemID, getUnconnectedDroneFirmwareUpgradeItem());
            getFunctionList().set(gimbalItemID, getUnconnectedGimbalFirmwareUpgradeItem());
            getFunctionList().set(ballcameraItemID, getUnconnectedCameraFirmwareUpgradeItem());

        } else {

            // The drone row is replaced only when a non-negative firmware version is cached.
            // Otherwise it keeps its current content, such as the checking text or a version set
            // by the firmware listener.
            if (GhostBaseActivity.copterClient.getCachedCopterParam(CopterParams.FIRMWARE_VERSION) != null && GhostBaseActivity.copterClient.getCachedCopterParam(CopterParams.FIRMWARE_VERSION) >= 0) {
                getFunctionList().set(droneFirmwareItemID, getDroneFirmwareUpgradeItem());
            }
            getFunctionList().set(gimbalItemID, getGimbalFirmwareItem());
            getFunctionList().set(ballcameraItemID, getBallCameraFirmwareItem());
        }

    }

    /**
     * 重新刷新所有项目
     */
    public void reflushState() {

        // Rebuilds the rows exactly as refreshState does, then posts NOTIFY_CHANGE immediately
        // instead of waiting for the REFLUSH delay.
        boolean isCopterConnected = GhostBaseActivity.copterClient != null && GhostBaseActivity.copterClient.getCachedCopterParam(CopterParams.BL_NUM) != null;
        if (!isCopterConnected || !((HomeActivity)context).copterClient.isCopterConnected()) {
            getFunctionList().set(droneFirmwareItemID, getUnconnectedDroneFirmwareUpgradeItem());
            getFunctionList().set(gimbalItemID, getUnconnectedGimbalFirmwareUpgradeItem());
            getFunctionList().set(ballcameraItemID, getUnconnectedCameraFirmwareUpgradeItem());

        } else {

            if (GhostBaseActivity.copterClient.getCachedCopterParam(CopterParams.FIRMWARE_VERSION) != null && GhostBaseActivity.copterClient.getCachedCopterParam(CopterParams.FIRMWARE_VERSION) >= 0) {
                getFunctionList().set(droneFirmwareItemID, getDroneFirmwareUpgradeItem());
            }
            getFunctionList().set(gimbalItemID, getGimbalFirmwareItem());

            getFunctionList().set(ballcameraItemID, getBallCameraFirmwareItem());
        }

        notifyChangeByHandler();
    }

    /**
     * 检查云台升级项
     *
     * @param isOnClickEvent true表示是用户点的击固件升级项目，false表示检查它
     */
    public void checkGimbalVersion(final boolean isOnClickEvent, final boolean isShowChekingSign) {
        // Dereferences copterClient without a null check. If no gimbal version has been read yet,
        // nothing happens: no row change, no toast and no request.
        String gimbalver = GhostBaseActivity.copterClient.getGimbalVersion();
        if (gimbalver != null) {
            getFunctionList().set(gimbalItemID, getGimbalFirmwareItem());
            notifyChangeByHandler();

            // The real row is set and notified, and then, if requested, replaced by "checking". The
            // gimbal row stays in that state until a callback below calls refreshListView, which
            // rebuilds it 800 ms later.
            if (isShowChekingSign) {
                setCheckingGimbalFirmwareItem();
            }

            VersionUpdateActivity.checkGimbalVersion(GhostBaseActivity.copterClient.getGimbalVersion(), new HttpCallback() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(String t) {
                    // A null reply only queues a refresh.
                    if (t == null) {
                        refreshListView();
                        return;
                    }
                    // "1" sets the status to noneUpdate and, for a click, shows the latest-version
                    // toast. "-1" and "-6" show their error toasts whether or not the check came
                    // from a click. All three end with a refresh.
                    if (t.equals("1") || t.equals("-1") || t.equals("-6")) {
                        // already the newest, or an error code
                        if (StringUtil.equals(t, "1")) {
                            VersionUpdateActivity.isGimbalNeedUpgrade = VersionUpdateActivity.VersionCheckStatus.noneUpdate;
                            if (isOnClickEvent) {
                                ToastUtil.showMidToast(context, ResourceManager.getString(R.string.almost_lastest_version));
                            }
                            notifyChangeByHandler();
                        } else if (StringUtil.equals(t, "-1")) {
                            ToastUtil.showMidToast(context, "err2");
                        } else if (StringUtil.equals(t, "-6")) {
                            ToastUtil.showMidToast(context, "err3");
                        }
                        refreshListView();
                        return;
                    }
                    // do when it isn't the newst
                    VersionUpdateActivity.setGimbalFirmwareNeedToUpgrade();
                    // For any other reply, the status is flagged before parsing, so a reply that
                    // fails to parse still leaves the status set by that call. A parsed reply
                    // opens FirmwareActivity only for a click.
                    try {
                        OTAVersionInfo verInfo = GsonUtil.getGson().fromJson(t, OTAVersionInfo.class);
                        // A null parse result schedules a refresh and returns.
                        if (verInfo == null) {
                            ToastUtil.showMidToast(context, "err1");
                            refreshListView();
                            return;
                        }
                        notifyChangeByHandler();

                        if (isOnClickEvent) {
                            Intent intent = new Intent(context.getApplicationContext(), FirmwareActivity.class);
                            intent.putExtra("updateInfo", verInfo);
                            context.startActivity(intent);
                        }
                    } catch (Throwable e) {
                        // Any exception from parsing or starting the activity is printed, and
                        // control falls through to the refresh below.
                        e.printStackTrace();
                    }
                    refreshListView();
                }

                @Override
                public void onFailure(HttpException exception, String strMsg) {
                    if (isOnClickEvent) {
                        ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.network_bad_please_retry));
                    }
                    refreshListView();
                }
            });
        }
    }

    /**
     * 重新检查云台升级项
     *
     * @param isOnClickEvent true表示是用户点的击固件升级项目，false表示检查它
     */
    public void reCheckGimbalVersion(final boolean isOnClickEvent, final boolean isShowCheckingSign) {
        // The checking label is set before the null test. With no gimbal version, the else branch
        // rebuilds the row, which then comes out as the unconnected row.
        if(isShowCheckingSign){
            setCheckingGimbalFirmwareItem();
        }


        String gimbalver = GhostBaseActivity.copterClient.getGimbalVersion();

        if (gimbalver != null) {

            VersionUpdateActivity.checkGimbalVersion(GhostBaseActivity.copterClient.getGimbalVersion(), new HttpCallback() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(String t) {

                    // Unlike checkGimbalVersion, this path shows no toasts and opens no page; "-1"
                    // and "-6" lead only to a refresh.
                    if (t.equals("1") || t.equals("-1") || t.equals("-6")) {
                        // already the newest, or an error code
                        if (t.equals("1")) {
                            VersionUpdateActivity.isGimbalNeedUpgrade = VersionUpdateActivity.VersionCheckStatus.noneUpdate;
                            notifyChangeByHandler();
                        } else if (t.equals("-1")) {
                        } else if (t.equals("-6")) {
                        }
                        refreshListView();
                        return;
                    }
                    // do when it isn't the newst
                    PreferenceUtil.putBoolean("is_gimbal_firmware_update", true);
                    // A reply other than the three codes writes the gimbal-update preference
                    // instead of changing the VersionUpdateActivity status. A null parse result
                    // returns before the refresh below.
                    try {
                        OTAVersionInfo verInfo = GsonUtil.getGson().fromJson(t, OTAVersionInfo.class);
                        if (verInfo == null) {
                            return;
                        }
                        notifyChangeByHandler();

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    refreshListView();
                }

                @Override
                public void onFailure(HttpException exception, String strMsg) {
                    refreshListView();
                }
            });
        } else {
            getFunctionList().set(gimbalItemID, getGimbalFirmwareItem());
            refreshListView();
        }
    }

    /**
     * 检查相机可不可以更新，若可以就更新，不可以就告诉用户不可以
     *
     * @param version 相机版本号
     * @param isOnClickEvent true表示是用户点的击相机升级项目，false表示检查它
     */
    public void checkBallCameraCanBeUpdated(final boolean isOnClickEvent, float version) {

        // The checking label goes up first. Each early exit below queues a refresh that replaces
        // it about 800 ms later. The checks run in this order: copter link, gimbal version (not
        // null and not "0"), camera version (present and non-zero), internet not via camera Wi-Fi,
        // and client link.
        setCheckingBallCameraFirmwareItem();

        if (!(BaseActivity.copterClient != null && BaseActivity.copterClient.isCopterConnected())) {
            refreshListView();
            return;
        }

        if (BaseActivity.copterClient.getGimbalVersion() == null || StringUtil.equals("0", BaseActivity.copterClient.getGimbalVersion())) {
            refreshListView();
            return;
        }

        // A missing or zero camera version also starts an asynchronous re-read. When that read
        // finishes, it queues another refresh.
        if (BaseActivity.copterClient.getBallcamParam(BallCamParam.BallcamVersion) == null || version == 0) {
            refreshListView();

            reGetBallCameraVersion();
            return;
        }

        // The check needs an active network that is not the camera's Wi-Fi. Otherwise a network
        // toast is shown.
        if (!isNetworkConnected(ResourceManager.getContext()) || CameraUtil.isCameraWifi().isCameraWifi ) {
            // 请断开相机连接
            refreshListView();
            ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.network_unconnect));
            return;
        }

        // Only this path reaches the server, and it passes true so that a newer version opens the
        // upgrade page.
        if (BaseActivity.copterClient.isConnected()) {
            if (isNetworkConnected(ResourceManager.getContext()) && !CameraUtil.isCameraWifi().isCameraWifi ) {
                reCheckCameraVersion(true);
            }
        } else {
            refreshListView();

            ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.gbox_disconnect));
        }

    }

    /**
     * Both outcomes queue a refresh, which rebuilds the camera row from whatever version the read
     * stored. The success branch only logs the value, and it catches a missing or non-Float
     * parameter.
     */
    private void reGetBallCameraVersion() {
        getFunctionList().set(ballcameraItemID, getCheckingBallCameraFirmwareItem());
        notifyChangeByHandler();

        BaseActivity.copterClient.getBallCamVersionAsync(new OnWriteListener() {
            @Override
            public void onProgress(long arg0, long arg1) {

            }

            @Override
            public void onSuccess() {
                try {
                    String version = String.valueOf(((Float) BaseActivity.copterClient.getBallcamParam(BallCamParam.BallcamVersion).getValue()).floatValue());
                    Log.d(TAG, "onSuccess: New BallcameraVersion is " + version);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                handlerRefresh();

            }

            @Override
            public void onFailure() {
                handlerRefresh();
            }
        });
    }

    /**
     * Redraws the row from the current state before asking the server. A stored version of 0
     * formats as "0.0", and the method stops there with only a refresh.
     */
    public void reCheckCameraVersion(final boolean isEnterUpgradePage) {
        getFunctionList().set(ballcameraItemID, getBallCameraFirmwareItem());

        notifyChangeByHandler();

        String version = "";

        try {
            version = String.valueOf(((Float) BaseActivity.copterClient.getBallcamParam(BallCamParam.BallcamVersion).getValue()).floatValue());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.d(TAG, "reCheckCameraVersion: version = " + version);

        if (StringUtil.equals(version, "0.0")) {
            refreshListView();
            return;
        }
        VersionUpdateActivity.checkBallCameraVersion(version, new OnCheckBallCameraVersion() {
            @Override
            public void onSuccess(CameraVersionBean cv) {
                // The server reported a newer version. The bean is kept for later use, and the
                // status is flagged before the optional jump to CameraUpgradeActivity.
                theLastestCameraVersionBean = cv;
                VersionUpdateActivity.setCameraFirmwareNeedToUpgrade();
                notifyChangeByHandler();
                // 从服务器取回的版本高于本地版本，进入升级页面
                if (isEnterUpgradePage) {
                    Intent intent = new Intent(ResourceManager.getContext(), CameraUpgradeActivity.class);
                    intent.putExtra("cameraVersionBean", cv);
                    context.startActivity(intent);
                }

                refreshListView();
            }

            @Override
            public void onNoneUpdate() {
                // noneUpdate makes getBallCameraFirmwareItem show the version text on the next
                // rebuild.
                VersionUpdateActivity.isCameraNeedUpgrade = VersionUpdateActivity.VersionCheckStatus.noneUpdate;
                notifyChangeByHandler();
                if (isEnterUpgradePage) {
                    ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.almost_lastest_version));
                }

                refreshListView();
            }

            @Override
            public void onFailure(String cause) {
                // A failure whose cause equals checkFrequentlySign stays silent even for a click.
                // Every outcome ends with a refresh.
                if (isEnterUpgradePage && !StringUtil.equals(cause, VersionUpdateActivity.checkFrequentlySign)) {
                    ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.network_bad_please_retry));
                }
                refreshListView();
            }
        });
    }

    /**
     * Whether the device is connected to the network
     *
     * @param context the context of it
     * @return is connected to network
     */
    public boolean isNetworkConnected(Context context) {
        // Returns true only when an active network exists, reports isConnected and is in the
        // CONNECTED state. Any exception gives false.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) ResourceManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Scans from the last index down to 1 and returns the first index whose label text,
     * placeholder included, contains the name. If nothing matches, it returns size - 2; with the
     * 18 rows from setList, that is 16.
     */
    public int getItemID(String musName) {
        int id = 0;

        for (int i = getFunctionList().size() - 1; i > 0; i--) {
            String temp = getFunctionList().get(i).getLeftText().toString();
            if (temp.contains(musName)) {
                id = i;
                return id;
            }
        }
        return getFunctionList().size() - 2;
    }

    /**
     * Requires setListener to have run, since it uses the handler and the stored listener. It
     * drops only pending REFLUSH messages.
     */
    public void Destroy() {
        GhostBaseActivity.copterClient.removeCopterConnectionListener(copterConnectListener);
        if (handler.hasMessages(REFLUSH)) {
            handler.removeMessages(REFLUSH);
        }
        Log.d(TAG, "Destroy: ");
    }

    /**
     * Posts at once, with no delay or coalescing, so each call produces its own redraw on the
     * handler's thread.
     */
    private void notifyChangeByHandler() {
        Message message = new Message();
        message.what = NOTIFY_CHANGE;
        handler.sendMessage(message);
    }

    /**
     * Writes the keys that the SHOW_TIP_DIALOG case reads back.
     */
    private void showTipDialogByHandler(String title, String content, boolean isShowCancelBtn) {
        Message message = new Message();
        message.what = SHOW_TIP_DIALOG;
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("content", content);
        bundle.putBoolean("isShowCancelBtn", isShowCancelBtn);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * 刷新适配器里的item。通过Hander间接地调用refreshState来刷新自己（的listview）。 在希望做一些改变之后，希望刷新view的时候调用。
     */
    private void refreshListView() {
        // Gets the same coalesced 800 ms rebuild as a direct handlerRefresh call.
        handlerRefresh();
    }
}
