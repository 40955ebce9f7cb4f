/*
 * Runs the app's settings and calibration screens end to end under Robolectric against the Drone
 * object installed in setUp, and checks the drone's parameters, the stored settings and what each
 * screen shows. Each test first changes the drone's state if it needs to, then calls startLinked,
 * which walks the launcher, guide, login and home screens and links CopterClient. drawerRow,
 * openRow and start reach the screen under test, and the helpers below find rows by label, tap,
 * drag and confirm dialogs. Every ActivityController built is kept in screens so that tearDown can
 * destroy it. All waits go through until, which polls Drone.waitFor with a limit of 30000.
 */
package com.app.ehang.copter.activitys;

import static com.app.ehang.copter.UserTaps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.UserTaps;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.activitys.NewHome.home.HomeActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.AccResultActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.AccelerometerCalibrationActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.AdvancedSettingActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.CompaAdjustCompleActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.CompassCalibrationActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.ConfigurationsActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.GimbalCalibrationActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.GimbalCalibrationInstructionActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.CameraSettingActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.CameraSettingOptionActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.NewAdvancedSettingActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.SettingGpsSpeedOptionActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.SettingHeightLimitOptionActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.SettingOptionActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.SettingRtlOptionActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.SettingTakeOffOptionActivity;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.thread.ParameterThread;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.widget.wheelview.WheelView;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.ballcam.BallCamParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.Drone;
import standin.ShadowDrone;
import standin.WebServer;

/**
 * The settings and calibration jobs, with the drone stand-in. Each starts as a new user: the guide (a flight-screen
 * class: it is the link's data receiver, which hands the drone's parameter replies to the settings pages as
 * GET_PARAMETER), the SMS login, the home screen, the drone linked as the app's Bluetooth dialog links it and ready
 * (parameters read, the app's fixed 2.0 gains confirmed, gimbal and camera known); then the fly tab's drawer rows.
 * Screens nothing in the app opens are started by their intents.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDrone.class, ShadowDrone.Adapter.class})
public class SettingsJobsTest {
    // The login number: the test reads the code WebServer.smsCode keeps for it and types that code
    // into the login screen.
    private static final String PHONE = "13900139000";
    // Every controller built by startLinked, open and start, in build order; close takes one out
    // early, and tearDown destroys the rest newest first.
    private final List<ActivityController<?>> screens = new ArrayList<>();
    // Replaced in each setUp; tests change its fields and parameters before startLinked so that
    // the app reads them while linking.
    private Drone drone;
    // Set by startLinked once login reaches the home screen; drawerRow and the accelerometer test
    // tap its views.
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // The server is started and then reset on every test.
        WebServer.start();
        // Without the reset, state from an earlier test could still be on the server, such as an
        // SMS code it holds for the same number.
        WebServer.reset();
        // a new process: the statics the app keeps start unset (tests share one class loader)
        set(HomeActivity.class, "moudleState", HomeActivity.MoudleState.reserve);
        HomeActivity.isFirstTime = true;
        BaseActivity.copterClient = null;
        set(GhostBaseActivity.class, "connectionListener", null);
        GhostBaseActivity.firmwareVersionValue = 0;
        VersionUpdateActivity.isNoAsk = false;
        HomeActivity.isGhost1 = null;
        VersionUpdateActivity.isGimbalNeedUpgrade = VersionUpdateActivity.VersionCheckStatus.reserve;
        GhostBaseActivity.readPID = true;
        GhostBaseActivity.readPidMap = null;
        NewAdvancedSettingActivity.myLed = null;
        NewAdvancedSettingActivity.rtlHeight = 0;
        NewAdvancedSettingActivity.speed = 0;
        // Installed after the statics are reset; tests then tune this instance before linking.
        drone = Drone.install();
    }

    @After
    public void tearDown() {
        App.getInstance().enableAutoConnectBluetooth(false); // the process ends: its reconnect timer goes quiet
        // The drone stops before any screen is destroyed, so the destroy callbacks run with no
        // drone answering.
        drone.stop();
        // Newest first, the order a back stack would unwind. The list is reversed in place, which
        // is harmless because setUp starts each test with a new instance.
        Collections.reverse(screens);
        for (ActivityController<?> c : screens) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        // The client is static and outlives the screens, so it is torn down here after them.
        if (BaseActivity.copterClient != null) {
            // Reading is cancelled before disconnect, and the connect executor is shut down last,
            // so no reconnect task survives into the next test.
            BaseActivity.copterClient.cancelReadParam();
            BaseActivity.copterClient.disconnect();
            BaseActivity.copterClient.shutDownConnectExecutor();
            BaseActivity.copterClient = null; // the process ends with its link
        }
    }

    // Each choice is checked twice: in the stored CopterSetting or in a drone parameter, and by
    // reopening the page and reading which option shows its radio mark.
    @Test
    public void preferencesMapUnitsLightsGimbalSensitivityAndPitch() throws Exception {
        startLinked();
        NewAdvancedSettingActivity prefs = drawerRow(R.string.preference_text, NewAdvancedSettingActivity.class);
        ListView rows = prefs.findViewById(R.id.listView);

        // The map page has no save button: tapping an option saves it and finishes the page.
        SettingOptionActivity map = openRow(rows, R.string.setting_page_map_text, SettingOptionActivity.class);
        tapOption(map, R.string.setting_page_2dmap_text);
        until(map::isFinishing);
        // The setting is written off the main thread's step, so the test polls for it rather than
        // asserting at once.
        until(() -> CopterUtil.newInstance().getCopterSetting().getMapType() == CopterSetting.MapType._2dMap);
        assertEquals(prefs.getString(R.string.setting_page_2dmap_text), checkedOption(openRow(rows, R.string.setting_page_map_text, SettingOptionActivity.class)));

        SettingOptionActivity units = openRow(rows, R.string.setting_page_unit_text, SettingOptionActivity.class);
        tapOption(units, R.string.setting_page_kilometer_text);
        until(() -> CopterUtil.newInstance().getCopterSetting().getUnit() == CopterSetting.Unit.Kilometer);
        assertEquals(prefs.getString(R.string.setting_page_kilometer_text), checkedOption(openRow(rows, R.string.setting_page_unit_text, SettingOptionActivity.class)));

        // The lamps page opens with the state read from the drone, and its choice is only sent by
        // the right text button.
        SettingOptionActivity lights = openRow(rows, R.string.pilotLamp, SettingOptionActivity.class);
        assertEquals(prefs.getString(R.string.allOn), checkedOption(lights)); // as the drone reported them
        tapOption(lights, R.string.closeFrontLamp);
        tap(lights.findViewById(R.id.right_text_btn));
        until(lights::isFinishing);
        // These three assertions pin which parameter the front lamp choice drives: NOTI_ARMLED
        // goes to 0, while NOTI_GPSLED and NOTI_HEADLED stay at 1.
        assertEquals(0f, drone.param("NOTI_ARMLED"), 0f);
        assertEquals(1f, drone.param("NOTI_GPSLED"), 0f);
        assertEquals(1f, drone.param("NOTI_HEADLED"), 0f);
        assertEquals(prefs.getString(R.string.closeFrontLamp), checkedOption(openRow(rows, R.string.pilotLamp, SettingOptionActivity.class)));

        until(() -> drone.gimbalSoftPitch); // the home screen set the stored (smooth) mode on linking
        SettingOptionActivity sensitivity = openRow(rows, R.string.gimbal_sensitivity, SettingOptionActivity.class);
        assertEquals(prefs.getString(R.string.smooth), checkedOption(sensitivity));
        tapOption(sensitivity, R.string.sensitivity);
        tap(sensitivity.findViewById(R.id.right_text_btn));
        until(sensitivity::isFinishing);
        // Choosing the sensitive option clears the drone's soft pitch flag that the home screen
        // set.
        assertTrue(!drone.gimbalSoftPitch);
        assertEquals(prefs.getString(R.string.sensitivity), checkedOption(openRow(rows, R.string.gimbal_sensitivity, SettingOptionActivity.class)));

        SettingOptionActivity pitch = openRow(rows, R.string.setting_page_gimbal_pitch_text, SettingOptionActivity.class);
        tapOption(pitch, R.string.setting_page_glasses_text);
        until(() -> CopterUtil.newInstance().getCopterSetting().getGimbalPitch() == CopterSetting.GimbalPitch.Glasses);
        assertEquals(prefs.getString(R.string.setting_page_glasses_text), checkedOption(openRow(rows, R.string.setting_page_gimbal_pitch_text, SettingOptionActivity.class)));
        // The list's right-hand values refresh on their own schedule, so the first one is polled.
        // The map and lamp rows are then read straight away, because they were set earlier in the
        // test.
        until(() -> prefs.getString(R.string.setting_page_glasses_text).equals(rowValue(rows, R.string.setting_page_gimbal_pitch_text)));
        assertEquals(prefs.getString(R.string.setting_page_2dmap_text), rowValue(rows, R.string.setting_page_map_text));
        assertEquals(prefs.getString(R.string.closeFrontLamp), rowValue(rows, R.string.pilotLamp));
    }


    @Test
    public void returnHomeHeightGpsSpeedHeightLimitTakeOffHeightAndTheOlderScreen() throws Exception {
        // Covers the speed and height pages; the take-off page and the older screen are reached
        // through start.
        startLinked();
        NewAdvancedSettingActivity prefs = drawerRow(R.string.preference_text, NewAdvancedSettingActivity.class);
        ListView rows = prefs.findViewById(R.id.listView);

        SettingRtlOptionActivity rtl = openRow(rows, R.string.setting_page_rtl_height_text, SettingRtlOptionActivity.class);
        // Waits until the page shows 30 m, which the app read from the drone while linking.
        until(() -> shows(rtl, prefs.getString(R.string.setting_tv_current_m_text, 30))); // read from the drone
        // The bar starts at 10 m, so progress 35 means 45 m; the drone holds RTL_ALT in
        // centimetres, so it becomes 4500.
        drag(rtl.findViewById(R.id.sb_rtl), 45 - 10);
        tap(rtl.findViewById(R.id.right_text_btn));
        until(rtl::isFinishing);
        assertEquals(4500f, drone.param("RTL_ALT"), 0f);
        SettingRtlOptionActivity rtlAgain = openRow(rows, R.string.setting_page_rtl_height_text, SettingRtlOptionActivity.class);
        until(() -> shows(rtlAgain, prefs.getString(R.string.setting_tv_current_m_text, 45)));
        // On the second visit the page shows 45 m read back from the drone; the left button leaves
        // without writing anything.
        tap(rtlAgain.findViewById(R.id.left_btn));
        assertTrue(rtlAgain.isFinishing());

        SettingGpsSpeedOptionActivity gps = openRow(rows, R.string.setting_speed_under_gps_mode_text, SettingGpsSpeedOptionActivity.class);
        until(() -> shows(gps, prefs.getString(R.string.setting_tv_current_kmh_text, 20))); // 5 m/s: the 20 km/h level
        drag(gps.findViewById(R.id.sb_gps_speed), 60); // into the 30 km/h level, which asks first
        // Confirms the dialog raised by the 30 km/h level before saving.
        confirmLatestDialog();
        tap(gps.findViewById(R.id.right_text_btn));
        until(gps::isFinishing);
        // 30 km/h ÷ 3.6 ≈ 8.33 m/s, times 100 ≈ 833.3 cm/s. The same value goes to both the
        // waypoint speed and the loiter speed, within 0.01.
        assertEquals(30 / 3.6f * 100, drone.param("WPNAV_SPEED"), 0.01f);
        assertEquals(30 / 3.6f * 100, drone.param("WPNAV_LOIT_SPEED"), 0.01f);
        SettingGpsSpeedOptionActivity gpsAgain = openRow(rows, R.string.setting_speed_under_gps_mode_text, SettingGpsSpeedOptionActivity.class);
        until(() -> shows(gpsAgain, prefs.getString(R.string.setting_tv_current_kmh_text, 30)));
        tap(gpsAgain.findViewById(R.id.rb_fast)); // the fast alt-hold level asks first
        confirmLatestDialog();
        // The alt-hold level is checked only in the stored CopterSetting; no drone parameter is
        // asserted for it.
        until(() -> CopterUtil.newInstance().getCopterSetting().getAltHoldSpeedLevel() == CopterSetting.AltHoldSpeedLevel.fast);
        tap(gpsAgain.findViewById(R.id.left_btn));
        assertTrue(gpsAgain.isFinishing());
        SettingGpsSpeedOptionActivity gpsThird = openRow(rows, R.string.setting_speed_under_gps_mode_text, SettingGpsSpeedOptionActivity.class);
        // A third visit shows rb_fast checked, so the level was kept even though this page was
        // left with the back button.
        assertTrue(((CompoundButton) gpsThird.findViewById(R.id.rb_fast)).isChecked());

        SettingHeightLimitOptionActivity limit = openRow(rows, R.string.setting_page_fly_height_limit_fullname_text, SettingHeightLimitOptionActivity.class);
        // The stored limit starts at 120 m and shows at once, with no wait.
        assertTrue(shows(limit, prefs.getString(R.string.setting_tv_current_m_text, 120)));
        // This bar starts at 50 m: progress 100 means 150 m, which is above 120, so a statement
        // dialog comes first.
        drag(limit.findViewById(R.id.sb_rtl), 150 - 50); // above 120 m: the statement first
        confirmLatestDialog();
        // Once the dialog is confirmed, the preference holds 150 immediately, without a save
        // button.
        assertEquals(150, PreferenceUtil.getInt(SettingHeightLimitOptionActivity.ALTITUDE_LIMIT_KEY));
        tap(limit.findViewById(R.id.left_btn));
        assertTrue(shows(openRow(rows, R.string.setting_page_fly_height_limit_fullname_text, SettingHeightLimitOptionActivity.class),
                prefs.getString(R.string.setting_tv_current_m_text, 150)));
        // The preferences list shows the new limit in the same metre format its take-off row uses.
        until(() -> prefs.getString(R.string.setting_page_takeoff_height_meter_text, "150").equals(rowValue(rows, R.string.setting_page_fly_height_limit_fullname_text)));

        // nothing opens the take-off height page or the older preferences screen: started by their intents
        SettingTakeOffOptionActivity takeOff = start(SettingTakeOffOptionActivity.class);
        // The take-off bar starts at 10 m, so progress 15 means 25 m.
        drag(takeOff.findViewById(R.id.sb_rtl), 25 - 10);
        tap(takeOff.findViewById(R.id.right_text_btn));
        until(takeOff::isFinishing);
        // The save step updates both the app's stored take-off altitude and RTL_ALT_FINAL, in
        // centimetres (25 m becomes 2500).
        assertEquals(25, CopterUtil.newInstance().getTakeOffAlt());
        assertEquals(2500f, drone.param("RTL_ALT_FINAL"), 0f);
        // A new instance of the page shows 25 in its current value text.
        assertTrue(((TextView) start(SettingTakeOffOptionActivity.class).findViewById(R.id.tvCurrentValue)).getText().toString().contains("25"));

        AdvancedSettingActivity older = start(AdvancedSettingActivity.class);
        ListView olderRows = older.findViewById(R.id.listView);
        // The older screen's rows show the return height written earlier (45 m) and the take-off
        // height (25 m); the first is polled because the screen fills its rows after it opens.
        until(() -> prefs.getString(R.string.setting_page_takeoff_height_meter_text, "45").equals(rowValue(olderRows, R.string.setting_page_rtl_height_text)));
        assertEquals(prefs.getString(R.string.setting_page_takeoff_height_meter_text, "25"), rowValue(olderRows, R.string.setting_page_takeoff_height_text));
        // This screen edits the height through a wheel dialog rather than a bar; 40 m is written
        // to the drone as 4000.
        tapRow(olderRows, R.string.setting_page_rtl_height_text);
        pickOnWheel(prefs.getString(R.string.setting_page_takeoff_height_meter_text, "40"));
        until(() -> drone.param("RTL_ALT") == 4000f);
        tap(older.findViewById(R.id.left_btn));
        close(older); // the user leaves, and comes back once the writes are answered
        // Waits until the parameter thread's queue has drained, then a wait on a condition that is
        // never true serves as a plain 1000 pause.
        until(ParameterThread.Parameter_queue::isEmpty);
        Drone.waitFor(() -> false, 1000);
        ListView olderAgain = start(AdvancedSettingActivity.class).findViewById(R.id.listView);
        // The reopened screen reads the height again and shows 40.
        until(() -> prefs.getString(R.string.setting_page_takeoff_height_meter_text, "40").equals(rowValue(olderAgain, R.string.setting_page_rtl_height_text)));
    }

    @Test
    public void cameraPhotoVideoIsoAutoRecordAndCard() throws Exception {
        synchronized (drone) {
            drone.cameraVersion = 2.1f; // a camera that reports its card (status heartbeat): formatting needs to know it
            drone.cameraParams.put(0x0001, 3); // the camera takes 5M photos
            drone.photos = 12;
            // 1 GiB less than the card's total is free, so 1 GiB counts as used.
            drone.sdFree = drone.sdTotal - (1L << 30);
        }
        // The camera fields are set before linking so that the app reads them while connecting.
        startLinked();
        CameraSettingActivity camera = drawerRow(R.string.camera_setting_camera_title_text, CameraSettingActivity.class);
        ListView rows = camera.findViewById(R.id.listView);
        // The app turns the camera's resolution code into the 5M label shown in the row.
        assertEquals("5M", rowValue(rows, R.string.camera_setting_photo_resolution_text));
        TextView capacity = camera.findViewById(R.id.tv_capacity);
        String total = Formatter.formatFileSize(camera, 16L << 30);
        // The capacity text ends with used/total. The expected total is 16 GiB, so the check
        // relies on the drone's card holding that much.
        until(() -> capacity.getText().toString().endsWith(Formatter.formatFileSize(camera, 1L << 30) + "/" + total));

        // Each pick opens the option page, saves the value and waits for the row to show it; the
        // drone's codes are checked together afterwards.
        pick(rows, R.string.camera_setting_photo_resolution_text, "8M");
        pick(rows, R.string.camera_setting_photo_quality_text, camera.getString(R.string.camera_setting_low_text));
        pick(rows, R.string.camera_setting_photo_iso_text, "400");
        pick(rows, R.string.camera_setting_video_param_text, "1080P 60fps");
        pick(rows, R.string.camera_setting_video_quality_text, camera.getString(R.string.camera_setting_medium_text));
        synchronized (drone) {
            assertEquals(1, (int) drone.cameraParams.get(0x0001)); // 8M
            assertEquals(2, (int) drone.cameraParams.get(0x0101)); // low
            assertEquals(3, (int) drone.cameraParams.get(0x0003)); // ISO 400
            assertEquals(6, (int) drone.cameraParams.get(0x0301)); // 1080P 60fps
            assertEquals(1, (int) drone.cameraParams.get(0x030A)); // medium
        }
        // Reopening the video page shows the saved option marked.
        assertEquals("1080P 60fps", checkedOption(openRow(rows, R.string.camera_setting_video_param_text, CameraSettingOptionActivity.class)));

        // The auto-record row holds a switch rather than opening a page; tapping the switch sends
        // AUTO_VEDIO straight to the drone.
        CompoundButton autoRecord = UserTaps.row(rows, position(rows, camera.getString(R.string.camera_setting_auto_record_text)))
                .findViewById(R.id.switch_button);
        assertTrue(!autoRecord.isChecked()); // as the drone reported it
        tap(autoRecord);
        until(() -> drone.param("AUTO_VEDIO") == 1f);

        // Formatting asks for confirmation first. Afterwards the capacity shows 0 used and the
        // drone's photo count is back to 0.
        tapRow(rows, R.string.camera_setting_format_camera_text);
        confirmLatestDialog();
        until(() -> capacity.getText().toString().endsWith(Formatter.formatFileSize(camera, 0) + "/" + total));
        assertEquals(0, drone.photos);

        tap(camera.findViewById(R.id.left_btn));
        close(camera); // leaving, the screen has the camera keep its settings
        // Waits until the client holds the camera's default-setting parameter. The 8M code is
        // still on the drone after the screen has closed.
        until(() -> BaseActivity.copterClient.getBallcamParam(BallCamParam.BallCamDefaultSetting) != null);
        synchronized (drone) {
            assertEquals(1, (int) drone.cameraParams.get(0x0001));
        }
        // A second visit through the drawer shows the values the drone kept, including the
        // auto-record switch now on.
        CameraSettingActivity cameraAgain = drawerRow(R.string.camera_setting_camera_title_text, CameraSettingActivity.class);
        ListView rowsAgain = cameraAgain.findViewById(R.id.listView);
        assertEquals("8M", rowValue(rowsAgain, R.string.camera_setting_photo_resolution_text));
        assertEquals("400", rowValue(rowsAgain, R.string.camera_setting_photo_iso_text));
        assertTrue(((CompoundButton) rowView(rowsAgain, R.string.camera_setting_auto_record_text).findViewById(R.id.switch_button)).isChecked());
    }

    @Test
    public void gimbalCalibrationChecksTheDroneIsLevelThenCalibrates() throws Exception {
        drone.hold(15, 0, 0); // the drone stands tilted
        startLinked();
        // Calibration is opened only after the client reports the gimbal gyro ready.
        until(() -> BaseActivity.copterClient.isGimbalGyroInitialed);
        GimbalCalibrationActivity calibration = drawerRow(R.string.gimbal_calibration, GimbalCalibrationActivity.class);
        TextView next = calibration.findViewById(R.id.btnNextStep), status = calibration.findViewById(R.id.tvStatus);
        tap(next); // past the summary of the first visit
        // The instruction page opens from the help button and closes itself on its own next step.
        tap(calibration.findViewById(R.id.btnInstructionOfGimbalCalibration));
        Activity instruction = open(GimbalCalibrationInstructionActivity.class);
        tap(instruction.findViewById(R.id.btnNextStep));
        assertTrue(instruction.isFinishing());

        // While the drone is tilted, the status shows the not-stable text and the next button
        // stays disabled.
        until(() -> status.getVisibility() == View.VISIBLE && calibration.getString(R.string.drone_not_stable).equals(status.getText().toString()));
        assertTrue(!next.isEnabled());
        // Once the drone is level, the button enables and the status hides; the screen watches the
        // attitude, so both are polled.
        drone.hold(0, 0, 0);
        until(() -> next.isEnabled() && status.getVisibility() == View.GONE);
        tap(next);
        // The button shows the calibrating text as soon as it is tapped, before the result
        // arrives.
        assertEquals(calibration.getString(R.string.calibrating), next.getText().toString());
        TextView result = calibration.findViewById(R.id.tvFinalResultText);
        until(() -> calibration.getString(R.string.gimbal_calibrate_finished).equals(result.getText().toString()));
        // Back to menu finishes the calibration screen.
        tap(calibration.findViewById(R.id.btnBackToMenu));
        assertTrue(calibration.isFinishing());
    }

    @Test
    public void compassCalibrationWithThePhoneSensorsAndTheDroneTurned() throws Exception {
        for (String axis : new String[]{"X", "Y", "Z"}) { // the drone's compasses are not calibrated
            drone.param("COMPASS_OFS_" + axis, 0);
            drone.param("COMPASS_OFS2_" + axis, 0);
        }
        // The phone's sensor manager gets an accelerometer, a magnetometer and a gyroscope, so the
        // screens that look them up find them; only the first two are driven below.
        ShadowSensorManager phone = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        phone.addSensor(accelerometer);
        phone.addSensor(magnetometer);
        phone.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        startLinked();

        // the figure-8 tips (nothing opens that screen: started by its intent): the phone waved through every side
        Draw8TipsActivity tips = start(Draw8TipsActivity.class);
        // Each round sends gravity along +x, −x, +y, −y, +z and −z in turn, at most 10 rounds, and
        // stops once the tips screen finishes.
        float g = SensorManager.GRAVITY_EARTH;
        for (int round = 0; round < 10 && !tips.isFinishing(); round++) { // waved again if a side went unseen
            for (float[] v : new float[][]{{g, 0, 0}, {-g, 0, 0}, {0, g, 0}, {0, -g, 0}, {0, 0, g}, {0, 0, -g}}) {
                phone.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, v).build());
                Drone.waitFor(() -> false, 150); // each side held a moment: the screen looks every 50 ms
            }
        }
        // The tips screen finishes itself once every side has been seen.
        assertTrue(tips.isFinishing());

        CompassCalibrationActivity compass = drawerRow(R.string.compass_calibration, CompassCalibrationActivity.class);
        // Every listener registered by then, including the compass screen's, is told that the
        // magnetometer's accuracy is high.
        for (SensorEventListener l : phone.getListeners()) l.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        TextView prompt = compass.findViewById(R.id.promptBox);
        // The steps go in order: the horizontal prompt, a level full turn, then the vertical
        // prompt and a full turn nose down.
        until(() -> compass.getString(R.string.hori_cal).equals(prompt.getText().toString()));
        turn(0);
        until(() -> compass.getString(R.string.vert_cal).equals(prompt.getText().toString()));
        turn(-90); // nose down
        // The completion screen opens as the compass screen finishes.
        CompaAdjustCompleActivity done = open(CompaAdjustCompleActivity.class);
        assertTrue(compass.isFinishing());
        // The offsets written to the drone are checked within ±3 of the expected values.
        assertEquals(-35, drone.param("COMPASS_OFS_X"), 3);
        assertEquals(20, drone.param("COMPASS_OFS_Y"), 3);
        assertEquals(-60, drone.param("COMPASS_OFS_Z"), 3);
        // The done button is visible on the completion screen, and tapping it finishes that
        // screen.
        assertEquals(View.VISIBLE, done.findViewById(R.id.tvDoneCheck).getVisibility());
        tap(done.findViewById(R.id.tvDoneCheck));
        assertTrue(done.isFinishing());
    }

    @Test
    public void accelerometerCalibrationFailsWhenHeldWrongThenSucceeds() throws Exception {
        for (String n : new String[]{"INS_ACCSCAL_X", "INS_ACCSCAL_Y", "INS_ACCSCAL_Z", "INS_ACC2SCAL_X", "INS_ACC2SCAL_Y", "INS_ACC2SCAL_Z"}) {
            drone.param(n, 1); // never calibrated
        }
        startLinked();
        tap(home.findViewById(R.id.tvConnect)); // the fly tab asks for the calibration first
        confirmLatestDialog();
        // This screen opens after the dialog on the fly tab is confirmed.
        AccelerometerCalibrationActivity first = open(AccelerometerCalibrationActivity.class);
        sixSides(first, 3); // the third side held level instead
        // The failure result shows the failed text, and the scale stays at 1 because nothing was
        // written.
        AccResultActivity failed = open(AccResultActivity.class);
        assertEquals(failed.getString(R.string.calibration_failed_text), ((TextView) failed.findViewById(R.id.tv_message)).getText().toString());
        assertEquals(1f, drone.param("INS_ACCSCAL_X"), 0f);
        tap(failed.findViewById(R.id.btn_back)); // calibrate again
        // The second screen comes from the result's back button, and this time all six sides are
        // held right.
        AccelerometerCalibrationActivity second = open(AccelerometerCalibrationActivity.class);
        sixSides(second, 0);
        AccResultActivity success = open(AccResultActivity.class);
        // On success the result's button reads back.
        assertEquals(success.getString(R.string.back), ((TextView) success.findViewById(R.id.btn_back)).getText().toString());
        // A delta of 0 demands an exact float match with the scale the drone computes.
        assertEquals(1.0021f, drone.param("INS_ACCSCAL_X"), 0f);
        tap(success.findViewById(R.id.btn_back));
        assertTrue(success.isFinishing());
    }

    @Test
    public void droneConfigurationWritesTheTypesPidSet() throws Exception {
        startLinked();
        // the settings menu's configuration button has no listener: the screen started by the intent it names
        ConfigurationsActivity config = start(ConfigurationsActivity.class);
        RadioGroup types = config.findViewById(R.id.rg_copters1);
        until(() -> types.getCheckedRadioButtonId() == R.id.ghostdrone_2_0_series); // the drone's gains read: code 000
        tap(config.findViewById(R.id.ghostdrone_1_0_standard)); // code 122
        tap(config.findViewById(R.id.right_text_btn));
        // All seven gains are polled together, because the writes arrive one by one.
        until(() -> drone.param("STB_PIT_P") == 4.5f && drone.param("RATE_PIT_P") == 0.15f && drone.param("RATE_RLL_P") == 0.15f
                && drone.param("RATE_PIT_I") == 0.08f && drone.param("RATE_RLL_I") == 0.08f
                && drone.param("RATE_PIT_D") == 0.005f && drone.param("RATE_RLL_D") == 0.005f);
        // After closing, a new instance reads the gains from the drone again and marks the
        // standard type.
        close(config);
        RadioGroup again = start(ConfigurationsActivity.class).findViewById(R.id.rg_copters1);
        until(() -> again.getCheckedRadioButtonId() == R.id.ghostdrone_1_0_standard);
    }

    @Test
    public void theOldSettingsHostLeadsToItsPages() throws Exception {
        startLinked();
        // nothing opens the old settings screen: started by its intent
        SettingActivity settings = start(SettingActivity.class);
        RadioGroup types = settings.findViewById(R.id.rgCopterType);
        // The type is found by its visible text, since the radio group's children are matched by
        // label.
        for (int i = 0; i < types.getChildCount(); i++) {
            TextView type = (TextView) types.getChildAt(i);
            if (settings.getString(R.string.camera_1).equals(type.getText().toString())) tap(type); // code 212
        }
        tap(settings.findViewById(R.id.btnWriteCopterType));
        // The three pitch gains of the chosen type are polled until the drone holds them.
        until(() -> drone.param("RATE_PIT_P") == 0.18f && drone.param("RATE_PIT_I") == 0.10f && drone.param("RATE_PIT_D") == 0.005f);

        tap(settings.findViewById(R.id.btn_preference));
        // The main looper is idled so that the views shown by the tab are in place before they are
        // looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tap(settings.findViewById(R.id.rbMap3d));
        until(() -> CopterUtil.newInstance().getCopterSetting().getMapType() == CopterSetting.MapType._3dMap);

        tap(settings.findViewById(R.id.btn_about));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The about tab shows the app version, starting with the current version label.
        assertTrue(((TextView) settings.findViewById(R.id.tvUpdateVersion)).getText().toString().startsWith(settings.getString(R.string.current_version)));

        tap(settings.findViewById(R.id.btn_compass));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tap(settings.findViewById(R.id.btnStartCompass));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (String axis : new String[]{"X", "Y", "Z"}) drone.param("COMPASS_OFS2_" + axis, 0); // its second compass not calibrated
        TextView check = settings.findViewById(R.id.btnCompassCheck);
        tap(check); // start, then the drone is turned round on each side
        // Three poses (level, rolled 90, nose down 90), each turned through 12 headings 30 degrees
        // apart.
        for (float[] pose : new float[][]{{0, 0}, {90, 0}, {0, -90}}) {
            for (int heading = 0; heading < 360; heading += 30) {
                // The sample count is taken before each hold, so each heading must add more than 2
                // new compass samples.
                int before = GhostBaseActivity.compassList.size();
                drone.hold(pose[0], pose[1], heading);
                until(() -> GhostBaseActivity.compassList.size() > before + 2);
            }
        }
        tap(check); // finish
        // The second tap on check raises the result dialog. Its done button is visible, and
        // tapping it finishes the whole settings screen.
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, result.findViewById(R.id.tvDoneCheck).getVisibility());
        assertEquals(-35, drone.param("COMPASS_OFS_X"), 3);
        assertEquals(20, drone.param("COMPASS_OFS_Y"), 3);
        assertEquals(-60, drone.param("COMPASS_OFS_Z"), 3);
        until(() -> Math.abs(drone.param("COMPASS_OFS2_X") - 12) < 3 && Math.abs(drone.param("COMPASS_OFS2_Y") + 44) < 3
                && Math.abs(drone.param("COMPASS_OFS2_Z") - 27) < 3); // the second compass's offsets written too
        tap(result.findViewById(R.id.tvDoneCheck));
        assertTrue(settings.isFinishing());
    }

    // ---------------------------------------------------------------- the start

    /**
     * A new user: the launcher opens the guide, the guide the login screen; SMS login to the home screen;
     * the drone (switched on) is linked as the app's Bluetooth dialog links it, and its parameters are read.
     */
    private void startLinked() throws Exception {
        // The drone's fields are changed under its monitor, as everywhere else in this class.
        synchronized (drone) {
            for (int[] board : drone.gimbalVersions) { // its gimbal runs the firmware the app carries (1.3.213)
                board[0] = 1;
                board[1] = 3;
                board[2] = 213;
            }
        }
        // The launcher screen is built and set up; it starts the guide, which open then picks up.
        screens.add(Robolectric.buildActivity(SplashActivity.class).setup());
        FeatureActivity guide = open(FeatureActivity.class);
        ((ViewPager) guide.findViewById(R.id.viewpager)).setCurrentItem(2, false); // swiped to the last page, which has the start button
        // The start button is polled until it is shown after the page change.
        until(() -> guide.findViewById(R.id.ibStart).isShown());
        tap(guide.findViewById(R.id.ibStart));
        LoginActivity2 login = open(LoginActivity2.class);
        ((EditText) login.findViewById(R.id.login_id)).setText(PHONE);
        // The code-sending request goes to WebServer, and the code is polled until the server has
        // it for the number.
        tap(login.findViewById(R.id.btnSendVerificationCode));
        until(() -> WebServer.smsCode(PHONE) != null);
        ((EditText) login.findViewById(R.id.loginVerificationCode)).setText(WebServer.smsCode(PHONE));
        tap(login.findViewById(R.id.btn_new_login));
        // The home screen is opened after login, and the link is made from it.
        home = open(HomeActivity.class);
        link();
    }

    /** The drone (switched on) is linked as the app's Bluetooth dialog links it, and its parameters are read. */
    private void link() throws Exception {
        // By this point the home screen has created the static client, and link works on that
        // instance.
        CopterClient client = BaseActivity.copterClient;
        // writeParamMap is private, so it is read through reflection.
        Field forced = CopterClient.class.getDeclaredField("writeParamMap");
        forced.setAccessible(true);
        // This is the map object held before connecting. The wait below asks for a different
        // object, so a map that was empty before linking does not count as written.
        Object none = forced.get(client);
        // Drone.MAC is the address the drone answers on; the second argument is passed as null.
        client.connect(Drone.MAC, null);
        // Waits for the client to report its parameters read.
        until(client::isAlreadyReadedParams);
        // on a 2.0 drone the app then writes its fixed gains and heights (checkCopterParam) till the drone confirms them
        until(() -> forced.get(client) != none && ((Map<?, ?>) forced.get(client)).isEmpty());
        // Linking counts as done only once the ball camera is initialised too.
        until(client::isBallcamInitialed); // the gimbal and its camera known
    }

    /** Opens the fly tab's drawer and taps the row with that label. */
    private <T extends Activity> T drawerRow(int label, Class<T> screen) throws Exception {
        // Tapping the button only starts the drawer opening.
        tap(home.findViewById(R.id.btnDrawLayout));
        // A 320×480 bitmap gives the decor view something to draw onto on every poll.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        until(() -> { // it slides open as it is drawn
            home.getWindow().getDecorView().draw(canvas);
            return ((DrawerLayout) home.findViewById(R.id.dlLayour)).isDrawerOpen(Gravity.LEFT);
        });
        ListView list = home.findViewById(R.id.lvFunctions);
        // The row is matched by its label text, using tapRow below.
        tapRow(list, label);
        return open(screen);
    }

    // openRow taps a row in a settings list and opens the screen that the tap starts.
    private <T extends Activity> T openRow(ListView list, int label, Class<T> screen) throws Exception {
        tapRow(list, label);
        return open(screen);
    }

    private static void tapRow(ListView list, int label) {
        // The label is turned into its string in the list's context, then the row is matched by
        // contains.
        tapRow(list, list.getContext().getString(label));
    }

    private static void tapRow(ListView list, String text) {
        UserTaps.tapRow(list, position(list, text));
    }

    /** The position of the row whose label holds the text. */
    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView left = row.findViewById(R.id.left_text);
            if (left != null && left.getText().toString().contains(text)) return i;
        }
        fail("no row " + text);
        return -1;
    }

    // rowValue reads the right_text of the row found by rowView.
    private static String rowValue(ListView list, int label) {
        return ((TextView) rowView(list, label).findViewById(R.id.right_text)).getText().toString();
    }

    // Unlike position, the label must equal the text exactly. This keeps a label that only
    // contains another from being matched.
    private static View rowView(ListView list, int label) {
        String text = list.getContext().getString(label);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView left = row.findViewById(R.id.left_text);
            if (left != null && left.getText().toString().equals(text)) return row;
        }
        fail("no row " + text);
        return null;
    }

    // Option pages keep their choices in R.id.listView, and the row is matched by its label.
    private static void tapOption(Activity page, int label) {
        tapRow(page.findViewById(R.id.listView), label);
    }

    /** The option row whose radio mark shows. */
    private static String checkedOption(Activity page) {
        ListView list = page.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View mark = row.findViewById(R.id.radio_button);
            if (mark != null && mark.getVisibility() == View.VISIBLE) {
                return ((TextView) row.findViewById(R.id.left_text)).getText().toString();
            }
        }
        return null;
    }



    /** Turns the drone a full circle, held level or nose down, until the step has seen every direction. */
    private void turn(float pitch) throws Exception {
        // 24 headings 15 degrees apart. The count is taken before each hold, so each heading must
        // add more than 2 new samples before the next one.
        for (int heading = 0; heading < 360; heading += 15) {
            drone.hold(0, pitch, heading);
            final int size = GhostBaseActivity.compassList.size();
            until(() -> GhostBaseActivity.compassList.size() > size + 2);
        }
    }

    /** The six sides the drone asks for, confirmed one by one; wrong (1..6): that side held level. */
    private void sixSides(AccelerometerCalibrationActivity screen, int wrong) throws Exception {
        // Each pair is the first two hold values for one side, in the order of texts; wrong is
        // 1-based, so 0 means every side is held right.
        float[][] sides = {{0, 0}, {-90, 0}, {90, 0}, {0, -90}, {0, 90}, {180, 0}};
        String[] texts = {"level", "left side down", "right side down", "nose down", "nose up", "upside down"}; // as the screen asks
        TextView message = screen.findViewById(R.id.tv_message);
        for (int i = 0; i < 6; i++) {
            String text = texts[i];
            // The drone is only moved once the screen asks for that side, and then the side is
            // confirmed.
            until(() -> message.getText().toString().contains(text));
            if (i + 1 == wrong) drone.hold(0, 0, 0);
            else drone.hold(sides[i][0], sides[i][1], 0);
            tap(screen.findViewById(R.id.btn_confirm));
        }
    }

    /** Opens a camera option, picks the value, saves it and waits for the row to show it. */
    private void pick(ListView rows, int label, String value) throws Exception {
        // pick opens the camera option page, taps the row whose label contains the value, and
        // saves with the right button.
        CameraSettingOptionActivity option = openRow(rows, label, CameraSettingOptionActivity.class);
        tapRow(option.findViewById(R.id.listView), value);
        tap(option.findViewById(R.id.right_text_btn));
        until(option::isFinishing);
        // Waits for the camera list's row to show the value.
        until(() -> value.equals(rowValue(rows, label)));
    }

    private static boolean shows(Activity page, String text) {
        // shows compares the whole current-value text exactly.
        return text.equals(((TextView) page.findViewById(R.id.tvCurrentValue)).getText().toString());
    }

    /** The user drags the bar's thumb to that position and lets go. */
    private static void drag(SeekBar bar, int progress) {
        // Start and stop tracking wrap setProgress, so a listener that acts when the thumb is let
        // go sees the drag as a finger would make it.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    /** Turns the wheel the screen opened to that text and confirms it. */
    private static void pickOnWheel(String text) {
        // The wheel is taken from the most recently shown dialog.
        Dialog wheel = ShadowDialog.getLatestDialog();
        WheelView view = wheel.findViewById(R.id.wvLeft);
        // The wheel is moved to the entry whose text equals the given text; the assert fails if
        // there is none.
        for (int i = 0; i < view.getAdapter().getItemsCount(); i++) {
            if (text.equals(view.getAdapter().getItem(i))) view.setCurrentItem(i);
        }
        assertEquals(text, view.getCurrentText());
        tap(wheel.findViewById(R.id.btnPositive));
    }

    /** The screen goes away (as after back: paused, stopped, destroyed). */
    private void close(Activity screen) {
        // The controller is removed so that tearDown does not destroy it twice. Returning right
        // after the removal keeps the loop from going on over a changed list.
        for (ActivityController<?> c : screens) {
            if (c.get() == screen) {
                c.pause().stop().destroy();
                screens.remove(c);
                return;
            }
        }
    }

    /** A screen nothing in the app opens, started by its intent. */
    private <T extends Activity> T start(Class<T> screen) {
        // setup takes the screen through create, start and resume so that it can be tapped at
        // once.
        ActivityController<T> c = Robolectric.buildActivity(screen).setup();
        screens.add(c);
        return c.get();
    }

    /** Builds the next screen of that class the app started (other screens it started meanwhile are passed over). */
    private <T extends Activity> T open(Class<T> screen) throws Exception {
        // open drains the queue of started activities and drops any intent for another class. The
        // screen is built with the intent found, so its extras reach the screen.
        final Intent[] found = new Intent[1];
        until(() -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (screen.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        ActivityController<T> c = Robolectric.buildActivity(screen, found[0]).setup();
        screens.add(c);
        return c.get();
    }

    private static void confirmLatestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog must exist and be showing; then its global confirm button is tapped.
        assertNotNull(d);
        assertTrue(d.isShowing());
        tap(d.findViewById(R.id.btnGlobalConfirm));
    }

    private static void until(Callable<Boolean> condition) throws Exception {
        // until fails the test if the condition is not met within the 30000 limit.
        assertTrue("condition not reached", Drone.waitFor(condition, 30000));
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        // A null target sets the static field.
        f.set(null, value);
    }
}
