package com.elralio.gcs_amap.comms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

@SuppressLint("DefaultLocale")
public class CopterClient {

	/**
	 * getValue() returns the number given to each constant; keep it matched to the wire value.
	 */
	protected enum MAV_AUTOPILOT {
		GENERIC(0),
		PIXHAWK(1),
		SLUGS(2),
		ARDUPILOTMEGA(3),
		OPENPILOT(4),
		GENERIC_WAYPOINTS_ONLY(5),
		GENERIC_WAYPOINTS_AND_SIMPLE_NAVIGATION_ONLY(6),
		GENERIC_MISSION_FULL(7),
		INVALID(8),
		PPZ(9),
		UDB(10),
		FP(11),
		PX4(12),
		ENUM_END(13);

		private int desc;
		private MAV_AUTOPILOT(int desc) {this.desc = desc;}
		public int getValue() { return desc;}
	};
	
	protected enum MAV_TYPE {
		GENERIC(0),
		FIXED_WING(1),
		QUADROTOR(2),
		COAXIAL(3),
		HELICOPTER(4),
		ANTENNA_TRACKER(5),
		GCS(6),
		AIRSHIP(7),
		FREE_BALLOON(8),
		ROCKET(9),
		GROUND_ROVER(10),
		SURFACE_BOAT(11),
		SUBMARINE(12),
		HEXAROTOR(13),
		OCTOROTOR(14),
		TRICOPTER(15),
		FLAPPING_WING(16),
		KITE(17),
		ENUM_END(18);

		private int desc;
		private MAV_TYPE(int desc) {this.desc = desc;}
		public int getValue() { return desc;}
	};

	private Timer HeartTimer;
    protected msg_heartbeat Msg_heartbeat = new msg_heartbeat();

	private Map<CopterParams, Float> readParamMap;

	public enum CopterType {
		GHOST2_0,
		SKYWAY2_0,
		BAT2_0,
		STG,
		BAT1_0
	}

	private boolean bFollowMe;
	private boolean isReadingParam = false;
	private int readNum = 0;
	private List<CopterParams> requestParamList;
	private OnReadParamsListener requestParamCallback;
	private Timer readTimer;
	private TimerTask readTimerTask;
	private int readCountOut = 10;
	private boolean alreadyCachedParams = false;
	private Context activity;
	private boolean isNeedFinishParamCallback = true;
	private boolean isPerformingBallCamCommand = false;
	private boolean isWritingBallParam = false;
	public boolean isGimbalGyroInitialed = false;
	private boolean isBallcamInitialed = false;


	/**
	 * 读取飞机参数
	 */
	private void readCopterParams() {
		resetHdopCollector(true);

		isReadingParam = true;

		isGimbalGyroInitialed = false;
		isBallcamInitialed = false;
		isNeedGetGimbalVersion = true;
		isPerformingBallCamCommand = false;
		isWritingBallParam = false;
		setBallcamDefaultParams();

		testLog.onPrint("开始读参数");

		// Message 22 carries read state in obj: 0 start, 1 success, 2 failure (arg1 =
		// ReadParamError ordinal), 3 progress (arg1 = current, arg2 = total).
		if(isNeedFinishParamCallback) {
			try {
				mMessenger.send(Message.obtain(null, 22, Integer.valueOf(0)));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		if(!isArmed()) {
			stopCopterData();
		}

		List<CopterParams> paramList = new ArrayList<>(Arrays.asList(
				CopterParams.FIRMWARE_VERSION,
				CopterParams.INS_ACCSCAL_X,
				CopterParams.INS_ACCSCAL_Y,
				CopterParams.INS_ACCSCAL_Z,
				CopterParams.INS_ACC2SCAL_X,
				CopterParams.INS_ACC2SCAL_Y,
				CopterParams.INS_ACC2SCAL_Z,
				CopterParams.PRODUCT_SERIES,
				CopterParams.RTL_ALT,
				CopterParams.WPNAV_SPEED,
				CopterParams.WPNAV_LOIT_SPEED,
				CopterParams.NOTI_ARMLED,
				CopterParams.NOTI_GPSLED,
				CopterParams.NOTI_HEADLED,
				CopterParams.BL_NUM,
				CopterParams.AUTO_VEDIO,
				CopterParams.FS_BATT_PERCENT));

		readParameters(paramList, new OnReadParamsListener() {
			public void onStart() {
			}

			public void onSuccess() {
				CopterClient.this.testLog.onPrint("读取成功");
				if(CopterClient.this.getCopterType() == CopterType.GHOST2_0) {
					CopterClient.this.testLog.onPrint("2.0飞机，强制写入pid及返航高度");
					CopterClient.this.checkCopterParam();
				}

				// Cleared so the next isNeedAccCalibration() call recomputes from the values just
				// read.
				isNeedAccCalibration = null;

				try {
					// Timed-out reads are skipped rather than failed, so success needs at least 4
					// cached values. With fewer, a failure message goes out with arg1 = TIMEOUT.
					if(CopterClient.this.readParamMap.size() >= 4) {
						alreadyCachedParams = true;
						if(isNeedFinishParamCallback) {
							CopterClient.this.mMessenger.send(Message.obtain(null, 22, Integer.valueOf(1)));
						}
					} else if(isNeedFinishParamCallback) {
						Message msg = Message.obtain(null, 22, Integer.valueOf(2));
						msg.arg1 = CopterClient.ReadParamError.TIMEOUT.ordinal();
						CopterClient.this.mMessenger.send(msg);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}

			}

			public void onProgress(int current, int total) {
				if(isNeedFinishParamCallback) {
					try {
						CopterClient.this.mMessenger.send(Message.obtain(null, 22, current, total, Integer.valueOf(3)));
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

			}

			public void onFailure(CopterClient.ReadParamError error) {
				Log.d("CopterClient", "onFailure: " + error.ordinal());
				CopterClient.this.testLog.onPrint("读取失败");
				// Set on failure too, so a failed read is not distinguished from a cached one by
				// this flag.
				alreadyCachedParams = true;
				isReadingParam = false;
				if(isNeedFinishParamCallback) {
					try {
						Message msg = Message.obtain(null, 22, Integer.valueOf(2));
						msg.arg1 = error.ordinal();
						CopterClient.this.mMessenger.send(msg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

			}
		});
	}

	/**
	 * The flag decides whether the read reports progress and results through message 22.
	 */
	private void reGetParams(boolean isNeedFinishParamCallback) {
		alreadyCachedParams = false;
		receivedHeartbeatCount = 0;
		this.isNeedFinishParamCallback = isNeedFinishParamCallback;
	}

	public interface OnReadParamsListener {

		void onStart();

		void onFailure(CopterClient.ReadParamError error);

		void onSuccess();

		void onProgress(int current, int total);
	}

	/**
	 * Ordinals are sent as arg1 of message 22, so reordering these changes what receivers see.
	 */
	public enum ReadParamError {
		GHOST1_0, TIMEOUT, DISCONNECTED
	}

	/**
	 * True only when all six scale factors are cached and exactly 1.0. A missing value gives
	 * false. The result is kept until the next successful read.
	 */
	public boolean isNeedAccCalibration() {
		if(isNeedAccCalibration == null) {
			Float accx = getCachedCopterParam(CopterParams.INS_ACCSCAL_X);
			Float accy = getCachedCopterParam(CopterParams.INS_ACCSCAL_Y);
			Float accz = getCachedCopterParam(CopterParams.INS_ACCSCAL_Z);
			Float acc2x = getCachedCopterParam(CopterParams.INS_ACC2SCAL_X);
			Float acc2y = getCachedCopterParam(CopterParams.INS_ACC2SCAL_Y);
			Float acc2z = getCachedCopterParam(CopterParams.INS_ACC2SCAL_Z);
			isNeedAccCalibration = accx != null && accx.floatValue() == 1.0F && accy != null && accy.floatValue() == 1.0F && accz != null && accz.floatValue() == 1.0F && acc2x != null && acc2x.floatValue() == 1.0F && acc2y != null && acc2y.floatValue() == 1.0F && acc2z != null && acc2z.floatValue() == 1.0F;
		}

		return isNeedAccCalibration.booleanValue();
	}

	/**
	 * All six offsets must be cached: a missing one makes the unboxing throw NullPointerException.
	 * They are not in the list readCopterParams requests.
	 */
	public boolean isNeedCompassCalibration() {
		return getCachedCopterParam(CopterParams.COMPASS_OFS_X).floatValue() == 0.0F && getCachedCopterParam(CopterParams.COMPASS_OFS_Y).floatValue() == 0.0F && getCachedCopterParam(CopterParams.COMPASS_OFS_Z).floatValue() == 0.0F && getCachedCopterParam(CopterParams.COMPASS_OFS2_X).floatValue() == 0.0F && getCachedCopterParam(CopterParams.COMPASS_OFS2_Y).floatValue() == 0.0F && getCachedCopterParam(CopterParams.COMPASS_OFS2_Z).floatValue() == 0.0F;
	}

	private void readParameters(List<CopterParams> paramList, OnReadParamsListener callback) {
		isReadingParam = true;
		readNum = 0;
		requestParamList = paramList;
		requestParamCallback = callback;
		// The map is created once and never cleared here, so values from earlier reads stay
		// cached.
		if(readParamMap == null) {
			readParamMap = new ConcurrentHashMap<>(paramList.size());
		}

		// paramList must not be empty: get(0) would throw.
		startReadSpecialParam(paramList.get(readNum));
	}

	private void startReadSpecialParam(final CopterParams paramName) {
		// AUTO_VEDIO is skipped when the cached firmware version is below 12551.
		if(readParamMap != null && readParamMap.containsKey(CopterParams.FIRMWARE_VERSION) && readParamMap.get(CopterParams.FIRMWARE_VERSION).floatValue() < 12551.0F && paramName == CopterParams.AUTO_VEDIO) {
			this.readNextParam();
		} else {
			this.testLog.onPrint("startReadSpecialParam : " + paramName);
			this.readCountOut = 15;
			// Stops any earlier read timer so only one parameter is polled at a time.
			this.cancelReadParam();
			if(this.requestParamCallback != null && this.requestParamList.contains(paramName)) {
				this.requestParamCallback.onProgress(this.requestParamList.indexOf(paramName), this.requestParamList.size());
			}

			this.readTimerTask = new TimerTask() {
				public void run() {
					if(!isCopterConnected || !isConnected()) {
						isReadingParam = false;
						cancelReadParam();
						if(requestParamCallback != null) {
							requestParamCallback.onFailure(ReadParamError.DISCONNECTED);
						}
					}

					// Sends up to 15 requests, one every 200 ms (0 to 2800 ms). On the 16th tick
					// the parameter is skipped without failing, so one read can leave a value
					// missing.
					if(readCountOut-- > 0) {
						request_read(paramName.name());
					} else {
						readNextParam();
					}

				}
			};
			this.readTimer = new Timer();
			this.readTimer.schedule(this.readTimerTask, 0L, 200L);
		}
	}

	private OnFirmwareVersionReadListener firmwareVersionReadListener;


	public void setOnFirmwareVersionReadListener(OnFirmwareVersionReadListener listener) {
		this.firmwareVersionReadListener = listener;
	}

	public interface OnFirmwareVersionReadListener {
		void onRead(float version);
	}

	/**
	 * 处理参数读取结果
	 */
	private void dealParamReadedResult(msg_param_value paramValue) {
		String readedParamName = (new String(paramValue.param_id)).trim();
		// The firmware version is forwarded as message 33 on every reply, even when no read is
		// running.
		if(readedParamName.equals(CopterParams.FIRMWARE_VERSION.name())) {
			sendHandlerMessage(Message.obtain(null, 33, Float.valueOf(paramValue.param_value)));
		}

		if(readParamMap != null) {
			try {
				CopterParams temp = CopterParams.valueOf(CopterParams.class, readedParamName);
				// Only keys already in the map are refreshed. valueOf throws for names outside
				// CopterParams, which the catch absorbs.
				if(readParamMap.containsKey(temp)) {
					readParamMap.put(temp, paramValue.param_value);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		if(isReadingParam) {
			testLog.onPrint("读到参数 ： " + paramValue);
			// Only a reply to the parameter currently requested advances the sequence. Other
			// replies only refresh values already cached.
			if(readedParamName.equals(requestParamList.get(readNum).name())) {
				readParamMap.put(requestParamList.get(readNum), paramValue.param_value);
				if(readedParamName.equals(CopterParams.FIRMWARE_VERSION.name())) {
					// Firmware below 12288 stops the whole read with GHOST1_0.
					if(paramValue.param_value < 12288.0F) {
						cancelReadParam();
						if(requestParamCallback != null) {
							requestParamCallback.onFailure(CopterClient.ReadParamError.GHOST1_0);
						}

						return;
					}
				} else if(readedParamName.equals(CopterParams.INS_ACCSCAL_X.name()) && !readParamMap.containsKey(CopterParams.FIRMWARE_VERSION)) {
					cancelReadParam();
					if(requestParamCallback != null) {
						requestParamCallback.onFailure(CopterClient.ReadParamError.GHOST1_0);
					}

					return;
				}

				readNextParam();
			}
		}

	}

	private void readNextParam() {
		if(++readNum < requestParamList.size()) {
			startReadSpecialParam(requestParamList.get(readNum));
		} else {
			cancelReadParam();
			isReadingParam = false;
			if(requestParamCallback != null) {
				requestParamCallback.onSuccess();
			}

		}
	}

	public void cancelReadParam() {
		if(readTimer != null) {
			readTimer.cancel();
			readTimer = null;
		}

		if(readTimerTask != null) {
			readTimerTask.cancel();
			readTimerTask = null;
		}

	}

	/**
	 * Returns null when no read has cached the parameter.
	 */
	public Float getCachedCopterParam(CopterParams paramName) {
		return readParamMap != null && readParamMap.containsKey(paramName)? readParamMap.get(paramName):null;
	}

	private int indexOfWriteParam = 0;
	private Timer writeParamTimer;
	private TimerTask writeParamTimerTask;
	private boolean isWritingPublicParams = false;
	private Map<String, Float> publicWriteParam;
	private List<String> publicWriteParamList;
	private OnSdkCallback writeParamCallback;

	public void writeParameters(Map<String, Float> paramMap, OnSdkCallback callback) {
		isWritingPublicParams = true;
		indexOfWriteParam = 0;
		writeParamCallback = callback;
		publicWriteParam = paramMap;
		publicWriteParamList = new ArrayList<>(publicWriteParam.keySet());
		writeNextParam();

	}

	private void writeNextParam() {
		cancelWriteParamTimer();
		// An empty map goes straight here and reports completion (28) with nothing sent.
		if(indexOfWriteParam >= publicWriteParam.size()) {
			if (isWritingPublicParams) {
				isWritingPublicParams = false;
				testLog.onPrint("写入完成");
				sendHandlerMessage(28);
			}
		} else {
			String key = publicWriteParamList.get(indexOfWriteParam);
			writeParamTimer = new Timer();
			writeParamTimerTask = new TimerTask() {
				int count = 20;

				public void run() {
					// Each key is sent up to 20 times at 100 ms intervals (about 2 s). On timeout,
					// message 29 is sent and the remaining keys are not written.
					if (count-- > 0) {
						setParam(key, publicWriteParam.get(key));
					} else {
						// stop retrying so the timeout is reported only once
						cancelWriteParamTimer();
						testLog.onPrint("写入超时");
						sendHandlerMessage(29);
					}
				}
			};

			writeParamTimer.schedule(writeParamTimerTask, 0L, 100L);
		}
	}

	private void cancelWriteParamTimer() {
		if(writeParamTimer != null) {
			writeParamTimer.cancel();
			writeParamTimer = null;
		}

		if(writeParamTimerTask != null) {
			writeParamTimerTask.cancel();
			writeParamTimerTask = null;
		}
	}

	private void writeParameters(final Map<String, Float> paramMap) {
		// The same map is kept as writeParamMap, so entries removed on confirmation shrink this
		// loop. It must allow removal during iteration, as ConcurrentHashMap does.
		writeParamMap = paramMap;
		final long startTime = System.currentTimeMillis();
		(new Thread(new Runnable() {
			public void run() {
				// Resends every pending key about every 70 ms until all are confirmed or 30 s have
				// passed.
				while(!paramMap.isEmpty() && System.currentTimeMillis() - startTime <= 30000L) {
					Set<String> keys = paramMap.keySet();

					for (String s : keys) {
						Float value = paramMap.get(s);
						if(value != null) {
							CopterClient.this.setParam(s, paramMap.get(s));

							try {
								Thread.sleep(70L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}

			}
		})).start();
	}

	private Map<String, Float> writeParamMap = new ConcurrentHashMap<>();
	private boolean isNeedGetGimbalVersion = false;
	private int receivedHeartbeatCount = 0;

	private void clearWriteSuccessParams(msg_param_value msg_param_value1) {
		String name = (new String(msg_param_value1.param_id)).trim();
		// The background write treats a key as done only when the echoed value equals the
		// requested one exactly.
		if(writeParamMap.containsKey(name) && msg_param_value1.param_value == writeParamMap.get(name).floatValue()) {
			writeParamMap.remove(name);
		}

		// The public write advances once the echoed name matches, whatever value was echoed.
		if(isWritingPublicParams && indexOfWriteParam < publicWriteParamList.size() && name.equals(publicWriteParamList.get(indexOfWriteParam))) {
			cancelWriteParamTimer();
			++indexOfWriteParam;
			writeNextParam();
		}

	}

	private void btConnect() {
		for (ConnectionListener listener : gBoxConnectionListener) {
			listener.onConnect();
		}
		Msg_heartbeat.type = MAV_TYPE.GCS;
		Msg_heartbeat.autopilot = MAV_AUTOPILOT.GENERIC;
		HeartTimer = new Timer();
		// Sends a GCS heartbeat at once and then every 400 ms until HeartTimer is cancelled.
		HeartTimer.schedule(new TimerTask() {
			public void run() {
				sendBytesToComm(createMessage(Msg_heartbeat));
			}
		}, 0, 400);
	}

	private OnCameraStatusChangedListener cameraStatusChangedListener;

	public void setOnCameraStatusChangedListener(OnCameraStatusChangedListener listener) {
		cameraStatusChangedListener = listener;
	}

	public interface OnCameraStatusChangedListener {
		void onCameraStatusChanged();
	}

	public boolean isCopterConnected(){
		return isCopterConnected;
	}

	public void addCopterConnectionListener(ConnectionListener connectionListener) {
		if(connectionListener != null && !copterConnectionListener.contains(connectionListener)) {
			copterConnectionListener.add(connectionListener);
		}
	}

	public void removeCopterConnectionListener(ConnectionListener connectionListener) {
		if(connectionListener != null) {
			copterConnectionListener.remove(connectionListener);
		}
	}

	public void addGBoxConnectionListener(ConnectionListener connectionListener) {
		if(connectionListener != null && !gBoxConnectionListener.contains(connectionListener)) {
			gBoxConnectionListener.add(connectionListener);
		}
	}

	public void removeGBoxConnectionListener(ConnectionListener connectionListener) {
		if(connectionListener != null) {
			gBoxConnectionListener.remove(connectionListener);
		}
	}

	public interface ConnectionListener {
		void onConnect();
		void onDisconnect();
	}

	private void notifyCopterListener(boolean isConntected) {
		try {
			mMessenger.send(Message.obtain(null, 14, Boolean.valueOf(isConntected)));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public TestLog testLog = new TestLog() {
		@Override
		public void onPrint(String s) {
			Log.d("CopterClient", s);
		}
	};

	private OnSdkCallback doArmCallback;

	public void setDoArmListener(OnSdkCallback doArmCallback) {
		this.doArmCallback = doArmCallback;
	}

	/**
	 * 设置是不是设置成功
	 */
	public boolean setFollowme(boolean fm) {
		if (fm == true) {
			if(mode != FlightMode.LOITER) {
				bFollowMe = true;
			}else{
				setModeInter(FlightMode.LOITER);
				bFollowMe = true;
			}
		} else {
			bFollowMe = false;
		}
		// Always returns true.
		return true;
	}

	public void onDestroy(){
		// Runs only after connect(). Message 2 with replyTo is sent before the service is unbound.
		if(startedInit) {
			try {
				stopCopterData();
				if (mService != null) {
					Message msg = Message.obtain(null, 2);
					msg.replyTo = mMessenger;
					mService.send(msg);
				}
				activity.getApplicationContext().unbindService(mConnection);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private void sendString(byte[] s) {
		// Null or empty data is ignored. A write failure or a lost link both end in disconnect and
		// notification.
		if (s != null && s.length != 0) {
			try {
				if (isConnected()) {
					module.write(s);
				} else {
					disconnect();
					notifyDeviceDisconnected();
				}
			} catch (IOException e) {
				disconnect();
				notifyDeviceDisconnected();
			}
		}

	}

	/**
	 * Bytes are signed, so {1, -1} prints as "1|-1|".
	 */
	public static String byteToString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for(byte b : data) {
			sb.append(b + "|");
		}
		return sb.toString();
	}

	/**
	 * length must not exceed data.length.
	 */
	public static String byteToString(byte[] data, int length) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < length; i ++) {
			sb.append(data[i]).append(" ");
		}
		return sb.toString();
	}

	private void sendBytesToComm(byte[] b) {
		if (b != null) {
			sendString(b);
		}
	}

	public void connect(String address, OnBluetoothConnectListener bluetoothConnectListener) {
		// An empty or null address throws IllegalAccessError.
		if(TextUtils.isEmpty(address)){
			throw new IllegalAccessError("蓝牙地址不能为空");
		}
		startedInit = true;
		// One single-thread executor runs connect tasks in order. It is recreated after
		// shutDownConnectExecutor.
		if(singleExecutor == null || singleExecutor.isShutdown()) {
			singleExecutor = Executors.newSingleThreadExecutor();
		}

		new ConnectAsyncTask().executeOnExecutor(singleExecutor,address, bluetoothConnectListener);
	}

	public void shutDownConnectExecutor(){
		if(singleExecutor != null) {
			singleExecutor.shutdownNow();
			singleExecutor = null;
		}
	}

	public static FlightMode mode;
	private Messenger mService = null;
	private final Messenger mMessenger = new Messenger(new CopterClient.IncomingHandler());
	private boolean startedInit = false;
	private ICommunicationModule module = null;
	private boolean isCopterConnected = false; //飞机连接的标志位
	private final Collection<ConnectionListener> copterConnectionListener = new CopyOnWriteArrayList<>();
	private final Collection<ConnectionListener> gBoxConnectionListener = new CopyOnWriteArrayList<>();


	private CameraStatus cameraStatus = CameraStatus.standby;
	private Boolean isNeedAccCalibration = null;



	public enum CameraStatus {
		off(0),
		standby(16),
		recording(17),
		busy(18),
		wifi(32),
		usb(48);
		public int value;

		private CameraStatus(int value) {
			this.value = value;
		}

		/**
		 * Values not listed fall back to standby.
		 */
		public static CameraStatus getInstance(int value) {
			CameraStatus status;
			switch (value){
				case 0:
					status = off;
					break;
				case 16:
					status = standby;
					break;
				case 17:
					status = recording;
					break;
				case 18:
					status = busy;
					break;
				case 32:
					status = wifi;
					break;
				case 48:
					status = usb;
					break;
				default:
					status = standby;
			}
			return status;
		}
	}

	public CameraStatus getCameraStatus() {
		return cameraStatus;
	}

}
