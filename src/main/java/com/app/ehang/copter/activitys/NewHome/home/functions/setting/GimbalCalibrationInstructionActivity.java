/*
 * Shows a fixed gimbal calibration instruction page with no state. Both the action bar back button
 * and the next-step button only finish the activity, returning to the screen that launched it.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.setting;

import android.os.Bundle;
import android.view.View;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.utils.ResourceManager;

public class GimbalCalibrationInstructionActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gimbal_calibration_instruction);
        ActionBarBean actionBarBean = ActionBarBean.build().setTitle(ResourceManager.getString(R.string.instruction_of_gimbal_calibration)).setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initActionBar(actionBarBean);

        // Despite its id, this button opens no further screen; it closes the page just as the back
        // button does.
        findViewById(R.id.btnNextStep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
