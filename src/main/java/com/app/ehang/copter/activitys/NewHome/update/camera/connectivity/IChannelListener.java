package com.app.ehang.copter.activitys.NewHome.update.camera.connectivity;

/**
 * Events of RemoteCam's channels to the ball camera: the command channel's (its errors are 128 and up)
 * and, from 512, the file upload's.
 */
public interface IChannelListener {
	/** The camera reports a put file's state; param is put_file_complete, unzip_file_complete or put_file_fail. */
	int CMD_CHANNEL_EVENT_PUT_FILE_STATE = 4;
	/** The camera waits for the file: open the upload channel (RemoteCam.openUploadTCP). */
	int CMD_CHANNEL_EVENT_OPEN_UPLOAD = 23;
	/** Part of the file is already on the camera: go on from there (RemoteCam.continueupdata). */
	int CMD_CHANNEL_EVENT_CONTINUE_PUT = 40;
	/** The session is open: the file can be put (RemoteCam.putFile). */
	int CMD_CHANNEL_EVENT_START_SESSION = 48;

	/** No answer from the camera in time. */
	int CMD_CHANNEL_ERROR_TIMEOUT = 128;
	/** The camera refused the command: no session, or a stale one. */
	int CMD_CHANNEL_ERROR_INVALID_SESSION = 129;
	int CMD_CHANNEL_ERROR_BLE_INVALID_ADDR = 130;
	int CMD_CHANNEL_ERROR_BLE_DISABLED = 131;
	/** The connection to the camera was lost. */
	int CMD_CHANNEL_ERROR_BROKEN_CHANNEL = 132;
	/** The camera cannot be reached. */
	int CMD_CHANNEL_ERROR_CONNECT = 134;

	int DATA_CHANNEL_EVENT_PUT_START = 515;
	/** param: the Integer percentage sent so far. */
	int DATA_CHANNEL_EVENT_PUT_PROGRESS = 516;
	int DATA_CHANNEL_EVENT_PUT_DONE = 517;
	/** The file's MD5 is being worked out before it is put. */
	int DATA_CHANNEL_EVENT_PUT_MD5 = 518;

	void onChannelEvent(int type, Object param, String... array);
}
