package com.app.ehang.copter.activitys.NewHome.home.functions.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.fragments.CompassCheckFragment;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.CompassBean;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.VoiceUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Second and third compass calibration steps. The user turns the level drone a full circle, then
 * turns it a full circle again nose down, while the drone's magnetometer samples come in
 * (GET_COMPASS_DATA; the second compass fills GhostBaseActivity.compassList2). A step ends when its
 * samples have pointed every way round. Then the middle of each compass's samples is written as its
 * offsets, and CompaAdjustCompleActivity shows the spread of the field strength before (pre1) and
 * after (pre2) the offsets, as fractions of its mean.
 */
public class ComCalStepTwoFrag extends BaseFragment {
	private static final int SECTORS = 12;
	private final boolean[] covered = new boolean[SECTORS];
	private final List<CompassBean> samples = new ArrayList<>();
	/**
	 * Index in samples of the first sample of step three.
	 */
	private int verticalStart = -1;
	private TextView tvComCalProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_com_cal_step_two, container, false);
		tvComCalProgress = (TextView) v.findViewById(R.id.tvComCalProgress);
		GhostBaseActivity.compassList.clear();
		GhostBaseActivity.compassList2.clear();
		if (BaseActivity.isConnectBluetooth()) {
			BaseActivity.copterClient.reGetStreamData();
			BaseActivity.copterClient.getCopterSENSORSData(); // the magnetometer samples (RAW_SENSORS)
		} else {
			ToastUtil.showMidToast(getActivity(), getString(R.string.bluetoothIsNotConnected));
		}
		showProgress();
		return v;
	}

	@Override
	public void onEventMainThread(MessageEvent event) {
		if (event.getEventType() == EventType.GET_COMPASS_DATA && getActivity() != null
				&& !getActivity().isFinishing()) {
			samples.add((CompassBean) event.getArgs());
			// The middle moves as samples come in, so the step's samples are placed again each time.
			double[] c = center(samples);
			Arrays.fill(covered, false);
			for (CompassBean bean : samples.subList(Math.max(verticalStart, 0), samples.size())) {
				// Level, the turn moves the field round the drone's x-y plane; nose down, round y-z.
				double angle = verticalStart >= 0 ? Math.atan2(bean.zmag - c[2], bean.ymag - c[1])
						: Math.atan2(bean.ymag - c[1], bean.xmag - c[0]);
				covered[(int) ((angle + Math.PI) / (2 * Math.PI) * SECTORS) % SECTORS] = true;
			}
			showProgress();
			if (coveredCount() == SECTORS) {
				nextStep();
			}
		}
		super.onEventMainThread(event);
	}

	private int coveredCount() {
		int count = 0;
		for (boolean b : covered) {
			if (b) count++;
		}
		return count;
	}

	private void showProgress() {
		tvComCalProgress.setText(getString(R.string.com_cal_directions_covered, coveredCount(), SECTORS));
	}

	private void nextStep() {
		if (verticalStart < 0) {
			verticalStart = samples.size();
			Arrays.fill(covered, false);
			showProgress();
			EventBus.getDefault().post(new MessageEvent(EventType.COM_CAL_STEP_THREE));
			VoiceUtil.getInstance().speak(getString(R.string.next));
			return;
		}
		double[] c1 = center(samples);
		double pre1 = spread(samples, new double[3]);
		double pre2 = spread(samples, c1);
		Map<String, Float> offsets = new HashMap<>();
		offsets.put("COMPASS_OFS_X", (float) -c1[0]);
		offsets.put("COMPASS_OFS_Y", (float) -c1[1]);
		offsets.put("COMPASS_OFS_Z", (float) -c1[2]);
		List<CompassBean> samples2 = new ArrayList<>(GhostBaseActivity.compassList2);
		if (!samples2.isEmpty()) {
			double[] c2 = center(samples2);
			offsets.put("COMPASS_OFS2_X", (float) -c2[0]);
			offsets.put("COMPASS_OFS2_Y", (float) -c2[1]);
			offsets.put("COMPASS_OFS2_Z", (float) -c2[2]);
		}
		if (BaseActivity.isConnectBluetooth()) {
			BaseActivity.copterClient.setCompassParam(offsets);
		}
		CompassCheckFragment.isCompassFinish = true;
		Intent intent = new Intent(getActivity(), CompaAdjustCompleActivity.class);
		intent.putExtra("pre1", pre1);
		intent.putExtra("pre2", pre2);
		startActivity(intent);
		getActivity().finish();
	}

	/**
	 * Middle of the samples' range on each axis.
	 */
	private static double[] center(List<CompassBean> list) {
		double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
		double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
		for (CompassBean bean : list) {
			double[] m = {bean.xmag, bean.ymag, bean.zmag};
			for (int i = 0; i < 3; i++) {
				min[i] = Math.min(min[i], m[i]);
				max[i] = Math.max(max[i], m[i]);
			}
		}
		return new double[]{(min[0] + max[0]) / 2, (min[1] + max[1]) / 2, (min[2] + max[2]) / 2};
	}

	/**
	 * Standard deviation of the samples' distances from c, over their mean; 0 without samples.
	 */
	private static double spread(List<CompassBean> list, double[] c) {
		double sum = 0, sumSq = 0;
		for (CompassBean bean : list) {
			double dx = bean.xmag - c[0], dy = bean.ymag - c[1], dz = bean.zmag - c[2];
			double r = Math.sqrt(dx * dx + dy * dy + dz * dz);
			sum += r;
			sumSq += r * r;
		}
		if (list.isEmpty() || sum == 0) {
			return 0;
		}
		double mean = sum / list.size();
		return Math.sqrt(Math.max(sumSq / list.size() - mean * mean, 0)) / mean;
	}
}
