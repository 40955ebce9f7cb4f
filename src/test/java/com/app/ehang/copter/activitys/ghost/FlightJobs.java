package com.app.ehang.copter.activitys.ghost;

import static com.app.ehang.copter.FormPost.storedLogin;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static com.app.ehang.copter.UserTaps.tap;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.FlyActivity;
import com.app.ehang.copter.activitys.NewHome.home.HomeActivity;
import com.app.ehang.copter.activitys.SplashActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.thread.AvatarThread;
import com.app.ehang.copter.utils.UserFlightDataUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.FlightMode;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Drone;
import standin.ShadowPage;
import standin.WebServer;

/**
 * What the flight-screen job tests share: the start as a logged-in user with the drone stand-in connected, the
 * page's part (its command URLs handed to the view's client, the calls the app makes on it), the drone's state as
 * the stand-in flies it, and a new process after each test.
 */
abstract class FlightJobs {
    static final long WAIT = 60000;
    static final double M = 111320.0; // metres in a degree of latitude
    final List<ActivityController<?>> screens = new ArrayList<>();
    Drone drone;
    HomeActivity home;
    GhostBaseActivity screen;
    int heard, seen;

    @Before
    public void startProcess() throws Exception {
        newProcess(); // whatever tests before this one left in the app's statics
        WebServer.start();
        WebServer.reset();
        ShadowPage.CALLS.clear();
        drone = Drone.install();
        Field tab = HomeActivity.class.getDeclaredField("moudleState"); // a new process: no tab chosen yet
        tab.setAccessible(true);
        tab.set(null, HomeActivity.MoudleState.reserve);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /** The next test starts the app anew: what this process set up goes (the app keeps it in statics). */
    @After
    public void endProcess() throws Exception {
        Collections.reverse(screens);
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        drone.stop();
        CopterClient client = BaseActivity.copterClient;
        client.cancelReadParam();
        client.disconnect();
        client.shutDownConnectExecutor();
        newProcess();
    }

    /** What the app keeps in statics goes, as when its process ends. */
    private static void newProcess() throws Exception {
        Thread clock = (Thread) ghost("showTimeThread", null);
        ghost("showTimeFlag", false);
        if (clock != null) clock.join(5000); // the flight clock sees its flag at its next second
        ghost("showTimeThread", null);
        for (String manager : new String[]{"connectionListener", "locationManager", "sensorManager", "sensorFusion"}) ghost(manager, null);
        BaseActivity.copterClient = null;
        GhostBaseActivity.phoneLocation = null;
        GhostBaseActivity.isShowGuide = true;
        GhostBaseActivity.readPID = true;
        GhostBaseActivity.readPidMap = null;
        GhostBaseActivity.pid = null;
        ReflectionHelpers.setStaticField(CopterClient.class, "armed", false); // what the drone last said
        CopterClient.mode = null;
        CopterClient.alt = 0;
        CopterClient.sensors_health = 0;
        CopterClient.ch1out = CopterClient.ch2out = CopterClient.ch4out = CopterClient.ch7out = 1500;
        CopterClient.ch3out = 0;
        GhostBaseActivity.isFlying = GhostBaseActivity.isLowBattery = GhostBaseActivity.isLowBatteryRtl = GhostBaseActivity.landPush = false;
        AvatarThread.isUrgentLoiter = false;
        AvatarActivity.isFrontFly = false;
        AvatarActivity.LY_UnPaused = false;
        AvatarActivity.peace = true;
        // and the flight log's uploads in progress (their replies never came back to this process)
        ReflectionHelpers.setStaticField(UserFlightDataUtil.class, "ourInstance", ReflectionHelpers.callConstructor(UserFlightDataUtil.class));
    }

    /** Sets a static of the flight screens' base; returns its old value. */
    static Object ghost(String name, Object value) throws Exception {
        Field f = GhostBaseActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        Object old = f.get(null);
        f.set(null, value);
        return old;
    }

    /** Logs a new user in, starts the app, connects the drone and taps the fly tab's connect button. */
    FlyActivity openFly() throws Exception {
        String phone = "13800138000";
        storedLogin(phone);
        screens.add(Robolectric.buildActivity(SplashActivity.class).setup());
        home = open(HomeActivity.class, nextStarted(HomeActivity.class));
        BaseActivity.copterClient.connect(Drone.MAC, null); // the drone picked in the connect dialog
        until(() -> BaseActivity.copterClient.isCopterConnected() && BaseActivity.copterClient.isAlreadyReadedParams());
        View connect = home.findViewById(R.id.tvConnect);
        until(() -> connect.getVisibility() == View.VISIBLE);
        tap(connect);
        return open(FlyActivity.class, nextStarted(FlyActivity.class));
    }

    /** The page goes to a command URL: the view hands it to the screen's client, as its WebViewClient does. */
    void page(String command) {
        WebView view = screen.findViewById(R.id.xwalkWebView);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, screen.getString(R.string.command_key) + command);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void phoneAt(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(3);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean armed() {
        synchronized (drone) {
            return drone.armed;
        }
    }

    FlightMode mode() {
        synchronized (drone) {
            return drone.mode;
        }
    }

    float heading() {
        synchronized (drone) {
            return drone.heading;
        }
    }

    float turned(float from) {
        return Math.abs(((heading() - from) % 360 + 540) % 360 - 180);
    }

    float alt() {
        synchronized (drone) {
            return drone.alt;
        }
    }

    double[] position() {
        synchronized (drone) {
            return new double[]{drone.lat, drone.lng};
        }
    }

    static double metres(double[] a, double[] b) {
        return Math.hypot((a[0] - b[0]) * M, (a[1] - b[1]) * M * Math.cos(Math.toRadians(a[0])));
    }

    /** The app calls this on the page, after what the last check saw. */
    void assertCalled(String call) throws Exception {
        until(() -> {
            for (int i = seen; i < ShadowPage.CALLS.size(); i++) {
                if (ShadowPage.CALLS.get(i).startsWith(call)) {
                    seen = i + 1;
                    return true;
                }
            }
            return false;
        });
    }

    /** The texts are spoken in this order, after what the last check heard. */
    void assertSpoken(String... texts) throws Exception {
        until(() -> {
            List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
            int from = heard;
            for (String t : texts) {
                int i = spoken.subList(from, spoken.size()).indexOf(t);
                if (i < 0) return false;
                from += i + 1;
            }
            heard = from;
            return true;
        });
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    static Intent nextStarted(Class<? extends Activity> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && !type.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(type.getSimpleName() + " not started", next);
        return next;
    }

    /** Runs the main looper in step with real time until the condition holds (the drone flies in real time). */
    static void until(Callable<Boolean> condition) throws Exception {
        if (!Drone.waitFor(condition, WAIT)) fail("condition not reached");
    }
}
