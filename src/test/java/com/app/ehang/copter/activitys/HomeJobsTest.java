/*
 * Drives the home hub through its UI under Robolectric with the WebServer, and with the Drone in
 * tests configured with ShadowDrone. Each test stores a login, then startApp runs the splash
 * screen and opens the HomeActivity it starts. open records every built controller in screens for
 * teardown, and nextStarted consumes started intents one at a time to check which screen a tap
 * opened. The app keeps state in statics, so newProcess resets them before each test and again
 * wherever a test simulates a restart. Server-backed screens are awaited with until and
 * drone-backed ones with Drone.waitFor; pressBack catches the app's System.exit call.
 */
package com.app.ehang.copter.activitys;

import static com.app.ehang.copter.FormPost.post;
import static com.app.ehang.copter.FormPost.storedLogin;
import static com.app.ehang.copter.UserTaps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.UserTaps;
import com.app.ehang.copter.activitys.NewHome.home.AlbumFragment;
import com.app.ehang.copter.activitys.NewHome.home.ConnectGuiderFragment;
import com.app.ehang.copter.activitys.NewHome.home.FlyFragment;
import com.app.ehang.copter.activitys.NewHome.home.HomeActivity;
import com.app.ehang.copter.activitys.NewHome.home.MineFragment;
import com.app.ehang.copter.activitys.NewHome.home.RepeaterConnectGuiderActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.OfficialFunctionsActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.ranking.FlightRankingsActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.record.FlightRecordActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.CameraSettingActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.CompassCalibrationActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.GimbalCalibrationActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.NewAdvancedSettingActivity;
import com.app.ehang.copter.activitys.NewHome.update.FirmwareActivity;
import com.app.ehang.copter.activitys.NewHome.update.camera.connectivity.CameraUpgradeActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.CameraVersionBean;
import com.app.ehang.copter.bean.CopterHistoryBean;
import com.app.ehang.copter.bean.OTAVersionInfo;
import com.app.ehang.copter.bean.ProfileBean;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.bean.VersionInfo;
import com.app.ehang.copter.dialog.SettingMenuDialog;
import com.app.ehang.copter.dialog.UserAgreementDialog;
import com.app.ehang.copter.utils.AuthCodeUtil;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.StringUtil;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Drone;
import standin.ShadowDrone;
import standin.WebServer;

/**
 * The home hub's jobs: its tabs, the side drawer with the drone stand-in, the mine tab with the web server stand-in, log
 * out, and the connect guide's settings menu. Each starts the app as a registered user whose login is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Controllers of every activity built, in build order; closeScreens destroys each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Non-null only in the drone tests; teardown then stops it and closes the app's copter client.
     */
    private Drone drone;

    @Before
    public void startServer() throws Exception {
        WebServer.start();
        WebServer.reset();
        // Also clearing copterClient means every test starts with no link to a drone.
        newProcess();
        BaseActivity.copterClient = null;
    }

    /** A new app process: the home screen's static tab and guide state unset (tests share one class loader). */
    private static void newProcess() throws Exception {
        Field tab = HomeActivity.class.getDeclaredField("moudleState");
        tab.setAccessible(true);
        tab.set(null, HomeActivity.MoudleState.reserve);
        // isFirstTime is public and set directly, while the private tab state needs reflection.
        HomeActivity.isFirstTime = true;
        Field link = GhostBaseActivity.class.getDeclaredField("connectionListener"); // made once per process
        link.setAccessible(true);
        link.set(null, null);
    }

    @After
    public void closeScreens() {
        // The drone and the client are closed before any screen is destroyed.
        if (drone != null) {
            drone.stop();
            BaseActivity.copterClient.cancelReadParam();
            BaseActivity.copterClient.disconnect();
            BaseActivity.copterClient.shutDownConnectExecutor();
        }
        // Each teardown is caught and printed, so one failing screen does not leave the rest
        // undestroyed.
        for (ActivityController<?> c : screens) try { c.pause().stop().destroy(); } catch (RuntimeException e) { e.printStackTrace(); }
    }

    /** The home screen's own code runs on Robolectric's clock (instrumented), so "within 3 s" is that clock's. */
    @Test
    @Config(instrumentedPackages = "com.app.ehang.copter.activitys.NewHome.home")
    public void tabsSwitchFragmentsFirstRunGimbalNoticeAndBackTwiceQuits() throws Exception {
        login("13800138000");
        HomeActivity home = startApp();
        // The first run starts the gimbal notice; consuming it here leaves only the tab taps'
        // starts in the queue.
        GimbalNoticeActivity notice = open(GimbalNoticeActivity.class, nextStarted(GimbalNoticeActivity.class)); // first run
        tap(notice.findViewById(R.id.tvIKnown));
        assertTrue(notice.isFinishing());

        assertTrue(shown(home) instanceof FlyFragment);
        Fragment fly = shown(home);
        tap(home.findViewById(R.id.btnAlbum));
        idle();
        assertTrue(shown(home) instanceof AlbumFragment);
        tap(home.findViewById(R.id.btnMine));
        idle();
        assertTrue(shown(home) instanceof MineFragment);
        tap(home.findViewById(R.id.btnFly));
        idle();
        // Returning to the fly tab shows the same fragment instance, not a new one.
        assertSame(fly, shown(home));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // the phone has been on a while
        // A first press only shows the toast; pressBack returns null because no exit was called.
        assertNull(pressBack(home));
        assertEquals(home.getString(R.string.again_to_exit), ShadowToast.getTextOfLatestToast());
        // Four seconds later is past the 3 s window, so the next press counts as a first press
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        ShadowToast.reset();
        assertNull(pressBack(home)); // too late: asked again
        assertEquals(home.getString(R.string.again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // The press made 2 s after that one falls inside the window, so it exits with status 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Integer.valueOf(0), pressBack(home)); // quits: its screens finish and the process ends
        assertTrue(home.isFinishing());

        // newProcess is not called here, so the static first-run state keeps the app's value.
        // startApp consumes the home start, so an empty queue means no notice was started.
        startApp(); // the next start: no notice
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** A phone set to Chinese shows the real-name registration notice on its first three starts. */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void registerNoticeOnTheFirstThreeStartsOfAChinesePhone() throws Exception {
        login("13800138000");
        // Each round resets the statics as a process restart would; the stored login carries over
        // between rounds.
        for (int start = 1; start <= 4; start++) {
            newProcess();
            startApp();
            Dialog notice = ShadowDialog.getLatestDialog();
            // On the fourth start the latest dialog is still the third start's, which its OK tap
            // already dismissed.
            if (start == 4) {
                assertFalse(notice.isShowing()); // no new one
                break;
            }
            // The first three starts each show a UserAgreementDialog carrying the registration
            // notice text.
            assertTrue(notice instanceof UserAgreementDialog && notice.isShowing());
            assertEquals(notice.getContext().getString(R.string.register_notice),
                    ((TextView) notice.findViewById(R.id.tvUserAgreement)).getText().toString());
            tap(notice.findViewById(R.id.btnUserAgreementOk));
            assertFalse(notice.isShowing());
        }
    }

    @Test
    public void mineTabShowsProfileAndFlightTotalsFromServerAndItsRowsOpenTheirScreens() throws Exception {
        // login returns the user's id, which the server calls below sign with authCode.
        String id = login("13800138000");
        // what the pilot set on the server (from this app on another phone) and the flights it recorded
        postPortrait(id, "Sky Pilot", get("/files/picture.png"));
        // The signature post's code is the authCode of the id and two empty fields.
        post("/sign", "code=" + AuthCodeUtil.authCode(id, "", "") + "&sign=Clear skies");
        // Two flights set up the totals: 1500 + 900 = 2400 m shows "2km", 1800 + 5400 = 7200 s
        // shows "2h 0min", 60 + 85 shows "145m", and the count shows "2".
        flight(id, "1500", "1800", "60", "2024-05-01 10:00:00");
        flight(id, "900", "5400", "85", "2024-05-02 11:00:00");
        HomeActivity home = startApp();
        tap(home.findViewById(R.id.btnMine));
        idle();
        MineFragment mine = (MineFragment) shown(home);
        final View page = mine.getView();
        // Nickname and count are awaited together, so both the profile and the totals must have
        // arrived.
        until(() -> text(page, R.id.nickName).equals("Sky Pilot") && text(page, R.id.totalSortie).equals("2"));
        assertEquals("Clear skies", text(page, R.id.signature));
        assertEquals("2km", text(page, R.id.totalDistance));
        assertEquals("2h 0min", text(page, R.id.totalTime));
        assertEquals("145m", text(page, R.id.totalHeight));
        // The image may come wrapped in a TransitionDrawable whose layer 1 is the final picture;
        // getCurrent returns that picture unless it is a container drawable.
        until(() -> {
            Drawable d = ((ImageView) page.findViewById(R.id.ivPortrait)).getDrawable();
            if (d instanceof TransitionDrawable) d = ((TransitionDrawable) d).getDrawable(1);
            return d != null && d.getCurrent() instanceof GlideBitmapDrawable; // the server's picture (Glide squares it for the square view)
        });
        tap(page.findViewById(R.id.ivPortrait)); // a larger preview
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Clears the queue so each nextStarted below pairs with the tap just before it.
        clearStarted();
        tap(page.findViewById(R.id.rlFlyRecord));
        nextStarted(FlightRecordActivity.class);
        tap(page.findViewById(R.id.editProfile));
        nextStarted(EditProfileActivity.class);
        // Rows without an id of their own are found by their label through the local tapRow.
        tapRow(page, R.string.fly_ranking);
        nextStarted(FlightRankingsActivity.class);
        tapRow(page, R.string.minefragment_activity_text);
        nextStarted(OfficialFunctionsActivity.class);
        tapRow(page, R.string.feedback);
        nextStarted(FeedbackActivity.class);
        tapRow(page, R.string.about);
        nextStarted(AboutActivity.class);
        // A release with code 9999 makes the update row start VersionUpdateActivity with that
        // release as updateInfo.
        WebServer.setAppRelease(9999, "9.9.9", new byte[]{1, 2, 3});
        tapRow(page, R.string.app_update);
        // The version check goes to the server, so the start is awaited.
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("9.9.9", ((VersionInfo) nextStarted(VersionUpdateActivity.class).getSerializableExtra("updateInfo")).version);
    }

    @Test
    public void logoutFromMineTabClearsCachesAndGoesToLoginAlsoOnTheNextStart() throws Exception {
        String id = login("13800138000");
        flight(id, "1500", "1800", "60", "2024-05-01 10:00:00");
        HomeActivity home = startApp();
        tap(home.findViewById(R.id.btnMine));
        idle();
        final View page = shown(home).getView();
        // The test waits until the totals, the static profile and its nick (the login phone) are
        // all loaded, so the caches that logout must clear are filled.
        until(() -> text(page, R.id.totalSortie).equals("1") && MineFragment.profile != null && "13800138000".equals(MineFragment.profile.nick));
        assertNotNull(CopterHistoryBean.getCopterHistoryCache());

        clearStarted();
        // Logout asks first in the shared confirm dialog.
        tapRow(page, R.string.logout);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        tap(ask.findViewById(R.id.btnGlobalConfirm));
        idle();
        // After confirming there is no current user, no profile nick and no cached flight history,
        // the login screen is started and home finishes.
        assertNull(UserBean.getUser());
        assertEquals(id, UserBean.getUserBackup().getSimpleId()); // the copy kept after logout (the album's share reads its id)
        assertNull(UserBean.getUserBackup().getPassword()); // holds no password
        assertTrue(ProfileBean.getProfile() == null || StringUtil.isBlank(ProfileBean.getProfile().nick));
        assertEquals("", MineFragment.profile.nick);
        assertNull(CopterHistoryBean.getCopterHistoryCache());
        nextStarted(LoginActivity2.class);
        assertTrue(home.isFinishing());

        // A restart after logout goes from the splash screen straight to the login screen.
        newProcess();
        screens.add(Robolectric.buildActivity(SplashActivity.class).setup());
        nextStarted(LoginActivity2.class);
    }

    @Test
    @Config(shadows = {ShadowDrone.class, ShadowDrone.Adapter.class})
    public void drawerRowsShowDroneGimbalAndCameraFromTheDroneAndOpenTheirScreens() throws Exception {
        drone = Drone.install();
        synchronized (drone) {
            // The camera version is written under the drone's lock and shows as "2.3" in the
            // camera row.
            drone.cameraVersion = 2.3f;
        }
        login("13800138000");
        HomeActivity home = startApp();
        View fly = shown(home).getView();
        tap(fly.findViewById(R.id.btnDrawLayout));
        drawFrames(home); // it slides open
        assertTrue(((DrawerLayout) home.findViewById(R.id.dlLayour)).isDrawerOpen(Gravity.LEFT));
        // Before connecting, all three upgrade rows show the unconnected text.
        String off = home.getString(R.string.unconnected);
        assertEquals(off, right(home, R.string.drone_upgrade).toString());
        assertEquals(off, right(home, R.string.gimbal_upgrade).toString());
        assertEquals(off, right(home, R.string.camera_upgrade).toString());
        pressBack(home); // closes the drawer
        drawFrames(home);
        assertFalse(((DrawerLayout) home.findViewById(R.id.dlLayour)).isDrawerOpen(Gravity.LEFT));

        // connect goes through the connect guide screens as a user would.
        connect(home, fly);
        tap(fly.findViewById(R.id.btnDrawLayout));
        drawFrames(home);
        assertTrue(Drone.waitFor(() -> "3.1.8".equals(right(home, R.string.drone_upgrade).toString()) // 12552 = 0x3108
                && "2.3".equals(right(home, R.string.camera_upgrade).toString()), 20000));
        CharSequence gimbal = right(home, R.string.gimbal_upgrade); // older than the gimbal firmware the app carries: a red dot
        // The mark is a single ImageSpan in the row's text.
        assertEquals(1, ((Spanned) gimbal).getSpans(0, gimbal.length(), ImageSpan.class).length);

        clearStarted();
        tapDrawerRow(home, R.string.preference_text);
        nextStarted(NewAdvancedSettingActivity.class);
        tapDrawerRow(home, R.string.camera_setting_camera_title_text);
        nextStarted(CameraSettingActivity.class);
        tapDrawerRow(home, R.string.gimbal_calibration);
        nextStarted(GimbalCalibrationActivity.class);
        tapDrawerRow(home, R.string.compass_calibration);
        nextStarted(CompassCalibrationActivity.class);
        // The gimbal row's upgrade screen gets the carried gimbal firmware, checked by its version
        // in updateInfo.
        tapDrawerRow(home, R.string.gimbal_upgrade);
        assertTrue(Drone.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000));
        assertEquals("1.3.213", ((OTAVersionInfo) nextStarted(FirmwareActivity.class).getSerializableExtra("updateInfo")).version);
        WebServer.setCameraRelease("2.40", new byte[]{1, 2, 3});
        Thread.sleep(600); // the app asks the server about the camera at most every 500 ms; the open drawer just did
        tapDrawerRow(home, R.string.camera_upgrade); // the server has a newer camera firmware
        assertTrue(Drone.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000));
        // The camera upgrade screen gets the server's version in its CameraVersionBean.
        assertEquals("2.40", ((CameraVersionBean) nextStarted(CameraUpgradeActivity.class).getSerializableExtra("cameraVersionBean")).getVersion());
    }

    /** The drone's firmware is older than the one the app carries: its row marks it, and a tap opens the upgrade screen. */
    @Test
    @Config(shadows = {ShadowDrone.class, ShadowDrone.Adapter.class})
    public void drawerDroneRowMarksOlderFirmwareAndOpensItsUpgradeScreen() throws Exception {
        GhostBaseActivity.cleanFirmwareVersion(); // a new process: no version read yet
        // The cached app version info is cleared too, so neither version is known before
        // connecting.
        VersionUpdateActivity.versionInfo = null;
        drone = Drone.install();
        drone.param("FIRMWARE_VERSION", 12546); // 3.1.2; the app carries 3.1.4
        login("13800138000");
        HomeActivity home = startApp();
        View fly = shown(home).getView();
        connect(home, fly);
        tap(fly.findViewById(R.id.btnDrawLayout));
        drawFrames(home);
        assertTrue(Drone.waitFor(() -> { // a red dot in place of the version
            CharSequence row = right(home, R.string.drone_upgrade);
            return row instanceof Spanned && ((Spanned) row).getSpans(0, row.length(), ImageSpan.class).length == 1;
        }, 20000));

        clearStarted();
        // The row starts nothing until the version is known, so the tap is repeated on each poll
        // until a start is queued.
        assertTrue(Drone.waitFor(() -> { // once the home screens have the drone's version
            tapDrawerRow(home, R.string.drone_upgrade);
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        }, 20000));
        // The upgrade screen gets the code of the carried firmware, not the drone's 12546.
        assertEquals(12548, ((VersionInfo) nextStarted(FirmwareActivity.class).getSerializableExtra("updateInfo")).code);
    }

    @Test
    @Config(shadows = {ShadowDrone.class, ShadowDrone.Adapter.class})
    public void connectGuideAfterTheLinkDropsOpensTheSettingsMenusThreeScreens() throws Exception {
        drone = Drone.install();
        login("13800138000");
        final HomeActivity home = startApp();
        connect(home, shown(home).getView());
        assertTrue(Drone.waitFor(() -> BaseActivity.copterClient.getGimbalVersion() != null
                && CopterUtil.newInstance().BallCamFirmwareGreaterThan(CopterUtil.CAMBALL_FIRMWARE_199), 20000)); // the camera's version read
        drone.inRange = false; // the G-box is switched off
        drone.cut();
        // Losing the link replaces the fly tab's fragment with ConnectGuiderFragment, awaited for
        // up to 10 s.
        assertTrue(Drone.waitFor(() -> shown(home) instanceof ConnectGuiderFragment, 10000));
        View guide = shown(home).getView();

        clearStarted();
        // buttons and opens are paired by index: each button must start the screen at the same
        // position.
        int[] buttons = {R.id.btn_property, R.id.btn_camera, R.id.btn_calibration};
        Class<?>[] opens = {NewAdvancedSettingActivity.class, CameraSettingActivity.class, CompassCalibrationActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // The menu is reopened each round because tapping one of its buttons dismisses it.
            tap(guide.findViewById(R.id.btnDrawLayout));
            Dialog menu = ShadowDialog.getLatestDialog();
            assertTrue(menu instanceof SettingMenuDialog && menu.isShowing());
            tap(menu.findViewById(buttons[i]));
            assertFalse(menu.isShowing());
            nextStarted(opens[i]);
        }
    }

    /** Presses back on the home screen; the exit status if the app ended the process, else null. */
    private static Integer pressBack(HomeActivity home) {
        // A one-element array lets the anonymous manager record the status.
        final Integer[] status = {null};
        SecurityManager none = System.getSecurityManager();
        // checkPermission allows everything, so only checkExit changes behaviour: it records the
        // code and throws, which stops System.exit before the JVM ends.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            // If the app calls System.exit during this dispatch, its SecurityException is caught
            // here with the status already set.
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } catch (SecurityException e) {
            assertNotNull(status[0]);
        } finally {
            // The earlier manager is restored even if the dispatch throws something else.
            System.setSecurityManager(none);
        }
        // Runs the work the press posted before the status is returned.
        idle();
        return status[0];
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Taps the mine tab's list row whose label holds that text, as the list hands the row's view to its listener. */
    private static void tapRow(View page, int label) {
        ListView list = page.findViewById(R.id.list1);
        String want = page.getContext().getString(label);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row only to read its label; the first
            // row whose label contains the text wins.
            View row = list.getAdapter().getView(i, null, list);
            TextView left = row.findViewById(R.id.left_text);
            if (left != null && left.getText().toString().contains(want)) {
                // The tap itself goes through UserTaps on the list at that position, so the list's
                // item listener runs.
                UserTaps.tapRow(list, i);
                idle();
                return;
            }
        }
        fail("no row " + want);
    }

    /** Connects the drone as a user does: connect device, search, pick it; then the app reads its parameters. */
    private void connect(HomeActivity home, View fly) throws Exception {
        // Clears the queue so nextStarted picks up the connect guide screen.
        clearStarted();
        tap(fly.findViewById(R.id.btnConnectDevice));
        RepeaterConnectGuiderActivity guide = open(RepeaterConnectGuiderActivity.class, nextStarted(RepeaterConnectGuiderActivity.class));
        tap(guide.findViewById(R.id.btnSearchBluetooth));
        final Dialog search = ShadowDialog.getLatestDialog();
        tap(search.findViewById(R.id.btnSearch));
        final ListView found = search.findViewById(R.id.lvBluetooth);
        // The search dialog must list exactly one device before row 0 is picked.
        assertTrue(Drone.waitFor(() -> found.getAdapter().getCount() == 1, 10000));
        UserTaps.tapRow(found, 0);
        // The guide finishes after the pick, and the parameter read may take up to 30 s.
        assertTrue(Drone.waitFor(() -> guide.isFinishing() && BaseActivity.copterClient.isAlreadyReadedParams(), 30000));
    }

    /** One second of the screen being drawn frame by frame (a drawer slides only as it is drawn). */
    private static void drawFrames(Activity screen) {
        // The 320×480 bitmap only gives the draw calls a target.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms move the looper's clock 960 ms, and the whole window is drawn after
        // each frame.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.getWindow().getDecorView().draw(canvas);
        }
    }

    /** What the drawer row with that label shows on its right. */
    private static CharSequence right(HomeActivity home, int label) {
        TextView right = drawerRow(home, label).findViewById(R.id.right_text);
        // A hidden right text counts as empty, so a hidden row never matches a version.
        return right.getVisibility() == View.VISIBLE ? right.getText() : "";
    }

    private static void tapDrawerRow(HomeActivity home, int label) {
        ListView list = home.findViewById(R.id.lvFunctions);
        View row = drawerRow(home, label);
        // drawerRow stored the row's adapter position under the left_text tag key.
        int at = (Integer) row.getTag(R.id.left_text);
        UserTaps.tapRow(list, at);
        idle();
    }

    private static View drawerRow(HomeActivity home, int label) {
        ListView list = home.findViewById(R.id.lvFunctions);
        String want = home.getString(label);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView left = row.findViewById(R.id.left_text);
            if (left != null && left.getText().toString().contains(want)) {
                // The returned view is a fresh one from getView, not the one on screen, so the tag
                // only carries the position back to the caller.
                row.setTag(R.id.left_text, i);
                return row;
            }
        }
        throw new AssertionError("no row " + want);
    }

    private static Fragment shown(HomeActivity home) {
        // The tab fragments replace one another in the fgMainContext container.
        return home.getSupportFragmentManager().findFragmentById(R.id.fgMainContext);
    }

    private String login(String phone) throws Exception {
        // storedLogin returns the registered user's id.
        return storedLogin(phone);
    }

    private HomeActivity startApp() {
        // Leftover starts are cleared so nextStarted sees the home start that the splash screen
        // made.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        screens.add(Robolectric.buildActivity(SplashActivity.class).setup());
        return open(HomeActivity.class, nextStarted(HomeActivity.class));
    }

    private static void flight(String id, String distance, String seconds, String height, String time) throws Exception {
        // The server answers "1" on success. The time is URL-encoded because it holds a space and
        // colons, and the code is the authCode of distance, seconds and height.
        assertEquals("1", post("/set_flight_total", "code=" + AuthCodeUtil.authCode(distance, seconds, height) + "&id=" + id
                + "&lng=113.934&lat=22.5405&category=0&time=" + URLEncoder.encode(time, "UTF-8") + "&timezone=8"));
    }

    private static byte[] get(String path) throws Exception {
        try (InputStream in = new URL(WebServer.BASE + path).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    /** The profile form with a portrait file, as the edit-profile screen sends it. */
    private static void postPortrait(String id, String nick, byte[] portrait) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(WebServer.BASE + "/update_profile").openConnection();
        c.setDoOutput(true);
        // Each part opens with "--XyZ", and the body ends with "--XyZ--".
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = c.getOutputStream()) {
            // Three parts are sent: code, nick, and ico, which carries the portrait bytes as a
            // file named me.png.
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"code\"\r\n\r\n" + AuthCodeUtil.authCode(id, "0", "1990-01-01")
                    + "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"nick\"\r\n\r\n" + nick
                    + "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"ico\"; filename=\"me.png\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(portrait);
            out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the server's answer.
        assertEquals(200, c.getResponseCode());
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs create, start and resume; the idle then runs what those steps posted, and
        // the controller is kept for teardown.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        screens.add(c);
        idle();
        return c.get();
    }

    private static void clearStarted() {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted(Class<?> screen) {
        // getNextStartedActivity pops the oldest queued start; the asserts fail when nothing was
        // started or when the start is of another class.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void until(Callable<Boolean> condition) throws Exception {
        // The 20 s limit is wall-clock time; each round idles the main looper and sleeps 10 ms so
        // other threads can answer.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("condition not reached");
            idle();
            Thread.sleep(10);
        }
    }
}
