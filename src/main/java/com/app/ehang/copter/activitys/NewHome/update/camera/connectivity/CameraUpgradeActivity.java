/*
 * Runs a camera firmware upgrade in three stages: it downloads the firmware through a bound
 * FirmwareDownloadService, uploads it to the camera over Wi-Fi with the shared RemoteCam, and then
 * asks the camera to flash it and re-reads the ball camera version to confirm. The current stage
 * lives in pageType, which every show*State method sets and every click, service, broadcast and
 * camera callback checks before acting. Download progress reaches checkStatus both when the
 * service connects and through DownloadDetailsBroadcastReceiver. Camera events arrive in
 * onChannelEvent and run on the UI thread. Handler messages 1 to 4 start the session, re-read the
 * version and fire the install timeouts.
 */
package com.app.ehang.copter.activitys.NewHome.update.camera.connectivity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.album.UILImagePagerActivity;
import com.app.ehang.copter.activitys.NewHome.update.service.BaseProgressPacket;
import com.app.ehang.copter.activitys.NewHome.update.service.FirmwareDownloadService;
import com.app.ehang.copter.activitys.VersionUpdateActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.activitys.camera.youku.uploader.Util;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.bean.CameraVersionBean;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.CameraUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.widget.RoundProgressBar;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elralio.gcs_amap.comms.OnWriteListener;
import com.elralio.gcs_amap.comms.ballcam.BallCamParam;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;

/**
 * Implements IChannelListener so that RemoteCam, once it is given this activity in onCreate,
 * reports command and data channel events to onChannelEvent.
 */
public class CameraUpgradeActivity extends BaseActivity implements IChannelListener {
	/**
	 * Directory on the camera that receives the upload; a local firmware path ending in "/x.bin"
	 * is sent as "/tmp/SD0/x.bin".
	 */
	private static final String HOME_DIR = "/tmp/SD0/";
	/**
	 * Static, so it is shared by every instance; onCreate reuses it if it exists and onDestroy
	 * stops it and sets it to null, so the next screen builds a new one.
	 */
	public static RemoteCam mRemoteCam = null;
	/**
	 * Time of the last progress ring update, used to throttle updates to one every 500 ms; 0 means
	 * none has been drawn yet.
	 */
	private long curTime = 0l;
	/**
	 * 填充要上传的对象;
	 */
	String mPutFileName = "";
	private FirmwareDownloadService.FirmwareDownloadBinder firmwareDownloadServiceBinder;
	private ImageView ivUpgrading;
	private GlobalDialog globalDialog;
	String fileName2 = "AmbaSysFW.bin";
	private IntentFilter filter;
	private DownloadDetailsBroadcastReceiver mBroDownDetailsReceiver;
	private RoundProgressBar rpbDownloadProgress;
	private TextView tvFirmwareDownloadingStatusText, tvContent, tvSize, tvGrayTip, tvFoundNewVersion;
	private TextView btnBack, btnDownloadFirwareOrUploadFirmware;
	private TextView btnBackToReupload;
	TextView mButton;
	private View vEmptySpace, vShadeLine;
	private LinearLayout llDownload, llDownloadFirmwareFinish, llUpdateContent, llUpgraded, llInstalling, llUpgradeFailed;
	private TextView tvUpgradeCompletedInfo;

	/**
	 * Stages of the page kept in pageType; reserve is the value only until initView picks
	 * readyDownload or downloadSuccessReadyToUpload.
	 */
	public enum ViewState {reserve, readyDownload, downloading, downloadFailed, downloadSuccessReadyToUpload, uploading, uploadFailed, UpgradeSuccessfully, firmwareInstalling, flashSuccess, flashFailure;}

	public enum UpgradeResult { success, failure, cancel;}

	/**
	 * Read by every handler to decide what a click or event means, so any new transition has to go
	 * through a show*State method or set this field.
	 */
	private ViewState pageType = ViewState.reserve;
	private CameraVersionBean cameraVersionBean = null;
	private ServiceConnection conn = null;
	private Handler handler;
	private String TAG = "CameraUpgradeActivity";
	/**
	 * Stays empty until an FW_SIZE event arrives; at unzip_file_complete it is compared as a
	 * string with the server size, so an empty value fails that check and shows the failed state.
	 */
	private String realTranslatedFwSize = "";//真正通过camera sdk解压出来的文件大小

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_upgrade);

		// The SSID from the connection info is wrapped in double quotes by Android, so they are
		// stripped before being handed to RemoteCam.
		WifiManager wifi = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (mRemoteCam == null) {
			mRemoteCam = new RemoteCam(ResourceManager.getContext());
		}
		// Registering this activity as the channel listener is what routes camera events to
		// onChannelEvent; onDestroy clears it again.
		mRemoteCam.setChannelListener(this)
				.setBtDeviceAddr(null)
				.setConnectivity(3) // Wi-Fi connectivity
				.setWifiSSID(wifi.getConnectionInfo().getSSID().replace("\"", ""));

		// Registered before the service is bound, so status broadcasts and the binder's mission
		// list both feed checkStatus.
		this.RegisteDownloadingDetailsReceiver();
		// Message codes: 1 starts the upload session, 2 re-reads the version after flashing, and 3
		// and 4 are install timeouts; onDestroy removes all four so no callback touches views
		// after the page is gone.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
					// Posted 100 ms after reUpload; resets the ring to 0 of 100, then starts the
					// session, after which handleCmdChannelEvent carries the upload forward.
					case 1:
						Log.d(TAG, "handleMessage: mRemoteCam.startSession();");
						rpbDownloadProgress.initDownloadProgress(false, R.color.c9);
						rpbDownloadProgress.setMax(100);
						rpbDownloadProgress.setProgress(0);
						mRemoteCam.startSession();
						break;
					// Posted 30 s after burnFW; arms a further 30 s timeout (3), which
					// reGetBallCameraVersion cancels when the version read succeeds.
					case 2:
						reGetBallCameraVersion();
						handler.sendEmptyMessageDelayed(3, 30000);
						break;
                    // If the version read has not moved the page to UpgradeSuccessfully by now,
                    // the install is treated as failed.
                    case 3:
						if (CameraUpgradeActivity.this.pageType != ViewState.UpgradeSuccessfully){
							Log.d(TAG, "timeout, camera upgrade already success!");
							showFirmwareInstallFailedState();
						}else{
							Log.d(TAG, "timeout, camera upgrade already success!");
						}
                        break;
					// Posted 35 s after put_file_complete and removed when unzip_file_complete
					// arrives, so it only fires if the camera never reports the unzip.
					case 4:
						showFirmwareInstallFailedState();
						break;
				}
				// Returning true marks the message as handled by this callback.
				return true;
			}
		});

		// The connection is built once; when the service connects, a mission that is already
		// running is picked up through its first progress packet, so a page reopened during a
		// download shows the current state.
		if (conn == null) {
			conn = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					firmwareDownloadServiceBinder = (FirmwareDownloadService.FirmwareDownloadBinder) service;
					List<BaseProgressPacket> progressPacketList = firmwareDownloadServiceBinder.getOperatingMissionsList();
					if (progressPacketList != null && progressPacketList.size() != 0) {
						checkStatus(progressPacketList.get(0));
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					// Cleared so that downloadFirmware returns early until the service is bound
					// again.
					firmwareDownloadServiceBinder = null;
				}
			};
		}
		// Needs conn, which is set just above, and binds with the application context, which
		// unbindDownloadService must also use.
		bindFirmwareDownloadService();
		initView();

		// Must run after initView because ivUpgrading is only looked up there.
		Glide.with(this).load(R.raw.gif_camera_upgrading).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(ivUpgrading);
	}

	/**
	 * Broadcasts are accepted only from senders holding App.BROADCAST_PERMISSION; the receiver
	 * sits on the application context and is unregistered in onDestroy.
	 */
	public void RegisteDownloadingDetailsReceiver() {
		mBroDownDetailsReceiver = new DownloadDetailsBroadcastReceiver();
		filter = new IntentFilter();
		filter.addAction("com.elralio.firmware_download_details");
		ResourceManager.getContext().registerReceiver(mBroDownDetailsReceiver, filter, App.BROADCAST_PERMISSION, null);

	}

	private void initView() {
		ActionBarBean actionBarBean = ActionBarBean.build()
				.setTitle(ResourceManager.getString(R.string.ota_camera_firmware_update))
				.setLeftButton(R.drawable.back_icon)
				.setLeftButtonClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ToastUtil.showMidToast(getApplicationContext(), ResourceManager.getString(R.string.setting));
					}

				}).setLeftButtonClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						isCancelUpdate();
					}

				});
		// The action bar back button leads to isCancelUpdate, the same path as onBackPressed.
		this.initActionBar(actionBarBean);

		tvFoundNewVersion = (TextView) findViewById(R.id.tvFoundNerVersion);
		tvSize = (TextView) findViewById(R.id.tvSize);
		tvContent = (TextView) findViewById(R.id.tvContent);
		btnDownloadFirwareOrUploadFirmware = (TextView) findViewById(R.id.btnDownloadFirwareOrUploadFirmware);
		tvFirmwareDownloadingStatusText = (TextView) findViewById(R.id.tvFirmwareDownloadingStatusText);
		tvGrayTip = (TextView) findViewById(R.id.tvGrayTip);
		vEmptySpace = (View) findViewById(R.id.vEmptySpace);
		vShadeLine = (View) findViewById(R.id.vShadeLine);
		btnBack = (TextView) findViewById(R.id.btnBack);
		llDownload = (LinearLayout) findViewById(R.id.llDownload);
		rpbDownloadProgress = (RoundProgressBar) findViewById(R.id.rpbDownloadProgress);
		resetProgressCircle();

		llUpgraded = (LinearLayout) findViewById(R.id.llUpgraded);
		llDownloadFirmwareFinish = (LinearLayout) findViewById(R.id.llDownloadFirmwareFinish);
		llUpdateContent = (LinearLayout) findViewById(R.id.llUpdateContent);
		llInstalling = (LinearLayout) findViewById(R.id.llInstalling);
		llUpgradeFailed = (LinearLayout) findViewById(R.id.llUpgradeFailed);
		tvUpgradeCompletedInfo = (TextView) findViewById(R.id.tvUpgradeCompletedInfo);
		ivUpgrading = (ImageView) findViewById(R.id.ivUpgrading);
		btnBackToReupload = (TextView) findViewById(R.id.btnBackToReupload);

		//获取传递来的数据
		Intent intent = getIntent();
		cameraVersionBean = (CameraVersionBean) intent.getExtras().getSerializable("cameraVersionBean");
		// Without version data there is nothing to show or download, so the page finishes before
		// any listener is wired.
		if (cameraVersionBean == null) {
			finishActivity();
			return;
		}
		if (cameraVersionBean.getVersion() != null)
			tvFoundNewVersion.setText(String.format(ResourceManager.getString(R.string.discover_net_version), cameraVersionBean.getVersion().toUpperCase()));
		// convertSize turns the server size string into display text and falls back to "0" when it
		// cannot be parsed.
		tvSize.setText(String.format(ResourceManager.getString(R.string.firmware_size), convertSize(cameraVersionBean.getSize())));
		tvContent.setText(cameraVersionBean.getContent());
		btnDownloadFirwareOrUploadFirmware.setText(ResourceManager.getString(R.string.download_firmware));

		// The single main button changes meaning with pageType: it starts a download, starts an
		// upload or resets to the download view.
		btnDownloadFirwareOrUploadFirmware.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d(TAG, "onClick: pageType = " + pageType.name());
				if (pageType == ViewState.readyDownload || pageType == ViewState.downloadFailed) {
					UILImagePagerActivity.NetworkType networkType = isNetworkConnected();
					// On cellular the user must confirm before downloadFirmware runs; on Wi-Fi the
					// download starts at once; with no network only a toast is shown.
					if (networkType == UILImagePagerActivity.NetworkType.cellularNetwork) {
						GlobalDialog promptDialog = new GlobalDialog(BaseActivity.currentActivity);
						promptDialog.setMessage(ResourceManager.getString(R.string.firmware_too_big_you_are_in_mobile_network));
						promptDialog.setTitleGone();
						promptDialog.setConfirmBtnText(ResourceManager.getString(R.string.download));
						promptDialog.setShowCancelBtn(true);
						promptDialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
							@Override
							public void OnClick(View view) {
								downloadFirmware();
							}
						});
						promptDialog.show();
					} else if (networkType == UILImagePagerActivity.NetworkType.wifiNetwork) {
						downloadFirmware();
					} else {
						ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.network_unconnect));
					}
				} else if (pageType == ViewState.downloadSuccessReadyToUpload) {
					// The upload needs a card in the camera, so without one a prompt is shown and
					// the state stays unchanged.
					if (GhostBaseActivity.copterClient.hasSdCard()) {
						reUpload();
					} else {
						showTipDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.please_check_your_camera_whether_the_sd_card_is_inserted_correcttly), false);
					}
				} else if (pageType != ViewState.downloading) {
					showReadyToDownloadState();
				}
			}
		});
		// Tapping the ring retries the upload; reUpload ignores the tap unless pageType is
		// uploadFailed or downloadSuccessReadyToUpload.
		rpbDownloadProgress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				reUpload();
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishActivity();
			}
		});

		// Returns from the failure panel to the downloaded view, so the main button can start the
		// upload again.
		btnBackToReupload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mRemoteCam != null){
				}
				showDownloadFinishState();
			}
		});

		// A firmware file that is already downloaded, as flagged by VersionUpdateActivity, skips
		// straight to the upload view.
		if (VersionUpdateActivity.isCameraFirmwareDownloadDone) {
			showDownloadFinishState();
		} else {
			showReadyToDownloadState();
		}

		// Hidden until showUpgradSuccessfullyState makes it visible.
		btnBack.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The grey tip warns about not being on camera Wi-Fi, so it is hidden once connected and
		// shown only while an upload is waiting.
		if (CameraUtil.isCameraWifi().isCameraWifi) {
			tvGrayTip.setVisibility(View.GONE);
		} else if (pageType == ViewState.downloadSuccessReadyToUpload) {
			tvGrayTip.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Acts only in uploadFailed or downloadSuccessReadyToUpload. On camera Wi-Fi it switches to
	 * uploading and posts message 1 after 100 ms; otherwise it offers to open the system Wi-Fi
	 * settings.
	 */
	private void reUpload() {
		if (pageType == ViewState.uploadFailed || pageType == ViewState.downloadSuccessReadyToUpload) {
			if (CameraUtil.isCameraWifi().isCameraWifi) {
				showUploadStartState();
				handler.sendEmptyMessageDelayed(1, 100);
			} else {
				showTipDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.camera_unconnected_please_connect_camera_wifi), true, ResourceManager.getString(R.string.go_to_connect_camera_wifi), new GlobalDialog.OnConfirmClick() {
					@Override
					public void OnClick(View view) {
						Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
						startActivity(wifiSettingsIntent);
					}
				}, null);
			}
		}
	}

	/**
	 * Does nothing while a dialog is already showing, so a second prompt is dropped rather than
	 * stacked. A null title hides the title bar, and a null cancel handler gets one that only
	 * dismisses the dialog.
	 */
	private void showTipDialog(String title, String msg, boolean isShowCancelBtn, String btnConfirmText, GlobalDialog.OnConfirmClick onConfirmClick, GlobalDialog.OnCancelClick onCancelClick) {
		if (globalDialog == null || !globalDialog.isShowing()) {
			globalDialog = new GlobalDialog(this);
			if (title != null) {
				globalDialog.setTitle(title);
			} else
				globalDialog.setTitleGone();
			if (btnConfirmText != null) {
				globalDialog.setConfirmBtnText(btnConfirmText);
			}
			globalDialog.setMessage(msg);
			globalDialog.setOnConfirmClick(onConfirmClick);
			globalDialog.setShowCancelBtn(isShowCancelBtn);
			if (onCancelClick == null) {
				globalDialog.setOnCancelClick(new GlobalDialog.OnCancelClick() {
					@Override
					public void OnClick(View view) {
						globalDialog.dismiss();
					}
				});
			} else {
				globalDialog.setOnCancelClick(onCancelClick);
			}
			globalDialog.show();
		}
	}

	/**
	 * Returns "0" when the input is null or not an int; for example "abc", or a value above
	 * Integer.MAX_VALUE, throws inside the try and leaves ss at "0".
	 */
	private String convertSize(String fileSize) {
		String ss = "0";
		if (fileSize == null) return "0";
		try {
			Integer intValue = Integer.valueOf(fileSize);
			ss = Util.parseSize(intValue);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return ss;
	}

	/**
	 * Unlike the other show methods it does not call hideEverythings, so it only changes the views
	 * listed here.
	 */
	private void showReadyToDownloadState() {
		pageType = ViewState.readyDownload;

		tvFoundNewVersion.setVisibility(View.VISIBLE);
		tvSize.setVisibility(View.VISIBLE);
		llUpdateContent.setVisibility(View.VISIBLE);
		llDownloadFirmwareFinish.setVisibility(View.GONE);
		btnDownloadFirwareOrUploadFirmware.setVisibility(View.VISIBLE);
		btnDownloadFirwareOrUploadFirmware.setText(ResourceManager.getString(R.string.download_firmware));
		vShadeLine.setVisibility(View.VISIBLE);
		vEmptySpace.setVisibility(View.VISIBLE);
		tvGrayTip.setVisibility(View.VISIBLE);
	}

	/**
	 * The tip text is set here but hideEverythings leaves it hidden; onResume shows it when the
	 * phone is not on camera Wi-Fi.
	 */
	private void showDownloadFinishState() {
		pageType = ViewState.downloadSuccessReadyToUpload;
		hideEverythings();
		btnDownloadFirwareOrUploadFirmware.setText(ResourceManager.getString(R.string.upload_firmware));
		llDownloadFirmwareFinish.setVisibility(View.VISIBLE);
		btnDownloadFirwareOrUploadFirmware.setVisibility(View.VISIBLE);
		tvGrayTip.setText(ResourceManager.getString(R.string.camera_unconnected_please_connect_camera_wifi));
	}

	/**
	 * Also called from upload progress events to bring the page back into step, and it resets the
	 * ring to 0 each time.
	 */
	private void showUploadStartState() {
		pageType = ViewState.uploading;
		llDownload.setVisibility(View.VISIBLE);
		btnDownloadFirwareOrUploadFirmware.setVisibility(View.VISIBLE);
		resetProgressCircle();
		tvFirmwareDownloadingStatusText.setText(ResourceManager.getString(R.string.uploading_camera_firmware));
		tvGrayTip.setVisibility(View.GONE);
		Log.d(TAG, "==>> showUploadStartState()");
	}

	/**
	 * Closes any open prompt so it cannot act on a finished upgrade, and clears the shared flag
	 * that says the camera needs an update.
	 */
	private void showUpgradSuccessfullyState() {
		if (globalDialog != null && globalDialog.isShowing()) globalDialog.dismiss();
		pageType = ViewState.UpgradeSuccessfully;
		hideEverythings();
		llUpgraded.setVisibility(View.VISIBLE);
		btnBack.setVisibility(View.VISIBLE);

		VersionUpdateActivity.isCameraNeedUpgrade = VersionUpdateActivity.VersionCheckStatus.noneUpdate;
	}


	/**
	 * Hides the back button so the user does not leave while the camera is installing.
	 */
	private void showFirmwareInstallingState() {
		pageType = ViewState.firmwareInstalling;
		hideEverythings();
		llInstalling.setVisibility(View.VISIBLE);
		btnBack.setVisibility(View.GONE);
		Glide.with(this).load(R.raw.gif_camera_upgrading).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(ivUpgrading);
	}

	/**
	 * Sets flashFailure, which the main button treats like any other non-downloading state and
	 * answers by returning to the download view.
	 */
	private void showFirmwareInstallFailedState() {
		if (globalDialog != null && globalDialog.isShowing()) globalDialog.dismiss();
		pageType = ViewState.flashFailure;
		resetProgressCircle();
		hideEverythings();
		llUpgradeFailed.setVisibility(View.VISIBLE);
	}

	private void resetProgressCircle() {
		rpbDownloadProgress.initDownloadProgress(false, R.color.c9);
		rpbDownloadProgress.setMax(100);
		rpbDownloadProgress.setProgress(0);
	}


	/**
	 * Hides every panel; each caller then makes its own panel visible.
	 */
	private void hideEverythings() {
		llDownloadFirmwareFinish.setVisibility(View.GONE);
		llUpdateContent.setVisibility(View.GONE);
		vShadeLine.setVisibility(View.GONE);
		vEmptySpace.setVisibility(View.GONE);
		tvGrayTip.setVisibility(View.GONE);
		btnDownloadFirwareOrUploadFirmware.setVisibility(View.GONE);
		llUpgraded.setVisibility(View.GONE);
		llDownload.setVisibility(View.GONE);
		llInstalling.setVisibility(View.GONE);
		llUpgradeFailed.setVisibility(View.GONE);
	}


	public void bindFirmwareDownloadService() {
		Intent intent = new Intent(this, FirmwareDownloadService.class);
		ResourceManager.getContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Does nothing until the service is connected. The URL is APK_BASE_URL followed by "temp/" and
	 * the bean's URL, and progress then comes back through checkStatus.
	 */
	private void downloadFirmware() {
		if (firmwareDownloadServiceBinder == null) {
			return;
		}
		btnDownloadFirwareOrUploadFirmware.setText(String.format(ResourceManager.getString(R.string.download_camera_firmware_progress), "0%"));
		pageType = ViewState.downloading;

		firmwareDownloadServiceBinder.addDownloadMission(PropertiesUtils.APK_BASE_URL.value() + "temp/" + cameraVersionBean.getUrl(), cameraVersionBean.getVersion());
	}

	/**
	 * Maps the active network to a type: mobile gives cellularNetwork and Wi-Fi gives wifiNetwork.
	 * No connection, any other type or an exception gives noNetwork.
	 */
	public UILImagePagerActivity.NetworkType isNetworkConnected() {
		try {
			ConnectivityManager cManager = (ConnectivityManager) ResourceManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cManager != null) {
				NetworkInfo info = cManager.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					// 判断当前网络是否已经连接
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						switch (info.getType()) {
							case ConnectivityManager.TYPE_MOBILE:
								return UILImagePagerActivity.NetworkType.cellularNetwork;
							case ConnectivityManager.TYPE_WIFI:
								return UILImagePagerActivity.NetworkType.wifiNetwork;
						}
					}
				}
			}
		} catch (Exception e) {
			return UILImagePagerActivity.NetworkType.noNetwork;
		}
		return UILImagePagerActivity.NetworkType.noNetwork;
	}


	/**
	 * Leaves at once in readyDownload, UpgradeSuccessfully or flashSuccess; in every other state
	 * it asks for confirmation first.
	 */
	public void isCancelUpdate() {
		if (pageType == ViewState.readyDownload || pageType == ViewState.UpgradeSuccessfully || pageType == ViewState.flashSuccess) {
			finishActivity();
		} else {
			if (pageType == ViewState.downloadSuccessReadyToUpload) {
				showTipDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.is_cancel_update_firmware), true, ResourceManager.getString(R.string.confirm), new GlobalDialog.OnConfirmClick() {
					@Override
					public void OnClick(View view) {
						finishActivity();
					}
				}, null);
			} else {
				showTipDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.is_cancel_update_firmware), true, ResourceManager.getString(R.string.confirm), new GlobalDialog.OnConfirmClick() {
					@Override
					public void OnClick(View view) {
						finishActivity();
					}
				}, null);
			}

		}

	}

	public void  finishActivity() {
		finish();
	}

	@Override
	public void onChannelEvent(final int type, final Object param, final String... array) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (type & 0x7FFFFF00) {
					case 0: // command channel
						handleCmdChannelEvent(type, param, array);
						break;
					case 512: // data channel
						handleDataChannelEvent(type, param);
						break;
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		isCancelUpdate();
	}

	private void handleCmdChannelEvent(int type, Object param, String... array) {
		// Codes from 80 up are errors, for example 128 to 134, and do not reach the switch below.
		if (type >= 80) {
			handleCmdChannelError(type, param);
			return;
		}
		switch (type) {
			// Uploads the downloaded firmware under the same file name into HOME_DIR and remembers
			// that target for burnFW.
			case 48: // ready to put the firmware file
				String srcPath = StaticValues.sElralioCameraFirmwarePath;
				String fileName = srcPath.substring(srcPath.lastIndexOf('/') + 1);
				mPutFileName = HOME_DIR + fileName;
				mRemoteCam.putFile(srcPath, mPutFileName);
				break;
			// Builds the same target path as case 48, but resumes the transfer instead of starting
			// a new one.
			case 40://续传命令回调
				String filePath = StaticValues.sElralioCameraFirmwarePath;
				String fileFullName = filePath.substring(filePath.lastIndexOf('/') + 1);
				mPutFileName = HOME_DIR + fileFullName;
				mRemoteCam.continueupdata(mPutFileName);
				break;
			// Opens the TCP upload channel.
			case 23: // switch to the TCP upload channel
				mRemoteCam.openUploadTCP();
				break;
            // param carries a status string; any value other than the three below is ignored.
            case 4: // put-file state report
                if (param != null){
                    if (param.toString().equals("put_file_complete")){
						// Moves to installing and starts a 35 s fallback (message 4) that shows
						// failure if no unzip report arrives.
						showFirmwareInstallingState();
						handler.sendEmptyMessageDelayed(4, 35000);
                    }else if (param.toString().equals("unzip_file_complete")){
						Log.d(this.TAG, "handleCmdChannelEvent: cameraVersionBeanFwSize = " + cameraVersionBean.getSize() + " realTranslatedFwSize = " + realTranslatedFwSize);
						// The fallback is cancelled first, and flashing goes ahead only when the
						// camera's unzipped size equals the server size, for example "1048576"
						// against "1048576".
						handler.removeMessages(4);
						if(realTranslatedFwSize.equals(cameraVersionBean.getSize())){
							mRemoteCam.burnFW(mPutFileName);
							// flashSuccess stops later channel errors from marking the upload as
							// failed, and message 2 checks the new version 30 s later.
							pageType = ViewState.flashSuccess ;
							handler.sendEmptyMessageDelayed(2, 30000);
						}else{
							showFirmwareInstallFailedState();
						}
					}else if (param.toString().equals("put_file_fail")){
                        // Marking the upload as failed lets reUpload and the ring tap start it
                        // again.
                        mRemoteCam.stopSession();
                        pageType = ViewState.uploadFailed;
					}
                }
                break;
		}
	}


	/**
	 * Clears conn after unbinding, so a second call does nothing.
	 */
	public void unbindDownloadService() {
		if (conn != null) {
			if (conn != null) {
				ResourceManager.getContext().unbindService(conn);
				conn = null;
				Log.d(TAG, "========= onDestroyView: unbindDownloadService");
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels the camera transfer, stops the session and drops the shared instance before the
		// service and receiver are released.
		mRemoteCam.cancelPutFile(HOME_DIR + "AmbaSysFW.zip");
		mRemoteCam.stopSession();
		mRemoteCam.setChannelListener(null);
		mRemoteCam = null;
		unbindDownloadService();
		if (mBroDownDetailsReceiver != null) {
			ResourceManager.getContext().unregisterReceiver(mBroDownDetailsReceiver);
		}
		// Posts a request on EventBus for subscribers to read the ball camera version again.
		EventBus.getDefault().post(new MessageEvent(EventType.REGET_BALLCAMERA_VERSION));
		if (handler.hasMessages(1)) handler.removeMessages(1);
		if (handler.hasMessages(2)) handler.removeMessages(2);
		if (handler.hasMessages(3)) handler.removeMessages(3);
		if (handler.hasMessages(4)) handler.removeMessages(4);
		super.onDestroy();
	}


	/**
	 * Codes 128 to 134 are logged and count as a problem, and 132 also resets RemoteCam. Any other
	 * code of 80 or more is ignored. A problem during uploading shows the SD card prompt. Unless
	 * flashing has already started or succeeded, the page becomes uploadFailed and the ring shows
	 * retry text, so tapping it calls reUpload.
	 */
	private void handleCmdChannelError(int type, Object param) {
		boolean haveProblem = false;
		String err = "";
		switch (type) {
			case 129:
				err = "Invalid Session! Please start session first!";
				Log.e(TAG + "Error", "Invalid Session! Please start session first!");
				logger.writeLog(TAG + " CameraUpgrade err：" + err);
				haveProblem = true;
				break;
			case 130:
				err = "Invalid bluetooth device";
				Log.e(TAG + "Error", "Invalid bluetooth device");
				logger.writeLog(TAG + " CameraUpgrade err：" + err);
				haveProblem = true;
				break;
			case 131:
				err = "CMD_CHANNEL_ERROR_BLE_DISABLED";
				logger.writeLog(TAG + " CameraUpgrade err：" + err);
				haveProblem = true;
				break;
			case 132:
				err = "CMD_CHANNEL_ERROR_BLE_DISABLED";
				Log.e(TAG + "Error", "Lost connection with Remote Camera!");
				logger.writeLog(TAG + " CameraUpgrade err：" + err);
				resetRemoteCamera();
				haveProblem = true;
				break;
			case 133:
				err = "Cannot wakeup the Remote Camera";
				Log.e(TAG + "Error", err);
				logger.writeLog(TAG + " CameraUpgrade err：" + err);
				haveProblem = true;
				break;
			case 134:
				err = "Cannot connect to the Camera. \nPlease make sure the selected camera is on. \nIf problem persists, please reboot both camera and this device.";
				Log.e(TAG + "Error", err);
				logger.writeLog(TAG + " CameraUpgrade err：" + err);
				haveProblem = true;
				break;
			case 128:
				err = "Timeout! No response from Remote Camera!";
				Log.e(TAG + "Error", "Timeout! No response from Remote Camera!");
				logger.writeLog(TAG + " CameraUpgrade err：" + err);
				haveProblem = true;
				break;
		}
		if (haveProblem) {
			if (pageType == ViewState.uploading) {
				showTipDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.please_check_your_camera_whether_the_sd_card_is_inserted_correcttly), false);
			}
			if(pageType != ViewState.flashSuccess && pageType != ViewState.UpgradeSuccessfully) {
				pageType = ViewState.uploadFailed;
				rpbDownloadProgress.goWrong(ResourceManager.getString(R.string.reupload));
			}
		}
	}

	/**
	 * Used only when the connection to the camera is lost (code 132).
	 */
	private void resetRemoteCamera() {

		mRemoteCam.reset();
	}

	/**
	 * Data channel codes; only 516 changes the page, and the others are only logged.
	 */
	private void handleDataChannelEvent(int type, Object param) {
		switch (type) {
			case 515: // upload started
				Log.d(TAG, "Uploading...");
				break;
			case 516: // upload progress
				// For code 516, param is an Integer with the upload progress on the ring's 0 to
				// 100 scale.
				final int progress = (Integer) param;

				Log.d(TAG, "DATA_CHANNEL_EVENT_PUT_PROGRESS..." + progress);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// && binds tighter than ||, so this resyncs when the page is not
						// uploading, or when progress is above 2 while the ring still reads 0; for
						// example, progress 10 arriving in uploadFailed switches back to
						// uploading.
						if (pageType != ViewState.uploading || progress > 2 && rpbDownloadProgress.getProgress() == 0) {
							showUploadStartState();
						}
						// At most one ring update every 500 ms: with curTime 1000, an event at
						// 1400 is skipped and one at 1600 is drawn.
						if (curTime == 0l || (curTime + 500 < System.currentTimeMillis())) {
							curTime = System.currentTimeMillis();
							rpbDownloadProgress.setProgress(progress);
							Log.d(TAG, "REAL DATA_CHANNEL_EVENT_PUT_PROGRESS..." + progress);
						}
					}
				});
				break;
			case 517: // upload completed
				Log.d(TAG, "Uploaded to " + mPutFileName);
				break;
			case 518: // calculating MD5
				Log.d(TAG, "Calculating MD5");
				break;
		}
	}

	/**
	 * Only the first mission packet is passed in. Downloading shows the fraction as a percentage,
	 * so 0.42 becomes "42%". Success is handled only before the upload stages and checks the MD5
	 * first. Failure is handled once, until pageType becomes downloadFailed.
	 */
	private void checkStatus(BaseProgressPacket baseProgressPacket) {
		if (baseProgressPacket.downloadStatus == BaseProgressPacket.DownloadStatus.downloaing) {
			pageType = ViewState.downloading;
			btnDownloadFirwareOrUploadFirmware.setText(String.format(ResourceManager.getString(R.string.download_camera_firmware_progress), (int) (baseProgressPacket.getDownloadProgress() * 100) + "%"));
		} else if (baseProgressPacket.downloadStatus == BaseProgressPacket.DownloadStatus.downloadSuccessful && (pageType != ViewState.downloadSuccessReadyToUpload) && (pageType != ViewState.uploading)) {
			final String dist = StaticValues.sElralioCameraFirmwarePath;
			String localMd5 = Util.getFileMD5(dist);
			Log.d(TAG, "checkStatus: localMd5 = " + localMd5 + "  cameraVersionBean.getMd5() = " + cameraVersionBean.getMd5());
			// On an MD5 mismatch the local file is deleted and the page returns to the download
			// view, so the next press fetches the file again.
			if (!localMd5.equals(cameraVersionBean.getMd5())) {
				ToastUtil.showMidToast(ResourceManager.getContext(), "MD5校验失败,请重新下载.");
				try {
					File oldFile = new File(dist);
					if (oldFile.exists()) oldFile.delete();
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
				showReadyToDownloadState();
			} else {
				showDownloadFinishState();
			}
		} else if (baseProgressPacket.downloadStatus == BaseProgressPacket.DownloadStatus.downloadFailure && (pageType != ViewState.downloadFailed)) {
			UILImagePagerActivity.NetworkType networkType = isNetworkConnected();
			// No network and Wi-Fi share the network-interrupted prompt, while cellular gets its
			// own prompt; both retry by resetting the view and downloading again.
			if (networkType == UILImagePagerActivity.NetworkType.noNetwork || networkType == UILImagePagerActivity.NetworkType.wifiNetwork) {
				showTipDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.network_interrupted), true, ResourceManager.getString(R.string.redownload), new GlobalDialog.OnConfirmClick() {
					@Override
					public void OnClick(View view) {
						showReadyToDownloadState();
						downloadFirmware();
					}
				}, null);
			} else if (networkType == UILImagePagerActivity.NetworkType.cellularNetwork) {
				showTipDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.current_network_is_cellularNetwork), true, ResourceManager.getString(R.string.continum_to_download), new GlobalDialog.OnConfirmClick() {
					@Override
					public void OnClick(View view) {
						showReadyToDownloadState();
						downloadFirmware();
					}
				}, null);
			}
			btnDownloadFirwareOrUploadFirmware.setText(ResourceManager.getString(R.string.download_firmware));
			// Set after the prompt, so later failure broadcasts are ignored until a new download
			// changes the state.
			pageType = ViewState.downloadFailed;
		}
	}

	/**
	 * On success the version is read only for the log before the page shows success and timeout 3
	 * is cancelled. On failure it only logs, so message 3 shows the failed state after its 30 s.
	 */
	private void reGetBallCameraVersion() {
		Log.d(TAG, "reGetBallCameraVersion()");
		copterClient.getBallCamVersionAsync(new OnWriteListener() {
			@Override
			public void onProgress(long progress, long total) {

			}

			@Override
			public void onSuccess() {
				try {
					String ballcamVersion = String.valueOf(((Float) copterClient.getBallcamParam(BallCamParam.BallcamVersion).getValue()).floatValue());
					Log.d(TAG, "onSuccess: New BallcameraVersion is " + ballcamVersion);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				showUpgradSuccessfullyState();
				if (handler != null && handler.hasMessages(3)) handler.removeMessages(3);
			}

			@Override
			public void onFailure() {
				Log.d(TAG, "onFailure: New BallcameraVersion acquire failure !!");
			}
		});
	}

    @Override
    public void onEventMainThread(MessageEvent messageEvent) {
        super.onEventMainThread(messageEvent);
        switch (messageEvent.getEventType()) {
            case FW_SIZE:
				realTranslatedFwSize = (String) messageEvent.getArgs();
                break;
        }
    }

    /**
     * Registered with no handler, so onReceive runs on the main thread and can call checkStatus
     * directly; only the first packet of the list is used.
     */
    public class DownloadDetailsBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.elralio.firmware_download_details")) {
				List<BaseProgressPacket> progressPacketList = (List<BaseProgressPacket>) intent.getSerializableExtra(FirmwareDownloadService.ELRALIO_EXTRA_DOWNLOADINGDETAIL_LIST);
				if (progressPacketList != null && progressPacketList.size() != 0) {
					checkStatus(progressPacketList.get(0));
				}
			}

		}
	}

}
