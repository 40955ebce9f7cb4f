/*
 * Drives four update flows end to end through the app's screens, each test starting from
 * SplashActivity as a logged-in user. startHome registers a user on WebServer and lets the splash
 * route to HomeActivity. startLinked also installs a Drone with a chosen FIRMWARE_VERSION,
 * connects the app's CopterClient and waits for its parameters. The screens list and the drone,
 * client and home fields are shared by the helpers, and open records each built controller so
 * tearDown can destroy them. Every wait goes through until, which polls through Drone.waitFor for
 * up to two minutes, and fresh clears the app's statics before each test.
 */
package com.app.ehang.copter.activitys;

import static com.app.ehang.copter.FormPost.post;
import static com.app.ehang.copter.UserTaps.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.UserTaps;
import com.app.ehang.copter.activitys.NewHome.home.HomeActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.UpdateFirmwareGuideActivity;
import com.app.ehang.copter.activitys.NewHome.update.FirmwareActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.file.ConfigFile;
import com.app.ehang.copter.widget.RoundProgressBar;
import com.elralio.gcs_amap.comms.CopterClient;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Drone;
import standin.ShadowDrone;
import standin.WebServer;

/**
 * Drone firmware (from the firmware check's dialog, or the PC guide for older drones), gimbal firmware
 * (from the drawer) and the app update (from the mine tab), each from the start as a logged-in user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDrone.class, ShadowDrone.Adapter.class})
public class UpdateJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // Every controller built by startHome or open, in build order.
    private final List<ActivityController<?>> screens = new ArrayList<>();
    // Stays null in the app-update test, which calls only startHome; tearDown checks it before
    // stopping.
    private Drone drone;
    // Set only by startLinked, so it is null in the app-update test as well.
    private CopterClient client;
    private HomeActivity home;

    // Runs before each test, so the statics that the firmware checks and the update checks read
    // start from their initial values rather than from an earlier test's run.
    @Before
    public void fresh() {
        // the app keeps its drone link and version state in statics: a new user starts without them
        ReflectionHelpers.setStaticField(HomeActivity.class, "moudleState", HomeActivity.MoudleState.reserve);
        HomeActivity.isFirstTime = true;
        BaseActivity.copterClient = null;
        GhostBaseActivity.firmwareVersionValue = 0;
        GhostBaseActivity.firmwareVersion = null;
        VersionUpdateActivity.isNoAsk = false;
        VersionUpdateActivity.versionInfo = null;
        VersionUpdateActivity.resetVersionCheckStatus();
    }

    @After
    public void tearDown() {
        // Destroys the newest screen first, for example FirmwareActivity, then HomeActivity, then
        // SplashActivity.
        Collections.reverse(screens);
        for (ActivityController<?> c : screens) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        // The drone stops before the client disconnects.
        if (drone != null) drone.stop();
        if (client != null) {
            client.disconnect();
            // Disconnect alone leaves the client's connect executor running, so it is shut down
            // too.
            client.shutDownConnectExecutor();
        }
        BaseActivity.copterClient = null;
    }

    // Goes through both refusal dialogs (low phone battery, armed drone), then a failed upload,
    // then a retry that puts both images on the drone.
    @Test
    public void droneFirmwareFromTheCheckRefusedFailedRetriedAndUploaded() throws Exception {
        startLinked(12547); // older than the bundled 12548, new enough for the in-app upgrade
        confirmDialog(R.string.drone_firmware_is_too_old_please_upgrade_before_flying_text);
        assertEquals(VersionUpdateActivity.VersionCheckStatus.haveUpdate, VersionUpdateActivity.isDroneNeedUpgrade);
        FirmwareActivity a = open(FirmwareActivity.class);
        View upload = a.findViewById(R.id.btnDownloadFirwareOrUploadFirmware);
        // 15 is under the 20 percent the refusal message names, so the first tap must be refused.
        battery(15);
        tap(upload);
        assertEquals(app.getString(R.string.your_phone_battery_less_than_20_percent), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        battery(80);
        // Battery is back at 80, so this tap can only be refused because the drone is armed; armed
        // waits until the client reports it.
        armed(true);
        tap(upload);
        assertEquals(app.getString(R.string.your_aircraft_is_unlocked_can_not_upload_firmware), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        armed(false);

        tap(upload);
        RoundProgressBar ring = (RoundProgressBar) a.findViewById(R.id.rpbDownloadProgress);
        until(() -> ring.getProgress() > 0);
        drone.powered = false; // the drone stops answering
        // isGoWrong is the ring's error state; the retry below taps the ring in that state.
        until(() -> ring.isGoWrong);
        assertEquals(app.getString(R.string.firmware_upload_failed), text(a, R.id.tvFirmwareDownloadingStatusText));
        assertEquals(app.getString(R.string.firmware_upload_failed), ShadowToast.getTextOfLatestToast());
        // The failed upload left no image on the drone.
        assertTrue(drone.images.isEmpty());

        drone.powered = true;
        until(() -> client.isCopterConnected() && client.isAlreadyReadedParams()); // linked again, parameters re-read
        tap(ring); // the ring in its error state uploads again
        until(() -> a.findViewById(R.id.llUploaded).getVisibility() == View.VISIBLE);
        // After the retry, the bootloader and firmware images the drone holds match the app's raw
        // resources byte for byte.
        assertArrayEquals(raw(R.raw.bootloader), drone.images.get(CopterClient.FileType.bootload));
        assertArrayEquals(raw(R.raw.elralio_copter_firmware), drone.images.get(CopterClient.FileType.firmware));
    }

    @Test
    public void droneFirmwareTooOldForTheAppLeadsToThePcGuide() throws Exception {
        startLinked(12500); // older than the in-app upgrade supports (12544)
        confirmDialog(R.string.drone_firmware_is_too_old_please_upgrade_your_firmware_using_PC_before_flying_text);
        UpdateFirmwareGuideActivity guide = open(UpdateFirmwareGuideActivity.class);
        // the guide's link opens the tool's download page
        TextView read = (TextView) guide.findViewById(R.id.tvUpdateRead);
        // The guide's text carries its link as a URLSpan; the first one is clicked directly.
        URLSpan[] links = ((Spanned) read.getText()).getSpans(0, read.getText().length(), URLSpan.class);
        links[0].onClick(read);
        // The click's ACTION_VIEW intent is only recorded by the shadow application, so its URL is
        // fetched here to check the page.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(new String(read(new URL(view.getDataString()).openStream()), StandardCharsets.UTF_8).contains("upgrade tool"));
        // The guide's button only finishes the guide; no image reaches the drone.
        tap(guide.findViewById(R.id.btn_update_firmware));
        assertTrue(guide.isFinishing());
        assertTrue(drone.images.isEmpty());
    }

    @Test
    public void gimbalFirmwareFromTheDrawerUploadedAndVersionsReread() throws Exception {
        startLinked(12552); // the drone itself is up to date
        // its gimbal reports 1.0.8, older than the 1.3.213 the app carries
        until(() -> VersionUpdateActivity.isGimbalNeedUpgrade == VersionUpdateActivity.VersionCheckStatus.haveUpdate);
        tap(home.findViewById(R.id.btnDrawLayout));
        View screen = home.getWindow().getDecorView();
        // The bitmap exists only as a drawing target, sized to the decor view.
        Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        until(() -> { // the drawer slides out as the screen's frames are drawn
            screen.draw(frame);
            return home.findViewById(R.id.lvFunctions).isShown();
        });
        tapRow((ListView) home.findViewById(R.id.lvFunctions), app.getString(R.string.gimbal_upgrade));
        FirmwareActivity a = open(FirmwareActivity.class);
        tap(a.findViewById(R.id.btnDownloadFirwareOrUploadFirmware));
        until(() -> app.getString(R.string.ota_firmware_upgraded).equals(text(a, R.id.tvUpgradeStatus)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.llOTAUpgraded).getVisibility());
        ByteArrayOutputStream four = new ByteArrayOutputStream();
        // The expected gimbal image is the four raw resources joined in this order: control,
        // pitch, roll, yaw.
        for (int id : new int[]{R.raw.elralio_gimbal_control, R.raw.elralio_gimbal_pitch, R.raw.elralio_gimbal_roll, R.raw.elralio_gimbal_yaw}) {
            four.write(raw(id));
        }
        assertArrayEquals(four.toByteArray(), drone.images.get(CopterClient.FileType.gimbal));
        // After the upload, the client reads the gimbal version again and gets the bundled one.
        until(() -> "1.3.213".equals(client.getGimbalVersion()));
        // The drone's fields are written under its own monitor, as armed does.
        synchronized (drone) {
            drone.battery = 60;
        }
        // the telemetry the upload paused flows again
        until(() -> CopterClient.battery_remaining <= 60 && CopterClient.battery_remaining > 50);
    }

    @Test
    public void appUpdateCheckSaysNoNewerThenOffersTheNewerAppAndDownloadsIt() throws Exception {
        // No drone is needed for the app update.
        startHome();
        tapAppUpdate();
        // With no newer release registered on the server, the first check ends in the "none"
        // toast.
        until(() -> app.getString(R.string.none_app_update_text).equals(ShadowToast.getTextOfLatestToast()));

        // Seed 7 makes the 307200 bytes the same on every run.
        byte[] apk = new byte[300 * 1024];
        new java.util.Random(7).nextBytes(apk);
        // One version code above the installed app's, so the release counts as newer.
        WebServer.setAppRelease(VersionUpdateActivity.getVerCode(app) + 1, "9.9.9", apk);
        tapAppUpdate();
        open(VersionUpdateActivity.class);
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog); // after the check's progress dialog
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The offer dialog names the release's version string.
        assertTrue(((TextView) d.getWindow().findViewById(R.id.tvContent)).getText().toString().contains("Version 9.9.9"));
        tap(d.getWindow().findViewById(R.id.tvEnter));
        // The path the download is written to.
        File file = new File(ConfigFile.CONFIG_SD_PATH, PropertiesUtils.APK_NAME.value());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the full length so the comparison below never reads a partial file.
        until(() -> file.length() == apk.length);
        assertArrayEquals(apk, java.nio.file.Files.readAllBytes(file.toPath()));
        // Exactly one notification once the download is done.
        until(() -> shadowOf(nm).getAllNotifications().size() == 1);
    }

    // ---- the start, as a logged-in user ----

    /** Registers the user on the web server and stores it as the app's login does; the launcher routes to home. */
    private void startHome() throws Exception {
        WebServer.start();
        // Reset after start, so this test begins with the server's state cleared.
        WebServer.reset();
        String phone = "13800138000";
        // The validate request precedes smslogin, which is answered with the code WebServer holds
        // for this phone.
        post("/user/validate", "param1=" + phone + "&param2=3&param3=1");
        UserBean user = GsonUtil.getGson().fromJson(post("/user/smslogin", "param1=" + phone + "&param2=" + WebServer.smsCode(phone)), UserBean.class);
        user.setId(user.getId() + " " + phone); // as the app's SMS login stores it
        UserBean.save(user);
        PreferenceUtil.putBoolean(UserBean.AUTO_LOGIN_KEY, true);
        // Step 1 is what the guide stores once its start button is tapped, so the splash skips the
        // guide.
        PreferenceUtil.putInt("prefrenceGuideStep", 1);
        // Kept in screens so tearDown destroys the splash too.
        screens.add(Robolectric.buildActivity(SplashActivity.class).setup());
        home = open(HomeActivity.class);
    }

    /** Home with the drone (firmware value as given, phone at 80 %) switched on and linked, its parameters read. */
    private void startLinked(int firmware) throws Exception {
        // The 80 percent phone battery is broadcast before any screen starts.
        battery(80);
        drone = Drone.install();
        // Set before the app starts, so the first parameter read already carries this version.
        drone.param("FIRMWARE_VERSION", firmware);
        startHome();
        // The client the app created while starting home; the test drives the same object.
        client = BaseActivity.copterClient;
        client.connect(Drone.MAC, null);
        // Parameters read, and a drone battery report above 20 has arrived, so later checks see
        // live telemetry.
        until(() -> client.isAlreadyReadedParams() && CopterClient.battery_remaining > 20);
    }

    /** Waits for the firmware check's dialog with that message and confirms it. */
    private void confirmDialog(int message) throws Exception {
        String text = app.getString(message);
        // Any other dialog, a hidden one or a different message, keeps the wait going.
        until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof GlobalDialog && d.isShowing() && text.equals(dialogMessage());
        });
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnGlobalConfirm));
    }

    private void tapAppUpdate() {
        tap(home.findViewById(R.id.btnMine));
        // Lets the mine tab's list lay out before its rows are searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tapRow((ListView) home.findViewById(R.id.list1), app.getString(R.string.app_update));
    }

    // Builds each row's view through the adapter with no recycled view and taps the first row
    // whose left_text contains the label; no match fails the test.
    private static void tapRow(ListView list, String label) {
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            TextView left = (TextView) list.getAdapter().getView(p, null, list).findViewById(R.id.left_text);
            if (left != null && left.getText().toString().contains(label)) {
                UserTaps.tapRow(list, p);
                return;
            }
        }
        fail("no row " + label);
    }

    /** Builds the next screen of that class the app started (other screens it started meanwhile are passed over). */
    private <T extends Activity> T open(Class<T> screen) throws Exception {
        // A one-element array, so the lambda can hand the intent out.
        final Intent[] found = new Intent[1];
        until(() -> {
            // Drains the started-activity queue; intents of other classes are consumed, and once
            // the queue is empty until polls again.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (screen.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        // setup takes the screen through create, start and resume.
        ActivityController<T> c = Robolectric.buildActivity(screen, found[0]).setup();
        screens.add(c);
        return c.get();
    }

    private void armed(boolean on) throws Exception {
        synchronized (drone) {
            drone.armed = on;
        }
        // Waits until the client has heard the new armed state from the drone.
        until(() -> CopterClient.isArmed() == on);
    }

    private static void battery(int level) {
        // Sticky, so receivers registered later still get this level.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // Delivers the broadcast to receivers on the main looper before returning.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails at once when the latest dialog has been dismissed.
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(R.id.tvGlobalMessage)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static byte[] raw(int id) throws Exception {
        return read(RuntimeEnvironment.getApplication().getResources().openRawResource(id));
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            // Stops at end of stream, when read returns -1.
            for (int n; (n = i.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    private static void until(Callable<Boolean> condition) throws Exception {
        // 120000 ms is two minutes; if waitFor returns false, the test fails with this message.
        assertTrue("condition not reached", Drone.waitFor(condition, 120000));
    }
}
