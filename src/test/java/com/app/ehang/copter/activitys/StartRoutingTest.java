package com.app.ehang.copter.activitys;

import static com.app.ehang.copter.UserTaps.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.app.ehang.copter.R;
import com.app.ehang.copter.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start opens the guide on a first run; the guide's start button leads to the login screen, and so does every later start. */
@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {

    @Test
    public void firstRunGuideThenLogin() {
        Application app = RuntimeEnvironment.getApplication();

        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(FeatureActivity.class.getName(), guide.getComponent().getClassName());

        FeatureActivity feature = Robolectric.buildActivity(FeatureActivity.class, guide).setup().get();
        ViewPager pages = feature.findViewById(R.id.viewpager); // swiped page by page to the last, which shows the start button
        for (int page = 1; page < pages.getAdapter().getCount(); page++) {
            pages.beginFakeDrag();
            pages.fakeDragBy(-pages.getWidth());
            pages.endFakeDrag();
        }
        tap(feature.findViewById(R.id.ibStart));
        assertEquals(LoginActivity2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, PreferenceUtil.getInt("prefrenceGuideStep"));

        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(LoginActivity2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
