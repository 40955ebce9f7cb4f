package com.elralio.gcs_amap.comms;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;

@SuppressLint("DefaultLocale")
public class CopterClient {

	private boolean bConnectCopter = false;
	private boolean isCopterConnected = false;
	/**
	 * Copy-on-write lists let listeners be added or removed while the handler is iterating them,
	 * without a ConcurrentModificationException.
	 */
	private final Collection<ConnectionListener> copterConnectionListener = new CopyOnWriteArrayList<>();
	private final Collection<ConnectionListener> gBoxConnectionListener = new CopyOnWriteArrayList<>();

	private DataReceiveEvent dataReceiveEvent;
	private OnReadParamsListener readParamsListener;
	private OnCalcAccStepListener calcAccStepListener;
	private OnWriteListener cameraListener;
	private OnCameraStatusChangedListener cameraStatusChangedListener;
	private OnFirmwareVersionReadListener firmwareVersionReadListener;
	private OnReadBallCamCommandParamCallback readBCCommonParamCallback;
	private OnSdkCallback writeBCCommonParamCallback;
	private OnSdkCallback writeBallcamParamCallback;
	private OnSdkCallback writeParamCallback;

	public static int battery_remaining;
	public static float voltage_battery;
	public static long sensors_health;

	public static int satellites;
	public static double CopterLat;
	public static double CopterLng;
	public static int GPS_Fix_Status;

	public static FlightMode mode;
	private static boolean armed = false;

	/**
	 * These static telemetry fields are shared by every instance. Message types 0, 74, 30, 35, 24
	 * and 1 forward these fields rather than reading the message, so listeners get whatever the
	 * fields hold at dispatch time.
	 */
	public static float roll, pitch, yaw;
	public static float airspeed, groundspeed, climb;
	public static float alt = 0.0F;
	public static int heading;
	public static int throttle;
	public static short ch1in, ch2in, ch3in, ch4in, ch5in, ch6in, ch7in, ch8in;// RC channel in

	private ScheduledFuture getBallcamStatusFuture;

	private CameraStatus cameraStatus = CameraStatus.standby;
	public boolean isRequstParamFailed = false;
	private boolean alreadySetTime = false;
	private long lastStatusChangedTime = 0L;
	private CameraStatus lastCameraStatus = CameraStatus.standby;
	private byte lastCameraSeq = 1;
	private byte cameraCommandSeq = 0;
	private boolean isPerformingBallCamCommand = false;
	public TestLog testLog = new TestLog() {
		@Override
		public void onPrint(String s) {
			Log.d("CopterClient", s);
		}
	};
	/**
	 * Evaluated once at construction from lastCameraSeq, giving 1 + 5 = 6. Later camera replies
	 * reset it to lastCameraSeq + 3, which wraps as a byte: 126 + 3 gives -127.
	 */
	byte isRecordingSeq = (byte) (lastCameraSeq + 5);
	private boolean isCalcAccing = false;
	private CalcAccStep calcAccStep = CalcAccStep.reserve;
	private boolean alreadyInitBallcamParams = true;

	@SuppressLint("HandlerLeak")
	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 20:// received message
					GhostMessage ghostMessage = (GhostMessage) msg.getData().getSerializable("msg");

					switch (ghostMessage.messageType) {
						// Set on the first heartbeat and never cleared by this handler.
						case 0:// heartbeat
							if (!bConnectCopter) {
								bConnectCopter = true;
							}
							if (dataReceiveEvent != null) {
								dataReceiveEvent.heartbeat(mode, armed);
							}
							break;
						case 74:// HUD
							if (dataReceiveEvent != null) {
								dataReceiveEvent.hudInfo(airspeed, groundspeed, alt, climb, heading, throttle);
							}
							break;
						case 30:// attitude
							if (dataReceiveEvent != null) {
								dataReceiveEvent.attitude(roll, pitch, yaw);
							}
							break;
						case 35:// RC channels
							if (dataReceiveEvent != null) {
								dataReceiveEvent.channels(ch1in, ch2in, ch3in, ch4in, ch5in, ch6in, ch7in, ch8in);
							}
							break;

						case 24:// GPS
							if (dataReceiveEvent != null) {
								dataReceiveEvent.gpsStatus(CopterLat, CopterLng, GPS_Fix_Status, satellites);
							}
							break;
						case 39:// mission item
							msg_mission_item Msg_mission_item = (msg_mission_item) ghostMessage;
							Locationwp locwp = new Locationwp();
							// Only the lowest bit of frame is kept, so options is always 0 or 1.
							locwp.options = (byte) (Msg_mission_item.frame & 1);
							locwp.id = get_WP_CMD(Msg_mission_item.command);
							locwp.p1 = Msg_mission_item.param1;

							locwp.p2 = Msg_mission_item.param2;
							locwp.p3 = Msg_mission_item.param3;
							locwp.p4 = Msg_mission_item.param4;

							locwp.lat = Msg_mission_item.x;
							locwp.lng = Msg_mission_item.y;
							locwp.alt = Msg_mission_item.z;

							if (dataReceiveEvent != null) {
								dataReceiveEvent.getWP(Msg_mission_item.seq, locwp);
							}
							break;

						case 253:// status text
							if (dataReceiveEvent != null) {
								// The byte array is decoded with the platform default charset.
								dataReceiveEvent.getStatusText(new String(((msg_statustext) ghostMessage).text));
							}
							break;
						case 47:// mission ack
							int type = ((msg_mission_ack) ghostMessage).type;
							break;
						case 186:// BMS info
							if (dataReceiveEvent != null) {
								dataReceiveEvent.onReceivedBmsInfo(((msg_info_bits) ghostMessage).bms_info);
							}
							break;
						case 184:// socket info
							msg_socket_info msgSocketInfo = (msg_socket_info) ghostMessage;
							dealSocketInfoAck(msgSocketInfo);
							break;
						case 188:// ballcam reply
							dealBallcamMessage((msg_ballcam_rpy) ghostMessage);
							break;


						case 185:// seats info
							msg_seats_info msgSeatsInfo = (msg_seats_info) ghostMessage;
							dealSeatsInfoAck (msgSeatsInfo);
							break;


						case 44:// mission count
							if (dataReceiveEvent != null) {
								dataReceiveEvent.getWpCount(((msg_mission_count) ghostMessage).count);
							}
							Log.e("EH", "" + (int) ((msg_mission_count) ghostMessage).count);
							break;

						case 40:// mission request
							if (dataReceiveEvent != null) {
								dataReceiveEvent.GetMissionRequest(((msg_mission_request) ghostMessage).seq);
							}
							break;
						case 1:// system status
							if (dataReceiveEvent != null) {
								dataReceiveEvent.sysStatus(voltage_battery, battery_remaining, sensors_health);
							}
							break;
						case 22:// parameter value
							if (dataReceiveEvent != null) {
								// The parameter id is trimmed because the fixed-length id array is
								// padded after the name.
								dataReceiveEvent.getParamValue(new String(((msg_param_value) ghostMessage).param_id).trim(), ((msg_param_value) ghostMessage).param_value);
							}
							break;
						case 27:// raw IMU
							if (dataReceiveEvent != null) {
								dataReceiveEvent.getCompassData(((msg_raw_imu) ghostMessage).xacc, ((msg_raw_imu) ghostMessage).yacc, ((msg_raw_imu) ghostMessage).zacc, ((msg_raw_imu) ghostMessage).xmag, ((msg_raw_imu) ghostMessage).ymag, ((msg_raw_imu) ghostMessage).zmag);
							}
							break;
						case 116:// scaled IMU 2
							if (dataReceiveEvent != null) {
								dataReceiveEvent.getCompassData2(((msg_scaled_imu2) ghostMessage).xacc, ((msg_scaled_imu2) ghostMessage).yacc, ((msg_scaled_imu2) ghostMessage).zacc, ((msg_scaled_imu2) ghostMessage).xmag, ((msg_scaled_imu2) ghostMessage).ymag, ((msg_scaled_imu2) ghostMessage).zmag);
							}
							break;
						case 150:// sensor offsets
							if (dataReceiveEvent != null) {
								dataReceiveEvent.getSensorOffsets(((msg_sensor_offsets) ghostMessage).mag_ofs_x, ((msg_sensor_offsets) ghostMessage).mag_ofs_y, ((msg_sensor_offsets) ghostMessage).mag_ofs_z);
							}
							break;
						case 77:// command ack
							msg_command_ack msgCommandAck = (msg_command_ack) ghostMessage;
							short command_ack = msgCommandAck.command;
							dealFirmwareAck(msgCommandAck);
							// dealFirmwareAck sees every ack first. Only an accepted
							// MAV_CMD_ELRALIO_UE ack (result 0) cancels the low-battery RTL timer.
							if (command_ack == GhostCmd.MAV_CMD_ELRALIO_UE.getValue()) {
								if (((msg_command_ack) ghostMessage).result == 0) {
									cancelLowBatteryRtlTimer();
								}
							}
							if (dataReceiveEvent != null) {
								dataReceiveEvent.getCommandAck(((msg_command_ack) ghostMessage).command, ((msg_command_ack) ghostMessage).result, ((msg_command_ack) ghostMessage).seq);
							}
							break;
						case 201:// pairing complete
							// Parameters are requested again before listeners hear that pairing
							// finished.
							reGetParams(true);
							if (dataReceiveEvent != null) {
								dataReceiveEvent.paired();
							}
							break;
						case 192:// ballcam parameter reply
							dealBallcamParamReadResult((ballcam_trans_rpy_t) ghostMessage);
							break;
						case 182:// camera reply
							ReceivedCameraPacket receivedCameraPacket = (ReceivedCameraPacket) ghostMessage;
							testLog.onPrint(receivedCameraPacket.toString());
							// A seq of -1 (0xFF as a byte) resets the tracked sequence to 1
							// instead of storing -1.
							if (receivedCameraPacket.seq == -1) {
								lastCameraSeq = 1;
							} else {
								lastCameraSeq = receivedCameraPacket.seq;
							}
							// Only a non-empty reply whose seq matches the last command sent can
							// resolve that command.
							if (receivedCameraPacket.seq == cameraCommandSeq && receivedCameraPacket.length != 0) {
								if (receivedCameraPacket.command == CameraCommand.takePhoto.value || receivedCameraPacket.command == CameraCommand.startVideo.value || receivedCameraPacket.command == CameraCommand.stopVideo.value) {
									// Response 1 means success and 0 means failure. Any other
									// value leaves the command pending.
									if (receivedCameraPacket.response == 1) {
										cancelCameraTimer();
										// The flag is cleared before the callback, so a repeated
										// reply with the same seq reports nothing a second time.
										if (isPerformingBallCamCommand) {
											isPerformingBallCamCommand = false;
											if (cameraListener != null) {
												testLog.onPrint("\u62cd\u7167/\u5f55\u50cf \u6210\u529f");
												cameraListener.onSuccess();
											}
										}

									} else if (receivedCameraPacket.response == 0) {
										cancelCameraTimer();
										if (isPerformingBallCamCommand) {
											isPerformingBallCamCommand = false;
											if (cameraListener != null) {
												testLog.onPrint("\u62cd\u7167/\u5f55\u50cf \u5931\u8d251");
												cameraListener.onFailure();

											}
										}
									}
								} else if (receivedCameraPacket.command == CameraCommand.getCameraTime.value) {
									cancelCameraTimer();
									// A wrong camera time leaves alreadySetTime false and does not
									// start the gimbal gyro check.
									boolean isCorrent = checkIsBallcamTimeCorrent(receivedCameraPacket);
									if (isCorrent) {
										alreadySetTime = true;
										startGetGimbalGyroInitialStatus();
									}
								}

							}
							// Time replies and empty packets with status 0 carry no camera state,
							// so they leave cameraStatus and the listeners untouched.
							if (receivedCameraPacket.command == CameraCommand.getCameraTime.value || (receivedCameraPacket.status == 0 && receivedCameraPacket.length == 0)) {
							} else {
								isRecordingSeq = (byte) (lastCameraSeq + 3);
								cameraStatus = CameraStatus.getInstance(receivedCameraPacket.status);
								// alreadyInitBallcamParams starts true, so this only runs after it
								// has been set false.
								if (cameraStatus == CameraStatus.standby&&!alreadyInitBallcamParams) {
									initBallcamParams();
								}
								// Status callbacks are held back while a command is pending and
								// limited to one per 1000 ms. A change inside that window is
								// reported only by a later packet.
								if (cameraStatusChangedListener != null && !isPerformingBallCamCommand && System.currentTimeMillis() - lastStatusChangedTime > 1000) {
									lastStatusChangedTime = System.currentTimeMillis();
									cameraStatusChangedListener.onCameraStatusChanged();
								}
								if (lastCameraStatus != cameraStatus) {
									lastCameraStatus = cameraStatus;
									// A change into standby while a photo or video command is
									// pending counts as that command failing.
									if (cameraStatus == CameraStatus.standby && isPerformingBallCamCommand) {
										isPerformingBallCamCommand = false;
										if (cameraListener != null) {
											testLog.onPrint("\u62cd\u7167/\u5f55\u50cf \u5931\u8d252");
											cameraListener.onFailure();
										}
									}
									testLog.onPrint("\u72b6\u6001\u6539\u53d8\uff0cstatus = " + cameraStatus);
								}
							}
							break;
						default:
							break;
					}
					break;
				// Gbox disconnect: notify listeners, clear the param-failure flag, and end any
				// accelerometer calibration as timed out.
				case 12:
					for (ConnectionListener listener : gBoxConnectionListener) {
						listener.onDisconnect();
					}
					isRequstParamFailed = false;
					if (isCalcAccing) {
						Log.d("CopterClient", "CalcAccStep timeout");
						isCalcAccing = false;
						// The step check makes the timeout reach the listener only once.
						if (calcAccStep != CalcAccStep.timeout) {
							calcAccStep = CalcAccStep.timeout;
							calcAccStepListener.onStep(CalcAccStep.timeout);
						}
					}
					break;
				case 11: {
					btConnect();
				}
				break;
				case 14:// copter connection state changed
					for (ConnectionListener listener : copterConnectionListener) {
						// A non-Boolean msg.obj notifies no listener, but the cleanup below still
						// runs.
						if (msg.obj instanceof Boolean) {
							if ((Boolean) msg.obj) {
								listener.onConnect();
							} else {
								listener.onDisconnect();
							}
						}
					}

					// Reads isCopterConnected as it stands; this handler does not set it from
					// msg.obj.
					if (!isCopterConnected) {
						isRequstParamFailed = false;
					}

					// Any copter connection change stops the periodic ballcam status poll.
					if (getBallcamStatusFuture != null) {
						ThreadHelper.removeScheduledThread(getBallcamStatusFuture);
						getBallcamStatusFuture = null;
					}

					if (isCalcAccing) {
						if (!isCopterConnected) {
							Log.d("CopterClient", "CalcAccStep timeout");
							isCalcAccing = false;
							if (calcAccStep != CalcAccStep.timeout) {
								calcAccStep = CalcAccStep.timeout;
								calcAccStepListener.onStep(CalcAccStep.timeout);
							}
						}
					}
					break;
				case 22:// read params progress
					if (readParamsListener != null && msg.obj instanceof Integer) {
						int value = (Integer) msg.obj;
						// Progress codes: 0 start, 1 success, 2 failure with the error ordinal in
						// arg1, 3 progress with arg1 as the current count and arg2 as the total.
						// Other codes are ignored.
						if (value == 0) {
							readParamsListener.onStart();
						} else if (value == 1) {
							readParamsListener.onSuccess();
						} else if (value == 2) {
							ReadParamError error = ReadParamError.TIMEOUT;
							// An arg1 of 3 or more falls back to TIMEOUT.
							if (msg.arg1 < ReadParamError.values().length) {
								error = ReadParamError.values()[msg.arg1];
							}
							readParamsListener.onFailure(error);
						} else if (value == 3) {
							readParamsListener.onProgress(msg.arg1, msg.arg2);
						}
					}
					break;
				case 23:// camera command timeout
					testLog.onPrint("\u62cd\u7167/\u5f55\u50cf \u8d85\u65f6 \u8fd4\u56de\u5931\u8d25\u7ed9\u5e94\u7528\u5c42");
					if (cameraListener != null) {
						cameraListener.onFailure();
					}
					break;
				case 24:
					writeBallcamParamCallback.onSuccess();
					break;
				case 25:
					writeBallcamParamCallback.onFailure();
					break;
				case 26:
					testLog.onPrint("\u62cd\u7167/\u5f55\u50cf \u6210\u529f");
					if (cameraListener != null) {
						cameraListener.onSuccess();
					}
					break;
				case 27:
					testLog.onPrint("\u62cd\u7167/\u5f55\u50cf \u5931\u8d25");
					if (cameraListener != null) {
						cameraListener.onFailure();
					}
					break;
				case 28:
					writeParamCallback.onSuccess();
					break;
				case 29:
					writeParamCallback.onFailure();
					break;
				case 30:
					if (writeBCCommonParamCallback != null) {
						writeBCCommonParamCallback.onFailure();
					}
					break;
				case 31:
					if (readBCCommonParamCallback != null) {
						readBCCommonParamCallback.onFailure();
					}
					break;

				case 32:
					if (cameraListener != null) {
						cameraListener.onFailure();
					}
					break;
				case 33:// firmware version read
					if (firmwareVersionReadListener != null) {
						// msg.obj must be a Float; it is unboxed to float for the listener.
						firmwareVersionReadListener.onRead((Float) msg.obj);
					}
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	}

	public interface ConnectionListener {
		void onConnect();

		void onDisconnect();
	}


	public interface OnFirmwareVersionReadListener {
		void onRead(float copterVersion);
	}

	public enum ParamErrorType{
		compassError, accelerometerError;
	}

	public enum CalcAccStep {
		reserve, front, left, right, down, up, back, success, failure, timeout
	}

	public enum CameraStatus {
		/**
		 * Each constant's value is the status code the camera reports.
		 */
		off(0x00), standby(0x10), recording(0x11), busy(0x12), wifi(0x20), usb(0x30);
		public int value;

		CameraStatus(int value) {
			this.value = value;
		}

		/**
		 * Unknown codes map to standby, so they can trigger initBallcamParams and fail a pending
		 * camera command just like a real standby.
		 */
		public static CameraStatus getInstance(int value) {
			CameraStatus cameraStatus;
			switch (value) {
				case 0x00:
					cameraStatus = off;
					break;
				case 0x10:
					cameraStatus = standby;
					break;
				case 0x11:
					cameraStatus = recording;
					break;
				case 0x12:
					cameraStatus = busy;
					break;
				case 0x20:
					cameraStatus = wifi;
					break;
				case 0x30:
					cameraStatus = usb;
					break;
				default:
					cameraStatus = standby;
					break;
			}
			return cameraStatus;
		}
	}

	public interface OnReadParamsListener {
		void onStart();

		void onProgress(int currentCount, int totalCount);

		void onSuccess();

		void onFailure(ReadParamError readParamError);
	}

	/**
	 * Order matters: the read-params failure message selects these constants by ordinal.
	 */
	public enum ReadParamError {
		GHOST1_0, TIMEOUT, DISCONNECTED
	}

}
