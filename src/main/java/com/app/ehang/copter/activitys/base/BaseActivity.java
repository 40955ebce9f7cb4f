/*
 * Base for the app's activities, keeping process-wide state in static fields: the copter client,
 * the music player, the set of live activities, the current activity and a main-thread Handler.
 * onCreate adds the activity to that set, registers it on the default EventBus and lazily creates
 * the shared player and client; onDestroy removes it, dismisses its dialogs and unregisters it.
 * onResume keeps the screen on and records the activity as current. The class also builds a custom
 * action bar from an ActionBarBean and shows a reusable progress dialog and a GlobalDialog for
 * tips or guides. closeApplication finishes every tracked activity before ending the process.
 */
package com.app.ehang.copter.activitys.base;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.dialog.MyProgressDialog;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.BaiduStatistical;
import com.app.ehang.copter.utils.CommonUtils;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.DensityUtil;
import com.app.ehang.copter.utils.MusicPlayer;
import com.app.ehang.copter.utils.NetworkUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.file.DebugLogger;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.OnFileUploadListener;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.Set;

public class BaseActivity extends FragmentActivity {
    /**
     * Request codes that come back to onActivityResult.
     */
    protected static final int RESULT_LOAD_IMAGE = 1000;
    protected static final int RESULT_CUT_IMAGE = 1001;
    protected static final int RESULT_TAKE_PHOTO = 1002;
    protected static final int RESULT_REGION_SELECTION = 1003;
    protected static final String CURRENT_CHAT_FRIEND_KEY = "current_chat_friend";
    public static final int RESULT_FIMWARE = 1004;
    public static final String IS_FIRST_SHOW_GIMBAL_NOTICE = "is_first_show_gimbal_notice";
    /**
     * 显示图片路径的intent key
     */
    public static final String IMAGE_PREVIEW_PATH_KEY = "image_preview_path_key";
    public static final String INTENT_STOP_DOWNLOAD_SERVICE = "intentStopDownloadService";
    public static CopterClient copterClient;
    public static Activity currentActivity;
    public static MusicPlayer musicPlayer;
    /**
     * Every activity that has run onCreate here and not yet run onDestroy; closeApplication
     * finishes them all.
     */
    public static Set<Activity> activities = new HashSet<Activity>();
    /**
     * These key templates hold a %s placeholder, so each one yields a separate key per value put
     * in its place.
     */
    public static String SEND_FILE_USER_KEY = "send_file_user_key_%s";
    public static String SEND_IMAGE_USER_KEY = "send_image_user_key_%s";
    public static String REV_FILE_USER_KEY = "rev_file_user_key_%s";
    public static String REV_FILE_PREVIEW_KEY = "rev_file_preview_key_%s";
    /**
     * Simple class name of the last activity to reach onResume; it is not cleared on pause.
     */
    protected static String runningActivity = null;
    public static DebugLogger logger = new DebugLogger();
    protected static final int TTS_DATA_CHECK_CODE = 1002;
    protected CopterUtil copterUtil;
    Vibrator vibrator = null;
    PackageManager manager;
    private MyProgressDialog progressDialog = null;
    private TextView centerTitle;
    private ImageButton rightButton;
    public ImageButton getRightButton() {
        return rightButton;
    }

    protected void setActionBarTitle(String title) {
        if (centerTitle != null) {
            centerTitle.setText(title);
        }
    }

    protected void setActionBarTitle(int resId) {
        if (centerTitle != null) {
            centerTitle.setText(resId);
        }
    }

    private ImageButton actionBarLoading;
    public ImageButton getActionBarLoading() {
        return actionBarLoading;
    }

    /**
     * Needs initActionBar to have run with a non-null bean, because both views used here are set
     * only there. Showing the spinner narrows the title to 150 dp, and hiding it widens the title
     * to 260 dp, converted to pixels by DensityUtil.
     */
    public void SetLoadingVisibility(boolean isVisibility) {

        if (isVisibility) {
            actionBarLoading.setVisibility(View.VISIBLE);
            centerTitle.setMaxWidth(DensityUtil.dip2px(ResourceManager.getContext(),
                    150));
        } else {
            actionBarLoading.setVisibility(View.GONE);
            centerTitle.setMaxWidth(DensityUtil.dip2px(ResourceManager.getContext(),
                    260));
        }
    }

    protected Button right_text_btn;

    /**
     * A null bean leaves the action bar untouched, and each view found in the action_bar layout is
     * configured only if the layout contains it.
     */
    protected void initActionBar(ActionBarBean bean) {
        if (bean != null) {
            View layout = LayoutInflater.from(this).inflate(R.layout.action_bar, null);
            ImageButton leftBtn = (ImageButton) layout.findViewById(R.id.left_btn);
            centerTitle = (TextView) layout.findViewById(R.id.center_title);

            rightButton = (ImageButton) layout.findViewById(R.id.right_btn);
            right_text_btn = (Button) layout.findViewById(R.id.right_text_btn);
            actionBarLoading = (ImageButton) layout.findViewById(R.id.loading);

            // The bean receives the right text button even when no text is set, so callers can
            // reach it later.
            bean.setmRightView(right_text_btn);

            if (right_text_btn != null) {
                // The text button becomes visible only for non-blank text, while a non-null
                // listener is attached either way.
                if (!StringUtil.isBlank(bean.getRightTextBtn())) {
                    right_text_btn.setText(bean.getRightTextBtn());
                    right_text_btn.setVisibility(View.VISIBLE);
                }

                if (bean.getRightTextBtnClickListener() != null) {
                    right_text_btn.setOnClickListener(bean.getRightTextBtnClickListener());
                }
            }


            if (leftBtn != null) {
                // The left button is shown if it has a nonzero icon or a click listener.
                if (bean.getLeftButton() != 0) {
                    leftBtn.setImageResource(bean.getLeftButton());
                    leftBtn.setVisibility(View.VISIBLE);
                }

                if (bean.getLeftButtonClickListener() != null) {
                    leftBtn.setOnClickListener(bean.getLeftButtonClickListener());
                    leftBtn.setVisibility(View.VISIBLE);
                }
            }

            if (centerTitle != null && !StringUtil.isBlank(bean.getTitle())) {
                centerTitle.setText(bean.getTitle());
                centerTitle.setVisibility(View.VISIBLE);
            }

            if (rightButton != null) {
                // The right image button stays hidden without an icon, and its listener is
                // attached only when an icon is set.
                if (bean.getRightButton() != 0) {
                    rightButton.setImageResource(bean.getRightButton());

                    if (bean.getRightButtonClickListener() != null) {
                        rightButton.setOnClickListener(bean.getRightButtonClickListener());
                    }
                    rightButton.setVisibility(View.VISIBLE);
                }
            }

            // Uses the platform action bar; getActionBar() returns null when the theme has none,
            // so this needs a theme with an action bar.
            this.getActionBar().setDisplayShowCustomEnabled(true);
            this.getActionBar().setCustomView(layout);
        }
    }

    public void setTitleSize(float textSize) {
        // Needs the title view that initActionBar sets.
        this.centerTitle.setTextSize(textSize);
    }

    public void hideNavigationBar() { // 隐藏底部的导航栏
        int uiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
        // On KitKat and newer an extra flag is ORed with the hide-navigation flag; older versions
        // get low-profile mode instead.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            uiFlags |= 0x00001000;
        } else {
            uiFlags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        this.getWindow().getDecorView().setSystemUiVisibility(uiFlags);
    }

    @Override
    protected void onDestroy() {
        // Dropped from the shared set first. The dialogs are dismissed so their windows do not
        // outlive the activity.
        activities.remove(this);
        super.onDestroy();
        dismissProgressDialog();
        dismissGlobalDialog();
        unRegisterEventBus();
    }

    protected void shake(long millisecond) {
        // For example, shake(200) builds {0, 200}: no delay, then 200 ms of vibration, played once
        // because the repeat index is -1.
        vibrator = (Vibrator) App.context.getSystemService(App.context.VIBRATOR_SERVICE);
        long[] pattern = {0, millisecond};
        vibrator.vibrate(pattern, -1);
    }

    protected void shake(long[] pattern, int repeatCount) {
        // repeatCount is the pattern index from which Vibrator repeats, and any index other than
        // -1 keeps repeating until the vibration is cancelled.
        vibrator = (Vibrator) App.context.getSystemService(App.context.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, repeatCount); //如果只是震动一次,设置为-1
    }

    protected void initCopterClient() {
        // Each activity gets a fresh CopterUtil, while the CopterClient below is created once and
        // shared by every later activity.
        copterUtil = CopterUtil.newInstance();
        if (copterClient == null) {
            LogUtils.d("实例化 CopterClient");
            // Built with the first activity that reaches this point as its context, and kept in
            // the static field for the life of the process.
            copterClient = new CopterClient(this);
            copterClient.setOnHdopDataUploadListener(new OnFileUploadListener() {

                @Override
                public void onUpload(String filePath) {
                    CommonUtils.uploadHdopCollectedData(filePath);
                }
            });
        }
    }

    static Handler handler = null;

    protected static Handler getHandler() {
        // Created lazily on the main looper, so work posted to it from any thread runs on the UI
        // thread.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity stays tracked from creation until onDestroy removes it.
        activities.add(this);
        LogUtils.d("activity name=" + this.getClass().getSimpleName());
        registerEventBus();
        initMusicPlayer();
        initCopterClient();
    }

    private void initMusicPlayer() {
        if (musicPlayer == null) {
            musicPlayer = new MusicPlayer(getApplicationContext());
        }
    }

    @Override
    protected void onResume() {
        // The keep-screen-on flag is set on every resume, before super.onResume.
        initScreenOn();
        super.onResume();
        runningActivity = this.getClass().getSimpleName();
        // Last resumed activity; it is not cleared when that activity pauses or is destroyed.
        currentActivity = this;
        BaiduStatistical.statisticOn(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaiduStatistical.statisticStop(this);
    }

    protected void initScreenOn() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 测试是否连接
     */
    public static boolean isConnectBluetooth() {
        // False when no client has been created yet.
        return copterClient != null && copterClient.isConnected();
    }

    /**
     * Empty default that subclasses override to handle a MessageEvent on the main thread. EventBus
     * register fails for a subscriber with no onEvent method, so this one lets every subclass
     * register.
     */
    public void onEventMainThread(MessageEvent messageEvent) {

    }

    protected void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    protected void unRegisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * 统一处理静态xml添加的onClick事件
     */
    public void OnClickEvent(View btn) {

    }

    protected boolean checkNetwork() {
        Context context = getApplicationContext();
        return NetworkUtils.isNetworkAvailable(context);
    }

    protected void closeApplication() {
        Log.d(this.getClass().getSimpleName(), "closeApplication: ");
        // Sends a broadcast with the INTENT_STOP_DOWNLOAD_SERVICE action, which only receivers
        // holding App.BROADCAST_PERMISSION get.
        ResourceManager.getContext().sendBroadcast(new Intent(INTENT_STOP_DOWNLOAD_SERVICE), App.BROADCAST_PERMISSION);
        for (Activity activity : activities) {
            activity.finish();
        }
        // Ends the process right after the finish() calls, so the activities' onDestroy may never
        // run.
        System.exit(0);
    }

    @Override
    public void onBackPressed() {
        LogUtils.d(currentActivity + "========currentActivity===========");
        super.onBackPressed();
    }

    public void closeBluetooth() {
        // Does nothing unless the app-level isCloseBluetooth flag is set, and the adapter is
        // disabled only if it is on.
        if (App.getInstance().isCloseBluetooth) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter.isEnabled()) {
                adapter.disable();
            }
        }
    }

    protected void showProgressDialog(String message) {
        // The dialog is built on the first call with that call's message and reused afterwards; a
        // dialog that is already showing is dismissed and shown again.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (progressDialog == null) {
            progressDialog = new MyProgressDialog(this, message);
        }
        // Touches outside the dialog do not dismiss it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    protected void showProgressDialog(String message, boolean isMCancelable) {
        // Here the dialog is created before the showing check, and the cancelable setting is
        // passed only when the dialog is first built.
        if (progressDialog == null) {
            progressDialog = new MyProgressDialog(this, message, isMCancelable);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public MyProgressDialog getProgressDialog() {
        return progressDialog;
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected PackageInfo getAppInfo() {
        manager = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // Flags of 0 request basic package info only; on NameNotFoundException the trace is
            // printed and null is returned.
            packageInfo = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    public void hiddenActionBar() {
        // Same requirement as initActionBar: getActionBar() must not return null.
        this.getActionBar().hide();
    }

    private GlobalDialog globalDialog;

    /**
     * @param title           标题
     * @param msg             消息
     * @param isShowCancelBtn 是否显示取消按钮
     */
    public void showTipDialog(String title, String msg, boolean isShowCancelBtn) {
        // Built once, on this activity, at the first call. While it shows, further
        // calls are ignored. Both buttons just dismiss it.
        if (globalDialog == null) {
            globalDialog = new GlobalDialog(this);
        }
        if (!globalDialog.isShowing()) {
            if (title != null) {
                globalDialog.setTitle(title);
            } else {
                globalDialog.setTitleGone();
            }
            globalDialog.setMessage(msg);
            globalDialog.setShowCancelBtn(isShowCancelBtn);
            globalDialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
                @Override
                public void OnClick(View btn) {
                    globalDialog.dismiss();
                }
            });
            globalDialog.setOnCancelClick(new GlobalDialog.OnCancelClick() {
                @Override
                public void OnClick(View btn) {
                    globalDialog.dismiss();
                }
            });
            globalDialog.show();
        }
    }

    /**
     * @param title           标题
     * @param msg             消息
     * @param isShowCancelBtn 是否显示取消按钮
     */
    public void showGuiderDialog(String title, String msg, boolean isShowCancelBtn, GlobalDialog.OnConfirmClick confirm) {
        // Unlike showTipDialog, every call made while no dialog is showing replaces the old
        // GlobalDialog with a new one, and a call made while one is showing is dropped. The
        // caller's listener handles confirm, while cancel only dismisses.
        if (globalDialog == null || !globalDialog.isShowing()) {
            globalDialog = new GlobalDialog(this);
        } else {
            return;
        }
        if (title != null) {
            globalDialog.setTitle(title);
        } else {
            globalDialog.setTitleGone();
        }
        globalDialog.setMessage(msg);
        globalDialog.setShowCancelBtn(isShowCancelBtn);
        globalDialog.setOnConfirmClick(confirm);
        globalDialog.setOnCancelClick(new GlobalDialog.OnCancelClick() {
            @Override
            public void OnClick(View btn) {
                globalDialog.dismiss();
            }
        });
        globalDialog.show();
    }

    /**
     * @param title           标题
     * @param msg             消息
     * @param isShowCancelBtn 是否显示取消按钮
     */
    public void showGuiderDialog(String title, String msg, String rightBtnText, boolean isShowCancelBtn, GlobalDialog.OnConfirmClick confirm) {
        if (globalDialog == null || !globalDialog.isShowing()) {
            globalDialog = new GlobalDialog(this);
        } else {
            return;
        }
        if (title != null) {
            globalDialog.setTitle(title);
        } else {
            globalDialog.setTitleGone();
        }
        globalDialog.setMessage(msg);
        globalDialog.setShowCancelBtn(isShowCancelBtn);
        globalDialog.setOnConfirmClick(confirm);
        // Same as the other overload, plus custom text for the confirm button.
        globalDialog.setConfirmBtnText(rightBtnText);
        globalDialog.setOnCancelClick(new GlobalDialog.OnCancelClick() {
            @Override
            public void OnClick(View btn) {
                globalDialog.dismiss();
            }
        });
        globalDialog.show();
    }

    /**
     * 隐藏全局弹出框
     */
    public void dismissGlobalDialog() {
        // Only the dialog currently held in globalDialog is dismissed, and it stays in the field
        // for reuse.
        if (globalDialog != null && globalDialog.isShowing()) {
            globalDialog.dismiss();
        }
    }
}
