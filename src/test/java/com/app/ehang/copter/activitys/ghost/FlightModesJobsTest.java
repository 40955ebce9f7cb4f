package com.app.ehang.copter.activitys.ghost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.app.ehang.copter.UserTaps.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.webkit.WebView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.FlyActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.dialog.SelfieMenuDialog;
import com.app.ehang.copter.utils.MapUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.FlightMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ShadowDrone;
import standin.ShadowGps;
import standin.ShadowPage;

/**
 * The other flight modes: avatar (tilt to fly), easy shoot, VR, selfie and waypoint planning. Each test starts the app
 * as a logged-in user with the drone stand-in connected, opens its screen (through the fly tab and the mode page, or by
 * the intent that starts it) and plays the page's part by handing its command URLs to the view's client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDrone.class, ShadowDrone.Adapter.class, FlightModesJobsTest.Loads.class, ShadowGps.class})
public class FlightModesJobsTest extends FlightJobs {
    private double[] pilot;

    /** The page view: what the app calls on it (ShadowPage.CALLS) and the pages it loads. */
    @Implements(WebView.class)
    public static class Loads extends ShadowPage {
        static final List<String> PAGES = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            PAGES.add(url);
            super.loadUrl(url);
        }
    }

    @Before
    public void setUp() {
        Loads.PAGES.clear();
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
    }

    // ---- avatar ----

    @Test
    public void avatarTiltFliesTheDronePausesAndSwitchesBetweenAltHoldAndGps() throws Exception {
        open(R.id.btnAvatar, AvatarActivity.class);
        assertEquals(Collections.singletonList("file:///android_asset/html/html/avatartest.html"), Loads.PAGES);
        tilt(0, 0);
        takeOff();
        assertSpoken(screen.getString(R.string.Takeoff_complete_Cancel_hover_to_start_Avatar_Mode_text));
        assertCalled("setpaused(1)"); // hovers until the pilot lets it go

        page("avatarloiter");
        assertSpoken(screen.getString(R.string.not_urgentLoiter_text));
        assertCalled("setpaused(0)");
        double[] from = position();
        tilt(0, 20); // phone tipped forward
        until(() -> Math.abs(drone.rc[1] - 1500) > 100);
        until(() -> metres(from, position()) > 3);
        tilt(-20, 0); // and to the side
        until(() -> Math.abs(drone.rc[0] - 1500) > 100);

        page("avatarloiter"); // pause: the sticks go back to the middle
        assertSpoken(screen.getString(R.string.urgentLoiter_text));
        until(() -> drone.rc[0] == 1500 && drone.rc[1] == 1500);

        tilt(0, 0);
        page("avatarloiter"); // let go again, then hold the height only (not while paused)
        assertSpoken(screen.getString(R.string.not_urgentLoiter_text));
        page("avatarmodechange2");
        assertCalled("showmode(" + FlightMode.ALT_HOLD.getValue() + ")");
        until(() -> CopterClient.mode == FlightMode.ALT_HOLD); // the app has heard it from the drone
        page("avatarmodechange5"); // back to GPS hold
        assertSpoken(screen.getString(R.string.speak_gps_Loiter_text));
        until(() -> mode() == FlightMode.LOITER);
    }

    @Test
    public void avatarHeadTrackingForTheGimbalAndHoldToLand() throws Exception {
        open(R.id.btnAvatar, AvatarActivity.class);
        tilt(0, 0);
        takeOff();
        page("UnlockGogglesControl");
        assertSpoken(screen.getString(R.string.enable_head_tracking_text));
        assertCalled("elralioSetVRTip(1)");
        until(() -> CopterClient.ch7out == 0); // the gimbal follows the goggles, not a stick
        page("LockGogglesControl");
        assertSpoken(screen.getString(R.string.disable_head_tracking_text));
        assertCalled("elralioSetVRTip(0)");
        assertEquals(CopterClient.ch7in, CopterClient.ch7out);

        page("land");
        assertSpoken(screen.getString(R.string.speak_land_standard_text));
        page("landPushing"); // the land button held: the tilt steers the landing
        tilt(0, 20);
        until(() -> mode() == FlightMode.LAND && Math.abs(drone.rc[1] - 1500) > 100);
        page("landPushEnd");
        until(() -> drone.rc[1] == 1500);
        until(() -> !armed());
    }

    // ---- easy shoot ----

    @Test
    public void easyShootOneTapShotsAfterTakeOffAndStop() throws Exception {
        open(R.id.btnEshoot, EasyShootActivity.class);
        assertEquals(Collections.singletonList("file:///android_asset/html/html/eshoot/eshoot.html"), Loads.PAGES); // its own page, once
        takeOff();
        assertCalled("elralioShowMode(" + GhostBaseActivity.ElralioMode.Hover.getIndex() + ")");

        page("clickehangCz");
        assertCalled("showActionDiv(" + GhostBaseActivity.ElralioMode.VerticalPull.getIndex() + ")");
        page("startCz"); // vertical pull
        assertSpoken(screen.getString(R.string.cz_mode_start));
        until(() -> alt() > 31);
        page("stopAction");
        assertSpoken(screen.getString(R.string.cz_mode_stop));

        float height = alt(), facing = heading();
        page("startXz"); // rotating pull
        assertSpoken(screen.getString(R.string.xz_mode_start));
        until(() -> alt() > height + 3 && turned(facing) > 20);
        page("stopAction");
        assertSpoken(screen.getString(R.string.xz_mode_stop));

        double[] from = position();
        page("startTrackLeft"); // side track
        assertSpoken(screen.getString(R.string.spl_mode_start));
        until(() -> metres(from, position()) > 10);
        page("stopAction");
        assertSpoken(screen.getString(R.string.sp_mode_stop));

        double[] here = position();
        page("startLy"); // pull away
        assertSpoken(screen.getString(R.string.ly_mode_start));
        until(() -> metres(here, position()) > 10);
        page("stopAction");
        assertSpoken(screen.getString(R.string.ly_mode_completed));

        until(() -> drone.speed < 0.1);
        double[] at = position();
        LatLng centre = MapUtil.getInstance().AntiLatLng(new LatLng(at[0] + 20 / M, at[1])); // 20 m north, on the map
        page("startHr?lat=" + centre.latitude + "&lng=" + centre.longitude); // orbit around that centre
        assertSpoken(screen.getString(R.string.orbitStart_text));
        until(() -> mode() == FlightMode.CIRCLE);
        synchronized (drone) {
            assertEquals(2000, drone.param("CIRCLE_RADIUS"), 150); // 20 m, in centimetres (the app keeps positions as floats)
        }
        assertCalled("elralioShowMode(" + GhostBaseActivity.ElralioMode.Surround.getIndex() + ")");
        page("stopOrbit");
        assertSpoken(screen.getString(R.string.finish_circle_text));
        until(() -> mode() == FlightMode.LOITER);

        page("startGs"); // follow the pilot
        assertSpoken(screen.getString(R.string.start_follow_text));
        until(() -> mode() == FlightMode.GUIDED);
        page("stopAction");
        assertSpoken(screen.getString(R.string.stop_follow_text));
        until(() -> mode() == FlightMode.LOITER);

        page("backToMain");
        assertCalled("showEshootChoose()");
    }

    // ---- VR ----

    @Test
    public void vrModeShowsItsModesAndVibratesOnALowBatteryLanding() throws Exception {
        open(R.id.btnVRMode, VRModeActivity.class);
        assertEquals(Collections.singletonList("file:///android_asset/html/html/eshoot/vrmode.html"), Loads.PAGES); // its own page, once
        tilt(0, 0);
        takeOff();
        assertCalled("elralioShowMode(" + GhostBaseActivity.ElralioMode.TakingOff.getIndex() + ")");
        assertCalled("elralioShowMode(" + GhostBaseActivity.ElralioMode.Hover.getIndex() + ")");
        page("avatarloiter"); // goggles flight: let go
        assertSpoken(screen.getString(R.string.not_urgentLoiter_text));
        assertCalled("elralioShowMode(" + GhostBaseActivity.ElralioMode.Avatar.getIndex() + ")");
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertNull(shadowOf(vibrator).getPattern()); // nothing has shaken yet

        synchronized (drone) {
            drone.battery = drone.param("FS_BATT_PERCENT") / 2 - 1; // the drone lands itself
        }
        until(() -> mode() == FlightMode.LAND);
        assertCalled("elralioShowMode(" + GhostBaseActivity.ElralioMode.Land_LowBattery.getIndex() + ")");
        until(() -> shadowOf(vibrator).getPattern() != null);
        assertEquals(800, shadowOf(vibrator).getPattern()[1]);
    }

    // ---- selfie ----

    @Test
    public void selfieOrbitsThePhoneAtItsDistanceOrPullsAwayAndStops() throws Exception {
        FlyActivity fly = openFly();
        selfie(fly, R.id.btn_surround, 0);
        takeOff();
        double radius = metres(pilot, position());
        page("beginSelfie"); // orbit the phone at its distance
        until(() -> mode() == FlightMode.AUTO);
        double[] from = position();
        until(() -> metres(from, position()) > 10);
        assertEquals(radius, metres(pilot, position()), 3);
        page("stopSelfie");
        until(() -> CopterClient.mode == FlightMode.LOITER); // the app has heard it hover

        close();
        selfie(fly, R.id.btn_pull_fat, 1);
        double[] here = position();
        page("beginSelfie"); // pull away
        until(() -> mode() == FlightMode.AUTO && metres(here, position()) > 10);
        page("stopSelfie");
        until(() -> mode() != FlightMode.AUTO);
    }

    /** The selfie menu (which nothing in the app shows yet) opens the selfie screen in the mode of the row tapped. */
    private void selfie(FlyActivity fly, int row, int mode) throws Exception {
        SelfieMenuDialog menu = new SelfieMenuDialog(fly);
        menu.show();
        tap(menu.findViewById(row));
        Intent intent = nextStarted(SelfieActivity.class);
        assertEquals(mode, intent.getIntExtra(SelfieActivity.MODE_KEY, -1));
        ready(open(SelfieActivity.class, intent), "youcansetexceptmap", "youcanchoosemode");
        assertCalled("setMymode(" + mode + ")");
    }

    // ---- waypoint planning ----

    @Test
    public void waypointPlanIsWrittenFlownWithPauseAndRedrawnOnReturn() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>(); // on the phone, an exception no thread catches ends the app
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { // this screen's (a timer left by a test before is not)
            if (Arrays.toString(e.getStackTrace()).contains(WayPointActivity.class.getName())) crashes.add(e);
            else e.printStackTrace();
        });
        Activity fly = openFly();
        ready(open(WayPointActivity.class, new Intent(fly, WayPointActivity.class)), "youcansetexceptmap", "youcansetmap");
        double[] start = position();
        LatLng[] points = {new LatLng(start[0] + 20 / M, start[1]), new LatLng(start[0] + 20 / M, start[1] + 20 / M / Math.cos(Math.toRadians(start[0])))};
        int[] speeds = {4, 3}; // m/s, each under the drone's own 5
        plan(points, speeds);
        assertCalled("showsatellite(12)"); // the drone's position is in
        page("startWriting?takeoffHeight=10");
        assertCalled("writeSucceed(1)");
        page("removeAllWaypoint"); // cleared while it is being written: the write stops
        Thread.sleep(1000);
        plan(points, speeds); // and a second later the plan is made again
        page("startWriting?takeoffHeight=10");
        assertCalled("writeSucceed(7)"); // home, take off, each point's speed and the point, back, land
        until(() -> drone.mission.size() == 8);
        synchronized (drone) {
            assertEquals(22, drone.mission.get(1)[0], 0); // TAKEOFF
            assertEquals(10, drone.mission.get(1)[7], 0);
            for (int i = 0; i < points.length; i++) {
                assertEquals(178, drone.mission.get(2 * i + 2)[0], 0); // DO_CHANGE_SPEED
                assertEquals(speeds[i], drone.mission.get(2 * i + 2)[2], 0);
                assertEquals(points[i].latitude, drone.mission.get(2 * i + 3)[5], 1e-5);
                assertEquals(points[i].longitude, drone.mission.get(2 * i + 3)[6], 1e-5);
            }
        }
        page("confirmWrited");

        page("wayPointTakeoff"); // takes off into the mission
        assertSpoken("three", "two", "one");
        until(() -> mode() == FlightMode.AUTO && alt() > 9);
        page("pauseElralioWaypoints");
        until(() -> CopterClient.mode == FlightMode.LOITER); // the app has heard it hover
        double[] paused = position();
        Thread.sleep(1000);
        assertEquals(0, metres(paused, position()), 1);
        page("continueElralioWaypoints");
        until(() -> mode() == FlightMode.AUTO);
        until(() -> metres(start, position()) > 5);
        assertEquals(speeds[0], drone.speed, 0.01); // each leg at the speed typed for its point
        assertCalled("flySucceed(1)");
        assertEquals(0, metres(new double[]{points[0].latitude, points[0].longitude}, position()), 2);
        until(() -> metres(new double[]{points[0].latitude, points[0].longitude}, position()) > 5);
        assertEquals(speeds[1], drone.speed, 0.01);
        assertCalled("flySucceed(2)");
        assertEquals(0, metres(new double[]{points[1].latitude, points[1].longitude}, position()), 2);

        do screen.onBackPressed(); while (!screen.isFinishing()); // the back key while flying: a tip first, then it leaves
        closed(); // and come back: the plan is drawn again
        ready(open(WayPointActivity.class, new Intent(fly, WayPointActivity.class)), "youcansetexceptmap", "youcansetmap");
        for (LatLng p : points) {
            LatLng onMap = MapUtil.getInstance().AntiLatLng(p);
            assertCalled("elralioReDrawWrited(" + onMap.longitude + "," + onMap.latitude + ")");
        }
        page("youcansetmap"); // the map set up again: the plan is read again, not added to itself
        for (LatLng p : points) {
            LatLng onMap = MapUtil.getInstance().AntiLatLng(p);
            assertCalled("elralioReDrawWrited(" + onMap.longitude + "," + onMap.latitude + ")");
        }
        until(() -> metres(start, position()) < 2); // back over home
        List<float[]> flying = drone.mission;
        page("startWriting?takeoffHeight=10");
        until(() -> drone.mission != flying);
        assertEquals(8, drone.mission.size());
        until(() -> alt() == 0); // the plan ends with landing over home
        assertFalse(armed()); // and the drone disarms as it touches down
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(Collections.emptyList(), crashes);
    }

    private void plan(LatLng[] points, int[] speeds) {
        for (int i = 0; i < points.length; i++) {
            LatLng onMap = MapUtil.getInstance().AntiLatLng(points[i]);
            page("flightPlan?number=" + (i + 1) + "&lat=" + onMap.latitude + "&lng=" + onMap.longitude + "&height=15&speed=" + speeds[i]);
        }
    }

    // ---- the start ----

    /** Logs a new user in (standard and avatar flown before), connects the drone and opens a mode from the mode page. */
    private void open(int modeButton, Class<? extends GhostBaseActivity> type) throws Exception {
        GhostBaseActivity.guideCacheBean.setStandardTime(3);
        GhostBaseActivity.guideCacheBean.setAvatarTime(1);
        tap(openFly().findViewById(modeButton));
        ready(open(type, nextStarted(type)), "youcansetexceptmap", "youcansetmap", "mapLayerComplete");
    }

    /** The screen is up and its page says it is ready; the pilot stands 11 m south of the drone. */
    private void ready(GhostBaseActivity opened, String... commands) {
        screen = opened;
        for (String ready : commands) page(ready);
        synchronized (drone) {
            pilot = new double[]{drone.lat - 0.0001, drone.lng};
        }
        phoneAt(pilot[0], pilot[1]);
    }

    /** The page's back button: the screen finishes and goes. */
    private void close() {
        page("back");
        closed();
    }

    private void closed() {
        assertTrue(screen.isFinishing());
        for (ActivityController<?> c : screens) {
            if (c.get() == screen) {
                c.pause().stop().destroy();
                screens.remove(c);
                return;
            }
        }
    }

    /** Takes off with the one-tap button and waits until the drone hovers at its take-off height. */
    private void takeOff() throws Exception {
        page("newTakeoff");
        until(() -> mode() == FlightMode.LOITER && alt() > 9);
    }

    /** Holds the phone rolled and pitched by these degrees (gravity and a northward field, as its sensors see them). */
    private void tilt(double rollDeg, double pitchDeg) {
        double r = Math.toRadians(rollDeg), p = Math.toRadians(pitchDeg), g = SensorManager.GRAVITY_EARTH;
        float[] accel = {(float) (-g * Math.sin(r) * Math.cos(p)), (float) (g * Math.sin(p)), (float) (g * Math.cos(r) * Math.cos(p))};
        float[] field = {0, 30, -30};
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
                .setValues(field).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(accel).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }
}
