package com.app.ehang.copter.activitys.NewHome.update.camera.connectivity;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.app.ehang.copter.activitys.camera.youku.uploader.Util;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Control channel to the ball camera, used to put a firmware file on its card and burn it. The
 * camera's host is the one of the CAMERA_BASE_URL setting, its ports the CAMERA_CMD_PORT and
 * CAMERA_DATA_PORT settings. Only Wi-Fi connectivity is served.
 * <p>
 * Command channel: TCP to CAMERA_CMD_PORT, one JSON object per line each way. The app sends
 * {"cmd":"start_session"}, and then with the session's "token": put_file ("param" the path on the
 * camera, "size", "md5"), continue_put_file ("param", "offset"), cancel_put_file ("param"),
 * burn_fw ("param"), stop_session. The camera answers each but the last three with the same "cmd"
 * and "rval" (0 = done; start_session adds "token", put_file adds "offset", the bytes of the file
 * it already holds), and reports on its own {"type":"put_file_complete"},
 * {"type":"unzip_file_complete","fw_size":"..."} or {"type":"put_file_fail"}.
 * Data channel: TCP to CAMERA_DATA_PORT, the file's bytes from the offset on, then closed.
 * Everything comes back through IChannelListener, on a background thread.
 */
public class RemoteCam {
	private static final String TAG = "RemoteCam";
	public static final int CONNECTIVITY_WIFI = 3;
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int REPLY_TIMEOUT = 10000;

	private final Context context;
	private IChannelListener listener;
	private String btDeviceAddr;
	private int connectivity = CONNECTIVITY_WIFI;
	private String wifiSSID;

	private final ExecutorService cmdExecutor = Executors.newSingleThreadExecutor();
	private Socket cmdSocket;
	private Writer cmdWriter;
	private String token;
	private volatile long replyDeadline = 0;
	private volatile boolean isClosing = false;
	private volatile boolean isCancelPut = false;

	private String putSrcPath;
	private long putSize;
	private long putOffset;

	public RemoteCam(Context context) {
		this.context = context;
	}

	public RemoteCam setChannelListener(IChannelListener listener) {
		this.listener = listener;
		return this;
	}

	public RemoteCam setBtDeviceAddr(String btDeviceAddr) {
		this.btDeviceAddr = btDeviceAddr;
		return this;
	}

	public RemoteCam setConnectivity(int connectivity) {
		this.connectivity = connectivity;
		return this;
	}

	public RemoteCam setWifiSSID(String wifiSSID) {
		this.wifiSSID = wifiSSID;
		return this;
	}

	/**
	 * Connects to the camera and opens a session: CMD_CHANNEL_EVENT_START_SESSION, or an error.
	 */
	public void startSession() {
		cmdExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (connectivity != CONNECTIVITY_WIFI) {
					report(btDeviceAddr == null ? IChannelListener.CMD_CHANNEL_ERROR_BLE_INVALID_ADDR
							: IChannelListener.CMD_CHANNEL_ERROR_BLE_DISABLED, null);
					return;
				}
				if (cmdSocket == null && !connect()) {
					report(IChannelListener.CMD_CHANNEL_ERROR_CONNECT, null);
					return;
				}
				send(command("start_session"), true);
			}
		});
	}

	public void stopSession() {
		cmdExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (cmdSocket != null && token != null) {
					send(command("stop_session"), false);
				}
				close();
			}
		});
	}

	/**
	 * Tells the camera about the file srcPath, to be put at dstPath on its card.
	 */
	public void putFile(final String srcPath, final String dstPath) {
		cmdExecutor.execute(new Runnable() {
			@Override
			public void run() {
				report(IChannelListener.DATA_CHANNEL_EVENT_PUT_MD5, null);
				putSrcPath = srcPath;
				putSize = new File(srcPath).length();
				putOffset = 0;
				JsonObject cmd = command("put_file");
				cmd.addProperty("param", dstPath);
				cmd.addProperty("size", putSize);
				cmd.addProperty("md5", Util.getFileMD5(srcPath));
				send(cmd, true);
			}
		});
	}

	/**
	 * Goes on with the put file dstPath from the bytes the camera already holds.
	 */
	public void continueupdata(final String dstPath) {
		cmdExecutor.execute(new Runnable() {
			@Override
			public void run() {
				JsonObject cmd = command("continue_put_file");
				cmd.addProperty("param", dstPath);
				cmd.addProperty("offset", putOffset);
				send(cmd, true);
			}
		});
	}

	/**
	 * Sends the file over the data channel, with DATA_CHANNEL_EVENT_PUT_START / _PROGRESS / _DONE.
	 */
	public void openUploadTCP() {
		isCancelPut = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Socket socket = new Socket();
				InputStream in = null;
				try {
					socket.connect(new InetSocketAddress(getCameraHost(), Integer.parseInt(PropertiesUtils.CAMERA_DATA_PORT.value())), CONNECT_TIMEOUT);
					in = new FileInputStream(putSrcPath);
					OutputStream out = socket.getOutputStream();
					report(IChannelListener.DATA_CHANNEL_EVENT_PUT_START, null);
					long sent = in.skip(putOffset);
					int lastPercent = -1;
					byte[] buf = new byte[64 * 1024];
					int n;
					while (!isCancelPut && (n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						sent += n;
						int percent = putSize == 0 ? 100 : (int) (sent * 100 / putSize);
						if (percent != lastPercent) {
							lastPercent = percent;
							report(IChannelListener.DATA_CHANNEL_EVENT_PUT_PROGRESS, percent);
						}
					}
					out.flush();
					if (!isCancelPut) {
						report(IChannelListener.DATA_CHANNEL_EVENT_PUT_DONE, null);
					}
				} catch (IOException e) {
					Log.e(TAG, "upload: " + e);
					report(IChannelListener.CMD_CHANNEL_ERROR_BROKEN_CHANNEL, null);
				} finally {
					try {
						if (in != null) in.close();
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Has the camera burn the firmware file fwPath from its card; it restarts afterwards.
	 */
	public void burnFW(final String fwPath) {
		cmdExecutor.execute(new Runnable() {
			@Override
			public void run() {
				JsonObject cmd = command("burn_fw");
				cmd.addProperty("param", fwPath);
				send(cmd, false);
			}
		});
	}

	public void cancelPutFile(final String dstPath) {
		isCancelPut = true;
		cmdExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (cmdSocket != null && token != null) {
					JsonObject cmd = command("cancel_put_file");
					cmd.addProperty("param", dstPath);
					send(cmd, false);
				}
			}
		});
	}

	/**
	 * Drops the connection and the session, e.g. after the connection was lost.
	 */
	public void reset() {
		isCancelPut = true;
		cmdExecutor.execute(new Runnable() {
			@Override
			public void run() {
				close();
			}
		});
	}

	private String getCameraHost() {
		return Uri.parse(PropertiesUtils.CAMERA_BASE_URL.value()).getHost();
	}

	/**
	 * Runs on cmdExecutor. Starts the thread that reads the camera's answers.
	 */
	private boolean connect() {
		try {
			final Socket socket = new Socket();
			socket.connect(new InetSocketAddress(getCameraHost(), Integer.parseInt(PropertiesUtils.CAMERA_CMD_PORT.value())), CONNECT_TIMEOUT);
			socket.setSoTimeout(1000);
			cmdSocket = socket;
			cmdWriter = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			isClosing = false;
			new Thread(new Runnable() {
				@Override
				public void run() {
					read(socket);
				}
			}).start();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "connect: " + e);
			return false;
		}
	}

	private void read(Socket socket) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			while (true) {
				String line;
				try {
					line = reader.readLine();
				} catch (SocketTimeoutException e) {
					if (replyDeadline != 0 && System.currentTimeMillis() > replyDeadline) {
						replyDeadline = 0;
						report(IChannelListener.CMD_CHANNEL_ERROR_TIMEOUT, null);
					}
					continue;
				}
				if (line == null) {
					break;
				}
				if (line.trim().length() > 0) {
					handle(GsonUtil.getGson().fromJson(line, JsonObject.class));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "read: " + e);
		}
		if (!isClosing && socket == cmdSocket) {
			report(IChannelListener.CMD_CHANNEL_ERROR_BROKEN_CHANNEL, null);
		}
	}

	private void handle(JsonObject msg) {
		Log.d(TAG, "camera: " + msg);
		if (msg.has("type")) {
			String type = msg.get("type").getAsString();
			if (msg.has("fw_size")) {
				EventBus.getDefault().post(new MessageEvent(EventType.FW_SIZE, msg.get("fw_size").getAsString()));
			}
			report(IChannelListener.CMD_CHANNEL_EVENT_PUT_FILE_STATE, type);
			return;
		}
		replyDeadline = 0;
		String cmd = msg.has("cmd") ? msg.get("cmd").getAsString() : "";
		if (!msg.has("rval") || msg.get("rval").getAsInt() != 0) {
			report(IChannelListener.CMD_CHANNEL_ERROR_INVALID_SESSION, cmd);
		} else if (cmd.equals("start_session")) {
			token = msg.get("token").getAsString();
			report(IChannelListener.CMD_CHANNEL_EVENT_START_SESSION, null);
		} else if (cmd.equals("put_file")) {
			putOffset = msg.has("offset") ? msg.get("offset").getAsLong() : 0;
			report(putOffset > 0 && putOffset < putSize ? IChannelListener.CMD_CHANNEL_EVENT_CONTINUE_PUT
					: IChannelListener.CMD_CHANNEL_EVENT_OPEN_UPLOAD, null);
		} else if (cmd.equals("continue_put_file")) {
			report(IChannelListener.CMD_CHANNEL_EVENT_OPEN_UPLOAD, null);
		}
	}

	private JsonObject command(String name) {
		JsonObject cmd = new JsonObject();
		cmd.addProperty("cmd", name);
		if (token != null) {
			cmd.addProperty("token", token);
		}
		return cmd;
	}

	/**
	 * Runs on cmdExecutor. Without a session's connection the command is refused.
	 */
	private void send(JsonObject cmd, boolean waitReply) {
		if (cmdWriter == null) {
			report(IChannelListener.CMD_CHANNEL_ERROR_INVALID_SESSION, null);
			return;
		}
		try {
			if (waitReply) {
				replyDeadline = System.currentTimeMillis() + REPLY_TIMEOUT;
			}
			cmdWriter.write(GsonUtil.getGson().toJson(cmd) + "\n");
			cmdWriter.flush();
		} catch (IOException e) {
			Log.e(TAG, "send: " + e);
			replyDeadline = 0;
			report(IChannelListener.CMD_CHANNEL_ERROR_BROKEN_CHANNEL, null);
		}
	}

	private void close() {
		isClosing = true;
		replyDeadline = 0;
		token = null;
		cmdWriter = null;
		if (cmdSocket != null) {
			try {
				cmdSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			cmdSocket = null;
		}
	}

	private void report(int type, Object param) {
		if (listener != null) {
			listener.onChannelEvent(type, param);
		}
	}
}
