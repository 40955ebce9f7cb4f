/*
 * Shows the files stored on a camera reached over Wi-Fi as a pull-to-refresh list of date header
 * rows and rows of up to three thumbnails, and lets the user download or delete chosen files.
 * Network changes, the reconnect button, a pull-down and onResume all lead to checkCamera or
 * reflushListFromBallCamara, whose CameraUtil callback turns the camera listing into the flat
 * mMsgOnlineFiles list and the row list mCameraPhotoList that MyAdapter draws. mIsFirstStep
 * separates browse mode, where a tap opens the image pager, from select mode, entered by a long
 * press, where taps toggle files and the host listener is told the count. Deletes go through a
 * queue shared with a worker thread whose callbacks post numbered messages back to mHandler on the
 * main thread. onCreateView must run initView before its other steps, because they use the views,
 * handler and adapter it creates.
 */
package com.app.ehang.copter.activitys.NewHome.album;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.msg.FilePreviewItem;
import com.app.ehang.copter.activitys.NewHome.msg.MsgLocalFile;
import com.app.ehang.copter.activitys.NewHome.service.DownloadService;
import com.app.ehang.copter.activitys.NewHome.update.SDCardUpgradeGuiderActivity;
import com.app.ehang.copter.activitys.NewHome.update.camera.connectivity.CameraUpgradeActivity;
import com.app.ehang.copter.activitys.VersionUpdateActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.camera.previewer.MsgPreviewer;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.CameraNewResult;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.listener.OnNumOfAlbumItemsSelected;
import com.app.ehang.copter.thread.DeleteFileFromBallCameraThread;
import com.app.ehang.copter.utils.CameraUtil;
import com.app.ehang.copter.utils.NetUtils;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.app.ehang.copter.utils.http.Netroid;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder;
import com.bumptech.glide.load.resource.file.FileToStreamDecoder;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.ballcam.BallCamParam;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;

public class CameraAlbumFragment extends BaseFragment implements View.OnClickListener {

    static public boolean mIsSkipMemoryCache = true;
    private static boolean mIsGoToSelectNewWifi = false;
    public static boolean mIsReflushList = false;//为真时在onResume中重新刷新列表
    /**
     * Delay in milliseconds before messages 3, 4 and 5 take effect; with 1500, a confirmed delete
     * of files that are still downloading starts 1.5 s after their download missions are removed,
     * and the result toast shows 1.5 s after the worker reports.
     */
    public static int mDeleteInterval = 1500;
    GlobalDialog deleteDialog;
    private BroadcastReceiver mBroadcastReceiver;
    // View
    private View mView;
    /**
     * Pull-to-refresh list that shows mCameraPhotoList through MyAdapter; initThumnailGrid looks
     * it up again and attaches the adapter and refresh listener.
     */
    private PullToRefreshListView mGridView;
    private LinearLayout mLlNoCamera;
    private ProgressBar mPbLoading;
    private TextView mBtnOpenWifiConnection;

    private LinearLayout mLlNoSDCard;
    private LinearLayout mLlOperations;
    private LinearLayout mLlEmptyContent;
    private TextView mTvDownload;
    private TextView mTvDelete;
    private TextView mBtnReConnection;

    private LinearLayout mLlUpdateTip;
    private TextView mTvUpdateTip;
    private TextView mBtnCloseUpdateTip;
    /**
     * Host callback that receives selection counts, select-mode changes and whether files exist;
     * only newInstance sets it, and several paths call it without a null check.
     */
    private OnNumOfAlbumItemsSelected mOnNumOfAlbumItemsSelected;
    public boolean mIsFirstTime = true;
    // var

    public List<MsgLocalFile> mMsgOnlineFiles = new ArrayList<MsgLocalFile>();
    /**
     * Rows built by groupByDate from the flat file list above: a row whose date is set is a date
     * header, otherwise its list holds one to three files of the same date, in the order of
     * mMsgOnlineFiles.
     */
    public List<FilePreviewItem> mCameraPhotoList = new ArrayList<FilePreviewItem>();
    /**
     * True in browse mode and false in select mode; a long press on a thumbnail clears it and
     * every accepted list refresh sets it back to true.
     */
    public boolean mIsFirstStep = true;

    /**
     * Set by the download and delete buttons and cleared by message 6 about 100 ms later; while it
     * is set, thumbnail loads are allowed to use Glide's memory cache even in browse mode.
     */
    public boolean mIsChangingStatus = false;
    /**
     * Decides which branch the next selectOrUnselectAllItems call takes.
     */
    public boolean mIsAllSelected = false;
    public MyAdapter mMyAdapter = null;
    /**
     * Time of the last accepted list refresh; reflushListFromBallCamara ignores calls made within
     * 500 ms of it.
     */
    private long mLastReflushTime = 0;

    /**
     * Binder of DownloadService, null until onServiceConnected runs and again after
     * onServiceDisconnected; the download and delete buttons need it to be set.
     */
    private DownloadService.MyDownloadBinder mDownloadService = null;
    private ServiceConnection mConn = null;

    /**
     * Holds the list that a confirmed delete of downloading files hands to message 3, which runs
     * deleteMissions on it after mDeleteInterval.
     */
    List<MsgPreviewer> mTempDeleteVector = null;
    /**
     * Row count accumulated by the first pass of groupByDate and used as the loop bound of its
     * second pass; it is not reset between calls.
     */
    private int mRowsSum = 0;
    public Handler mHandler;

    /**
     * Last camera SSID recorded by isCameraOnline or checkCamera.
     */
    private String mWifiSSID = "";

    /**
     * One worker serves every delete: onSuccess posts message 4, while onFailure first empties the
     * static queue, dropping any deletes still waiting, and then posts message 5, each after
     * mDeleteInterval.
     */
    DeleteFileFromBallCameraThread mDeleteFileThread = new DeleteFileFromBallCameraThread(new HttpCallback() {
        @Override
        public void onSuccess(String t) {
            mHandler.sendEmptyMessageDelayed(4, mDeleteInterval);
        }

        @Override
        public void onFailure(HttpException e, String s) {
            DeleteFileFromBallCameraThread.fileQueue.clear();
            mHandler.sendEmptyMessageDelayed(5, mDeleteInterval);
        }
    });
    private String TAG = "CameraAlbumFragment";
    /**
     * Mirrors setUserVisibleHint; SCROLL_TO_TOP events only scroll the list while this page is the
     * one shown.
     */
    boolean isResume = false;
    boolean isLoadingImage = false;
    int reFlushIndex = 0;
    int currentLoadImageIndex = 1;
    long loadImageTime = 0;
    Timer loadCameraTimer = null;
    Handler handler = null;

    /**
     * The only place mOnNumOfAlbumItemsSelected is set, so the fragment must be created here;
     * selectAllItems, the delete results and the tap handlers all call that listener without
     * checking for null.
     */
    public static CameraAlbumFragment newInstance(OnNumOfAlbumItemsSelected onNumOfAlbumItemsSelected) {
        CameraAlbumFragment fragment = new CameraAlbumFragment();
        fragment.mOnNumOfAlbumItemsSelected = onNumOfAlbumItemsSelected;
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    /**
     * Toggles by the mIsAllSelected flag rather than by the current per-file choices, so after a
     * mix of single taps the next call still takes whichever branch the flag points to.
     */
    public void selectOrUnselectAllItems() {
        mIsSkipMemoryCache = false;
        if (mIsAllSelected == true) {
            unselectAllItems();
        } else {
            selectAllItems();
        }
    }

    /**
     * Marks every row of mCameraPhotoList chosen and reports mMsgOnlineFiles.size(), the number of
     * files, rather than the number of rows it touched; for seven files over two dates (four and
     * three) that is 7, not the 5 rows. The buttons are enabled and the host switches to its
     * unselect-all button.
     */
    public void selectAllItems() {
        mIsSkipMemoryCache = false;
        if (mCameraPhotoList != null) {
            for (int count = 0; count != mCameraPhotoList.size(); count++) {
                mCameraPhotoList.get(count).setIsChoosed(true);
            }
            mMyAdapter.notifyDataSetChanged();
            mIsAllSelected = true;
        }
        mOnNumOfAlbumItemsSelected.OnNumChanged(mMsgOnlineFiles.size());
        mOnNumOfAlbumItemsSelected.showAllUnselectBtn();
        enableBtnMenu();
    }

    /**
     * Inverse of selectAllItems: clears the row marks, reports a count of zero, shows the
     * select-all button and greys out download and delete.
     */
    public void unselectAllItems() {
        mIsSkipMemoryCache = false;
        if (mCameraPhotoList != null) {
            for (int count = 0; count != mCameraPhotoList.size(); count++) {
                mCameraPhotoList.get(count).setIsChoosed(false);
            }
            mMyAdapter.notifyDataSetChanged();
            mIsAllSelected = false;
        }
        mOnNumOfAlbumItemsSelected.OnNumChanged(0);
        mOnNumOfAlbumItemsSelected.showAllSelectBtn();

        disableBtnMenu();
    }

    //    通过EventBus发送消息来写的
    @Override
    public void onEventMainThread(MessageEvent event) {
        // Only SCROLL_TO_TOP is handled; every other event type is ignored here.
        switch (event.getEventType()) {
            case SCROLL_TO_TOP:
                if (isResume) {
                    mGridView.getRefreshableView().setSelection(0);
                }
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Visibility is stored before super runs, so onEventMainThread can tell whether this page
        // is currently shown in its pager.
        this.isResume = isVisibleToUser;
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.d(TAG, "reflushListFromBallCamara   onCreateView: ======");
        mView = inflater.inflate(R.layout.fragment_camera_album, container, false);
        // Order matters: noFiles uses mPbLoading, and initThumnailGrid needs mMyAdapter and the
        // download and delete buttons that disableBtnMenu greys out, all of which initView
        // creates.
        initView();
        noFiles();
        // Starts and binds the download service; mDownloadService only becomes usable once the
        // binding completes asynchronously.
        startDownloadService();
        registerNetListener();
        initThumnailGrid();
        return mView;
    }

    private void initView() {
        mGridView = (PullToRefreshListView) mView.findViewById(R.id.listView);
        mLlNoCamera = (LinearLayout) mView.findViewById(R.id.llNoCamera);
        mPbLoading = (ProgressBar) mView.findViewById(R.id.pbLoading);
        mBtnOpenWifiConnection = (TextView) mView.findViewById(R.id.btnOpenWifiConnection);
        mLlOperations = (LinearLayout) mView.findViewById(R.id.llOperations);
        mLlEmptyContent = (LinearLayout) mView.findViewById(R.id.llEmptyContent);
        mTvDownload = (TextView) mView.findViewById(R.id.tvDownload);
        mTvDelete = (TextView) mView.findViewById(R.id.tvDelete);

        mLlNoSDCard = (LinearLayout) mView.findViewById(R.id.llNoSDCard);
        mBtnReConnection = (TextView) mView.findViewById(R.id.btnReConnection);
        mLlUpdateTip = (LinearLayout) mView.findViewById(R.id.llUpdateTip);
        mTvUpdateTip = (TextView) mView.findViewById(R.id.tvUpdateTip);
        mBtnCloseUpdateTip = (TextView) mView.findViewById(R.id.btnCloseUpdateTip);

        // Created on the main thread during onCreateView, so messages posted from the delete
        // worker's callbacks are handled on the UI thread. Codes: 1 recheck the camera, 2 reload
        // the list, 3 delete mTempDeleteVector, 4 all deletes succeeded, 5 a delete failed, 6 end
        // the status change started by the download or delete button.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        checkCamera();
                        break;
                    case 2:
                        reflushListFromBallCamara();
                        break;
                    case 3:
                        if (mTempDeleteVector != null) {
                            deleteMissions(mTempDeleteVector);
                        }
                        break;
                    case 4:
                        // Messages 4 and 5 both reload the list, tell the host that selection has
                        // finished and dismiss the progress dialog; only success also clears
                        // mIsFirstTime.
                        ToastUtil.showMidToast(getContext(), ResourceManager.getString(R.string.toast_all_deleted_and_reflush_myface));
                        reflushListFromBallCamara();
                        mOnNumOfAlbumItemsSelected.OnSelectFinish();
                        mIsFirstTime = false;
                        dismissProgressDialog();
                        break;
                    case 5:
                        ToastUtil.showMidToast(getContext(), ResourceManager.getString(R.string.some_files_were_deleted_failure));
                        reflushListFromBallCamara();
                        mOnNumOfAlbumItemsSelected.OnSelectFinish();
                        dismissProgressDialog();
                        break;
                    case 6:
                        mIsChangingStatus = false;
                        break;
                }

                super.handleMessage(msg);
            }
        };
        mMyAdapter = new MyAdapter(getContext());
        mBtnOpenWifiConnection.setOnClickListener(this);
        mTvDownload.setOnClickListener(this);
        mTvDelete.setOnClickListener(this);
        mBtnReConnection.setOnClickListener(this);
        mBtnCloseUpdateTip.setOnClickListener(this);
        mTvUpdateTip.setOnClickListener(this);
        // The update banner shows only when the user has not dismissed it, a camera update is
        // available, the feature switch property reads as true and the copter is not armed;
        // Boolean.valueOf yields false for any text other than true, ignoring case.
        if (!App.alreadyIgoneBallcamUpdate &&
                VersionUpdateActivity.isCameraNeedUpgrade == VersionUpdateActivity.VersionCheckStatus.haveUpdate
                && Boolean.valueOf(PropertiesUtils.SWITCH_IS_ACTIVATE_BALLCAMERA_UPDATE_FUNCTION.value())
                && !CopterClient.isArmed()) {
            mLlUpdateTip.setVisibility(View.VISIBLE);
        } else {
            mLlUpdateTip.setVisibility(View.GONE);
        }

    }

    /**
     * 网络监听
     */
    private void registerNetListener() {
        // Registers at most once per view; onDestroyView unregisters from the same application
        // context and clears the field, so the next view registers again.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = NetUtils.registNetReceiver(ResourceManager.getContext(), new NetUtils.OnNetStateChangeListener() {
                @Override
                public void onConnect() {
                    // A new network connection rechecks whether it is the camera's Wi-Fi and
                    // reloads the list if so.
                    mIsSkipMemoryCache = true;
                    checkCamera();
                }

                @Override
                public void onDisconnect() {
                    // On disconnect the HTTP, Glide disk and camera file caches are dropped and
                    // the no-camera layout is shown, so thumbnails of the lost camera are not
                    // reused.
                    clearNetCache(false);
                    cameraUnconnectState();
                    resetState();
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Releases what onCreateView acquired: the service binding, the image loader's running
        // work and the network receiver.
        unbindDownloadService();
        ImageLoader.getInstance().stop();
        if (mBroadcastReceiver != null) {
            ResourceManager.getContext().unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        super.onDestroyView();
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void startDownloadService() {
        // mConn doubles as the bound flag: the service is started and bound only while it is null,
        // and unbindDownloadService sets it back to null.
        if (mConn == null) {
            mConn = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    mDownloadService = (DownloadService.MyDownloadBinder) service;
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    mDownloadService = null;
                }
            };
            Intent intent = new Intent(getContext(), DownloadService.class);
            // Starting the service before binding keeps it running after unbindService, so queued
            // downloads do not end with this fragment's view.
            ResourceManager.getContext().startService(intent);
            ResourceManager.getContext().bindService(intent, mConn, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "========= startDownloadService: bindDownloadService");
        }
    }

    /**
     * Hands the chosen files to the bound service; onServiceConnected must already have run.
     */
    public void addDownloadTask(List<MsgPreviewer> toDownloadTasks) {
        mDownloadService.addRealDownloadMissions(toDownloadTasks);
    }

    /**
     * Queues the delete URL of each chosen file on the static queue shared with the worker, and
     * starts a worker thread only when the flag says none is running, so a second delete during a
     * running one just adds to the queue. An InterruptedException from put skips only that one
     * file. The result arrives later as message 4 or 5.
     */
    private void deleteMissions(List<MsgPreviewer> tempV) {
        deleteingState();
        showProgressDialog("");
        ToastUtil.showMidToast(getContext(), ResourceManager.getString(R.string.toast_deleting));
        for (int count = 0; count < tempV.size(); count++) {
            try {
                DeleteFileFromBallCameraThread.fileQueue
                        .put(CameraUtil.getDeleteURL(tempV.get(count).getUrl()));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The flag is set before the thread starts, so a call arriving before the worker runs
        // cannot start a second one.
        if (mDeleteFileThread.isAlive == false) {
            mDeleteFileThread.isAlive = true;
            new Thread(mDeleteFileThread).start();
        }

        // The host's count is reset at once, before the worker reports any result.
        mOnNumOfAlbumItemsSelected.OnNumChanged(0);
    }

    /**
     * Used when some chosen files are still downloading: on confirm their download missions are
     * removed first, and the delete itself runs mDeleteInterval later through message 3 with the
     * same list.
     */
    private void showDeleteDownloadingItemsAlertDialog(final List<MsgPreviewer> tempV) {
        deleteDialog = new GlobalDialog(BaseActivity.currentActivity);
        deleteDialog.setTitleGone();
        deleteDialog.setCanceledOnTouchOutside(false);
        deleteDialog.setMessage(ResourceManager.getString(R.string.delete_downloading_items_do_you_confirm));
        deleteDialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
            @Override
            public void OnClick(View v) {
                deleteDialog.dismiss();
                mDownloadService.removeDowningMissions(tempV);
                mTempDeleteVector = tempV;
                mHandler.sendEmptyMessageDelayed(3, mDeleteInterval);
            }
        });
        deleteDialog.setShowCancelBtn(true);
        deleteDialog.show();

    }

    @Override
    public void onClick(View v) {
        // Handles the banner, reconnect, Wi-Fi settings, download and delete controls by view id.
        if (v.getId() == R.id.btnCloseUpdateTip) {
            // The dismissal is stored in a static App field, so the banner check in initView of
            // later views also sees it.
            App.alreadyIgoneBallcamUpdate = true;
            mLlUpdateTip.setVisibility(View.GONE);
        } else if (v.getId() == R.id.tvUpdateTip) {
//            检查云台版本是否支持直接升级
            float version = 0;
            // A missing parameter or any failure while reading it leaves version at 0; versions
            // below 2.23, including that 0, get the dialog leading to the SD-card upgrade guide,
            // while 2.23 and above open CameraUpgradeActivity directly.
            try {
                if (BaseActivity.copterClient.getBallcamParam(BallCamParam.BallcamVersion) != null) {
                    version = (Float) BaseActivity.copterClient.getBallcamParam(BallCamParam.BallcamVersion).getValue();
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            if (version < 2.23f) {
                ((BaseActivity)getActivity()).showGuiderDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.camera_too_old_please_upgrade_by_using_sd_card),
                        ResourceManager.getString(R.string.how_to_upgrade), true, new GlobalDialog.OnConfirmClick() {
                            @Override
                            public void OnClick(View v) {
                                startActivity(new Intent(getActivity(), SDCardUpgradeGuiderActivity.class));
                            }
                        });
            } else {
                Intent intent = new Intent(ResourceManager.getContext(), CameraUpgradeActivity.class);
                intent.putExtra("cameraVersionBean", VersionUpdateActivity.cameraVersionBean);  // 将相机升级新版本信息给这个activity
                startActivity(intent);
            }


        } else if (v.getId() == R.id.btnReConnection) {
            // Reconnect reloads only when the connected SSID matches one of the camera names;
            // otherwise the no-camera layout and a failure toast are shown.
            if (isCameraOnline()) {
                reflushListFromBallCamara();
            } else {
                cameraUnconnectState();
                ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.refresh_failed));
            }

        } else if (v.getId() == R.id.btnOpenWifiConnection) {
            // The flag makes onResume call checkCamera when the user comes back from the system
            // Wi-Fi settings screen that this action string opens.
            mIsGoToSelectNewWifi = true;
            Intent intent = new Intent("android.settings.WIFI_SETTINGS");
            startActivity(intent);
        } else if (v.getId() == R.id.tvDownload) {
            // Whatever the outcome, the choice is cleared and the host leaves select mode; message
            // 6 ends mIsChangingStatus 100 ms later. Nothing is queued when no file is chosen.
            mIsChangingStatus = true;
            if (isCameraOnline()) {
                List<MsgPreviewer> tempV = getChoosedTasks();
                if (tempV.size() > 0) {
                    addDownloadTask(tempV);
                    ToastUtil.showMidToast(getContext(), ResourceManager.getString(R.string.toast_downloading));
                }

            } else {
                ToastUtil.showMidToast(BaseActivity.currentActivity, ResourceManager.getString(R.string.operate_failed));
            }
            resetChoose();
            mOnNumOfAlbumItemsSelected.OnSelectFinish();
            mHandler.sendEmptyMessageDelayed(6, 100);
        } else if (v.getId() == R.id.tvDelete) {
            // With downloading files among the choice, the stricter dialog that removes their
            // downloads first is used; otherwise the plain dialog reads the choice again when
            // confirmed, and an empty choice then only shows a toast.
            mIsChangingStatus = true;
            final List<MsgPreviewer> tempV = getChoosedTasks();
            if (tempV == null) {
                return;
            }
            if (mDownloadService.isDownloadingMissions(tempV)) {
                showDeleteDownloadingItemsAlertDialog(tempV);
            } else {
                deleteDialog = new GlobalDialog(BaseActivity.currentActivity);
                deleteDialog.setTitleGone();
                deleteDialog.setMessage(ResourceManager.getString(R.string.are_you_sure_to_delete_these_files));
                deleteDialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
                    @Override
                    public void OnClick(View v) {
                        final List<MsgPreviewer> tempV = getChoosedTasks();
                        if (tempV.size() > 0) {
                            deleteMissions(tempV);
                        } else {
                            ToastUtil.showMidToast(getContext(), ResourceManager.getString(R.string.toast_no_items_be_choosed));
                        }
                    }
                });
                deleteDialog.setShowCancelBtn(true);
                deleteDialog.show();

            }
            // Ends mIsChangingStatus 100 ms after the click, whether or not a dialog is still
            // open.
            mHandler.sendEmptyMessageDelayed(6, 100);
        }
    }

    public List<MsgPreviewer> getChoosedItem() {
        return mMyAdapter.getChoosedItems();
    }

    /**
     * Returns the adapter's list of chosen files, which is rebuilt on each call by scanning
     * mCameraPhotoList row by row, so files come back in grouped display order.
     */
    public List<MsgPreviewer> getChoosedTasks() {
        List<MsgPreviewer> tasks = new ArrayList<MsgPreviewer>();

        tasks = getChoosedItem();   //直接从mCameraPhotoList里面取，就不需要再复制一份了

        return tasks;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads after returning from the Wi-Fi settings screen or when another screen has set
        // the static mIsReflushList flag; both flags are cleared before checking.
        if (mIsGoToSelectNewWifi || mIsReflushList) {
            mIsReflushList = false;
            mIsGoToSelectNewWifi = false;
            checkCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Online means the Wi-Fi radio is enabled and the connected SSID contains any of the three
     * configured camera names; getSSID usually wraps the name in quotes, which a contains check
     * tolerates. A match also records the SSID.
     */
    public boolean isCameraOnline() {
        boolean isOnline = false;
        if (isWifiEnabled()) {
            WifiManager wifiMgr = (WifiManager) ResourceManager.getContext()
                    .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiMgr.getConnectionInfo();
            String ssid = null;
            if (info != null)
                ssid = info.getSSID();
            if (ssid != null && (ssid.contains(StaticValues.sBallCameraWifiSSID1)
                    || ssid.contains(StaticValues.sBallCameraWifiSSID2)
                    || ssid.contains(StaticValues.sBallCameraWifiSSID3))) {
                mWifiSSID = ssid;
                isOnline = true;
            }
        }
        return isOnline;
    }




    /**
     * Unlike isCameraOnline, the decision and the SSID come from CameraUtil.isCameraWifi; a camera
     * network reloads the list, anything else shows the no-camera layout.
     */
    public void checkCamera() {

        // 判断是否已经连接到
        // 相机wifi
        if (isWifiEnabled()) {
            CameraUtil.CameraWifiInfo cameraWifiInfo = CameraUtil.isCameraWifi();
            if (cameraWifiInfo.isCameraWifi) {
                mWifiSSID = cameraWifiInfo.wifiId;
                Log.d(TAG, "checkCamera: reflushListFromBallCamara()");
                reflushListFromBallCamara();
            } else {
                cameraUnconnectState();
            }
        } else {
            cameraUnconnectState();
        }
    }

    /**
     * noSDcardState, emptyContentState, contentExistState and cameraUnconnectState each set all
     * six status views together, so the layout always matches one state; this one leaves only the
     * no-SD-card panel.
     */
    private void noSDcardState() {
        mLlNoCamera.setVisibility(View.GONE);
        mGridView.setVisibility(View.GONE);
        mLlOperations.setVisibility(View.GONE);
        mPbLoading.setVisibility(View.GONE);
        mLlNoSDCard.setVisibility(View.VISIBLE);
        mLlEmptyContent.setVisibility(View.GONE);
    }

    /**
     * The rows are cleared and redrawn before the list is shown with the empty panel, so no
     * thumbnails from an earlier listing remain visible behind it.
     */
    private void emptyContentState() {
        mLlNoCamera.setVisibility(View.GONE);
        mCameraPhotoList.clear();
        mMyAdapter.notifyDataSetChanged();
        mGridView.setVisibility(View.VISIBLE);
        mLlOperations.setVisibility(View.GONE);
        noFiles();
        mPbLoading.setVisibility(View.GONE);
        mLlNoSDCard.setVisibility(View.GONE);
        mLlEmptyContent.setVisibility(View.VISIBLE);
    }

    /**
     * Used when a refresh starts with no rows: shows the spinner and ends any running pull-down
     * animation.
     */
    private void operatingState() {
        mPbLoading.setVisibility(View.VISIBLE);
        mGridView.onRefreshComplete();
    }

    /**
     * Only ends the pull-down animation; delete progress is shown by the progress dialog instead.
     */
    private void deleteingState() {
        mGridView.onRefreshComplete();
    }

    private void operationFinishState() {
        mPbLoading.setVisibility(View.GONE);
    }

    private void contentExistState() {
        mLlNoCamera.setVisibility(View.GONE);
        mGridView.setVisibility(View.VISIBLE);
        mLlOperations.setVisibility(View.GONE);
        mPbLoading.setVisibility(View.GONE);
        mLlNoSDCard.setVisibility(View.GONE);
        mLlEmptyContent.setVisibility(View.GONE);
        filesExist();
    }

    /**
     * Leaves only the no-camera panel visible and hides the list with its rows.
     */
    private void cameraUnconnectState() {
        mLlNoCamera.setVisibility(View.VISIBLE);
        mGridView.setVisibility(View.GONE);
        mLlOperations.setVisibility(View.GONE);
        mPbLoading.setVisibility(View.GONE);
        mLlNoSDCard.setVisibility(View.GONE);
        mLlEmptyContent.setVisibility(View.GONE);
    }

    /**
     * Hides the status panels without touching the list, so existing rows stay on screen during a
     * reload; the spinner appears only when isIniting is true.
     */
    private void cameraConnectingState(boolean isIniting) {
        mLlNoCamera.setVisibility(View.GONE);
        mLlOperations.setVisibility(View.GONE);
        if (isIniting == true) {
            mPbLoading.setVisibility(View.VISIBLE);
        }
        mLlNoSDCard.setVisibility(View.GONE);
        mLlEmptyContent.setVisibility(View.GONE);
    }

    /**
     * Glide's clearDiskCache must run off the main thread, hence the separate thread; the HTTP
     * cache and the camera file cache are cleared synchronously.
     */
    private void clearNetCache(boolean isReflushList) {
        HttpUtils.sHttpCache.clear();
        new Thread(new Runnable() {

            @Override
            public void run() {
                Glide.get(App.getInstance()).clearDiskCache();
            }

        }).start();

        Netroid.clearCameraFileCache();
    }

    /**
     * With no rows yet the spinner appears first; a call within 500 ms of the last accepted one
     * then hides it and returns, so a pull-down 200 ms after a reconnect does nothing. An accepted
     * call clears the HTTP cache, returns to browse mode, requests the whole listing, and the
     * callback that fires picks the parser: dated items go to injectDataIntoListView, plain URL
     * strings are handled inline.
     */
    public void reflushListFromBallCamara() {
        if (mCameraPhotoList.size() == 0) {
            operatingState();
        }
        if (System.currentTimeMillis() - mLastReflushTime < 500) {
            operationFinishState();
            Log.d(TAG, "reflushListFromBallCamara: do not reflush, return;");
            return;
        }
        mLastReflushTime = System.currentTimeMillis();
        HttpUtils.sHttpCache.clear();
        resetState();
        cameraConnectingState(false);
        mIsFirstStep = true;
        mIsSkipMemoryCache = true;
        reFlushIndex = 0;
        Log.d(TAG, "reflushListFromBallCamara: begin to get list");
        CameraUtil.newInstance().getResource(CameraUtil.newInstance().new CameraResultCallBack(CameraUtil.Type.all) {

            @Override
            public void onSuccessWithDateAndFolder(List<CameraNewResult.ItemMsg> list, CameraUtil.AnalysRoad analysRoad) throws Exception {
                Log.d(TAG, "onSuccessWithDateAndFolder list = " + list.toString());
                injectDataIntoListView(list);
            }

            @Override
            public void onSuccessWithDate(List<CameraNewResult.ItemMsg> list, CameraUtil.AnalysRoad analysRoad) throws Exception {
                injectDataIntoListView(list);
            }

            @Override
            public void onSuccessWithoutDate(List<String> list, CameraUtil.AnalysRoad analysRoad) {
                Log.d(TAG, "onSuccessWithoutDate -: success to get list");
                for (int count = 0; count != list.size(); count++) {
                    Log.d(TAG, "onSuccess: url = " + list.get(count));
                }
                // The listing base is everything up to and including the last slash of the first
                // URL, e.g. a/b/c.jpg gives a/b/; an empty listing keeps the previous value.
                if (list.size() > 0) {
                    StaticValues.sBallCameraImagesIPAdress = list.get(0).substring(0,
                            list.get(0).lastIndexOf("/") + 1);
                }

                mMsgOnlineFiles.clear();
                mCameraPhotoList.clear();
                mMsgOnlineFiles = new ArrayList<MsgLocalFile>();
                mCameraPhotoList = new ArrayList<FilePreviewItem>();
                // Each file first gets its listing index, which groupByDate later replaces with
                // its index after sortByNumber, the same order the image pager receives.
                int counter = 0;    //计数器
                for (String str : list) {
                    // Videos, and every file when the listing format is v190 or v196, get the
                    // thumbnail suffix appended to their URL; the stored file name strips the
                    // suffix again. Files on this path carry no date, so all of them get the early
                    // date and fall under a single header.
                    if (CameraUtil.isVideoFile(str) || (CameraUtil.currentAnalysRoad == CameraUtil.AnalysRoad.v190) || (CameraUtil.currentAnalysRoad == CameraUtil.AnalysRoad.v196)) {
                        str += PropertiesUtils.CAMERA_GET_THM_URL.value();
                    }
                    CameraUtil.FileInfo fileInfo = new CameraUtil.FileInfo();
                    fileInfo.setDate(CameraUtil.getEailerDate());
                    fileInfo.setFileName(str.substring(str.lastIndexOf("/") + 1).replace(PropertiesUtils.CAMERA_GET_THM_URL.value(), ""));
                    MsgLocalFile onlineFile = new MsgLocalFile(fileInfo);
                    onlineFile.setUrl(str);
                    onlineFile.setPositionInOriginalDataList(counter);  //保存该文件在原始列表中的位置
                    mMsgOnlineFiles.add(onlineFile);
                    counter++;
                }
//              按文件名中的数字排序
                mMsgOnlineFiles = sortByNumber(mMsgOnlineFiles);
                /*
                 * 按日期分组
                 */
                mMsgOnlineFiles = groupByDate(mMsgOnlineFiles);
                // Files are sorted by number before grouping on this path only; the empty check
                // here uses the file list.
                if (mMsgOnlineFiles.size() == 0) {
                    emptyContentState();
                } else {
                    contentExistState();
                }
                // mIsFirstStep was set to true before the request, so the count is reset here only
                // if a long press entered select mode while the listing was loading.
                if (mIsFirstStep == false) {
                    mOnNumOfAlbumItemsSelected.OnNumChanged(0);
                }
                mMyAdapter.notifyDataSetChanged();
                if (mGridView.isRefreshing()) {
                    mGridView.onRefreshComplete();
                }
                operationFinishState();
            }

            @Override
            public void onFailure(String errorMessage) {
                // While still on the camera's Wi-Fi, the message Not found is shown as an empty
                // card and any other message as a missing SD card, and the host leaves select
                // mode; off the camera's Wi-Fi the no-camera layout wins.
                Log.d(TAG, "reflushListFromBallCamara: failure to get list errorMessage = " + errorMessage);
                GhostBaseActivity.logger.writeLog("noSDcardState() errorMessage = " + errorMessage);
                if (isCameraOnline() == true) {
                    if (!errorMessage.equals("Not found")) {
                        noSDcardState();
                    } else {
                        emptyContentState();
                    }
                    mOnNumOfAlbumItemsSelected.OnSelectFinish();
                } else {
                    cameraUnconnectState();
                }
                noFiles();
                operationFinishState();
            }
        });
    }

    /**
     * Builds the same two lists as the plain-URL path but with the camera's date and duration for
     * each item and without sortByNumber, so the camera's own order is kept inside each date
     * group. The video suffix is appended to the caller's items, so the list passed in is changed.
     */
    private void injectDataIntoListView(List<CameraNewResult.ItemMsg> list) {
        Log.d(TAG, "onSuccessWithoutDate reflushListFromBallCamara: success to get list");
        for (int count = 0; count != list.size(); count++) {
            Log.d(TAG, "onSuccess: url = " + list.get(count).file);
        }
        if (list.size() > 0) {
            StaticValues.sBallCameraImagesIPAdress = list.get(0).file
                    .substring(0, list.get(0).file.lastIndexOf("/") + 1);
        }

        mMsgOnlineFiles.clear();
        mCameraPhotoList.clear();
        mMsgOnlineFiles = new ArrayList<MsgLocalFile>();
        mCameraPhotoList = new ArrayList<FilePreviewItem>();
        int counter = 0;    //计数器

        for (CameraNewResult.ItemMsg item : list
        ) {
            if (CameraUtil.isVideoFile(item.file)) {
                item.file += PropertiesUtils.CAMERA_GET_THM_URL.value();
            }

            CameraUtil.FileInfo fileInfo = new CameraUtil.FileInfo();

            // The 2016 check compares year, month and day only, so an item stamped 2016-01-01 at
            // 10:30 also gets the early date; any other date is used as the camera reports it.
            Date date = CameraUtil.getDate(item.ct);
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.setTime(date);
            if ((c.get(java.util.Calendar.YEAR) == 2016 && c.get(java.util.Calendar.MONTH) + 1 == 7 && c.get(Calendar.DAY_OF_MONTH) == 1)
                    || ((c.get(java.util.Calendar.YEAR) == 2016 && c.get(java.util.Calendar.MONTH) + 1 == 1 && c.get(Calendar.DAY_OF_MONTH) == 1))) { //2016年7月1日和2016年1月1日的文件归为早期日期
                fileInfo.setDate(CameraUtil.getEailerDate());   //早期日期
            } else {
                fileInfo.setDate(date); //否则直接使用云台的时间
            }
            fileInfo.setDur(CameraUtil.getDur(item.dur,false)); //获取视频时长
            fileInfo.setFileName(item.file.substring(item.file.lastIndexOf("/") + 1).replace(PropertiesUtils.CAMERA_GET_THM_URL.value(), ""));


            MsgLocalFile onlineFile = new MsgLocalFile(fileInfo);
            onlineFile.setUrl(item.file);
            onlineFile.setPositionInOriginalDataList(counter);  //保存该文件在原始列表中的位置
            mMsgOnlineFiles.add(onlineFile);
            counter++;
        }
                /*
                 * 按日期分组
                 */
        mMsgOnlineFiles = groupByDate(mMsgOnlineFiles);
        // groupByDate has just filled mCameraPhotoList, so an empty row list means the listing had
        // no files.
        if (mCameraPhotoList.size() == 0) {
            emptyContentState();
        } else {
            contentExistState();
        }
        if (mIsFirstStep == false) {
            mOnNumOfAlbumItemsSelected.OnNumChanged(0);
        }
        mMyAdapter.notifyDataSetChanged();
        if (mGridView.isRefreshing()) {
            mGridView.onRefreshComplete();
        }
        operationFinishState();
    }

    /**
     * 将传入的文件列表按文件名中的数字排序
     *
     * @param filesMsg 需要排序的文件列表
     * @return 已经排序的列表
     */
    public List<MsgLocalFile> sortByNumber(List<MsgLocalFile> filesMsg) {
        // Sorts in place, descending by the number taken from each name: for names yielding 12 and
        // 105, temp is 93, the comparator returns 1 and the 12 file goes after the 105 file. When
        // stripping the timestamp leaves an empty name, the last URL segment is used instead. The
        // same list object is returned.
        Collections.sort(filesMsg, new Comparator<MsgLocalFile>() {
            @Override
            public int compare(MsgLocalFile o1, MsgLocalFile o2) {
                String o1Name = CameraUtil.getFileNameWithNoTimeStamp(o1.getfileInfo().getFileName());
                if (o1Name.equals("")) {
                    o1Name = o1.getUrl().substring(o1.getUrl().lastIndexOf("/") + 1);
                }
                o1Name = CameraUtil.getOnlyNumber(o1Name);
                String o2Name = CameraUtil.getFileNameWithNoTimeStamp(o2.getfileInfo().getFileName());
                if (o2Name.equals("")) {
                    o2Name = o2.getUrl().substring(o2.getUrl().lastIndexOf("/") + 1);
                }
                o2Name = CameraUtil.getOnlyNumber(o2Name);
                Log.d(TAG, "compare: o1Name = " + o1Name + " o2Name = " + o2Name);
                int o1NameInt = 0;
                int o2NameInt = 0;
                // If parsing a value throws, that value stays 0. A name without digits
                // therefore sorts as 0.
                try {
                    o1NameInt = Integer.valueOf(o1Name);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                try {
                    o2NameInt = Integer.valueOf(o2Name);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                // Only the sign of the difference is returned, and Collections.sort is stable, so
                // files with equal numbers keep their listing order.
                int temp = o2NameInt - o1NameInt;
                int order = 0;
                if (temp > 0) {
                    order = 1;
                } else if (temp < 0)
                    order = -1;

                return order;
            }
        });
        return filesMsg;
    }

    /**
     * 按日期对文件分组：每个日期前插入一个日期行，同日期的文件每行3个
     *
     * @param msgOnlineFiles 文件列表
     * @return 传入的文件列表
     */
    private List<MsgLocalFile> groupByDate(List<MsgLocalFile> msgOnlineFiles) {
        // Files must already be ordered so that same-date files sit together; a date that appears
        // again later gets a second header. The first pass adds a row estimate to mRowsSum; the
        // second walks the files with pos as the last placed index, adding a header whenever the
        // next file's date differs from the current one and otherwise a row of up to three
        // same-date files. A, B, C, D on one day and E on the next give rows [day1] [A B C] [D]
        // [day2] [E].
        int colNum = 0;
        Date date = null;
        List<Integer> signsOfDateItem = new ArrayList<Integer>();
        for (int i = 0; i < msgOnlineFiles.size(); i++) {
            // For the first file only its header row is counted and i is stepped back, so the same
            // file is processed again as the first column of its date.
            if (date == null) {
                signsOfDateItem.add(mRowsSum);
                mRowsSum++;
                date = msgOnlineFiles.get(i).getfileInfo().getDate();
                i--;
            } else if (CameraUtil.isSameDate(date,
                    msgOnlineFiles.get(i).getfileInfo().getDate())) {
                colNum++;
                // Every third file of one date completes a row and starts a new one.
                if (colNum >= 3) {
                    colNum = 0;
                    mRowsSum++;
                }
            } else if (CameraUtil.isSameDate(date,
                    msgOnlineFiles.get(i).getfileInfo().getDate()) == false) {
                // A new date counts both its header and the row its first file opens, so colNum
                // restarts at 1.
                date = msgOnlineFiles.get(i).getfileInfo().getDate();
                signsOfDateItem.add(mRowsSum);
                mRowsSum++;
                mRowsSum++;
                colNum = 1;
            } else {
                Log.d(TAG, "groupByDate: error!!!!!");
            }
        }
        // A partly filled last row is counted as well.
        if (colNum != 0) {
            mRowsSum++;
        }

        int pos = -1;
        date = null;
        for (int row = 0; row < mRowsSum; row++) {
            FilePreviewItem item = new FilePreviewItem();
            // The loop stops once every file is placed, whatever part of the row estimate is left.
            if (pos + 1 >= msgOnlineFiles.size()) {
                break;
            }
            // A header is due when the next file's date differs from that of the current group.
            if (date != null) {
                if (CameraUtil.isSameDate(date,
                        msgOnlineFiles.get(pos + 1).getfileInfo().getDate()) == false) {
                    date = null;
                }
            }
            if (date == null) {
//                添加日期分隔视图
                item.date = msgOnlineFiles.get(pos + 1).getfileInfo().getDate();
                mCameraPhotoList.add(item);
                date = item.date;
            } else {  // 添加图片视图的数据
                int tempPos = pos + 1;
//                每行最多添加3个同日期的文件
                for (int j = 0; j < 3; j++) {
                    int nowPos = tempPos + j;
                    if (nowPos < msgOnlineFiles.size()) {
                        if (CameraUtil.isSameDate(date,
                                msgOnlineFiles.get(nowPos).getfileInfo()
                                        .getDate())) {
                            Log.d(TAG, "groupByDate: add in list nowPos = " + nowPos);
                            // The stored position becomes the index in this list, the same order
                            // startImagePagerActivity sends, so tapping a thumbnail opens the
                            // pager on that file.
                            msgOnlineFiles.get(nowPos).setPositionInOriginalDataList(nowPos);  //保存对应文件在列表中的位置，供预览界面使用
                            item.list.add(msgOnlineFiles.get(nowPos));
                            pos++;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }

                // A row is added only when at least one file was placed in it.
                if (item.list.size() != 0) {
                    mCameraPhotoList.add(item);
                }
            }
        }


//        移除年份无效的首个日期行
        if (mCameraPhotoList != null && mCameraPhotoList.size() > 0 && mCameraPhotoList.get(0).date != null) {
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.setTime(mCameraPhotoList.get(0).date);
            if (c.get(java.util.Calendar.YEAR) <= 1828) {
                mCameraPhotoList.remove(0);
            }
        }

        return msgOnlineFiles;
    }

    /**
     * True whenever the Wi-Fi radio reports WIFI_STATE_ENABLED, even if no network is joined;
     * callers check which network is joined separately.
     */
    public boolean isWifiEnabled() {
        WifiManager wifiMgr = (WifiManager) ResourceManager.getContext()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean enabled = false;
        if (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            ConnectivityManager manager = (ConnectivityManager) ResourceManager.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            enabled = true;
        }
        return enabled;
    }

    /**
     * Only pulling from the start is enabled; a pull-down reloads when on the camera's Wi-Fi and
     * otherwise shows the no-camera layout. Download and delete start disabled until something is
     * chosen.
     */
    public void initThumnailGrid() {
        mGridView = (PullToRefreshListView) mView.findViewById(R.id.listView);
        mGridView.setAdapter(mMyAdapter);
        mGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                LogUtils.d("onPullDownToRefresh");
                resetState();
                if (CameraAlbumFragment.this.isCameraOnline()) {
                    reflushListFromBallCamara();
                } else {
                    CameraAlbumFragment.this.cameraUnconnectState();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up is not enabled by the mode; if it fires anyway it only ends the
                // animation after one second.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mGridView.onRefreshComplete();
                    }
                }, 1000);
            }
        });
        disableBtnMenu();
    }

    /**
     * Resets only the spinner and the host's no-files notice; list contents are left alone.
     */
    private void resetState() {
        noFiles();
    }

    /**
     * Enabled buttons use colours c9 and c1; disableBtnMenu greys both out with c5.
     */
    public void enableBtnMenu() {
        mTvDownload.setEnabled(true);
        mTvDelete.setEnabled(true);
        mTvDownload.setTextColor(ResourceManager.getResources().getColor(R.color.c9));
        mTvDelete.setTextColor(ResourceManager.getResources().getColor(R.color.c1));
    }

    public void disableBtnMenu() {
        mTvDownload.setEnabled(false);
        mTvDelete.setEnabled(false);
        mTvDownload.setTextColor(ResourceManager.getResources().getColor(R.color.c5));
        mTvDelete.setTextColor(ResourceManager.getResources().getColor(R.color.c5));
    }

    /**
     * 起Activity预览缩略图
     *
     * @param imageIndex 缩略图索引值
     */
    private void startImagePagerActivity(int imageIndex) {
        // Passes every file URL in mMsgOnlineFiles order together with the tapped index, so
        // imageIndex must be a position in that list, as groupByDate stores it. The activity is
        // started through the parent fragment, which must exist and receives the result.
        Intent intent = new Intent(getContext(), UILImagePagerActivity.class);

        String[] ListBallCamera = new String[mMsgOnlineFiles.size()];
        for (int count = 0; count != mMsgOnlineFiles.size(); count++) {
            ListBallCamera[count] = mMsgOnlineFiles.get(count).getUrl();
        }
        intent.putExtra("com.nostra13.example.universalimageloader.MODE", "Camera");
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGES", ListBallCamera);
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", imageIndex);
        getParentFragment().startActivityForResult(intent, 0); // AlbumFragment reloads this page on RESULT_OK
    }

    @Override
    public void onDestroy() {
        // Clears the flag that deleteMissions tests before starting a new worker thread.
        mDeleteFileThread.isAlive = false;
        super.onDestroy();
    }

    public void unbindDownloadService() {
        // Unbinds only when a binder has arrived; clearing mConn lets the next
        // startDownloadService start and bind again.
        if (mConn != null && mDownloadService != null) {
            ResourceManager.getContext().unbindService(mConn);
            mConn = null;
            Log.d(TAG, "========= onDestroyView: unbindDownloadService");
        }
    }

    /**
     * Applies mIsFirstStep to the UI: browse mode hides the operations bar, clears all choices and
     * blocks toggling, while select mode shows the bar and allows toggling.
     */
    public void reFlush() {
        if (mIsFirstStep) {
            mLlOperations.setVisibility(View.GONE);
            resetChoose();
            setBanChoose();
        } else {
            mLlOperations.setVisibility(View.VISIBLE);
            setCanChoose();
        }
        mMyAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the row marks and redraws; the host's count and the buttons are left to the caller.
     */
    public void resetChoose() {
        mMyAdapter.resetChooesedItems();
        mMyAdapter.notifyDataSetChanged();
    }

    public void setCanChoose() {
        mMyAdapter.setisCanChoose(true);
    }

    public void setBanChoose() {
        mMyAdapter.setisCanChoose(false);
    }

    /**
     * Hides the spinner; the host is told about the lack of files only when it is not in its
     * single-page mode, and filesExist follows the same rule.
     */
    private void noFiles() {
        mPbLoading.setVisibility(View.GONE);

        if (mOnNumOfAlbumItemsSelected != null && !mOnNumOfAlbumItemsSelected.isShowOnePage()) {
            mOnNumOfAlbumItemsSelected.OnNoFiles();
        }
    }

    private void filesExist() {

        if (mOnNumOfAlbumItemsSelected != null && !mOnNumOfAlbumItemsSelected.isShowOnePage()) {
            mOnNumOfAlbumItemsSelected.OnFilesExist();
        }
    }

    /**
     * Reads the enclosing fragment's mCameraPhotoList directly, so each replacement of that list
     * must be followed by notifyDataSetChanged, as the refresh paths do.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater myInflater;
        private String modeCamera = "camera";
        private boolean isCanChoose = false;

        public MyAdapter(Context c) {
            myInflater = LayoutInflater.from(c);
        }

        /**
         * Clears the mark on every row; redrawing is left to the caller.
         */
        public void resetChooesedItems() {
            if (mCameraPhotoList != null) {
                for (int count = 0; count != mCameraPhotoList.size(); count++) {
                    mCameraPhotoList.get(count).setIsChoosed(false);
                }
            }
        }

        /**
         * Scans every file slot of every row, and header rows add nothing because groupByDate
         * places no files in them; each tap in select mode recounts this way, so the cost grows
         * with the number of files.
         */
        public List<MsgPreviewer> getChoosedItems() {
            List<MsgPreviewer> temp = new ArrayList<MsgPreviewer>();
            for (int count = 0; count != mCameraPhotoList.size(); count++) {
                for (int count2 = 0; count2 != mCameraPhotoList.get(count).list.size(); count2++)
                        if (mCameraPhotoList.get(count).list.get(count2).isChoosed()) {
                            temp.add(mCameraPhotoList.get(count).list.get(count2));
                        }
            }
            return temp;
        }

        public void setisCanChoose(boolean isCanChoose) {
            this.isCanChoose = isCanChoose;
        }

        public boolean isCanChoose() {
            return isCanChoose;
        }

        @Override
        public int getCount() {
            // An empty or missing list gives zero rows.
            return mCameraPhotoList == null ? 0 : mCameraPhotoList.size();
        }

        @Override
        public Object getItem(int position) {
            return mCameraPhotoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a file row and 1 a date header; getViewTypeCount is not overridden, so
            // getView checks the recycled view's holder type before reusing it.
            return mCameraPhotoList.get(position).date == null ? 0 : 1;
        }

        /**
         * Builds or reuses a three-slot file row or a header row for the position; slot 2 is
         * filled only if slot 1 was, and slot 3 only if slot 2 was.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final FIleViewHolder holder;
            final DateViewHolder dateHolder;
            final int type = getItemViewType(position);
            switch (type) {
                case 0:
                    // A recycled header view has a DateViewHolder tag, so it is replaced by a new
                    // file-row inflation instead of being reused.
                    if (convertView == null || convertView.getTag() instanceof FIleViewHolder == false) {
                        holder = new FIleViewHolder();
                        convertView = myInflater.inflate(R.layout.share_item_preview, null);
                        holder.ivFilepreview = (ImageView) convertView.findViewById(R.id.ivFilepreview1);
                        holder.isChoosed = (ImageView) convertView.findViewById(R.id.icFilechoosed1);
                        holder.ivVideo = (ImageView) convertView.findViewById(R.id.ivVideo1);
                        holder.ivGrayShade = (ImageView) convertView.findViewById(R.id.ivGrayShade1);
                        holder.tvTimeStamp1 = (TextView) convertView.findViewById(R.id.tvTimeStamp1);

                        holder.ivFilepreview2 = (ImageView) convertView.findViewById(R.id.ivFilepreview2);
                        holder.isChoosed2 = (ImageView) convertView.findViewById(R.id.icFilechoosed2);
                        holder.ivVideo2 = (ImageView) convertView.findViewById(R.id.ivVideo2);
                        holder.ivGrayShade2 = (ImageView) convertView.findViewById(R.id.ivGrayShade2);
                        holder.tvTimeStamp2 = (TextView) convertView.findViewById(R.id.tvTimeStamp2);

                        holder.ivFilepreview3 = (ImageView) convertView.findViewById(R.id.ivFilepreview3);
                        holder.isChoosed3 = (ImageView) convertView.findViewById(R.id.icFilechoosed3);
                        holder.ivVideo3 = (ImageView) convertView.findViewById(R.id.ivVideo3);
                        holder.ivGrayShade3 = (ImageView) convertView.findViewById(R.id.ivGrayShade3);
                        holder.tvTimeStamp3 = (TextView) convertView.findViewById(R.id.tvTimeStamp3);

                        convertView.setTag(holder);
                    } else {
                        holder = (FIleViewHolder) convertView.getTag();
                    }

                    // 前一项未填充时，后面的项不再处理
                    if (initItem1(holder, position) && initItem2(holder, position)) {
                        initItem3(holder, position);
                    }
                    break;
                case 1:
                    // Likewise a recycled file-row view is not reused for a header.
                    if (convertView == null || convertView.getTag() instanceof DateViewHolder == false) {
                        dateHolder = new DateViewHolder();
                        convertView = myInflater.inflate(R.layout.share_item_date, null);
                        dateHolder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
                        convertView.setTag(dateHolder);
                    } else {
                        dateHolder = (DateViewHolder) convertView.getTag();
                    }

                    final Date dateTemp = mCameraPhotoList.get(position).date;

                    java.util.Calendar c = java.util.Calendar.getInstance();
                    c.setTime(dateTemp);
                    // Years after 1828 other than 2016-07-01 print as year - month - day, with
                    // Calendar's zero-based month plus one, e.g. 2017 - 3 - 9 for 9 March 2017;
                    // any other date shows the earlier label.
                    if (c.get(java.util.Calendar.YEAR) > 1828 && (((c.get(java.util.Calendar.YEAR) != 2016 || (c.get(java.util.Calendar.MONTH) + 1) != 7 || c.get(Calendar.DAY_OF_MONTH) != 1)))) {
                        dateHolder.tvDate.setText(c.get(java.util.Calendar.YEAR) + " - " + (c.get(java.util.Calendar.MONTH) + 1) + " - " + c.get(Calendar.DAY_OF_MONTH));
                    } else {
                        dateHolder.tvDate.setText(ResourceManager.getString(R.string.earlier));
                    }

                    break;
            }

            return convertView;
        }

        /**
         * Fills the first slot and returns false for a row without files, which leaves the other
         * slots untouched. It stamps the file's last request time, shows the video mark and
         * duration for videos, wires long press and tap, loads the thumbnail and sets the
         * selection marks.
         */
        private boolean initItem1(final FIleViewHolder holder, final int position) {
            final FilePreviewItem filePreviewItem = mCameraPhotoList
                    .get(position);
            if (filePreviewItem.list.size() == 0) {
                return false;
            }
            final MsgLocalFile onlineFile = filePreviewItem.list.get(0);
            onlineFile.setLastRequestTime(System
                    .currentTimeMillis());

            holder.tvTimeStamp1.setText("");
            final String url = onlineFile.getUrl();

            if (CameraUtil.isVideoFile(url)) {
                holder.ivVideo.setVisibility(View.VISIBLE);
                String dur = null;
                if (onlineFile.getfileInfo() != null) {
                    dur = onlineFile.getfileInfo().getDur();
                }
                // A duration that is null or the text null shows an empty label.
                if (dur != null && !dur.equals("null")) {
                    holder.tvTimeStamp1.setText(dur);
                } else {
                    holder.tvTimeStamp1.setText("");
                }
                holder.tvTimeStamp1.setVisibility(View.VISIBLE);
            } else {
                holder.ivVideo.setVisibility(View.INVISIBLE);
                holder.tvTimeStamp1.setVisibility(View.INVISIBLE);
            }

            // A long press only acts in browse mode. It enters select mode with this file already
            // chosen and reports a count of 1. The event is consumed only when it enters select mode.
            holder.ivFilepreview
                    .setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (mIsFirstStep == true) {
                                onlineFile.setIsChoosed(true);
                                enableBtnMenu();
                                mIsFirstStep = false;
                                reFlush();
                                mOnNumOfAlbumItemsSelected.OnSelectState();
                                mOnNumOfAlbumItemsSelected.OnNumChanged(1);
                                mMyAdapter.notifyDataSetChanged();
                                return true;
                            }
                            return false;
                        }
                    });
            holder.ivFilepreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In select mode a tap flips this file and recounts every chosen file;
                    // reaching zero greys out the buttons but stays in select mode.
                    if (mMyAdapter.isCanChoose()) {
                        if (onlineFile.isChoosed() == true) {
                            onlineFile.setIsChoosed(false);
                        } else {
                            onlineFile.setIsChoosed(true);
                        }
                        int NumOfSelected = mMyAdapter
                                .getChoosedItems().size();
                        mOnNumOfAlbumItemsSelected.OnNumChanged(NumOfSelected);
                        mMyAdapter.notifyDataSetChanged();
                        if (NumOfSelected == 0) {
                            // 禁用操作按钮
                            disableBtnMenu();
                        } else {
                            // 启用操作按钮
                            enableBtnMenu();
                        }
                    } else {//进入
                        startImagePagerActivity(onlineFile.getPositionInOriginalDataList());   //将点击的图片在资源队列中的位置传进去
                    }
                }
            });
            holder.ivFilepreview
                    .setVisibility(View.VISIBLE);
            // From camera version 1.9 the loaded string carries a timestamp built from the file
            // date, and since Glide keys its caches by that string, the same name with another
            // date is fetched again. Videos use Glide's default loader with every cache; photos go
            // through ThumbModelLoader and ThumbDecoder, and only the decoded Bitmap is cached on
            // disk through the cache decoder and encoder.
            if (CameraUtil.cameraVersion >= 1.9f) {
                String finalUrl = CameraUtil.getUrlWithTimeStamp(url, onlineFile.getfileInfo().getDate());
                if (CameraUtil.isVideoFile(url)) {
                    // The memory cache is skipped only in browse mode outside a button status
                    // change, so taps in select mode can redraw thumbnails from memory.
                    Glide.with(CameraAlbumFragment.this).load(finalUrl).centerCrop()
                            .placeholder(R.mipmap.icon_imagepreview_local_album).diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(true && mIsFirstStep && !mIsChangingStatus).crossFade().into(holder.ivFilepreview);
                } else {
                    Glide.with(CameraAlbumFragment.this).using(new ThumbModelLoader(), byte[].class).from(String.class).as(Bitmap.class)
                            .decoder(new ThumbDecoder(finalUrl))
                            .placeholder(R.mipmap.icon_imagepreview_local_album)
                            .cacheDecoder(new FileToStreamDecoder<Bitmap>(new StreamBitmapDecoder(App.getInstance())))
                            .encoder(new BitmapEncoder())
                            .diskCacheStrategy(DiskCacheStrategy.RESULT).skipMemoryCache(true && mIsFirstStep && !mIsChangingStatus).load(finalUrl).into(holder.ivFilepreview);
                }
                Log.d(TAG, "initItem1 加时间戳 : url = " + url);
            } else {
                // Cameras below 1.9 load the plain URL with the same loaders and cache rules.
                if (CameraUtil.isVideoFile(url)) {
                    Glide.with(CameraAlbumFragment.this).load(url).centerCrop()
                            .placeholder(R.mipmap.icon_imagepreview_local_album).diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(true && mIsFirstStep && !mIsChangingStatus).crossFade().into(holder.ivFilepreview);
                } else {
                    ThumbDecoder thumbDecoder = new ThumbDecoder(url);
                    Glide.with(CameraAlbumFragment.this).using(new ThumbModelLoader(), byte[].class).from(String.class).as(Bitmap.class)
                            .decoder(thumbDecoder).cacheDecoder(new FileToStreamDecoder<Bitmap>(new StreamBitmapDecoder(App.getInstance())))
                            .encoder(new BitmapEncoder())
                            .diskCacheStrategy(DiskCacheStrategy.RESULT).skipMemoryCache(true && mIsFirstStep && !mIsChangingStatus)
                            .placeholder(R.mipmap.icon_imagepreview_local_album).load(url).into(holder.ivFilepreview);
                }
                Log.d(TAG, "initItem1 不加时间戳 : url = " + url);
            }

            // Checkmark and shade appear only in select mode; a chosen file shows the selected
            // icon over the gray shade.
            if (mIsFirstStep == false) {
                holder.isChoosed.setVisibility(View.VISIBLE);
                if (onlineFile.isChoosed() == true) {
                    holder.isChoosed
                            .setBackgroundResource(R.mipmap.icon_selected);
                    holder.ivGrayShade.setVisibility(View.VISIBLE);
                } else {
                    holder.isChoosed
                            .setBackgroundResource(R.mipmap.icon_unselected);
                    holder.ivGrayShade.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.isChoosed.setVisibility(View.INVISIBLE);
                holder.ivGrayShade.setVisibility(View.INVISIBLE);
            }
            return true;
        }

        /**
         * With one file it hides the views of both later slots and returns false, so initItem3 is
         * not called; otherwise it fills slot 2 like initItem1 and returns true.
         */
        private boolean initItem2(final FIleViewHolder holder, final int position) {
            final FilePreviewItem filePreviewItem = mCameraPhotoList
                    .get(position);

            if (mCameraPhotoList.get(position).list.size() <= 1) {
                holder.ivFilepreview2.setVisibility(View.INVISIBLE);
                holder.ivFilepreview3.setVisibility(View.INVISIBLE);
                holder.ivVideo2.setVisibility(View.INVISIBLE);
                holder.ivVideo3.setVisibility(View.INVISIBLE);
                holder.ivGrayShade2.setVisibility(View.INVISIBLE);
                holder.ivGrayShade3.setVisibility(View.INVISIBLE);
                holder.isChoosed2.setVisibility(View.INVISIBLE);
                holder.isChoosed3.setVisibility(View.INVISIBLE);
                holder.tvTimeStamp2.setVisibility(View.INVISIBLE);
                holder.tvTimeStamp3.setVisibility(View.INVISIBLE);
            } else if (filePreviewItem.list.size() > 1) {
                final MsgLocalFile onlineFile = filePreviewItem.list.get(1);
                onlineFile.setLastRequestTime(System
                        .currentTimeMillis());
                holder.tvTimeStamp2.setText("");
                String url2 = onlineFile.getUrl();

                if (CameraUtil.isVideoFile(url2)) {
                    holder.ivVideo2.setVisibility(View.VISIBLE);
                    String dur = null;
                    if (onlineFile.getfileInfo() != null) {
                        dur = onlineFile.getfileInfo().getDur();
                    }
                    if (dur != null && !dur.equals("null")) {
                        holder.tvTimeStamp2.setText(dur);
                    } else {
                        holder.tvTimeStamp2.setText("");
                    }
                    holder.tvTimeStamp2.setVisibility(View.VISIBLE);
                } else {
                    holder.ivVideo2.setVisibility(View.INVISIBLE);
                    holder.tvTimeStamp2.setVisibility(View.INVISIBLE);
                }
                holder.ivFilepreview2
                        .setVisibility(View.VISIBLE);
                // Same long-press rule as the first slot: in browse mode it enters select mode
                // with this file chosen and a count of 1, and it is consumed only then.
                holder.ivFilepreview2
                        .setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
              /*
               * 处于第一步状态,
               * 将此项模拟按下,进入可选状态
               * */
                                if (mIsFirstStep == true) {
                                    onlineFile.setIsChoosed(true);
                                    enableBtnMenu();
                                    mIsFirstStep = false;
                                    reFlush();
                                    mOnNumOfAlbumItemsSelected.OnSelectState();
                                    mOnNumOfAlbumItemsSelected.OnNumChanged(1);
                                    mMyAdapter.notifyDataSetChanged();
                                    return true;
                                }
                                return false;
                            }
                        });
                holder.ivFilepreview2
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Same toggle and recount as the first slot, or the pager opened
                                // on this file in browse mode.
                                if (mMyAdapter.isCanChoose()) {
                                    if (onlineFile.isChoosed() == true) {
                                        onlineFile.setIsChoosed(false);
                                    } else {
                                        onlineFile.setIsChoosed(true);
                                    }
                                    int NumOfSelected = mMyAdapter
                                            .getChoosedItems().size();
                                    mOnNumOfAlbumItemsSelected.OnNumChanged(NumOfSelected);

                                    mMyAdapter.notifyDataSetChanged();
                                    if (NumOfSelected == 0) {
                                        // 禁用操作按钮
                                        disableBtnMenu();
                                    } else {
                                        // 启用操作按钮
                                        enableBtnMenu();
                                    }
                                } else {//进入
                                    startImagePagerActivity(onlineFile.getPositionInOriginalDataList());   //将点击的图片在资源队列中的位置传进去
                                }
                            }
                        });
                // Unlike the first slot, the timestamped string replaces url2 itself, so the log
                // line shows that form.
                if (CameraUtil.cameraVersion >= 1.9f) {
                    if (CameraUtil.isVideoFile(url2)) {
                        url2 = CameraUtil.getUrlWithTimeStamp(url2, onlineFile.getfileInfo().getDate());
                        Glide.with(CameraAlbumFragment.this).load(url2).centerCrop()
                                .placeholder(R.mipmap.icon_imagepreview_local_album).diskCacheStrategy(DiskCacheStrategy.ALL)
                                .skipMemoryCache(true && mIsFirstStep && !mIsChangingStatus).crossFade().into(holder.ivFilepreview2);
                    } else {
                        url2 = CameraUtil.getUrlWithTimeStamp(url2, onlineFile.getfileInfo().getDate());
                        Glide.with(CameraAlbumFragment.this).using(new ThumbModelLoader(), byte[].class).from(String.class).as(Bitmap.class).decoder(new ThumbDecoder(url2))
                                .placeholder(R.mipmap.icon_imagepreview_local_album)
                                .cacheDecoder(new FileToStreamDecoder<Bitmap>(new StreamBitmapDecoder(App.getInstance())))
                                .encoder(new BitmapEncoder())
                                .diskCacheStrategy(DiskCacheStrategy.RESULT).skipMemoryCache(true && mIsFirstStep && !mIsChangingStatus).load(url2).into(holder.ivFilepreview2);
                    }
                    Log.d(TAG, "initItem2 加时间戳 : url = " + url2);
                } else {
                    if (CameraUtil.isVideoFile(url2)) {
                        Glide.with(CameraAlbumFragment.this).load(url2).centerCrop()
                                .placeholder(R.mipmap.icon_imagepreview_local_album).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL)
                                .skipMemoryCache(true && mIsFirstStep && !mIsChangingStatus).into(holder.ivFilepreview2);
                    } else {
                        Glide.with(CameraAlbumFragment.this).using(new ThumbModelLoader(), byte[].class).from(String.class).as(Bitmap.class).decoder(new ThumbDecoder(url2))
                                .placeholder(R.mipmap.icon_imagepreview_local_album)
                                .cacheDecoder(new FileToStreamDecoder<Bitmap>(new StreamBitmapDecoder(App.getInstance())))
                                .encoder(new BitmapEncoder())
                                .diskCacheStrategy(DiskCacheStrategy.RESULT).skipMemoryCache(true && mIsFirstStep && !mIsChangingStatus).load(url2).into(holder.ivFilepreview2);
                    }
                    Log.d(TAG, "initItem2 不加时间戳 : url = " + url2);
                }


                // Selection marks follow the same rule as the first slot.
                if (mIsFirstStep == false) {
                    holder.isChoosed2.setVisibility(View.VISIBLE);
                    if (onlineFile.isChoosed() == true) {
                        holder.isChoosed2
                                .setBackgroundResource(R.mipmap.icon_selected);
                        holder.ivGrayShade2.setVisibility(View.VISIBLE);
                    } else {
                        holder.isChoosed2
                                .setBackgroundResource(R.mipmap.icon_unselected);
                        holder.ivGrayShade2.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.isChoosed2.setVisibility(View.INVISIBLE);
                    holder.ivGrayShade2.setVisibility(View.INVISIBLE);
                }
                return true;
            }

            return false;
        }

        /**
         * Slot 3 hides its views when the row holds two files or fewer; otherwise it is filled
         * like the other slots with the row's third file.
         */
        private boolean initItem3(final FIleViewHolder holder, final int position) {
            final FilePreviewItem filePreviewItem = mCameraPhotoList
                    .get(position);
            if (mCameraPhotoList.get(position).list.size() <= 2) {
                holder.ivFilepreview3.setVisibility(View.INVISIBLE);
                holder.ivVideo3.setVisibility(View.INVISIBLE);
                holder.ivGrayShade3.setVisibility(View.INVISIBLE);
                holder.isChoosed3.setVisibility(View.INVISIBLE);
                holder.tvTimeStamp3.setVisibility(View.INVISIBLE);
            } else {
                final MsgLocalFile onlineFile = filePreviewItem.list
                        .get(2);
                onlineFile.setLastRequestTime(System
                        .currentTimeMillis());
                holder.tvTimeStamp3.setText("");


                String url3 = onlineFile.getUrl();
                if (CameraUtil.isVideoFile(url3)) {
                    holder.ivVideo3.setVisibility(View.VISIBLE);
                    String dur = null;
                    if (onlineFile.getfileInfo() != null) {
                        dur = onlineFile.getfileInfo().getDur();
                    }
                    if (dur != null && !dur.equals("null")) {
                        holder.tvTimeStamp3.setText(dur);
                    } else {
                        holder.tvTimeStamp3.setText("");
                    }
                    holder.tvTimeStamp3.setVisibility(View.VISIBLE);
                } else {
                    holder.ivVideo3.setVisibility(View.INVISIBLE);
                    holder.tvTimeStamp3.setVisibility(View.INVISIBLE);
                }
                holder.ivFilepreview3
                        .setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
              /*
               * 处于第一步状态,
               * 将此项模拟按下,进入可选状态
               * */
                                if (mIsFirstStep == true) {
                                    onlineFile.setIsChoosed(true);
                                    enableBtnMenu();
                                    mIsFirstStep = false;
                                    reFlush();
                                    mOnNumOfAlbumItemsSelected.OnSelectState();
                                    mOnNumOfAlbumItemsSelected.OnNumChanged(1);
                                    mMyAdapter.notifyDataSetChanged();
                                    return true;
                                }
                                return false;
                            }
                        });
                holder.ivFilepreview3
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mMyAdapter.isCanChoose()) { //如果处于可选操作状态的话，设置点击的图片处于选择状态
                                    if (onlineFile.isChoosed() == true) {
                                        onlineFile.setIsChoosed(false);
                                    } else {
                                        onlineFile.setIsChoosed(true);
                                    }
                                    int NumOfSelected = mMyAdapter
                                            .getChoosedItems().size();
                                    mOnNumOfAlbumItemsSelected.OnNumChanged(NumOfSelected);

                                    mMyAdapter.notifyDataSetChanged();
                                    if (NumOfSelected == 0) {
                                        // 禁用操作按钮
                                        disableBtnMenu();
                                    } else {
                                        // 启用操作按钮
                                        enableBtnMenu();
                                    }
                                } else {//进入
                                    startImagePagerActivity(onlineFile.getPositionInOriginalDataList());   //将点击的图片在资源队列中的位置传进去
                                }

                            }
                        });
                holder.ivFilepreview3
                        .setVisibility(View.VISIBLE);
                // Loading follows the same version and file-type rules as the first two slots.
                if (CameraUtil.cameraVersion >= 1.9f) {
                    if (CameraUtil.isVideoFile(url3)) {
                        url3 = CameraUtil.getUrlWithTimeStamp(url3, onlineFile.getfileInfo().getDate());
                        Glide.with(CameraAlbumFragment.this).load(url3).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
                                .skipMemoryCache(true && mIsFirstStep && !mIsChangingStatus)
                                .placeholder(R.mipmap.icon_imagepreview_local_album).crossFade().into(holder.ivFilepreview3);
                    } else {
                        url3 = CameraUtil.getUrlWithTimeStamp(url3, onlineFile.getfileInfo().getDate());
                        Glide.with(CameraAlbumFragment.this).using(new ThumbModelLoader(), byte[].class).from(String.class).as(Bitmap.class).decoder(new ThumbDecoder(url3))
                                .placeholder(R.mipmap.icon_imagepreview_local_album)
                                .cacheDecoder(new FileToStreamDecoder<Bitmap>(new StreamBitmapDecoder(App.getInstance())))
                                .encoder(new BitmapEncoder())
                                .diskCacheStrategy(DiskCacheStrategy.RESULT).skipMemoryCache(true && mIsFirstStep && !mIsChangingStatus).load(url3).into(holder.ivFilepreview3);
                    }
                    Log.d(TAG, "initItem3 加时间戳 : url = " + url3);
                } else {
                    if (CameraUtil.isVideoFile(url3)) {
                        Glide.with(CameraAlbumFragment.this).load(url3).centerCrop()
                                .placeholder(R.mipmap.icon_imagepreview_local_album).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL)
                                .skipMemoryCache(true && mIsFirstStep && !mIsChangingStatus).into(holder.ivFilepreview3);
                    } else {
                        Glide.with(CameraAlbumFragment.this).using(new ThumbModelLoader(), byte[].class).from(String.class).as(Bitmap.class).decoder(new ThumbDecoder(url3))
                                .placeholder(R.mipmap.icon_imagepreview_local_album)
                                .cacheDecoder(new FileToStreamDecoder<Bitmap>(new StreamBitmapDecoder(App.getInstance())))
                                .encoder(new BitmapEncoder())
                                .diskCacheStrategy(DiskCacheStrategy.RESULT).skipMemoryCache(true && mIsFirstStep && !mIsChangingStatus).load(url3).into(holder.ivFilepreview3);
                    }
                    Log.d(TAG, "initItem3 不加时间戳 : url = " + url3);
                }

                if (mIsFirstStep == false) {
                    holder.isChoosed3.setVisibility(View.VISIBLE);
                    if (onlineFile.isChoosed() == true) {
                        holder.isChoosed3
                                .setBackgroundResource(R.mipmap.icon_selected);
                        holder.ivGrayShade3.setVisibility(View.VISIBLE);
                    } else {
                        holder.isChoosed3
                                .setBackgroundResource(R.mipmap.icon_unselected);
                        holder.ivGrayShade3.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.isChoosed3.setVisibility(View.INVISIBLE);
                    holder.ivGrayShade3.setVisibility(View.INVISIBLE);
                }

                return true;
            }
            return false;
        }


        /**
         * Views of the three slots of a file row, looked up once per inflated view and kept in its
         * tag.
         */
        class FIleViewHolder {

            ImageView ivFilepreview;
            ImageView isChoosed;
            ImageView ivVideo;
            ImageView ivGrayShade;
            TextView tvTimeStamp1;

            ImageView ivFilepreview2;
            ImageView isChoosed2;
            ImageView ivVideo2;
            ImageView ivGrayShade2;
            TextView tvTimeStamp2;

            ImageView ivFilepreview3;
            ImageView isChoosed3;
            ImageView ivVideo3;
            ImageView ivGrayShade3;
            TextView tvTimeStamp3;
        }

        /**
         * Holds the single text view of a date header row.
         */
        class DateViewHolder {
            TextView tvDate;
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
