package com.app.ehang.copter.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import com.app.ehang.copter.bean.OTAVersionInfo;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.file.ConfigFile;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.app.ehang.copter.widget.RoundProgressBar;
import com.bumptech.glide.Glide;
import de.greenrobot.event.EventBus;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import standin.WebServer;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.HomeActivity;
import com.app.ehang.copter.activitys.NewHome.update.FirmwareActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.VersionInfo;
import com.app.ehang.copter.activitys.SplashActivity;
import com.app.ehang.copter.utils.GsonUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.CopterParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

import standin.Drone;
import standin.ShadowDrone;

/** P15: drone firmware, gimbal firmware, app version check and the version checks of home and the drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDrone.class, ShadowDrone.Adapter.class})
public class UpdateJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Drone drone;
    private CopterClient client;
    private ActivityController<FirmwareActivity> page;
    private ActivityController<HomeActivity> home;

    @Before
    public void fresh() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(Glide.class, "glide", null);
        // the app keeps its drone link and version state in statics: a new user starts without them
        BaseActivity.copterClient = null;
        GhostBaseActivity.firmwareVersionValue = 0;
        VersionUpdateActivity.versionInfo = null;
        VersionUpdateActivity.resetVersionCheckStatus();
    }

    /** The drone on, the app linked to it and its parameters read, the phone at 80 %. */
    private void connect() throws Exception {
        battery(80);
        drone = Drone.install();
        client = new CopterClient(app);
        BaseActivity.copterClient = client;
        final boolean[] read = {false};
        client.setOnReadParamsListener(new CopterClient.OnReadParamsListener() {
            public void onStart() { }
            public void onProgress(int current, int total) { }
            public void onSuccess() { read[0] = true; }
            public void onFailure(CopterClient.ReadParamError error) { }
        });
        client.connect(Drone.MAC, null);
        assertTrue(Drone.waitFor(() -> read[0] && CopterClient.battery_remaining > 20, 40000));
        GhostBaseActivity.firmwareVersionValue = client.getCachedCopterParam(CopterParams.FIRMWARE_VERSION);
    }

    @After
    public void tearDown() {
        if (page != null) page.pause().stop().destroy();
        if (home != null) home.pause().stop().destroy();
        if (drone == null) return;
        drone.stop();
        client.disconnect();
        client.shutDownConnectExecutor();
    }

    private FirmwareActivity openDroneFirmware() {
        VersionInfo info = GsonUtil.getGson().fromJson(app.getString(R.string.copter_firmware_json), VersionInfo.class);
        return open(new Intent(app, FirmwareActivity.class).putExtra("updateInfo", info));
    }

    private FirmwareActivity open(Intent intent) {
        page = Robolectric.buildActivity(FirmwareActivity.class, intent).setup();
        return page.get();
    }

    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(R.id.tvGlobalMessage)).getText().toString();
    }

    private static void battery(int level) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    private static byte[] raw(int id) throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    @Test
    public void droneFirmwareBootloaderThenFirmwareUploaded() throws Exception {
        connect();
        drone.afterFlash.put(CopterClient.FileType.firmware, () -> drone.params.put("FIRMWARE_VERSION", 12560f));
        FirmwareActivity a = openDroneFirmware();
        a.findViewById(R.id.btnDownloadFirwareOrUploadFirmware).performClick();
        assertTrue(Drone.waitFor(() -> drone.images.containsKey(CopterClient.FileType.bootload), 120000));
        assertArrayEquals(raw(R.raw.bootloader), drone.images.get(CopterClient.FileType.bootload));
        assertTrue(Drone.waitFor(() -> a.findViewById(R.id.llUploaded).getVisibility() == View.VISIBLE, 120000));
        assertArrayEquals(raw(R.raw.elralio_copter_firmware), drone.images.get(CopterClient.FileType.firmware));
    }

    @Test
    public void droneFirmwareUploadFailsWhenTheDroneStopsAnswering() throws Exception {
        connect();
        FirmwareActivity a = openDroneFirmware();
        a.findViewById(R.id.btnDownloadFirwareOrUploadFirmware).performClick();
        RoundProgressBar ring = (RoundProgressBar) a.findViewById(R.id.rpbDownloadProgress);
        int start = ring.getProgress();
        assertTrue(Drone.waitFor(() -> ring.getProgress() > start, 60000));
        drone.powered = false;
        assertTrue(Drone.waitFor(() -> ring.isGoWrong, 60000));
        assertEquals(app.getString(R.string.firmware_upload_failed), text(a, R.id.tvFirmwareDownloadingStatusText));
        assertEquals(app.getString(R.string.firmware_upload_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(drone.images.isEmpty());
    }

    @Test
    public void droneFirmwareRefusedOnLowPhoneBatteryAndWhenArmed() throws Exception {
        connect();
        battery(15);
        FirmwareActivity a = openDroneFirmware();
        a.findViewById(R.id.btnDownloadFirwareOrUploadFirmware).performClick();
        assertEquals(app.getString(R.string.your_phone_battery_less_than_20_percent), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        battery(80);
        synchronized (drone) {
            drone.armed = true;
        }
        assertTrue(Drone.waitFor(CopterClient::isArmed, 10000));
        a.findViewById(R.id.btnDownloadFirwareOrUploadFirmware).performClick();
        assertEquals(app.getString(R.string.your_aircraft_is_unlocked_can_not_upload_firmware), dialogMessage());
        assertTrue(drone.images.isEmpty());
    }

    @Test
    public void gimbalFirmwareUploadedAndVersionsReread() throws Exception {
        connect();
        assertTrue(Drone.waitFor(() -> "1.0.8".equals(client.getGimbalVersion()), 20000)); // all four read
        final String[] answer = {null};
        VersionUpdateActivity.checkGimbalVersion(client.getGimbalVersion(), new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                answer[0] = result;
            }

            @Override
            public void onFailure(com.lidroid.xutils.exception.HttpException e, String msg) {
            }
        });
        assertTrue(Drone.waitFor(() -> answer[0] != null, 5000));
        OTAVersionInfo info = GsonUtil.getGson().fromJson(answer[0], OTAVersionInfo.class); // a newer gimbal version
        drone.afterFlash.put(CopterClient.FileType.gimbal, () -> {
            for (int[] v : drone.gimbalVersions) System.arraycopy(new int[]{1, 3, 213}, 0, v, 0, 3);
        });
        FirmwareActivity a = open(new Intent(app, FirmwareActivity.class).putExtra("updateInfo", info));
        a.findViewById(R.id.btnDownloadFirwareOrUploadFirmware).performClick();
        assertTrue(Drone.waitFor(() -> app.getString(R.string.ota_firmware_upgraded).equals(text(a, R.id.tvUpgradeStatus)), 120000));
        assertEquals(View.VISIBLE, a.findViewById(R.id.llOTAUpgraded).getVisibility());
        ByteArrayOutputStream four = new ByteArrayOutputStream();
        for (int id : new int[]{R.raw.elralio_gimbal_control, R.raw.elralio_gimbal_pitch, R.raw.elralio_gimbal_roll, R.raw.elralio_gimbal_yaw}) {
            four.write(raw(id));
        }
        assertArrayEquals(four.toByteArray(), drone.images.get(CopterClient.FileType.gimbal));
        assertTrue(Drone.waitFor(() -> "1.3.213".equals(client.getGimbalVersion()), 30000));
        synchronized (drone) {
            drone.battery = 60;
        }
        // the telemetry the upload paused flows again
        assertTrue(Drone.waitFor(() -> CopterClient.battery_remaining <= 60 && CopterClient.battery_remaining > 50, 15000));
    }

    @Test
    public void appUpdateCheckOffersTheNewerAppAndDownloadsIt() throws Exception {
        byte[] apk = new byte[300 * 1024];
        new java.util.Random(7).nextBytes(apk);
        HomeActivity h = startHome();
        WebServer.setAppRelease(VersionUpdateActivity.getVerCode(app) + 1, "9.9.9", apk);
        tapAppUpdate(h);
        final Intent[] offer = {null};
        assertTrue(Drone.waitFor(() -> {
            Intent i = shadowOf(h).getNextStartedActivity();
            if (i != null && VersionUpdateActivity.class.getName().equals(i.getComponent().getClassName())) offer[0] = i;
            return offer[0] != null;
        }, 10000));
        Intent next = offer[0];
        Robolectric.buildActivity(VersionUpdateActivity.class, next).setup();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) d.getWindow().findViewById(R.id.tvContent)).getText().toString().contains("Version 9.9.9"));
        d.getWindow().findViewById(R.id.tvEnter).performClick();
        File file = new File(ConfigFile.CONFIG_SD_PATH, PropertiesUtils.APK_NAME.value());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(Drone.waitFor(() -> file.length() == apk.length, 30000));
        assertArrayEquals(apk, java.nio.file.Files.readAllBytes(file.toPath()));
        assertTrue(Drone.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 5000));
    }

    @Test
    public void appUpdateCheckSaysNoNewerVersion() throws Exception {
        HomeActivity h = startHome();
        tapAppUpdate(h);
        assertTrue(Drone.waitFor(() -> app.getString(R.string.none_app_update_text).equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void homeAndDrawerCheckTheDroneAndGimbalVersions() throws Exception {
        battery(80);
        drone = Drone.install();
        drone.param("FIRMWARE_VERSION", 12546); // older than the bundled 12548, new enough for the in-app upgrade
        HomeActivity h = startHome();
        client = BaseActivity.copterClient;
        client.connect(Drone.MAC, null);
        assertTrue(Drone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof GlobalDialog
                && ShadowDialog.getLatestDialog().isShowing(), 60000));
        assertEquals(app.getString(R.string.drone_firmware_is_too_old_please_upgrade_before_flying_text), dialogMessage());
        assertEquals(VersionUpdateActivity.VersionCheckStatus.haveUpdate, VersionUpdateActivity.isDroneNeedUpgrade);
        assertTrue(Drone.waitFor(() -> VersionUpdateActivity.isGimbalNeedUpgrade == VersionUpdateActivity.VersionCheckStatus.haveUpdate, 20000));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnGlobalConfirm).performClick();
        Intent next = shadowOf(h).getNextStartedActivity();
        while (next != null && !FirmwareActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(h).getNextStartedActivity();
        }
        assertEquals(12548, ((VersionInfo) next.getSerializableExtra("updateInfo")).code);
    }

    // ---- the start, as a logged-in user ----

    private HomeActivity startHome() throws Exception {
        WebServer.start();
        WebServer.reset();
        String phone = "13800138000";
        post("/user/validate", "param1=" + phone + "&param2=3&param3=1");
        UserBean user = GsonUtil.getGson().fromJson(post("/user/smslogin", "param1=" + phone + "&param2=" + WebServer.smsCode(phone)), UserBean.class);
        user.setId(user.getId() + " " + phone); // as the app's SMS login stores it
        UserBean.save(user);
        PreferenceUtil.putBoolean(UserBean.AUTO_LOGIN_KEY, true);
        PreferenceUtil.putInt("prefrenceGuideStep", 1);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        return home.get();
    }

    private static void tapAppUpdate(HomeActivity h) throws Exception {
        h.findViewById(R.id.btnMine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) h.findViewById(R.id.list1);
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            View row = list.getAdapter().getView(p, null, list);
            TextView left = (TextView) row.findViewById(R.id.left_text);
            if (left != null && left.getText().toString().contains(h.getString(R.string.app_update))) {
                list.performItemClick(row, p, p);
                return;
            }
        }
        fail("no app update row");
    }

    private static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(WebServer.BASE + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
