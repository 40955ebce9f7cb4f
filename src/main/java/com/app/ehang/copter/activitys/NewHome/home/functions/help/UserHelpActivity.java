/*
 * Hosts three tabbed help pages: flight tutorials, manuals and FAQ, each backed by a ViewPager.
 * onCreate sets up the toolbar back button, registers the battery receiver, builds the tabs and
 * sets up the title gesture. Double-tapping the title posts a SCROLL_TO_TOP event on EventBus,
 * which pages such as ManualsFragment handle. While the activity is alive, the battery receiver
 * copies the level and charging state into HomeActivity's static fields.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.help;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.HomeActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.ResourceManager;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class UserHelpActivity extends AppCompatActivity implements View.OnClickListener {
    @ViewInject(R.id.tabLayout)
    TabLayout tabLayout;
    @ViewInject(R.id.viewPager)
    ViewPager viewPager;

    @ViewInject(R.id.tb_toolbar)
    Toolbar toolbar;
    @ViewInject(R.id.tv_title)
    TextView tv_title;

    GestureDetector gestureDetector = null;
    /**
     * Page order here must match the title order in UserHelpPagerAdapter.
     */
    List<BaseFragment> fragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_help);
        ViewUtils.inject(this);
        toolbar.setTitle("");
        // The title is cleared so the toolbar shows only the separate tv_title text view.
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        registerBatteryReceive();
        initTabLayout();
        initActionBarDoubleTap();

    }

    private void initActionBarDoubleTap() {
        // Posts the event and then returns the default result. Detection depends on the touch
        // listener below feeding it every event.
        gestureDetector = new GestureDetector(App.getInstance(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                EventBus.getDefault().post(new MessageEvent(EventType.SCROLL_TO_TOP));
                return super.onDoubleTap(e);
            }
        });

        tv_title.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning the detector's result lets it receive the whole gesture, which it
                // needs to recognise a double tap.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    private void initTabLayout() {
        fragments.add(HelpVideoFragment.newInstance());
        fragments.add(ManualsFragment.newInstance());
        fragments.add(FAQFragment.newInstance());
        UserHelpPagerAdapter adapter = new UserHelpPagerAdapter(
                getSupportFragmentManager(),
                this,
                fragments);
        viewPager.setAdapter(adapter);
        // A limit of 3 covers all three pages, so none of them is destroyed when the user switches
        // tabs.
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_btn:
                finish();
                break;
        }
    }

    /**
     * Serves the shared fragment list. The titles array is indexed by the same position, so both
     * must have the same order and length.
     */
    class UserHelpPagerAdapter extends FragmentPagerAdapter {
        private Context context;
        List<BaseFragment> fragments = null;
        String[] titles = {
                ResourceManager.getString(R.string.fly_teach),
                ResourceManager.getString(R.string.manual_instruction),
                ResourceManager.getString(R.string.faq_text)};

        public UserHelpPagerAdapter(FragmentManager fm, Context context, List<BaseFragment> fragments) {
            super(fm);
            this.context = context;
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    Intent batteryStatus = null;
    BroadcastReceiver batteryReceiver = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterBatteryReceive();
    }

    /**
     * ACTION_BATTERY_CHANGED is sticky, so registerReceiver also returns the latest battery
     * intent, which is stored in batteryStatus.
     */
    private void registerBatteryReceive() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing level extra gives -1.
                HomeActivity.BATTERY_LEVEL = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
                switch (status) {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        HomeActivity.IS_BATTERY_CHARGING = true;
                        break;
                    default:
                        // Any status other than charging, including full or unknown, is stored as
                        // not charging.
                        HomeActivity.IS_BATTERY_CHARGING = false;
                        break;

                }
            }
        };
        batteryStatus = registerReceiver(batteryReceiver, ifilter);
    }

    private void unRegisterBatteryReceive() {
        // Only unregisters when registration set up a receiver.
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this activity as the current one each time it comes to the front.
        BaseActivity.currentActivity = this;
    }

}
