/*
 * Runs the step-by-step compass calibration screen. onCreate builds a back-button action bar,
 * injects the views and places the first step fragment into the container. Later progress arrives
 * only as MessageEvents. onEventMainThread handles them by swapping the three step indicator icons
 * and the prompt box's text and background for the second and third steps.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.setting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.event.MessageEvent;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class CompassCalibrationActivity extends BaseActivity {
    @ViewInject(R.id.cCalibrationOne)
    private ImageView cCalibrationOne;
    @ViewInject(R.id.cCalibrationTwo)
    private ImageView cCalibrationTwo;
    @ViewInject(R.id.cCalibrationThree)
    private ImageView cCalibrationThree;
    @ViewInject(R.id.promptBox)
    private TextView promptBox;
    @ViewInject(R.id.promptBox)
    private TextView qweqwe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass_calibration);
        ActionBarBean actionBarBean = ActionBarBean.build().setTitle(getString(R.string.compass_calibration))
                .setLeftButton(R.drawable.back_icon).setLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        initActionBar(actionBarBean);
        //注入
        ViewUtils.inject(this);
        // The fragment is loaded after ViewUtils.inject, so the indicator and prompt fields are
        // bound before any step event can reach onEventMainThread.
        changePage(1);
    }

    /**
     * Only argument 1 does anything. For any other value a transaction is begun but never
     * committed, so the fragment already in the container stays.
     */
    private void changePage(int args) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = null;
        switch (args) {
            case 1:
                fragment = new ComCalStepOneFrag();
                // replace, not add, so the container holds a single step fragment at a time.
                fragmentTransaction.replace(R.id.compassCalibrationFg, fragment).commit();
                break;
        }
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        super.onEventMainThread(event);
        // Event types other than the two step events change no views here. Each step event marks
        // the previous step finished, marks the next step in progress and loads that step's
        // prompt.
        switch (event.getEventType()) {
            case COM_CAL_STEP_TWO:
                cCalibrationOne.setImageResource(R.mipmap.icon_frist_finish);
                cCalibrationTwo.setImageResource(R.mipmap.icon_two_ing);
                promptBox.setText(getString(R.string.hori_cal));
                promptBox.setBackgroundResource(R.mipmap.icon_prompt_box2);
                break;
            case COM_CAL_STEP_THREE:
                cCalibrationTwo.setImageResource(R.mipmap.icon_frist_finish);
                cCalibrationThree.setImageResource(R.mipmap.icon_three_ing);
                promptBox.setText(getString(R.string.vert_cal));
                promptBox.setBackgroundResource(R.mipmap.icon_prompt_box3);
                break;
        }
        super.onEventMainThread(event);
    }

}
