/*
 * A media file entry for the message file lists that adds the file's CameraUtil.FileInfo to
 * MsgPreviewer, plus a row type that tells a file row from a date row and fields for sorting and
 * list bookkeeping. The path constructors load FileInfo, and compareTo orders entries by
 * modefyTime.
 */
package com.app.ehang.copter.activitys.NewHome.msg;

import com.app.ehang.copter.activitys.camera.previewer.MsgPreviewer;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.utils.CameraUtil;

/**
 * Function : 文件对象
 */
public class MsgLocalFile extends MsgPreviewer implements Comparable<MsgLocalFile> {
	public static final int TYPE_FILE = 0;
	public static final int TYPE_DATE = 1;

	public boolean isVideoFile = false;
	public long modefyTime = 0;
	public int type = TYPE_FILE;
	public long lastRequestTime = 0;
	public int positionInOriginalDataList = -1;

	private CameraUtil.FileInfo fileInfo;

	public MsgLocalFile(String file) {
		super(file);
		// Reads from the shared cache on App.mediaFilesInfoManager first; the file itself is read
		// only on a miss, and if that read throws, fileInfo stays null.
		CameraUtil.FileInfo tmpFileInfo = App.mediaFilesInfoManager.getFileInfo(file);
		if (tmpFileInfo != null) {// 如果缓存有，直接使用，无需再去读文件
			fileInfo = tmpFileInfo;
		} else {
			try {
				fileInfo = CameraUtil.getFileInfo(file);// 无缓存时，去读取文件
			} catch (Throwable e) {
				e.printStackTrace();// 文件有可能报错
			}
		}
	}

	/**
	 * Unlike the one-argument constructor, this reads the file directly and skips the cache.
	 */
	public MsgLocalFile(String file, int type) {
		super(file);
		this.type = type;
		try {
			fileInfo = CameraUtil.getFileInfo(file);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public int getType() {
		return this.type;
	}

	public MsgLocalFile(CameraUtil.FileInfo fileInfo) {
		super("");
		this.fileInfo = fileInfo;
	}

	public CameraUtil.FileInfo getfileInfo() {
		return fileInfo;
	}

	@Override
	public int compareTo(MsgLocalFile another) {
		// Ascending by modefyTime: 5 against 9 gives -1, and equal times give 0.
		return modefyTime > another.modefyTime ? 1 : (modefyTime < another.modefyTime ? -1 : 0);
	}

	public int getPositionInOriginalDataList() {
		return positionInOriginalDataList;
	}

	public void setPositionInOriginalDataList(int positionInOriginalDataList) {
		this.positionInOriginalDataList = positionInOriginalDataList;
	}

	public long getLastRequestTime() {
		return lastRequestTime;
	}

	public void setLastRequestTime(long lastRequestTime) {
		this.lastRequestTime = lastRequestTime;
	}
}
