/*
 * A dialog with a spinning icon and an optional message, plus a text-only variant that hides the
 * spinner. Each constructor shows the dialog before setting its layout, so creating one puts it on
 * screen at once and the caller must dismiss it. setMessage later writes into whichever text view
 * the chosen mode made visible.
 */
package com.app.ehang.copter.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.utils.StringUtil;

public class MyProgressDialog extends Dialog {
	private String TAG = "MyProgressDialog";
	String info=null;
	TextView tvInfo,tvLoadingInfo;//进度提示说明
	ImageView loading_icon;
	Context context;
	Animation operatingAnimForwardRotation;
	/**
	 * tvLoadingInfo is not looked up here, so setMessage on such a dialog always writes to tvInfo.
	 */
	public MyProgressDialog(Context context,String info) {
		super(context, R.style.myDialog);
		this.context = context;
		this.show();
		Window window = getWindow();
		window.setContentView(R.layout.dialog_progress);
		tvInfo = (TextView)window.findViewById(R.id.tvInfo);
		loading_icon = (ImageView)window.findViewById(R.id.loading_icon);
		runCircle();
		if(StringUtil.isBlank(info)){
			tvInfo.setVisibility(View.GONE);
		}else {
			tvInfo.setText(info);
		}
		this.info = info;
	}

	/**
	 * With isHideCircle true, the spinner and tvInfo are hidden and the message moves to
	 * tvLoadingInfo, even when blank. With false, the spinner starts as in the two-argument
	 * constructor.
	 */
	public MyProgressDialog(Context context, String info, boolean isHideCircle) {
		super(context, R.style.myDialog);
		this.context = context;
		this.show();
		Window window = getWindow();
		window.setContentView(R.layout.dialog_progress);
		tvLoadingInfo = (TextView)window.findViewById(R.id.tvLoadingInfo);
		tvInfo = (TextView)window.findViewById(R.id.tvInfo);
		loading_icon = (ImageView)window.findViewById(R.id.loading_icon);
		if(StringUtil.isBlank(info)){
			tvInfo.setVisibility(View.GONE);
		}else {
			tvInfo.setText(info);
		}
		this.info = info;
		if (!isHideCircle) {
			//如果是显示circle
			runCircle();//开始进度动画
		} else {
			loading_icon.setVisibility(View.GONE);
			tvInfo.setVisibility(View.GONE);
			tvLoadingInfo.setVisibility(View.VISIBLE);
			tvLoadingInfo.setText(info);
		}
	}

	public void show(){
		super.show();
	}
	/**
	 * Loads a new animation instance on each call and starts it on loading_icon, replacing any
	 * animation already running there.
	 */
	public void runCircle(){
		// 加载动画
		operatingAnimForwardRotation = AnimationUtils.loadAnimation(context,
				R.anim.bluetooth_searching_rotatation);
		// 添加匀速转动动画
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnimForwardRotation.setInterpolator(lin);
		loading_icon.startAnimation(operatingAnimForwardRotation);
		Log.d(TAG, "runCircle()");
	}
	public void setMessage(String info){
		// The loading-text view takes priority whenever it is visible. In text-only mode a blank
		// message empties that view instead of hiding it.
		if(tvLoadingInfo != null && tvLoadingInfo.getVisibility() == View.VISIBLE){
			tvLoadingInfo.setText(info);
		}else if(StringUtil.isBlank(info)){
			tvInfo.setVisibility(View.GONE);
		}else {
			tvInfo.setText(info);
			tvInfo.setVisibility(View.VISIBLE);
		}
	}
	public void dismiss(){
		super.dismiss();
	}

	/**
	 * Returns the text given to the constructor, because setMessage does not update info.
	 */
	public String getMessage() {
		return info;
	}
}
