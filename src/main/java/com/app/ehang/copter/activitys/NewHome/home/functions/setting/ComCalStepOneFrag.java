/*
 * First step of compass calibration: plays a tutorial animation while it listens to the
 * accelerometer, gyroscope and magnetometer. Their readings feed a SensorFusion in
 * accelerometer-plus-magnetometer mode. When the magnetometer reports high accuracy, the fragment
 * posts COM_CAL_STEP_TWO and replaces itself with ComCalStepTwoFrag. The sensors are registered
 * from onCreateView and again on resume if they were released. They are released on pause and on
 * destroy.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.setting;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.SensorFusion;
import com.app.ehang.copter.utils.VoiceUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import de.greenrobot.event.EventBus;

public class ComCalStepOneFrag extends BaseFragment implements SensorEventListener {
	private AnimationDrawable animationDrawable;
	private ImageView animationIV;

	@ViewInject(R.id.cCalibrationOne)
	private ImageView cCalibrationOne;
	@ViewInject(R.id.cCalibrationTwo)
	private ImageView cCalibrationTwo;
	@ViewInject(R.id.promptBox)
	private TextView promptBox;

	/**
	 * Azimuth, pitch and roll from SensorFusion after the latest sensor event.
	 */
	private float sensor_x;
	private float sensor_y;
	private float sensor_z;
	protected SensorManager sensorManager = null;
	protected SensorFusion sensorFusion;
	private static short buff_acc = 0;

	private boolean phoneFlag = true;
	private Thread phoneThread;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View vOne = inflater.inflate(R.layout.fragment_com_cal_step_one, container, false);
		animationIV = (ImageView) vOne.findViewById(R.id.animationIV);
		animationIV.setImageResource(R.drawable.animation_cell_mag_tutor);
		animationDrawable = (AnimationDrawable) animationIV.getDrawable();
		// The tutorial animation starts as soon as the view is built, independent of the sensors.
		animationDrawable.start();
		initSensor();
		ViewUtils.inject(this, vOne);
		return vOne;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A null sensorManager marks that the listeners were released by onPause, so they are
		// registered again here. The first resume after onCreateView finds the manager already set
		// and skips registration, which avoids registering twice.
		if (sensorManager == null) {
			initSensor();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		unRegisterSensorManagerListeners();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unRegisterSensorManagerListeners();
	}

	/**
	 * Called from both onPause and onDestroy; the null check turns the second call into a no-op.
	 */
	private void unRegisterSensorManagerListeners() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
			if (sensorFusion!= null) {
				// The fusion data is cleared and the reference dropped, so a later initSensor
				// starts from a fresh SensorFusion.
				sensorFusion.clearData();
				sensorFusion = null;
			}
			sensorManager = null;
			System.gc();
		}
	}

	private void nextView() {
		MessageEvent e = new MessageEvent();
		// The step-two event is posted before the fragment swap. Replacing without a back stack
		// entry removes this fragment, which unregisters its sensors when it pauses.
		e.setEventType(EventType.COM_CAL_STEP_TWO);
		EventBus.getDefault().post(e);
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

		ft.replace(R.id.compassCalibrationFg, new ComCalStepTwoFrag());
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
		
		// Spoken after the commit to mark the move to step two.
		VoiceUtil.getInstance().speak(getString(R.string.next));
	}


	protected void initSensor() {
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		sensorFusion = new SensorFusion();
		sensorFusion.setMode(SensorFusion.Mode.ACC_MAG);
		registerSensorManagerListeners();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Ignores events that arrive after unRegisterSensorManagerListeners has dropped the fusion
		// object.
		if (sensorFusion == null) {
			return;
		}
		switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				// Orientation is recomputed only on accelerometer events and combines them with
				// the latest values stored by setMagnet.
				sensorFusion.setAccel(event.values);
				sensorFusion.calculateAccMagOrientation();
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				sensorFusion.setMagnet(event.values);
				break;
			case Sensor.TYPE_GYROSCOPE:
				sensorFusion.gyroFunction(event);
				break;
		}
		sensor_x = (float) sensorFusion.getAzimuth();
		sensor_y = (float) sensorFusion.getPitch();
		sensor_z = (float) sensorFusion.getRoll();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// 磁力计精度达到最高时进入下一步
		if(sensor.getType()==Sensor.TYPE_MAGNETIC_FIELD&&SensorManager.SENSOR_STATUS_ACCURACY_HIGH==accuracy){
			nextView();
		}
	}

	public void registerSensorManagerListeners() {
		// All three sensors use the SENSOR_DELAY_GAME rate and deliver to this fragment's
		// onSensorChanged.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
				SensorManager.SENSOR_DELAY_GAME);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_GAME);
	}
}
