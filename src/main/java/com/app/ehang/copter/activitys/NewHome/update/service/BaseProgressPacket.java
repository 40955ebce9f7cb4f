/*
 * Plain serializable record of one download: its source URL, a progress fraction starting at 0 and
 * a status starting at reserve. The download service copies its live records into instances of
 * this class before it broadcasts them.
 */
package com.app.ehang.copter.activitys.NewHome.update.service;

import java.io.Serializable;

public class BaseProgressPacket implements Serializable {
    public enum DownloadStatus implements Serializable{reserve, downloaing, downloadFailure, downloadSuccessful}
    private String url;
    /**
     * Fraction from 0 to 1, which the service rounds to two decimal places.
     */
    private float downloadProgress = 0.0F; //下载不同安装包进度

    public DownloadStatus downloadStatus = DownloadStatus.reserve;

    /**
     * 返回不同的url
     *
     * @return 不同的url
     */

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 下载系统中不同安装包的进度
     *
     * @return 进度
     */
    public float getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(float downloadProgress) {
        this.downloadProgress = downloadProgress;
    }
}
