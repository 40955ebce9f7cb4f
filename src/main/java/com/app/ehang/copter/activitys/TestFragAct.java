/*
 * Test screen that shows the test fragment layout under an action bar titled "DJ Booz", with a
 * settings icon as its left button.
 */
package com.app.ehang.copter.activitys;

import android.os.Bundle;
import android.view.View;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.utils.ToastUtil;

public class TestFragAct extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_frag);

        ActionBarBean actionBarBean = ActionBarBean.build()
                .setTitle("DJ Booz")
                .setLeftButton(R.mipmap.ic_settings_white_24dp)
                .setLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The left button only shows a toast with the word for settings and opens
                        // no other screen.
                        ToastUtil.showLongToast(getApplicationContext(), "设置");
                    }
                });
        initActionBar(actionBarBean);
    }
}
