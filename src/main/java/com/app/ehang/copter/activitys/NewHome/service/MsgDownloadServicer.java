package com.app.ehang.copter.activitys.NewHome.service;

import com.app.ehang.copter.bean.CameraFileInfo;
import com.duowan.mobile.netroid.toolbox.FileDownloader;

/**
 * A download mission of DownloadService, holding the Netroid controller that runs it. Unlike
 * DMission, the constructor takes the size before the progress.
 */
public class MsgDownloadServicer extends DMission {
	/**
	 * Not serialized: missions are copied into plain DMission objects before they leave the
	 * service.
	 */
	private transient FileDownloader.DownloadController downloadController;

	public MsgDownloadServicer(String localPath, String link, long fileSize, double currProcess,
							   DownloadStatus status, CameraFileInfo cameraFileInfo) {
		super(localPath, link, currProcess, fileSize, status, cameraFileInfo);
	}

	public FileDownloader.DownloadController getDownloadController() {
		return downloadController;
	}

	public void setDownloadController(FileDownloader.DownloadController downloadController) {
		this.downloadController = downloadController;
	}
}
