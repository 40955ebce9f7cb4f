/*
 * Drives the binding screen. The start and retry buttons check the copter link, then either show a
 * Bluetooth dialog or post PAIRING and run an 80-second countdown on a Handler. A lost link on a
 * tick, a disconnect reported to the connection listener, or the countdown reaching zero each go
 * to repairTimeout, which posts STOP_PAIR and shows the failure view. A PAIR_SUCCESS event
 * finishes the host activity with result 3, and leaving unpaired finishes it with result 2. The
 * listener is added in onResume and removed in onPause, and a looping guide video plays while the
 * surface exists.
 */
package com.app.ehang.copter.activitys.NewHome.pair;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.VersionUpdateActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.dialog.BluetoothDialog;
import com.app.ehang.copter.dialog.MyProgressDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.UploadUserActionThread;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.UserActionUtil;
import com.elralio.gcs_amap.comms.CopterClient;

import de.greenrobot.event.EventBus;

/**
 * 绑定设备界面
 * 
 */
public class PairingFragment extends BaseFragment implements View.OnClickListener, SurfaceHolder.Callback {
	/**
	 * Countdown length in seconds; secondsLeft is reset to it each time binding starts.
	 */
	private static int REPAIR_TIME = 80;
	private SurfaceHolder sfHodler;
	public SurfaceView sfPleaseTurnonYourAircraft;
	private TextView tvCountingDown, btnStartBinding, btnRepair;
	private LinearLayout llBindingGuiderContent, llPrepareBind;
	private ImageView ivArrowFromeVRGlassToDrone;
	private TextView tvGrayTip, tvTip;
	/**
	 * Set when the Bluetooth dialog is opened from onClick, so that a later NOTIFY_GBOX_ONLINE
	 * event restarts binding through repair.
	 */
	private boolean isRechoosingBluetooth = false;
	private int secondsLeft = REPAIR_TIME;
	private boolean isPaired = false;
	private BluetoothDialog bluetoothDialog = null;
	/**
	 * Current stage of the screen; onDisconnect checks it to decide whether a running bind has to
	 * fail.
	 */
	private PageType pageType = PageType.reserve;
	/**
	 * Holds secondsLeft at the moment repairTimeout found the link down.
	 */
	private int timeInterruptedInThisSeconds = REPAIR_TIME;
	private CopterClient.ConnectionListener gboxConnectListener;
	private Handler handler;
	private MediaPlayer mp;
	private int timeout = 0;

	private enum PageType {
		reserve, // 保留
		bluetoothSearchingDialogIsShowing, // 蓝牙扫描消息框正在显示
		bluetoothSearchingDialogHadDismiss, // 蓝牙扫描消息框消失
		bluetoothConnected, // 蓝牙已经连接
		bluetoothDisconnected, // 蓝牙断开了
		repairing, // 绑定飞机中...
		repairTimeout // 绑定超时
	}

	private MyProgressDialog progressDialog = null;

	public static PairingFragment newInstance(String param1, String param2) {
		PairingFragment fragment = new PairingFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.new_home_fragment_pairing, container, false);
		tvCountingDown = (TextView) v.findViewById(R.id.tvCountingDown);
		sfPleaseTurnonYourAircraft = ((SurfaceView) v.findViewById(R.id.sfPleaseTurnonYourAircraft));
		btnStartBinding = ((TextView) v.findViewById(R.id.btnStartBinding));
		llPrepareBind = ((LinearLayout) v.findViewById(R.id.llPrepareBind));
		btnRepair = ((TextView) v.findViewById(R.id.btnRepair));
		llBindingGuiderContent = ((LinearLayout) v.findViewById(R.id.llBindingGuiderContent));
		ivArrowFromeVRGlassToDrone = (ImageView) v.findViewById(R.id.ivArrowFromeVRGlassToDrone);
		tvGrayTip = (TextView) v.findViewById(R.id.tvGrayTip);
		tvTip = (TextView) v.findViewById(R.id.tvTip);
		sfHodler = sfPleaseTurnonYourAircraft.getHolder();
		sfHodler.addCallback(this);

		// 每秒倒计时一次，超时或蓝牙断开则绑定失败
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// Message 1 is the one-second tick: it decrements, redraws and schedules the
					// next tick first, and repairTimeout then cancels that pending tick if
					// Bluetooth is down. Starting from 80, the tick that finds secondsLeft at 0
					// comes about 81 seconds after the start and calls repairTimeout.
					if (secondsLeft > 0) {
						secondsLeft--;
						tvCountingDown.setText(String.format(ResourceManager.getString(R.string.left_time), secondsLeft));
						handler.sendEmptyMessageDelayed(1, 1000);
						if (!GhostBaseActivity.isConnectBluetooth()) {
							repairTimeout();
						}
					} else {
						repairTimeout();
					}
					break;
				}
				super.handleMessage(msg);
			};
		};
		btnStartBinding.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkStateAndStartBindDrone();
				UserActionUtil.getInstance().saveUserAction(UploadUserActionThread.UIUserAction.ACB1);
			}
		});
		btnRepair.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkStateAndStartBindDrone();
			}
		});
		initState();
		return v;
	}

	private void checkStateAndStartBindDrone() {
		// Without a copter link, only the non-cancelable Bluetooth dialog appears and no countdown
		// starts; with one, the countdown is reset to REPAIR_TIME before binding begins.
		if (!BaseActivity.copterClient.isConnected()) {
			pageType = PageType.bluetoothSearchingDialogIsShowing;
			bluetoothDialog = new BluetoothDialog(getActivity());
			bluetoothDialog.show();
			bluetoothDialog.setCancelable(false);
		} else {
			pageType = PageType.bluetoothConnected;
			secondsLeft = REPAIR_TIME;
			startBindDrone();
		}
	}

	private void initState() {
		llPrepareBind.setVisibility(View.VISIBLE);
		llBindingGuiderContent.setVisibility(View.GONE);
	}

	private void startBindDrone() {
		// A second check, using GhostBaseActivity's client and isConnectBluetooth rather than
		// isConnected; if it fails, the user is told to connect first and the host finishes with
		// result 2.
		if (GhostBaseActivity.copterClient == null || !GhostBaseActivity.isConnectBluetooth()) {
			ToastUtil.showMidToast(getActivity(), ResourceManager.getString(R.string.please_connect_your_gbox_first));
			backToHomeActivity();
			return;
		}
		bindingState();
		// PairActivity answers PAIRING by calling copterClient.startpair(); the first countdown
		// tick follows one second later.
		EventBus.getDefault().post(new MessageEvent(EventType.PAIRING));
		handler.sendEmptyMessageDelayed(1, 1000);
		tvCountingDown.setText(String.format(ResourceManager.getString(R.string.left_time), secondsLeft));
	}

	/**
	 * Switches to the in-progress view: guide layout shown, countdown visible, retry button
	 * hidden.
	 */
	private void bindingState() {
		pageType = PageType.repairing;
		ivArrowFromeVRGlassToDrone.setBackgroundResource(R.mipmap.homepage_img_binding);
		tvCountingDown.setVisibility(View.VISIBLE);
		llPrepareBind.setVisibility(View.GONE);
		llBindingGuiderContent.setVisibility(View.VISIBLE);
		tvTip.setText(ResourceManager.getString(R.string.binding_drone));
		btnRepair.setVisibility(View.GONE);
		tvTip.setCompoundDrawables(null, null, null, null);
	}

	/**
	 * Failure view: the same layout as bindingState, but with the countdown hidden and the retry
	 * button shown.
	 */
	private void bindFailure() {
		ivArrowFromeVRGlassToDrone.setBackgroundResource(R.mipmap.homepage_img_connect_failure_copy);
		llPrepareBind.setVisibility(View.GONE);
		tvCountingDown.setVisibility(View.INVISIBLE);
		llBindingGuiderContent.setVisibility(View.VISIBLE);
		btnRepair.setVisibility(View.VISIBLE);
		tvTip.setText(ResourceManager.getString(R.string.bind_failure));
		tvTip.setCompoundDrawables(null, null, null, null);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the add in onResume; each resume makes a new listener object, so this removes
		// the one added last.
		BaseActivity.copterClient.removeGBoxConnectionListener(gboxConnectListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Posts STOP_PAIR so the host calls stoppair, then drops any pending tick and releases the
		// player if surfaceDestroyed has not already done so.
		EventBus.getDefault().post(new MessageEvent(EventType.STOP_PAIR));
		if (handler.hasMessages(1))
			handler.removeMessages(1);
		if (mp != null) {
			if (mp.isPlaying()) {
				mp.stop();
			}
			mp.release();
			mp = null;
			Log.d("======", "PairingFragment  MediaPlayer.release()");
		}
		UserActionUtil.getInstance().saveUserAction(UploadUserActionThread.UIUserAction.ACB3);
	}

	@Override
	public void onResume() {
		super.onResume();
		gboxConnectListener = new CopterClient.ConnectionListener() {

			@Override
			public void onDisconnect() {
				// A drop during an active bind fails it at once; the stage is then overwritten
				// with bluetoothDisconnected, even after repairTimeout has set it.
				if (PairingFragment.this.pageType == PageType.repairing) {
					repairTimeout();
				}
				PairingFragment.this.pageType = PageType.bluetoothDisconnected;
			}

			@Override
			public void onConnect() {
				// A reconnect closes whichever Bluetooth prompt is open.
				if (bluetoothDialog != null && bluetoothDialog.isShowing())
					bluetoothDialog.dismiss();
				if (bluetoothExceptionAlertDialog != null && bluetoothExceptionAlertDialog.isShowing()) {
					bluetoothExceptionAlertDialog.dismiss();
				}
				PairingFragment.this.pageType = PageType.bluetoothConnected;
			}
		};
		BaseActivity.copterClient.addGBoxConnectionListener(gboxConnectListener);
	}

	public void repairTimeout() {
		// Reached from a tick, from onDisconnect, or at zero; the Bluetooth error dialog appears
		// only when the link is down, while STOP_PAIR, tick removal and the failure view happen
		// every time.
		pageType = PageType.repairTimeout;
		if (!BaseActivity.copterClient.isConnected()) {
			timeInterruptedInThisSeconds = secondsLeft;
			showAlertDialog(ResourceManager.getString(R.string.bluetooth_connection_goes_wrong),
					ResourceManager.getString(R.string.please_turn_on_your_gbox_and_then_connect_its_bluetooth_short_version));
		}

		EventBus.getDefault().post(new MessageEvent(EventType.STOP_PAIR));
		Log.d("pairingFragment", "repairTimeout: ");
		if (handler.hasMessages(1))
			handler.removeMessages(1);
		bindFailure();
	}

	@Override
	public void onEventMainThread(MessageEvent event) {
		super.onEventMainThread(event);
		EventType eventType = event.getEventType();
		switch (eventType) {
		case PAIR_SUCCESS:
			VersionUpdateActivity.isNoAsk = false;
			pairSuccess();
			break;
		case NOTIFY_GBOX_ONLINE:
			// Restarts binding only if the user had reopened the Bluetooth dialog through
			// OpenBluetoothDialog.
			if (isRechoosingBluetooth)
				repair();
			break;
		}
	}

	private void backToHomeActivity() {
		EventBus.getDefault().post(new MessageEvent(EventType.STOP_PAIR));
		// Result 2 marks leaving without a pairing; pairSuccess uses 3.
		getActivity().setResult(2);
		getActivity().finish();
	}

	private void pairSuccess() {
		// isPaired makes a repeated PAIR_SUCCESS a no-op, and it also stops onDetach from
		// cancelling pairing after success.
		if (!isPaired) {
			GhostBaseActivity.pid = null;
			isPaired = true;
			tvCountingDown.setVisibility(View.INVISIBLE);
			getActivity().setResult(3);
			getActivity().finish();
		}
	}

	@Override
	public void onDetach() {
		// Also called directly by PairActivity's back button; an unpaired fragment stops the
		// countdown and pairing and finishes the activity before detaching.
		if (!isPaired) {
			handler.removeMessages(1);
			GhostBaseActivity.copterClient.stoppair();
			backToHomeActivity();
		}
		super.onDetach();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnRepair) {
			if (!GhostBaseActivity.isConnectBluetooth()) {
				OpenBluetoothDialog();
				return;
			}

			repair();

		} else if (v.getId() == R.id.sfPleaseTurnonYourAircraft) {

		}
	}

	/**
	 * Restarts the flow by finishing the current host and launching a fresh PairActivity with
	 * request code 1.
	 */
	private void repair() {
		getActivity().finish();
		startActivityForResult(new Intent(getActivity(), PairActivity.class), 1);
	}

	public void OpenBluetoothDialog() {
		bluetoothDialog = new BluetoothDialog(getActivity());
		bluetoothDialog.show();
		bluetoothDialog.setCancelable(false);
		isRechoosingBluetooth = true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("=======", "surfaceCreated()");
		// The guide clip loops on the surface for as long as the surface exists; surfaceDestroyed
		// and onDestroy both release it and null mp, so only the first release runs.
		mp = MediaPlayer.create(ResourceManager.getContext(), R.raw.turnon_your_drone);
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setLooping(true);
		mp.setDisplay(sfHodler);
		mp.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d("=======", "surfaceChanged()");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("=======", "surfaceDestroyed()");
		if (mp != null) {
			if (mp.isPlaying()) {
				mp.stop();
			}
			mp.release();
			mp = null;
		}
	}

	@Override
	protected void showProgressDialog(String msg) {
		// Only one progress dialog is kept: a dialog that is showing is dismissed before the new
		// one replaces it.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = new MyProgressDialog(getActivity(), msg);
		progressDialog.show();
	}

	private void hasReadFirmwareVersion() {
		GhostBaseActivity.cleanFirmwareVersion();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = new MyProgressDialog(getActivity(), ResourceManager.getString(R.string.accquiring_ghost_status));
		progressDialog.show();
	}

	@Override
	public MyProgressDialog getProgressDialog() {
		return progressDialog;
	}

	@Override
	protected void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	Dialog bluetoothExceptionAlertDialog = null;

	private void showAlertDialog(String title, String content) {
		// The dialog is made once and reused; its content view and texts are set again on every
		// show, and its OK button only dismisses it.
		if (bluetoothExceptionAlertDialog == null) {
			bluetoothExceptionAlertDialog = new Dialog(getActivity(), R.style.myDialog);
		}
		bluetoothExceptionAlertDialog.show();
		Window window = bluetoothExceptionAlertDialog.getWindow();
		window.setContentView(R.layout.dialog_error);
		TextView tvTips = (TextView) window.findViewById(R.id.tvTips);
		TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText(title);
		tvTips.setText(content);

		View errorView = window.findViewById(R.id.tvEnter);
		errorView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bluetoothExceptionAlertDialog.dismiss();
			}
		});
	}

	public interface OnFragmentInteractionListener {
	}

}
