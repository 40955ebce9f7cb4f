/*
 * Lets the user choose a take-off height of 10–30 m, with progress p meaning p+10, starting from
 * copterUtil.getTakeOffAlt(). On Done, saveTakeoffHeight stores the value locally under
 * "TAKE_OFF_ARL" and writes it to the copter as RTL_ALT_FINAL. The write runs on a background
 * thread that queues a WRITE_PARAMETER request every 500 ms while writeFlag is set. A
 * GET_PARAMETER event carrying RTL_ALT_FINAL clears the flag, closes the progress dialog and
 * finishes the page. writeFlag is volatile because the UI thread clears it on a reply, a dialog
 * cancel or onDestroy to stop that loop.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.bean.Parameter;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.ParameterThread;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import de.greenrobot.event.EventBus;

/**
 * 飞控参数设置-起飞高度页面
 */
public class SettingTakeOffOptionActivity extends BaseActivity {

    @ViewInject(R.id.sb_rtl)
    SeekBar sb_takeoff;//设置高度进度条
    @ViewInject(R.id.tvCurrentValue)
    TextView tvCurrentValue;//当前的值
    /**
     * Height in metres, always the seek bar progress plus 10, and also the value the write thread
     * sends.
     */
    private int currentProgress;//当前高度
    Thread writeFinalRtlHeightThread;
    volatile boolean writeFlag = false;

    @Override
    public void OnClickEvent(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_take_off_setting);
        ViewUtils.inject(this);
        //初始化ab顶部
        initActionbar();
        //初始化滑动条
        initSeekBar();

    }


    private void initSeekBar() {
        sb_takeoff.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 5 shows and stores 15 m.
                currentProgress = (progress + 10);
                tvCurrentValue.setText("当前:" + currentProgress + "米");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The listener is already installed, so setProgress below updates currentProgress and the
        // label whenever it changes the progress.
        currentProgress = copterUtil.getTakeOffAlt();//读取起飞高度
        //之前的起飞高度不符合限制，赋初始值
        if (currentProgress < 10 || currentProgress > 30) {
            // An out-of-range reading such as 45 falls back to 10 m, giving progress 0.
            currentProgress = 10;
        }
        //初始化
        sb_takeoff.setProgress(currentProgress - 10);
    }

    private void initActionbar() {
        ActionBarBean actionBarBean = ActionBarBean.build().setTitle("起飞高度").setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }).setRightTextBtn(ResourceManager.getString(R.string.setting_page_done_text)).setRightTextBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTakeoffHeight();
            }
        });
        initActionBar(actionBarBean);
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case GET_PARAMETER:
                Parameter parameter = (Parameter) event.getArgs();
                switch (parameter.getType()) {
                    case PARAMETER:
                        // Any RTL_ALT_FINAL reply ends the write and closes the page, whether or
                        // not this page started one.
                        if (StringUtil.equals(parameter.getKey(), "RTL_ALT_FINAL")) {// 最终返回高度
                            LogUtils.d("写入最终返航高度完成 " + parameter.getValue());
                            writeFlag = false;
                            dismissProgressDialog();
                            finish();
                        }
                        break;
                }
                break;
        }

    }

    /**
     * 保存起飞高度参数修改-自己本地
     */
    private void saveTakeoffHeight() {
        // The local copy is kept only for 10–30 m, but the success event is posted either way.
        if (currentProgress >= 10 && currentProgress <= 30) {
            PreferenceUtil.putInt("TAKE_OFF_ARL", currentProgress);//自己设置参数
        }
        EventBus.getDefault().post(new MessageEvent(EventType.SAVE_COPTER_SETTING_SUCCESS));//保存成功
        //写入最终返航高度
        writeFinalRtlHeight();
        // The dialog is shown only when a write started. Cancelling it clears writeFlag.
        if (writeFlag) {
            showProgressDialog(ResourceManager.getString(R.string.writing_parameters_text));
            getProgressDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    writeFlag = false;
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Lets a running write thread leave its loop after the page goes away.
        writeFlag = false;
        super.onDestroy();
    }

    /**
     * 写入最终返航高度
     */
    private void writeFinalRtlHeight() {
        // A write already pending starts no second thread. When the copter is disconnected,
        // nothing is written, writeFlag stays false, and the page stays open.
        if (!writeFlag && copterClient.isCopterConnected()) {
            if (currentProgress < 10 || currentProgress > 30)  //只允许10--30
                return;
            writeFlag = true;
            writeFinalRtlHeightThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (writeFlag) {
                        try {
                            // The height goes out multiplied by 100, so 20 m is sent as 2000.
                            ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.WRITE_PARAMETER, "RTL_ALT_FINAL", currentProgress * 100));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        LogUtils.d("写入最终返航高度=" + (currentProgress * 100));
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            writeFinalRtlHeightThread.start();
        }
    }


}
