/*
 * Runs camera-firmware downloads through Netroid as a bound service and reports their state by
 * broadcast. A client binds and calls addDownloadMission on the binder, which starts a file
 * download to a temporary path and records a ProgressPacket holding its controller. Netroid
 * callbacks then update that record's status and progress, matched by URL, and set
 * haveNewProgress. A Timer started in the constructor checks that flag every 500 ms and, when it
 * is set, broadcasts a snapshot list of plain BaseProgressPacket copies. Only one download runs at
 * a time, guarded by isDownloading, and onDestroy cancels the timer.
 */
package com.app.ehang.copter.activitys.NewHome.update.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.app.ehang.copter.activitys.VersionUpdateActivity;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.utils.FileUtil;
import com.app.ehang.copter.utils.http.Netroid;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FirmwareDownloadService extends Service {
    /**
     * Bundle key under which the broadcast carries the snapshot list.
     */
    public static String ELRALIO_EXTRA_DOWNLOADINGDETAIL_LIST = "ELRALIO_CAMERA_FIRMWARE_DOWNLOADINGDETAIL_LIST";

    private String TAG = FirmwareDownloadService.class.getSimpleName();
    /**
     * Live download records, one per started URL; the add, remove and broadcast-snapshot blocks
     * synchronize on this list.
     */
    private List<ProgressPacket> progressPacketList = new ArrayList<ProgressPacket>();
    /**
     * Set by any callback that changes a record and cleared by the timer just before it
     * broadcasts, so updates arriving between two ticks go out together in one broadcast.
     */
    private boolean haveNewProgress = false;
    private Timer timer = null;

    /**
     * True from the start of a download until success, error, cancel or finish; while it is true,
     * addDownloadMission ignores new requests.
     */
    private boolean isDownloading = false;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind: ");
        // Every bind gets the same binder instance, so all clients share one download list.
        return firmwareDownloadBinder;
    }

    public class FirmwareDownloadBinder extends Binder {
        /**
         * @return 获取下载列表
         */
        public List<BaseProgressPacket> getOperatingMissionsList() {
            // Copies each record into a fresh BaseProgressPacket, so callers get URL, progress and
            // status without the download controller, and later changes to the live records do not
            // show in the returned list.
            List<BaseProgressPacket> tempList = new ArrayList<BaseProgressPacket>();
            for (int count = 0; count != progressPacketList.size(); count++) {
                BaseProgressPacket progressPacket = new BaseProgressPacket();
                ProgressPacket progressPacket1 = progressPacketList.get(count);
                progressPacket.setDownloadProgress(progressPacket1.getDownloadProgress());
                progressPacket.setUrl(progressPacket1.getUrl());
                progressPacket.downloadStatus = progressPacket1.downloadStatus;
                tempList.add(progressPacket);
            }


            return tempList;
        }

        /**
         * 删除下载任务
         */
        public void removeDownloadMission(String url)
        {
            // Locked against the add and broadcast-snapshot blocks that synchronize on the same
            // list.
            synchronized (progressPacketList) {
                for (int count = 0; count != progressPacketList.size(); count++) {
                    ProgressPacket progressPacket = progressPacketList.get(count);
                    if (progressPacket.getUrl().equals(url)) {
                        // The download is paused and then discarded through its Netroid controller
                        // before its record is dropped.
                        progressPacket.getDownloadController().pause();
                        progressPacket.getDownloadController().discard();
                        progressPacketList.remove(count);
                        // Steps back after the remove so the element that shifted into this index
                        // is checked too; every record with the URL is removed, not only the first
                        // one.
                        count--;
                    }
                }
            }
        }

        /**
         * 新建下载任务
         */
        public void addDownloadMission(final String url, String versionNumber) {
            // A call made while another download is running returns without doing anything, and
            // the caller gets no sign that it was skipped.
            if(!isDownloading) {
                final ProgressPacket progressPacket = new ProgressPacket();
                progressPacket.setUrl(url);
                progressPacket.downloadStatus = BaseProgressPacket.DownloadStatus.downloaing;


                // For example, versionNumber "1.2" gives sElralioCameraFirmwarePath +
                // "__1.2.tempFile".
                final String newVersionLocalUrl = StaticValues.sElralioCameraFirmwarePath + "__" + versionNumber + ".tempFile"; // 下载文件的临时路径

                // Set before the download is queued, so a second call that arrives meanwhile is
                // rejected.
                isDownloading = true;
                // The returned controller is stored on the record so that removeDownloadMission
                // can pause and discard this download later.
                progressPacket.setDownloadController(Netroid.addFileDownload(newVersionLocalUrl, url, new Listener<Void>() {

                    @Override
                    public void onSuccess(Void response) {
                        // Clearing the flag here lets the next addDownloadMission start; onFinish
                        // clears it as well.
                        isDownloading = false;

                        File file = new File(newVersionLocalUrl);
                        // Cuts off the "__" + version + ".tempFile" added above, giving the base path.
                        String completeFileUrl = newVersionLocalUrl.substring(0, newVersionLocalUrl.lastIndexOf("__"));
                        // The finished temp file is moved to the base path, and FileUtil.copyFile
                        // is then called with that base path and the temp path.
                        file.renameTo(new File(completeFileUrl));
                        FileUtil.copyFile(completeFileUrl, newVersionLocalUrl);

                        // Every record with this URL is marked downloadSuccessful, and the static
                        // isCameraFirmwareDownloadDone flag on VersionUpdateActivity is set.
                        for (int count = 0; count != progressPacketList.size(); count++) {
                            ProgressPacket progressPacket1 = progressPacketList.get(count);
                            if (progressPacket1.getUrl().equals(url)) {
                                progressPacket1.downloadStatus = BaseProgressPacket.DownloadStatus.downloadSuccessful;
                                // 此处固件下载完成
                                VersionUpdateActivity.isCameraFirmwareDownloadDone = true;
                                haveNewProgress = true;
                            }
                        }


                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        isDownloading = false;
                    }

                    @Override
                    public void onProgressChange(long fileSize, long downloadedSize) {
                        super.onProgressChange(fileSize, downloadedSize);
                        // Set again on each progress update, so the flag stays true while bytes
                        // arrive.
                        isDownloading = true;

                        for (int count = 0; count != progressPacketList.size(); count++) {
                            ProgressPacket progressPacket1 = progressPacketList.get(count);
                            if (progressPacket1.getUrl().equals(url)) {
                                // For example, 1,234 of 4,000 bytes is 0.3085, which rounds to
                                // 0.31. A fileSize of 0 counts as no progress.
                                BigDecimal big = new BigDecimal(fileSize > 0 ? (float) downloadedSize / fileSize : 0);
                                // Rounded half up to two places, so reported progress moves in
                                // steps of 0.01.
                                float progress = big.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

                                progressPacket1.setDownloadProgress(progress);
                                progressPacket1.downloadStatus = BaseProgressPacket.DownloadStatus.downloaing;
                                haveNewProgress = true;
                                Log.d(TAG, "onProgressChange: progressPacket1.getDownloadProgress() = " + progressPacket1.getDownloadProgress());
                            }
                        }

                    }

                    @Override
                    public void onError(NetroidError error) {
                        super.onError(error);
                        // An error frees the slot for a new download and marks the matching
                        // records downloadFailure, which the next timer tick broadcasts.
                        isDownloading = false;

                        for (int count = 0; count != progressPacketList.size(); count++) {
                            ProgressPacket progressPacket1 = progressPacketList.get(count);
                            if (progressPacket1.getUrl().equals(url)) {
                                progressPacket1.downloadStatus = BaseProgressPacket.DownloadStatus.downloadFailure;
                                haveNewProgress = true;
                            }
                        }

                    }

                    @Override
                    public void onCancel() {
                        super.onCancel();
                        // A cancel is reported the same way as an error, as downloadFailure.
                        isDownloading = false;


                        for (int count = 0; count != progressPacketList.size(); count++) {
                            ProgressPacket progressPacket1 = progressPacketList.get(count);
                            if (progressPacket1.getUrl().equals(url)) {
                                progressPacket1.downloadStatus = BaseProgressPacket.DownloadStatus.downloadFailure;
                                haveNewProgress = true;
                            }
                        }
                    }

                    @Override
                    public void onRetry() {
                        super.onRetry();
                    }

                }));
                synchronized (progressPacketList) {
                    // The record is added only after Netroid.addFileDownload returns; the
                    // callbacks find records by URL in this list.
                    progressPacketList.add(progressPacket);
                }
            }
        }
    }


    /**
     * Single binder returned from every onBind.
     */
    private FirmwareDownloadBinder firmwareDownloadBinder = new FirmwareDownloadBinder();

    public FirmwareDownloadService() {
        // The timer is created in the constructor, before onCreate, and the task below runs on the
        // timer's own thread.
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Polls the flag instead of broadcasting from each callback, so at most one
                // broadcast goes out per 500 ms tick; nothing is sent while the list is empty.
                if (haveNewProgress && progressPacketList.size() != 0) {
                    haveNewProgress = false;
                    sendDownloadDetailsBoardcast();
                }
            }
        };
        // First run after 100 ms, then every 500 ms until onDestroy cancels the timer.
        timer.schedule(task, 100, 500);
    }

    /**
     * 发送广播，更新 UI
     */
    public void sendDownloadDetailsBoardcast() {
        if (progressPacketList != null || progressPacketList.size() <= 0) {
            List<BaseProgressPacket> tempList = new ArrayList<BaseProgressPacket>();
            // The snapshot is built under the list lock, so it cannot see a half-finished add or
            // remove.
            synchronized (progressPacketList) {
                for (int count = 0; count != progressPacketList.size(); count++) {
                    BaseProgressPacket progressPacket = new BaseProgressPacket();
                    ProgressPacket progressPacket1 = progressPacketList.get(count);
                    progressPacket.setDownloadProgress(progressPacket1.getDownloadProgress());
                    progressPacket.setUrl(progressPacket1.getUrl());
                    progressPacket.downloadStatus = progressPacket1.downloadStatus;
                    tempList.add(progressPacket);
                }
            }

            Bundle bundle = new Bundle();
            // An ArrayList of BaseProgressPacket is serializable, so the whole snapshot fits in
            // the Bundle.
            bundle.putSerializable(ELRALIO_EXTRA_DOWNLOADINGDETAIL_LIST, (Serializable) tempList);
            Intent intent = new Intent();
            // Receivers filter on this action and read the list under
            // ELRALIO_EXTRA_DOWNLOADINGDETAIL_LIST.
            intent.setAction("com.elralio.firmware_download_details");
            intent.putExtras(bundle);
            // Only receivers that hold App.BROADCAST_PERMISSION get this broadcast.
            sendBroadcast(intent, App.BROADCAST_PERMISSION);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the polling task; without this the timer thread would keep running and
        // broadcasting after the service is gone.
        timer.cancel();
    }

}
