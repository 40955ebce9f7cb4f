/*
 * Checks whether the app, the copter firmware, the gimbal firmware and the ball camera firmware
 * have newer versions. It records each outcome in shared static flags and event-bus messages and,
 * as an activity, shows the app-update window and downloads the new package into a progress
 * notification. The app and camera checks post to a server, while the copter and gimbal checks
 * compare against version JSON bundled as string resources. Static check methods report through
 * callbacks, and the firmware paths may pop a dialog that opens the firmware page or the guide
 * page. checkAppVersion starts this activity with a VersionInfo extra; the window's confirm button
 * calls downFile, whose listener drives the notification through updateProgressBar,
 * setDownloadStatus and down.
 */
package com.app.ehang.copter.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.FlyFragment;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.UpdateFirmwareGuideActivity;
import com.app.ehang.copter.activitys.NewHome.update.FirmwareActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.CameraVersionBean;
import com.app.ehang.copter.bean.OTAVersionInfo;
import com.app.ehang.copter.bean.VersionInfo;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.dialog.MyProgressDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.listener.OnCheckBallCameraVersion;
import com.app.ehang.copter.utils.AuthCodeUtil;
import com.app.ehang.copter.utils.CommonUtils;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.app.ehang.copter.utils.file.ConfigFile;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.app.ehang.copter.utils.http.Netroid;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.elralio.gcs_amap.comms.CopterClient;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;

/**
 * 版本更新
 */
public class VersionUpdateActivity extends BaseActivity {
    /**
     * Threshold compared with the copter SDK version (or with the stored firmware value in
     * checkVersion). For a forced upgrade at or above it, the dialog uses the alternative message
     * and opens FirmwareActivity; below it, the dialog keeps the default message and opens
     * UpdateFirmwareGuideActivity.
     */
    public final static int firmwareVersion = 12544;
    /**
     * Last camera update info parsed by checkBallCameraVersion; it stays null until a check
     * returns one.
     */
    public static CameraVersionBean cameraVersionBean = null;
    public static boolean isCameraFirmwareDownloadDone = false;
    public static String TAG = "VersionUpdateActivity";
    /**
     * Per-device check results shared across the app. reserve is the state before any result and
     * after resetVersionCheckStatus; a "no update" answer or the set*NeedToUpgrade methods move
     * them on.
     */
    public static VersionCheckStatus isDroneNeedUpgrade = VersionCheckStatus.reserve;
    public static VersionCheckStatus isGimbalNeedUpgrade = VersionCheckStatus.reserve;
    public static VersionCheckStatus isCameraNeedUpgrade = VersionCheckStatus.reserve;
    /**
     * Becomes true when any of the drone, gimbal or camera checks reports an update; only
     * setDroneFirmwareNeedToUpgrade(false) sets it back to false.
     */
    public static boolean isHaveUpgrade = false;
    /**
     * Single shared waiting dialog for the version check; showing a new one dismisses the old one
     * first.
     */
    private static MyProgressDialog progressDialogCheckingVersion = null;//检查版本的等待界面
    /**
     * When true, the firmware checks skip their prompt dialog and open the firmware page directly,
     * but only if the caller asked for it.
     */
    public static boolean isNoAsk = false;
    /**
     * Latest firmware VersionInfo found by checkSdkVersion or checkVersion.
     */
    public static VersionInfo versionInfo = null;
    /**
     * Time in milliseconds of the last accepted camera check, used to drop calls that come less
     * than 500 ms apart.
     */
    public static long lastCheck = 0;
    /**
     * Message passed to the camera callback's onFailure when a check is dropped for coming too
     * soon, so callers can tell it apart from a network error message.
     */
    public static String checkFrequentlySign = "checkFrequentlySign";
    /**
     * Target path of the downloaded app package; down() hands the same file to the installer.
     */
    private File apkFile = new File(ConfigFile.CONFIG_SD_PATH, PropertiesUtils.APK_NAME.value());
    /**
     * Time of the last notification progress redraw, used to limit redraws to one per 300 ms.
     */
    private long lastRefreshTime = 0;
    /**
     * Full download address, built from a region-dependent base plus the path in the version info
     * just before downFile runs.
     */
    private String apkUrl;
    /**
     * manager and notif are created by showDownloadInNoticeBar; every notification method here
     * returns early while either of them is null.
     */
    private NotificationManager manager;
    private Notification notif;
    /**
     * Total size from the latest progress report, reused by down() to draw the bar as full.
     */
    private long fileSize = 0;

    /**
     * The window is shown only when the update extra is present and the copter is neither armed
     * nor flying. Every other path finishes the activity at once, so no empty screen is left
     * behind.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VersionInfo versionInfo = (VersionInfo) getIntent().getSerializableExtra("updateInfo");
        if (versionInfo == null) {
            finish();
            return;
        }
        if (!CopterClient.isArmed() && !GhostBaseActivity.isFlying) {
            try {
                showUpdateDialog(versionInfo);
            } catch (JSONException e) {
                e.printStackTrace();
                finish();
            }
        } else {
            finish();
        }

    }

    /**
     * Dismissing any showing dialog before the static reference is replaced keeps an earlier one
     * from staying on screen with nothing left to close it. An outside touch cannot cancel it, so
     * it stays until dismissProgressDialogCheckingVersion runs.
     */
    public static void showProgressDialogCheckingVersion(Context context, String info) {
        if (progressDialogCheckingVersion != null && progressDialogCheckingVersion.isShowing()) {
            progressDialogCheckingVersion.dismiss();
        }
        progressDialogCheckingVersion = new MyProgressDialog(context, info);
        progressDialogCheckingVersion.setCanceledOnTouchOutside(false);
        progressDialogCheckingVersion.show();
    }

    public static MyProgressDialog getProgressDialogCheckingVersion() {
        return progressDialogCheckingVersion;
    }

    /**
     * Does nothing when no dialog was created or it is already gone, so the check callbacks can
     * call it on both success and failure.
     */
    public static void dismissProgressDialogCheckingVersion() {
        if (progressDialogCheckingVersion != null && progressDialogCheckingVersion.isShowing()) {
            progressDialogCheckingVersion.dismiss();
        }
    }

    private void showUpdateDialog(VersionInfo versionInfo) throws JSONException {
        showUpdateWindow(VersionUpdateActivity.this, versionInfo);
    }

    /**
     * Sends the platform type "android" and the installed version code. If getVerCode returns
     * null, String.valueOf turns it into the text "null".
     */
    public static void checkAppVersion(Context context, boolean isShowDialog, boolean isShowLoading) {
        checkAppVersion(context, "android", String.valueOf(getVerCode(context)), isShowDialog, isShowLoading);
    }

    /**
     * Runs the copter check only when the configuration switch reads "true". Boolean.valueOf
     * ignores case and treats anything else, null included, as false, and in that case the
     * callback is never called.
     */
    public static void checkSdkVersion(Activity context, final float sdkVersion, final float blVersion, HttpCallback callbackFirmware, boolean isShowUpgradePage) {
        if (Boolean.valueOf(PropertiesUtils.SWITCH_IS_WANT_TO_UPDATE_COPTER_FIRMWARE.value())) {
            checkSdkVersion(context, sdkVersion, callbackFirmware, isShowUpgradePage);
        }
    }

    /**
     * The server answers "1" when the app is current and otherwise sends a VersionInfo JSON.
     * APP_HAVE_UPDATE is posted for any other answer even when isShowDialog is false.
     * APP_NONE_UPDATE and the update activity follow only when isShowDialog is true.
     */
    private static void checkAppVersion(Context context, String type, String appVer, boolean isShowDialog, boolean isShowLoading) {
        EhHttpUtils.post(PropertiesUtils.VERSION_UPDATE_PATH.value(), new HttpCallback() {
            @Override
            public void onStart() {
                super.onStart();
                if (isShowLoading) {
                    // The loading dialog is created in onStart, so it already exists when the
                    // success or failure handler dismisses it.
                    showProgressDialogCheckingVersion(context, ResourceManager.getString(R.string.checking_version_please_wait));
                }
            }

            @Override
            public void onSuccess(String info) {
                dismissProgressDialogCheckingVersion();
                if (info.equals("1")) {

                    if (isShowDialog) {
                        EventBus.getDefault().post(new MessageEvent(EventType.APP_NONE_UPDATE));
                    }
                } else {
                    EventBus.getDefault().post(new MessageEvent(EventType.APP_HAVE_UPDATE));
                    if (isShowDialog) {
                        try {
                            // A parse failure is caught and printed, so a malformed answer only
                            // means that no update window appears; APP_HAVE_UPDATE has already
                            // been posted by then.
                            VersionInfo versionInfo = GsonUtil.getGson().fromJson(info, VersionInfo.class);
                            Intent updateIntent = new Intent(context.getApplicationContext(), VersionUpdateActivity.class);
                            updateIntent.putExtra("updateInfo", versionInfo);
                            context.startActivity(updateIntent);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                dismissProgressDialogCheckingVersion();
                // The network toast appears only when isShowDialog is true; otherwise the only
                // visible effect of a failure is that the loading dialog closes.
                if (isShowDialog) {
                    ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.network_bad_please_retry));
                }
            }
        }, type, appVer, VoiceUtil.getInstance().getChineseCode());
    }

    /**
     * Compares the version code in the bundled copter-firmware JSON with the reported sdkVersion,
     * without any network request. Callback calls go through getHandler().post and run in posting
     * order: onStart first, then onSuccess with "0" for no update or "1" for an update. The dialog
     * work below runs directly on the calling thread.
     */
    public static void checkSdkVersion(Activity context, final float sdkVersion, HttpCallback callbackFirmware, boolean isShowUpgradePage) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                callbackFirmware.onStart();
            }
        });
        String result = ResourceManager.getString(R.string.copter_firmware_json);//获取四轴版本信息的json字符串

        VersionInfo newVersionInfo = GsonUtil.getGson().fromJson(result, VersionInfo.class);
        newVersionInfo.content = ResourceManager.getString(R.string.copter_firmware_update_desc);
        // Because the test is a negated >, an equal version counts as current. Example: bundled
        // code 12600 with sdkVersion 12600 gives no update, and with sdkVersion 12500 gives an
        // update.
        if (!(newVersionInfo.code > sdkVersion)) {//当四轴的版本号大于等于当前最新版本号时，不需要更新
            isDroneNeedUpgrade = VersionCheckStatus.noneUpdate;
            EventBus.getDefault().post(new MessageEvent(EventType.FIRMWARE_NONE_UPDATE));
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    callbackFirmware.onSuccess("0");//返回0代表无需更新
                }
            });
            // This preference flag is written only on the no-update path here.
            PreferenceUtil.putBoolean("is_copter_firmware_update", true);
        } else {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Called inside the posted runnable, so isDroneNeedUpgrade changes and
                    // HAVE_NEW_UPGRADE is posted just before the callback receives "1", not at the
                    // moment of the comparison.
                    setDroneFirmwareNeedToUpgrade(true);
                    callbackFirmware.onSuccess("1");//当四轴的版本号更新时，返回1代表需要更新
                }
            });
            try {
                // Stored in the static field before any dialog is built, so it holds the new info
                // whether or not a prompt is shown.
                versionInfo = newVersionInfo;
                // The dialog attaches to currentActivity, not to the context argument, while the
                // buttons start their activities from context.
                GlobalDialog globalDialog = new GlobalDialog(currentActivity);

                if (!isNoAsk) {
                    if (newVersionInfo.forced == 1) {
                        //强制升级
                        String title = ResourceManager.getString(R.string.drone_firmware_is_too_old_please_upgrade_your_firmware_using_PC_before_flying_text);
                        String confirmBtnText = ResourceManager.getString(R.string.go_to_upgrade);
                        // Both branches use the same button text; only the message changes.
                        // Example: sdkVersion 12600 is at least 12544, so the dialog takes the
                        // alternative message and confirm opens FirmwareActivity. With 12000 the
                        // default message stays and confirm opens UpdateFirmwareGuideActivity.
                        if (sdkVersion >= firmwareVersion) {
                            title = ResourceManager.getString(R.string.drone_firmware_is_too_old_please_upgrade_before_flying_text);
                            confirmBtnText = ResourceManager.getString(R.string.go_to_upgrade);
                        }

                        globalDialog.setTitle(R.string.dialog_Prompt);
                        globalDialog.setMessage(title);
                        globalDialog.setConfirmBtnText(confirmBtnText);
                        globalDialog.setShowCancelBtn(true);
                        globalDialog.setCancelBtnText(ResourceManager.getString(R.string.dialog_cancel));
                        globalDialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
                            @Override
                            public void OnClick(View view) {
                                if (sdkVersion >= firmwareVersion) {

                                    Intent updateIntent = new Intent(context.getApplicationContext(), FirmwareActivity.class);
                                    updateIntent.putExtra("updateInfo", newVersionInfo);
                                    context.startActivity(updateIntent);
                                } else {
                                    context.startActivity(new Intent(context, UpdateFirmwareGuideActivity.class));
                                }
                            }
                        });
                    } else {
                        //非强制升级
                        globalDialog.setMessage(ResourceManager.getString(R.string.discover_new_firmware));
                        globalDialog.setShowCancelBtn(true);
                        globalDialog.setCancelBtnText(ResourceManager.getString(R.string.upgrade_later));
                        globalDialog.setConfirmBtnText(ResourceManager.getString(R.string.go_to_upgrade));
                        globalDialog.setTitleGone();
                        globalDialog.setOnCancelClick(new GlobalDialog.OnCancelClick() {
                            @Override
                            public void OnClick(View view) {
                                // Cancel only sets the clicked view to GONE; no dismiss call is
                                // made here.
                                view.setVisibility(View.GONE);
                            }
                        });
                        globalDialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
                            @Override
                            public void OnClick(View view) {
                                Intent updateIntent = new Intent(context.getApplicationContext(), FirmwareActivity.class);
                                updateIntent.putExtra("updateInfo", newVersionInfo);
                                context.startActivity(updateIntent);
                            }
                        });
                    }
                    globalDialog.show();

                } else if (isShowUpgradePage) {
                    Intent updateIntent = new Intent(context.getApplicationContext(), FirmwareActivity.class);
                    updateIntent.putExtra("updateInfo", newVersionInfo);
                    context.startActivity(updateIntent);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Server-based firmware check. The code that AuthCodeUtil builds from type, SDK version and
     * language code goes under the key read from resources, and the bootloader version is sent as
     * "bt". Every response and failure is forwarded to callbackFirmware before this method reads
     * it. A "1" answer posts FIRMWARE_NONE_UPDATE. Any other answer is parsed and prompted like
     * checkSdkVersion, except that the threshold test uses GhostBaseActivity.firmwareVersionValue
     * and the drone status flags are not touched.
     */
    private static void checkVersion(Context context, String type, String sdkVer, String bootloaderVer, HttpCallback callbackFirmware, boolean isShowUpgradePage) {
        RequestParams params = new RequestParams();
        String authCode = AuthCodeUtil.authCode(type, sdkVer, VoiceUtil.getInstance().getChineseCode());
        params.addBodyParameter(App.getInstance().getString(R.string.params_keys), authCode);
        params.addBodyParameter("bt", bootloaderVer);
        EhHttpUtils.post(PropertiesUtils.VERSION_UPDATE_PATH.value(), params, new HttpCallback() {
            @Override
            public void onStart() {
                super.onStart();
                callbackFirmware.onStart();
            }

            @Override
            public void onSuccess(String info) {
                callbackFirmware.onSuccess(info);
                if (!info.equals("1")) {
                    try {
                        VersionInfo versionInfo = GsonUtil.getGson().fromJson(info, VersionInfo.class);
                        // Gson returns null for an empty body, so this guard keeps an empty answer
                        // away from the dialog code.
                        if (versionInfo != null) {
                            VersionUpdateActivity.versionInfo = versionInfo;
                            GlobalDialog globalDialog = new GlobalDialog(currentActivity);
                            if (!isNoAsk) {
                                if (versionInfo.forced == 1) {
                                    //强制升级
                                    String title = ResourceManager.getString(R.string.drone_firmware_is_too_old_please_upgrade_your_firmware_using_PC_before_flying_text);
                                    String confirmBtnText = ResourceManager.getString(R.string.go_to_upgrade);
                                    if (GhostBaseActivity.firmwareVersionValue >= firmwareVersion) {
                                        title = ResourceManager.getString(R.string.drone_firmware_is_too_old_please_upgrade_before_flying_text);
                                        confirmBtnText = ResourceManager.getString(R.string.go_to_upgrade);
                                    }
                                    globalDialog.setMessage(title);
                                    globalDialog.setConfirmBtnText(confirmBtnText);
                                    globalDialog.setShowCancelBtn(true);
                                    globalDialog.setCancelBtnText(ResourceManager.getString(R.string.dialog_cancel));
                                    globalDialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
                                        @Override
                                        public void OnClick(View view) {
                                            if (GhostBaseActivity.firmwareVersionValue >= firmwareVersion) {
                                                Intent updateIntent = new Intent(context.getApplicationContext(), FirmwareActivity.class);
                                                updateIntent.putExtra("updateInfo", versionInfo);
                                                context.startActivity(updateIntent);
                                            } else {
                                                context.startActivity(new Intent(context, UpdateFirmwareGuideActivity.class));
                                            }

                                        }
                                    });
                                } else {
                                    //非强制升级
                                    globalDialog.setMessage(ResourceManager.getString(R.string.discover_new_firmware));
                                    globalDialog.setShowCancelBtn(true);
                                    globalDialog.setCancelBtnText(ResourceManager.getString(R.string.upgrade_later));
                                    globalDialog.setConfirmBtnText(ResourceManager.getString(R.string.go_to_upgrade));
                                    globalDialog.setTitleGone();
                                    globalDialog.setOnCancelClick(new GlobalDialog.OnCancelClick() {
                                        @Override
                                        public void OnClick(View view) {
                                            view.setVisibility(View.GONE);
                                        }
                                    });
                                    globalDialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
                                        @Override
                                        public void OnClick(View view) {
                                            Intent updateIntent = new Intent(context.getApplicationContext(), FirmwareActivity.class);
                                            updateIntent.putExtra("updateInfo", versionInfo);
                                            context.startActivity(updateIntent);
                                        }
                                    });
                                }
                                globalDialog.show();

                            } else if (isShowUpgradePage) {
                                Intent updateIntent = new Intent(context.getApplicationContext(), FirmwareActivity.class);
                                updateIntent.putExtra("updateInfo", versionInfo);
                                context.startActivity(updateIntent);
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                } else {
                    EventBus.getDefault().post(new MessageEvent(EventType.FIRMWARE_NONE_UPDATE));
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                callbackFirmware.onFailure(error, msg);
                LogUtils.d(msg);
            }
        });
    }


    /**
     * Works only when the gimbal-update switch reads "true"; with it off the callback is never
     * called. The bundled JSON is parsed, also stored in FlyFragment.newOTAVersionInfo, and
     * compared with the current OTA version. On an update, the callback gets the config info
     * re-serialized as JSON; otherwise it gets "1", the opposite meaning that "1" has in the
     * copter check.
     */
    public static void checkGimbalVersion(final String currentOTAVersion, final HttpCallback callbackOTA) {

        OTAVersionInfo newOTAVersionInfo;
        if (Boolean.valueOf(PropertiesUtils.SWITCH_IS_WANT_TO_UPDATE_GIMBAL_FIRMWARE.value())) {//如果需要更新云台固件
            String result = ResourceManager.getString(R.string.gimbal_firmware_json);//获取云台版本信息的json字符串
            // The pre-made instance is what remains if parsing throws, so the content assignment
            // below still has an object to write to.
            newOTAVersionInfo = new OTAVersionInfo();
            try {
                newOTAVersionInfo = GsonUtil.getGson().fromJson(result, OTAVersionInfo.class);
                FlyFragment.newOTAVersionInfo = newOTAVersionInfo;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // The bundled description string replaces whatever content the JSON carried.
            newOTAVersionInfo.content = ResourceManager.getString(R.string.gimbal_firmware_update_desc);

            boolean b = want2UpdateGimbalFirmware(newOTAVersionInfo, currentOTAVersion);
            if (b) {
                final String newOTAVersionInfoStr = GsonUtil.getGson().toJson(newOTAVersionInfo);
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        setGimbalFirmwareNeedToUpgrade();
                        callbackOTA.onSuccess(newOTAVersionInfoStr);
                    }
                });

            } else {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        isGimbalNeedUpgrade = VersionCheckStatus.noneUpdate;
                        callbackOTA.onSuccess("1");//返回1代表无需更新
                    }
                });
            }
        }
    }

    /**
     * Uses the same comparison, but against the lowest gimbal version that the resource lists for
     * adjustment support. true means the current version sorts below it; a null or "0" current
     * version gives false.
     */
    public static boolean checkGimbalVersionWhetherNotSupportGimbalAdjustFunction(String currentOTAVersion) {
        OTAVersionInfo newOTAVersionInfo;
        String result = ResourceManager.getString(R.string.gimbal_firmware_json_in_the_lowest_version_to_support_gimbal_adjust);//获取云台版本信息的json字符串
        newOTAVersionInfo = new OTAVersionInfo();
        try {
            newOTAVersionInfo = GsonUtil.getGson().fromJson(result, OTAVersionInfo.class);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        newOTAVersionInfo.content = ResourceManager.getString(R.string.gimbal_firmware_update_desc);
        return want2UpdateGimbalFirmware(newOTAVersionInfo, currentOTAVersion);//当前版本低于支持云台校准的最低版本时返回true
    }

    /**
     * 配置的版本号按字符串排序高于当前版本号时 return true
     */
    private static boolean want2UpdateGimbalFirmware(OTAVersionInfo newOTAVersionInfo, String currentOTAVerion) {
        // A null or "0" current version never asks for an update. Otherwise both strings go
        // through Arrays.sort, which orders them with String.compareTo character by character, and
        // an update is wanted only when the config version does not come first. Example: config
        // "1.2.0" and current "1.1.9" sort to ["1.1.9","1.2.0"], so the result is true; equal
        // strings put the config first and give false.
        boolean b = false;
        if (null == currentOTAVerion) { //返回为空
            b = false;
        } else if (StringUtil.equals(currentOTAVerion, "0")) { //放回为0
            b = false;
        } else {
            String[] vers = new String[]{newOTAVersionInfo.version, currentOTAVerion};
            Arrays.sort(vers);
            if (StringUtil.equals(newOTAVersionInfo.version, vers[0])) {
                b = false;
            } else {
                b = true;
            }
        }
        return b;
    }

    /**
     * Accepts at most one camera check per 500 ms; a sooner call gets
     * onFailure(checkFrequentlySign) at once. lastCheck is updated before the "0.0" test, so a
     * "0.0" call still starts a new window, and it then returns without calling the callback at
     * all.
     */
    public static void checkBallCameraVersion(String currentBallcameraVersion, final OnCheckBallCameraVersion callback) {

        if (System.currentTimeMillis() - lastCheck < 500) {
            callback.onFailure(checkFrequentlySign);
            return;
        }
        lastCheck = System.currentTimeMillis();
        if (currentBallcameraVersion.equals("0.0")) {
            return;
        }
        // The version is sent scaled by 100 as float text, e.g. "1.25" becomes 125.0f and is sent
        // as "125.0". lang is "0" for Chinese and "1" for anything else.
        currentBallcameraVersion = String.valueOf(Float.valueOf(currentBallcameraVersion) * 100f);
        final String finalVersion = currentBallcameraVersion;
        final String lang = VoiceUtil.getInstance().isChinese() ? "0" : "1";
        Log.d(TAG, "checkBallCameraVersion() : checking currentBallcameraVersion = " + finalVersion);
        EhHttpUtils.post(PropertiesUtils.GET_BALLCAMERA_VERSION_URL.value(), new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "onSuccess: result = " + result);
                // "-6" is only logged and no callback method is called. "1" marks the camera as
                // current. Any other answer is parsed as CameraVersionBean, stored statically and
                // flagged as an upgrade before onSuccess.
                if (result.equals("-6")) {
                    Log.d(TAG, "checkBallCameraVersion() : checking error by wrong data. result = " + result);
                } else if (result.equals("1")) {
                    isCameraNeedUpgrade = VersionCheckStatus.noneUpdate;
                    callback.onNoneUpdate();
                } else {
                    try {
                        CameraVersionBean cameraVersionBean = GsonUtil.getGson().fromJson(result, CameraVersionBean.class);
                        VersionUpdateActivity.cameraVersionBean = cameraVersionBean;
                        setCameraFirmwareNeedToUpgrade();
                        callback.onSuccess(cameraVersionBean);
                    } catch (Exception e) {
                        Log.d(TAG, "checkBallCameraVersion() : analys error by wrong data. result = " + result);
                        LogUtils.e(e.getMessage());
                        callback.onFailure(e.getMessage());
                    }
                }

            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Log.d(TAG, "checkBallCameraVersion() : onFailure  var2 = " + msg);
                callback.onFailure(msg);
            }
        }, "camera", finalVersion, lang);
    }

    //获取app的版本号
    public static Integer getVerCode(Context context) {
        // Returns null when the package lookup fails; checkAppVersion then sends it as "null".
        Integer verCode = null;
        try {
            verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verCode;
    }

    //获取app的版本号名称
    public static String getVerName(Context context) {
        // Also null when the package lookup fails.
        String verName = null;
        try {
            verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    /**
     * The window text is a bracketed heading, a blank line, then the content. When the url
     * contains a fixed app-package marker, the title starts with "APP " and the confirm button
     * downloads the package. Otherwise the title starts with "Firmware " and the confirm button is
     * hidden. Neither back nor an outside touch can cancel the window, so its buttons are the only
     * exits.
     */
    private void showUpdateWindow(Activity context, final VersionInfo info) {
        StringBuilder strBui = new StringBuilder();
        strBui.append("[" + getString(R.string.update_content) + "]").append("\n\n");
        if (info.content != null) {
            strBui.append(info.content);
        }
        final AlertDialog ad = new AlertDialog.Builder(context).create();
        // show() comes before setContentView because an AlertDialog builds its own window content
        // when it is first shown; setting the layout afterwards replaces that content.
        ad.show();
        ad.setCanceledOnTouchOutside(false);
        ad.setCancelable(false);
        Window window = ad.getWindow();

        window.setContentView(R.layout.update_dialog);

        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
        EditText edContent = (EditText) window.findViewById(R.id.tvContent);
        TextView tvClose = (TextView) window.findViewById(R.id.tvClose);
        TextView tvEnter = (TextView) window.findViewById(R.id.tvEnter);
        tvTitle.setText((info.url.contains("ELRALIOPlay") ? "APP " : "Firmware ") + getString(R.string.latest_version_title_text));

        edContent.setCursorVisible(false);
        edContent.setFocusable(false);
        edContent.setFocusableInTouchMode(false);
        // Newlines become <br/> because Html.fromHtml treats plain newlines as whitespace. The web
        // address in the text is wrapped in a colored font tag.
        edContent.setText(Html.fromHtml(strBui.toString().replace("\n", "<br/>").replace("www.elralio.com", "<font color='#2a60b5'>www.elralio.com</font>")));
        if (!info.url.contains("ELRALIOPlay")) {
            tvEnter.setVisibility(View.GONE);
        } else {
            tvEnter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses and finishes before the download starts. The download listener
                    // still refers to this instance, so its notification fields stay reachable
                    // after finish.
                    ad.dismiss();
                    finish();
                    showDownloadInNoticeBar(context);
                    // The base address depends on the network region: the first base is used, then
                    // replaced by the English one when isCurrentNetworkChinese is false. The path
                    // from the version info is appended to it.
                    apkUrl = PropertiesUtils.APK_BASE_URL.value() + info.url;
                    if (!CommonUtils.isCurrentNetworkChinese()) {
                        apkUrl = PropertiesUtils.APK_BASE_URL_EN.value() + info.url;
                    }
                    downFile();
                }
            });
        }


        // A forced update relabels the close button, and pressing it then calls closeApplication
        // instead of just finishing this screen.
        if (info.forced == 1) {
            tvClose.setText(getString(R.string.closeApplication));
        }
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (info.forced == 1) {
                    ad.dismiss();
                    closeApplication();
                } else {
                    ad.dismiss();
                    finish();
                }
            }
        });


    }

    /**
     * Posts a notification with a custom progress layout under id 0. Later updates reuse the same
     * id and object, so they redraw this one entry rather than adding new ones.
     */
    private void showDownloadInNoticeBar(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 初始化Notification对象
        notif = new Notification();
        // 设置图标
        notif.icon = R.mipmap.copter_icon2;
        notif.tickerText = getString(R.string.upding_text);
        notif.contentView = new RemoteViews(context.getPackageName(), R.layout.notify_progress_bar);
        // 启动Notification
        manager.notify(0, notif);
    }

    /**
     * Downloads the package to apkFile. onPreExecute marks the notification as downloading,
     * progress redraws are throttled, onSuccess finishes and calls down() to offer the install,
     * and onError marks a failure and shows a toast.
     */
    private void downFile() {
        Netroid.addFileDownload(apkFile.getAbsolutePath(), apkUrl, new Listener<Void>() {
            @Override
            public void onSuccess(Void response) {
                finish();
                down();
            }

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                setDownloadStatus(DownloadStatus.downloading);
            }

            @Override
            public void onProgressChange(long fileSize, long downloadedSize) {
                super.onProgressChange(fileSize, downloadedSize);
                // The total size is stored on every report, even one skipped by the throttle, so
                // down() has the latest value.
                VersionUpdateActivity.this.fileSize = fileSize;
                // Example: reports at 0, 100 and 350 ms after the last redraw update the
                // notification at 0 and 350 ms only.
                if (System.currentTimeMillis() - lastRefreshTime >= 300) {
                    lastRefreshTime = System.currentTimeMillis();
                    updateProgressBar(downloadedSize, fileSize);
                }
            }

            @Override
            public void onError(NetroidError error) {
                setDownloadStatus(DownloadStatus.failure);
                finish();
                ToastUtil.showMidToast(getApplicationContext(), getResources().getString(R.string.downloadFailure));

            }
        });
    }

    /**
     * Returns early until the notification exists. The text shows both sizes in readable units.
     * The percentage multiplies before dividing so integer division keeps precision: 512000 of
     * 2048000 bytes gives 51200000 / 2048000 = 25. A fileSize of 0 or less shows 0 instead of
     * dividing by zero.
     */
    private void updateProgressBar(long downloadedSize, long fileSize) {
        if (manager == null || notif == null) {
            return;
        }

        String text = Formatter.formatFileSize(this, downloadedSize) + "/" + Formatter.formatFileSize(this, fileSize);
        notif.contentView.setTextViewText(R.id.tvProgress, text);
        notif.contentView.setProgressBar(R.id.content_view_progress, 100, fileSize > 0 ? (int) ((downloadedSize * 100) / fileSize) : 0, false);
        manager.notify(0, notif);
    }


    /**
     * Draws the bar as full, switches the text to success and attaches an install intent for the
     * package file, so tapping the notification opens the installer. The installer opens at once
     * only when bluetooth is not connected and the copter is not armed; otherwise it waits for the
     * tap.
     */
    public void down() {
        if (manager == null || notif == null) {
            return;
        }
        updateProgressBar(fileSize, fileSize);
        setDownloadStatus(DownloadStatus.success);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
        notif.contentIntent = pIntent;
        if (!GhostBaseActivity.isConnectBluetooth() && !CopterClient.isArmed()) {//未连接蓝牙且四轴未解锁时直接打开安装界面
            startActivity(intent);
        }
        manager.notify(0, notif);
    }

    /**
     * Starts from the downloading text and color c3; only failure changes the color, to c1.
     */
    private void setDownloadStatus(DownloadStatus status) {
        if (manager == null || notif == null) {
            return;
        }
        int textId = R.string.ElralioPlayIsDownloading;
        int textColorId = R.color.c3;
        switch (status) {
            case downloading: {
                textId = R.string.ElralioPlayIsDownloading;
                break;
            }
            case success: {
                textId = R.string.ElralioPlayDownloadSuccess;
                break;
            }
            case failure: {
                textColorId = R.color.c1;
                textId = R.string.ElralioPlayDownloadFailure;
                break;
            }
        }
        notif.contentView.setTextViewText(R.id.tvContent, getString(textId));
        notif.contentView.setTextColor(R.id.tvContent, getResources().getColor(textColorId));
        manager.notify(0, notif);
    }

    /**
     * true marks the drone as needing an upgrade and posts HAVE_NEW_UPGRADE. false marks it
     * current, clears isHaveUpgrade whatever the gimbal and camera states are, and posts
     * DISAPPEAR_RED_POINT.
     */
    public static void setDroneFirmwareNeedToUpgrade(boolean isOrNot) {
        if (isOrNot) {
            VersionUpdateActivity.isDroneNeedUpgrade = VersionCheckStatus.haveUpdate;
            VersionUpdateActivity.isHaveUpgrade = true;
            EventBus.getDefault().post(new MessageEvent(EventType.HAVE_NEW_UPGRADE));
        } else {
            VersionUpdateActivity.isDroneNeedUpgrade = VersionCheckStatus.noneUpdate;//无需更新
            VersionUpdateActivity.isHaveUpgrade = false;
            EventBus.getDefault().post(new MessageEvent(EventType.DISAPPEAR_RED_POINT));
        }
    }

    /**
     * The gimbal and camera setters only ever set the update state. Apart from
     * resetVersionCheckStatus, no method here sets them back, and that method leaves isHaveUpgrade
     * unchanged.
     */
    public static void setGimbalFirmwareNeedToUpgrade() {
        VersionUpdateActivity.isGimbalNeedUpgrade = VersionCheckStatus.haveUpdate;
        VersionUpdateActivity.isHaveUpgrade = true;
        EventBus.getDefault().post(new MessageEvent(EventType.HAVE_NEW_UPGRADE));
    }

    /**
     * Called by checkBallCameraVersion after a successful parse and before the callback's
     * onSuccess.
     */
    public static void setCameraFirmwareNeedToUpgrade() {
        VersionUpdateActivity.isCameraNeedUpgrade = VersionCheckStatus.haveUpdate;
        VersionUpdateActivity.isHaveUpgrade = true;
        EventBus.getDefault().post(new MessageEvent(EventType.HAVE_NEW_UPGRADE));
    }

    /**
     * Returns all three status fields to reserve; isHaveUpgrade, versionInfo and cameraVersionBean
     * keep their values.
     */
    public static void resetVersionCheckStatus() {
        isDroneNeedUpgrade = VersionCheckStatus.reserve;
        isGimbalNeedUpgrade = VersionCheckStatus.reserve;
        isCameraNeedUpgrade = VersionCheckStatus.reserve;
    }

    /**
     * States drawn into the notification by setDownloadStatus.
     */
    enum DownloadStatus {
        downloading, success, failure
    }

    /**
     * reserve means no result has been recorded yet, noneUpdate a current version, and haveUpdate
     * a pending upgrade.
     */
    public enum VersionCheckStatus {
        reserve,
        noneUpdate,
        haveUpdate
    }
}
