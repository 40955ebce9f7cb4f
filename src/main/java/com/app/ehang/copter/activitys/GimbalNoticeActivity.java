/*
 * Shows a gimbal usage notice and stores false under "is_first_show_gimbal_notice", both when
 * tvIKnown is tapped and again in onDestroy, so the flag is cleared however the screen is left.
 */
package com.app.ehang.copter.activitys;

import android.os.Bundle;
import android.view.View;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 云台使用提示界面
 */
public class GimbalNoticeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gimbal_notice);
        ViewUtils.inject(this);
    }

    @OnClick(R.id.tvIKnown)
    @Override
    public void OnClickEvent(View view) {
        super.OnClickEvent(view);
        switch (view.getId()) {
            case R.id.tvIKnown:
                // Written before finish(); onDestroy then writes the same false value again.
                PreferenceUtil.putBoolean("is_first_show_gimbal_notice", false);
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceUtil.putBoolean("is_first_show_gimbal_notice", false);
    }
}
