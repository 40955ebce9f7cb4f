/*
 * Runs a firmware update screen for either the aircraft or the gimbal, chosen by whether the
 * "updateInfo" extra is an OTAVersionInfo or a VersionInfo. The user first downloads the update
 * files over HTTP into the temp directory, with each file checked against its MD5. The user then
 * taps to push firmware bundled as raw resources to the copter through the copter client. One ring
 * progress bar shows both phases. The pageType state decides what the back button, the ring tap
 * and failure callbacks do. The handler's messages 0 to 3 order the bootloader upload, the
 * firmware upload, the flash timeout and the post-reboot screen.
 */
package com.app.ehang.copter.activitys.NewHome.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.HomeActivity;
import com.app.ehang.copter.activitys.VersionUpdateActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.activitys.camera.youku.uploader.Util;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.bean.OTAVersionInfo;
import com.app.ehang.copter.bean.VersionInfo;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.app.ehang.copter.widget.RoundProgressBar;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.CopterParams;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One update session per activity instance; it is also the click listener for the action button,
 * the ring bar, both back buttons and the "more" text, dispatching on view id in onClick.
 */
public class FirmwareActivity extends BaseActivity implements View.OnClickListener {

    TextView btnBack;
    //region 定义控件

    ImageView ivDroneFirmwareInstalling;
    /**
     * Handle of the current single-file aircraft download started by getFile; the confirm branch
     * of isCancelUpdate cancels it.
     */
    HttpHandler httpHandler;
    RoundProgressBar rpbDownloadProgress;
    TextView tvTitle;
    TextView btnDownloadFirwareOrUploadFirmware;
    TextView tvUpdateText;
    /**
     * The only view bound by annotation; ViewUtils.inject in onCreate must run before initView
     * sets its click listener, while every other view is looked up by hand in initView.
     */
    @ViewInject(R.id.tv_more)
    TextView tv_more;
    TextView tvFirmwareDownloadingStatusText;
    TextView tvSizePercent;
    TextView tvCurrentVersion;
    TextView tvUpgradeStatus;
    TextView tvRebooting;
    TextView btnBackToHomeActivity;
    TextView tvOTAVersion;
    ImageView ivUpgradeStatus;
    RelativeLayout rlUploading;
    TextView tvMentionText;
    LinearLayout llUploaded;
    LinearLayout llOTAUpgraded;
    LinearLayout llDroneFirmwareUpgradeCompletly;
    //endregion

    //region 其他成员变量
    int countUp = 0;
    /**
     * Set to true by fileDownloadSuccessful once every required file has passed its MD5 check.
     */
    private boolean isFirmwareDownloadSuccess = false;
    //endregion

    int progressHead = 0;
    double progressCurrentMbHeader = 0;


    /**
     * Current step of the flow. btnBack, the ring tap and the gimbal upload failure callback each
     * branch on it, and the success states let isCancelUpdate finish without asking.
     */
    private ViewState pageType = ViewState.readyDownload;
    /**
     * After a successful onCreate exactly one of these two is non-null, matching upgradeType, so
     * code guarded by upgradeType can dereference the matching one.
     */
    private VersionInfo aircraftVersionInfo = null;
    private OTAVersionInfo otaVersionInfo = null;

    /**
     * Created in onCreate and bound to the main thread. what=0 means flash timeout, 1 shows the
     * aircraft completion screen, 2 uploads the bootloader and 3 uploads the aircraft firmware.
     */
    Handler handler;

    /**
     * Only cleared by reInitProgress; nothing in this class advances it.
     */
    float seconds = 0;
    /**
     * Delay in milliseconds (30000 = 30 s) between a successful aircraft upload and message 1,
     * which swaps the rebooting view for the completion view.
     */
    int diappearSecondsLeft = 30000;
    private int downloadProgress = 0;
    private int uploadProgress = 0;

    /**
     * Defaults to aircraft and is overwritten in onCreate from the type of the received update
     * info.
     */
    private UpgradeType upgradeType = UpgradeType.aircraft;
    private String gimbalTAG = "云台";
    /**
     * Cached copter firmware version read at the end of onCreate; message 1 compares the current
     * cached value against it to decide which version text to show.
     */
    private float oldDroneFirmwareVersionMarker = 0;
    private String TAG = FirmwareActivity.class.getSimpleName();


    /**
     * Sticky battery intent returned by registerReceiver; the receiver below keeps HomeActivity's
     * static battery fields current.
     */
    Intent batteryStatus = null;
    BroadcastReceiver batteryReceiver = null;


    /**
     * Most recent dialog built by showMyDialog; the cancel callback of the three-argument variant
     * dismisses whatever this field holds at click time.
     */
    GlobalDialog globalDialog = null;

    /**
     * Per-file bookkeeping for the parallel gimbal download, all sized to the file count in
     * getFiles and indexed by the file's position in the URL array.
     */
    private long[] eachCurrentDownloadedSize = null;
    private boolean[] isFileDownloadFinished = null;
    private HttpHandler[] httpHandlers = null;

    /**
     * Frame animation shown while the gimbal flashes; started by flashingOTAFirmware and stopped
     * by each of the three flash result screens.
     */
    AnimationDrawable anim = null;

    /**
     * Outcome handed to selfFinish, which currently finishes the activity the same way for every
     * value.
     */
    public enum UpgradeResult {
        success, failure, cancel;
    }

    public enum UpgradeType {
        aircraft, gimbal
    }

    /**
     * Reads the update info, builds the views and the message handler, and records the firmware
     * version at open time. If the extra has neither info type, it finishes at once without
     * creating the handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_home_activity_firmware);
        // Must precede initView because initView uses the injected tv_more.
        ViewUtils.inject(this);
        // Registered before anything else so the upload battery checks see fresh phone battery
        // values; ACTION_BATTERY_CHANGED is sticky, so the current state is delivered right after
        // registration.
        registerBatteryReceive();//注册电池变化接收事件
        Intent intent = getIntent();
        // Precondition: the launching intent must carry extras with an "updateInfo" entry, since
        // getExtras() is dereferenced directly.
        Serializable serializable = intent.getExtras().getSerializable("updateInfo");//获取更新信息类

        if (serializable instanceof OTAVersionInfo) {
            otaVersionInfo = (OTAVersionInfo) serializable;
            upgradeType = UpgradeType.gimbal;
        } else if (serializable instanceof VersionInfo) {
            aircraftVersionInfo = (VersionInfo) serializable;
            upgradeType = UpgradeType.aircraft;
        }
        // Neither info type arrived, so the activity closes; handler stays null, which onDestroy
        // tolerates.
        if (aircraftVersionInfo == null && otaVersionInfo == null) {//本地数据更新信息类都为空时返回,并设置为更新失败
            selfFinish(UpgradeResult.failure);
        } else {
            initView();
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {

                        // Posted 60 s after flashingOTAFirmware starts; flash success and failure
                        // remove it first, so it fires only if neither result arrives in time.
                        case 0:
                            flashOTATimeOut();
                            break;

                        // Aircraft completion screen, reached diappearSecondsLeft ms after a
                        // successful firmware upload; it hides the reboot text and shows the
                        // finished layout.
                        case 1:
                            tvRebooting.setVisibility(View.GONE);
                            findViewById(R.id.tvRebootTip1).setVisibility(View.GONE);
                            llUploaded.setVisibility(View.GONE);
                            tvCurrentVersion.setVisibility(View.VISIBLE);
                            llDroneFirmwareUpgradeCompletly.setVisibility(View.VISIBLE);

                            // If the copter now reports a higher cached version than at open (for
                            // example 2.0 against 1.0), that version is formatted and shown.
                            // Otherwise the version from the bundled firmware JSON string resource
                            // is shown instead.
                            float nowFirmwareVersion = GhostBaseActivity.copterClient.getCachedCopterParam(CopterParams.FIRMWARE_VERSION);
                            if (nowFirmwareVersion > oldDroneFirmwareVersionMarker) {
                                String versionCode = CopterUtil.newInstance().getFirmwareVersion(nowFirmwareVersion);
                                tvCurrentVersion.setText(ResourceManager.getString(R.string.current_version) + versionCode);//设置当前飞行器固件版本号
                            } else {
                                String json = ResourceManager.getString(R.string.copter_firmware_json);
                                VersionInfo info = GsonUtil.getGson().fromJson(json, VersionInfo.class);
                                tvCurrentVersion.setText(ResourceManager.getString(R.string.current_version) + info.version);//设置为内置固件json中的版本号
                            }

                            // Resets the action bar's left button for the finished screen, then
                            // clears the stored firmware version in GhostBaseActivity after it has
                            // been read above.
                            EventBus.getDefault().post(new MessageEvent(EventType.REFLUSH_DRAW_LAYOUT));//通知刷新抽屉显示
                            ActionBarBean actionBarBean = ActionBarBean.build().setTitle(ResourceManager.getString(R.string.firmware_upgrade)).setLeftButton(R.drawable.back_icon)
                                    .setLeftButtonClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ToastUtil.showMidToast(getApplicationContext(), ResourceManager.getString(R.string.setting));
                                        }
                                    })
                                    .setLeftButtonClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            isCancelUpdate();
                                        }
                                    });
                            initActionBar(actionBarBean);

                            GhostBaseActivity.cleanFirmwareVersion();

                            break;

                        // Bootloader step of the aircraft upload, taken when
                        // uploadBootloaderOrFirmware finds an old bootloader number. Its progress
                        // fills only the first 3% of the ring, and on success it chains to message
                        // 3.
                        case 2:
                            //	boot loader升级代码
                            try {
                                progressHead = 0;
                                InputStream inputStream = ResourceManager.getResources().openRawResource(R.raw.bootloader);
                                copterClient.uploadFile(false, CopterClient.FileType.bootload, inputStream, new CopterClient.OnUploadListener() {
                                    @Override
                                    public void onProgress(final long current, final long total) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Example: current 512 of total 2048 gives 0.25, so
                                                // percent 25, which setUploadeProgress maps to
                                                // 25*3/100 = 0 on the ring because of integer
                                                // division.
                                                double process = ((double) current) / total;
                                                int percent = (int) (process * 100);
                                                setUploadeProgress(percent, true);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                setUploadeProgress(100, true);
                                                // Waits 2000 ms after the bootloader finishes before
                                                // message 3 starts the firmware upload.
                                                handler.sendEmptyMessageDelayed(3, 2000);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(CopterClient.UploadErrorType uploadErrorType) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                uploadAircraftFirmwareFailed();
                                            }
                                        });
                                    }
                                });

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        // Aircraft firmware upload from the bundled raw resource. Its progress
                        // fills the ring from 3% to 100%, and success moves to the rebooting
                        // screen.
                        case 3:
                            //更新飞行器固件
                            try {
                                progressHead = 0;
                                InputStream inputStream1 = ResourceManager.getResources().openRawResource(R.raw.elralio_copter_firmware);
                                // The cached firmware version value picks the first argument
                                // passed to uploadFile: true at or above 12547, false below. Apart
                                // from that, only the true branch clears
                                // VersionUpdateActivity.versionInfo on success.
                                if (GhostBaseActivity.firmwareVersionValue >= 12547) {//当前飞行器固件版本大于等于12547
                                    copterClient.uploadFile(true, CopterClient.FileType.firmware, inputStream1, new CopterClient.OnUploadListener() {
                                        @Override
                                        public void onProgress(final long current, final long total) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    double process = ((double) current) / total;
                                                    int percent = (int) (process * 100);
                                                    // Example: 50% of the firmware maps to 50*97/100 + 3
                                                    // = 51 on the ring.
                                                    setUploadeProgress(percent, false);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onSuccess() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    uploadAircraftFirmwareSuccessful();
                                                    VersionUpdateActivity.versionInfo = null;//将版本信息置空
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFailure(CopterClient.UploadErrorType uploadErrorType) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Upload failure switches to the uploadFailed state,
                                                    // so the next ring tap re-uploads instead of
                                                    // re-downloading.
                                                    uploadAircraftFirmwareFailed();
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    copterClient.uploadFile(false, CopterClient.FileType.firmware, inputStream1, new CopterClient.OnUploadListener() {
                                        @Override
                                        public void onProgress(final long current, final long total) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    double process = ((double) current) / total;
                                                    int percent = (int) (process * 100);
                                                    setUploadeProgress(percent, false);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onSuccess() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    uploadAircraftFirmwareSuccessful();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFailure(CopterClient.UploadErrorType uploadErrorType) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    uploadAircraftFirmwareFailed();
                                                }
                                            });
                                        }
                                    });
                                }

                            } catch (IOException e) {
                                // An IOException from the upload call is only printed; the screen
                                // stays as it was.
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            };

            // Captured after the handler exists and before any upload, so message 1 can tell
            // whether the copter reports a newer version afterwards.
            oldDroneFirmwareVersionMarker = GhostBaseActivity.copterClient.getCachedCopterParam(CopterParams.FIRMWARE_VERSION);
        }
    }

    //region 初始化控件
    private void initView() {
        rlUploading = (RelativeLayout) findViewById(R.id.rlUploading);
        llUploaded = (LinearLayout) findViewById(R.id.llUploaded);
        llOTAUpgraded = (LinearLayout) findViewById(R.id.llOTAUpgraded);

        tvRebooting = (TextView) findViewById(R.id.tvRebooting);

        tvFirmwareDownloadingStatusText = (TextView) findViewById(R.id.tvFirmwareDownloadingStatusText);
        btnDownloadFirwareOrUploadFirmware = (TextView) findViewById(R.id.btnDownloadFirwareOrUploadFirmware);

        tvSizePercent = (TextView) findViewById(R.id.tvSizePercent);

        tvTitle = (TextView) findViewById(R.id.tvTitle);

        tvUpdateText = (TextView) findViewById(R.id.tvUpdateText);

        tvMentionText = (TextView) findViewById(R.id.tvMentionText);//固件下载界面的提示文字
        btnDownloadFirwareOrUploadFirmware.setOnClickListener(this);
        rpbDownloadProgress = (RoundProgressBar) findViewById(R.id.rpbDownloadProgress);//进度条

        btnBack = (TextView) findViewById(R.id.btnBack);
        ivUpgradeStatus = (ImageView) findViewById(R.id.ivUpgradeStatus);//云台升级
        tvUpgradeStatus = (TextView) findViewById(R.id.tvUpgradeStatus);
        tvOTAVersion = (TextView) findViewById(R.id.tvOTAVersion);
        ivDroneFirmwareInstalling = (ImageView) findViewById(R.id.ivDroneFirmwareInstalling);
        llDroneFirmwareUpgradeCompletly = (LinearLayout) findViewById(R.id.llDroneFirmwareUpgradeCompletly);//升级成功界面
        btnBackToHomeActivity = (TextView) findViewById(R.id.btnBackToHomeActivity);//升级成功界面

        tvCurrentVersion = (TextView) findViewById(R.id.tvCurrentVersion);


        //region 初始化环形进度条
        rpbDownloadProgress.setProgress(0);
        rpbDownloadProgress.initDownloadProgress(false, R.color.c9);
        rpbDownloadProgress.setOnClickListener(this);
        //endregion

        //region 注册按钮单击事件监听器
        btnBack.setOnClickListener(this);
        btnBackToHomeActivity.setOnClickListener(this);
        //endregion


        String title;
        // The gimbal flow gets its own screen title; the aircraft flow uses the generic firmware
        // upgrade title.
        if (upgradeType == UpgradeType.gimbal) {  //判断更新类型
            title = ResourceManager.getString(R.string.ota_gimbal_firmware_update);
        } else {
            title = ResourceManager.getString(R.string.firmware_upgrade);
        }


        //region 设置标题栏
        ActionBarBean actionBarBean = ActionBarBean.build().setTitle(title)
                .setLeftButton(R.drawable.back_icon)
                .setLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtil.showMidToast(getApplicationContext(), ResourceManager.getString(R.string.setting));
                    }
                })
                .setLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isCancelUpdate();
                    }
                });
        initActionBar(actionBarBean);
        //endregion

        //region 设置更新文本内容和版本号
        if (VoiceUtil.getInstance().getLanguage().endsWith(StaticValues.languageDe)) {
            setTitleSize(16);
        }

        // Safe to dereference the matching info here because onCreate set upgradeType and the info
        // object together.
        if (upgradeType == UpgradeType.gimbal) {//若当前升级类型为更新云台,则显示文本为更新的固件版本信息和固件更新主要内容
            tvTitle.setText(ResourceManager.getString(R.string.found_new_firmware) + otaVersionInfo.version);//设置版本号
            tvUpdateText.setText(otaVersionInfo.content);//设置更新详情
        } else {//否则采取飞行器更新
            tvTitle.setText(ResourceManager.getString(R.string.found_new_firmware) + aircraftVersionInfo.version);//设置版本号
            tvUpdateText.setText(aircraftVersionInfo.content);//设置更新详情
        }
        // Makes the release notes scrollable when they exceed the visible lines set by the "more"
        // toggle.
        tvUpdateText.setMovementMethod(new ScrollingMovementMethod());//滚动显示
        tv_more.setOnClickListener(this);
        //endregion

    }
    //endregion

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Starts the upload phase: the status text asks the user to check that the main light
            // is blue, the size text is hidden, and the upload percentage is reset before the
            // upload for the current type begins.
            case R.id.btnDownloadFirwareOrUploadFirmware://上传固件按钮
                ((TextView) findViewById(R.id.tvFirmwareDownloadingStatusText)).setText(ResourceManager.getString(R.string.head_light_in_blue));//提示检查主灯是否为蓝灯
                findViewById(R.id.llMentionTip).setVisibility(View.VISIBLE);//显示主灯提示
                findViewById(R.id.tvSizePercent).setVisibility(View.GONE);//不显示百分比提示
                resetUploadProgress();//重置进度条
                if (upgradeType == UpgradeType.gimbal) {//云台更新
                    uploadOTAFirmware();
                } else {
                    uploadBootloaderOrFirmware();
                }
                break;

            // After a flash failure btnBack is labelled retry and returns to the ready-to-upload
            // screen. In any other state it marks the page as uploadSuccess, so isCancelUpdate
            // finishes without the confirmation dialog.
            case R.id.btnBack:
                if (pageType == ViewState.flashFailure) {
                    fileDownloadSuccessful();
                } else {
                    pageType = ViewState.uploadSuccess;
                    isCancelUpdate();
                }
                break;
            // The ring only acts after it was switched to its error look. In the uploadFailed
            // state a tap re-uploads; in any other failed state it re-downloads.
            case R.id.rpbDownloadProgress:
                if (rpbDownloadProgress.isGoWrong) {
                    if (pageType != ViewState.uploadFailed) {
                        resetDownloadProgress();//重置下载进度条
                        if (upgradeType == UpgradeType.gimbal) {//如果是云台更新
                            getGimbalFile(otaVersionInfo.info);//从网上下载云台固件
                        } else {
                            downloadBootloaderOrFirmware();//从网上下载固件
                        }
                    } else {
                        tvFirmwareDownloadingStatusText.setText(ResourceManager.getString(R.string.head_light_in_blue));//提示检查主灯是否为蓝灯
                        resetUploadProgress();//重置上传进度
                        if (upgradeType == UpgradeType.gimbal) {
                            uploadOTAFirmware();//上传云台固件
                        } else {
                            uploadBootloaderOrFirmware();//上传飞行器固件
                        }
                    }
                }
                break;
            // Toggles the release notes between 3 and 20 visible lines; any starting value other
            // than 3 collapses to 3 on the first tap.
            case R.id.tv_more://点击后显示更多升级信息
                int lines = tvUpdateText.getMaxLines();
                tvUpdateText.setSingleLine(false);
                if (lines == 3) {
                    tvUpdateText.setMaxLines(20);
                } else {
                    tvUpdateText.setMaxLines(3);
                }
                tvUpdateText.setEllipsize(null);
                break;
            case R.id.btnBackToHomeActivity:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Starts the aircraft download, or the gimbal one through getGimbalFile. An empty bootload
     * name means only the firmware is fetched. Otherwise the bootloader is fetched first and
     * getFile chains the firmware after the bootloader's MD5 passes. The bootload field must be
     * non-null.
     */
    public void downloadBootloaderOrFirmware() {//点击下载固件和bootLoader
        if (!isNetworkConnected(this)) {//判断网络是否已经连接
            ToastUtil.showMidToast(this, ResourceManager.getString(R.string.network_unconnect));
        } else {
            tvFirmwareDownloadingStatusText.setText(ResourceManager.getString(R.string.firmware_downloading));//"固件下载中"
            showLoadingLayout();//显示下载界面
            pageType = ViewState.downloading;
            reInitProgress();

            if (upgradeType == UpgradeType.gimbal) {
                getGimbalFile(otaVersionInfo.info);//从网上下载文件,多个
            } else {
                //如果当前版本信息的bt为空,则直接下载新版固件;否则先下载bt版本
                if (aircraftVersionInfo.bootload.equals("")) {
                    getFile(PropertiesUtils.APK_BASE_URL.value() + aircraftVersionInfo.url, aircraftVersionInfo.url);
                } else {
                    getFile(PropertiesUtils.APK_BASE_URL.value() + aircraftVersionInfo.bootload, aircraftVersionInfo.bootload);
                }
            }
        }
    }


    /**
     * True only when an active network exists and reports CONNECTED. The lookup goes through
     * ResourceManager's context rather than the argument, and any exception yields false.
     */
    public boolean isNetworkConnected(Context context) {//判断网络是否已经连接
        try {
            ConnectivityManager cm = (ConnectivityManager) ResourceManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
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

    //region 上传云台文件
    public void uploadOTAFirmware() {
        // Gate: phone battery above 20% or charging, copter battery above 20 and at most 100,
        // copter connected, and not armed. Example: phone at 15% while charging, copter at 50,
        // connected and disarmed, passes.
        if ((HomeActivity.BATTERY_LEVEL > 20 || HomeActivity.IS_BATTERY_CHARGING) && (CopterClient.battery_remaining > 20 && CopterClient.battery_remaining <= 100 && GhostBaseActivity.copterClient.isCopterConnected() && !CopterClient.isArmed())) {

            showLoadingLayout();//显示上传云台界面进度条
            reInitProgress();//使进度条恢复原状态
            tvMentionText.setText(ResourceManager.getString(R.string.attention_please_dont_turnoff_your_drone_gbox_or_exit));//上传界面下面的提示信息文字显示:请勿关闭电源,或退出本页面
            progressHead = 0;
            pageType = ViewState.uploading;

            // The four raw streams are passed in a fixed order: control, pitch, roll, yaw.
            InputStream controlInput = ResourceManager.getResources().openRawResource(R.raw.elralio_gimbal_control);
            InputStream pitchInput = ResourceManager.getResources().openRawResource(R.raw.elralio_gimbal_pitch);
            InputStream rollInput = ResourceManager.getResources().openRawResource(R.raw.elralio_gimbal_roll);
            InputStream yawInput = ResourceManager.getResources().openRawResource(R.raw.elralio_gimbal_yaw);

            GhostBaseActivity.copterClient.uploadGimbalFile(true, new InputStream[]{controlInput, pitchInput, rollInput, yawInput}, new CopterClient.OnUploadListener() {
                @Override
                public void onProgress(final long current, final long total) {
                    runOnUiThread(new Runnable() {
                                      @Override
                                      public void run() {
                                          // Example: current 300 of total 1200 gives 25.
                                          // progressHead keeps the maximum, so a later lower value
                                          // does not pull the ring back, and reaching 100 switches
                                          // to the flashing screen and its 60 s timeout.
                                          int progess = (int) (((float) (current) / total) * 100);
                                          if (progess > progressHead) {
                                              progressHead = progess;
                                          }
                                          rpbDownloadProgress.setProgress(progressHead);
                                          Log.d(TAG, "run: uploadOTA: " + current + "/" + total);
                                          if (progess >= 100) {
                                              rpbDownloadProgress.setProgress(100);
                                              flashingOTAFirmware();
                                          }
                                      }
                                  }
                    );
                }

                // Flash completion is reported through this success callback, which replaces the
                // flashing screen with the success result.
                @Override
                public void onSuccess() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rpbDownloadProgress.setProgress(100);
                            flashOTAFirmwareSuccessful();
                        }
                    });
                }

                @Override
                public void onFailure(final CopterClient.UploadErrorType uploadErrorType) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "run: onFailure() = " + uploadErrorType.name());
                            // Any failure cancels the pending flash timeout first so the timeout
                            // screen cannot replace the failure screen.
                            if (handler.hasMessages(0)) {
                                handler.removeMessages(0);
                            }
                            // A disconnect or timeout while flashing shows an abort dialog whose
                            // confirm returns to the ready-to-upload screen; while uploading it
                            // shows the upload failure. Other error types go through
                            // upgradeOTAFirmwareFailure, which branches on pageType.
                            if (uploadErrorType == CopterClient.UploadErrorType.DISCONNECTED || uploadErrorType == CopterClient.UploadErrorType.TIMEOUT) {
                                if (pageType == ViewState.flashing) {
                                    showMyDialog(null, ResourceManager.getString(R.string.flash_abort), false, new GlobalDialog.OnConfirmClick() {
                                        @Override
                                        public void OnClick(View btn) {
                                            fileDownloadSuccessful();
                                        }
                                    });
                                } else if (pageType == ViewState.uploading) {
                                    upgradeOTAFirmwareFailure();
                                }
                            } else {
                                upgradeOTAFirmwareFailure();
                            }
                        }
                    });
                }

            });
        } else {
            // Explains the first failed condition in this order: connection, phone battery, copter
            // reading above 100, copter battery at or below 20, armed state.
            if (!GhostBaseActivity.copterClient.isCopterConnected()) {
                showMyDialog(ResourceManager.getString(R.string.device_unconnected_cannot_upload_firmware), ResourceManager.getString(R.string.need_connect_your_drone_before_upload_firmware), false);

            } else if (HomeActivity.BATTERY_LEVEL <= 20) {
                showMyDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.your_phone_battery_less_than_20_percent), false);
            } else if (CopterClient.battery_remaining > 100) {
                showMyDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.do_not_use_usb_to_energy_your_plane), false);
            } else if (CopterClient.battery_remaining <= 20) {
                showMyDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.your_aircraft_power_less_than_20_percent), false);
            } else if (CopterClient.isArmed()) {
                showMyDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.your_aircraft_is_unlocked_can_not_upload_firmware), false);
            }
        }
    }
    //endregion

    private void registerBatteryReceive() {
        //注册接收电量变化广播
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing level extra stores -1, which fails the above-20 check unless the phone
                // is charging.
                HomeActivity.BATTERY_LEVEL = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                switch (status) {
                    // Only the CHARGING status counts as charging; every other status, including
                    // full, clears the flag.
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        HomeActivity.IS_BATTERY_CHARGING = true;
                        break;
                    default:
                        HomeActivity.IS_BATTERY_CHARGING = false;
                }
            }
        };
        batteryStatus = registerReceiver(batteryReceiver, ifilter);
    }

    /**
     * Called from onDestroy to undo the registration made in onCreate.
     */
    private void unRegisterBatteryReceive() {
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
    }

    //region 上传飞行器固件
    public void uploadBootloaderOrFirmware() {

        if ((HomeActivity.BATTERY_LEVEL > 20 || HomeActivity.IS_BATTERY_CHARGING) && (CopterClient.battery_remaining > 20 && CopterClient.battery_remaining <= 100 && GhostBaseActivity.copterClient.isCopterConnected() && !CopterClient.isArmed())) {
            showLoadingLayout();
            reInitProgress();


            tvMentionText.setText(ResourceManager.getString(R.string.attention_please_dont_turnoff_your_drone_gbox_or_exit));

            // With no bootloader in the update, the firmware upload is queued and the ring jumps
            // to 3% at once, since setUploadeProgress(100, true) maps to 100*3/100 = 3. The
            // message runs after this method returns, so the ring is set first.
            if (aircraftVersionInfo.bootload.equals("")) {
                handler.sendEmptyMessage(3);
                setUploadeProgress(100, true);
            } else {
                // A missing BL_NUM reading skips the bootloader step; a reading below 8192 uploads
                // the bootloader first, and otherwise only the firmware is uploaded.
                Float blVersion = copterClient.getCachedCopterParam(CopterParams.BL_NUM);
                LogUtils.d("blVersion=" + blVersion);
                if (blVersion!=null && blVersion < 8192) {
                    handler.sendEmptyMessage(2);
                } else {
                    handler.sendEmptyMessage(3);
                    setUploadeProgress(100, true);
                }
            }
        } else {
            if (!GhostBaseActivity.copterClient.isCopterConnected()) {
                showMyDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.plane_unconnect), false);
            } else if (HomeActivity.BATTERY_LEVEL <= 20) {
                showMyDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.your_phone_battery_less_than_20_percent), false);
            } else if (CopterClient.battery_remaining > 100) {
                showMyDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.do_not_use_usb_to_energy_your_plane), false);
            } else if (CopterClient.battery_remaining <= 20) {
                showMyDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.your_aircraft_power_less_than_20_percent), false);
            } else if (CopterClient.isArmed()) {
                showMyDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.your_aircraft_is_unlocked_can_not_upload_firmware), false);
            }
        }
    }
    //endregion

    private void showMyDialog(String title, String msg, boolean isShowCancelBtn) {
        globalDialog = new GlobalDialog(this);
        globalDialog.setTitle(title);
        globalDialog.setMessage(msg);
        globalDialog.setShowCancelBtn(isShowCancelBtn);
        globalDialog.setOnCancelClick(new GlobalDialog.OnCancelClick() {
            @Override
            public void OnClick(View btn) {
                globalDialog.dismiss();
            }
        });
        globalDialog.show();
    }

    /**
     * Variant that attaches the given confirm callback and sets no cancel callback.
     */
    private void showMyDialog(String title, String msg, boolean isShowCancelBtn, GlobalDialog.OnConfirmClick onConfirmClick) {
        globalDialog = new GlobalDialog(this);
        globalDialog.setTitle(title);
        globalDialog.setMessage(msg);
        globalDialog.setShowCancelBtn(isShowCancelBtn);
        globalDialog.setOnConfirmClick(onConfirmClick);
        globalDialog.show();
    }

    /**
     * Gimbal download entry: checks the network, switches to the downloading layout, then fetches
     * every listed file from the base URL.
     */
    public void getGimbalFile(OTAVersionInfo.URLInfo[] fileName) {
        if (!isNetworkConnected(this)) {
            ToastUtil.showMidToast(this, ResourceManager.getString(R.string.network_unconnect));
        } else {
            tvFirmwareDownloadingStatusText.setText(ResourceManager.getString(R.string.firmware_downloading));
            showLoadingLayout();
            pageType = ViewState.downloading;
            reInitProgress();
            getFiles(PropertiesUtils.APK_BASE_URL.value(), fileName);
        }
        Log.d(TAG, "getGimbalFile: " + fileName);
    }

    /**
     * Downloads all gimbal files in parallel. Each finished file is marked done and checked
     * against its MD5, and the file that finishes last triggers fileDownloadSuccessful once all
     * flags are true. The first bad checksum or failure cancels every download.
     */
    public void getFiles(String ParentURL, final OTAVersionInfo.URLInfo[] fileNames) {

        Log.d(TAG, "getFiles: " + fileNames.toString());
        httpHandlers = new HttpHandler[fileNames.length];
        eachCurrentDownloadedSize = new long[fileNames.length];
        for (int temp = 0; temp < eachCurrentDownloadedSize.length; temp++) {
            eachCurrentDownloadedSize[temp] = 0;
        }
        isFileDownloadFinished = new boolean[fileNames.length];
        for (int temp = 0; temp < isFileDownloadFinished.length; temp++) {
            isFileDownloadFinished[temp] = false;
        }
        HttpUtils httpUtils = new HttpUtils();
        // Clears the HTTP library's shared static cache before starting, so a retry does not reuse
        // a previous response.
        HttpUtils.sHttpCache.clear();

        for (int count = 0; count < fileNames.length; count++) {
            // Each file is saved under the temp directory with its relative URL appended, the same
            // path later fed to the MD5 check.
            final String realPath = StaticValues.sElralioTempDirPath + fileNames[count].url;
            final int fileSign = count;
            final HttpHandler<File> httpHandlerTemp = httpUtils.download(ParentURL + fileNames[count].url, realPath, new RequestCallBack<File>() {
                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    // The finished flag is set before the checksum test; a file with a null or
                    // different MD5 fails the whole set instead of counting toward success.
                    isFileDownloadFinished[fileSign] = true;
                    String fileMd5 = Util.getFileMD5(realPath);

                    if (fileNames[fileSign].md5 != null && fileMd5.equals(fileNames[fileSign].md5)) {
                        boolean flag = true;
                        for (int p = 0; p < isFileDownloadFinished.length; p++) {
                            if (!isFileDownloadFinished[p]) {
                                flag = false;
                            }
                        }
                        if (flag) {
                            fileDownloadSuccessful();
                        }
                    } else {
                        fileDownloadFailed(ResourceManager.getString(R.string.file_check_failed));
                        for (int p = 0; p != httpHandlers.length; p++) {
                            httpHandlers[p].cancel();
                        }
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    // An empty message makes fileDownloadFailed skip its toast.
                    for (int p = 0; p != httpHandlers.length; p++) {
                        httpHandlers[p].cancel();
                    }
                    fileDownloadFailed("");
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                    super.onLoading(total, current, isUploading);
                    // Progress covers all files together: the bytes of every file are summed and
                    // compared with otaVersionInfo.size given in megabytes. Example: size 2 and
                    // 1,048,576 bytes downloaded gives 1048576*100/2097152 = 50.
                    eachCurrentDownloadedSize[fileSign] = current;
                    long totalCurrentSize = 0;
                    for (int p = 0; p < eachCurrentDownloadedSize.length; p++) {
                        totalCurrentSize += eachCurrentDownloadedSize[p];
                    }
                    int progress = (int) (totalCurrentSize * 100 / (otaVersionInfo.size * 1024 * 1024));
                    rpbDownloadProgress.setProgress(progress);
                    // Example: 1,048,576 bytes gives 1.0, printed with the size as downloaded M /
                    // total M.
                    double downloadedSize = (double) (totalCurrentSize) / 1024 / 1024;
                    BigDecimal   b   =   new   BigDecimal(downloadedSize);
                    downloadedSize = b.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();//保留两位小数
                    tvSizePercent.setText(String.valueOf(downloadedSize) + "M" + "/" + String.valueOf(otaVersionInfo.size) + "M");
                    Log.d(TAG, "onLoading: " + progress);
                }
            });
            httpHandlers[count] = httpHandlerTemp;
        }
    }

    /**
     * Downloads one aircraft file to the temp directory. After its MD5 passes, a bootloader file
     * chains to the firmware download and the firmware file completes the download phase; both
     * update the shared ring through setDownloadProgress.
     */
    public void getFile(String URL, final String fileName) {
        Log.d(TAG, "getFile: " + fileName);
        tvFirmwareDownloadingStatusText.setText(ResourceManager.getString(R.string.downloading_please_wait));
        final String realPath = StaticValues.sElralioTempDirPath + fileName;
        HttpUtils.sHttpCache.clear();
        progressHead = 0;
        progressCurrentMbHeader = 0;
        HttpUtils httpUtils = new HttpUtils(URL);
        httpHandler = httpUtils.download(URL, realPath, new RequestCallBack<File>() {
            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {

                LogUtils.d(fileName + " download success!");
                String fileMd5 = Util.getFileMD5(realPath);


                // A name matching neither the non-empty bootload name nor the firmware url does
                // nothing on success.
                if (fileName.equals(aircraftVersionInfo.bootload) && !aircraftVersionInfo.bootload.equals("")) {

                    if (aircraftVersionInfo.btmd5 != null && fileMd5.equals(aircraftVersionInfo.btmd5)) {
                        // 100 with bootloader weighting puts the ring at 3% before the firmware
                        // download starts.
                        setDownloadProgress(100, true);
                        getFile(PropertiesUtils.APK_BASE_URL.value() + aircraftVersionInfo.url, aircraftVersionInfo.url);
                    } else {
                        fileDownloadFailed(ResourceManager.getString(R.string.file_check_failed));
                    }
                } else if (fileName.equals(aircraftVersionInfo.url)) {
                    if (aircraftVersionInfo.fwmd5 != null && fileMd5.equals(aircraftVersionInfo.fwmd5)) {
                        setDownloadProgress(100, false);
                        fileDownloadSuccessful();
                    } else {
                        fileDownloadFailed(ResourceManager.getString(R.string.file_check_failed));
                    }
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // A download failure shows a toast here, and fileDownloadFailed shows a second one
                // with its own message.
                ToastUtil.showMidToast(getApplicationContext(), ResourceManager.getString(R.string.download_failed_please_try_again));
                fileDownloadFailed(ResourceManager.getString(R.string.download_failed));
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);
                // The ratio is rounded to two decimals first. Example: 1,234,567 of 5,000,000 is
                // 0.2469, which rounds to 0.25 and becomes 25%.
                double process = ((double) current) / total;
                BigDecimal   b   =   new   BigDecimal(process);
                process   =   b.setScale(2,   BigDecimal.ROUND_HALF_UP).doubleValue();//保留两位小数
                // The weighting here depends on the name containing "Boot" (case-sensitive), while
                // onSuccess compares against the bootload field.
                if (fileName.contains("Boot")) {
                    setDownloadProgress((int) (process * 100), true);
                } else {
                    setDownloadProgress((int) (process * 100), false);
                }
                // 1048576 is 1024*1024 bytes. Example: 3,145,728 bytes shows as 3.0 M.
                double currentMb = current / 1048576.00;
                BigDecimal   b1=   new   BigDecimal(currentMb);
                currentMb   =   b1.setScale(2,   BigDecimal.ROUND_HALF_UP).doubleValue();//保留两位小数
                double totalMb = total / 1048576.00;
                BigDecimal   b2   =   new   BigDecimal(totalMb);
                totalMb   =   b2.setScale(2,   BigDecimal.ROUND_HALF_UP).doubleValue();//保留两位小数
                // progressCurrentMbHeader keeps the largest figure shown so far, so the text never
                // counts down. It is reset when getFile starts the next file.
                if (progressCurrentMbHeader < currentMb) {
                    progressCurrentMbHeader = currentMb;
                }
                tvSizePercent.setText(String.valueOf(progressCurrentMbHeader) + "M" + "/" + String.valueOf(totalMb) + "M");
            }
        });
    }

    /**
     * Puts the ring back to firmware mode at 0 before a new download or upload attempt.
     */
    public void reInitProgress() {
        rpbDownloadProgress.initFirmwareProgress(false, R.color.c9);
        seconds = 0;
        rpbDownloadProgress.setProgress(0);
    }

    /**
     * Removes the pending flash-timeout message so flashOTATimeOut does not run after the screen
     * is gone, then unregisters the battery receiver.
     */
    @Override
    protected void onDestroy() {
        if (handler != null) {
            if (handler.hasMessages(0)) {
                handler.removeMessages(0);
            }
        }

        unRegisterBatteryReceive();
        super.onDestroy();
    }

    /**
     * Shows the ready-to-upload screen. Besides ending a download, it also returns to this screen
     * after a flash failure (btnBack) or an aborted flash (dialog confirm).
     */
    public void fileDownloadSuccessful() {

        pageType = ViewState.downloadSuccessReadyToUpload;
        hideLoadingLayout();
        llOTAUpgraded.setVisibility(View.GONE);
        llUploaded.setVisibility(View.GONE);
        rlUploading.setVisibility(View.VISIBLE);
        findViewById(R.id.llUpdateMention).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tvTitle)).setText(ResourceManager.getString(R.string.new_firmware_download_complete));//"新固件下载完成"
        btnDownloadFirwareOrUploadFirmware.setText(ResourceManager.getString(R.string.upload_firmware_to_drone));
        isFirmwareDownloadSuccess = true;
    }

    /**
     * Puts the ring into its error look with a redownload label; the ring tap in onClick then
     * re-downloads because pageType is downloadFailed. An empty message shows no toast.
     */
    public void fileDownloadFailed(String msg) {
        pageType = ViewState.downloadFailed;
        if (!msg.equals("")) {
            ToastUtil.showMidToast(getApplicationContext(), msg);
        }
        tvFirmwareDownloadingStatusText.setText(ResourceManager.getString(R.string.download_failed));
        rpbDownloadProgress.goWrong(ResourceManager.getString(R.string.redownload));
    }

    /**
     * Sets uploadFailed so the next ring tap re-uploads the gimbal files, and asks the user to
     * check the drone.
     */
    public void uploadOTAFirmwareFailure() {

        pageType = ViewState.uploadFailed;
        ToastUtil.showMidToast(this, ResourceManager.getString(R.string.firmware_upload_failed));
        rpbDownloadProgress.goWrong(ResourceManager.getString(R.string.reupload));
        tvFirmwareDownloadingStatusText.setText(ResourceManager.getString(R.string.firmware_upload_failed));//固件上传失败

        tvMentionText.setText(ResourceManager.getString(R.string.attention_please_check_your_drone));//固件上传失败界面提示更新前要校验飞行器
    }

    /**
     * Runs when no flash result arrived within 60 s. pageType becomes flashFailure, so btnBack,
     * labelled retry, leads back to the upload screen. It reads otaVersionInfo, so it belongs to
     * the gimbal flow.
     */
    public void flashOTATimeOut() {
        pageType = ViewState.flashFailure;
        EventBus.getDefault().post(new MessageEvent(EventType.DISAPPEAR_RED_POINT));
        ActionBarBean actionBarBean = ActionBarBean.build().setTitle(ResourceManager.getString(R.string.firmware_upgrade)).setLeftButton(R.drawable.back_icon)
                .setLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isCancelUpdate();
                    }
                });
        initActionBar(actionBarBean);
        rlUploading.setVisibility(View.GONE);
        llUploaded.setVisibility(View.GONE);
        btnBack.setText(ResourceManager.getString(R.string.retry));
        btnBack.setVisibility(View.VISIBLE);
        if (anim != null) {
            anim.stop();
        }
        ivUpgradeStatus.setBackgroundResource(R.mipmap.overtime);
        tvUpgradeStatus.setText(ResourceManager.getString(R.string.ota_firmware_upgrad_timeout));
        tvOTAVersion.setText(String.format(ResourceManager.getString(R.string.version_report), otaVersionInfo.version));
        llOTAUpgraded.setVisibility(View.VISIBLE);
    }

    /**
     * Gimbal flash finished. The pending timeout is removed, the result screen is shown with a
     * back-to-menu button, and a preference flag records the gimbal update. pageType flashSuccess
     * lets back finish without confirmation.
     */
    public void flashOTAFirmwareSuccessful() {
        pageType = ViewState.flashSuccess;
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }
        EventBus.getDefault().post(new MessageEvent(EventType.DISAPPEAR_RED_POINT));
        ActionBarBean actionBarBean = ActionBarBean.build().setTitle(ResourceManager.getString(R.string.firmware_upgrade)).setLeftButton(R.drawable.back_icon)
                .setLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isCancelUpdate();
                    }
                });
        initActionBar(actionBarBean);
        rlUploading.setVisibility(View.GONE);
        llUploaded.setVisibility(View.GONE);
        btnBack.setText(ResourceManager.getString(R.string.back_to_menu));
        btnBack.setVisibility(View.VISIBLE);
        if (anim != null) {
            anim.stop();
        }
        ivUpgradeStatus.setBackgroundResource(R.mipmap.success);
        tvUpgradeStatus.setText(ResourceManager.getString(R.string.ota_firmware_upgraded));
        tvOTAVersion.setText(String.format(ResourceManager.getString(R.string.version_report), otaVersionInfo.version));
        llOTAUpgraded.setVisibility(View.VISIBLE);
        PreferenceUtil.putBoolean("is_gimbal_firmware_update",true);
    }

    /**
     * Routes a gimbal failure by step: flashing gives the flash failure screen, uploading the
     * upload failure; other states are ignored.
     */
    public void upgradeOTAFirmwareFailure() {
        if (pageType == ViewState.flashing) {
            flashOTAFirmwareFailure();
        } else if (pageType == ViewState.uploading) {
            uploadOTAFirmwareFailure();
        }
    }

    /**
     * Same result layout as the timeout, with the failure icon and text, and the version line
     * hidden.
     */
    public void flashOTAFirmwareFailure() {
        pageType = ViewState.flashFailure;
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }
        EventBus.getDefault().post(new MessageEvent(EventType.DISAPPEAR_RED_POINT));
        ActionBarBean actionBarBean = ActionBarBean.build().setTitle(ResourceManager.getString(R.string.firmware_upgrade)).setLeftButton(R.drawable.back_icon)
                .setLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isCancelUpdate();
                    }
                });
        initActionBar(actionBarBean);
        rlUploading.setVisibility(View.GONE);
        llUploaded.setVisibility(View.GONE);
        btnBack.setText(ResourceManager.getString(R.string.retry));
        btnBack.setVisibility(View.VISIBLE);
        if (anim != null) {
            anim.stop();
        }
        ivUpgradeStatus.setBackgroundResource(R.mipmap.failure);
        tvUpgradeStatus.setText(ResourceManager.getString(R.string.ota_firmware_upgrad_failure));
        tvOTAVersion.setText(String.format(ResourceManager.getString(R.string.version_report), otaVersionInfo.version));
        tvOTAVersion.setVisibility(View.INVISIBLE);
        if (upgradeType == UpgradeType.gimbal) {
            tvTitle.setText(ResourceManager.getString(R.string.ota_gimbal_firmware_update));
        }
        llOTAUpgraded.setVisibility(View.VISIBLE);
    }

    /**
     * Switches to the flashing screen once the upload reaches 100%. The status image background
     * must be an AnimationDrawable for the cast, and message 0 is queued for 60000 ms as the
     * timeout.
     */
    public void flashingOTAFirmware() {
        pageType = ViewState.flashing;
        EventBus.getDefault().post(new MessageEvent(EventType.DISAPPEAR_RED_POINT));
        ActionBarBean actionBarBean = ActionBarBean.build().setTitle(ResourceManager.getString(R.string.firmware_upgrade)).setLeftButton(R.drawable.back_icon)
                .setLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isCancelUpdate();
                    }
                });
        initActionBar(actionBarBean);
        rlUploading.setVisibility(View.GONE);
        llUploaded.setVisibility(View.GONE);
        tvUpgradeStatus.setText(ResourceManager.getString(R.string.uploadSuccessAndNowUpgradingAutomatically));
        tvOTAVersion.setText(ResourceManager.getString(R.string.upgradingAutomaticallyPleaseHoldOnAFewMinutes));
        ivUpgradeStatus.setBackgroundResource(R.drawable.animation_upgrafing_ota);
        btnBack.setVisibility(View.GONE);
        anim = (AnimationDrawable) ivUpgradeStatus.getBackground();
        anim.start();
        llOTAUpgraded.setVisibility(View.VISIBLE);
        handler.sendEmptyMessageDelayed(0, 60000);
    }

    /**
     * Aircraft upload finished. The ring is set to 100 and uploadSuccess lets back finish
     * directly. Message 1 is queued to show the completion screen after the reboot delay, the
     * animated update GIF is shown, and a preference flag records the copter update.
     */
    public void uploadAircraftFirmwareSuccessful() {
        setUploadeProgress(100, false);
        pageType = ViewState.uploadSuccess;
        handler.sendEmptyMessageDelayed(1, diappearSecondsLeft);

        VersionUpdateActivity.setDroneFirmwareNeedToUpgrade(false);

        EventBus.getDefault().post(new MessageEvent(EventType.DISAPPEAR_RED_POINT));
        ActionBarBean actionBarBean = ActionBarBean.build().setTitle(ResourceManager.getString(R.string.firmware_upgrade)).setLeftButton(R.drawable.back_icon)
                .setLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isCancelUpdate();
                    }
                });
        initActionBar(actionBarBean);
        rlUploading.setVisibility(View.GONE);
        llUploaded.setVisibility(View.VISIBLE);
        tvOTAVersion.setVisibility(View.VISIBLE);
        Glide.with(this).load(R.raw.gif_drone_update)
                .asGif()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(ivDroneFirmwareInstalling);
        if (upgradeType == UpgradeType.gimbal) {
            tvTitle.setText(ResourceManager.getString(R.string.ota_gimbal_firmware_update));
        }
        PreferenceUtil.putBoolean("is_copter_firmware_update", true);
    }


    /**
     * Sets uploadFailed so the next ring tap re-uploads rather than re-downloads, and shows the
     * error ring with a reupload label.
     */
    public void uploadAircraftFirmwareFailed() {

        pageType = ViewState.uploadFailed;
        ToastUtil.showMidToast(this, ResourceManager.getString(R.string.firmware_upload_failed));
        rpbDownloadProgress.goWrong(ResourceManager.getString(R.string.reupload));
        tvFirmwareDownloadingStatusText.setText(ResourceManager.getString(R.string.firmware_upload_failed));//固件上传失败
        tvMentionText.setText(ResourceManager.getString(R.string.attention_please_check_your_drone));//固件上传失败界面提示更新前要校验飞行器
        tvOTAVersion.setVisibility(View.INVISIBLE);
        if (upgradeType == UpgradeType.gimbal) {
            tvTitle.setText(ResourceManager.getString(R.string.ota_gimbal_firmware_update));
        }
    }

    /**
     * The action button and the download/progress block are shown alternately; these two helpers
     * switch between them.
     */
    public void showLoadingLayout() {
        btnDownloadFirwareOrUploadFirmware.setVisibility(View.INVISIBLE);
        findViewById(R.id.llDownload).setVisibility(View.VISIBLE);
    }

    public void hideLoadingLayout() {
        btnDownloadFirwareOrUploadFirmware.setVisibility(View.VISIBLE);
        findViewById(R.id.llDownload).setVisibility(View.GONE);
    }

    /**
     * Back goes through the same cancel check as the action bar button instead of closing
     * directly.
     */
    @Override
    public void onBackPressed() {
        isCancelUpdate();
    }


    /**
     * In the success states the activity finishes directly. Otherwise a dialog asks first; on
     * confirm it cancels any copter ROM update, the single download and every gimbal download,
     * then finishes. The cancel callback sets the clicked button's view to GONE.
     */
    public void isCancelUpdate() {

        if (pageType == ViewState.uploadSuccess || pageType == ViewState.flashSuccess) {
            selfFinish(UpgradeResult.success);
        } else {
            GlobalDialog globalDialog = new GlobalDialog(currentActivity);
            globalDialog.setTitle(R.string.dialog_Prompt);
            globalDialog.setMessage(ResourceManager.getString(R.string.is_cancel_update_firmware));
            globalDialog.setShowCancelBtn(true);
            globalDialog.setCancelBtnText(ResourceManager.getString(R.string.cancel));
            globalDialog.setConfirmBtnText(ResourceManager.getString(R.string.sure));
            globalDialog.setOnCancelClick(new GlobalDialog.OnCancelClick() {
                @Override
                public void OnClick(View btn) {
                    btn.setVisibility(View.GONE);
                }
            });
            globalDialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
                @Override
                public void OnClick(View btn) {
                    if (copterClient != null) {
                        copterClient.cancelRomUpdate();
                    }
                    if (httpHandler != null) {
                        httpHandler.cancel();
                    }
                    if (httpHandlers != null) {
                        for (int p = 0; p != httpHandlers.length; p++) {
                            httpHandlers[p].cancel();
                        }
                    }

                    selfFinish(UpgradeResult.failure);
                }
            });
            globalDialog.show();
        }
    }


    private void resetDownloadProgress() {
        downloadProgress = 0;
        rpbDownloadProgress.setProgress(downloadProgress);
    }

    /**
     * Weights the two downloads into one bar: the bootloader takes 0–3 and the firmware 3–100.
     * Examples: bootloader 50 gives 1, firmware 50 gives 51, firmware 100 gives 100. The value
     * only rises, so resetDownloadProgress is needed before a retry.
     */
    private void setDownloadProgress(int progress, boolean isBootloader) {
        pageType = ViewState.downloading;
        int tempProgress;
        if (isBootloader) {
            tempProgress = progress * 3 / 100;
        } else {
            tempProgress = progress * 97 / 100 + 3;
        }
        if (downloadProgress < tempProgress) {
            downloadProgress = tempProgress;
        }
        rpbDownloadProgress.setProgress(downloadProgress);
    }

    private void resetUploadProgress() {
        uploadProgress = 0;
        rpbDownloadProgress.setProgress(uploadProgress);
    }

    /**
     * Same 3/97 weighting and rising-only rule for uploads; resetUploadProgress clears it before
     * each new upload attempt.
     */
    private void setUploadeProgress(int progress, boolean isBootloader) {
        pageType = ViewState.uploading;
        int tempProgress;
        if (isBootloader) {
            tempProgress = progress * 3 / 100;
        } else {
            tempProgress = progress * 97 / 100 + 3;
        }
        if (uploadProgress < tempProgress) {
            uploadProgress = tempProgress;
        }
        rpbDownloadProgress.setProgress(uploadProgress);
    }

    /**
     * Steps of the update flow stored in pageType: download, upload, and for the gimbal a separate
     * flashing step with its own result.
     */
    public enum ViewState {
        readyDownload, downloading, downloadFailed, downloadSuccessReadyToUpload, uploading, uploadFailed, uploadSuccess, flashing, flashSuccess, flashFailure
    }

    /**
     * The result argument is not used; every outcome just finishes the activity.
     */
    private void selfFinish(UpgradeResult upgradeResult) {
        finish();
    }
}
