/*
 * Plays a looping guide animation for compass calibration and uses the accelerometer to check that
 * the phone has been tilted in all six directions. A sensor listener writes the latest x, y, z
 * readings into fields, and a background thread polls them every 50 ms, setting one bit in
 * buff_acc for each direction reached. When all six bits are set, the thread stops itself and
 * posts SHOW_DRAW_DONE, which the main-thread handler turns into speech, a toast, a short
 * vibration and finish(). Skipping or destroying the activity clears phoneFlag to end the thread
 * and unregisters the listener.
 */
package com.app.ehang.copter.activitys;

import android.content.Context;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.dialog.PromptDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.app.ehang.copter.widget.GifView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

public class Draw8TipsActivity extends BaseActivity {
    @ViewInject(R.id.config_step_gif)
    GifView config_step_gif = null;

    protected SensorManager sensorManager = null;
    private SensorListener sensorListener;
    /**
     * Latest accelerometer components, written by the sensor callback and read by the polling
     * thread; all start at zero.
     */
    private float sensor_x, sensor_y, sensor_z;
    /**
     * Directions reached so far, one bit each from 0x01 to 0x20; bits are only OR-ed in and are
     * reset to zero once all six are seen.
     */
    private short buff_acc = 0;

    private Thread phoneThread;
    //通过该参数来控制线程的停止
    private boolean phoneFlag = true;

    PromptDialog promptDialog = null;
    Vibrator vibrator = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_draw_8);
        ViewUtils.inject(Draw8TipsActivity.this);
        config_step_gif.setMovieResource(R.raw.draw_8);
        initSensor();
        initPhoneThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        phoneFlag = false;

        unRegisterSensorManagerListeners();
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case SHOW_DRAW_DONE:
                VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.compass_calibration_is_succeed_text));
                ToastUtil.showShortToast(getApplicationContext(), R.string.compass_calibration_is_succeed_text);
                vibrator = (Vibrator) App.context.getSystemService(Context.VIBRATOR_SERVICE);
                // Pattern {0, 100} means no delay, then 100 ms of vibration; repeat index -1 plays
                // it once.
                long[] pattern = {0, 100};
                vibrator.vibrate(pattern, -1);
                finish();
                break;
            case CLOSE_OTHER_WINDOW:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    @OnClick({R.id.btn_skip})
    public void OnClickEvent(View view) {
        super.OnClickEvent(view);
        switch (view.getId()) {
            case R.id.btn_skip:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 注销 sensorManager
     */
    private void unRegisterSensorManagerListeners() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
            // Nulling the field stops a second call from unregistering again.
            sensorManager = null;
            System.gc();
        }

    }

    protected void initSensor() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorListener = new SensorListener() {
            @Override
            public void onAccuracyChanged(int sensor, int accuracy) {

            }

            @Override
            public void onSensorChanged(int sensor, float[] values) {
                sensor_x = values[0];
                sensor_y = values[1];
                sensor_z = values[2];
            }
        };
        registerSensorManagerListeners();
    }


    public void registerSensorManagerListeners() {
        // Uses the older SensorListener interface with the accelerometer at game rate, feeding
        // onSensorChanged above.
        sensorManager.registerListener(sensorListener,
                SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
    }

    private void initPhoneThread() {
        phoneThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (phoneFlag) {
                    double acc;
                    // Each axis is divided by the vector's length, so the tests compare direction,
                    // not strength: reading (7, 0, 7) gives acc ≈ 9.90 and x/acc ≈ 0.707 > 0.6,
                    // setting 0x01 and also 0x10 for z. Before any reading all values are 0, acc
                    // is 0 and every ratio is NaN, so no bit is set.
                    acc = Math.sqrt((double) (sensor_x * sensor_x + sensor_y * sensor_y + sensor_z * sensor_z));
                    if (sensor_x / acc > 0.6) {
                        buff_acc |= 0x0001;//手机左转
                    }
                    if (sensor_x / acc < -0.6) {
                        buff_acc |= 0x0002;//手机右转
                    }
                    if (sensor_y / acc > 0.6) {
                        buff_acc |= 0x0004;//手机前压
                    }
                    if (sensor_y / acc < -0.6) {
                        buff_acc |= 0x0008;//手机后压
                    }
                    if (sensor_z / acc > 0.6) {
                        buff_acc |= 0x0010;//手机后仰
                    }
                    if (sensor_z / acc < -0.6) {
                        buff_acc |= 0x0020;//手机前倾
                    }
                    // 0x3f is all six bits together (0x01|0x02|0x04|0x08|0x10|0x20); they may be
                    // collected in any order and over any length of time.
                    if ((buff_acc & 0x3f) == 0x3f) {
                        Log.e("test", "success");
                        phoneFlag = false;
                        // Posted from the background thread; onEventMainThread receives it on the
                        // UI thread, where finish() is called.
                        EventBus.getDefault().post(new MessageEvent(EventType.SHOW_DRAW_DONE));
                        buff_acc = 0;
                    }

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        phoneThread.start();
    }


}
