/*
 * Shows a grid of thumbnails from one of two sources and lets the user select items to download or
 * delete: files in a local directory, or files listed by a ball camera over Wi‑Fi. Both sources
 * fill the one shared vector mPhotoesListFromBallCamera, which the inner adapter reads directly,
 * so each reload replaces that vector and then rebuilds or notifies the grid. Two flags drive the
 * buttons. isCamera picks the source. isFirstStep picks browse mode, where a tap opens a
 * full-screen pager, or selection mode, where a tap toggles an item. Downloads go through a bound
 * DownloadService whose binder arrives asynchronously in conn, and a broadcast receiver keeps the
 * count of active downloads current. Camera deletions run as parallel HTTP requests whose
 * completions are counted down before a delayed handler message reloads the camera listing.
 */
package com.app.ehang.copter.activitys.camera.activitys;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.album.UILImagePagerActivity;
import com.app.ehang.copter.activitys.NewHome.service.DMission;
import com.app.ehang.copter.activitys.NewHome.service.DownloadService;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.camera.previewer.MsgPreviewer;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.CameraNewResult;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.utils.CameraUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class ThumbnailActivity extends BaseActivity implements View.OnClickListener {

    private GridView mGridview;//相册的每个缩略图
    private DisplayImageOptions displayOptions; //图片显示相关设置
    /**
     * Created in initClickEvents. It handles only message what 2, which reloads the camera
     * listing; deleteItemsInBallCamera posts that message once a delete batch finishes.
     */
    public Handler mHandler;

    /**
     * Despite its name it holds the list for both modes. The btLocalFloder, btMore and
     * btDownloadingMissionList handlers show a "reading" toast instead of acting while it is null.
     */
    Vector<MsgPreviewer> mPhotoesListFromBallCamera = null;//存放相册列表数据，包括本地和云台文件
    boolean isCamera = false;//当前相册状态，true是云台相册，false是本地拍摄的相册
    /**
     * reFlush reads it: true clears every selection and hides the selection buttons, false enables
     * selecting.
     */
    boolean isFirstStep = true;//是否处于第一步，为true时则只有"更多"按钮可用
    /**
     * Set to true on every btCamera tap, so the "connected" toast appears once per entry into
     * camera mode; the first successful listing clears it.
     */
    boolean isFirstEnterCameraMode = true;//是否是第一次进入云台模式，每次进入云台模式则需要置i为true

    private TextView mDownloadingSum;//正在下载的图片总数
    private ImageButton btLocalFolder; //按键，切换到本地相册
    private ImageButton btCamera; //按键，切换到云台相册
    private ImageButton btCancel; //按键，取消选择，返回到第一步
    private ImageButton btDownloadMe; //按键，开始下载选定的图片
    private ImageButton btDelete; //按键，删除所有选中的内容
    private TextView btMore; //按键，跳转到第二步选择界面
    GlobalDialog deleteDialog;
    /**
     * Null until onServiceConnected runs and null again after onServiceDisconnected.
     * addDownloadTask, openCameraModel and the listing callbacks call it without a null check, so
     * they rely on the binding having completed.
     */
    private DownloadService.MyDownloadBinder mDownloadService = null; //下载服务的Binder

    public MyAdapter myAdapter = null; //数据适配器，将云台或本地的图片数据适配为布局相关数据
    private myReceiver mBroDownDetailsReceiver = null;
    private IntentFilter filterDownloadReceiver;

    /**
     * Countdown of outstanding camera delete requests: set to the batch size before the requests
     * start, then decremented by each success or failure callback.
     */
    public int mDeletingPhotoesSum = 0;//正在删除的文件总数目
    /**
     * Delay in milliseconds between the last delete callback and the listing reload posted as
     * message 2.
     */
    public int reflushInterval = 700;//写死的删除云台后再刷新时的时间间隔，

    /**
     * Receives the binder produced by bindService in startDownloadService. On connect it recounts
     * the active missions at once, so the badge is correct before any broadcast arrives.
     */
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDownloadService = (DownloadService.MyDownloadBinder) service;
            List<DMission> list = mDownloadService.getOperatingMissionsList();
            reFlushDownloadingSum(list);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mDownloadService = null;

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the views must be found before the service and receiver update
        // mDownloadingSum, and loadLocalFloderData creates myAdapter, which reFlush and the
        // selection helpers require to be non-null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_thumbnail);
        initBaseWidges();
        initClickEvents();
        startDownloadService();
        RegisteDownloadingDetailsReceiver();
        loadLocalFloderData();

    }

    /**
     * 加载本地相册中的文件，在此步骤进行1、时间排序2、加载时的No data tip
     */
    private void loadLocalFloderData() {

        // Hides the camera-only status views, because this also runs when switching back from
        // camera mode.
        findViewById(R.id.tvConnectingCamera).setVisibility(View.INVISIBLE);
        findViewById(R.id.pbLoadingBar).setVisibility(View.INVISIBLE);
        findViewById(R.id.tvFailConnectTip).setVisibility(View.INVISIBLE);

        // A new vector replaces the old one instead of clearing it; initThumnailGrid then builds a
        // new adapter that reads the new reference.
        mPhotoesListFromBallCamera = new Vector<MsgPreviewer>();
        File dir = new File(StaticValues.sElralioRealPhotoDirPath);
        File[] files = dir.listFiles();
        // listFiles returns null when the directory is missing or unreadable; the list then stays
        // empty and the no-data toast below is shown.
        if (files != null) {
            saveLocalFilePathsAndListByDownloadTime(files);
        }
        initThumnailGrid();
        if (mPhotoesListFromBallCamera.size() == 0) {
            ToastUtil.showLongToast(this, App.getInstance().getString(R.string.toast_nophoto_novideo));
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 按时间排序、保存所有文件
     *
     * @param files
     */
    private void saveLocalFilePathsAndListByDownloadTime(File[] files) {
        // Sorts in place. For every pair (i, j), the two entries are swapped when file i is newer
        // than file j, which leaves the array newest first. Trace with modification times 1, 2, 3:
        // i=1 swaps with j=0, giving 2, 1, 3; i=2 swaps with j=0, giving 3, 1, 2, then with j=1,
        // giving 3, 2, 1. It costs n² comparisons.
        int count1, count2;
        for (count1 = 0; count1 != files.length; count1++) {
            for (count2 = 0; count2 != files.length; count2++) {
                if (files[count1].lastModified() > files[count2].lastModified()) {
                    File tempFile = files[count1];
                    files[count1] = files[count2];
                    files[count2] = tempFile;
                }
            }
        }

        for (count1 = 0; count1 != files.length; count1++) {
            MsgPreviewer mp = new MsgPreviewer("file://" + files[count1]);
            mPhotoesListFromBallCamera.add(mp);
        }
    }

    private void initBaseWidges() {
        mGridview = (GridView) findViewById(R.id.mPreviewGridview);
        mDownloadingSum = (TextView) findViewById(R.id.icDownloadingNum);
        btLocalFolder = (ImageButton) findViewById(R.id.btLocalFloder);
        btCamera = (ImageButton) findViewById(R.id.btCamera);
        btCancel = (ImageButton) findViewById(R.id.btCancel);
        btDownloadMe = (ImageButton) findViewById(R.id.btDownloadMe);
        btDelete = (ImageButton) findViewById(R.id.btDelete);
        btMore = (TextView) findViewById(R.id.btMore);
        // Runs before the service binds, so mDownloadService is still null and the badge shows
        // "0".
        reFlushDownloadingNum(0);

    }

    public void initClickEvents() {
        findViewById(R.id.btLocalFloder).setOnClickListener(this);
        findViewById(R.id.btCamera).setOnClickListener(this);
        findViewById(R.id.btMore).setOnClickListener(this);
        findViewById(R.id.btCancel).setOnClickListener(this);
        findViewById(R.id.btDownloadMe).setOnClickListener(this);
        findViewById(R.id.btDelete).setOnClickListener(this);
        findViewById(R.id.btBackToMainDlg).setOnClickListener(this);
        findViewById(R.id.btDownloadingMissionList).setOnClickListener(this);
        // Created on the main thread, so handleMessage runs there and may touch views.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2: {
                        reflushListFromBallCamara();
                        break;
                    }
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * 根据当前相册模式和步骤刷新界面按钮
     */
    public void reFlush() {
        // Highlights the tab of the current source and tells the adapter which mode it is in.
        if (isCamera == false) {
            btLocalFolder.setBackgroundResource(R.mipmap.btn_actionbar_button_clicked);
            btCamera.setBackgroundResource(R.mipmap.btn_actionbar_button_noclick);
            setInLocalFolderMode();
        } else {
            btLocalFolder.setBackgroundResource(R.mipmap.btn_actionbar_button_noclick);
            btCamera.setBackgroundResource(R.mipmap.btn_actionbar_button_clicked);
            setInCameraMode();
        }

        // Browse mode: selections are cleared, taps no longer select, and only the "more" button
        // is offered.
        if (isFirstStep) {
            resetChoose();
            setBanChoose();
            btCancel.setVisibility(View.GONE);
            btDownloadMe.setVisibility(View.GONE);
            btDelete.setVisibility(View.GONE);
            btMore.setVisibility(View.VISIBLE);
        } else {
            setCanChoose();
            btMore.setVisibility(View.GONE);
            // Selection mode: cancel and delete appear for both sources, but download is offered
            // only for camera files.
            if (isCamera) {
                btCancel.setVisibility(View.VISIBLE);
                btDownloadMe.setVisibility(View.VISIBLE);
                btDelete.setVisibility(View.VISIBLE);
            } else {
                btDownloadMe.setVisibility(View.GONE);
                btCancel.setVisibility(View.VISIBLE);
                btDelete.setVisibility(View.VISIBLE);
            }
        }
        // Needs myAdapter to be non-null, so reFlush can only run after initThumnailGrid. getView
        // reads isFirstStep for the check-mark views, so a redraw is required here.
        myAdapter.notifyDataSetChanged();
    }

    /**
     * 添加下载任务
     *
     * @param toDownloadTasks 需要下载的内容列表
     */
    public void addDownloadTask(Vector<MsgPreviewer> toDownloadTasks) {
        // Hands the selected items to the service; the binder must already be connected.
        mDownloadService.addRealDownloadMissions(toDownloadTasks);
    }

    /**
     * 将适配器切换为本地相册模式
     */
    public void setInLocalFolderMode() {
        if (myAdapter != null)
            myAdapter.setLoaclFolderMode();
    }

    /**
     * 将适配器切换为云台相册模式
     */
    public void setInCameraMode() {
        if (myAdapter != null)
            myAdapter.setCameraMode();
    }

    /**
     * 刷新正在下载的图片总数
     *
     * @param currNum 满足一定条件时统计为正在下载的图片总数，具体见reFlushDownloadingSum
     */
    public void reFlushDownloadingNum(int currNum) {
        // The argument is shown only while bound; otherwise the badge reads "0" whatever value was
        // passed.
        if (mDownloadService != null) {
            String s = String.valueOf(currNum);
            mDownloadingSum.setText(s);
        } else {
            mDownloadingSum.setText("0");
        }
    }

    /**
     * 重置已选id
     */
    public void resetChoose() {
        // Clears the isChoosed flag on every item of the current list, then redraws the grid.
        myAdapter.resetChooesedItems();
        myAdapter.notifyDataSetChanged();
    }

    /**
     * 设置可以点选界面中的图片，使之可以文件中显示选中状态
     */
    public void setCanChoose() {
        myAdapter.setisCanChoose(true);
    }

    /**
     * 界面中显示的图片状态，使之不会显示为选中状态
     */
    public void setBanChoose() {
        myAdapter.setisCanChoose(false);
    }

    /**
     * 取得已选中的图片
     *
     * @return 已选中的图片
     */
    public Vector<MsgPreviewer> getChoosedTasks() {
        // The empty vector assigned first is replaced by the adapter's new vector of selected
        // items. The caller gets a new vector, but its elements are the same MsgPreviewer objects
        // the grid shows.
        Vector<MsgPreviewer> tempV = new Vector<MsgPreviewer>();
        tempV = getChoosedItem();
        return tempV;
    }

    /**
     * 用于接收连接Ehang Camera之后的回调结果，回调结果则直接进入刷新事件
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, so results from StepsActivity (request 1) and from the pager
        // (request 0) are handled alike. HAD_SWITCH_WIFI enters camera mode; NEED_UPDATE_LIST
        // reloads whichever source is showing.
        if (resultCode == StaticValues.HAD_SWITCH_WIFI) //连接Wifi成功
            openCameraModel();
        else if (resultCode == StaticValues.NEED_UPDATE_LIST) { //刷新
            ToastUtil.showLongToast(this, App.getInstance().getString(R.string.toast_somefiles_had_been_changed_reflushing));
            if (!isCamera)
                loadLocalFloderData();
            else
                reflushListFromBallCamara();
        }

    }

    /**
     * 判断当前wifi热点状态
     *
     * @return
     */
    public boolean isWifiEnabled() {
        // Returns true only when the Wi‑Fi radio is enabled and the Wi‑Fi network reports
        // connected; an enabled but unassociated radio gives false.
        boolean temp = false;
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            temp = mWifi.isConnected();
        }
        return temp;
    }

    /**
     * 连接成功后执行此函数进入云台的操作及刷新等。
     */
    public void openCameraModel() {

        // Downloads are paused before the listing request. Both listing callbacks resume them with
        // restartDownloadingMissions(true), so this pause must always be followed by
        // reflushListFromBallCamara, as it is below.
        mDownloadService.pauseDowningMissions();

        findViewById(R.id.tvFailConnectTip).setVisibility(View.INVISIBLE);
        findViewById(R.id.pbLoadingBar).setVisibility(View.VISIBLE);
        // isCamera is set before reFlush so the tab highlight and buttons switch at once. The list
        // is then emptied and notified so the old local thumbnails vanish while the listing loads.
        isCamera = true;
        reFlush();
        mPhotoesListFromBallCamera = new Vector<MsgPreviewer>();
        myAdapter.notifyDataSetChanged();
        ToastUtil.showShortToast(this, App.getInstance().getString(R.string.toast_connecting));
        reflushListFromBallCamara();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btLocalFloder: {
                // Switches to local mode, refreshes the buttons, and reloads the directory (which
                // rebuilds the adapter and calls reFlush again), then clears selections.
                if (mPhotoesListFromBallCamera != null) {
                    isCamera = false;
                    reFlush();
                    loadLocalFloderData();
                    resetChoose();
                } else
                    ToastUtil.showShortToast(this, App.getInstance().getString(R.string.toast_reading_ballcamera));
                break;
            }
            case R.id.btCamera: {
                isFirstEnterCameraMode = true;//标记是否是第一次进入云台界面，是则会显示连接成功的toast
                // With no Wi‑Fi connection the user goes through StepsActivity, whose
                // HAD_SWITCH_WIFI result enters camera mode in onActivityResult.
                if (isWifiEnabled() == false) {
                    Intent intent = new Intent(this, StepsActivity.class);
                    startActivityForResult(intent, 1);
                } else {
                    WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    WifiInfo info = wifiMgr.getConnectionInfo();
                    String wifiId = null;
                    if (info != null) {
                        wifiId = info.getSSID();
                    }
                    // The connected SSID is matched by substring against three configured names,
                    // so a name that getSSID returns wrapped in quotes still matches. Any other
                    // network goes through StepsActivity.
                    if (wifiId.contains(StaticValues.sBallCameraWifiSSID1) || wifiId.contains(StaticValues.sBallCameraWifiSSID2)
                            || wifiId.contains(StaticValues.sBallCameraWifiSSID3))
                        openCameraModel();
                    else {
                        Intent intent = new Intent(this, StepsActivity.class);
                        startActivityForResult(intent, 1);
                    }
                }
                break;
            }
            case R.id.btCancel: {
                // Returns to browse mode; reFlush clears the selections.
                isFirstStep = true;
                reFlush();
                break;
            }
            case R.id.btDownloadMe: {
                // Queues the selection but stays in selection mode; only the check marks are
                // cleared afterwards.
                Vector<MsgPreviewer> tempV = getChoosedTasks();
                if (tempV.size() > 0) {
                    addDownloadTask(tempV);
                    ToastUtil.showMidToast(ThumbnailActivity.this, App.getInstance().getString(R.string.toast_downloading));
                }
                resetChoose();
                break;
            }
            case R.id.btDelete: {
                // A new dialog is built on each tap. The deletion runs only in the confirm
                // callback, so nothing is removed until the user confirms.
                deleteDialog = new GlobalDialog(this);
                deleteDialog.setTitleGone();
                deleteDialog.setMessage(ResourceManager.getString(R.string.are_you_sure_to_delete_this_file));
                deleteDialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
                    @Override
                    public void OnClick(View view) {
                        // The selection is read when the user confirms, not when the dialog was
                        // opened.
                        Vector<MsgPreviewer> tempV = getChoosedTasks();
                        int count;
                        if (tempV.size() > 0) {
                            if (isCamera) {
                                // The counter is set to the full batch before any request starts,
                                // so an early callback cannot reach zero and trigger the reload
                                // too soon. The loop only starts the asynchronous requests.
                                mDeletingPhotoesSum = tempV.size();
                                for (count = 0; count < tempV.size(); count++) {
                                    deleteItemsInBallCamera(tempV.elementAt(count).getUrl());
                                }
                            } else {
                                // Local deletions run synchronously, so the toast and reload
                                // follow at once. The toast reports the number selected, not the
                                // number of files actually removed.
                                for (count = 0; count < tempV.size(); count++) {
                                    deleteItemsInLocalFolder(tempV.elementAt(count).getUrl());
                                }
                                ToastUtil.showLongToast(ThumbnailActivity.this, App.getInstance().getString(R.string.toast_success_to_delete_n_files, tempV.size()));
                                loadLocalFloderData();
                            }
                        } else
                            ToastUtil.showShortToast(ThumbnailActivity.this, App.getInstance().getString(R.string.toast_no_items_be_choosed));
                    }
                });
                deleteDialog.setShowCancelBtn(false);
                deleteDialog.show();
                break;
            }
            case R.id.btMore: {
                // Enters selection mode; reFlush enables choosing and swaps the buttons.
                if (mPhotoesListFromBallCamera != null) {
                    isFirstStep = false;
                    reFlush();
                } else
                    ToastUtil.showShortToast(this, App.getInstance().getString(R.string.toast_reading_ballcamera));
                break;
            }
            case R.id.btBackToMainDlg: {
                onBackPressed();
                break;
            }
            case R.id.btDownloadingMissionList: {
                if (mPhotoesListFromBallCamera != null) {
                    Intent intent = new Intent(this, DownloadActivity.class);
                    startActivity(intent);
                } else
                    ToastUtil.showShortToast(this, App.getInstance().getString(R.string.toast_reading_ballcamera));
                break;
            }

        }
    }

    /**
     * 删除本地文件
     *
     * @param URL 要删除的本地文件地址
     */
    public void deleteItemsInLocalFolder(String URL) {
        String url = URL.substring(7, URL.length());
        File file = new File(url);
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    /**
     * 删除云台上的文件
     *
     * @param URL 要删除的文件网络地址
     */
    public void deleteItemsInBallCamera(final String URL) {
        // The progress bar stays visible until the listing callbacks hide it after the reload.
        findViewById(R.id.pbLoadingBar).setVisibility(View.VISIBLE);
        ToastUtil.showLongToast(this, App.getInstance().getString(R.string.toast_deleting) + " " + URL + "....");
        // CameraUtil turns the item URL into a delete URL, and a plain GET to that URL performs
        // the deletion.
        String deleteURL = CameraUtil.getDeleteURL(URL);
        LogUtils.d("deleted image url:" + deleteURL);
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, deleteURL, new RequestCallBack<File>() {
            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                // The substring starts at the last "/", so the slash is kept: ".../DCIM/a.jpg"
                // shows as "/a.jpg" before the "deleted" text.
                ToastUtil.showMidToast(getApplicationContext(),
                        URL.substring(URL.lastIndexOf("/"), URL.length()) + App.getInstance().getString(R.string.toast_deleted));
                // The same countdown runs on success and on failure, so one failed request still
                // lets the batch finish. With three items the callbacks take the counter 3→2→1→0,
                // and only the third posts message 2 after reflushInterval ms. Clamping to zero
                // covers extra callbacks.
                mDeletingPhotoesSum--;
                if (mDeletingPhotoesSum <= 0) {
                    mDeletingPhotoesSum = 0;
                    ToastUtil.showLongToast(getApplicationContext(), App.getInstance().getString(R.string.toast_all_deleted_and_reflush_myface));
                    mHandler.sendEmptyMessageDelayed(2, reflushInterval);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                ToastUtil.showLongToast(getApplicationContext(),
                        URL.substring(URL.lastIndexOf("/"), URL.length()) + App.getInstance().getString(R.string.toast_delete_failed));
                mDeletingPhotoesSum--;
                if (mDeletingPhotoesSum <= 0) {
                    mDeletingPhotoesSum = 0;
                    ToastUtil.showLongToast(getApplicationContext(), App.getInstance().getString(R.string.toast_all_deleted_and_reflush_myface));
                    mHandler.sendEmptyMessageDelayed(2, reflushInterval);
                }
            }
        });
    }

    /**
     * Listens for this action string, which myReceiver checks again; unbindDownloadService
     * unregisters it.
     */
    public void RegisteDownloadingDetailsReceiver() {
        mBroDownDetailsReceiver = new myReceiver();
        filterDownloadReceiver = new IntentFilter();
        filterDownloadReceiver.addAction("com.elralio.downloadingdetails");
        registerReceiver(mBroDownDetailsReceiver, filterDownloadReceiver);
    }

    /**
     * 开启下载服务
     */
    public void startDownloadService() {
        // startService before bindService keeps the service running after this activity unbinds,
        // instead of tying its life to the binding alone.
        Intent intent = new Intent(this, DownloadService.class);
        startService(intent);
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * 页面关闭时注销BrocastReciver和各种Service
     */
    public void unbindDownloadService() {
        // The receiver is unregistered and the service unbound whether or not the binder is
        // connected. finish() runs in every case.
        if (mBroDownDetailsReceiver != null) {
            unregisterReceiver(mBroDownDetailsReceiver);
            mBroDownDetailsReceiver = null;
        }
        if (conn != null) {
            unbindService(conn);
            System.gc();
        }
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDownloadService();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 取得已经选中的数据
     *
     * @return
     */
    public Vector<MsgPreviewer> getChoosedItem() {
        return myAdapter.getChoosedItems();
    }

    public void reflushListFromBallCamara() {

        // Loading views are shown here and hidden in both callbacks.
        findViewById(R.id.pbLoadingBar).setVisibility(View.VISIBLE);
        findViewById(R.id.tvConnectingCamera).setVisibility(View.VISIBLE);
        // Clears xUtils' shared static HTTP cache, which is process-wide, not only for this
        // request.
        HttpUtils.sHttpCache.clear();//刷新列表之前需要清空本地缓存
        // Requests Type.all. In this activity only onSuccessWithoutDate and onFailure act; the
        // dated variants do nothing.
        CameraUtil.newInstance().getResource(CameraUtil.newInstance().new CameraResultCallBack(CameraUtil.Type.all) {
            @Override
            public void onSuccessWithDateAndFolder(List<CameraNewResult.ItemMsg> fLWithDPicKeyValueDatas, CameraUtil.AnalysRoad analysRoad) throws Exception {

            }

            @Override
            public void onSuccessWithDate(List<CameraNewResult.ItemMsg> fWithDPicKeyValueDatas, CameraUtil.AnalysRoad analysRoad) throws Exception {

            }

            @Override
            public void onSuccessWithoutDate(List<String> fWithoutDPicURLs, CameraUtil.AnalysRoad analysRoad) {

                findViewById(R.id.pbLoadingBar).setVisibility(View.INVISIBLE);
                findViewById(R.id.tvFailConnectTip).setVisibility(View.INVISIBLE);
                findViewById(R.id.pbLoadingBar).setVisibility(View.INVISIBLE);
                findViewById(R.id.tvConnectingCamera).setVisibility(View.INVISIBLE);

                // If the user switched back to local mode before the reply arrived, the listing is
                // discarded and only the downloads are resumed.
                if (isCamera) {
                    if (fWithoutDPicURLs.size() > 0)
                        StaticValues.sBallCameraImagesIPAdress = fWithoutDPicURLs.get(0).substring(0, fWithoutDPicURLs.get(0).lastIndexOf("/") + 1);
                    if (isFirstEnterCameraMode) {
                        isFirstEnterCameraMode = false;
                        ToastUtil.showLongToast(getApplicationContext(), App.getInstance().getString(R.string.toast_ballcamera_connect_succ));
                    }
                    mPhotoesListFromBallCamera = new Vector<MsgPreviewer>();
                    // Video URLs get the query suffix before being stored, so that suffixed URL is
                    // what selection, download, delete and the pager receive.
                    for (String str : fWithoutDPicURLs) {
                        if (CameraUtil.isVideoFile(str) == true)//如果是视频文件，则拼接参数为显示缩略图
                            str += "?act=thm";

                        MsgPreviewer mp = new MsgPreviewer(str);
                        mPhotoesListFromBallCamera.add(mp);
                    }
                    if (mPhotoesListFromBallCamera.size() == 0)
                        ToastUtil.showLongToast(getApplicationContext(), App.getInstance().getString(R.string.toast_nodata_in_camera));
                    // Rebuilds the adapter for the new vector and refreshes the buttons.
                    initThumnailGrid();
                }
                // Resumes the downloads paused in openCameraModel; the failure path does the same,
                // so every pause is paired with a restart.
                mDownloadService.restartDownloadingMissions(true);
            }

            @Override
            public void onFailure(String errorRoad) {

                // Besides the toast, failure leaves a tip text on screen, which stays until the
                // next openCameraModel hides it.
                findViewById(R.id.tvConnectingCamera).setVisibility(View.INVISIBLE);
                findViewById(R.id.pbLoadingBar).setVisibility(View.INVISIBLE);
                ToastUtil.showLongToast(getApplicationContext(), App.getInstance().getString(R.string.toast_ballcamera_connect_failed));
                ((TextView) findViewById(R.id.tvFailConnectTip))
                        .setText(App.getInstance().getString(R.string.toast_ballcamera_connect_failed));
                findViewById(R.id.tvFailConnectTip).setVisibility(View.VISIBLE);
                mDownloadService.restartDownloadingMissions(true);
            }
        });
    }

    /**
     * Called after every list replacement. It rebuilds the display options and a new adapter bound
     * to the current vector, attaches the tap handler, then calls reFlush. In browse mode that
     * clears selections, so a reload drops any earlier choice.
     */
    public void initThumnailGrid() {
        //设置图片说明
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_share_preview)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .cacheInMemory(true)
                .cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();

        myAdapter = new MyAdapter(this);
        mGridview.setAdapter(myAdapter);
        mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> paramAdapterView,
                                    View paramView, int position, long paramLong) {
                // In selection mode a tap flips isChoosed on the tapped item and redraws;
                // otherwise the pager opens at that position.
                if (myAdapter.isCanChoose()) {
                    if (mPhotoesListFromBallCamera.elementAt(position).isChoosed())
                        mPhotoesListFromBallCamera.elementAt(position).setIsChoosed(false);
                    else
                        mPhotoesListFromBallCamera.elementAt(position).setIsChoosed(true);
                    myAdapter.notifyDataSetChanged();
                } else {

                    startImagePagerActivity(position);

                }
            }
        });
        reFlush();


    }

    private void startImagePagerActivity(int position) {
        Intent intent = new Intent(this, UILImagePagerActivity.class);
        // Copies every URL in grid order, so the position passed below indexes the same item in
        // the pager.
        String[] ballCameraListStr = new String[mPhotoesListFromBallCamera.size()];
        int count = 0;
        while (count != mPhotoesListFromBallCamera.size()) {
            ballCameraListStr[count] = mPhotoesListFromBallCamera.elementAt(count).getUrl();
            count++;
        }
        // The mode extra is "Album" for local files and "Camera" for the camera listing. The pager
        // is started for a result (request 0), so a NEED_UPDATE_LIST it returns reloads the list.
        if (isCamera == false)
            intent.putExtra("com.nostra13.example.universalimageloader.MODE", "Album");
        else
            intent.putExtra("com.nostra13.example.universalimageloader.MODE", "Camera");

        intent.putExtra("com.nostra13.example.universalimageloader.IMAGES", ballCameraListStr);
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);

        startActivityForResult(intent, 0);
    }

    public void savePhotoesKeyInLocal(List<String> songs) {
        // Serializes the list as a JSON array under the preference key "LocalPhoto";
        // readPhotoKeyInLocal reads the same key back.
        String songStr = GsonUtil.getGson().toJson(songs);
        PreferenceUtil.putString("LocalPhoto", songStr);
    }


    public List<String> readPhotoKeyInLocal() {
        String sp = PreferenceUtil.getString("LocalPhoto");
        // Returns null, not an empty list, when nothing is stored or the stored text is blank.
        if (!StringUtil.isBlank(sp)) {
            List<String> song = (List<String>) GsonUtil.getGson().fromJson(sp, new TypeToken<List<String>>() {
            }.getType());
            return song;
        }
        return null;
    }

    /**
     * Counts missions whose getmCurrProcess is neither 1 nor -1; three missions with values 1, -1
     * and 0 give a count of 1. It sets the text directly, without the binder check done in
     * reFlushDownloadingNum.
     */
    public void reFlushDownloadingSum(List<DMission> list) {
        int downloadingSum = 0;
        for (int count = 0; count != list.size(); count++) {
            if (list.get(count).getmCurrProcess() != 1 && list.get(count).getmCurrProcess() != -1)
                downloadingSum++;
        }
        mDownloadingSum.setText(String.valueOf(downloadingSum));

    }

    /**
     * 相册图片数据适配器类，
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater myInflater;

        private Context context;
        private String modeLoaclFolder = "localFolder";
        private String modeCamera = "camera";
        /**
         * Set by setLoaclFolderMode and setCameraMode, which reFlush calls through
         * setInLocalFolderMode and setInCameraMode.
         */
        private String mMode = modeLoaclFolder;
        /**
         * Toggled by reFlush through setisCanChoose; onItemClick reads it to choose between
         * toggling a selection and opening the pager.
         */
        private boolean isCanChoose = false;
        ImageSize thumbPicSize = new ImageSize(100, 200);

        public MyAdapter(Context c) {
            this.myInflater = LayoutInflater.from(c);
            context = c;
        }

        /**
         * Reads the outer vector and only changes flags; the caller must notify the adapter to
         * redraw.
         */
        public void resetChooesedItems() {
            for (int count = 0; count != mPhotoesListFromBallCamera.size(); count++)
                mPhotoesListFromBallCamera.elementAt(count).setIsChoosed(false);
        }

        /**
         * Builds a new vector of selected items in grid order; it is empty, never null, when
         * nothing is selected.
         */
        public Vector<MsgPreviewer> getChoosedItems() {
            int count = 0;
            Vector<MsgPreviewer> temp = new Vector<MsgPreviewer>();
            while (count != mPhotoesListFromBallCamera.size()) {
                if (mPhotoesListFromBallCamera.elementAt(count).isChoosed())
                    temp.add(mPhotoesListFromBallCamera.elementAt(count));
                count++;
            }
            return temp;
        }

        public void setLoaclFolderMode() {
            mMode = modeLoaclFolder;
        }

        public void setCameraMode() {
            mMode = modeCamera;
        }

        public void setisCanChoose(boolean isCanChoose) {
            this.isCanChoose = isCanChoose;
        }

        public boolean isCanChoose() {
            return isCanChoose;
        }

        @Override
        public int getCount() {
            // The count and items are read live from the outer field, so replacing that vector
            // without a new adapter or a notify would leave the grid out of step.
            return mPhotoesListFromBallCamera.size();
        }

        @Override
        public Object getItem(int pos) {
            return (mPhotoesListFromBallCamera.elementAt(pos));
        }

        @Override
        public long getItemId(int pos) {
            // The position serves as the id, which holds only until the list changes.
            return (pos);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when there is no recycled view; the holder is stored in the
            // tag so reused rows skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = myInflater.inflate(R.layout.share_item_preview, null);
                holder.ivFilepreview = (ImageView) convertView.findViewById(R.id.ivFilepreview);
                holder.isChoosed = (ImageView) convertView.findViewById(R.id.icFilechoosed);
                holder.ivVideo = (ImageView) convertView.findViewById(R.id.ivVideo);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The video marker is set on every bind because recycled rows keep their previous
            // visibility.
            if (CameraUtil.isVideoFile(mPhotoesListFromBallCamera.elementAt(position).getUrl()) == true)
                holder.ivVideo.setVisibility(View.VISIBLE);
            else
                holder.ivVideo.setVisibility(View.INVISIBLE);
            ImageLoader.getInstance().displayImage(mPhotoesListFromBallCamera.elementAt(position).getUrl(),
                    holder.ivFilepreview, displayOptions, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            switch (failReason.getType()) {
                                case IO_ERROR:
                                    LogUtils.d("====IO_EEROR");
                                    break;
                                case DECODING_ERROR:
                                    LogUtils.d("====DECODING_ERROR");
                                    break;
                                case NETWORK_DENIED:
                                    LogUtils.d("====NETWORK_DENIED");
                                    break;
                                case OUT_OF_MEMORY:
                                    LogUtils.d("====OUT_OF_MEMORY");
                                    // On out-of-memory the loader's memory cache is cleared so
                                    // later loads can reclaim that memory.
                                    ImageLoader.getInstance().clearMemoryCache();
                                    break;
                                default:
                                    break;
                            }
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                        }
                    });
            // The check-mark view is hidden in browse mode and shown in selection mode, following
            // the outer isFirstStep.
            if (isFirstStep)
                holder.isChoosed.setVisibility(View.INVISIBLE);
            else {
                holder.isChoosed.setVisibility(View.VISIBLE);
                if (mPhotoesListFromBallCamera.elementAt(position).isChoosed()) {
                }
            }
            return convertView;
        }

        /**
         * Caches the three child views of a row so getView does not look them up again.
         */
        class ViewHolder {
            ImageView ivFilepreview;
            ImageView isChoosed;
            ImageView ivVideo;
        }
    }

    public class myReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Rechecks the action. The broadcast is ignored while the binder is null or the
            // mission list is null.
            if (intent.getAction().equals("com.elralio.downloadingdetails")) {

                if (mDownloadService != null) {
                    List<DMission> list = mDownloadService.getOperatingMissionsList();
                    if (list != null)
                        reFlushDownloadingSum(list);
                }
            }
        }
    }

}
