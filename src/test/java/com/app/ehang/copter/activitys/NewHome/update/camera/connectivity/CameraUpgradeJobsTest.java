package com.app.ehang.copter.activitys.NewHome.update.camera.connectivity;

import static com.app.ehang.copter.FormPost.storedLogin;
import static com.app.ehang.copter.UserTaps.tap;
import static com.app.ehang.copter.UserTaps.tapRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.SplashActivity;
import com.app.ehang.copter.activitys.VersionUpdateActivity;
import com.app.ehang.copter.activitys.NewHome.album.CameraAlbumFragment;
import com.app.ehang.copter.activitys.NewHome.home.AlbumFragment;
import com.app.ehang.copter.activitys.NewHome.home.HomeActivity;
import com.app.ehang.copter.activitys.NewHome.home.RepeaterConnectGuiderActivity;
import com.app.ehang.copter.activitys.NewHome.update.SDCardUpgradeGuiderActivity;
import com.app.ehang.copter.activitys.NewHome.update.service.FirmwareDownloadService;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.activitys.camera.youku.uploader.Util;
import com.elralio.gcs_amap.comms.ballcam.BallCamParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import standin.BallCamera;
import standin.Drone;
import standin.ShadowDrone;
import standin.WebServer;

/**
 * The ball camera's firmware from the start: the version check (the camera album's update tip), the download
 * (progress broadcast, MD5 check) and the upgrade over the camera's firmware channel with the version read back over
 * the drone link; the install failing when the camera does not come back; the refusals; the SD-card guide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDrone.class, ShadowDrone.Adapter.class})
public class CameraUpgradeJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private ActivityController<HomeActivity> home;
    private ServiceController<FirmwareDownloadService> downloads;
    private BallCamera camera;
    private File card;
    private Drone drone;
    private byte[] zip;

    @Before
    public void setUp() throws Exception {
        WebServer.start();
        WebServer.reset();
        newProcess();
        zip = BallCamera.firmware("v2.40", 200 * 1024);
        WebServer.setCameraRelease("2.40", zip); // the server offers 2.40
        card = BallCamera.makeSampleCard(tmp.newFolder("card"), 1, 0);
        camera = new BallCamera(card).start();
        camera.setFwVer("v2.23");
        drone = Drone.install();
        drone.ballCamera = camera;
        BallCamera.setWifi("HomeNet");
        // Robolectric creates no service on bindService: the firmware download service is created as Android would
        // and its binder handed to every bindService for it.
        downloads = Robolectric.buildService(FirmwareDownloadService.class).create();
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), FirmwareDownloadService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                bind.getComponent(), downloads.get().onBind(bind));
    }

    /** A new app process: no drone link, version state, channel to the camera or firmware file yet. */
    private static void newProcess() throws Exception {
        Field tab = HomeActivity.class.getDeclaredField("moudleState");
        tab.setAccessible(true);
        tab.set(null, HomeActivity.MoudleState.reserve);
        HomeActivity.isFirstTime = true;
        BaseActivity.copterClient = null;
        VersionUpdateActivity.resetVersionCheckStatus();
        VersionUpdateActivity.cameraVersionBean = null;
        VersionUpdateActivity.isCameraFirmwareDownloadDone = false;
        CameraUpgradeActivity.mRemoteCam = null;
        new File(StaticValues.sElralioCameraFirmwarePath).delete();
    }

    @After
    public void tearDown() throws Exception {
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                screens.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        drone.stop();
        if (BaseActivity.copterClient != null) {
            BaseActivity.copterClient.cancelReadParam();
            BaseActivity.copterClient.disconnect();
            BaseActivity.copterClient.shutDownConnectExecutor();
        }
        downloads.destroy();
        camera.stop();
    }

    /** The server has a newer camera firmware: the camera album's update tip opens the upgrade screen with it. */
    @Test
    public void versionCheckShowsTheAlbumTipWhichOpensTheUpgrade() throws Exception {
        CameraUpgradeActivity page = upgradeFromTheAlbumTip();
        assertEquals(page.getString(R.string.discover_net_version, "2.40"), text(page, R.id.tvFoundNerVersion));
        assertEquals(page.getString(R.string.firmware_size, Util.parseSize(zip.length)), text(page, R.id.tvSize));
        assertEquals(page.getString(R.string.download_firmware), text(page, R.id.btnDownloadFirwareOrUploadFirmware));
    }

    /** Downloaded (MD5 checked), sent over the camera's Wi-Fi, unzipped and burnt; 2.40 read back over the drone link. */
    @Test
    public void firmwareDownloadedSentInstalledAndTheNewVersionReadBack() throws Exception {
        CameraUpgradeActivity page = upgradeFromTheAlbumTip();
        download(page);
        BallCamera.setWifi(BallCamera.SSID);
        tap(page.findViewById(R.id.btnDownloadFirwareOrUploadFirmware));
        assertTrue(Drone.waitFor(() -> page.findViewById(R.id.llInstalling).isShown() && get(BallCamera.PORT, "/info").contains("v2.40"), 20000));
        assertArrayEquals(zip, Files.readAllBytes(new File(card, "AmbaSysFW.zip").toPath()));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the app waits for the camera to restart
        assertTrue(Drone.waitFor(() -> page.findViewById(R.id.llUpgraded).isShown(), 10000));
        assertEquals(2.40f, BaseActivity.copterClient.getBallcamParam(BallCamParam.BallcamVersion).getValue());
    }

    /** The camera burns the firmware and does not come back: after the wait the upgrade is reported failed. */
    @Test
    public void installFailsWhenTheCameraStopsAnswering() throws Exception {
        CameraUpgradeActivity page = upgradeFromTheAlbumTip();
        download(page);
        BallCamera.setWifi(BallCamera.SSID);
        tap(page.findViewById(R.id.btnDownloadFirwareOrUploadFirmware));
        assertTrue(Drone.waitFor(() -> page.findViewById(R.id.llInstalling).isShown() && get(BallCamera.PORT, "/info").contains("v2.40"), 20000));
        synchronized (drone) {
            drone.cameraOn = false; // burnt, it does not come back
        }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the app waits for the camera to restart
        assertTrue(Drone.waitFor(() -> ShadowLog.getLogsForTag("CameraUpgradeActivity").stream() // its version not read
                .anyMatch(l -> l.msg.startsWith("onFailure: New BallcameraVersion")), 20000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(page.findViewById(R.id.llUpgradeFailed).isShown());
        assertFalse(page.findViewById(R.id.llUpgraded).isShown());
    }

    /** Without the camera's Wi-Fi, and without an SD card in the camera, the upload is refused with its message. */
    @Test
    public void uploadRefusedWithoutCameraWifiOrSdCard() throws Exception {
        CameraUpgradeActivity page = upgradeFromTheAlbumTip();
        download(page); // still on the phone's own Wi-Fi
        tap(page.findViewById(R.id.btnDownloadFirwareOrUploadFirmware));
        assertEquals(page.getString(R.string.camera_unconnected_please_connect_camera_wifi), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        drone.sdCard = false; // the card taken out
        camera.setSdCard(false);
        assertTrue(Drone.waitFor(() -> !BaseActivity.copterClient.hasSdCard(), 10000));
        BallCamera.setWifi(BallCamera.SSID);
        tap(page.findViewById(R.id.btnDownloadFirwareOrUploadFirmware));
        assertEquals(page.getString(R.string.please_check_your_camera_whether_the_sd_card_is_inserted_correcttly), dialogMessage());
        assertFalse(new File(card, "AmbaSysFW.zip").exists());
    }

    /** A camera older than 2.23 is sent from the update tip to the SD-card upgrade guide. */
    @Test
    public void olderCameraIsSentToTheSdCardGuide() throws Exception {
        camera.setFwVer("v2.20");
        HomeActivity h = startConnected();
        View tip = albumTip(h);
        tap(tip.findViewById(R.id.tvUpdateTip));
        assertEquals(h.getString(R.string.camera_too_old_please_upgrade_by_using_sd_card), dialogMessage());
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnGlobalConfirm));
        SDCardUpgradeGuiderActivity guide = open(SDCardUpgradeGuiderActivity.class, nextStarted(SDCardUpgradeGuiderActivity.class));
        CharSequence how = ((TextView) guide.findViewById(R.id.how_one)).getText();
        assertTrue(how.toString().startsWith(guide.getString(R.string.how_to_upgrade_camera_by_using_sd_card_one_1)));
        assertEquals(1, ((Spanned) how).getSpans(0, how.length(), URLSpan.class).length);
    }

    // ---- the way there ----

    /** From the start to the upgrade screen: connected, the version checked, the album tip tapped. */
    private CameraUpgradeActivity upgradeFromTheAlbumTip() throws Exception {
        HomeActivity h = startConnected();
        tap(albumTip(h).findViewById(R.id.tvUpdateTip));
        Intent next = nextStarted(CameraUpgradeActivity.class);
        home.pause(); // the upgrade screen comes on top
        return open(CameraUpgradeActivity.class, next);
    }

    /** The camera album page once the app has checked the camera's version with the server; its update tip shown. */
    private View albumTip(HomeActivity h) throws Exception {
        assertTrue(Drone.waitFor(() -> VersionUpdateActivity.isCameraNeedUpgrade == VersionUpdateActivity.VersionCheckStatus.haveUpdate, 20000));
        tap(h.findViewById(R.id.btnAlbum));
        idle();
        tap(h.findViewById(R.id.btnCameraOnlineAlbum));
        idle();
        for (Fragment f : h.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlbumFragment) {
                for (Fragment child : f.getChildFragmentManager().getFragments()) {
                    if (child instanceof CameraAlbumFragment) {
                        assertTrue(child.getView().findViewById(R.id.llUpdateTip).isShown());
                        return child.getView();
                    }
                }
            }
        }
        throw new AssertionError("no camera album");
    }

    /** Downloads the firmware on the phone's Wi-Fi; the screen then offers the upload. */
    private void download(CameraUpgradeActivity page) throws Exception {
        TextView button = page.findViewById(R.id.btnDownloadFirwareOrUploadFirmware);
        tap(button);
        assertTrue(Drone.waitFor(() -> page.getString(R.string.upload_firmware).equals(button.getText().toString()), 20000));
        assertArrayEquals(zip, Files.readAllBytes(new File(StaticValues.sElralioCameraFirmwarePath).toPath()));
    }

    /** A registered user whose login is stored starts the app and connects the drone from the fly tab. */
    private HomeActivity startConnected() throws Exception {
        String phone = "13800138000";
        storedLogin(phone);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        screens.add(Robolectric.buildActivity(SplashActivity.class).setup());
        Intent intent = nextStarted(HomeActivity.class);
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        screens.add(home);
        HomeActivity h = home.get();
        idle();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        tap(h.findViewById(R.id.btnConnectDevice));
        RepeaterConnectGuiderActivity guide = open(RepeaterConnectGuiderActivity.class, nextStarted(RepeaterConnectGuiderActivity.class));
        tap(guide.findViewById(R.id.btnSearchBluetooth));
        Dialog search = ShadowDialog.getLatestDialog();
        tap(search.findViewById(R.id.btnSearch));
        ListView found = search.findViewById(R.id.lvBluetooth);
        assertTrue(Drone.waitFor(() -> found.getAdapter().getCount() == 1, 10000));
        tapRow(found, 0);
        assertTrue(Drone.waitFor(() -> guide.isFinishing() && BaseActivity.copterClient.isAlreadyReadedParams()
                && BaseActivity.copterClient.hasSdCard(), 30000)); // the camera's status read too
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return h;
    }

    // ---- helpers ----

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        screens.add(c);
        idle();
        return c.get();
    }

    private static Intent nextStarted(Class<?> screen) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && !screen.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(screen.getSimpleName() + " not started", next);
        return next;
    }

    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(R.id.tvGlobalMessage)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String get(int port, String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + port + path).openStream();
             Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
    }
}
