/*
 * Android service that keeps a list of camera file downloads, starts them over HTTP, tracks their
 * progress and status, and publishes snapshots of that list. A request from the binder goes to
 * getNetFile, which first fetches "?act=info" metadata for the file and builds a timestamped URL
 * and local path from it. It then calls sameItemsFilter to drop or reuse existing entries, and
 * finally startNewDownloadMission adds a MsgDownloadServicer and attaches a Netroid download
 * controller. The Netroid callbacks write progress, completion or failure into the shared
 * vtMissions vector. A daemon Timer broadcasts a serialized DMission list every second while any
 * mission is downloading, and three more times after they all stop. The service stops on an app
 * broadcast, and onDestroy discards every controller and unregisters its receivers.
 */
package com.app.ehang.copter.activitys.NewHome.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.camera.previewer.MsgPreviewer;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.CameraFileInfo;
import com.app.ehang.copter.utils.CameraUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.NetUtils;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.http.Netroid;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.toolbox.FileDownloader;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class DownloadService extends Service {
    private static final String TAG = "DownloadService";

    /**
     * Action of the details broadcast; sendBroadcast passes App.BROADCAST_PERMISSION, so only
     * receivers holding that permission get it.
     */
    private static final String ELRALIO_DOWNLOADINGDETAIL_ACTION = "com.elralio.downloadingdetails";

    /**
     * The single binder returned by every onBind, so all bound clients share it and the same
     * mission vector.
     */
    private MyDownloadBinder myBinder = new MyDownloadBinder();

    /**
     * 下载任务队列
     */
    private Vector<MsgDownloadServicer> vtMissions = null;

    /**
     * Created and scheduled in startTimerCheckDownloadFiles and cancelled in onDestroy.
     */
    private Timer startTimerBroadcastDownloadFiles;

    private BroadcastReceiver stopSelfReceiver;

    /**
     * Network-state receiver; null means it is not registered, which lets registerNetListener
     * register it once and lets onDestroy unregister it once.
     */
    private BroadcastReceiver mBroadcastReceiver;


    private List<String> mPhotoesPathsInBallCamera;

    private int previewPos = 0;


    /**
     * Counts the broadcasts sent after no mission is downloading any more. The timer sends while
     * it is below 3, and it is reset to 0 when a mission is seen downloading, is queued or fails.
     * Example: the last download finishes, the next ticks see 0, 1 and 2, each sends and
     * increments, and at 3 the broadcasts stop.
     */
    private int SEND_LAST_ONCE_BROADCAST = 0;


    /**
     * Bound to the looper of the thread that calls startTimerCheckDownloadFiles, which is
     * onCreate, so the main thread; a message with what == 1 triggers a details broadcast there.
     */
    private Handler mHandler;
    /**
     * Used only for the "?act=info" metadata requests; the actual file transfers go through
     * Netroid.
     */
    HttpUtils httpUtils = new HttpUtils();

    @Override
    public void onCreate() {
        super.onCreate();

        // A pool of 100 threads lets a large batch of info lookups run in parallel instead of
        // queueing behind each other.
        httpUtils.configRequestThreadPoolSize(100);

        // stopSelf ends only the started state; Android runs onDestroy once no client is still
        // bound.
        stopSelfReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "stopSelf======");
                stopSelf();
            }
        };
        // Other components of this app can stop the service by broadcasting the
        // "intentStopDownloadService" action.
        registerReceiver(stopSelfReceiver, new IntentFilter("intentStopDownloadService"), App.BROADCAST_PERMISSION, null);
        // vtMissions is always null on creation, so this branch always runs. The vector must exist
        // before the timer task first runs, because that task synchronizes on it.
        if (vtMissions == null) {
            vtMissions = new Vector<>();
            startTimerCheckDownloadFiles();
        }

        // Registered after the vector exists, because the listener iterates vtMissions.
        registerNetListener();
    }

    private void registerNetListener() {
        if (mBroadcastReceiver == null) {
            // Registered through ResourceManager's context rather than the service, so onDestroy
            // must unregister it through that same context.
            mBroadcastReceiver = NetUtils.registNetReceiver(ResourceManager.getContext(), new NetUtils.OnNetStateChangeListener() {
                @Override
                public void onConnect() {
                        /*
                         * 网络断开的时候关闭正在下载的任务
						 */
                    if (!NetUtils.isConnectNet()) {
                        // Runs on the connect callback but acts only when NetUtils reports no
                        // network at that moment. It then discards each controller and leaves the
                        // entries themselves in vtMissions.
                        for (int count = 0; count != vtMissions.size(); count++) {
                            if (vtMissions.get(count).getDownloadController() != null) {
                                vtMissions.get(count).getDownloadController().discard();
                            }
                        }
                    }
                }

                @Override
                public void onDisconnect() {

                }
            });
        }
    }

    /**
     * Must run at most once per service instance: taskBroadcastDownloadFiles is a single TimerTask
     * field, and Timer.schedule throws IllegalStateException for a task that was already
     * scheduled.
     */
    public void startTimerCheckDownloadFiles() {

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        sendDownloadingDetailsBoardcast();
                        break;
                }

            }
        };

        TimerTask task = taskBroadcastDownloadFiles;
        // A daemon timer thread does not keep the process alive. The first run comes after 1 ms
        // and later runs every 1000 ms.
        startTimerBroadcastDownloadFiles = new Timer(true);
        startTimerBroadcastDownloadFiles.schedule(task, 1, 1 * 1000);
    }

    /**
     * Runs on the timer thread, so sendDownloadingDetailsBoardcast is called off the main thread
     * here.
     */
    private TimerTask taskBroadcastDownloadFiles = new TimerTask() {// 每一秒发一次广播
        @Override
        public void run() {
            // Despite its name, this becomes true when a broadcast should be sent: first if any
            // mission is downloading, then for the trailing sends.
            boolean HaveNoFinishMission = false;
            // Vector's own methods lock the same monitor, so adds and removes on other threads
            // wait while this scan runs.
            synchronized (vtMissions) {
                for (int count = 0; count != vtMissions.size(); count++) {
                    if (vtMissions.elementAt(count).getStatus() == DMission.DownloadStatus.downloading) {
                        HaveNoFinishMission = true;
                        SEND_LAST_ONCE_BROADCAST = 0;
                        break;
                    }
                }
            }
            // With nothing downloading, a broadcast is still sent while the counter is below 3, so
            // receivers see the final completed or failed states.
            if (!HaveNoFinishMission && SEND_LAST_ONCE_BROADCAST < 3) {
                SEND_LAST_ONCE_BROADCAST++;
                HaveNoFinishMission = true;
            }
            if (HaveNoFinishMission)
                sendDownloadingDetailsBoardcast();
        }
    };

    /**
     * 发送现在正在下载任务下载详情广播，进展变更
     */
    public void sendDownloadingDetailsBoardcast() {

        // Builds one DMission per entry from its getters while holding the vector's lock, so the
        // broadcast list reflects one moment of the vector.
        List<DMission> list = new ArrayList<DMission>();
        synchronized (vtMissions) {
            for (int count = 0; count < vtMissions.size(); count++) {
                MsgDownloadServicer m = vtMissions.elementAt(count);
                DMission d = new DMission(m.getmLocalPath(),
                        m.getmLink(),
                        m.getmCurrProcess(),
                        m.getmFileSize(),
                        m.getStatus(),
                        m.getCameraFileInfo()
                );
                list.add(d);
                Log.d(TAG, "sendDownloadingDetailsBoardcast: "
                        + "m.getmLocalPath() = " + m.getmLocalPath() + "  m.getmCurrProcess() = "
                        + m.getmCurrProcess());
            }
        }
        Bundle bundle = new Bundle();
        // ArrayList is Serializable; each DMission must be serializable as well for the Bundle to
        // marshal the extra.
        bundle.putSerializable("DownloadingMissionsDetail",
                (Serializable) list);
        Intent intent = new Intent();
        intent.setAction(ELRALIO_DOWNLOADINGDETAIL_ACTION);
        intent.putExtras(bundle);
        sendBroadcast(intent, App.BROADCAST_PERMISSION);
    }

	/*
     * 去重 新建一个下载任务的时候用到
	 */

    public boolean sameItemsFilter(String filePath, String url, CameraFileInfo cameraFileInfo) {
        // Returns true when the caller must not start a download and false when it should. If the
        // file does not exist locally and the vector has entries, the first same-named entry that
        // failed or finished is discarded and removed; the result is then true only if some
        // same-named entry remains. If the file already exists, its entry is replaced by a
        // finished one and true is returned. With no file and no entries the result is false.
        // Every path resets the broadcast counter.
        File file = new File(filePath);
        if (vtMissions.size() != 0 && !file.exists()) {
            for (int count = 0; count != vtMissions.size(); count++) {
                // Compares only the part after the last '/', so "a/b/x.mp4" matches any entry
                // whose file name is "x.mp4", whatever its directory.
                boolean isFailureMission = filePath.substring(filePath.lastIndexOf("/") + 1).equals(vtMissions.elementAt(count).getmFileName())
                        && vtMissions.elementAt(count).getStatus() == DMission.DownloadStatus.downloadFailure;

                boolean isSuccessMissionButHaveNoLocalFile = filePath.substring(filePath.lastIndexOf("/") + 1).equals(vtMissions.elementAt(count).getmFileName())
                        && vtMissions.elementAt(count).getStatus() == DMission.DownloadStatus.downloaded;

                /*
                    判断一下，要想新建一个下载任务，只有以下两种情况。
                 */
                if (isFailureMission || isSuccessMissionButHaveNoLocalFile) {
                    if (vtMissions.get(count).getDownloadController() != null) {
                        vtMissions.get(count).getDownloadController().discard();
                    }
                    vtMissions.remove(count);
                    // Only the first match is removed; stopping here also avoids walking indexes
                    // that shifted after the removal.
                    break;
                }
            }

            // A remaining same-named entry, such as one still downloading, makes the result true,
            // so no duplicate download is started.
            if (vtMissions.size() != 0) {
                boolean r = false;
                for (int count = 0; count != vtMissions.size(); count++) {
                    if (filePath.substring(filePath.lastIndexOf("/") + 1).equals(vtMissions.elementAt(count).getmFileName())) {
                        r = true;
                    }
                }
                SEND_LAST_ONCE_BROADCAST = 0;
                return r;
            } else {
                SEND_LAST_ONCE_BROADCAST = 0;
                return false;
            }
        } else if (file.exists()) {
            for (int count = 0; count != vtMissions.size(); count++) {
                //找到当前的任务
                if (vtMissions.get(count).getmFileName().equals(filePath.substring(filePath.lastIndexOf("/") + 1))) {
                    vtMissions.remove(count);
                    break;
                }
            }
            // The THM part is removed from the URL; progress is 1.0 and the size is taken from the
            // file on disk.
            MsgDownloadServicer dm = new MsgDownloadServicer(filePath, url.replace(PropertiesUtils.CAMERA_GET_THM_URL.value(), ""),
                    file.length(), 1.0, DMission.DownloadStatus.downloaded, cameraFileInfo);
            vtMissions.add(dm);

            // Asks the media scanner to index the file so it appears in the gallery.
            Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            ResourceManager.getContext().sendBroadcast(intent);

            SEND_LAST_ONCE_BROADCAST = 0;
            return true;
        } else {
            SEND_LAST_ONCE_BROADCAST = 0;
            return false;
        }
    }

    @Override
    public void  onDestroy() {
        super.onDestroy();
        // Discards every controller before the timer and receivers go away, so no download keeps
        // writing after the service is gone.
        for (int count = 0; count < vtMissions.size(); count++) {
            if (vtMissions.elementAt(count).getDownloadController() != null) {
                vtMissions.elementAt(count).getDownloadController().discard();
            }
        }
        // A cancelled Timer cannot be scheduled again; a new service instance creates its own
        // timer in onCreate.
        startTimerBroadcastDownloadFiles.cancel();
        if (stopSelfReceiver != null) {
            // Registered on the service itself in onCreate, so it is unregistered through the
            // service.
            unregisterReceiver(stopSelfReceiver);
        }
        if (mBroadcastReceiver != null) {
            ResourceManager.getContext().unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        System.gc();
        Log.d(TAG, "onDestroy======");
    }

    public String getSysTime() {
        // Formats the current moment as year-month-day in the device's default time zone.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return sDateFormat.format(new Date());
    }

    /**
     * Returns the live vector, not a copy, so callers that change it change the service's state.
     */
    public Vector<MsgDownloadServicer> getMissionsDetails() {
        return vtMissions;
    }

    /**
     * Local clients get this object directly from onBind, so its methods run on the caller's
     * thread and act on the service's vtMissions.
     */
    public class MyDownloadBinder extends Binder {

        /**
         * 返回正在进行的任务，不确保返回的是正在下载的，有可能要包括刚刚下载完毕的
         *
         * @return List<DMission>
         */
        public List<DMission> getOperatingMissionsList() {
            // Builds the same snapshot as the broadcast, so finished and failed missions are
            // included along with running ones.
            List<DMission> list = new ArrayList<DMission>();
            for (int count = 0; count < vtMissions.size(); count++) {
                MsgDownloadServicer m = vtMissions.elementAt(count);
                DMission d = new DMission(m.getmLocalPath(),
                        m.getmLink(),
                        m.getmCurrProcess(),
                        m.getmFileSize(),
                        m.getStatus(),
                        m.getCameraFileInfo());
                list.add(d);
            }
            return list;
        }

        public void deleteMissionsByFileName(String fileName) {
            // Removes only the first entry whose file name matches exactly; it does not touch that
            // entry's download controller.
            if (vtMissions != null) {
                for (int i = 0; i < vtMissions.size(); i++) {
                    if (vtMissions.get(i).getmFileName().equals(fileName)) {
                        //index 是按取出顺序移除
                        vtMissions.remove(i);
                        break;
                    }
                }
            } else {
                return;
            }
        }

        /**
         * 根据所选择的项目重新下载
         */
        public void restartDownloadingMission(String fileName) {
            // The loop advances by hand. A matching entry that is still downloading is skipped.
            // The first matching entry in any other state is paused, discarded and marked failed,
            // its link is saved, and the scan stops. The failed entry stays in the vector, so
            // sameItemsFilter removes it when the new request arrives and its file is absent.
            Vector<String> urlSaver = new Vector<String>();
            for (int count = 0; count != vtMissions.size(); ) {
                if (vtMissions.elementAt(count).getmFileName().equals(fileName)) {
                    if (vtMissions.elementAt(count).getStatus() == DMission.DownloadStatus.downloading) {
                        count++;
                    } else {
                        if (vtMissions.elementAt(count).getDownloadController() != null) {
                            vtMissions.elementAt(count).getDownloadController().pause();
                            vtMissions.elementAt(count).getDownloadController().discard();
                        }
                        vtMissions.elementAt(count).setStatus(DMission.DownloadStatus.downloadFailure);
                        String tempURI = vtMissions.elementAt(count).getmLink();
                        urlSaver.add(tempURI);
                        break;
                    }
                } else {
                    count++;
                }
            }
            MsgPreviewer mp;
            for (int count = 0; count != urlSaver.size(); count++) {
                // A saved link may carry a "?" timestamp suffix; getNetFile cuts everything from
                // the last '?' before it makes the info request.
                mp = new MsgPreviewer(urlSaver.elementAt(count));
                addRealDownloadMissions(mp, false, true);
            }
        }

        /**
         * 从链接中获取文件名
         */
        public String getFileNameFromLink(String URL) {
            String myFileName;
            // Returns the text after the last '/', or the whole string if there is no '/'; for
            // example "dir/sub/b.jpg" gives "b.jpg".
            myFileName = URL.substring(URL.lastIndexOf("/") + 1, URL.length());
            return myFileName;
        }


        /**
         * 下载操作
         *
         * @param isHignDefinition 是否是高清
         * @param isHideToast      是否隐藏添加下载任务提示
         */
        public void addRealDownloadMissions(MsgPreviewer Msg, boolean isHignDefinition, boolean isHideToast) {
            // Resetting the counter makes the timer broadcast again as soon as this mission shows
            // up.
            SEND_LAST_ONCE_BROADCAST = 0;
            String url;
            // For video URLs the query is cut at the first '?', and when isHignDefinition is true
            // the path goes through CameraUtil.convertPath. Other URLs are passed on unchanged.
            if (CameraUtil.isVideoFile(Msg.getUrl())) {
                if (Msg.getUrl().indexOf("?") > 0) {
                    url = Msg.getUrl().substring(0, Msg.getUrl().indexOf("?"));
                } else {
                    url = Msg.getUrl();
                }

                if (isHignDefinition) {
                    url = CameraUtil.convertPath(url);
                }

                if (!isHideToast)
                    ToastUtil.showMidToast(getApplicationContext()
                            , App.getInstance().getString(R.string.toast_downloading_standard_definition) + " "
                                    + getFileNameFromLink(url));
            } else {
                url = Msg.getUrl();
                if (!isHideToast)
                    ToastUtil.showMidToast(getApplicationContext()
                            , getFileNameFromLink(url) + " " + App.getInstance().getString(R.string.toast_already_add_in_download_list));
            }
            try {
                // getNetFile only sends an asynchronous info request, so this returns before any
                // mission is added; the IOException is only logged.
                getNetFile(url, false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Batch form: each item gets its own info request. Unlike the single form, video URLs
         * always go through convertPath, and a toast is always shown for each item.
         */
        public void addRealDownloadMissions(List<MsgPreviewer> vecMsg) {
            SEND_LAST_ONCE_BROADCAST = 0;
            String url;

            for (int count = 0; count != vecMsg.size(); count++) {
                if (CameraUtil.isVideoFile(vecMsg.get(count).getUrl())) {
                    String videoUrl = vecMsg.get(count).getUrl();
                    // 去除 ? 之后的参数（若有）
                    url = CameraUtil.convertPath(videoUrl.indexOf("?") > 0
                            ? videoUrl.substring(0, videoUrl.indexOf("?")) : videoUrl);
                    ToastUtil.showMidToast(getApplicationContext()
                            , App.getInstance().getString(R.string.toast_downloading_standard_definition) + " "
                                    + getFileNameFromLink(url));
                } else {
                    url = vecMsg.get(count).getUrl();
                    ToastUtil.showMidToast(getApplicationContext()
                            , getFileNameFromLink(url) + " " + App.getInstance().getString(R.string.toast_already_add_in_download_list));
                }
                try {
                    getNetFile(url, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        public void pauseDowningMissions() {
            // Pauses each entry that has a controller; its status is not changed here.
            for (int count = 0; count != vtMissions.size(); count++) {
                if (vtMissions.elementAt(count).getDownloadController() != null)
                    vtMissions.elementAt(count).getDownloadController().pause();
            }
        }

        /**
         * 根据url列表删除相应的下载任务
         */
        public boolean removeDowningMissions(List<MsgPreviewer> tempV) {
            // Returns false if any selected item matches a mission that is already downloaded, and
            // true otherwise. Each mission's file name is cut from the first '_' to the last '.',
            // so "ABC_123.mp4" becomes "ABC.mp4". It is then compared with the selected URL's last
            // segment after removing the THM part and applying convertToSmallVideo.
            boolean isSucess = true;
            for (int count = 0; count != vtMissions.size(); count++) {
                for (int count2 = 0; count2 != tempV.size(); ) {
                    String fileName1 = vtMissions.elementAt(count).getmFileName();
                    String choosedItemName = "";
                    Log.d(TAG, "1removeDowningMissions: fileName1 = " + fileName1);
                    if (fileName1.indexOf("_") != -1 && fileName1.lastIndexOf(".") != -1) {
                        fileName1 = fileName1.substring(0, fileName1.indexOf("_"))
                                + fileName1.substring(fileName1.lastIndexOf("."));
                    }
                    if (tempV.get(count2).getUrl().lastIndexOf("/") != -1) {
                        choosedItemName = CameraUtil.convertToSmallVideo(tempV.get(count2).getUrl()
                                .substring(tempV.get(count2).getUrl().lastIndexOf("/") + 1)
                                .replace(PropertiesUtils.CAMERA_GET_THM_URL.value(), ""));
                    }

                    // A mismatch, or a match on a downloaded mission, moves on to the next
                    // selected item; a downloaded match also turns the result to false.
                    if (!fileName1.equals(choosedItemName) ||
                            vtMissions.elementAt(count).getStatus() == DMission.DownloadStatus.downloaded) {
                        if (fileName1.equals(choosedItemName)
                                && vtMissions.elementAt(count).getStatus() == DMission.DownloadStatus.downloaded) {
                            isSucess = false;
                        }
                        count2++;
                    } else {
                        // A match on a mission that is not yet downloaded is paused, discarded and
                        // removed, and the scan restarts because the indexes shifted.
                        vtMissions.elementAt(count).getDownloadController().pause();
                        vtMissions.elementAt(count).getDownloadController().discard();
                        vtMissions.remove(count);
                        Log.d(TAG, "removeDowningMissions: already discard " + fileName1 + " mission!!!");
                        // 外层循环自增后从头重新扫描
                        count = -1;
                        break;
                    }
                }
                // When a removal empties the vector, return at once instead of resuming the outer
                // scan.
                if (vtMissions.size() == 0)
                    return isSucess;
            }
            return isSucess;
        }

        /**
         * 删除单个下载任务
         */
        public boolean removeDowningMission(String url) {
            // Uses the same name normalization as the list form but stops at the first matching
            // mission. A match that is not downloaded is discarded and removed, and the result is
            // true. A downloaded match returns false. No match at all returns true.
            boolean isSucess = true;
            for (int count = 0; count != vtMissions.size(); count++) {
                String fileName1 = vtMissions.elementAt(count).getmFileName();
                String choosedItemName = "";
                Log.d(TAG, "2removeDowningMissions: fileName1 = " + fileName1);
                if (fileName1.indexOf("_") != -1 && fileName1.lastIndexOf(".") != -1) {
                    fileName1 = fileName1.substring(0, fileName1.indexOf("_"))
                            + fileName1.substring(fileName1.lastIndexOf("."));
                }
                if (url.lastIndexOf("/") != -1) {
                    choosedItemName = CameraUtil.convertToSmallVideo(url.substring(url.lastIndexOf("/") + 1)
                            .replace(PropertiesUtils.CAMERA_GET_THM_URL.value(), ""));
                }
                Log.d(TAG, "removeDowningMission: fileName1 = " + fileName1 + " , choosedItemName = " + choosedItemName);

                if (fileName1.equals(choosedItemName)
                        && vtMissions.elementAt(count).getStatus() != DMission.DownloadStatus.downloaded) {
                    vtMissions.elementAt(count).getDownloadController().discard();
                    vtMissions.remove(count);
                    Log.d(TAG, "removeDowningMissions: already discard " + fileName1 + " mission!!!");
                    break;
                } else if (fileName1.equals(choosedItemName)
                        && vtMissions.elementAt(count).getStatus() == DMission.DownloadStatus.downloaded) {
                    isSucess = false;
                    break;
                }
            }
            return isSucess;
        }


        /**
         * 分辨率切换时有用
         */
        public void restartDownloadingMissions(boolean isHignDefinitionVersion) {
            // Every mission that is not downloaded, whether downloading or failed, is paused,
            // discarded and removed, and its link is saved in vector order. After each removal the
            // scan restarts from index 0. The saved links are then queued again with the requested
            // resolution and with toasts hidden.
            Vector<String> urlSaver = new Vector<String>();
            //将正在下载或下载错误的任务加入urlSaver 等待重启
            for (int count = 0; count != vtMissions.size(); ) {
                if (vtMissions.elementAt(count).getStatus() == DMission.DownloadStatus.downloaded) {
                    count++;
                } else {
                    vtMissions.elementAt(count).getDownloadController().pause();
                    vtMissions.elementAt(count).getDownloadController().discard();
                    String tempURI = vtMissions.elementAt(count).getmLink();
                    urlSaver.add(tempURI);
                    vtMissions.remove(count);
                    count = 0;
                    if (vtMissions.size() == 0)
                        break;
                }
            }
            MsgPreviewer mp;
            for (int count = 0; count != urlSaver.size(); count++) {
                mp = new MsgPreviewer(urlSaver.elementAt(count));
                addRealDownloadMissions(mp, isHignDefinitionVersion, true);
            }
        }


        /**
         * 判断URL是否为下载中的任务
         */
        public boolean isDownloadingMissions(List<MsgPreviewer> urls) {
            // Returns true if any given URL, after removing the THM part and applying
            // convertToSmallVideo, equals a downloading mission's link with its part from the last
            // '?' removed. The inner break leaves only the inner loop, but once the result is true
            // it stays true.
            boolean isDownloading = false;
            for (int count1 = 0; count1 != urls.size(); count1++) {
                String nowUrl = urls.get(count1).getUrl();
                nowUrl = CameraUtil.convertToSmallVideo(nowUrl.replace(PropertiesUtils.CAMERA_GET_THM_URL.value(), ""));
                for (int count2 = 0; count2 != vtMissions.size(); count2++) {
                    String urlWithNoTimeStamp = vtMissions.get(count2).getmLink();
                    if (vtMissions.get(count2).getmLink().lastIndexOf("?") != -1) {
                        urlWithNoTimeStamp = vtMissions.get(count2).getmLink()
                                .substring(0, vtMissions.get(count2).getmLink().lastIndexOf("?"));
                    }
                    if (nowUrl.equals(urlWithNoTimeStamp) && vtMissions.get(count2).getStatus() == DMission.DownloadStatus.downloading) {
                        isDownloading = true;
                        break;
                    }
                }
            }
            return isDownloading;
        }

        /**
         * 判断URL是否为下载中的任务
         */
        public boolean isDownloadingMission(String url) {
            //如果url能对应到当前任务中且状态为downloading则返回true
            boolean isDownloading = false;
            // Single-URL form of the check above, using the same conversion and the same timestamp
            // stripping.
            String convertedUrl = CameraUtil.convertToSmallVideo(url.replace(PropertiesUtils.CAMERA_GET_THM_URL.value(), ""));
            for (int count2 = 0; count2 != vtMissions.size(); count2++) {
                String urlWithNoTimeStamp = vtMissions.get(count2).getmLink();
                if (vtMissions.get(count2).getmLink().lastIndexOf("?") != -1) {
                    urlWithNoTimeStamp = vtMissions.get(count2).getmLink()
                            .substring(0, vtMissions.get(count2).getmLink().lastIndexOf("?"));
                }
                if (convertedUrl.equals(urlWithNoTimeStamp) && vtMissions.get(count2).getStatus() == DMission.DownloadStatus.downloading) {
                    isDownloading = true;
                    break;
                }

            }
            return isDownloading;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind: ");
        // Every client receives the same binder instance.
        return myBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: ");
        // START_NOT_STICKY: if the system kills the process, Android does not recreate the service
        // unless new start requests are pending.
        return START_NOT_STICKY;
    }

    public void stopDownloadService() {
        System.gc();
        stopSelf();
    }

    public String getFileNameFromLink(String link) {
        String myFileName;
        // getNetFile calls this copy; the binder's methods resolve to the binder's own identical
        // method.
        myFileName = link.substring(link.lastIndexOf("/") + 1, link.length());
        return myFileName;
    }


    /*****************************************下载文件*************************************************************/

    public void getNetFile(String urlStr, boolean isTempFile) throws IOException {
        // 去除 thm
        final String urlRequest = urlStr.replace(PropertiesUtils.CAMERA_GET_THM_URL.value(), "");

        // 去除 ?ct （不需要 ct 的时间戳）
        String urlRequest2 = urlRequest.lastIndexOf("?") != -1 ?
                urlRequest.substring(0, urlRequest.lastIndexOf("?")) : urlRequest;

        // Example: ".../dir/x.mp4?ct=5" loses the part from the last '?', so the request URL ends
        // in "x.mp4" and fileName is "x.mp4". Both callers in this file pass isTempFile false, so
        // the target is the real photo directory.
        String fileName = getFileNameFromLink(urlRequest2);
        final String targetDirPath = isTempFile ? StaticValues.sElralioTempDirPath : StaticValues.sElralioRealPhotoDirPath;
        // The path is joined by plain concatenation, so the directory value must carry its own
        // trailing separator.
        final String filePath = targetDirPath + fileName;
        final String urlRequestFinal = urlRequest2;


        // Creates the directory before any download can write its temporary file into it; the
        // result of mkdirs is ignored.
        File destDir = new File(targetDirPath);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        // xUtils sends this asynchronously. Only on success is the JSON reply parsed into
        // CameraFileInfo, whose ct field then builds the timestamped URL and local path.
        httpUtils.send(HttpRequest.HttpMethod.GET,
                urlRequestFinal + "?act=info",
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        Log.d(TAG, "==========   HttpRequest Successful: " + urlRequestFinal + "?act=info");
                        try {
                            // A parse error, or a null result that fails on mInfo.ct, is caught
                            // below and only logged, so no mission is added.
                            final CameraFileInfo mCameraFileInfo = GsonUtil.getGson().fromJson(responseInfo.result, CameraFileInfo.class);
                            final String urlRequestWithTimeStamp = CameraUtil.getUrlWithTimeStamp(urlRequestFinal, mCameraFileInfo.ct);
                            final String fileNameWithTimeStamp = CameraUtil.getFilePathWithTimeStamp(targetDirPath + fileName, mCameraFileInfo.ct);
                            Log.d(TAG, "HttpRequest onSuccess: urlRequestWithTimeStamp = " + urlRequestWithTimeStamp);

                            // False means no entry blocks this file, so a fresh download starts.
                            if (!sameItemsFilter(fileNameWithTimeStamp, urlRequestWithTimeStamp, mCameraFileInfo)) {
                                // The download is written to name + ".ElralioTempFile" and renamed
                                // to the timestamped path only on success.
                                startNewDownloadMission(urlRequestWithTimeStamp, targetDirPath + fileName + ".ElralioTempFile", fileNameWithTimeStamp, mCameraFileInfo);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    // No mission has been added for this request yet, because
                    // startNewDownloadMission runs only on success, so only entries already in
                    // vtMissions can be marked here.
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        Log.d(TAG, "onFailure: urlStr = " + urlRequestFinal + " msg = " + msg);
                        for (int count = 0; count != vtMissions.size(); count++) {
                            if (vtMissions.elementAt(count).getmLocalPath().equals(fileName)) {
                                //标记任务失败
                                vtMissions.elementAt(count).setStatus(DMission.DownloadStatus.downloadFailure);
                                Log.d(TAG, "==========   HttpRequest Failure: "
                                        + vtMissions.elementAt(count).getmLocalPath());
                            }
                        }
                    }
                });
    }

    /**
     * 下载文件
     */
    private FileDownloader.DownloadController downloadFile(final String urlStr, final String tempPath, final String fileSpecificPath, final CameraFileInfo cameraFileInfo) {
        Log.d(TAG, "==========   fileDown start: " + urlStr);

        // The returned controller is stored on the mission by startNewDownloadMission. onSuccess
        // finds the mission by file name; the other callbacks find it by the full
        // fileSpecificPath.
        return Netroid.addCameraFileDownload(tempPath, urlStr, new Listener<Void>() {
            @Override
            public void onSuccess(Void response) {
                File downloadSucFile = new File(tempPath);
                File completedFile = new File(fileSpecificPath);
                // The final timestamped name appears only after the transfer completes; the return
                // value of renameTo is ignored.
                downloadSucFile.renameTo(completedFile);
                String fileName = fileSpecificPath.substring(fileSpecificPath.lastIndexOf("/") + 1);
                for (int count = 0; count != vtMissions.size(); count++) {
                    if (vtMissions.elementAt(count).getmFileName().equals(fileName)) {
                        //标记任务下载完成
                        vtMissions.elementAt(count).setmCurrProcess(1.0);
                        vtMissions.elementAt(count).setStatus(DMission.DownloadStatus.downloaded);
                        Log.d(TAG, "==========   fileDown successful : " + vtMissions.elementAt(count).getmLocalPath());
                    }
                }

                CameraUtil.FileInfo fileInfo = new CameraUtil.FileInfo();
                fileInfo.setFileName(fileName);
                fileInfo.setDate(CameraUtil.getDate(cameraFileInfo.ct));

                // Whether vts is present decides both which duration conversion is applied and
                // which CameraVersion tag is recorded; the passed cameraFileInfo is changed in
                // place by the new dur value.
                if (cameraFileInfo.vts != null) {
                    cameraFileInfo.dur = CameraUtil.getDur(cameraFileInfo.dur, true);
                    fileInfo.setCameraVersion(CameraUtil.FileInfo.CameraVersion.v043);
                } else {
                    cameraFileInfo.dur = CameraUtil.getDur(cameraFileInfo.dur, false);
                    fileInfo.setCameraVersion(CameraUtil.FileInfo.CameraVersion.v1xx);
                }

                fileInfo.setDur(cameraFileInfo.dur);
                // Records the file's date, duration and version in the app-wide media info manager
                // before the media scanner is told about the file.
                App.mediaFilesInfoManager.addFileInfo(fileInfo);

                Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                Uri uri = Uri.fromFile(completedFile);
                intent.setData(uri);
                ResourceManager.getContext().sendBroadcast(intent);
            }

            @Override
            public void onCancel() {
                super.onCancel();
                Log.d(TAG, "onCancel: tempPath = " + tempPath + " urlStre = " + urlStr);
                for (int count = 0; count != vtMissions.size(); count++) {
                    if (vtMissions.elementAt(count).getmLocalPath().equals(fileSpecificPath)) {
                        //标记任务失败
                        vtMissions.elementAt(count).setStatus(DMission.DownloadStatus.downloadFailure);
                        SEND_LAST_ONCE_BROADCAST = 0;
                        Log.d(TAG, "==========   fileDown failure : " + vtMissions.elementAt(count).getmLocalPath());
                    }
                }
            }

            @Override
            public void onProgressChange(long fileSize, long downloadedSize) {
                super.onProgressChange(fileSize, downloadedSize);
                // The ratio of downloaded to total bytes, or 0 when the size is unknown. It is
                // rounded half up to two decimals: 1234 of 5000 bytes gives 0.2468, which becomes
                // 0.25.
                double process = fileSize > 0 ? (double) downloadedSize / fileSize : 0;
                process = new BigDecimal(process).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                for (int count = 0; count != vtMissions.size(); count++) {
                    if (vtMissions.elementAt(count).getmLocalPath().equals(fileSpecificPath)) {
                        vtMissions.elementAt(count).setmCurrProcess(process);
                        // Setting the status to downloading on every progress call is what the
                        // timer looks for to keep broadcasting.
                        vtMissions.elementAt(count).setStatus(DMission.DownloadStatus.downloading);
                        vtMissions.elementAt(count).setmFileSize(fileSize);
                        Log.d(TAG, "==========   fileDowning: filename = " + vtMissions.elementAt(count).getmLocalPath()
                                + ", process = " + process);
                    }
                }
            }

            @Override
            public void onError(NetroidError error) {
                super.onError(error);
                Log.d(TAG, "onFailure: tempPath = " + tempPath + " urlStre = " + urlStr + " e = " + error.getCause());
                for (int count = 0; count != vtMissions.size(); count++) {
                    if (vtMissions.elementAt(count).getmLocalPath().equals(fileSpecificPath)) {
                        //标记任务失败
                        vtMissions.elementAt(count).setStatus(DMission.DownloadStatus.downloadFailure);
                        SEND_LAST_ONCE_BROADCAST = 0;
                        Log.d(TAG, "==========   fileDown failure : " + vtMissions.elementAt(count).getmLocalPath());
                    }
                }
            }
        });
    }

    private void startNewDownloadMission(String urlStr, String tempLocalPath, String specificLocalPath, CameraFileInfo cameraFileInfo) {
        // Starts at progress 0.0, size 0 and status downloading, so the timer begins broadcasting
        // right away.
        MsgDownloadServicer dm = new MsgDownloadServicer(specificLocalPath,
                urlStr, 0L, 0.0, DMission.DownloadStatus.downloading, cameraFileInfo);

        // The entry is added before the download starts so that progress callbacks can find it by
        // specificLocalPath; the controller is attached after downloadFile returns.
        vtMissions.add(dm);
        Log.d(TAG, "==========   HttpRequest: urlStr = " + urlStr + " specificLocalPath = " + specificLocalPath + "cameraFileInfo.ct = " + cameraFileInfo.ct);
        dm.setDownloadController(downloadFile(urlStr, tempLocalPath, specificLocalPath, cameraFileInfo));
    }
}
