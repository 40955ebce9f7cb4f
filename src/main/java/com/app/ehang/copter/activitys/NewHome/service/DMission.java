/*
 * Holds the state of one camera file download: its path on the SD card, where it is saved locally,
 * its byte size, progress, status and the camera's file info. Every field is read and replaced
 * through plain getters and setters.
 */
package com.app.ehang.copter.activitys.NewHome.service;

import com.app.ehang.copter.bean.CameraFileInfo;

import java.io.Serializable;

/**
 * Being Serializable, a mission can be stored or passed whole, but serializing succeeds only if
 * the CameraFileInfo it holds is serializable too.
 */
public class DMission implements Serializable {

    /**
     * 本地文件路径
     */
    private String mLocalPath;

    /**
     * 当前进度
     */
    private double mCurrProcess;

    /**
     * SD卡内文件路径
     */
    private String mLink;

    /**
     * 文件大小，总字节数
     */
    protected long mFileSize;

    /**
     * 下载状态
     */
    private DownloadStatus status;

    private CameraFileInfo cameraFileInfo;

    /**
     * The class never changes status by itself, so callers must move it between these values with
     * setStatus.
     */
    public enum DownloadStatus {
        reserve,//未下载
        downloading,//下载中
        downloaded,//已下载
        downloadFailure,//下载失败
    }

    public DMission(String _mLocalPath, String _mLink, double _mCurrProcess,
                    long _mFileSize, DownloadStatus downloadStatus, CameraFileInfo cameraFileInfo) {
        mLocalPath = _mLocalPath;
        mCurrProcess = _mCurrProcess;
        mLink = _mLink;
        mFileSize = _mFileSize;
        status = downloadStatus;
        this.cameraFileInfo = cameraFileInfo;
    }

    public String getmLocalPath() {
        return mLocalPath;
    }

    /**
     * Takes the text after the last slash. For "/sdcard/DCIM/a.jpg", lastIndexOf gives 12, so the
     * result starts at 13 and is "a.jpg". A path with no slash gives -1 + 1 = 0 and returns the
     * whole path, and a null path throws NullPointerException.
     */
    public String getmFileName() {
        return mLocalPath.substring(mLocalPath.lastIndexOf("/") + 1);
    }

    public void setmLocalPath(String mLocalPath) {
        this.mLocalPath = mLocalPath;
    }

    public double getmCurrProcess() {
        return mCurrProcess;
    }

    public void setmCurrProcess(double mCurrProcess) {
        this.mCurrProcess = mCurrProcess;
    }

    public DownloadStatus getStatus() {
        return status;
    }

    public void setStatus(DownloadStatus status) {
        this.status = status;
    }

    public String getmLink() {
        return mLink;
    }

    public void setmLink(String mLink) {
        this.mLink = mLink;
    }

    public long getmFileSize() {
        return mFileSize;
    }

    public void setmFileSize(long mFileSize) {
        this.mFileSize = mFileSize;
    }

    public CameraFileInfo getCameraFileInfo() {
        return cameraFileInfo;
    }

    public void setCameraFileInfo(CameraFileInfo cameraFileInfo) {
        this.cameraFileInfo = cameraFileInfo;
    }
}
