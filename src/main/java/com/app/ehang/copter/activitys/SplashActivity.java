package com.app.ehang.copter.activitys;

import android.content.Intent;
import android.os.Bundle;

import com.app.ehang.copter.activitys.NewHome.home.HomeActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.utils.PreferenceUtil;

/**
 * The launcher. It opens the first-run guide until the guide has been finished
 * (prefrenceGuideStep = 1), then the home screen for a user whom App logs in automatically
 * (AUTO_LOGIN_KEY with a saved user), else the login screen. Like the guide it is a flight-screen
 * class: it becomes the drone link's data receiver, which reads the drone's firmware version and
 * hands the drone's parameter replies to the home and settings screens, also when the guide is skipped.
 */
public class SplashActivity extends GhostBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> next;
        if (PreferenceUtil.getInt("prefrenceGuideStep") != 1) {
            next = FeatureActivity.class;
        } else if (PreferenceUtil.getBoolean(UserBean.AUTO_LOGIN_KEY, false) && UserBean.getUser() != null) {
            next = HomeActivity.class;
        } else {
            next = LoginActivity2.class;
        }
        startActivity(new Intent(this, next));
        finish();
    }
}
