/*
 * A menu dialog that inflates its own layout, registers itself as the click listener of its
 * buttons, and opens one settings activity per button before dismissing itself. The camera entry
 * shows only when the gimbal version is known and the ball-camera firmware passes a version check,
 * so this menu offers camera settings only in that case.
 */
package com.app.ehang.copter.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.CameraSettingActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.CompassCalibrationActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.ConfigurationsActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.NewAdvancedSettingActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.dialog.base.BaseDialog;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.StringUtil;

public class SettingMenuDialog extends BaseDialog implements View.OnClickListener {
	@Override
	protected void init() {
		super.init();
	}

	//校准
	View btn_calibration;
	//相机
	View btn_camera;
	//属性
	View btn_property;
	
	View view = null;
	GlobalDialog globalDialog = null;

	/**
	 * Kept apart from the dialog's context because onClick starts every settings screen from this
	 * activity.
	 */
	Activity activity;
	public SettingMenuDialog(Activity activity) {
		super(activity, R.style.myDialog,null);
		// Must be inflated before initView runs, since initView looks up every button inside this
		// view.
		view = LayoutInflater.from(context).inflate(R.layout.widget_setting_menu_dialog_new,
				null);
		this.activity = activity;
		setContentView(view);
		initView();
	}
	
	private void initView() {
		if(view!=null)
		{
			btn_property = view.findViewById(R.id.btn_property);
			btn_camera = view.findViewById(R.id.btn_camera);
			btn_calibration = view.findViewById(R.id.btn_calibration);


			if (btn_property != null)
			{
				btn_property.setOnClickListener(this);
			}
			if (btn_calibration != null)
			{
				btn_calibration.setOnClickListener(this);
			}
			if(btn_camera !=null){
				btn_camera.setOnClickListener(this);
				// Blank gimbal version or firmware not newer than the threshold hides the camera
				// button; this is decided once, at construction, from the shared copter client's
				// state at that moment.
				if(StringUtil.isBlank(GhostBaseActivity.copterClient.getGimbalVersion())
						||!CopterUtil.newInstance().BallCamFirmwareGreaterThan(CopterUtil.CAMBALL_FIRMWARE_199))
				{
					btn_camera.setVisibility(View.GONE);
				}
			}

		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_config :
			activity.startActivity(new Intent(activity, ConfigurationsActivity.class));
			break;
		case R.id.btn_property :
			activity.startActivity(new Intent(activity, NewAdvancedSettingActivity.class));
			break;

		case R.id.btn_camera :
			activity.startActivity(new Intent(activity, CameraSettingActivity.class));
			break;


		case R.id.btn_calibration :
			activity.startActivity(new Intent(activity, CompassCalibrationActivity.class));
			break;
			
		}
		// Runs after the switch for any clicked id, matched or not, so every press closes the
		// menu.
		this.dismiss();
	}

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			this.dismiss();
			break;

		default:
			break;
		}
		// Returning false leaves the touch unconsumed, so other handlers still receive it after
		// the release has dismissed the dialog.
		return false;
	}
	

	/*
	 * EventBus处理方法该方法由EventBus同步或异步执行，可按需选择线程
	 */
    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case RECEIVE_MESSAGES:
        
                break;
            

            default:
                break;
        }
    }
    
    public interface OnConfirmClick{
		void OnClick(View view);
	}
	
	public interface OnCancelClick{
		void OnClick(View view);
	}

}
