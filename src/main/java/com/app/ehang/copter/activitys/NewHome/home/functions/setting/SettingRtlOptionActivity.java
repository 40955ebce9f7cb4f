/*
 * Reads and writes the copter's RTL_ALT parameter through a seek bar showing 10–50 m, with
 * progress p meaning p+10. readRtlHeight and writeRtlHeight each start a background thread. The
 * thread puts a request into ParameterThread.Parameter_queue every 500 ms while its volatile flag
 * stays set. Replies arrive as GET_PARAMETER events on the main thread. An RTL_ALT reply clears
 * readFlag, clamps the value, and stores it in the shared NewAdvancedSettingActivity.rtlHeight. If
 * a write was pending, that reply also closes the page. The Done button is enabled only while the
 * slider differs from rtlHeight. A disconnect, destroy or dialog cancel clears the flags, which
 * stops the loops.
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
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.ParameterThread;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import de.greenrobot.event.EventBus;

/**
 * 智能返航高度设置页面
 */
public class SettingRtlOptionActivity extends BaseActivity {
    @ViewInject(R.id.sb_rtl)
    SeekBar sb_rtl;//设置高度进度条
    @ViewInject(R.id.tvCurrentValue)
    TextView tvCurrentValue;//当前的值
    private int currentProgress;
    GlobalDialog globalDialog = null;
    /**
     * Upper and lower bounds in metres, used both to clamp replies and to gate writes.
     */
    private static final int MAX_VALUE = 50;
    private static final int MIN_VALUE = 10;
    Thread readRtlHeightThread, writeRtlHeightThread;
    /**
     * Both flags are volatile because the UI thread clears them while the polling threads read
     * them in their loop condition.
     */
    volatile boolean writeFlag = false;
    volatile boolean readFlag = false;

    @Override
    public void OnClickEvent(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_rtl_setting);
        ViewUtils.inject(this);

        //初始化ab顶部
        initActionbar();
        //初始化滑动条
        initSeekBar();
        //获取返航高度
        readRtlHeight();
    }

    @Override
    protected void onDestroy() {
        // Clearing the flags lets any running polling thread leave its loop within one 500 ms
        // sleep.
        readFlag = false;
        writeFlag = false;
        super.onDestroy();
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case COPTER_DISCONNECT:
                // Reacts only while a read or write is pending, and ends it.
                if (readFlag || writeFlag) {
                    writeFlag = false;
                    readFlag = false;
                    dismissProgressDialog();
                    GlobalDialog globalDialog = new GlobalDialog(this);
                    globalDialog.setTitle(R.string.dialog_Prompt);
                    globalDialog.setMessage(R.string.setting_failed_please_try_again_text);
                    globalDialog.setShowCancelBtn(false);
                    globalDialog.show();
                }
                break;
            case GET_PARAMETER:
                Parameter parameter = (Parameter) event.getArgs();
                switch (parameter.getType()) {
                    case PARAMETER:
                        // An RTL_ALT reply is accepted only while a read or a write is pending;
                        // during a write it serves as the confirmation.
                        if (StringUtil.equals(parameter.getKey(), "RTL_ALT") && (readFlag || writeFlag)) {// 返航高度
                            LogUtils.d("读取返航高度成功--" + parameter.getValue());
                            readFlag = false;
                            // The raw value is divided by 100, rounded, then clamped: 2549 gives
                            // 25, 6000 gives 50, 800 gives 10.
                            double temp = parameter.getValue() / 100.0;
                            int rtl = (int) Math.round(temp);
                            //判断是否超出最大返航
                            if (rtl >= MAX_VALUE) {
                                rtl = MAX_VALUE;
                            } else if (rtl <= MIN_VALUE) {
                                rtl = MIN_VALUE;
                            }
                            // Shared with the settings page as the last height confirmed by the
                            // copter.
                            NewAdvancedSettingActivity.rtlHeight = rtl;
                            // setProgress fires onProgressChanged only when the progress changes, so
                            // currentProgress and the label are also set here before the check below.
                            sb_rtl.setProgress(rtl - 10);
                            currentProgress = rtl;
                            tvCurrentValue.setText(getString(R.string.setting_tv_current_m_text, currentProgress));
                            dismissProgressDialog();
                            // Posted after both reads and confirmed writes.
                            EventBus.getDefault().post(new MessageEvent(EventType.SAVE_COPTER_SETTING_SUCCESS));
                            // currentProgress was just set equal to rtlHeight, so Done is disabled
                            // after every accepted reply.
                            if ((NewAdvancedSettingActivity.rtlHeight == currentProgress) && right_text_btn != null) {//与飞控中的值相同时禁用完成按钮
                                right_text_btn.setEnabled(false);
                            }
                            // A pending write ends here: the reply is taken as success, a toast
                            // shows, and the page closes.
                            if (writeFlag) {
                                writeFlag = false;
                                ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.write_Setting_done_text));
                                finish();
                            }
                        }
                        break;
                }
                break;
        }

    }


    /**
     * 读取智能返航高度
     */
    private void readRtlHeight() {
        // When the copter is not connected, nothing is read and no progress dialog appears.
        if (copterClient.isCopterConnected()) {
            readFlag = true;
            showProgressDialog(ResourceManager.getString(R.string.reading_copter_setting_text));
            // The read dialog cannot be dismissed, so only an RTL_ALT reply or a disconnect ends
            // the read.
            getProgressDialog().setCancelable(false);
            readRtlHeightThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // InterruptedException is only logged, so the loop keeps resending until
                    // readFlag is cleared.
                    while (readFlag) {
                        try {
                            ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.READ_PARAMETER, "RTL_ALT"));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        LogUtils.d("读取返航高度");
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            readRtlHeightThread.start();
        }
    }

    private void initSeekBar() {
        sb_rtl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 means 10 m, and Done is enabled only when the value differs from the
                // copter's stored height.
                currentProgress = (progress + 10);
                if (NewAdvancedSettingActivity.rtlHeight == currentProgress) {//与飞控中的值相同时禁用完成按钮
                    if (right_text_btn != null)
                        right_text_btn.setEnabled(false);
                } else {
                    if (right_text_btn != null)
                        right_text_btn.setEnabled(true);
                }
                tvCurrentValue.setText(getString(R.string.setting_tv_current_m_text, currentProgress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void initActionbar() {
        ActionBarBean actionBarBean = ActionBarBean.build().setTitle(getString(R.string.setting_return_height_text)).setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //当前和之前的值不一样的时候
                if (NewAdvancedSettingActivity.rtlHeight != currentProgress) {
                    GlobalDialog dialog = new GlobalDialog(SettingRtlOptionActivity.this);
                    dialog.setTitle(R.string.dialog_Prompt);
                    dialog.setMessage(R.string.changes_are_not_saved_do_you_want_to_save_changes);
                    dialog.setCancelBtnText(R.string.no_save_changes);
                    dialog.setShowCancelBtn(true);
                    dialog.setOnCancelClick(new GlobalDialog.OnCancelClick() {
                        @Override
                        public void OnClick(View view) {
                            finish();
                        }
                    });
                    dialog.setConfirmBtnText(R.string.setting_page_done_text);
                    dialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
                        @Override
                        public void OnClick(View view) {
                            writeRtlHeight();
                        }
                    });
                    dialog.show();
                } else {
                    finish();
                }

            }
        }).setRightTextBtn(ResourceManager.getString(R.string.setting_page_done_text)).setRightTextBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeRtlHeight();
            }
        });
        initActionBar(actionBarBean);
    }

    private void showPromptDialog(String title, String message) {
        globalDialog = new GlobalDialog(this);
        globalDialog.setTitle(title);
        globalDialog.setMessage(message);
        globalDialog.setShowCancelBtn(false);
        globalDialog.show();
    }

    /**
     * 写入智能返航高度 返航高度规划在10-50
     */
    private void writeRtlHeight() {
        if (!copterClient.isCopterConnected()) {
            showPromptDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.drone_is_not_connected_cannot_change_flight_preferences_text));
        } else if (currentProgress >= MIN_VALUE && currentProgress <= MAX_VALUE) {
            showProgressDialog(ResourceManager.getString(R.string.writing_parameters_text));
            // Cancelling the progress dialog clears writeFlag, which ends the resend loop without
            // a confirmation.
            getProgressDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    writeFlag = false;
                }
            });
            writeFlag = true;
            writeRtlHeightThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (writeFlag) {
                        try {
                            // The height goes out multiplied by 100, so 30 m is sent as 3000,
                            // repeated every 500 ms until writeFlag clears.
                            ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.WRITE_PARAMETER, "RTL_ALT", currentProgress * 100));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        LogUtils.d("写入返航高度=" + (currentProgress * 100));
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            writeRtlHeightThread.start();
        }
    }

}
