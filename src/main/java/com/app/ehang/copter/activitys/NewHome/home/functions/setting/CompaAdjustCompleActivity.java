/*
 * Shows the result of a compass calibration from two fractions passed in the intent. pre1 is shown
 * as a percentage, and pre2 both rotates a pointer by pre2 × 100 degrees and is shown as the
 * deviation percentage. The screen offers done when the deviation is 10 or less, and continue when
 * it is higher or when CompassCheckFragment.isCompassFinish is false. Both buttons clear the
 * shared compass lists in GhostBaseActivity. Continue also posts COM_CAL_AGAIN so the calibration
 * runs again.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.fragments.CompassCheckFragment;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

public class CompaAdjustCompleActivity extends BaseActivity {

	@ViewInject(R.id.tvPreValue)
	TextView tvPreValue;
	@ViewInject(R.id.tvDoneCheck)
	Button tvDoneCheck;
	@ViewInject(R.id.tvContinueCheck)
	Button tvContinueCheck;
	@ViewInject(R.id.pointer)
	ImageView pointer;
	@ViewInject(R.id.tvDeviation)
	TextView tvDeviation;
	@ViewInject(R.id.compass_msg)
	TextView compass_msg;

	private double pre1;
	private double pre2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compa_adjust_comple);
		ViewUtils.inject(this);
		ActionBarBean actionBarBean = ActionBarBean.build().setTitle(getString(R.string.compass_calibration))
				.setLeftButton(R.drawable.back_icon)
				.setLeftButtonClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		initActionBar(actionBarBean);

		// 获取intent传来的信息
		Intent intent = getIntent();
		// Missing extras default to 0, which shows 0% and leaves the pointer unrotated.
		pre1 = intent.getDoubleExtra("pre1", 0);
		pre2 = intent.getDoubleExtra("pre2", 0);

		initView();
	}

	@OnClick({ R.id.tvDoneCheck, R.id.tvContinueCheck })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvDoneCheck:
			// The shared compass lists are emptied so the next calibration starts with no earlier
			// samples.
			GhostBaseActivity.compassList.clear();
			GhostBaseActivity.compassList2.clear();
			finish();
			break;
		case R.id.tvContinueCheck:
			finish();
			// finish() only schedules the close, so the lists are still cleared and the event
			// posted after it.
			GhostBaseActivity.compassList.clear();
			GhostBaseActivity.compassList2.clear();
			EventBus.getDefault().post(
					new MessageEvent(EventType.COM_CAL_AGAIN));
			break;
		default:
			break;
		}

	}

	private void initView() {

		if(tvPreValue!=null) {
			// Fraction to percent, cut down by the int cast. Example: pre1 = 0.873 gives 87.3,
			// shown as "87%".
			double tempPre1 = pre1 * 100;

			LogUtils.d("tempPre1="+tempPre1);
			tvPreValue.setText((int) tempPre1 + "%");
		}

		double tempPre2 = pre2 * 100;
		LogUtils.d("tempPre2="+tempPre2);

		// Rotates from 0 to tempPre2 degrees around the image centre, and setFillAfter keeps the
		// pointer at the end angle. Example: pre2 = 0.12 turns it 12 degrees and shows "12%".
		RotateAnimation rotateAnimation = new RotateAnimation(0, (float) tempPre2,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(1000);
		rotateAnimation.setFillAfter(true);
		pointer.startAnimation(rotateAnimation);
		// The threshold uses the truncated value, so 10.9 becomes 10, is not above 10 and keeps
		// done visible.
		if (compass_msg != null && (int)tempPre2>10) {
			compass_msg.setText(getResources().getString(R.string.deviation_too_high));
			tvDoneCheck.setVisibility(View.GONE);
			tvContinueCheck.setVisibility(View.VISIBLE);
			tvDeviation.setTextColor(getResources().getColor(R.color.c1));
			compass_msg.setTextColor(getResources().getColor(R.color.c1));
		}else {
			tvContinueCheck.setVisibility(View.GONE);
			tvDoneCheck.setVisibility(View.VISIBLE);
		}

		tvDeviation.setText((int) tempPre2 + "%");
		// Runs after the deviation check and overrides it: an unfinished calibration forces
		// continue and replaces the message even when the deviation is low.
		if(!CompassCheckFragment.isCompassFinish){
			tvContinueCheck.setVisibility(View.VISIBLE);
			tvDoneCheck.setVisibility(View.GONE);
			compass_msg.setText(getResources().getString(R.string.compass_not_finsh_text));
		}
	}

}
