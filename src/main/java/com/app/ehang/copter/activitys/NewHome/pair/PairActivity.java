/*
 * Hosts the binding screen: it places a PairingFragment in the fgPairingContext container and
 * turns the fragment's PAIRING and STOP_PAIR bus events into startpair and stoppair calls on
 * copterClient. The action bar's back button goes through the fragment's onDetach, which, unless
 * pairing already succeeded, stops pairing and finishes this activity with result 2.
 */
package com.app.ehang.copter.activitys.NewHome.pair;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.ConnectGuiderFragment;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.ResourceManager;
import com.lidroid.xutils.util.LogUtils;

/**
 * 绑定设备页面
 * 
 */
public class PairActivity extends BaseActivity {
	Fragment fragment;

	FragmentManager fragmentManager = getSupportFragmentManager();
	/**
	 * The transaction is begun once, when the activity object is built, and is committed in
	 * initView, so initView can run only once per instance.
	 */
	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_home_activity_pair);
		ActionBarBean actionBarBean = ActionBarBean.build().setTitle(ResourceManager.getString(R.string.bind_device))
				.setLeftButtonClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						fragment.onDetach();
					}
				});
		initActionBar(actionBarBean);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Resets the static pairing flag on ConnectGuiderFragment when this screen goes away,
		// whether pairing succeeded or not.
		ConnectGuiderFragment.isPairingCopter = false;
		super.onDestroy();
	}

	private void initView() {
		fragment = new PairingFragment();
		Bundle bundle = new Bundle();
		fragment.setArguments(bundle);
		fragmentTransaction.replace(R.id.fgPairingContext, fragment);
		fragmentTransaction.commit();
	}

	@Override
	public void onEventMainThread(MessageEvent event) {
		EventType eventType = event.getEventType();
		switch (eventType) {
		case PAIRING:
			LogUtils.d("PAIRING");

			copterClient.startpair();

			break;
		case STOP_PAIR:
			copterClient.stoppair();
			break;
		}
	}
}
