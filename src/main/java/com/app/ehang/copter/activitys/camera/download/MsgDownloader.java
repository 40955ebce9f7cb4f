/*
 * A download mission that hands every constructor value to DMission and reads and writes the
 * inherited mFileSize field directly through its two size accessors.
 */
package com.app.ehang.copter.activitys.camera.download;

import com.app.ehang.copter.activitys.NewHome.service.DMission;
import com.app.ehang.copter.bean.CameraFileInfo;

public class MsgDownloader  extends DMission{
	public MsgDownloader(String myFileName, String myfileLink,
			double myCurrProgress, long myFileSize, DownloadStatus status,
			CameraFileInfo cameraFileInfo) {
		super(myFileName, myfileLink, myCurrProgress, myFileSize, status, cameraFileInfo);
	}

	@Override
	public long getmFileSize() {

		return mFileSize;
	}

	@Override
	public void setmFileSize(long mFileSize) {
		this.mFileSize = mFileSize;
	}
}
