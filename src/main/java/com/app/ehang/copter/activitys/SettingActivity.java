/*
 * Hosts the settings screen, where menu buttons swap a fragment into the right_content container.
 * Every menu click and every page change goes through changePage, which maps a key to a new
 * fragment and commits a replace transaction. The copter settings page is shown first. Events
 * delivered to onEventMainThread can also switch to the compass-check page, close the screen, or
 * start and stop pairing through the inherited copterClient.
 */
package com.app.ehang.copter.activitys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.fragments.CheckFrequencyFragment;
import com.app.ehang.copter.activitys.fragments.CompassCheckFragment;
import com.app.ehang.copter.activitys.fragments.CopterSettingFragment;
import com.app.ehang.copter.activitys.fragments.MagneticCompassFragment;
import com.app.ehang.copter.activitys.fragments.PreferencesFragment;
import com.app.ehang.copter.activitys.fragments.UpdateSettingFragment;
import com.app.ehang.copter.event.MessageEvent;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 系统设置界面
 */

public class SettingActivity extends BaseActivity {


    @ViewInject(R.id.btn_preference)
    TextView btn_preference;


    @ViewInject(R.id.btn_copter_setting)
    TextView btn_copter_setting;

    @ViewInject(R.id.btn_compass)
    TextView btn_compass;

    @ViewInject(R.id.btn_about)
    TextView btn_about;

    @ViewInject(R.id.btnCheckFrequency)
    TextView btnCheckFrequency;

    @ViewInject(R.id.right_content)
    RelativeLayout right_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_page);
        ViewUtils.inject(this);

        initView();


    }

    /**
     * 切换fragment
     *
     * @param id 控制切换页面按钮的id
     */

    private void changePage(int id) {
        // The keys mix menu button view ids with the fm_compass_check layout id, which only the
        // COMPASS_AGAIN event passes. An unknown key leaves fragment null, and the transaction
        // that was begun is not committed.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = null;
        switch (id) {
            case R.layout.fm_compass_check:
                fragment = new CompassCheckFragment();
                break;
            case R.id.btn_copter_setting:
                fragment = new CopterSettingFragment();
                break;
            case R.id.btn_preference:
                fragment = new PreferencesFragment();
                break;
            case R.id.btn_compass:
                fragment = new MagneticCompassFragment();
                break;
            case R.id.btnCheckFrequency:
                fragment = new CheckFrequencyFragment();
                break;
            case R.id.btn_about:
                fragment = new UpdateSettingFragment();
                break;
        }
        if (fragment != null) {

            // replace removes whatever fragment was in right_content. No back-stack entry is
            // added, so earlier pages are not kept.
            fragmentTransaction.replace(R.id.right_content, fragment);
            fragmentTransaction.commit();
        }

    }

    @OnClick({R.id.btn_copter_setting, R.id.btn_preference, R.id.btn_compass, R.id.btnCheckFrequency, R.id.btn_about})
    public void ButtonClick(View view) {
        // Every id in the OnClick list is also a changePage key, so each menu click swaps the page
        // before the switch below runs.
        changePage(view.getId());
        switch (view.getId()) {
            case R.id.btn_copter_setting:
                setNav();
                break;
            case R.id.btn_preference:
                setNav();
                break;
            case R.id.btn_compass:
                setNav();
                break;
            case R.id.btnCheckFrequency:
                setNav();
                break;
            case R.id.btn_about:
                setNav();
                break;

        }
    }

    /**
     * 初始化
     */
    private void initView() {
        int buttonId = R.id.btn_copter_setting;
        // The copter settings page is the default content when the screen opens.
        changePage(buttonId);
    }


    private void setNav() {
    }


    /**
     * 磁场校准事件
     *
     * @param messageEvent
     */
    @Override
    public void onEventMainThread(MessageEvent messageEvent) {
        // COMPASS_AGAIN opens a fresh compass check fragment, and COMPASS_FINISH closes the whole
        // settings screen. Event types not listed are ignored.
        switch (messageEvent.getEventType()) {
            case COMPASS_AGAIN:
                int id = R.layout.fm_compass_check;
                changePage(id);// 重新校准磁场
                break;
            case COMPASS_FINISH:
                finish();// 完成
                break;
            case PAIRING:// the frequency check pairs the drone with the G-box
                copterClient.startpair();
                break;
            case STOP_PAIR:
                copterClient.stoppair();
                break;
        }
    }


    @Override
    @OnClick(R.id.btn_back)
    public void OnClickEvent(View view) {
        // The base handler runs first, then btn_back is routed to onBackPressed, so it acts like
        // the system back key.
        super.OnClickEvent(view);
        switch (view.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
        }
    }
}
