/*
 * Shows the outcome of an accelerometer calibration, passed in under the RESULT intent extra, and
 * announces that calibration has ended over EventBus. onCreate reads the result string, sets the
 * title, adjusts the views, then posts ACC_CALIBRATION_DONE. For failure and timeout, initView
 * swaps the icon, both messages and the button label; success keeps the layout as inflated. The
 * back button reopens the calibration screen only after a failure, and closes this screen in every
 * case.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

public class AccResultActivity extends BaseActivity {

	/**
	 * Key of the intent extra; its value is expected to be one of the three constants below,
	 * compared with StringUtil.equals.
	 */
	public static final String RESULT = "result";
	public static final String RESULT_SUCCESS = "result_success";
	public static final String RESULT_FAILED = "result_failed";
	public static final String RESULT_TIMEOUT = "result_timeout";
	@ViewInject(R.id.iv_image)
	ImageView iv_image;
	@ViewInject(R.id.btn_back)
	TextView btn_back;
	@ViewInject(R.id.tv_message)
	TextView tv_message;
	@ViewInject(R.id.tv_message2)
	TextView tv_message2;
	String result = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_acc_result);
		ViewUtils.inject(this);
		
		// The launching intent must carry extras, as AccelerometerCalibrationActivity supplies
		// with a Bundle; the value is kept for initView and the back button.
		result = getIntent().getExtras().getString(RESULT);
		ActionBarBean actionBarBean =  ActionBarBean.build().setTitle(ResourceManager.getString(R.string.calibrate_acceleromters_title_text));
		initActionBar(actionBarBean);

		initView();
		
		// Posted after the views are set, once for each creation of this screen.
		EventBus.getDefault().post(new MessageEvent(EventType.ACC_CALIBRATION_DONE));
	}

	@Override
	@OnClick({R.id.btn_back})
	public void OnClickEvent(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			// Only a failed result leads back to calibration; a timeout just closes this screen.
			if (StringUtil.equals(result, RESULT_FAILED)) {
				startActivity(new Intent(this,AccelerometerCalibrationActivity.class));
			}
			
			finish();
			break;

		default:
			break;
		}
	}

	private void initView() {
		// A null or unrecognised result matches neither inner branch, so the inflated layout stays
		// unchanged.
		if (!StringUtil.equals(result, RESULT_SUCCESS)) {//加速度失败
			if (StringUtil.equals(result, RESULT_FAILED)) {
				iv_image.setImageResource(R.mipmap.icon_note_fail);
				tv_message.setText(R.string.calibration_failed_text);
                tv_message2.setText(R.string.accelerometer_offset_is_too_high_text);
                btn_back.setText(R.string.acc_Re_calibrate_text);
			} else if (StringUtil.equals(result, RESULT_TIMEOUT)) {//加速度超时
				iv_image.setImageResource(R.mipmap.icon_note_fail);
				tv_message.setText(R.string.calibration_timeout_text);
                tv_message2.setText(R.string.calibration_timeout_restart_the_drone_and_try_again_text);
                btn_back.setText(R.string.acc_Re_calibrate_text);
			} 
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Resets the shared client's isRequstParamFailed flag when this screen is destroyed.
        copterClient.isRequstParamFailed = false;
	}

}
