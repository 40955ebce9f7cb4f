/*
 * Displays the gimbal notice layout and adds no behaviour beyond what BaseActivity provides.
 */
package com.app.ehang.copter.activitys.NewHome.home;

import android.os.Bundle;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;

public class GimbalNoticeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gimbal_notice);
    }
}
