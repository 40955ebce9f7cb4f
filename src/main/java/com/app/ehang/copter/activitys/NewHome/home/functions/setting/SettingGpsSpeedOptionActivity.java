/*
 * Shows and changes the copter's GPS-mode flight speed as one of four steps (10, 20, 30 or 40
 * km/h) on a snapping seek bar, and keeps a fast/slow alt-hold speed choice saved through the
 * DataBaseThread queue. On create it starts a background loop that queues a WPNAV_SPEED read every
 * 500 ms. onEventMainThread takes the GET_PARAMETER reply, converts it to km/h, selects the
 * matching step and clears readFlag to stop the loop. Done, or saving on back, starts a similar
 * loop that writes WPNAV_SPEED and WPNAV_LOIT_SPEED until a reply for each arrives, then closes
 * the screen. The volatile flags are shared between the UI thread and these loops, and clearing
 * them is what ends a loop.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.setting;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.Parameter;
import com.app.ehang.copter.bean.thread.Type;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.DataBaseThread;
import com.app.ehang.copter.thread.ParameterThread;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import de.greenrobot.event.EventBus;

public class SettingGpsSpeedOptionActivity extends BaseActivity {


    /**
     * Injected by ViewUtils.inject in onCreate; after every release its progress is snapped by
     * onStopTrackingTouch to one of the four step positions.
     */
    @ViewInject(R.id.sb_gps_speed)
    SeekBar sb_gps_speed;
    @ViewInject(R.id.tvCurrentValue)
    TextView tvCurrentValue;
    @ViewInject(R.id.rb_fast)
    RadioButton rb_fast;
    @ViewInject(R.id.rb_slow)
    RadioButton rb_slow;
    @ViewInject(R.id.rg_altHold)
    RadioGroup rg_altHold;
    /**
     * The four step labels under the bar; setTextViewColor resets all four before highlighting
     * one, so exactly one is highlighted at a time.
     */
    @ViewInject(R.id.tv_level_1)
    TextView tv_level_1;
    @ViewInject(R.id.tv_level_2)
    TextView tv_level_2;
    @ViewInject(R.id.tv_level_3)
    TextView tv_level_3;
    @ViewInject(R.id.tv_level_4)
    TextView tv_level_4;
    /**
     * Background loops started by readSpeed and writeSpeed; each runs until readFlag or writeFlag
     * is cleared, and these references are never used to stop them.
     */
    Thread readRtlHeightThread=null;
    Thread writeRtlHeightThread=null;

    /**
     * Latest confirmation built for a 30 or 40 km/h choice, kept so onDestroy can dismiss it if it
     * is still open; each showFastDialog call replaces it.
     */
    GlobalDialog fastDialog=null;

    /**
     * Bar positions of the four speed steps. They are static, so values that onResume loads from
     * gps_setting_values also hold for later instances. Each default lies in one of the snapping
     * bands: 5 in 0-24, 35 in 25-49, 65 in 50-74, 95 in 75-100.
     */
    private static int _10_KILOMETER=5;
    private static int _20_KILOMETER=35;
    private static int _30_KILOMETER=65;
    private static int _40_KILOMETER=95;

    /**
     * Holds the alt-hold speed level; the radio listeners change it in place and hand it to the
     * database queue.
     */
    private CopterSetting copterSetting;

    private void getCopterSetting(){
        copterSetting= copterUtil.getCopterSetting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views must be injected before initView and initSeekBar use them, and
        // copterSetting must be loaded before initView reads its level.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_gps_speed_setting);
        ViewUtils.inject(this);
        getCopterSetting();
        readSpeed();// 读取GPS飞行速度
        initView();
        initActionbar();
        initSeekBar();
    }

    private void initView(){
        // The radio is checked before any listener is attached, so restoring the saved level
        // neither opens the fast dialog nor queues a save.
        if(copterSetting.getAltHoldSpeedLevel()== CopterSetting.AltHoldSpeedLevel.fast){
            rg_altHold.check(R.id.rb_fast);
        }else{
            rg_altHold.check(R.id.rb_slow);
        }
        // Choosing fast must be confirmed. This listener and the group listener both fire; the
        // group listener only sets fast in memory, and the save happens only on confirm.
        rb_fast.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    final GlobalDialog globalDialog=new GlobalDialog(SettingGpsSpeedOptionActivity.this);
                    globalDialog.setTitle(getString(R.string.setting_are_you_sure_very_fast_text));
                    globalDialog.setMessage(R.string.are_you_sure_chang_gps_gears_message_text);
                    globalDialog.setCancelBtnText(R.string.dialog_cancel);
                    globalDialog.setConfirmBtnText(R.string.dialog_confirm);
                    globalDialog.setShowCancelBtn(true);
                    globalDialog.setCancelable(false);
                    globalDialog.setOnCancelClick(new GlobalDialog.OnCancelClick() {
                        @Override
                        public void OnClick(View view) {
                            // Checking slow fires the group listener, which sets slow and queues
                            // the save, so the next line only sets the same level again.
                            rb_slow.setChecked(true);
                            copterSetting.setAltHoldSpeedLevel(CopterSetting.AltHoldSpeedLevel.slow);
                        }
                    });
                    globalDialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
                        @Override
                        public void OnClick(View view) {
                            copterSetting.setAltHoldSpeedLevel(CopterSetting.AltHoldSpeedLevel.fast);
                            try {
                                // An interrupt here leaves the save unqueued, with only a printed
                                // trace.
                                DataBaseThread.DB_queue.put(new Type(1002, copterSetting));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    globalDialog.show();
                }
            }
        });
        rg_altHold.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Slow is saved at once; fast is only set in memory here, because rb_fast's
                // confirm handler does the save.
                switch (checkedId){
                    case R.id.rb_slow:
                        copterSetting.setAltHoldSpeedLevel(CopterSetting.AltHoldSpeedLevel.slow);
                        try {
                            DataBaseThread.DB_queue.put(new Type(1002, copterSetting));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.rb_fast:
                        copterSetting.setAltHoldSpeedLevel(CopterSetting.AltHoldSpeedLevel.fast);
                        break;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clearing both flags ends the read and write loops at their next check, within about 500
        // ms, so they stop queuing parameter requests after the screen is gone.
        if (fastDialog != null) {
            if (fastDialog.isShowing()) {
                fastDialog.dismiss();
            }
        }
        readFlag = false;
        writeFlag = false;
        super.onDestroy();
    }

    private void initSeekBar() {
        // These look up the same ids that ViewUtils.inject already filled.
        tv_level_1 = (TextView) findViewById(R.id.tv_level_1);
        tv_level_2 = (TextView) findViewById(R.id.tv_level_2);
        tv_level_3 = (TextView) findViewById(R.id.tv_level_3);
        tv_level_4 = (TextView) findViewById(R.id.tv_level_4);


        // Format for the current-value text; its argument is the km/h step as an integer.
        final String str = ResourceManager.getString(R.string.setting_tv_current_kmh_text);
        sb_gps_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Snapping happens only on release, so the bar moves freely while dragged. The
                // bands stay 25 wide whatever positions onResume loaded; releasing at 62 falls in
                // 50-74 and jumps to _30_KILOMETER.
                int progress = seekBar.getProgress();
                //限制进度为特定值
                if (progress >= 0 && progress < 25) {
                    seekBar.setProgress(_10_KILOMETER);
                } else if (progress >= 25 && progress < 50) {
                    seekBar.setProgress(_20_KILOMETER);
                } else if (progress >= 50 && progress < 75) {
                    seekBar.setProgress(_30_KILOMETER);
                } else if (progress >= 75 && progress <= 100) {
                    seekBar.setProgress(_40_KILOMETER);
                }

                //根据值设置文字颜色
                progress = seekBar.getProgress();
                // Progress is read again after snapping; any position not equal to the first three
                // steps takes the 40 km/h branch.
                String speed;
                if (progress == _10_KILOMETER) {
                    speed = String.format(str, 10);
                    showSpeed = 10;
                    setTextViewColor(tv_level_1, ResourceManager.getResources().getColor(R.color.c9), R.mipmap.bg_selected_blue);
                } else if (progress == _20_KILOMETER) {
                    speed = String.format(str, 20);
                    showSpeed = 20;
                    setTextViewColor(tv_level_2, ResourceManager.getResources().getColor(R.color.c9), R.mipmap.bg_selected_blue);
                } else if (progress == _30_KILOMETER) {
                    speed = String.format(str, 30);
                    showSpeed = 30;
                    setTextViewColor(tv_level_3, ResourceManager.getResources().getColor(R.color.c11), R.mipmap.bg_selected_yellow);
                    // The 30 and 40 km/h steps ask for confirmation; cancelling puts the bar back
                    // to myIndex.
                    showFastDialog();
                } else {
                    setTextViewColor(tv_level_4, ResourceManager.getResources().getColor(R.color.c1), R.mipmap.bg_selected_red);
                    speed = String.format(str, 40);
                    showFastDialog();
                    showSpeed = 40;
                }
                tvCurrentValue.setText(speed);
                // Done is enabled only when the chosen position differs from the one last read
                // from the copter.
                if (myIndex == progress) {
                    if (right_text_btn != null)
                        right_text_btn.setEnabled(false);
                } else {
                    if (right_text_btn != null)
                        right_text_btn.setEnabled(true);
                }
            }
        });
    }

    /**
     * Holds the last dialog built by showPromptDialog.
     */
    GlobalDialog globalDialog;


    /**
     * Builds a new confirmation on each call. Only cancel has a handler: it restores the bar,
     * highlight and text for myIndex and disables Done.
     */
    private void showFastDialog() {
        fastDialog = new GlobalDialog(SettingGpsSpeedOptionActivity.this);
        fastDialog.setTitle(getString(R.string.setting_are_you_sure_text));
        fastDialog.setMessage(R.string.are_you_sure_chang_gps_speed_message_text);

        fastDialog.setCancelBtnText(R.string.dialog_cancel);
        fastDialog.setConfirmBtnText(R.string.dialog_confirm);

        fastDialog.setShowCancelBtn(true);
        fastDialog.setCancelable(false);
        fastDialog.setOnCancelClick(new GlobalDialog.OnCancelClick() {
            @Override
            public void OnClick(View view) {
                sb_gps_speed.setProgress(myIndex);
                // Any myIndex not equal to the first three positions shows the 40 km/h step.
                if (myIndex == _10_KILOMETER) {
                    setTextViewColor(tv_level_1, ResourceManager.getResources().getColor(R.color.c9), R.mipmap.bg_selected_blue);
                    showSpeed = 10;
                } else if (myIndex == _20_KILOMETER) {
                    setTextViewColor(tv_level_2, ResourceManager.getResources().getColor(R.color.c9), R.mipmap.bg_selected_blue);
                    showSpeed = 20;
                } else if (myIndex == _30_KILOMETER) {
                    setTextViewColor(tv_level_3, ResourceManager.getResources().getColor(R.color.c11), R.mipmap.bg_selected_yellow);
                    showSpeed = 30;
                } else {
                    setTextViewColor(tv_level_4, ResourceManager.getResources().getColor(R.color.c1), R.mipmap.bg_selected_red);
                    showSpeed = 40;
                }
                tvCurrentValue.setText(String.format(ResourceManager.getString(R.string.setting_tv_current_kmh_text),showSpeed));
                right_text_btn.setEnabled(false);
            }
        });
        fastDialog.show();
    }

    /**
     * All four labels are reset first, then this label gets the color and the drawable below its
     * text. setBounds is needed because setCompoundDrawables draws with the drawable's own bounds.
     */
    private void setTextViewColor(TextView tv, int color, int imageID) {
        resetTextViewColor();
        tv.setTextColor(color);
        Drawable drawable = ResourceManager.getResources().getDrawable(imageID);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv.setCompoundDrawables(null, null, null, drawable);
    }

    private void resetTextViewColor() {
        tv_level_1.setTextColor(ResourceManager.getResources().getColor(R.color.c4));
        tv_level_2.setTextColor(ResourceManager.getResources().getColor(R.color.c4));
        tv_level_3.setTextColor(ResourceManager.getResources().getColor(R.color.c4));
        tv_level_4.setTextColor(ResourceManager.getResources().getColor(R.color.c4));
        // One drawable instance is shared by all four labels, which show it with the same bounds.
        Drawable drawable = ResourceManager.getResources().getDrawable(R.mipmap.bg_noselect);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv_level_1.setCompoundDrawables(null, null, null, drawable);
        tv_level_2.setCompoundDrawables(null, null, null, drawable);
        tv_level_3.setCompoundDrawables(null, null, null, drawable);
        tv_level_4.setCompoundDrawables(null, null, null, drawable);
    }

    @Override
    public void OnClickEvent(View view) {

    }

    /**
     * Back and Done both call writeSpeed when the user wants to save; the screen then closes only
     * once the write completes in onEventMainThread.
     */
    private void initActionbar() {
        ActionBarBean actionBarBean = ActionBarBean.build()
                .setTitle(getString(R.string.setting_speed_under_gps_mode_text))
                .setLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This compares the bar position last read from the copter with the
                        // position now chosen, as Done does. If they differ, the user is asked
                        // whether to save before leaving.
                        if (sb_gps_speed.getProgress() != myIndex) {
                            GlobalDialog globalDialog = new GlobalDialog(SettingGpsSpeedOptionActivity.this);
                            globalDialog.setTitle(R.string.dialog_Prompt);
                            globalDialog.setMessage(R.string.changes_are_not_saved_do_you_want_to_save_changes);
                            globalDialog.setCancelBtnText(R.string.no_save_changes);
                            globalDialog.setShowCancelBtn(true);
                            globalDialog.setOnCancelClick(new GlobalDialog.OnCancelClick() {
                                @Override
                                public void OnClick(View view) {
                                    finish();
                                }
                            });
                            globalDialog.setConfirmBtnText(R.string.setting_page_done_text);
                            globalDialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
                                @Override
                                public void OnClick(View view) {
                                    writeSpeed();
                                }
                            });
                            globalDialog.show();
                        } else {
                            finish();
                        }
                    }
                })
                .setRightTextBtn(ResourceManager.getString(R.string.setting_page_done_text))
                .setRightTextBtnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Writes the chosen step; this button is disabled while the bar matches
                        // myIndex.
                        writeSpeed();
                    }
                });
        initActionBar(actionBarBean);
    }

    /**
     * Label texts and bar positions of the four steps, loaded in onResume.
     */
    private String[] textStrings;
    int[] values;

    @Override
    protected void onResume() {
        super.onResume();
        // Loaded on every resume. Each array is applied only when it has exactly four entries;
        // otherwise the labels keep their layout text and the positions keep their current static
        // values.
        textStrings = getResources().getStringArray(R.array.gps_speed_level_texts);
        values = ResourceManager.getResources().getIntArray(R.array.gps_setting_values);
        if (textStrings.length == 4) {
            tv_level_1.setText(textStrings[0]);
            tv_level_2.setText(textStrings[1]);
            tv_level_3.setText(textStrings[2]);
            tv_level_4.setText(textStrings[3]);
        }
        if (values.length == 4) {
            _10_KILOMETER = values[0];
            _20_KILOMETER = values[1];
            _30_KILOMETER = values[2];
            _40_KILOMETER = values[3];
        }
    }


    /**
     * Bar position of the speed last read from the copter, 0 until a read completes. It is
     * compared with the bar to enable Done and used to revert a cancelled fast choice.
     */
    int myIndex = 0;
    /**
     * Chosen speed in km/h, only ever 10, 20, 30 or 40; writeSpeed converts it to cm/s.
     */
    int showSpeed = 10;

    /**
     * Each is set when a GET_PARAMETER reply for its key arrives during a read or write. The write
     * loop stops queuing a key once its flag is set.
     */
    volatile boolean wpnav_speed;
    volatile boolean wpnav_loit_speed;

    /**
     * True while the read loop should run; cleared on completion, disconnect, cancel or destroy.
     */
    volatile boolean readFlag = false;


    @Override
    public void onEventMainThread(MessageEvent event) { // 解析消息事件
        switch (event.getEventType()) {
            case GET_PARAMETER:
                Parameter parameter = (Parameter) event.getArgs();
                int mySpeed = 0;
                if (parameter != null) {
                    if (readFlag||writeFlag) {
                        if (StringUtil.equals(parameter.getKey(), "WPNAV_SPEED")) {
                            // Converts cm/s to whole km/h, rounding half up: 833 gives 833 × 3.6 /
                            // 100 = 29.988, plus 0.5 is 30.488, truncated to 30.
                            mySpeed = (int) (parameter.getValue() * 3.6 / 100.0 + 0.5);
                            wpnav_speed = true;
                            // The read speed is also stored in the static
                            // NewAdvancedSettingActivity.speed.
                            NewAdvancedSettingActivity.speed = mySpeed;
                        } else if (StringUtil.equals(parameter.getKey(), "WPNAV_LOIT_SPEED")) {
                            mySpeed = (int) (parameter.getValue() * 3.6 / 100.0 + 0.5);
                            wpnav_loit_speed = true;
                        }
                        // A reply marks its parameter answered. The read asks for WPNAV_SPEED only
                        // (readSpeed marks the loiter speed answered); a write waits for both.
                        if (wpnav_speed && wpnav_loit_speed) {
                            LogUtils.d("读取速度完成=" + NewAdvancedSettingActivity.speed);
                            dismissProgressDialog();
                            EventBus.getDefault().post(new MessageEvent(EventType.SAVE_COPTER_SETTING_SUCCESS));
                            // mySpeed comes from the reply that completed the pair, so during a
                            // write it is from whichever key answered last. Up to 15 is the 10
                            // km/h step, 16-25 is 20, 26-35 is 30 (25 is taken by the branch
                            // above), and anything higher is 40; 30 selects the third step.
                            if (mySpeed <= 15) {
                                myIndex = _10_KILOMETER;
                                showSpeed = 10;
                                setTextViewColor(tv_level_1, ResourceManager.getResources().getColor(R.color.c9), R.mipmap.bg_selected_blue);
                            } else if (mySpeed >= 16 && mySpeed <= 25) {
                                setTextViewColor(tv_level_2, ResourceManager.getResources().getColor(R.color.c9), R.mipmap.bg_selected_blue);
                                myIndex = _20_KILOMETER;
                                showSpeed = 20;
                            } else if (mySpeed >= 25 && mySpeed <= 35) {
                                setTextViewColor(tv_level_3, ResourceManager.getResources().getColor(R.color.c11), R.mipmap.bg_selected_yellow);
                                myIndex = _30_KILOMETER;
                                showSpeed = 30;
                            } else {
                                setTextViewColor(tv_level_4, ResourceManager.getResources().getColor(R.color.c1), R.mipmap.bg_selected_red);
                                myIndex = _40_KILOMETER;
                                showSpeed = 40;
                            }
                            // Bar, text and the disabled Done button now reflect the copter's
                            // value, so the bar matches myIndex.
                            sb_gps_speed.setProgress(myIndex);
                            tvCurrentValue.setText(String.format(ResourceManager.getString(R.string.setting_tv_current_kmh_text), showSpeed));
                            right_text_btn.setEnabled(false);
                            // Clearing readFlag stops the read loop; after a write the screen
                            // shows a toast and closes.
                            readFlag = false;
                            if(writeFlag){
                                writeFlag=false;
                                ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.write_Setting_done_text));
                                finish();
                            }
                        }
                    }
                }
                break;
            case COPTER_DISCONNECT:
                // A disconnect ends a pending read or write and reports failure.
                if (readFlag||writeFlag) {
                    writeFlag=false;
                    readFlag = false;
                    dismissProgressDialog();
                    // This failure prompt has no cancel button.
                    GlobalDialog globalDialog = new GlobalDialog(SettingGpsSpeedOptionActivity.this);
                    globalDialog.setTitle(R.string.dialog_Prompt);
                    globalDialog.setMessage(R.string.setting_failed_please_try_again_text);
                    globalDialog.setShowCancelBtn(false);
                    globalDialog.show();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Does nothing when the copter is not connected, which leaves myIndex at 0 and showSpeed at
     * 10.
     */
    private void readSpeed() {
        if (copterClient.isCopterConnected()) {
            readFlag = true;
            wpnav_loit_speed = true;
            showProgressDialog(ResourceManager.getString(R.string.reading_copter_setting_text));
            // Back cannot cancel this progress dialog; the read normally ends on a reply, a
            // disconnect or onDestroy.
            getProgressDialog().setCancelable(false);
            getProgressDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    readFlag = false;
                }
            });
            readRtlHeightThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Re-queues the read every 500 ms until readFlag is cleared, so a lost request
                    // is sent again. Completion clears readFlag, so later replies no longer pass
                    // the readFlag check.
                    while (readFlag) {
                        try {
                            ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.READ_PARAMETER, "WPNAV_SPEED"));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        LogUtils.d("读取GPS飞行速度");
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

    /**
     * Shows a one-button prompt and keeps it in the globalDialog field.
     */
    private void showPromptDialog(String title, String message) {
        globalDialog = new GlobalDialog(SettingGpsSpeedOptionActivity.this);
        globalDialog.setTitle(title);
        globalDialog.setMessage(message);
        globalDialog.setShowCancelBtn(false);
        globalDialog.show();
    }

    /**
     * True while the write loop should run; onEventMainThread uses it to close the screen once
     * both writes are answered.
     */
    volatile boolean writeFlag = false;

    private void writeSpeed() {
        // When disconnected, only a prompt is shown and nothing is written.
        if (!copterClient.isCopterConnected()) {
            showPromptDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.drone_is_not_connected_cannot_change_flight_preferences_text));
        } else {
            // Cancelling this progress dialog clears writeFlag and stops the loop.
            if (showSpeed >= 10 && showSpeed <= 40) {
                showProgressDialog(ResourceManager.getString(R.string.writing_parameters_text));
                getProgressDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        writeFlag = false;
                    }
                });
                // Both answered flags are cleared before writeFlag is set, so the loop first
                // queues both writes and a flag left over from the read cannot end the write
                // early.
                wpnav_speed = false;
                wpnav_loit_speed = false;
                // km/h to cm/s: 30 gives 3000 / 3.6 ≈ 833.33, sent as the same value for both
                // keys.
                final float speed = (float) ((showSpeed * 100) / 3.6);
                writeFlag = true;
                writeRtlHeightThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each 500 ms pass queues only the keys not yet answered, so once
                        // WPNAV_SPEED has replied only WPNAV_LOIT_SPEED is sent again. The loop
                        // ends when completion, cancel, disconnect or onDestroy clears writeFlag.
                        while (writeFlag) {
                            try {
                                if (!wpnav_speed)
                                    ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.WRITE_PARAMETER, "WPNAV_SPEED", speed));
                                if (!wpnav_loit_speed)
                                    ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.WRITE_PARAMETER, "WPNAV_LOIT_SPEED", speed));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            LogUtils.d("写入gps速度=" + (showSpeed * 100));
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

}
