/*
 * Activity built on BaseActivity whose onCreate only runs the base class setup and adds nothing.
 */
package com.app.ehang.copter.test.view;

import android.os.Bundle;

import com.app.ehang.copter.activitys.base.BaseActivity;

public class ElralioTestActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
