package com.app.ehang.copter.activitys.ghost.base;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.os.BatteryManager;

import com.app.ehang.copter.R;
import com.app.ehang.copter.action.BluetoothAction;
import com.app.ehang.copter.activitys.NewHome.home.HomeActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.GuideCacheBean;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.CopterDataUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.VoiceUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.DataReceiveEvent;
import com.elralio.gcs_amap.comms.FlightMode;

import de.greenrobot.event.EventBus;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base activity holding the guide and connection state. The guide state lives in static fields, so
 * every subclass instance shares it and it survives when the activity is recreated.
 */
public class GhostBaseActivity extends BaseActivity
		implements BluetoothAction, DataReceiveEvent, SensorEventListener,
		GpsStatus.Listener, LocationListener, CopterClient.OnRequestErrorListener {

	/**
	 * Starts at -1, which matches neither the 0 nor the 1 branch in resumeGuide or teachTip7, so
	 * those version-specific steps are skipped until it is set.
	 */
	public static int CURRENT_VERSION = -1;
	public static boolean youcansetexceptmap = false;

	protected static float mRoll, mPitch;
	protected static int currentStep;
	protected static FlightMode currentMode = null;

	public static double bp = 0.00;
	
	public static boolean isShowGuide = true;
	public static GuideCacheBean guideCacheBean = null;
	/**
	 * These counters gate the creation of the step 11 and step 14 polling threads. A new thread
	 * starts only while the counter is below 1.
	 */
	public static int avatarTip11NewThreadCounter = 0;
	public static int avatarTip14NewThreadCounter = 0;

	protected static long heartbeatTime = 0;
	protected static boolean hasHeartbeat = false;
	public static boolean isUpdateCopterData = true;
	protected static boolean isShowBadSearched = false;
	protected static boolean isShowSearched = false;
	protected static boolean showSearching = false;
	public static boolean isGuideShowHDOP = false;
	public static boolean isStartCount = true, isStartCount11 = true;
	/**
	 * 0 means no timed peace step is active. peace11, peace12 and peace13 set it to 1, 2 and 3.
	 * closeGuideThread resets it to 0.
	 */
	public static int guide_control = 0;
	public static boolean isStartCount14 = true, isStartCount12 = true, isStartCount13 = true;
	public Thread tempThread = null;

	private boolean isEverDisconnect = false;

	Timer guideOnConnectTimer = null;

	public enum OperateType {
		unlock, takeoff, newTakeoff, unLockandTakeoff, other
	}

	/**
	 * Resumes the guide only if it is still shown and the copter is armed. Version 0 jumps
	 * straight to teach tip 22. Version 1 checks altitude on a background thread, so the sleeps do
	 * not block the UI.
	 */
	private void resumeGuide() {
		if (isShowGuide) {
			if (CopterClient.isArmed()) {
				if (CURRENT_VERSION == 0) {
					callBackTeachTip22();
				} else if (CURRENT_VERSION == 1) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(1500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// At 30 or above, the copter loiters and tip 11 follows 1 s later.
							// Below 30, teaching stops, the copter loiters, and tip 10 replays 1.5
							// s later.
							if (CopterClient.alt >= 30) {
								setLoiter();
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								callBackAvatarTip11();
							} else {
								closeGuideThread();
								MessageEvent event = new MessageEvent();
								event.setEventType(EventType.SEND_MESSAGE_TO_UI);
								event.setArgs(getMessage("stopTeaching", "", true));
								EventBus.getDefault().post(event);
								setLoiter();
								// Kept in a field so that closeGuideThread can cancel the delayed
								// tip 10 replay.
								guideOnConnectTimer = new Timer();
								guideOnConnectTimer.schedule(new TimerTask() {
									@Override
									public void run() {
										MessageEvent event = new MessageEvent();
										event.setEventType(EventType.SEND_MESSAGE_TO_UI);
										event.setArgs(getMessage("avatarTip10", "", true));
										EventBus.getDefault().post(event);
										avatarTip10();
									}
								}, 1500);
							}
						}
					}).start();
				}
			}
		}
	}

	protected void noFlyConfirm() {
		initTakeoffFlag();
		setChangeMode();
		hideStartBtn();
	}

	private void setChangeMode() {
		MessageEvent setChangeModeEvent = new MessageEvent();
		setChangeModeEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
		setChangeModeEvent.setArgs(getMessage("setChangeMode", "1", true));
		EventBus.getDefault().post(setChangeModeEvent);
	}

	private void hideStartBtn(){
		MessageEvent setChangeModeEvent = new MessageEvent();
		setChangeModeEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
		setChangeModeEvent.setArgs(getMessage("hideStartBtn", "", true));
		EventBus.getDefault().post(setChangeModeEvent);
	}

	Intent batteryStatus = null;
	BroadcastReceiver batteryReceiver = null;

	private void registerBatteryReceive() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Set to -1 when the intent carries no level extra.
				HomeActivity.BATTERY_LEVEL = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				// Only CHARGING counts as charging. FULL, DISCHARGING and unknown statuses all
				// clear the flag.
				switch (status) {
					case BatteryManager.BATTERY_STATUS_CHARGING:
						HomeActivity.IS_BATTERY_CHARGING = true;
						break;
					case BatteryManager.BATTERY_STATUS_DISCHARGING:
					case BatteryManager.BATTERY_STATUS_FULL:
					default:
						HomeActivity.IS_BATTERY_CHARGING = false;
						break;
				}
			}
		};
		// ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the current battery intent
		// straight away.
		batteryStatus = registerReceiver(batteryReceiver, ifilter);
	}

	private void unRegisterBatteryReceive() {
		if (batteryReceiver != null) {
			unregisterReceiver(batteryReceiver);
		}
	}


	protected void hideTakeoffBox() {
		EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hideTakeoffBox", "", true)));
	}

	/**
	 * When the copter is disarmed, the takeoff box is hidden. When it is armed and this is the VR
	 * version, the user gets a vibration and a spoken warning instead.
	 */
	protected void CopterDisconnect() {
		isEverDisconnect = true;
		if (!CopterClient.isArmed()) {
			hideTakeoffBox();
		} else {
			if (isVRModeVersion()) {
				VRmodeShake();
				VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.copter_connect_failed_text));
			}
		}
		stopFlyToTask();
		hasHeartbeat = false;
		cleanFirmwareVersion();
		// The waypoint version keeps its satellite search flags across a disconnect.
		if (!isWayPointVersion()) {
			initTakeoffFlag();
		}
		// The argument is "0" while Bluetooth is connected and "1" otherwise.
		if (BaseActivity.isConnectBluetooth()) {
			EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("unconnected", "0", true)));
		} else {
			EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("unconnected", "1", true)));
		}
		closeGuideThread();
		//震动
		if (isAvatarVersion()) {
			if (CopterClient.isArmed()) {
				VRmodeShake();
				MessageEvent event = new MessageEvent();
				event.setEventType(EventType.SEND_MESSAGE_TO_UI);
				event.setArgs(getMessage("stopTeaching", "", true));
				EventBus.getDefault().post(event);
			}
		}
		smartStop(true, "CopterDisconnect");

		if (isEShootVersion()) {
			showCancelHover("0");
			showEshootChoose(false);
		}
		EventBus.getDefault().post(new MessageEvent(EventType.COPTER_DISCONNECT));
		hideCameraSetting();
		closeFollowMe();
		elralioNoflyBan("0", null, OperateType.other);
		disableCamStatus();
		// 清空多航点
		EventBus.getDefault().post(new MessageEvent(EventType.CLEAN_MULTI_PLAN_TO_GO));
	}

	protected void VRmodeShake() {
		logger.writeLog("VR模式震动");
		EventBus.getDefault().post(new MessageEvent(EventType.VR_MODE_VIBRATE));
	}

	/**
	 * Resets the search flags only while disarmed, so the search state shown during a flight is
	 * kept.
	 */
	protected void initTakeoffFlag() {
		if (!CopterClient.isArmed()) {
			isShowSearched = false;
			showSearching = false;
			isShowBadSearched = false;
		}
	}

	protected void refresh() {
		heartbeatTime = 0;
		youcansetexceptmap = false;
		initTakeoffFlag();

		currentMode = null;
		EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("myRefresh", "", true)));
	}


	protected void teachTip1() {
		logger.writeLog("teachTip1");
		// At 69.00 or above, teachTip1_text is spoken. Below that, teachTip1_1_text is spoken, and
		// that includes the default 0.00.
		if (bp >= 69.00d) {
			VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.teachTip1_text));
		} else {
			VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.teachTip1_1_text));
		}
	}

	protected void teachTip2() {
		logger.writeLog("teachTip2");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.teachTip2_text));
	}

	protected void teachTip3() {
		logger.writeLog("teachTip3");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.teachTip3_text));
	}

	protected void teachTip4() {
		logger.writeLog("teachTip4");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.teachTip4_text));
	}

	protected void teachTip5() {
		logger.writeLog("teachTip5");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.teachTip5_text));
	}

	protected void teachTip6() {
		logger.writeLog("teachTip6");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.teachTip6_text));
	}

	/**
	 * If takeoff is already possible, the "searched" prompt shows at once and, on version 1, the
	 * peace tip follows 1.5 s later. Otherwise the code polls every 500 ms until takeoff is
	 * possible or isGuideShowHDOP is cleared.
	 */
	protected void teachTip7() {
		logger.writeLog("teachTip7 这个是提示搜星的方法,阿凡达和标准版都可用");
		isGuideShowHDOP = true;
		if (isCanTakeoff()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						showSearched();
						Thread.sleep(1500);
						if (CURRENT_VERSION == 1) {
							avatarPeaceTip();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();
		} else {
			showSearching();
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (isGuideShowHDOP) {
						try {
							if (isCanTakeoff()) {
								// The flag is cleared before the prompt, so the loop exits after
								// this pass and the prompt fires only once.
								isGuideShowHDOP = false;
								showSearched();
								Thread.sleep(1500);
								if (CURRENT_VERSION == 1) {
									avatarPeaceTip();
								}
							}
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Polls every 500 ms while isStartCount is true and posts the level state on every tick. The
	 * phone counts as level only when both |roll| and |pitch| are under 15. For example, roll
	 * -14.9 with pitch 3 gives "1", and roll 15 gives "0".
	 */
	protected void avatarPeaceTip() {
		MessageEvent avatarPeaceTipEvent = new MessageEvent();
		avatarPeaceTipEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
		avatarPeaceTipEvent.setArgs(getMessage("avatarPeaceTip", "", true));
		EventBus.getDefault().post(avatarPeaceTipEvent);
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.current_mode_is_avater_mode));
		isStartCount = true;
		showTakeoffBtn();
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (isStartCount) {
					try {
						float tempmRoll = Math.abs(mRoll);
						float tempmPitch = Math.abs(mPitch);
						if (tempmRoll < 15 && tempmPitch < 15) {
							MessageEvent event = new MessageEvent();
							event.setEventType(EventType.SEND_MESSAGE_TO_UI);
							event.setArgs(getMessage("avatarPeaceTip", "1", true));
							EventBus.getDefault().post(event);
						} else {
							MessageEvent event = new MessageEvent();
							event.setEventType(EventType.SEND_MESSAGE_TO_UI);
							event.setArgs(getMessage("avatarPeaceTip", "0", true));
							EventBus.getDefault().post(event);
						}
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	protected void callBackAvatarTip8() {
		MessageEvent event = new MessageEvent();
		event.setEventType(EventType.SEND_MESSAGE_TO_UI);
		event.setArgs(getMessage("avatarTip8", "", true));
		EventBus.getDefault().post(event);
	}


	protected void avatarTip4() {
		logger.writeLog("avatarTip4");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.keep_camera_pointing_forward));
	}

	protected void avatarTip5() {
		logger.writeLog("avatarTip5");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.ajust_control_slider));
	}

	protected void avatarTip6() {
		logger.writeLog("avatarTip6");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.double_click_to_ajust_the_camera_angle_automatically));
	}

	protected void avatarTip7() {
		logger.writeLog("avatarTip7");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.please_click_the_unlock_btn));
	}

	protected void avatarTip8() {
		logger.writeLog("avatarTip8");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.avatarTip8_text));
	}

	protected void avatarTip9() {
		logger.writeLog("avatarTip9");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.current_mode_is_avater_mode));
	}

	protected void avatarTip10() {
		logger.writeLog("avatarTip10");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.increase_the_alititude));
		currentStep = 10;
	}

	/**
	 * Clearing the flags makes each polling loop exit at its next check, up to 500 ms later. The
	 * threads are not interrupted. isStartCount is left unchanged.
	 */
	protected void closeGuideThread() {
		if (peace11Timer != null) {
			peace11Timer.cancel();
			peace11Timer = null;
		}
		if (peace12Timer != null) {
			peace12Timer.cancel();
			peace12Timer = null;
		}
		if (peace13Timer != null) {
			peace13Timer.cancel();
			peace13Timer = null;
		}
		if (allBackTeachTip10Timer != null) {
			allBackTeachTip10Timer.cancel();
			allBackTeachTip10Timer = null;
		}
		if (guideOnConnectTimer != null) {
			guideOnConnectTimer.cancel();
			guideOnConnectTimer = null;
		}
		guide_control = 0;
		isStartCount11 = false;
		isStartCount12 = false;
		isStartCount13 = false;
		isStartCount14 = false;
		tempThread = null;
	}


	/**
	 * If the copter is in RTL it switches to loiter first. guide_control stays at 1 for 10 s, then
	 * resets to 0 and the guide moves on to tip 12.
	 */
	protected void peace11() {
		logger.writeLog("peace11");
		isStartCount11 = false;
		if (CopterClient.mode == FlightMode.RTL) {
			Loiter();
		}
		guide_control = 1;
		peace11Timer = new Timer();
		peace11Timer.schedule(new TimerTask() {
			@Override
			public void run() {
				guide_control = 0;
				callBackAvatarTip12();
			}
		}, 10000);
	}


	protected void peace12() {
		logger.writeLog("peace12");
		isStartCount12 = false;
		if (CopterClient.mode == FlightMode.RTL) {
			Loiter();
		}
		guide_control = 2;
		peace12Timer = new Timer();
		peace12Timer.schedule(new TimerTask() {
			@Override
			public void run() {
				guide_control = 0;
				callBackAvatarTip13();
			}
		}, 10000);
	}

	/**
	 * Unlike peace11 and peace12, the timer here leaves guide_control at 3.
	 */
	protected void peace13() {
		logger.writeLog("peace13");
		isStartCount13 = false;
		if (CopterClient.mode == FlightMode.RTL) {
			Loiter();
		}
		guide_control = 3;
		peace13Timer = new Timer();
		peace13Timer.schedule(new TimerTask() {
			@Override
			public void run() {
				callBackAvatarFreeTip();
			}
		}, 10000);
	}

	//阿凡达第十四步平放手机
	protected void callBackAvatarFreeTip() {
		logger.writeLog("callBackAvatarFreeTip");
		MessageEvent avatarFreeTipEvent = new MessageEvent();
		avatarFreeTipEvent.setEventType(EventType.SEND_MESSAGE_TO_UI);
		avatarFreeTipEvent.setArgs(getMessage("avatarFreeTip", "", true));
		EventBus.getDefault().post(avatarFreeTipEvent);
		isStartCount11 = false;
		isStartCount12 = false;
		isStartCount13 = false;
		isStartCount14 = false;
		tempThread = null;
		// All step flags are cleared before step 14's flag is set, so only the step 14 loop keeps
		// running.
		isStartCount14 = true;
		if (avatarTip14NewThreadCounter < 1) {
			tempThread = new Thread(new Runnable() {
				@Override
				public void run() {
					avatarTip14NewThreadCounter++;
					boolean isFirstTime = true;
					boolean isPeaceLastTime = false;

					while (isStartCount14) {
						try {
							float tempmRoll = Math.abs(mRoll);
							float tempmPitch = Math.abs(mPitch);
							if (tempmRoll < 15 && tempmPitch < 15) {
								// This is the same as isFirstTime || !isPeaceLastTime. A post goes
								// out on the first pass and then only when the level state flips.
								// For example, level, level, tilted posts "1" and then "0".
								if (isFirstTime || (!isFirstTime && !isPeaceLastTime)) {
									MessageEvent event = new MessageEvent();
									event.setEventType(EventType.SEND_MESSAGE_TO_UI);
									event.setArgs(getMessage("avatarFreeTip", "1", true));
									EventBus.getDefault().post(event);
									isPeaceLastTime = true;
								}
							} else {
								if (isFirstTime || (!isFirstTime && isPeaceLastTime)) {
									MessageEvent event = new MessageEvent();
									event.setEventType(EventType.SEND_MESSAGE_TO_UI);
									event.setArgs(getMessage("avatarFreeTip", "0", true));
									EventBus.getDefault().post(event);
									isPeaceLastTime = false;
								}
							}
							Thread.sleep(500);
							isFirstTime = false;
						} catch (InterruptedException e) {
							avatarTip14NewThreadCounter--;
							e.printStackTrace();
						}
					}
					avatarTip14NewThreadCounter--;
				}
			});

			tempThread.start();
		}
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.avatar_guide_done));
	}

	/**
	 * Ends the guide. isUpdateCopterData is cleared before updateCopterData runs on its own
	 * thread. The avatar count is then increased by one and saved, and a failed save is only
	 * printed.
	 */
	protected void freeAvatar() {
		logger.writeLog("freeAvatar");
		isStartCount14 = false;
		isShowGuide = false;
		MessageEvent event = new MessageEvent();
		event.setEventType(EventType.SEND_MESSAGE_TO_UI);
		event.setArgs(getMessage("stopTeaching", "", true));
		EventBus.getDefault().post(event);
		isUpdateCopterData = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				updateCopterData();
			}
		}).start();
		if (guideCacheBean != null) {
			guideCacheBean.setAvatarTime(guideCacheBean.getAvatarTime() + 1);
			try {
				CopterDataUtil.getInstance().putGuideCache(guideCacheBean);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void avatarTip11() {
		logger.writeLog("avatarTip11");
		VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.tilt_the_mobile_device_forward));
		currentStep = 11;
		isStartCount11 = false;
		isStartCount12 = false;
		isStartCount13 = false;
		isStartCount14 = false;
		tempThread = null;
		isStartCount11 = true;
		// The counter gate stops a second step 11 loop from starting while one is already running.
		if (avatarTip11NewThreadCounter < 1) {
			tempThread = new Thread(new Runnable() {
				@Override
				public void run() {
					avatarTip11NewThreadCounter++;
					boolean isFirstTime = true;
					boolean isPeaceLastTime = false;

					while (isStartCount11) {
						try {
							float tempmRoll = Math.abs(mRoll);
							float tempmPitch = Math.abs(mPitch);
							if (tempmRoll < 15 && tempmPitch < 15) {
								if (isFirstTime || (!isFirstTime && !isPeaceLastTime)) {
									MessageEvent event = new MessageEvent();
									event.setEventType(EventType.SEND_MESSAGE_TO_UI);
									event.setArgs(getMessage("avatarTip11", "1", true));
									EventBus.getDefault().post(event);
									isPeaceLastTime = true;
								}
							} else {
								if (isFirstTime || (!isFirstTime && isPeaceLastTime)) {
									MessageEvent event = new MessageEvent();
									event.setEventType(EventType.SEND_MESSAGE_TO_UI);
									event.setArgs(getMessage("avatarTip11", "0", true));
									EventBus.getDefault().post(event);
									isPeaceLastTime = false;
								}
							}
							Thread.sleep(500);
							isFirstTime = false;
						} catch (InterruptedException e) {
							e.printStackTrace();
							avatarTip11NewThreadCounter--;
							logger.writeLog("run: avatarTip11 thread InterruptedException!!!! e.getCause() = " + e.getCause() + " avatarTip11NewThreadCounter = " + --avatarTip11NewThreadCounter);
						}
					}
					logger.writeLog("run: avatarTip11 destroy thread!!!! avatarTip11NewThreadCounter = " + --avatarTip11NewThreadCounter);
				}
			});

			tempThread.start();
		}
	}

	boolean isCallbackTips8 = false;

	/**
	 * Only the first call sets the flag. Later calls change nothing.
	 */
	protected void callBackTeachTip8() {
		logger.writeLog("callBackTeachTip8");
		if (!isCallbackTips8) {
			isCallbackTips8 = true;
		}
	}

	Timer peace11Timer = null;
	Timer peace12Timer = null;
	Timer peace13Timer = null;
	Timer allBackTeachTip10Timer = null;
}
