/*
 * Lets the user pick a maximum flight altitude on a seek bar and stores it only in local
 * preferences under ALTITUDE_LIMIT_KEY. Progress maps to metres by adding 50. onCreate installs
 * the seek bar listener before readFlyHeightLimit sets the first progress. A drag that ends above
 * 120 m is saved only after the user agrees in a dialog. Refusing restores the progress recorded
 * when the drag began. Every save posts SAVE_COPTER_SETTING_SUCCESS on the EventBus, and nothing
 * here sends the limit to the copter.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import de.greenrobot.event.EventBus;

/**
 * 设置高度限制 最大飞行高度，默认为 120m
 */
public class SettingHeightLimitOptionActivity extends BaseActivity {
    public static String ALTITUDE_LIMIT_KEY = "altitudeLimit";
    /**
     * Fallback limit in metres, written back by readFlyHeightLimit whenever the stored value is
     * below 50.
     */
    public static int ALTITUDE_LIMIT_NUM = 120;
    @ViewInject(R.id.sb_rtl)
    SeekBar sb_rtl;//设置高度进度条
    @ViewInject(R.id.tvCurrentValue)
    TextView tvCurrentValue;//当前的值
    /**
     * Progress at the start of the current drag, restored by the dialog's refuse button.
     */
    private int beginProcess = 0;//开始拖动时的进度
    GlobalDialog globalDialog = null;
    /**
     * Limit in metres, always the seek bar progress plus 50.
     */
    private int altitudeLimit = 0;//当前高度

    @Override
    public void OnClickEvent(View view) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_height_limit_setting);
        ViewUtils.inject(this);

        //初始化ab顶部
        initActionbar();
        //初始化滑动条
        initSeekBar();
        //读取限制高度值
        readFlyHeightLimit();
    }


    private void initSeekBar() {
        sb_rtl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows the thumb live, so progress 70 shows 120 even before anything
                // is saved.
                tvCurrentValue.setText(getString(R.string.setting_tv_current_m_text, (progress + 50)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                beginProcess = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only values strictly above 120 need agreement: progress 70 (120 m) saves at
                // once, while progress 80 (130 m) opens the dialog and saves nothing yet.
                if ((seekBar.getProgress() + 50) > 120) {
                    showPromptDialog(ResourceManager.getString(R.string.setting_statement_text), ResourceManager.getString(R.string.setting_statement_altitude_adjust_content_text), seekBar.getProgress());
                } else {
                    altitudeLimit = seekBar.getProgress() + 50;
                    tvCurrentValue.setText(getString(R.string.setting_tv_current_m_text, altitudeLimit));
                    writeAltitudeLimit();
                }
            }
        });
    }

    private void initActionbar() {
        ActionBarBean actionBarBean = ActionBarBean.build().setTitle(getString(R.string.setting_page_fly_height_limit_fullname_text)).setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initActionBar(actionBarBean);
    }

    /**
     * currentProgress is captured when the drag ends, so the confirm handler saves that value plus
     * 50 rather than whatever the bar shows later.
     */
    private void showPromptDialog(String title, String message, final int currentProgress) {
        globalDialog = new GlobalDialog(this);
        globalDialog.setTitle(title);
        globalDialog.setMessage(message);
        globalDialog.setConfirmBtnText(ResourceManager.getString(R.string.agree));
        globalDialog.setCancelBtnText(ResourceManager.getString(R.string.refuse));
        globalDialog.setShowCancelBtn(true);
        globalDialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
            @Override
            public void OnClick(View view) {
                altitudeLimit = currentProgress + 50;
                tvCurrentValue.setText(getString(R.string.setting_tv_current_m_text, altitudeLimit));
                writeAltitudeLimit();
            }
        });
        globalDialog.setOnCancelClick(new GlobalDialog.OnCancelClick() {
            @Override
            public void OnClick(View view) {
                // Moving the bar back fires onProgressChanged, which also puts the label back to
                // the old value.
                sb_rtl.setProgress(beginProcess);
            }
        });
        globalDialog.show();
    }

    /**
     * Called after altitudeLimit is set, from both the direct path and the dialog confirm.
     */
    private void writeAltitudeLimit() {
        //保存到本地
        PreferenceUtil.putInt(ALTITUDE_LIMIT_KEY, altitudeLimit);
        EventBus.getDefault().post(new MessageEvent(EventType.SAVE_COPTER_SETTING_SUCCESS));
    }

    @Override
    public void onEventMainThread(MessageEvent event) {

    }

    private void readFlyHeightLimit() {
        altitudeLimit = PreferenceUtil.getInt(ALTITUDE_LIMIT_KEY);
        // Keeps progress non-negative: a stored value of 30 becomes 120 m, giving progress 70.
        if (altitudeLimit < 50) {
            altitudeLimit = ALTITUDE_LIMIT_NUM;
            PreferenceUtil.putInt(ALTITUDE_LIMIT_KEY, altitudeLimit);
        }
        sb_rtl.setProgress(altitudeLimit - 50);
        tvCurrentValue.setText(getString(R.string.setting_tv_current_m_text, altitudeLimit));
    }
}
