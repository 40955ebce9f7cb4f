package com.app.ehang.copter.activitys.camera.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.utils.CameraUtil;

/**
 * Steps to join the ball camera's Wi-Fi, with a button to the phone's Wi-Fi settings. Once the
 * phone is on the camera Wi-Fi it finishes with HAD_SWITCH_WIFI; left before that, the result is
 * HAD_NOT_SWITCH_WIFI.
 */
public class StepsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_steps);
		initActionBar(ActionBarBean.build().setTitle(getString(R.string.go_to_connect_camera_wifi)).setLeftButton(R.drawable.back_icon)
				.setLeftButtonClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				}));
		setResult(StaticValues.HAD_NOT_SWITCH_WIFI);
		findViewById(R.id.btnStepsOpenWifiSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (CameraUtil.isCameraWifi().isCameraWifi) {
			setResult(StaticValues.HAD_SWITCH_WIFI);
			finish();
		}
	}
}
