package com.app.ehang.copter.app;

import com.bumptech.glide.Glide;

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
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
    }
}
