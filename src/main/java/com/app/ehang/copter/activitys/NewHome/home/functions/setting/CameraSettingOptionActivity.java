/*
 * Shows a single-choice list for one ball-camera setting and writes the chosen value to the
 * camera. The string resource id passed as "option_key" is the key for the whole screen: it picks
 * the title, the rows that initData builds and the parameter class that save sends. initData reads
 * the camera's current value and uses its enum ordinal both as the checked row and as selectIndex.
 * The done button is enabled only while the checked row differs from selectIndex. Saving turns the
 * checked row position into the same ordinal of the parameter's Value enum and writes it through
 * writeBollCamParam. ballCameraCallback then either closes the screen after posting a refresh
 * event or shows a failure prompt.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.adapter.PropertiesAdapter;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.ListItem;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.ToastUtil;
import com.elralio.gcs_amap.comms.OnSdkCallback;
import com.elralio.gcs_amap.comms.ballcam.BallCamParam;
import com.elralio.gcs_amap.comms.ballcam.BallCamParamTransfer;
import com.elralio.gcs_amap.comms.ballcam.PhotoQuality;
import com.elralio.gcs_amap.comms.ballcam.PhotoResolution;
import com.elralio.gcs_amap.comms.ballcam.SetISO;
import com.elralio.gcs_amap.comms.ballcam.VideoQuality;
import com.elralio.gcs_amap.comms.ballcam.VideoResolution;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class CameraSettingOptionActivity extends BaseActivity {

	@ViewInject(R.id.listView)
	ListView listView;
	@ViewInject(R.id.message)
	TextView tv_message;

	/**
	 * Row labels for the current option, filled once by initData; a row's position must equal the
	 * ordinal of the matching enum value.
	 */
	List<ListItem> items = new ArrayList<ListItem>();
	PropertiesAdapter adapter;
	private CopterSetting copterSetting;

	ActionBarBean actionBarBean = null;
	GlobalDialog globalDialog = null;
	/**
	 * String resource id of the option being edited, or -1 when the intent carries none; every
	 * switch in this class keys on it.
	 */
	int currentIndex = -1;
	/**
	 * Ordinal of the value the camera reported when the screen opened, or -1 if none was reported;
	 * it is the baseline for deciding whether there are unsaved changes.
	 */
	int selectIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read first because initListView and initActionbar both branch on this id.
		currentIndex = this.getIntent().getIntExtra("option_key", -1);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_option_setting);
		ViewUtils.inject(this);
		getCopterSetting();
		// 初始化视图
		initListView();
		// 初始化标题
		initActionbar();
	}

	/**
	 * 获取配置参数
	 */
	private void getCopterSetting() {
		copterSetting = copterUtil.getCopterSetting();
	}

	private void initActionbar() {
		// The title is the label of the same string id that selects the option.
		String str = ResourceManager.getString(currentIndex);
		actionBarBean = ActionBarBean
				.build().setTitle(str).setLeftButtonClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// An enabled done button means the user checked a row other than the one
						// read from the camera, so leaving asks whether to discard or save; if
						// done is disabled the screen closes at once.
						if (actionBarBean.getmRightView().isEnabled()) {
							GlobalDialog dialog = new GlobalDialog(CameraSettingOptionActivity.this);
							dialog.setTitle(R.string.dialog_Prompt);
							dialog.setMessage(R.string.changes_are_not_saved_do_you_want_to_save_changes);
							dialog.setCancelBtnText(R.string.no_save_changes);
							dialog.setShowCancelBtn(true);
							dialog.setOnCancelClick(new GlobalDialog.OnCancelClick() {
								@Override
								public void OnClick(View view) {
									CameraSettingOptionActivity.this.finish();
								}
							});
							dialog.setConfirmBtnText(R.string.setting_page_done_text);
							dialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {

								@Override
								public void OnClick(View view) {
									//获取数据为第几个元素
									int index = adapter.getCheckIndex();
									//将数据发送到飞控
									save(index);

								}
							});
							dialog.show();
						} else {
							CameraSettingOptionActivity.this.finish();
						}

					}
				}).setRightTextBtn(getString(R.string.setting_page_done_text)).setRightTextBtnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//获取数据为第几个元素
						int index = adapter.getCheckIndex();
						//将数据发送到飞控
						save(index);

					}
				});
		initActionBar(actionBarBean);
		// Starts disabled; only onItemClick turns it on, when a row other than selectIndex is
		// tapped.
		actionBarBean.getmRightView().setEnabled(false);
	}

	/**
	 * Shows the progress dialog, then builds the parameter for the current option from
	 * values()[index], so list order must match enum declaration order. Example: in the ISO list,
	 * row 2 is "400", so SetISO.Value.values()[2] is sent. Only the five option ids below start a
	 * write, and only ballCameraCallback dismisses the dialog.
	 */
	private void save(int index) {
		showProgressDialog(ResourceManager.getString(R.string.writing_parameters_text));
		switch (currentIndex) {
			//相机ISO
			case R.string.camera_setting_photo_iso_text:
				writeBollCamParam(new SetISO(SetISO.Value.values()[index]), ballCameraCallback);
				break;
			case R.string.camera_setting_photo_quality_text:
				//拍照质量
				writeBollCamParam(new PhotoQuality(PhotoQuality.Value.values()[index]), ballCameraCallback);
				break;
			case R.string.camera_setting_photo_resolution_text:
				//拍照分辨率
				writeBollCamParam(new PhotoResolution(PhotoResolution.Value.values()[index]), ballCameraCallback);
				break;
			case R.string.camera_setting_video_param_text:
				//录像分辨率
				writeBollCamParam(new VideoResolution(VideoResolution.Value.values()[index]), ballCameraCallback);
				break;
			case R.string.camera_setting_video_quality_text:
				//录像质量
				writeBollCamParam(new VideoQuality(VideoQuality.Value.values()[index]), ballCameraCallback);
				break;
		}
	}

	/**
	 * Shared by every write started from save; writeBollCamParam also calls onFailure directly
	 * when nothing can be sent.
	 */
	OnSdkCallback ballCameraCallback = new OnSdkCallback() {
		@Override
		public void onSuccess() {
			dismissProgressDialog();
			ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.done));
			//通知视图更新参数
			EventBus.getDefault().post(new MessageEvent(EventType.REFRESH_BALL_CAM_PARAM));
			CameraSettingOptionActivity.this.finish();
		}

		@Override
		public void onFailure() {
			dismissProgressDialog();
			// The screen stays open on failure, so the user can tap done again with the same row
			// checked.
			showPromptDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.setting_failed_please_try_again_text));

		}
	};

	/**
	 * 显示提示对话框
	 *
	 * @param title
	 * @param msg
	 */
	private void showPromptDialog(String title, String msg) {
		// Any earlier prompt is closed first, so repeated failures replace the dialog instead of
		// stacking dialogs.
		if (globalDialog != null && globalDialog.isShowing()) {
			globalDialog.dismiss();
		}

		globalDialog = new GlobalDialog(this);

		globalDialog.setTitle(title);
		globalDialog.setMessage(msg);
		globalDialog.setShowCancelBtn(false);
		globalDialog.show();
	}

	/**
	 * 初始化列表
	 */
	private void initListView() {
		adapter = new PropertiesAdapter(this);
		initData();
		adapter.setItems(items);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each tap moves the check mark; tapping the row first shown as checked disables
				// done again, because the user is back to the camera's value.
				adapter.setCheckIndex(position);
				if (selectIndex == position) {
					actionBarBean.getmRightView().setEnabled(false);
				} else {
					actionBarBean.getmRightView().setEnabled(true);
				}

				// Redraws the rows so the new check mark appears.
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 加载配置数据到内存
	 */
	private void initData() {
		// Each case first sets a fallback check index and then replaces it with the camera's
		// reported ordinal when one exists. Example: for photo quality the fallback is row 2; if
		// the camera reports the ordinal 0, row 0 ("high") is checked and selectIndex becomes 0.
		// If nothing is reported, selectIndex stays -1, so tapping any row enables done.
		switch (currentIndex) {
			case R.string.camera_setting_format_camera_text:
				//开 / 关
				adapter.setCheckIndex(1);
				ListItem format_on = new ListItem();
				format_on.setLeftText(ResourceManager.getString(R.string.on_text)).setType(3);
				items.add(format_on);
				ListItem format_off = new ListItem();
				format_off.setLeftText(ResourceManager.getString(R.string.off_text)).setType(3);
				items.add(format_off);
				break;
			//相机ISO
			case R.string.camera_setting_photo_iso_text:
				adapter.setCheckIndex(1);
				// The returned parameter is cast to the type that matches the requested
				// BallCamParam key; a null result or a null value keeps the fallback.
				SetISO isoValue = (SetISO) copterClient.getBallcamParam(BallCamParam.SetISO);
				if (isoValue != null && isoValue.getValue() != null) {
					selectIndex = isoValue.getValue().ordinal();
					adapter.setCheckIndex(selectIndex);
				}
				//自动
				ListItem iso_auto = new ListItem();
				iso_auto.setLeftText(ResourceManager.getString(R.string.camera_setting_auto_text)).setType(3);
				items.add(iso_auto);
				ListItem iso_100 = new ListItem();
				iso_100.setLeftText("100").setType(3);
				items.add(iso_100);
				ListItem iso_400 = new ListItem();
				iso_400.setLeftText("400").setType(3);
				items.add(iso_400);
				ListItem iso_800 = new ListItem();
				iso_800.setLeftText("800").setType(3);
				items.add(iso_800);
				ListItem iso_1600 = new ListItem();
				iso_1600.setLeftText("1600").setType(3);
				items.add(iso_1600);
				break;
			case R.string.camera_setting_photo_quality_text:
				//拍照质量
				adapter.setCheckIndex(2);
				PhotoQuality photoQualityValue = (PhotoQuality) copterClient.getBallcamParam(BallCamParam.PhotoQuality);
				if (photoQualityValue != null && photoQualityValue.getValue() != null) {
					selectIndex = photoQualityValue.getValue().ordinal();
					adapter.setCheckIndex(selectIndex);
				}
				//高
				ListItem photoQuality_high = new ListItem();
				photoQuality_high.setLeftText(ResourceManager.getString(R.string.camera_setting_high_text)).setType(3);
				items.add(photoQuality_high);
				ListItem photoQuality_medium = new ListItem();
				photoQuality_medium.setLeftText(ResourceManager.getString(R.string.camera_setting_medium_text)).setType(3);
				items.add(photoQuality_medium);
				ListItem photoQuality_low = new ListItem();
				photoQuality_low.setLeftText(ResourceManager.getString(R.string.camera_setting_low_text)).setType(3);
				items.add(photoQuality_low);
				break;
			case R.string.camera_setting_photo_resolution_text:
				//拍照分辨率
				adapter.setCheckIndex(1);
				PhotoResolution photoResolutionValue = (PhotoResolution) copterClient.getBallcamParam(BallCamParam.PhotoResolution);
				if (photoResolutionValue != null && photoResolutionValue.getValue() != null) {
					selectIndex = photoResolutionValue.getValue().ordinal();
					adapter.setCheckIndex(selectIndex);
				}
				// Two rows, matched by position to PhotoResolution.Value.
				ListItem photoResolution_12 = new ListItem();
				photoResolution_12.setLeftText("12M").setType(3);
				items.add(photoResolution_12);
				ListItem photoResolution_8 = new ListItem();
				photoResolution_8.setLeftText("8M").setType(3);
				items.add(photoResolution_8);
				break;
			case R.string.camera_setting_video_param_text:
				//录像分辨率
				adapter.setCheckIndex(1);
				VideoResolution videoResolutionValue = (VideoResolution) copterClient.getBallcamParam(BallCamParam.VideoResolution);
				if (videoResolutionValue != null && videoResolutionValue.getValue() != null) {
					selectIndex = videoResolutionValue.getValue().ordinal();
					adapter.setCheckIndex(selectIndex);
				}
				// Eight rows, matched by position to VideoResolution.Value, so adding or
				// reordering a row here also changes which enum value save sends.
				ListItem _4k_24fps = new ListItem();
				_4k_24fps.setLeftText("4k 24fps").setType(3);
				items.add(_4k_24fps);

				ListItem _4k_30fps = new ListItem();
				_4k_30fps.setLeftText("4k 30fps").setType(3);
				items.add(_4k_30fps);

				ListItem _2_7k_24fps = new ListItem();
				_2_7k_24fps.setLeftText("2.7K 24fps").setType(3);
				items.add(_2_7k_24fps);

				ListItem _2_7k_30fps = new ListItem();
				_2_7k_30fps.setLeftText("2.7K 30fps").setType(3);
				items.add(_2_7k_30fps);

				ListItem _1080_25fps = new ListItem();
				_1080_25fps.setLeftText("1080P 25fps").setType(3);
				items.add(_1080_25fps);

				ListItem _1080_30fps = new ListItem();
				_1080_30fps.setLeftText("1080P 30fps").setType(3);
				items.add(_1080_30fps);

				ListItem _1080_60fps = new ListItem();
				_1080_60fps.setLeftText("1080P 60fps").setType(3);
				items.add(_1080_60fps);

				ListItem _1080_120fps = new ListItem();
				_1080_120fps.setLeftText("1080P 120fps").setType(3);
				items.add(_1080_120fps);
				break;
			case R.string.camera_setting_video_quality_text:
				//录像质量
				adapter.setCheckIndex(1);
				VideoQuality videoQualityValue = (VideoQuality) copterClient.getBallcamParam(BallCamParam.VideoQuality);
				if (videoQualityValue != null && videoQualityValue.getValue() != null) {
					selectIndex = videoQualityValue.getValue().ordinal();
					adapter.setCheckIndex(selectIndex);
				}
				//高
				ListItem videoQuality_high = new ListItem();
				videoQuality_high.setLeftText(ResourceManager.getString(R.string.camera_setting_high_text)).setType(3);
				items.add(videoQuality_high);
				ListItem videoQuality_medium = new ListItem();
				videoQuality_medium.setLeftText(ResourceManager.getString(R.string.camera_setting_medium_text)).setType(3);
				items.add(videoQuality_medium);
				ListItem videoQuality_low = new ListItem();
				videoQuality_low.setLeftText(ResourceManager.getString(R.string.camera_setting_low_text)).setType(3);
				items.add(videoQuality_low);
				break;
		}
	}


	@Override
	public void OnClickEvent(View v) {

	}

	//设置相机参数
	protected void writeBollCamParam(BallCamParamTransfer ballCamParamTransfer, OnSdkCallback callback) {
		// Writes only when the copter is connected and both arguments are non-null. Otherwise it
		// calls onFailure synchronously, so save's progress dialog is still dismissed and the
		// failure prompt appears. With a null callback nothing happens.
		if (copterClient.isCopterConnected() && ballCamParamTransfer != null && callback != null) {
            copterClient.writeBallcamParam(ballCamParamTransfer, callback);
        } else if (callback != null) {
            callback.onFailure();
        }
    }

}
