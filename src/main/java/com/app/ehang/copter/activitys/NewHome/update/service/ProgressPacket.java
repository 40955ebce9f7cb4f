/*
 * Extends the serializable download record with the Netroid controller for that download, which
 * the service uses to pause and discard it. Snapshots sent to the UI copy only the base fields.
 */
package com.app.ehang.copter.activitys.NewHome.update.service;

import com.duowan.mobile.netroid.toolbox.FileDownloader;

public class ProgressPacket extends BaseProgressPacket{
    private FileDownloader.DownloadController downloadController; //下载器控制器

    public FileDownloader.DownloadController getDownloadController() {
        return downloadController;
    }

    public void setDownloadController(FileDownloader.DownloadController downloadController) {
        this.downloadController = downloadController;
    }
}
