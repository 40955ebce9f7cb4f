package com.elralio.gcs_amap.comms;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.elralio.gcs_amap.comms.ballcam.BallCamParam;
import com.elralio.gcs_amap.comms.ballcam.BallCamVersion;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

@SuppressLint("DefaultLocale")
public class CopterClient {
	private static boolean armed = false;
	public static float bearing = 0, destalt;
	public static short ch1out = 1500, ch2out = 1500, ch3out = 0,
			ch4out = 1500, ch5out = 0, ch6out = 1500, ch7out = 1500,
			ch8out = 0, ch1in, ch2in, ch3in, ch4in;
	public static float alt = 0.0F;
	public static FlightMode mode;
	private static int CURRENT_SYSID = 1000;
	private static int EHANGCOPTER_COMPONENT_ID = 0;
	private final Messenger mMessenger = new Messenger(new IncomingHandler());
	private byte lastCameraSeq = 1;
	private Timer cameraTimer,
			takeOffTimer;
	private Timer lowBatteryRtlTimer;
	private TimerTask lowBatteryRtlTimerTask;
	private TimerTask cameraTimerTask, takeOffTimerTask;

	private int cameraCountOut = 30;
	private int cameraSendInter = 300;
	private boolean bFollowMe;
	private OnWriteListener cameraListener;
	private DataReceiveEvent dataReceiveEvent;

	private byte cameraCommandSeq = 0;

	private boolean isPerformingBallCamCommand = false;

	private boolean isRequestingStartVideo = false;
	private boolean isRequestingStopVideo = false;

	private boolean isPerformingTakeoff = false;

	public boolean isTakingOff = false;
	private Timer resumeLowBatteryRTLTimer;
	private Timer tSetChannelTimer = null;
	private TimerTask tSetChannelTask = null;
	private TimerTask resumeLowBatteryRTLTimerTask;
	private int iSetChannelNumber = 0;

	public TestLog testLog = new TestLog() {
		@Override
		public void onPrint(String msg) {
			Log.d("CopterClient", msg);
		}

	};
	private boolean isBallcamInitialed = false;

	private void checkTakeOffResult(final OnTakeOffFinish callback) {// 最多检查30次，每200毫秒一次，等待进入guided模式并解锁
		testLog.onPrint("");
		isPerformingTakeoff = true;
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				for (int i = 0; i < 30; i++) {
					try {
						Thread.sleep(200);

					} catch (InterruptedException e) {
						e.printStackTrace();

						break;
					}

					if (mode == FlightMode.GUIDED && armed) {

						break;
					}

				}
				return mode == FlightMode.GUIDED && armed;
			}

			protected void onPostExecute(Boolean result) {
				isPerformingTakeoff = false;
				if (result) {
					callback.onSuccess();
					appendHdopData("");
					testLog.onPrint("");
					isTakingOff = true;
					ch1out = 1500;
					ch2out = 1500;
					ch3out = 1500;
					ch4out = 1500;
					SetChannel();// 设置遥控器通道为1500
					cancelTakeoffTask();
					takeOffTimer = new Timer();
					takeOffTimerTask = new TimerTask() {
						int completeCount = 40;

						@Override
						public void run() {
							if (mode != FlightMode.GUIDED) {
								testLog.onPrint("mode != FlightMode.GUIDED 取消起飞任务");
								cancelTakeoffTask();
								isTakingOff = false;
								return;
							}

							if (completeCount-- > 0) {
								if (isTakeOffCompleted()&&alt>5) {
									cancelTakeoffTask();
									uploadHdopCollectedData();
									takeoffFinish(callback);
								}
							} else {
								cancelTakeoffTask();
								uploadHdopCollectedData();
								takeoffFinish(callback);
							}
						}

					};
					takeOffTimer.schedule(takeOffTimerTask, 0, 1000);
				} else {
					callback.onFailure();
					testLog.onPrint("");
				}
			}

		}.executeOnExecutor(Executors.newCachedThreadPool());
	}

	private void takeoffFinish(final OnTakeOffFinish callback) {
		isTakingOff = false;
		if (mode == FlightMode.GUIDED) {
			testLog.onPrint("到达起飞点，切换到loiter模式");
			setMode(FlightMode.LOITER, false);
		}
		callback.onFinish();
	}

	private void checkTakeOffResult2(final OnTakeOffFinish callback) {
		testLog.onPrint("");
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {

				for (int i = 0; i < 30; i++) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
					if (mode == FlightMode.AUTO && armed) {
						break;
					}
				}
				return mode == FlightMode.AUTO && armed;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				isPerformingTakeoff = false;
				if (result) {
					isTakingOff = true;
					callback.onSuccess();
					testLog.onPrint("");
					takeOffTimer = new Timer();
					takeOffTimerTask = new TimerTask() {

						int completeCount = 40;

						@Override
						public void run() {
							if (completeCount-- > 0) {
								if (mode == FlightMode.LOITER) {
									cancelTakeoffTask();
									isTakingOff = false;
									completeCount = 0;

									testLog.onPrint("到达起飞点，切换到loiter模式");

									callback.onFinish();
								}

							} else {
								cancelTakeoffTask();
								isTakingOff = false;
								testLog.onPrint("起飞完成判断超时，回调起飞完成给应用层");
								callback.onFinish();
							}

						}

					};
					takeOffTimer.schedule(takeOffTimerTask, 0, 1000);
				} else {
					callback.onFailure();
					testLog.onPrint("");
				}
			}

		}.executeOnExecutor(Executors.newCachedThreadPool());
	}

	private boolean doCommand(GhostCmd actionid, float p1, float p2, float p3,
							  float p4, float p5, float p6, float p7) {

		msg_command_long req = new msg_command_long();
		req.target_system = CURRENT_SYSID;
		req.target_component = EHANGCOPTER_COMPONENT_ID;
		if (actionid == GhostCmd.COMPONENT_ARM_DISARM) {
			req.target_component = MAV_COMPONENT.MAV_COMP_ID_SYSTEM_CONTROL
					.getValue();
		}
		req.command = (short) actionid.getValue();
		req.param1 = p1;
		req.param2 = p2;
		req.param3 = p3;
		req.param4 = p4;
		req.param5 = p5;
		req.param6 = p6;
		req.param7 = p7;
		req.confirmation = 0;
		sendBytesToComm(createMessage(req));

		return true;

	}

	/**
	 * 拍照
	 */
	public void takePhoto(final OnWriteListener listener) {
		testLog.onPrint("");
		if (isSupportHeartbeat()) {
			performCommonBallcamCommand(new byte[] {}, listener);
		} else {
			doCamera(CameraCommand.takePhoto, listener);
		}

	}

	/**
	 * 开始录像
	 */
	public void startVideo(final OnWriteListener listener) {
		testLog.onPrint("");
		if (isSupportHeartbeat()) {
			isRequestingStartVideo = true;
			performCommonBallcamCommand(new byte[] {}, listener);
		} else {
			doCamera(CameraCommand.startVideo, listener);
		}
	}

	/**
	 * 停止录像
	 */
	public void stopVideo(final OnWriteListener listener) {
		testLog.onPrint("");
		if (isSupportHeartbeat()) {
			isRequestingStopVideo = true;
			performCommonBallcamCommand(new byte[] {}, listener);
		} else {
			doCamera(CameraCommand.stopVideo, listener);
		}
	}

	/**
	 * 设置球机时间
	 */
	public void setTime(final OnWriteListener listener) {
		testLog.onPrint("设置球机时间");
		doCamera(CameraCommand.setCameraTime, listener);
	}

	/**
	 * 获取球机时间
	 */
	public void getTime(final OnWriteListener listener) {
		testLog.onPrint("获取球机时间");
		doCamera(CameraCommand.getCameraTime, listener);
	}

	private boolean isSupportHeartbeat() {
		BallCamVersion version = (BallCamVersion) getBallcamParam(BallCamParam.BallcamVersion);

		return version.getValue() > 2;
	}

	private boolean checkIsBallcamTimeCorrent(ReceivedCameraPacket packet) {
		Calendar ballcamCal = Calendar.getInstance();
		ballcamCal.set(packet.response + 2000, packet.status - 1, packet.data[0],
				packet.data[1], packet.data[2], packet.data[3]);

		long timeDiff = Math.abs(ballcamCal.getTimeInMillis() - System.currentTimeMillis());
		return timeDiff < 10 * 60 * 1000;
	}

	private synchronized void doCamera(final CameraCommand command,
									   final OnWriteListener listener) {

		try {
			if (command == CameraCommand.startVideo ||
					command == CameraCommand.stopVideo || command == CameraCommand.takePhoto) {
				if (!isBallcamInitialed && command != CameraCommand.stopVideo) {
					if (listener != null) {
						listener.onFailure();
					}
					return;
				}
				isPerformingBallCamCommand = true;
			}

			cameraListener = listener;
			cameraCountOut = 40;
			cancelCameraTimer();

			if (cameraTimerTask == null) {
				cameraCommandSeq = (byte) (lastCameraSeq + 2);
				final SendedCameraPacket packet = new SendedCameraPacket(
						cameraCommandSeq, 2, command);

				if (command == CameraCommand.setCameraTime) {
					Calendar cal = Calendar.getInstance();
					packet.ack = (byte) (cal.get(Calendar.YEAR) - 2000);
					packet.data = new byte[]{(byte) (cal.get(Calendar.MONTH) + 1),
							(byte) cal.get(Calendar.DAY_OF_MONTH),
							(byte) cal.get(Calendar.HOUR_OF_DAY),
							(byte) cal.get(Calendar.MINUTE),
							(byte) cal.get(Calendar.SECOND),
							0,
					};
					packet.length = 8;
				}

				cameraTimerTask = new TimerTask() {

					@Override
					public void run() {
						if (cameraCountOut-- > 0) {

							sendBytesToComm(createMessage(packet));

						} else {
							testLog.onPrint("doCamera timeout");
							cancelCameraTimer();
							isPerformingBallCamCommand = false;
							try {
								mMessenger.send(Message.obtain(null, 23));
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}

					}
				};
			}

			if (cameraTimer == null) {
				cameraTimer = new Timer();

				cameraTimer.schedule(cameraTimerTask, 0, cameraSendInter);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	private void cancelCameraTimer() {
		if (cameraTimer != null) {
			cameraTimer.cancel();
			cameraTimer = null;
		}
		if (cameraTimerTask != null) {
			cameraTimerTask.cancel();
			cameraTimerTask = null;
		}
	}

	public void takeoff(float altitude, final OnTakeOffFinish callback) {

		if (!armed) {

			testLog.onPrint("doCommand TAKEOFF");
			isPerformingTakeoff = true;
			cancelTakeoffTask();
			appendHdopData("");
			doCommand(GhostCmd.TAKEOFF, 0, 0, 0, 0, 0, 0, altitude);
			checkTakeOffResult(callback);
		}

	}

	/**
	 * 设置跟随模式
	 */
	public void Followme(double destlat, double destlng) {
		msg_mission_item req = new msg_mission_item();
		req.target_system = CURRENT_SYSID;
		req.target_component = EHANGCOPTER_COMPONENT_ID;
		req.command = (short) GhostCmd.WAYPOINT.getValue();
		req.current = 2;
		req.autocontinue = 0;
		req.frame = GhostFrame.GLOBAL.getValue();
		req.x = (float) destlat;
		req.y = (float) destlng;
		req.z = alt;
		req.param1 = 0;
		req.param2 = 2;
		req.param3 = 0;
		req.param4 = 0;
		req.seq = 0;
		sendBytesToComm(createMessage(req));
	}

	public void setYaw(float fYaw, float speed, boolean clockwise, boolean relative) {
		doCommand(GhostCmd.CONDITION_YAW, fYaw, speed, clockwise ? 1 : -1, relative == false ? 0 : 1, 0, 0, 0);
	}

	public void setYaw(float fYaw, float speed, boolean relative) {
		doCommand(GhostCmd.CONDITION_YAW, fYaw, speed, 1, relative == true ? 1 : 0, 0, 0, 0);
	}

	public void setYaw(float fYaw, float speed) {
		doCommand(GhostCmd.CONDITION_YAW, fYaw, speed, 1, 0, 0, 0, 0);
	}

	public void setYaw(float fYaw) {
		doCommand(GhostCmd.CONDITION_YAW, fYaw, 60, 1, 0, 0, 0, 0);
	}

	private void SetMobileControl(
			short ch1, short ch2,
			short ch3, short ch4,
			short ch5, short ch6,
			short ch7, short ch8,
			float head, float destalt) {
		msg_mobile_control rc = new msg_mobile_control();
		rc.target_component = EHANGCOPTER_COMPONENT_ID;
		rc.target_system = CURRENT_SYSID;
		rc.chan1_raw = ch1;
		rc.chan2_raw = ch2;
		rc.chan3_raw = ch3;
		rc.chan4_raw = ch4;
		rc.chan5_raw = ch5;
		rc.chan6_raw = ch6;
		rc.chan7_raw = ch7;
		rc.chan8_raw = ch8;
		rc.yaw = head;
		rc.alt = destalt;
		sendBytesToComm(createMessage(rc));

	}

	public boolean SetATTControl(short ch1, short ch2, short ch3, short ch4,
								 float head, float alt) {

		if (!bFollowMe) {
			ch1out = ch1;
			ch2out = ch2;
			ch3out = ch3;
			ch4out = ch4;
			bearing = head;
			destalt = alt;
			return true;
		}
		return false;

	}

	private void SetMobileOut() {
		msg_mobile_control rc = new msg_mobile_control();
		rc.target_component = EHANGCOPTER_COMPONENT_ID;
		rc.target_system = CURRENT_SYSID;
		rc.chan1_raw = ch1out;
		rc.chan2_raw = ch2out;
		rc.chan3_raw = ch3out;
		rc.chan4_raw = ch4out;
		rc.chan5_raw = ch5out;
		rc.chan6_raw = ch6out;
		rc.chan7_raw = ch7out;
		rc.chan8_raw = ch8out;
		rc.yaw = bearing;
		rc.alt = destalt;
		sendBytesToComm(createMessage(rc));
	}

	public void SetMobileOutHead(float head) {
		SetMobileControl(ch1out, ch2out, getLbThrottle(ch3out), ch4out, ch5out, ch6out, ch7out, ch8out,
				head, 0);
	}

	public void stopLowBatteryRTL() {
		lowBatteryRtl(false);
	}

	private void lowBatteryRtl(final boolean allow) {
		cancelLowBatteryRtlTimer();

		lowBatteryRtlTimerTask = new TimerTask() {

			int countOut = 200;

			@Override
			public void run() {
				if (countOut-- > 0) {
					if (allow) {
						testLog.onPrint("");

						doCommand(GhostCmd.MAV_CMD_ELRALIO_UE, 0, 0, 0, 0, 0, 0, 0);

					} else {
						testLog.onPrint("");
						doCommand(GhostCmd.MAV_CMD_ELRALIO_UE, 1, 0, 0, 0, 0, 0, 0);
					}
				} else {
					cancelLowBatteryRtlTimer();
				}

			}

		};

		lowBatteryRtlTimer = new Timer();
		lowBatteryRtlTimer.schedule(lowBatteryRtlTimerTask, 0, 100);
	}

	private void cancelLowBatteryRtlTimer() {
		if (lowBatteryRtlTimer != null) {
			lowBatteryRtlTimer.cancel();
			lowBatteryRtlTimer = null;
		}
		if (lowBatteryRtlTimerTask != null) {
			lowBatteryRtlTimerTask.cancel();
			lowBatteryRtlTimerTask = null;
		}
	}

	public void resumeLowBatteryRTL() {
		testLog.onPrint("3秒后不降落则恢复低电量返航");

		if (resumeLowBatteryRTLTimerTask != null) {
			resumeLowBatteryRTLTimerTask.cancel();
			resumeLowBatteryRTLTimerTask = null;
		}
		if (resumeLowBatteryRTLTimer != null) {
			resumeLowBatteryRTLTimer.cancel();
			resumeLowBatteryRTLTimer = null;
		}
		resumeLowBatteryRTLTimerTask = new TimerTask() {

			@Override
			public void run() {

				lowBatteryRtl(true);

			}

		};
		resumeLowBatteryRTLTimer = new Timer();
		resumeLowBatteryRTLTimer.schedule(resumeLowBatteryRTLTimerTask, 3000);
	}

	/**
	 * 设置定时器并发送限时通道覆盖指令
	 */
	private void setChannelTimer(final msg_rc_channels_override rc, final boolean isArm, final OnSdkCallback callback) {

		testLog.onPrint("setChannelTimer");
		if (tSetChannelTimer == null && tSetChannelTask == null) {
			tSetChannelTimer = new Timer();
			tSetChannelTask = new TimerTask() {
				@Override
				public void run() {
					if (ch1out == ch1in && ch2out == ch2in && ch3out == ch3in && ch4out == ch4in) {
						CancelChannelTimer();
						if (callback != null) {
							callback.onSuccess();
						}

						if (isArm&&!armed&&ch3in==1100) {
							setModeInter(FlightMode.ALT_HOLD, true);
						}

						return;
					}
					if (iSetChannelNumber < 20) {
						testLog.onPrint("setChannelTimer : " + rc.chan1_raw + "|" + rc.chan2_raw + "|" + rc.chan3_raw + "|" + rc.chan4_raw + "|");
						sendBytesToComm(createMessage(rc));
						iSetChannelNumber += 1;
					} else {
						iSetChannelNumber = 0;

						if (dataReceiveEvent != null) {

							dataReceiveEvent.setChannelTimeout();

						}

						CancelChannelTimer();

						if (callback != null) {
							callback.onFailure();
						}
					}
				}
			};
			if (tSetChannelTimer != null && tSetChannelTask != null) {
				tSetChannelTimer.schedule(tSetChannelTask, 0, 300);
			}
		}
	}

	private void CancelChannelTimer() {
		testLog.onPrint("cancelChannelTimer");
		if (tSetChannelTimer != null) {
			tSetChannelTimer.cancel();
			tSetChannelTimer = null;
		}
		if (tSetChannelTask != null) {
			tSetChannelTask.cancel();
			tSetChannelTask = null;
		}
		iSetChannelNumber = 0;
	}

	public void SetChannelTimes(int ch1, int ch2, int ch3, int ch4, final OnSdkCallback sdkCallback){
		SetChannelTimes(ch1, ch2, ch3, ch4, false, sdkCallback);
	}

	private void SetChannelTimes(int ch1, int ch2, int ch3, int ch4, final boolean isArm, final OnSdkCallback callback) {
		bearing = -1;
		msg_rc_channels_override rc = new msg_rc_channels_override();
		rc.target_component = EHANGCOPTER_COMPONENT_ID;
		rc.target_system = CURRENT_SYSID;
		ch1out = (short) ch1;
		ch2out = (short) ch2;
		ch3out = getLbThrottle((short) ch3);
		ch4out = (short) ch4;
		rc.chan1_raw = ch1out;
		rc.chan2_raw = ch2out;
		rc.chan3_raw = ch3out;
		rc.chan4_raw = ch4out;
		rc.chan5_raw = ch5out;
		rc.chan6_raw = ch6out;
		rc.chan7_raw = ch7out;
		rc.chan8_raw = ch8out;
		sendBytesToComm(createMessage(rc));

		setChannelTimer(rc, isArm, callback);
	}

}
