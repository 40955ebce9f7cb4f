package com.app.ehang.copter.app;

import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.bumptech.glide.Glide;
import com.elralio.gcs_amap.comms.CopterClient;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

import de.greenrobot.event.EventBus;

/**
 * The app as every test runs it (robolectric.properties). Each test starts like a new process: the event bus and
 * Glide keep one instance per class loader, and a main-thread delivery they had queued when the last test ended is
 * dropped by Robolectric, after which that instance never delivers again.
 */
public class TestApp extends App implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(Glide.class, "glide", null);
        // nor the drone link and flight state the app keeps in statics: no link, its listener made anew, not flying
        BaseActivity.copterClient = null;
        ReflectionHelpers.setStaticField(GhostBaseActivity.class, "connectionListener", null);
        GhostBaseActivity.isFlying = false;
        ReflectionHelpers.setStaticField(CopterClient.class, "armed", false);
        CopterClient.throttle = 0;
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
    }
}
