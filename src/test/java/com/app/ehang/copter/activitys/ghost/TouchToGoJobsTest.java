/*
 * Tests touch-to-go flying from the user's side. Each flight test calls open, which taps a mode
 * button on the fly screen, opens StandardActivity from the intent that tap started, sends the
 * page's readiness commands and waits until the screen has reported the battery. After that, the
 * test drives the screen only through page commands. It checks results in three places: the
 * drone's fields, always read while holding the drone's lock; the spoken lines; and the calls the
 * app made on the page, which count tallies by prefix from ShadowPage.CALLS. The helpers takeOff,
 * cameraReady and recording give later steps a known starting state.
 */
package com.app.ehang.copter.activitys.ghost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.app.ehang.copter.UserTaps.tap;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.FlyActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.utils.MapUtil;
import com.app.ehang.copter.utils.UserFlightDataUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.FlightMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import standin.ShadowDrone;
import standin.ShadowGps;
import standin.ShadowPage;
import standin.WebServer;

/**
 * Flying in touch-to-go mode (StandardActivity): each test starts the app as a logged-in user, connects the drone
 * stand-in as the connect dialog does, opens the flight screen through the fly tab and FlyActivity, and plays the
 * page's part by handing its command URLs to the view's client; what the app calls on the page is read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDrone.class, ShadowDrone.Adapter.class, ShadowPage.class, ShadowGps.class})
public class TouchToGoJobsTest extends FlightJobs {

    // With both guide counters at zero, the other mode buttons show tips and open no mode. Once
    // the standard counter is 1, the waypoint button opens StandardActivity with version_key 4,
    // the same screen that touch-to-go opens with key 0.
    @Test
    public void flightModeIsChosenAsTheGuideCountersAllow() throws Exception {
        GhostBaseActivity.guideCacheBean.setStandardTime(0); // a user who has not flown yet
        GhostBaseActivity.guideCacheBean.setAvatarTime(0);
        FlyActivity fly = openFly();
        // With the avatar counter at zero, the tap shows fly_tip_2 in the top tip bar instead of
        // starting a screen.
        tap(fly.findViewById(R.id.btnAvatar));
        assertEquals(View.VISIBLE, fly.findViewById(R.id.top_tips).getVisibility());
        assertEquals(fly.getString(R.string.fly_tip_2), ((TextView) fly.findViewById(R.id.top_tv)).getText().toString());
        tap(fly.findViewById(R.id.btnEshoot));
        assertEquals(fly.getString(R.string.fly_tip_5), ((TextView) fly.findViewById(R.id.bottom_tv)).getText().toString());
        tap(fly.findViewById(R.id.btnWaypoint));
        assertEquals(fly.getString(R.string.fly_tip_3), ((TextView) fly.findViewById(R.id.top_tv)).getText().toString());
        // Drains every intent started so far. The assertion message is the class name, so a
        // failure names the screen that opened, and no started screen may come from the ghost
        // package.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse(i.getComponent().getClassName(), i.getComponent().getClassName().contains(".ghost.")); // no mode opened
        }
        // A tap anywhere on the root layout hides the tip bar. The bar becomes INVISIBLE, not
        // GONE.
        tap(fly.findViewById(R.id.rl_parent));
        assertEquals(View.INVISIBLE, fly.findViewById(R.id.top_tips).getVisibility());

        tap(fly.findViewById(R.id.btnPointToGo));
        // The default of 0 means a missing extra also reads as 0. So this checks that touch-to-go
        // passes no other version.
        assertEquals(0, nextStarted(StandardActivity.class).getIntExtra("version_key", 0));
        GhostBaseActivity.guideCacheBean.setStandardTime(1); // after one touch-to-go flight
        // Runs the fly screen through pause and resume so its resume path runs with the changed
        // counter, as when the user comes back to the mode page.
        for (ActivityController<?> c : screens) if (c.get() == fly) c.pause().resume(); // back on the mode page
        tap(fly.findViewById(R.id.btnWaypoint));
        assertEquals(4, nextStarted(StandardActivity.class).getIntExtra("version_key", 0));
        // The close button finishes the fly screen itself.
        tap(fly.findViewById(R.id.ibClose));
        assertTrue(fly.isFinishing());
    }

    @Test
    public void unlockTakeOffHoverReturnHomeLandAndLock() throws Exception {
        open(false);
        until(() -> "000".equals(GhostBaseActivity.pid)); // the PID set read through ParameterThread
        page("wantToUnlock");
        assertCalled("showUnlockBox()");
        page("unlock"); // slid to unlock
        assertSpoken(screen.getString(R.string.speak_unlock_success1));
        // Arming is checked right after the spoken line, so the success message and the armed
        // state must agree at that moment.
        assertTrue(armed());
        page("lock");
        assertSpoken(screen.getString(R.string.speak_lock_text));
        assertFalse(armed());

        page("unlock");
        assertSpoken(screen.getString(R.string.speak_unlock_success1));
        page("takeoff");
        // The countdown comes before the completion line. By the time the completion is spoken,
        // the drone is above 9 m.
        assertSpoken("three", "two", "one", screen.getString(R.string.takeoff_completed_text));
        assertTrue(alt() > 9);
        for (String shown : new String[]{"showheight(10)", "showspeed(", "showdistance(", "showsatellite(12)", "showbattery(0.9"}) {
            assertCalled(shown);
        }

        page("loiter"); // hover
        assertSpoken(screen.getString(R.string.speak_Loiter_text));
        float height = alt();
        // The page's showTime calls serve as the flight clock. If 5 have been made, the wait ends
        // at 8, which is three more ticks. Only then are the mode and height checked, with the
        // height allowed to drift at most 0.1 m.
        int seconds = count("showTime(");
        until(() -> count("showTime(") >= seconds + 3);
        assertEquals(FlightMode.LOITER, mode());
        assertEquals(height, alt(), 0.1); // holds its height

        page("rtl");
        assertSpoken(screen.getString(R.string.speak_click_rtl_text));
        // The drone hovers at about 10 m, so passing 12 m in RTL shows the climb to the return
        // height.
        until(() -> mode() == FlightMode.RTL && alt() > 12); // climbs to its return height
        assertCalled("showmode(" + FlightMode.RTL.getValue() + ")");
        page("pleaseWaitRtl");
        assertSpoken(screen.getString(R.string.say_pleaseWaitRtl_text));

        page("land");
        assertSpoken(screen.getString(R.string.speak_land_standard_text));
        // Landing ends when the drone disarms itself. The app must then report it twice: once to
        // the page with lockevent and once aloud.
        until(() -> !armed()); // touched down: the drone locks itself
        assertCalled("lockevent()");
        assertSpoken(screen.getString(R.string.speak_lock_text));
    }

    @Test
    public void tapToFlyGoesToTheMapPointAndSaysItArrived() throws Exception {
        open(false);
        takeOff();
        double lat, lng;
        synchronized (drone) {
            // One degree of latitude is taken as 111320 m, so 40 m is about 0.000359°. The later
            // tolerance, 2/111320, is about 2 m.
            lat = drone.lat + 40 / 111320.0; // 40 m north
            lng = drone.lng;
        }
        // The page works in the map's coordinates, so the target is converted before it is sent.
        // The drone is then checked against the raw point.
        LatLng onMap = MapUtil.getInstance().AntiLatLng(new LatLng(lat, lng)); // where the page shows that point
        page("flyto?lat=" + onMap.latitude + "&lng=" + onMap.longitude);
        assertSpoken(screen.getString(R.string.heading_for_the_destination_text),
                screen.getString(R.string.arrived_at_destination_text));
        synchronized (drone) {
            assertEquals(lat, drone.lat, 2 / 111320.0);
            assertEquals(lng, drone.lng, 2 / 111320.0);
        }
    }

    // The two points are given one by one and written as a mission. Once the upload ends, the
    // drone flies it in AUTO and hovers at the last point.
    @Test
    public void multiPointPlanIsWrittenAsAMissionFlownInAutoAndEndsInLoiter() throws Exception {
        open(true);
        assertCalled("openMultiPlan()");
        // Reads the bundled page. The multiPlanToGo link must start hidden and only show once the
        // form is submitted; the test sends that command directly, so this pins down the page's
        // side of the flow.
        String html = new String(screen.getAssets().open("html/html/pointtogotest.html").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("<a id=\"multiPlanToGo\" href=\"copter://multiPlanToGo\" hidden") && html.contains("onsubmit=\"document.getElementById('multiPlanToGo').hidden = false\"")); // offered once a point is given
        takeOff();
        LatLng[] points = new LatLng[2];
        synchronized (drone) {
            points[0] = new LatLng(drone.lat + 20 / 111320.0, drone.lng);
            // The east offset is divided by cos(latitude) so that it also spans 20 m. At 60°, for
            // example, cos is 0.5, so the degrees double.
            points[1] = new LatLng(drone.lat + 20 / 111320.0, drone.lng + 20 / 111320.0 / Math.cos(Math.toRadians(drone.lat)));
        }
        for (int i = 0; i < points.length; i++) {
            LatLng onMap = MapUtil.getInstance().AntiLatLng(points[i]);
            // The plan indices are one-based, so the points go out as 1 and 2.
            page("multiPlan?index=" + (i + 1) + "&lat=" + onMap.latitude + "&lng=" + onMap.longitude);
        }
        page("multiPlanToGo");
        assertCalled("showWritingRate()");
        assertSpoken(screen.getString(R.string.heading_for_the_destination_text));
        assertCalled("setWritingRate(100)");
        assertCalled("hideWritingRate()");
        synchronized (drone) {
            // Item 0 is home. Items 1 and 2 hold the points, with command 16 in slot 0 and
            // latitude and longitude in slots 5 and 6. The values are stored as floats, which is
            // why the tolerance is 1e-5.
            assertEquals(3, drone.mission.size()); // home and the two points
            for (int i = 0; i < points.length; i++) {
                float[] item = drone.mission.get(i + 1);
                assertEquals(16, item[0], 0); // WAYPOINT
                assertEquals(points[i].latitude, item[5], 1e-5);
                assertEquals(points[i].longitude, item[6], 1e-5);
            }
        }
        until(() -> mode() == FlightMode.AUTO);
        assertSpoken(screen.getString(R.string.arrived_at_destination_text));
        // Arrival is spoken only after the last point is reached, and by then the drone has
        // already switched to LOITER.
        assertEquals(FlightMode.LOITER, mode());
        synchronized (drone) {
            assertEquals(points[1].latitude, drone.lat, 2 / 111320.0);
            assertEquals(points[1].longitude, drone.lng, 2 / 111320.0);
        }
    }

    @Test
    public void smartShotsPanoramaPullsSideTrackAndFollowMe() throws Exception {
        open(false);
        cameraReady();
        takeOff();
        page("wantSmart");
        assertCalled("showSmartChooseDiv()");

        // The heading is noted first so that turned can measure the panorama's rotation from it,
        // and more than 30° must pass while the camera records.
        float heading = heading();
        page("elralioQj"); // panorama: turns in place, filming
        assertSpoken(screen.getString(R.string.qj_mode_start));
        until(() -> turned(heading) > 30 && recording());
        page("stopSmartehangQj");
        assertSpoken(screen.getString(R.string.qj_mode_stop));
        until(() -> mode() == FlightMode.LOITER);

        // The countdown call shows that the vertical pull waits before it climbs to 30 m.
        page("elralioCz"); // vertical pull after a 3 s countdown
        assertCalled("countdown()");
        assertSpoken(screen.getString(R.string.cz_mode_start));
        until(() -> alt() >= 30);
        page("stopSmartehangCz");
        assertSpoken(screen.getString(R.string.cz_mode_stop));

        float height = alt(), facing = heading();
        page("elralioXz"); // rotating pull
        assertSpoken(screen.getString(R.string.xz_mode_start));
        until(() -> alt() > height + 3 && turned(facing) > 20);
        page("stopSmartehangXz");
        assertSpoken(screen.getString(R.string.xz_mode_stop));

        double[] from = position();
        page("elralioSpL"); // side track (30 m up or more)
        assertSpoken(screen.getString(R.string.spl_mode_start));
        until(() -> metres(from, position()) > 10);
        page("stopSmartehangSp");
        assertSpoken(screen.getString(R.string.sp_mode_stop));
        until(() -> mode() == FlightMode.LOITER);

        double[] here = position();
        phoneAt(here[0] - 0.0002, here[1]); // the pilot stands 22 m south
        page("elralioGs"); // follow me
        assertSpoken(screen.getString(R.string.start_follow_text));
        until(() -> mode() == FlightMode.GUIDED);
        phoneAt(here[0] - 0.0002, here[1] + 0.0003); // and walks 31 m east
        // The target keeps the drone's north offset from the pilot. As the pilot moves 0.0003°
        // east, the drone must end up the same 0.0003° east of where it started.
        double[] target = {here[0], here[1] + 0.0003};
        until(() -> metres(target, position()) < 2);
        page("stopSmartehangGs");
        assertSpoken(screen.getString(R.string.stop_follow_text));
        until(() -> mode() == FlightMode.LOITER);
    }

    @Test
    public void photoVideoAndCameraSettingsFromTheFlightScreen() throws Exception {
        open(false);
        cameraReady();
        // The acknowledgements are counted before the photo is taken, so the wait below only ends
        // on a new photoAck, not an earlier one.
        int acks = count("photoAck()");
        page("takePhoto");
        assertCalled("photoSuccess()");
        synchronized (drone) {
            assertEquals(1, drone.photos);
        }
        until(() -> count("photoAck()") > acks); // the camera button is back
        page("startVideo");
        until(this::recording);
        assertCalled("photoMode(1)");
        page("stopVideo");
        until(() -> !recording());
        synchronized (drone) {
            assertEquals(1, drone.videos);
        }

        page("wantInSetting");
        assertCalled("showCameraSetting(");
        // Each setting waits for its own cameraSetSuccess, found by counting before it is sent, so
        // every acknowledgement belongs to the setting just sent.
        for (String setting : new String[]{"zp1?value=2", "xj2?value=3", "sp4?value=1"}) { // photo size, lights off, record on take-off
            int done = count("cameraSetSuccess()");
            page(setting);
            until(() -> count("cameraSetSuccess()") > done);
        }
        synchronized (drone) {
            // Photo size value 2 is stored as camera parameter 0x0001 = 1. The three LED
            // parameters must sum to 0, which means all are off, and AUTO_VEDIO must be 1.
            assertEquals(1, (int) drone.cameraParams.get(0x0001));
            assertEquals(0, drone.param("NOTI_ARMLED") + drone.param("NOTI_GPSLED") + drone.param("NOTI_HEADLED"), 0);
            assertEquals(1, drone.param("AUTO_VEDIO"), 0);
        }
    }

    @Test
    public void noFlyZoneStopsTheUnlockUntilThePilotFliesAnywayWhichIsRecorded() throws Exception {
        synchronized (drone) { // at the airport (the app's bundled no-fly zones)
            drone.lat = drone.homeLat = 22.635;
            drone.lng = drone.homeLng = 113.81;
        }
        open(false);
        page("wantToUnlock");
        page("unlock");
        // Inside a no-fly zone the unlock is refused: the page gets the ban and the drone stays
        // disarmed until the pilot confirms.
        assertCalled("elralioNoflyBan(1)");
        assertFalse(armed());
        page("noFlyConfirm");
        assertCalled("hideStartBtn()");

        page("stillWantToFly");
        assertSpoken(screen.getString(R.string.speak_unlock_success1));
        assertTrue(armed());
        // Flying anyway sends exactly one no_fly record to the server. It carries the user's
        // simple id and a position containing the zone's latitude.
        until(() -> WebServer.records("no_fly").size() == 1);
        Map<String, String> record = WebServer.records("no_fly").get(0);
        assertEquals(UserBean.getUser().getSimpleId(), record.get("id"));
        assertTrue(record.get("latlng"), record.get("latlng").contains("22.635"));
    }

    @Test
    public void lowBatteryReturnAnnouncedByTheDroneIsKept() throws Exception {
        open(false);
        takeOff();
        synchronized (drone) {
            // One percent below the failsafe threshold is enough to start the low-battery return.
            drone.battery = drone.param("FS_BATT_PERCENT") - 1;
        }
        assertSpoken(screen.getString(R.string.Gps_Low_battery_Drone_will_auto_return_now));
        assertCalled("setNoPoint(1)");
        assertEquals(FlightMode.RTL, mode());
        page("loiter"); // refused while it returns
        // During the low-battery return a hover command is refused with this message, and the mode
        // stays RTL.
        assertCalled("lock_connect('" + screen.getString(R.string.auto_low_battery_auto_rtl_text) + "')");
        assertEquals(FlightMode.RTL, mode());
    }

    @Test
    public void aFlightIsStoredLocallyUploadedAndTheMineTabTotalsGrow() throws Exception {
        open(false);
        takeOff();
        double[] from = position();
        // Thirty metres north of the take-off point, so the flight lasts long enough to be stored
        // and adds a known distance.
        LatLng onMap = MapUtil.getInstance().AntiLatLng(new LatLng(from[0] + 30 / 111320.0, from[1])); // 30 m north
        page("flyto?lat=" + onMap.latitude + "&lng=" + onMap.longitude);
        assertSpoken(screen.getString(R.string.arrived_at_destination_text));
        assertCalled("showTime('00:30')"); // long enough to count as a flight
        page("land");
        until(() -> !armed());
        UserFlightDataUtil flights = UserFlightDataUtil.getInstance();
        // Waits for exactly one stored flight that is also marked uploaded. The flight is stored
        // locally first and flagged once the upload succeeds.
        until(() -> flights.getUserFlightDataDB().size() == 1 && flights.getUserFlightDataDB().get(0).getIsUpload() == 1);
        assertFalse(flights.getUserFlightData(flights.getUserFlightDataDB().get(0)).isEmpty()); // its track, second by second

        tap(home.findViewById(R.id.btnMine));
        // The Mine tab shows the server's totals: one flight, 10 m high and 30 m (0.03 km) flown.
        until(() -> "1".equals(text(R.id.totalSortie))); // the server's totals for this user
        assertEquals("10m", text(R.id.totalHeight));
        assertEquals("0.03km", text(R.id.totalDistance));
    }

    // ---- the start ----

    /** Logs a new user in, starts the app, connects the drone and opens touch to go (multi-point plan: waypoint). */
    private void open(boolean multiPlan) throws Exception {
        // Opens the fly screen. The multiPlan flag only chooses which button starts
        // StandardActivity.
        FlyActivity fly = openFly();
        tap(fly.findViewById(multiPlan ? R.id.btnWaypoint : R.id.btnPointToGo));
        screen = open(StandardActivity.class, nextStarted(StandardActivity.class));
        // The readiness commands are sent in this order.
        for (String ready : new String[]{"youcansetexceptmap", "youcansetmap", "mapLayerComplete"}) page(ready);
        // The first showbattery call shows that the screen already holds the drone's state before
        // a test goes on.
        until(() -> count("showbattery(") > 0); // the screen has the drone's state
        synchronized (drone) {
            // 0.0001° of latitude puts the phone about 11 m south of the drone.
            phoneAt(drone.lat - 0.0001, drone.lng);
        }
    }

    /** Waits until the ball camera has reported in and stands by. */
    private static void cameraReady() throws Exception {
        // Polls until the ball camera has initialised and its status is standby, so photo and
        // video commands aren't sent too early.
        until(() -> BaseActivity.copterClient.isBallcamInitialed()
                && BaseActivity.copterClient.getCameraStatus() == CopterClient.CameraStatus.standby);
    }

    /** Takes off with the one-tap button and waits until the app says it is done. */
    private void takeOff() throws Exception {
        // Waits for both the spoken completion and the LOITER mode shown on the page, so later
        // steps start from a hover.
        page("newTakeoff");
        assertSpoken(screen.getString(R.string.takeoff_completed_text));
        assertCalled("showmode(" + FlightMode.LOITER.getValue() + ")"); // hovering, as the page shows
    }

    private String text(int id) {
        // Runs the main looper's pending work first, so that text set by queued updates is on
        // screen before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** How often the app has called this on the page. */
    private int count(String call) {
        int n = 0;
        // Matches by prefix, so "showTime(" counts every call whatever its argument.
        for (String c : ShadowPage.CALLS) if (c.startsWith(call)) n++;
        return n;
    }

    private boolean recording() {
        // Read under the drone's lock, like every other read of the drone's fields here.
        synchronized (drone) {
            return drone.recording;
        }
    }
}
