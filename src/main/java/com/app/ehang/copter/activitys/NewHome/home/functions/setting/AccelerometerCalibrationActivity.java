/*
 * Walks the user through a six-position accelerometer calibration driven by the copter client.
 * onCreate starts the calibration with a step listener. Each confirm press shows a progress dialog
 * and sends doCalacc for the CalcAccStep constant at index currentStep. When the client reports a
 * step, the listener stores its ordinal; then, on the UI thread, it marks the previous step done,
 * highlights the new one and dismisses the dialog. A success, failure or timeout step opens
 * AccResultActivity with the matching result and closes this screen. The back key is consumed, so
 * the sequence cannot be left midway.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.ToastUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class AccelerometerCalibrationActivity extends BaseActivity {

	@ViewInject(R.id.btn_confirm)
	TextView btn_confirm;
	@ViewInject(R.id.tv_step1)
	TextView tv_step1;
	@ViewInject(R.id.tv_step2)
	TextView tv_step2;
	@ViewInject(R.id.tv_step3)
	TextView tv_step3;
	@ViewInject(R.id.tv_step4)
	TextView tv_step4;
	@ViewInject(R.id.tv_step5)
	TextView tv_step5;
	@ViewInject(R.id.tv_step6)
	TextView tv_step6;
	@ViewInject(R.id.tv_message)
	TextView tv_message;
    @ViewInject(R.id.iv_acc_bg)
    ImageView iv_acc_bg;

    /**
     * Compared against CalcAccStep ordinals held in currentStep; the values 1 to 6 select tv_step1
     * to tv_step6.
     */
    private static final int STEP_1 = 1;
    private static final int STEP_2 = 2;
    private static final int STEP_3 = 3;
    private static final int STEP_4 = 4;
    private static final int STEP_5 = 5;
    private static final int STEP_6 = 6;


    private static final int STEP_NONE = 2;
    private static final int STEP_ING = 0;
    private static final int STEP_DONE = 1;

    /**
     * Starts at 1, so a confirm press before any callback sends CalcAccStep.values()[1].
     */
    private int currentStep = STEP_1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accelerometer_calibration);
		ViewUtils.inject(this);

		ActionBarBean actionBarBean =  ActionBarBean.build().setTitle(ResourceManager.getString(R.string.calibrate_acceleromters_title_text));
		initActionBar(actionBarBean);

		// The listener is the only path that advances currentStep and leaves this screen with a
		// result.
		copterClient.beginCalAcc(new CopterClient.OnCalcAccStepListener(){


			@Override
			public void onStep(final CopterClient.CalcAccStep calcAccStep) {
				// The Runnable reads the field, not this local value, when it later runs on the UI
				// thread.
				currentStep = calcAccStep.ordinal();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
			            // For example, ordinal 3 marks step 2 finished and highlights step 3; for
			            // ordinal 1, step_done(0) matches no case, and ordinals outside 1 to 6
			            // change no view.
			            step_done(currentStep - 1);
			            step_ing(currentStep);

			            dismissProgressDialog();

                        Intent intent = new Intent(getApplicationContext(), AccResultActivity.class);
                        Bundle bundle = new Bundle();
                        // Any other constant leaves the screen open, waiting for the next confirm
                        // press.
                        switch(calcAccStep){
                            case success:
                                bundle.putString(AccResultActivity.RESULT, AccResultActivity.RESULT_SUCCESS);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                finish();
                                break;
                            case failure:
                                bundle.putString(AccResultActivity.RESULT, AccResultActivity.RESULT_FAILED);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                finish();
                                break;
                            case timeout:
                                bundle.putString(AccResultActivity.RESULT, AccResultActivity.RESULT_TIMEOUT);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                finish();
                                break;
                        }

                    }
                });
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallowing the back key keeps the user here until a result screen replaces this one.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			return true;
		}

		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// 隐藏虚拟键
		hideNavigationBar();
	}

	@Override
	@OnClick({ R.id.btn_confirm })
	public void OnClickEvent(View view) {
		switch (view.getId()) {
		case R.id.btn_confirm:
			// Checked before the dialog is shown, so an unconnected tap only produces a toast.
			if (copterClient == null || !copterClient.isCopterConnected()) {
				ToastUtil.showLongToast(getApplicationContext(), ResourceManager.getString(R.string.failed_to_connect_to_drone_text));
				return;
			}
			
			showProgressDialog(ResourceManager.getString(R.string.calibrating_text));

            // currentStep doubles as an index into values(); after a callback with ordinal 2, the
            // next press sends values()[2]. The value must stay within the enum's range.
            CopterClient.CalcAccStep calcAccStep = CopterClient.CalcAccStep.values()[currentStep];
			copterClient.doCalacc(calcAccStep);
			break;
		default:
			break;
		}
	}

	/**
	 * Highlights the ring, background image and instruction text for steps 1 to 6; any other value
	 * changes no view but is still stored in currentStep.
	 */
	private void step_ing(int step) {
        TextView tv = null;
		switch (step) {
		case STEP_1:
            tv_step1.setBackgroundResource(R.mipmap.icon_red_ring_ing);
            iv_acc_bg.setImageResource(R.mipmap.acc_bg_one);
			tv = tv_step1;
            tv_message.setText(R.string.acc_step_1_text);
			break;
		case STEP_2:
			tv_step2.setBackgroundResource(R.mipmap.icon_red_ring_ing);
            iv_acc_bg.setImageResource(R.mipmap.acc_bg_two);
			tv = tv_step2;
            tv_message.setText(R.string.acc_step_2_text);
			break;
		case STEP_3:
			tv_step3.setBackgroundResource(R.mipmap.icon_red_ring_ing);
            iv_acc_bg.setImageResource(R.mipmap.acc_bg_three);
            tv_message.setText(R.string.acc_step_3_text);
			tv = tv_step3;
			break;
        case STEP_4:
            tv_step4.setBackgroundResource(R.mipmap.icon_red_ring_ing);
            iv_acc_bg.setImageResource(R.mipmap.acc_bg_four);
            tv_message.setText(R.string.acc_step_4_text);
            tv = tv_step4;
            break;
        case STEP_5:
            tv_step5.setBackgroundResource(R.mipmap.icon_red_ring_ing);
            iv_acc_bg.setImageResource(R.mipmap.acc_bg_five);
            tv_message.setText(R.string.acc_step_5_text);
            tv = tv_step5;
            break;
        case STEP_6:
            tv_step6.setBackgroundResource(R.mipmap.icon_red_ring_ing);
            iv_acc_bg.setImageResource(R.mipmap.acc_bg_six);
            tv_message.setText(R.string.acc_step_6_text);
            tv = tv_step6;
            break;

		default:
			break;
		}
		
		if (tv != null) {
			// The highlighted step takes tv_step1's padding and text colours and an 18sp text
			// size.
			tv.setPadding(tv_step1.getPaddingLeft(), tv_step1.getPaddingTop(), tv_step1.getPaddingRight(), tv_step1.getPaddingBottom());
			tv.setTextSize(18);
			tv.setTextColor(tv_step1.getTextColors());
		}

		// On the callback path this is the same value the listener already wrote.
		currentStep = step;// 设置当前步骤
	}

	/**
	 * Replaces the ring with the finished icon and clears the label's text; values outside 1 to 6
	 * leave every view unchanged.
	 */
	private void step_done(int step) {
        TextView tv = null;
		switch (step) {
		case STEP_1:
			tv_step1.setBackgroundResource(R.mipmap.icon_ring_finish);
			tv = tv_step1;
			break;
		case STEP_2:
			tv_step2.setBackgroundResource(R.mipmap.icon_ring_finish);
			tv = tv_step2;
			break;
		case STEP_3:
			tv_step3.setBackgroundResource(R.mipmap.icon_ring_finish);
			tv = tv_step3;
			break;
        case STEP_4:
            tv_step4.setBackgroundResource(R.mipmap.icon_ring_finish);
            tv = tv_step4;
            break;
        case STEP_5:
            tv_step5.setBackgroundResource(R.mipmap.icon_ring_finish);
            tv = tv_step5;
            break;
        case STEP_6:
            tv_step6.setBackgroundResource(R.mipmap.icon_ring_finish);
            tv = tv_step6;
            break;



		default:
			break;
		}
		
		if (tv != null) {
			tv.setText("");
		}
		if (currentStep >= 6) {
		}
	}

	private void step_none(int step) {
		switch (step) {

		default:
			break;
		}
	}

}
