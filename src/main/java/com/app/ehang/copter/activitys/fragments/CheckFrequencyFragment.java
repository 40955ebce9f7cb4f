/*
 * Runs the pairing check screen. Tapping the start button posts a PAIRING event on the default
 * EventBus and opens a checking dialog, whose cancel button posts STOP_PAIR. When a PAIR_SUCCESS
 * event reaches onEventMainThread, the handler clears VersionUpdateActivity.isNoAsk, closes the
 * checking dialog and shows one confirmation prompt that finishes the host activity. Every event
 * is then passed on to the base class handler.
 */
package com.app.ehang.copter.activitys.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.VersionUpdateActivity;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;
import com.app.ehang.copter.bean.DialogMessage;
import com.app.ehang.copter.dialog.PromptDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

public class CheckFrequencyFragment extends BaseFragment{
	AlertDialog ad=null;
	PromptDialog promptDialog=null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fm_check_frequency,container,false);
		// Binds the @OnClick handler to tvStartCheck in the inflated layout. Without it, the start
		// button does nothing.
		ViewUtils.inject(this,view);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	@OnClick({R.id.tvStartCheck})
	public void OnClickEvent(View view) {
		super.OnClickEvent(view);

		switch (view.getId()){
			case R.id.tvStartCheck:
				EventBus.getDefault().post(new MessageEvent(EventType.PAIRING));

				showStartCheckDialog();
				break;
		}
	}

	private void showStartCheckDialog(){
		ad = new AlertDialog.Builder(getActivity()).create();
		// show() runs before setContentView so that the custom checking layout replaces the
		// dialog's default content instead of being replaced by it.
		ad.show();
		ad.setCanceledOnTouchOutside(false);
		Window window = ad.getWindow();
		window.setContentView(R.layout.dialog_checking);

		TextView tvCancel = (TextView) window.findViewById(R.id.tvCancel);
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EventBus.getDefault().post(new MessageEvent(EventType.STOP_PAIR));

				ad.dismiss();
			}
		});
	}

	@Override
	public void onEventMainThread(MessageEvent event) {
		switch (event.getEventType()){
			case PAIR_SUCCESS:
				VersionUpdateActivity.isNoAsk = false;
				// The null check covers a success event that arrives before any check dialog was
				// opened.
				if(ad!=null&&ad.isShowing()){
					ad.dismiss();
				}

				String str = getString(R.string.pair_success_text);

				// a success prompt is already on screen
				if (promptDialog != null && promptDialog.isShowing()) {

				} else {
					// A prompt is built only when none is showing, so repeated success events
					// never stack prompts.
					DialogMessage dialogMessage = new DialogMessage();
					dialogMessage.setTitle(str);
					dialogMessage.setBtnRightTile(getString(R.string.dialog_confirm));
					dialogMessage.setBtnRightListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							promptDialog.dismiss();
							getActivity().finish();
						}
					});
					promptDialog = new PromptDialog(getActivity(), dialogMessage);
					promptDialog.show();
				}
				break;
		}

		// The base handler runs after the local handling, for every event type.
		super.onEventMainThread(event);
	}
}
