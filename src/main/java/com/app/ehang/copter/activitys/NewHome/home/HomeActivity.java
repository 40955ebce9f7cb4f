/*
 * Hosts the home screen: a drawer with a function list on the left and a tab bar that swaps the
 * fly, album and mine fragments into one container. onCreate builds the views, selects the fly
 * tab, copies a bundled guide video to disk, registers battery and firmware-download receivers and
 * may show notice dialogs. initCopterClient hooks the parameter-read and accelerometer-calibration
 * callbacks, which drive a progress dialog and version checks. Event-bus messages, drawer list
 * taps and the drawer state controller's callbacks update dialogs and the list, while static
 * fields share tab state, battery readings and read results with other screens. Download progress
 * arrives by broadcast and leads to upgrade or retry prompts.
 */
package com.app.ehang.copter.activitys.NewHome.home;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.GimbalNoticeActivity;
import com.app.ehang.copter.activitys.LoginActivity2;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.AccelerometerCalibrationActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.CameraSettingActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.CompassCalibrationActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.GimbalCalibrationActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.NewAdvancedSettingActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.UpdateFirmwareGuideActivity;
import com.app.ehang.copter.activitys.NewHome.service.DownloadService;
import com.app.ehang.copter.activitys.NewHome.update.FirmwareActivity;
import com.app.ehang.copter.activitys.NewHome.update.SDCardUpgradeGuiderActivity;
import com.app.ehang.copter.activitys.NewHome.update.camera.connectivity.CameraUpgradeActivity;
import com.app.ehang.copter.activitys.NewHome.update.service.BaseProgressPacket;
import com.app.ehang.copter.activitys.NewHome.update.service.FirmwareDownloadService;
import com.app.ehang.copter.activitys.VersionUpdateActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.activitys.fragments.CopterSettingFragment;
import com.app.ehang.copter.activitys.ghost.StandardActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.adapter.FunctionAdapter;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.CopterData;
import com.app.ehang.copter.bean.CopterHistoryBean;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.Parameter;
import com.app.ehang.copter.dialog.FirmwareRemindDialog;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.dialog.ReadParamsDialog;
import com.app.ehang.copter.dialog.UserAgreementDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.AvatarThread;
import com.app.ehang.copter.utils.CommonUtils;
import com.app.ehang.copter.utils.CopterDataUtil;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.DateUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.SimpleStateControllerCallBackImp;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.CopterParams;
import com.elralio.gcs_amap.comms.FlightMode;
import com.elralio.gcs_amap.comms.OnSdkCallback;
import com.elralio.gcs_amap.comms.ballcam.BallCamParam;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class HomeActivity extends BaseActivity {
	private DrawerLayout dlLayour;
	private TextView tvdlDroneState;
	private ImageView ivdlDroneConnected;
	private ImageView ivdlTitleLogo;
	private LinearLayout rgModule;
	private LinearLayout llTab;
	private RadioGroup rgPart;
	private ListView lvFunctions;
	View vShade;
	private FlyFragment flyFragment = null;
	private ConnectGuiderFragment connectGuiderFragment = null;
	private MineFragment mineFragment = null;
	private AlbumFragment albumFragment;
	/**
	 * Static, so it outlives one instance. changePageTo compares against it to skip re-entering
	 * the current tab, and onResume uses it to re-check the matching radio button.
	 */
	private static MoudleState moudleState = MoudleState.reserve;
	/**
	 * Static lock taken by changePageTo, so two tab switches never interleave their state check
	 * and fragment replace.
	 */
	static Object object = new Object();
	/**
	 * Set false in onResume and true in onPause. checkStatus shows the download-success prompt
	 * only while this is false.
	 */
	public static boolean isPause = false;
	/**
	 * Read by changePageTo: when true the fly tab shows FlyFragment, otherwise it shows
	 * ConnectGuiderFragment. It is not changed anywhere in this class.
	 */
	public static boolean isFirstTime = true;
	public static int activeGuiderShowTimes = 0;
	/**
	 * Filled from GhostBaseActivity.readPidMap when a READ_PID_DONE event arrives.
	 */
	public static String myPid = null;
	/**
	 * Stays -1 until a GET_COPTER_DATA event carries a non-null history bean.
	 */
	public static int flyTimes = -1;
	/**
	 * Becomes true once the mine red point is hidden while it was visible. After that,
	 * showUpdateRedPoint no longer shows it.
	 */
	public static boolean isShowedMineUpgradeRedSign = false;
	public static boolean isShowedAppUpgradeRedSign = false;
	public static boolean isShowedOTAUpgradeBlueTab = false;
	public static boolean isFranceLangue = false;

	/**
	 * Reset to null at the start of every parameter read and set to GHOST1_0 when a read fails
	 * with that error. The isGhost1() method tests this value before the drone and gimbal upgrade
	 * actions.
	 */
	public static CopterClient.ReadParamError isGhost1 = null;
	private ImageView ivNewVersion;
	boolean hadVisibleRedPoint = false;
	BroadcastReceiver batteryReceiver = null;
	private final String TAG = "HomeActivity";
	private DrawLayoutStateController drawLayoutStateController;
	private FunctionAdapter adapter;
	private DownloadDetailsBroadcastReceiver mBroDownDetailsReceiver;
	/**
	 * Set in onServiceConnected and cleared on disconnect or unbind. The retry buttons in
	 * checkStatus bind the service when this is null and enqueue the download directly otherwise.
	 */
	private FirmwareDownloadService.FirmwareDownloadBinder firmwareDownloadServiceBinder;
	private ServiceConnection conn = null;
	/**
	 * Set as soon as bindService is called. unbindDownloadService checks it, so an unbind without
	 * an earlier bind is skipped.
	 */
	boolean isBindFirmwareDownloadService = false;

	/**
	 * Created in initView. Message 2 replaces the content with PairSuccessFragment;
	 * onActivityResult sends it for result codes 3 and 4.
	 */
	Handler handler;

	/**
	 * reserve means no tab is active yet, so the next changePageTo always replaces the fragment.
	 */
	public enum MoudleState {
		reserve, inFlyFragment, inAlbumFragment, inMineFragment
	};

	public HomeActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate and again in onResume, so the static version is 2 while this
		// screen is in front.
		GhostBaseActivity.CURRENT_VERSION = 2;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_home);
		// Must run before changePageTo and before onResume, because both use rgModule, rgPart and
		// drawLayoutStateController, which initView creates.
		initView();
		CopterDataUtil.getInstance().updateCopterData();

		// The static tab state may have been left by an earlier instance, so it is cleared first.
		moudleState = MoudleState.reserve;
		// moudleState was just reset to reserve, so this call always commits a fragment replace
		// even when the previous instance left the state at inFlyFragment.
		changePageTo(MoudleState.inFlyFragment);
		/**
		 * 语音播报
		 */
		try {
			// If init throws, clean() is called so the voice singleton is not left
			// half-initialised.
			VoiceUtil.getInstance().init(this);
		} catch (Exception e) {
			VoiceUtil.getInstance().clean();
			LogUtils.d(e.getMessage());
		}

		/**
		 * 拷贝视频操作指引到设备目录下
		 */
		outputVideo();

		/**
		 * 注册 电池电量的广播
		 */
		registerBatteryReceive();

		/**
		 * 获取下载固件详细的广播
		 */
		RegisteDownloadingDetailsReceiver();

		// The flag is only ever set to true here, so a locale change back away from FR does not
		// clear it while the process lives.
		if (getResources().getConfiguration().locale.getCountry().equals("FR")) {
			isFranceLangue = true;
		}

		// 判断是否需要显示
		boolean isShowGimbalNotice = PreferenceUtil.getBoolean("is_first_show_gimbal_notice", true);
		// The preference defaults to true, so the notice activity opens on the first launch and
		// again on every launch until that key is stored as false.
		if(isShowGimbalNotice) {
			startActivity(new Intent(getApplicationContext(), GimbalNoticeActivity.class));
		}

		// Only the register notice is gated on Chinese voice here; showRegisterNotice checks the
		// network/voice condition again itself.
		if (VoiceUtil.getInstance().isChinese()) {
			showRegisterNotice();
		}
		showCopterFirmwareRemind();
	}
	/**
	 * Shows the agreement dialog only for a Chinese network or Chinese voice, and only while today
	 * is still before USER_AGREEMENT_DATE. A ParseException is logged and no dialog appears.
	 */
	private void showUserAgreement() {
		if (CommonUtils.isCurrentNetworkChinese() || VoiceUtil.getInstance().isChinese()) {
			try {
				Date pastDate = DateUtil.parseDate(USER_AGREEMENT_DATE, "yyyy-MM-dd");
				Date today = DateUtil.getCurDate();
				if (pastDate.getTime() > today.getTime()) {
					UserAgreementDialog userAgreementDialog = new UserAgreementDialog(this);
					userAgreementDialog.setUserAgreement(ResourceManager.getString(R.string.g20_agreement));
					userAgreementDialog.setCanceledOnTouchOutside(false);
					userAgreementDialog.show();
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Parsed with the pattern "yyyy-MM-dd" in showUserAgreement; a different format would throw
	 * ParseException and the dialog would never show.
	 */
	public static final String USER_AGREEMENT_DATE = "2016-09-07";
	/**
	 * 使用中文语音播报和使用中国网络时提示用户进行实名制注册
	 */
	private void showRegisterNotice() {
		// The counter starts at 3 and drops by one on each call while it is positive, even if the
		// language check fails. Example: the first launch reads 3 and stores 2; the third stores
		// 0, and from then on the block is skipped.
		int registerNoticeNum = PreferenceUtil.getInt("registerNoticeNum",3);
		if(registerNoticeNum>0){
			if(CommonUtils.isCurrentNetworkChinese() || VoiceUtil.getInstance().isChinese()) {
				UserAgreementDialog userAgreementDialog = new UserAgreementDialog(this);
				userAgreementDialog.setUserAgreement(ResourceManager.getString(R.string.register_notice));
				userAgreementDialog.setCanceledOnTouchOutside(false);
				userAgreementDialog.show();
			}
			registerNoticeNum--;
			PreferenceUtil.putInt("registerNoticeNum",registerNoticeNum);
		}
	}

	/**
	 * Shows the firmware reminder only when a remind date is stored, copter and gimbal updates are
	 * not both flagged, and the stored date lies after today. Example: if both flags are true,
	 * nothing is shown whatever the date; a blank date also shows nothing.
	 */
	private void showCopterFirmwareRemind() {
		try {
			String remindTimeStr = PreferenceUtil.getString("copter_firmware_remind_time");
			boolean isCopterFirmwareUpdate = PreferenceUtil.getBoolean("is_copter_firmware_update",false);
			boolean isGimbalFirmwareUpdate = PreferenceUtil.getBoolean("is_gimbal_firmware_update",false);
			if(!StringUtil.isBlank(remindTimeStr) && !(isCopterFirmwareUpdate && isGimbalFirmwareUpdate)){
				Date pastDate = DateUtil.parseDate(remindTimeStr, "yyyy-MM-dd");
				Date today = DateUtil.getCurDate();
				if(pastDate.getTime()>today.getTime()){
					FirmwareRemindDialog firmwareRemindDialog = new FirmwareRemindDialog(this);
					firmwareRemindDialog.setCanceledOnTouchOutside(false);
					firmwareRemindDialog.show();
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 拷贝 视频操作指引到 设备目录下
	 */
	public void outputVideo() {
		// The directory is created first so the FileOutputStream in saveToFile can open its
		// target.
		File destDir = new File(StaticValues.sElralioTempDirPath);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		File f = new File(StaticValues.sElralioTempDirPath, "turnon_your_drone.mp4");
		// The raw video is copied only when the file is absent, so later launches reuse the
		// earlier copy. An IOException is only logged.
		if (!f.exists()) {
			try {
				saveToFile(StaticValues.sElralioTempDirPath + "turnon_your_drone.mp4", getResources().openRawResource(R.raw.turnon_your_drone));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	ReadParamsDialog readParamsDialog = null;
	/**
	 * Returns false when no read dialog has been created yet.
	 */
	public boolean isShowReadParamsDialog() {
		return readParamsDialog == null ? false : readParamsDialog.isShowing();
	}

	@Override
	protected void initCopterClient() {
		super.initCopterClient();
		copterClient.setOnReadParamsListener(new CopterClient.OnReadParamsListener() {
			// Format string with one placeholder, filled with the percentage text in onProgress.
			String message = ResourceManager.getString(R.string.accquiring_drone_data_text);

			@Override
			public void onStart() {
				// A dialog that is already showing is reused, so restarting a read does not stack
				// a second dialog.
				if (readParamsDialog == null || !readParamsDialog.isShowing()) {
					readParamsDialog = new ReadParamsDialog(HomeActivity.this);
					readParamsDialog.show();
				}
				// Cleared at each new read so a GHOST1_0 result from an earlier read does not
				// block the upgrade actions.
				isGhost1 = null;
			}

			@Override
			public void onSuccess() {
				if (readParamsDialog != null && readParamsDialog.isShowing()) {
					readParamsDialog.dismiss();
				}
				// Posted before the version checks so subscribers learn the read is done even if
				// no firmware version is cached.
				EventBus.getDefault().post(new MessageEvent(EventType.READ_PARAM_DONE, null));

				Float firmwareVersionValue = (Float) copterClient.getCachedCopterParam(CopterParams.FIRMWARE_VERSION);
				Float blVersionValue = (Float) copterClient.getCachedCopterParam(CopterParams.BL_NUM);
				if (firmwareVersionValue != null) {
					// The server version check runs only while the copter is disarmed. A missing
					// BL value is passed as 0.
					if(!CopterClient.isArmed()){
						VersionUpdateActivity.checkSdkVersion(HomeActivity.this, firmwareVersionValue.floatValue(), blVersionValue == null ? 0 : blVersionValue.floatValue(),new HttpCallback() {
							@Override
							public void onSuccess(String result) {
								Log.d(TAG,"VersionUpdateActivity.checkSdkVersion onSuccess: result = " + result);
							}
							@Override
							public void onFailure(HttpException error, String msg) {

							}
						},true);
					}

					// Both bounds are exclusive. Example: 5000 sets the upgrade flag; 1000 and
					// 12544 do not.
					if (firmwareVersionValue > 1000 && firmwareVersionValue < 12544) {
						VersionUpdateActivity.setDroneFirmwareNeedToUpgrade(true);
					}
				}
				// Runs after every successful read, so the stored gimbal pitch speed is sent again
				// each time parameters are reloaded.
				setBallCamGimbalSpeed();
			}

			@Override
			public void onProgress(int index, int total) {
				// Example: index 45 of total 180 gives 25.0, so the bar is set to 25 and the title
				// shows "25%" in the format string.
				double p = (double) index / total * 100;
				LogUtils.d("p=" + p);
				if (readParamsDialog != null && readParamsDialog.isShowing()) {
					readParamsDialog.setProgress((int) p);
					readParamsDialog.setTitle(String.format(message, ((int) p) + "%"));
				}

			}

			@Override
			public void onFailure(CopterClient.ReadParamError readParamError) {
				// GHOST1_0 closes the read dialog, records the error and shows the download
				// prompt. Any other error leaves the dialog open in its error state.
				if (readParamError == CopterClient.ReadParamError.GHOST1_0) {
					readParamsDialog.dismiss();
					isGhost1 = CopterClient.ReadParamError.GHOST1_0;
					showGhost1Message();
				} else {
					if (readParamsDialog != null && readParamsDialog.isShowing()) {
						readParamsDialog.setError();
					}
				}
			}
		});

		copterClient.setOnAccCalibrationListener(new CopterClient.OnAccCalibrationListener() {
			@Override
			public void onCalibration() {
				// Posted to the UI thread because showAccDialog creates and shows a dialog.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showAccDialog();
					}
				});

			}
		});
	}

	/**
	 * Sends the locally stored pitch speed flag to the copter and saves it back only when the
	 * copter reports success; on failure nothing changes.
	 */
	private void setBallCamGimbalSpeed() {
		final boolean speed = copterUtil.getGimbalPitchSpeed();
		copterClient.setGimbalPitchSpeed(speed, new OnSdkCallback() {

			@Override
			public void onSuccess() {
				copterUtil.saveGimbalPitchSpeed(speed);
			}

			@Override
			public void onFailure() {

			}
		});
	}

	GlobalDialog dialog = null;

	/**
	 * The dialog is built once and then reused. Confirm opens the download URL in a browser,
	 * cancel dismisses it, and a COPTER_DISCONNECT event also dismisses it.
	 */
	private void showGhost1Message() {
		if (dialog == null) {
			dialog = new GlobalDialog(HomeActivity.this);
			dialog.setTitle(R.string.dialog_Prompt);
			dialog.setMessage(R.string.cannot_enter_fly_page_because_of_your_ghost_1);
			dialog.setConfirmBtnText(ResourceManager.getString(R.string.download));
			dialog.setCancelable(false);
			dialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
				@Override
				public void OnClick(View view) {
					CopterUtil.newInstance().openBrowser(HomeActivity.this, ResourceManager.getString(R.string.ghost_1_download_url));
				}
			});
			dialog.setCancelBtnText(ResourceManager.getString(R.string.dialog_cancel));
			dialog.setOnCancelClick(new GlobalDialog.OnCancelClick() {
				@Override
				public void OnClick(View view) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			});
		}

		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	GlobalDialog promptAccDialog = null;

	/**
	 * Prompts for accelerometer calibration only while disarmed. It is built on currentActivity,
	 * so it appears over whichever screen is in front, and a new one is created only when none is
	 * showing.
	 */
	private void showAccDialog() {

		if (!CopterClient.isArmed()) {
			if (promptAccDialog == null || !promptAccDialog.isShowing()) {
				promptAccDialog = new GlobalDialog(currentActivity);
				promptAccDialog.setTitle(ResourceManager.getString(R.string.dialog_Prompt));
				promptAccDialog.setShowCancelBtn(true);
				promptAccDialog.setCancelable(true);
				promptAccDialog.setMessage(R.string.please_calibrate_the_acceleromters_text);
				promptAccDialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
					@Override
					public void OnClick(View view) {
						// The dialog stays open after confirm; an ACC_CALIBRATION_DONE or
						// COPTER_DISCONNECT event dismisses it.
						startActivity(new Intent(HomeActivity.this, AccelerometerCalibrationActivity.class));
					}
				});
				promptAccDialog.show();
			}
		}

	}

	/**
	 * Copies the stream to the file in 1024-byte chunks. The nested finally blocks close the
	 * output before the input; if the output cannot be opened, the input is still closed.
	 */
	public void saveToFile(String fileName, InputStream in) throws IOException {
		int BUFFER_SIZE = 1024;
		byte[] buf = new byte[BUFFER_SIZE];
		int size = 0;
		BufferedInputStream bis = new BufferedInputStream(in);
		try {
			FileOutputStream fos = new FileOutputStream(fileName);
			try {
				while ((size = bis.read(buf)) != -1)
					fos.write(buf, 0, size);// 将文件写入sd卡
			} finally {
				fos.close();
			}
		} finally {
			bis.close();
		}
	}

	public void showShadeLayout() {
		vShade.setVisibility(View.VISIBLE);
	}

	public void hideShadeLayout() {
		vShade.setVisibility(View.GONE);
	}

	public void hideRedPoint() {
		ivNewVersion.setVisibility(View.GONE);
	}

	@Override
	public void onEventMainThread(MessageEvent event) {
		switch (event.getEventType()) {
		case GET_COPTER_DATA:
			CopterHistoryBean bean = (CopterHistoryBean) event.getArgs();
			if (bean != null) {
				flyTimes = Integer.valueOf(StringUtil.floatToInt(bean.getTimes()));
			}
			break;
		case READ_PID_DONE:
			myPid = CopterSettingFragment.CopterInfo.getPID(GhostBaseActivity.readPidMap);
			break;
		case APPEAR_MODULE_CHOOSE:
			rgModule.setVisibility(View.VISIBLE);
			break;
		case FRAG_CHANGE:
			startActivity(new Intent(this, LoginActivity2.class));
			finish();
			break;
		case BACK_FRAG_CHANGE:
			// Resetting to reserve makes the next changePageTo replace the fragment even if the
			// state was already inFlyFragment, and llTab is shown again after handler message 2
			// hid it.
			moudleState = MoudleState.reserve;
			llTab.setVisibility(View.VISIBLE);
			changePageTo(MoudleState.inFlyFragment);
			// Looked up again here, the same view initView already stored.
			rgModule = (LinearLayout) HomeActivity.this.findViewById(R.id.rgModule);
			((RadioButton) HomeActivity.this.findViewById(R.id.btnFly)).setChecked(true);
			break;
		case COM_CAL_AGAIN:
			this.startActivity(new Intent(this, CompassCalibrationActivity.class));
			break;
		case DISAPPEAR_RED_POINT:
			hadVisibleRedPoint = false;
			hideUpdateRedPoint();
			break;
		case GET_PARAMETER:
			Parameter parameter = (Parameter) event.getArgs();
			switch (parameter.getType()) {
			case PARAMETER:
				String key = parameter.getKey();
				if (StringUtil.equals(key, "RATE_PIT_D")) {
					GhostBaseActivity.readPidMap.put("RATE_PIT_D", parameter.getValue());
					GhostBaseActivity.readPidMap.put("RATE_RLL_D", parameter.getValue());
				} else if (StringUtil.equals(key, "RATE_PIT_P")) {
					GhostBaseActivity.readPidMap.put("RATE_PIT_P", parameter.getValue());
					GhostBaseActivity.readPidMap.put("RATE_RLL_P", parameter.getValue());
				} else if (StringUtil.equals(key, "RATE_PIT_I")) {
					GhostBaseActivity.readPidMap.put("RATE_PIT_I", parameter.getValue());
					GhostBaseActivity.readPidMap.put("RATE_RLL_I", parameter.getValue());

				} else if (StringUtil.equals(key, "STB_PIT_P")) {
					GhostBaseActivity.readPidMap.put("STB_PIT_P", parameter.getValue());
				}
				break;
			default:
				break;
			}
			break;
		case NEED_ACC_CALIBRATION:
			showAccDialog();
			break;
		case ACC_CALIBRATION_DONE:
			if (promptAccDialog != null && promptAccDialog.isShowing()) {
				promptAccDialog.dismiss();
			}
			break;
		// Dialogs that only make sense with a linked copter are closed when the link drops.
		case COPTER_DISCONNECT:
			if (promptAccDialog != null && promptAccDialog.isShowing()) {
				promptAccDialog.dismiss();
			}
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			break;
		case APP_HAVE_UPDATE:
			showUpdateRedPoint();
			break;
		case CHECK_GIMBAL_VERSION:
			drawLayoutStateController.reflushState();
			break;
		case REFLUSH_DRAW_LAYOUT:
			drawLayoutStateController.reflushState();
			break;
		default:
			break;
		}
		super.onEventMainThread(event);
	}

	private void getCopterData() {
		CopterData.getInstance().getCopterDataByNet();
	}

	long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean flag = false;
		// Back is always consumed here. An open drawer is closed first; otherwise the first press
		// shows a toast and a second press within 3000 ms exits. Example: presses at 10000 and
		// 12000 ms exit, while a second press at 14000 ms shows the toast again and restarts the
		// window.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

			if (dlLayour.isDrawerOpen(Gravity.LEFT)) {
				dlLayour.closeDrawer(Gravity.LEFT);
			} else {
				if (System.currentTimeMillis() - exitTime > 3000) {
					ToastUtil.showMidToast(getApplicationContext(), ResourceManager.getString(R.string.again_to_exit));
					exitTime = System.currentTimeMillis();
				} else {
					closeBluetooth();
					closeApplication();
				}
			}
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Each branch returns early when that tab is already active, so repeated taps do nothing. The
	 * fly and album fragments are cached and reused, while the mine fragment is created anew on
	 * each switch. The chosen fragment then replaces the content of fgMainContext.
	 */
	private void changePageTo(MoudleState toMoudle) {
		synchronized (object) {
			FragmentManager fragmentManager = null;
			FragmentTransaction fragmentTransaction = null;
			Fragment fragment = null;
			switch (toMoudle) {
			case inFlyFragment:
				if (moudleState == MoudleState.inFlyFragment)
					return;
				if (isFirstTime == true) {

					if (flyFragment == null) {
						flyFragment = new FlyFragment();
					}
					fragment = flyFragment;
				} else {
					if (connectGuiderFragment == null) {
						connectGuiderFragment = new ConnectGuiderFragment();
					}

					fragment = connectGuiderFragment;
				}
				moudleState = MoudleState.inFlyFragment;
				break;
			case inMineFragment:
				// Runs before the early return, so tapping the mine tab hides the red point even
				// when that tab is already showing.
				hideUpdateRedPoint();
				if (moudleState == MoudleState.inMineFragment)
					return;
				mineFragment = MineFragment.newInstance("haveNotNewFirmwareVersion", null);
				fragment = mineFragment;
				moudleState = MoudleState.inMineFragment;
				break;
			case inAlbumFragment:
				if (moudleState == MoudleState.inAlbumFragment)
					return;
				if (albumFragment == null) {
					albumFragment = new AlbumFragment();
				}
				fragment = albumFragment;
				moudleState = MoudleState.inAlbumFragment;
				break;
			default:
				break;
			}
			if (fragment != null) {
				Log.d(TAG, "changePageTo: " + fragment);
				// The module bar is made visible on every real switch, undoing the hide done by
				// handler message 2.
				rgModule.setVisibility(View.VISIBLE);
				fragmentManager = getSupportFragmentManager();
				fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.fgMainContext, fragment);
				fragmentTransaction.commit();
			}
		}
	}

	public void showUpdateRedPoint() {
		if (isShowedMineUpgradeRedSign == false) {
			ivNewVersion.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * isShowedMineUpgradeRedSign is set only if the point was actually visible, so hiding an
	 * already hidden point leaves the flag unchanged.
	 */
	public void hideUpdateRedPoint() {
		if (ivNewVersion.getVisibility() == View.VISIBLE) {
			isShowedMineUpgradeRedSign = true;
		}
		ivNewVersion.setVisibility(View.GONE);
	}

	/**
	 * Destroys the album fragment and drops the reference, so the next album tab creates a fresh
	 * one.
	 */
	public void clearMemory() {
		albumFragment.onDestroy();
		albumFragment = null;
		System.gc();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 returns to the mine tab. Otherwise result codes 3 and 4 show the
		// pair-success page through the handler.
		if (requestCode == 1) {
			changePageTo(MoudleState.inMineFragment);
		}
		else {
			switch (resultCode) {
			case 3:
				handler.sendEmptyMessage(2);
				break;
			case 4:
				handler.sendEmptyMessage(2);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Static and volatile so the thread and the UI thread see the same values. The identity check
	 * in ProcessingThread.run lets a replaced thread notice it is no longer current.
	 */
	protected static volatile ProcessingThread processingThread = null;
	protected static volatile boolean processingFlag = false;

	@Override
	protected void onResume() {
		super.onResume();
		isPause = false;
		// These static flags in GhostBaseActivity are cleared every time this screen comes back to
		// the front.
		GhostBaseActivity.youcansetexceptmap = false;
		GhostBaseActivity.isGuideShowHDOP = false;
		GhostBaseActivity.isStartCount = false;
		GhostBaseActivity.isStartCount11 = false;
		GhostBaseActivity.isStartCount12 = false;
		GhostBaseActivity.isStartCount13 = false;
		GhostBaseActivity.isStartCount14 = false;
		// Starts the processing loop only if the copter is armed at resume time.
		initProcessingThread();
		GhostBaseActivity.CURRENT_VERSION = 2;
		// Re-checks the radio button matching the stored tab, since the state is static and may
		// have changed while the screen was paused.
		switch (moudleState) {
		case inFlyFragment:
			rgPart.check(R.id.btnFly);
			break;

		case inMineFragment:
			rgPart.check(R.id.btnMine);
			break;

		case inAlbumFragment:
			rgPart.check(R.id.btnAlbum);
			break;
		default:
			break;
		}

		drawLayoutStateController.setGimbalAndBallCameraListener();
		// A server reply of exactly "1" turns off the forbidden-area check for the app; any other
		// reply or a failure leaves App.needJudgeForbiddenArea as it was.
		CommonUtils.checkIfNeedForbiddenAreaJudge(new HttpCallback() {
			@Override
			public void onSuccess(String result) {
				if(result.equals("1")){
					App.needJudgeForbiddenArea = false;
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {

			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPause = true;
		// Clearing the flag and the reference makes the loop stop at its next check, within about
		// one 100 ms sleep.
		destroyProcessingThread();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Intent intent = new Intent(this, DownloadService.class);
		stopService(intent);
		VoiceUtil.getInstance().Destroy();
		unRegisterBatteryReceive();
		if (mBroDownDetailsReceiver != null)
			ResourceManager.getContext().unregisterReceiver(mBroDownDetailsReceiver);
		unbindDownloadService();
		drawLayoutStateController.Destroy();
	}

	public void unbindDownloadService() {
		// Only unbinds when a connection exists and a bind was made, then clears the binder so
		// retries bind again.
		if (conn != null && isBindFirmwareDownloadService) {
			ResourceManager.getContext().unbindService(conn);
			firmwareDownloadServiceBinder = null;
			isBindFirmwareDownloadService = false;
			Log.d(TAG, "========= onDestroyView: unbindDownloadService");
		}
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		// The header views are looked up in the inflated header, because they are not in the
		// activity layout until the header is added to the list.
		View headView = LayoutInflater.from(this).inflate(R.layout.listview_head3, null);
		View footView = LayoutInflater.from(this).inflate(R.layout.listview_foot2, null);
		tvdlDroneState = (TextView) headView.findViewById(R.id.tvdlDroneState);
		ivdlDroneConnected = (ImageView) headView.findViewById(R.id.ivdlDroneConnected);
		ivdlTitleLogo = (ImageView) headView.findViewById(R.id.ivdlTitleLogo);
		rgModule = (LinearLayout) findViewById(R.id.rgModule);
		llTab = (LinearLayout) findViewById(R.id.llTab);
		rgPart = (RadioGroup) findViewById(R.id.rgPart);
		vShade = findViewById(R.id.vShade);
		ivNewVersion = (ImageView) findViewById(R.id.ivNewVersion);
		lvFunctions = (ListView) findViewById(R.id.lvFunctions);
		dlLayour = (DrawerLayout) findViewById(R.id.dlLayour);
		dlLayour.setStatusBarBackgroundColor(ResourceManager.getResources().getColor(R.color.c8));
		lvFunctions.addHeaderView(headView);
		// The footer is added as not selectable, so taps on it do not trigger the item listener.
		lvFunctions.addFooterView(footView,null,false);
		// Must be created before setList, which reads its function list, and before the listener
		// setup below.
		drawLayoutStateController = new DrawLayoutStateController(this);
		setList();

		findViewById(R.id.btnFly).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePageTo(MoudleState.inFlyFragment);
			}
		});
		findViewById(R.id.btnMine).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePageTo(MoudleState.inMineFragment);
			}
		});
		findViewById(R.id.btnAlbum).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePageTo(MoudleState.inAlbumFragment);
			}
		});
		vShade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideShadeLayout();
			}
		});
		lvFunctions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are recognised by the text in left_text, so rows without that view do
				// nothing. A label that contains another label's string is matched by whichever
				// check comes first.
				TextView v = (TextView) view.findViewById(R.id.left_text);
				if (v != null) {
					String clickText = v.getText().toString();
						if (clickText.contains(ResourceManager.getString(R.string.preference_text))) {
							startActivity(new Intent(ResourceManager.getContext(), NewAdvancedSettingActivity.class));
						} else if (clickText.contains(ResourceManager.getString(R.string.camera_setting_camera_title_text))) {
							startActivity(new Intent(ResourceManager.getContext(), CameraSettingActivity.class));
						} else if (clickText.contains(ResourceManager.getString(R.string.gimbal_calibration))) {
							startActivity(new Intent(ResourceManager.getContext(), GimbalCalibrationActivity.class));
						} else if (clickText.contains(ResourceManager.getString(R.string.compass_calibration))) {
							startActivity(new Intent(ResourceManager.getContext(), CompassCalibrationActivity.class));
						} else if (clickText.contains(ResourceManager.getString(R.string.drone_upgrade))) {
							if (GhostBaseActivity.copterClient != null && GhostBaseActivity.copterClient.isCopterConnected()) {
								// While a GHOST1_0 read failure is recorded, the drone upgrade
								// only shows a toast and refreshes its row.
								if (isGhost1()) {
									ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.almost_lastest_version));
									drawLayoutStateController.getFunctionList().set(drawLayoutStateController.droneFirmwareItemID, drawLayoutStateController.getDroneFirmwareUpgradeItem());
									adapter.notifyDataSetChanged();
									return;
								}else {

									// Versions strictly between 100 and 12544 force an upload.
									// Otherwise, with a known version, cached update info opens
									// FirmwareActivity for 12544 and above and the guide below
									// that; without cached info a new check is started. Example:
									// 150 forces the upload, 12544 opens FirmwareActivity, and 50
									// opens the guide.
									if (GhostBaseActivity.firmwareVersionValue > 100 && GhostBaseActivity.firmwareVersionValue < 12544) {
										drawLayoutStateController.uploadFirmwareForce();
									} else if (GhostBaseActivity.firmwareVersion != null && GhostBaseActivity.copterClient.isCopterConnected()) {
										EventBus.getDefault().post(new MessageEvent(EventType.DISAPPEAR_RED_POINT));

										drawLayoutStateController.getFunctionList().set(drawLayoutStateController.droneFirmwareItemID, drawLayoutStateController.getDroneFirmwareUpgradeItem());
										if (VersionUpdateActivity.versionInfo != null) {
											if (GhostBaseActivity.firmwareVersionValue >= 12544) {
												Intent intent = new Intent(ResourceManager.getContext(), FirmwareActivity.class);
												intent.putExtra("updateInfo", VersionUpdateActivity.versionInfo);
												startActivity(intent);
											} else {
												startActivity(new Intent(ResourceManager.getContext(), UpdateFirmwareGuideActivity.class));
											}
										} else {
											drawLayoutStateController.getNewFirmware(true, true, true);
											adapter.notifyDataSetChanged();
										}
									} else {
										return;
									}
								}

							}

						} else if (clickText.contains(ResourceManager.getString(R.string.gimbal_upgrade))) {
							// The gimbal upgrade needs a linked copter and a non-blank gimbal
							// version; otherwise the tap does nothing.
							if (GhostBaseActivity.copterClient != null && GhostBaseActivity.copterClient.isCopterConnected() && !StringUtil.isBlank(BaseActivity.copterClient.getGimbalVersion())) {
								if (isGhost1()) {
									showTipDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.can_not_check_ota_version), false);
									return;
								}else {
									if (GhostBaseActivity.copterClient.isCopterConnected()) {
										EventBus.getDefault().post(new MessageEvent(EventType.DISAPPEAR_RED_POINT));
										drawLayoutStateController.checkGimbalVersion(true, true);
									}
								}
							}
						} else if (clickText.contains(ResourceManager.getString(R.string.camera_upgrade))) {
							if (GhostBaseActivity.copterClient != null && GhostBaseActivity.copterClient.isCopterConnected()) {
								drawLayoutStateController.getFunctionList().set(drawLayoutStateController.ballcameraItemID, drawLayoutStateController.getBallCameraFirmwareItem());
								adapter.notifyDataSetChanged();
								// The version stays 0 when the ball camera parameter is missing or
								// reading it throws, and 0 is treated as an offline camera.
								float version = 0;
								try{
									if(BaseActivity.copterClient.getBallcamParam(BallCamParam.BallcamVersion) != null){
										version = (Float) BaseActivity.copterClient.getBallcamParam(BallCamParam.BallcamVersion).getValue();
									}
								}catch (Throwable e){
									e.printStackTrace();
								}
								boolean isCameraOffline = version == 0;
								// Example: 2.1 shows the SD-card guide; 0 (offline) or 2.3 goes to
								// checkBallCameraCanBeUpdated with that version.
								if (version < 2.23f && !isCameraOffline) {
									showGuiderDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.camera_too_old_please_upgrade_by_using_sd_card), ResourceManager.getString(R.string.how_to_upgrade), true, new GlobalDialog.OnConfirmClick() {

										@Override
										public void OnClick(View view) {
											startActivity(new Intent(HomeActivity.this, SDCardUpgradeGuiderActivity.class));
										}
									});
								} else {
									drawLayoutStateController.checkBallCameraCanBeUpdated(true, version);
								}
							}
						}
					}
				}

		});
		// Message 2 hides both bars and shows PairSuccessFragment. commitAllowingStateLoss avoids
		// an IllegalStateException if the activity state has already been saved when the message
		// is handled.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 2:
					rgModule.setVisibility(View.GONE);
					llTab.setVisibility(View.GONE);
					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					Fragment fragment = new PairSuccessFragment();
					fragmentTransaction.replace(R.id.fgMainContext, fragment);
					fragmentTransaction.commitAllowingStateLoss();

					hideShadeLayout();
					break;
				}
				super.handleMessage(msg);
			}
		};
		// Routes the controller's callbacks to this activity's dialogs. notifyChanged refreshes
		// the drawer header and list on the UI thread.
		drawLayoutStateController.setListener(this, new SimpleStateControllerCallBackImp() {
			@Override
			public void notifyChanged() {
				notifyDrawLayoutChanged();
			}

			@Override
			public void showTipDialog(String title, String content, boolean isShowCancelBtn) {
				HomeActivity.this.showTipDialog(title, content, isShowCancelBtn);
			}

			@Override
			public void showProgressDialog(String tip) {
				HomeActivity.this.showProgressDialog(tip);
			}

			@Override
			public void dismissProgressDialog() {
				HomeActivity.this.dismissProgressDialog();
			}
		});
		// The drawer starts locked closed, so it cannot be swiped open. showDrawLayout unlocks it,
		// and onDrawerClosed locks it again.
		dlLayour.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		dlLayour.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {

			}

			@Override
			public void onDrawerOpened(View drawerView) {
				// Each time the drawer opens, the drone firmware, gimbal and camera versions are
				// checked again.
				drawLayoutStateController.getNewFirmware(false, false, false);
				drawLayoutStateController.reCheckGimbalVersion(false, false);
				drawLayoutStateController.reCheckCameraVersion(false);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				dlLayour.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}

			@Override
			public void onDrawerStateChanged(int newState) {

			}
		});
	}

	/**
	 * Returns true whenever the field is non-null. The field is only ever null or GHOST1_0 here,
	 * so this is true from a GHOST1_0 read failure until the next read starts.
	 */
	private boolean isGhost1() {
		boolean flag = false;
		if (isGhost1 != null || isGhost1 == CopterClient.ReadParamError.GHOST1_0) {
			flag = true;
		}
		return flag;
	}


	/**
	 * Connected: the state text is hidden and the connected icon and logo are shown;
	 * aircraftDisconnectedState does the reverse.
	 */
	private void aircraftConnectedState() {
		tvdlDroneState.setVisibility(View.GONE);
		ivdlDroneConnected.setVisibility(View.VISIBLE);
		ivdlTitleLogo.setVisibility(View.VISIBLE);

	}

	private void aircraftDisconnectedState() {
		tvdlDroneState.setVisibility(View.VISIBLE);
		ivdlDroneConnected.setVisibility(View.GONE);
		ivdlTitleLogo.setVisibility(View.GONE);
	}


	/**
	 * Unlocked after opening so the user can close it by swipe; onDrawerClosed locks it again.
	 */
	public void showDrawLayout() {
		dlLayour.openDrawer(Gravity.LEFT);
		dlLayour.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	/**
	 * Builds the controller's list first, then wraps that same list in the adapter, so later
	 * changes to the list show after notifyDataSetChanged.
	 */
	private void setList() {
		drawLayoutStateController.setList();
		adapter = new FunctionAdapter(drawLayoutStateController.getFunctionList(), HomeActivity.this);
		lvFunctions.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}


	/**
	 * Called about every 100 ms by ProcessingThread. While the copter is armed, urgent loiter is
	 * flagged, the front screen is not StandardActivity and the mode is LOITER, it sends 1500 on
	 * the four channels, first zeroing ch7out when the gimbal pitch setting is Glasses.
	 */
	protected void processing() {
		if (CopterClient.isArmed() && AvatarThread.isUrgentLoiter && !StringUtil.equals(currentActivity.getClass().getSimpleName(), StandardActivity.class.getSimpleName())) {
			if (CopterClient.isArmed() && CopterClient.mode == FlightMode.LOITER) {
				if (GhostBaseActivity.copterSetting != null && GhostBaseActivity.copterSetting.getGimbalPitch() == CopterSetting.GimbalPitch.Glasses) {
					CopterClient.ch7out = 0;
				}
				copterClient.SetChannel(1500, 1500, 1500, 1500);
			}
		}
	}

	/**
	 * Does nothing while disarmed. Otherwise it starts a thread only when the loop is not flagged
	 * as running or no thread is stored, so a resume never starts a second live loop.
	 */
	protected void initProcessingThread() {
		if(CopterClient.isArmed()){
			if ((!processingFlag || processingThread == null)) {
				processingFlag = true;
				processingThread = new ProcessingThread();
				processingThread.start();
			}
		}
	}

	protected void destroyProcessingThread() {
		processingFlag = false;
		processingThread = null;
	}

	protected class ProcessingThread extends Thread {
		@Override
		public void run() {
			// Exits once the flag is cleared or another thread has been stored, so a superseded
			// thread ends after its current sleep.
			while (processingFlag && processingThread == this) {
				processing();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}

	Intent batteryStatus = null;

	/**
	 * ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the last battery intent right
	 * away, stored in batteryStatus, and the receiver gets later changes.
	 */
	private void registerBatteryReceive() {

		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The level is -1 when the extra is missing. Only BATTERY_STATUS_CHARGING counts
				// as charging, so a full or unknown status sets the flag false.
				BATTERY_LEVEL = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				switch (status) {
				case BatteryManager.BATTERY_STATUS_CHARGING:
					IS_BATTERY_CHARGING = true;
					break;
				default:
					IS_BATTERY_CHARGING = false;
					break;
				}
			}

		};
		batteryStatus = registerReceiver(batteryReceiver, ifilter);
	}

	/**
	 * Static so other screens can read the phone battery state; it stays -1 until the first
	 * broadcast arrives.
	 */
	public static int BATTERY_LEVEL = -1;
	public static boolean IS_BATTERY_CHARGING = false;
	private void unRegisterBatteryReceive() {
		if (batteryReceiver != null) {
			unregisterReceiver(batteryReceiver);
		}
	}

	/**
	 * Posted to the UI thread because controller callbacks may not arrive on it. The header
	 * switches between the connected and disconnected look before the list is redrawn.
	 */
	private void notifyDrawLayoutChanged() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (GhostBaseActivity.copterClient.isCopterConnected()) {
					aircraftConnectedState();
				} else {
					aircraftDisconnectedState();
				}
				adapter.notifyDataSetChanged();

			}
		});
	}

	private IntentFilter filter;
	/**
	 * Registers on the ResourceManager context with App.BROADCAST_PERMISSION, so only senders
	 * holding that permission reach the receiver. The ServiceConnection is built once here, so
	 * this must run before bindFirmwareDownloadService uses conn.
	 */
	public void RegisteDownloadingDetailsReceiver() {
		mBroDownDetailsReceiver = new DownloadDetailsBroadcastReceiver();
		filter = new IntentFilter();
		filter.addAction("com.elralio.firmware_download_details");
		ResourceManager.getContext().registerReceiver(mBroDownDetailsReceiver, filter, App.BROADCAST_PERMISSION, null);
		if (conn == null) {
			conn = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					// On connect, the latest camera firmware is enqueued from the base URL plus
					// "temp/" plus the bean's URL. Example: a base of "B/" and a URL of "x.bin"
					// give "B/temp/x.bin". Nothing is enqueued when no bean is known.
					firmwareDownloadServiceBinder = (FirmwareDownloadService.FirmwareDownloadBinder) service;
					if (drawLayoutStateController.theLastestCameraVersionBean != null)
						firmwareDownloadServiceBinder.addDownloadMission(PropertiesUtils.APK_BASE_URL.value() + "temp/" + drawLayoutStateController.theLastestCameraVersionBean.getUrl(), drawLayoutStateController.theLastestCameraVersionBean.getVersion());
				}
				@Override
				public void onServiceDisconnected(ComponentName name) {
					firmwareDownloadServiceBinder = null;
				}
			};
		}
	}

	/**
	 * The flag is set as soon as bindService is called, before onServiceConnected runs, so an
	 * unbind in between is still allowed.
	 */
	public void bindFirmwareDownloadService() {
		Intent intent = new Intent(this, FirmwareDownloadService.class);
		ResourceManager.getContext().bindService(intent, conn, BIND_AUTO_CREATE);
		isBindFirmwareDownloadService = true;
	}

	/**
	 * On success while not paused, the service is unbound and an upgrade prompt opens
	 * CameraUpgradeActivity with the latest bean. On failure while this screen is in front, the
	 * prompt depends on the network: none or Wi-Fi offers a re-download, cellular asks to
	 * continue. Both buttons bind the service when no binder exists, and its connect callback then
	 * enqueues the download.
	 */
	private void checkStatus(BaseProgressPacket baseProgressPacket) {
		if (baseProgressPacket.downloadStatus == BaseProgressPacket.DownloadStatus.downloadSuccessful && !isPause) {
			unbindDownloadService();
			showGuiderDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.firmware_download_successful_please_go_to_upgrade), ResourceManager.getString(R.string.upgrade_immediately), true, new GlobalDialog.OnConfirmClick() {
				@Override
				public void OnClick(View view) {
					Intent intent = new Intent(ResourceManager.getContext(), CameraUpgradeActivity.class);
					intent.putExtra("cameraVersionBean", drawLayoutStateController.theLastestCameraVersionBean);
					startActivity(intent);
				}
			});
		} else if (baseProgressPacket.downloadStatus == BaseProgressPacket.DownloadStatus.downloadFailure && currentActivity instanceof HomeActivity) {
			NetworkType networkType = isNetworkConnected();
			if (networkType == NetworkType.noNetwork || networkType == NetworkType.wifiNetwork) {
				showGuiderDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.network_interrupted), ResourceManager.getString(R.string.redownload), true, new GlobalDialog.OnConfirmClick() {
					@Override
					public void OnClick(View view) {
						if (firmwareDownloadServiceBinder == null) {
							bindFirmwareDownloadService();
						} else {
							firmwareDownloadServiceBinder.addDownloadMission(PropertiesUtils.APK_BASE_URL.value() + "temp/" + drawLayoutStateController.theLastestCameraVersionBean.getUrl(), drawLayoutStateController.theLastestCameraVersionBean.getVersion());
						}
					}
				});
			} else if (networkType == NetworkType.cellularNetwork) {
				showGuiderDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.current_network_is_cellularNetwork), ResourceManager.getString(R.string.continum_to_download), true, new GlobalDialog.OnConfirmClick() {
					@Override
					public void OnClick(View view) {
						if (firmwareDownloadServiceBinder == null) {
							bindFirmwareDownloadService();
						} else {
							firmwareDownloadServiceBinder.addDownloadMission(PropertiesUtils.APK_BASE_URL.value() + "temp/" + drawLayoutStateController.theLastestCameraVersionBean.getUrl(), drawLayoutStateController.theLastestCameraVersionBean.getVersion());
						}
					}
				});
			}
		}
	}

	public enum NetworkType {
		noNetwork,
		cellularNetwork,
		wifiNetwork
	}

	/**
	 * Returns noNetwork when there is no manager, no active or connected network, a type other
	 * than mobile or Wi-Fi, or any exception.
	 */
	public NetworkType isNetworkConnected() {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) ResourceManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				// 获取网络连接管理的对象
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					// 判断当前网络是否已经连接
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						switch (info.getType()) {
						case ConnectivityManager.TYPE_MOBILE://cellularNetwork
							return NetworkType.cellularNetwork;
						case ConnectivityManager.TYPE_WIFI://wifi
							return NetworkType.wifiNetwork;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return NetworkType.noNetwork;
	}

	public class DownloadDetailsBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the first packet of the list is checked; a null or empty list is ignored.
			if (intent.getAction().equals("com.elralio.firmware_download_details")) {
				List<BaseProgressPacket> list = (List<BaseProgressPacket>) intent.getSerializableExtra(FirmwareDownloadService.ELRALIO_EXTRA_DOWNLOADINGDETAIL_LIST);
				if (list == null || list.size() == 0)
					return;
				BaseProgressPacket base = list.get(0);
				checkStatus(base);
				Log.d(TAG, "onReceive: DownloadDetailsBroadcastReceiver prgress = " + base.getDownloadProgress() + "  status = " + base.downloadStatus);
			}
		}
	}
}
