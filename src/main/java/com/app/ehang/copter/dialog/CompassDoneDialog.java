/*
 * Shows the result of a compass calibration as a modal dialog. Two fractional readings passed to
 * the constructor are shown as whole percentages, and the second one also turns a pointer and
 * decides which buttons appear. Building the dialog also requests stream data from the copter
 * client, or shows a toast when Bluetooth is not connected. The continue and done buttons both
 * clear the two shared compass lists in GhostBaseActivity and post an EventBus message,
 * COMPASS_AGAIN or COMPASS_FINISH, so another screen can restart or end the calibration.
 */
package com.app.ehang.copter.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.fragments.CompassCheckFragment;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.DialogMessage;
import com.app.ehang.copter.dialog.base.BaseDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.ToastUtil;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

public class CompassDoneDialog extends BaseDialog {
	View view = null;
	TextView tvPreValue,tvDeviation,tvCurrentValue,tvDoneCheck,tvContinueCheck;
	@Override
	protected void init() {
		super.init();
	}
	private double pre1,pre2;
	TextView compass_msg;
	ImageView pointer;
	/**
	 * temp1 and temp2 are fractions where 1.0 means 100%. They must be stored before initView
	 * runs, because initView reads pre1 and pre2 to fill the labels.
	 */
	public CompassDoneDialog(Context context,DialogMessage dialogMessage,double temp1,double temp2) {
		super(context, R.style.myDialog,dialogMessage);
		view = LayoutInflater.from(context).inflate(R.layout.dialog_check_done, null);
		this.pre1=temp1;
		this.pre2=temp2;
		setContentView(view);
		initView();
		openStream();
	}

	private void openStream() {
		// reGetStreamData is called on the shared copterClient only when BaseActivity reports a
		// Bluetooth link; otherwise only a toast is shown.
		if(BaseActivity.isConnectBluetooth()){
            BaseActivity.copterClient.reGetStreamData();
		}else {
			ToastUtil.showMidToast(context,context.getResources().getString(R.string.bluetoothIsNotConnected));
		}
	}

	private void initView() {
		if(view != null){
			tvPreValue = (TextView)view.findViewById(R.id.tvPreValue);
			tvDeviation = (TextView)view.findViewById(R.id.tvDeviation);
			tvCurrentValue = (TextView)view.findViewById(R.id.tvCurrentValue);
			tvDoneCheck = (TextView)view.findViewById(R.id.tvDoneCheck);
			tvContinueCheck = (TextView)view.findViewById(R.id.tvContinueCheck);
			tvContinueCheck.setOnClickListener(this);
			pointer=(ImageView)view.findViewById(R.id.pointer);
			compass_msg=(TextView)view.findViewById(R.id.compass_msg);

			if(tvPreValue!=null){
				double tempPre1=pre1*100;
				LogUtils.d("tempPre1="+tempPre1);
				// The cast truncates rather than rounds: 0.457 becomes 45.7 and shows "45%".
				tvPreValue.setText((int)tempPre1+"%");
			}
			if(tvCurrentValue!=null){
				double tempPre2=pre2*100;
				LogUtils.d("tempPre2="+tempPre2);
				tvCurrentValue.setText((int)tempPre2+"%");
				// The pointer turns around its own centre from 0 to the percentage value read as
				// degrees. setFillAfter keeps it at that end angle after the 1000 ms run instead
				// of snapping back.
				RotateAnimation animation=new RotateAnimation(0,(float) tempPre2,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
				animation.setDuration(1000);
				animation.setFillAfter(true);
				pointer.startAnimation(animation);
				// This uses the truncated value. For example, 0.105 gives 10.5, which truncates to
				// 10 and is not above 10, so the continue button is hidden. A reading of 0.12
				// gives 12, which shows the calibrate text and the button.
				if(compass_msg!=null&&(int)tempPre2>10) {
					compass_msg.setText(context.getString(R.string.calibrate_the_compass_text));
					tvContinueCheck.setVisibility(View.VISIBLE);
				}else {
					tvContinueCheck.setVisibility(View.GONE);
				}
				// Deviation shows the same truncated value as the current reading.
				tvDeviation.setText((int)tempPre2+"%");
			}

			if(tvDoneCheck != null){
				tvDoneCheck.setOnClickListener(this);
			}
			// This check comes last so it overrides the visibility chosen above. While the static
			// finish flag is false, continue is shown and done is hidden whatever the reading.
			if(!CompassCheckFragment.isCompassFinish){
				//如果罗盘没有校准完成
				tvContinueCheck.setVisibility(View.VISIBLE);
				tvDoneCheck.setVisibility(View.GONE);
				compass_msg.setText(context.getString(R.string.compass_not_finsh_text));
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog){
		super.onDismiss(dialog);
	}

	@Override
	public void onEventMainThread(MessageEvent event) {
		EventType eventType = event.getEventType();
		switch(eventType){
		case OTHER:
			break;
		}
	}
	
      
	@Override
	public void onClick(View v) {
		// Both branches clear compassList and compassList2 before posting. Whatever reacts to
		// COMPASS_AGAIN or COMPASS_FINISH therefore starts with empty lists.
		switch(v.getId()){
		case R.id.tvContinueCheck:
			dismiss();
			GhostBaseActivity.compassList.clear();
			GhostBaseActivity.compassList2.clear();
			EventBus.getDefault().post(new MessageEvent(EventType.COMPASS_AGAIN));
			break;
		case R.id.tvDoneCheck:
			GhostBaseActivity.compassList.clear();
			GhostBaseActivity.compassList2.clear();
			dismiss();
			//向罗盘校准页面发送消息
			EventBus.getDefault().post(new MessageEvent(EventType.COMPASS_FINISH));
			break;
		}
	}
	 @Override
		public boolean onTouch(View v, MotionEvent event) {
		   switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		            break;
		        case MotionEvent.ACTION_MOVE:
		            break;
		        case MotionEvent.ACTION_UP:
		        	switch(v.getId()){
		        	
		        	}
		            break;
		        case MotionEvent.ACTION_CANCEL:
		            break;
		        default:
		            break;
		    }
			// Every action goes on to BaseDialog's handling; the switch changes nothing.
			return super.onTouch(v, event);
		}

}
