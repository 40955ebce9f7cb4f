package com.app.ehang.copter.activitys;

import static com.app.ehang.copter.FormPost.storedLogin;
import static com.app.ehang.copter.UserTaps.tap;
import static com.app.ehang.copter.UserTaps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.ConnectGuiderFragment;
import com.app.ehang.copter.activitys.NewHome.home.FlyFragment;
import com.app.ehang.copter.activitys.NewHome.home.HomeActivity;
import com.app.ehang.copter.activitys.NewHome.home.PairSuccessFragment;
import com.app.ehang.copter.activitys.NewHome.home.RepeaterConnectGuiderActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.setting.UpdateFirmwareGuideActivity;
import com.app.ehang.copter.activitys.NewHome.pair.PairActivity;
import com.app.ehang.copter.activitys.NewHome.pair.PairingFragment;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.fragments.CheckFrequencyFragment;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.dialog.BluetoothDialog;
import com.app.ehang.copter.dialog.FirmwareRemindDialog;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.dialog.PromptDialog;
import com.app.ehang.copter.dialog.ReadParamsDialog;
import com.app.ehang.copter.utils.BluetoothHelper;
import com.app.ehang.copter.utils.DateUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Drone;
import standin.ShadowDrone;
import standin.WebServer;

/**
 * Connecting to the drone stand-in from the home screen: search and connect, automatic reconnect, the parameter read and
 * the firmware checks, pairing. Each starts the app as a logged-in user (a new process: the statics as a first start has them).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDrone.class, ShadowDrone.Adapter.class})
public class ConnectJobsTest {
    /** open screens, the top last */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private Drone drone;
    private HomeActivity home;

    @Before
    public void newProcess() throws Exception {
        WebServer.start();
        WebServer.reset();
        setStatic(HomeActivity.class, "moudleState", HomeActivity.MoudleState.reserve);
        HomeActivity.isFirstTime = true;
        BaseActivity.copterClient = null;
        setStatic(GhostBaseActivity.class, "connectionListener", null);
        GhostBaseActivity.firmwareVersionValue = 0;
        VersionUpdateActivity.isNoAsk = false;
        drone = Drone.install();
    }

    @After
    public void tearDown() {
        App.getInstance().enableAutoConnectBluetooth(false); // the process ends: its reconnect timer (a java.util.Timer) goes quiet
        drone.stop();
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
        if (BaseActivity.copterClient != null) {
            BaseActivity.copterClient.cancelReadParam();
            BaseActivity.copterClient.disconnect();
            BaseActivity.copterClient.shutDownConnectExecutor();
        }
    }

    @Test
    public void searchFromTheFlyTabListsTheDroneAndPickingItConnects() throws Exception {
        drone.inRange = false; // the G-box is still off
        startHome();
        View fly = fragment(FlyFragment.class).getView();
        assertEquals(View.VISIBLE, fly.findViewById(R.id.btnConnectDevice).getVisibility());
        tap(fly.findViewById(R.id.btnConnectDevice));
        final RepeaterConnectGuiderActivity guide = open(RepeaterConnectGuiderActivity.class);

        tap(guide.findViewById(R.id.btnSearchBluetooth));
        BluetoothDialog dialog = (BluetoothDialog) ShadowDialog.getLatestDialog();
        final TextView search = dialog.findViewById(R.id.btnSearch);
        final ListView list = dialog.findViewById(R.id.lvBluetooth);
        tap(search);
        until(() -> !BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(0, list.getAdapter().getCount()); // nothing found: an empty list, the spinner gone, "Search again"
        assertEquals(View.GONE, dialog.findViewById(R.id.ivSearchingBluetooth).getVisibility());
        assertEquals(home.getString(R.string.research_bluetooth), search.getText().toString());

        drone.inRange = true; // the G-box switched on
        tap(search);
        until(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(Drone.NAME, text(row, R.id.tvName));
        tapRow(list, 0);

        until(guide::isFinishing); // the drone answers: the guide closes itself
        assertFalse(dialog.isShowing());
        back();
        assertFlyTabConnected();
        assertEquals(Drone.MAC, BluetoothHelper.getNextAutoConnect()); // remembered for reconnecting
    }

    @Test
    public void appReconnectsToTheLastDroneAfterTheLinkDrops() throws Exception {
        BluetoothHelper.saveNextAutoConnectBt(Drone.MAC); // the drone this phone linked to last time
        startHome();
        until(() -> fragment(FlyFragment.class) != null && BaseActivity.copterClient.isCopterConnected() // linked at the start
                && home.getString(R.string.drone_is_connected_text).equals(text(fragment(FlyFragment.class).getView(), R.id.tv_message)));
        assertFlyTabConnected();

        drone.inRange = false; // out of range: the link drops
        drone.cut();
        until(() -> fragment(ConnectGuiderFragment.class) != null); // the fly tab turns to the connect guide
        assertEquals(home.getString(R.string.connect_gbox_failed), text(fragment(ConnectGuiderFragment.class).getView(), R.id.tvState));

        drone.inRange = true; // back in range: App's timer links again by itself, the guide hands back to the fly page
        until(() -> fragment(FlyFragment.class) != null && BaseActivity.copterClient.isCopterConnected());
        assertFlyTabConnected();
    }

    @Test
    public void parametersAreReadWithProgressThenAnOldFirmwareMustBeUpgraded() throws Exception {
        // App keeps this for a week after the app was updated: the new bundled firmware is announced
        PreferenceUtil.putString(App.COPTER_FIRMWARE_REMIND_TIME, DateUtil.toString(DateUtil.getAWeekLaterTime()));
        drone.param("FIRMWARE_VERSION", 12400); // older than the bundled 12548 and too old for the in-app upgrade
        drone.inRange = false; // the G-box is still off
        BluetoothHelper.saveNextAutoConnectBt(Drone.MAC);
        startHome();
        FirmwareRemindDialog remind = (FirmwareRemindDialog) ShadowDialog.getLatestDialog();
        assertTrue(remind.isShowing());
        String notes = text(remind.getWindow().getDecorView(), R.id.tv_text);
        assertTrue(notes, notes.contains("Drone firmware 3.1.4") && notes.contains("Gimbal firmware 1.3.213"));

        tap(remind.findViewById(R.id.btn_connect_copter));
        assertFalse(remind.isShowing());
        final RepeaterConnectGuiderActivity guide = open(RepeaterConnectGuiderActivity.class);
        drone.inRange = true; // switched on: App's timer links the last drone, the guide closes itself
        until(guide::isFinishing);
        back();

        final ReadParamsDialog[] reading = new ReadParamsDialog[1];
        until(() -> (reading[0] = latest(ReadParamsDialog.class)) != null);
        until(() -> !reading[0].isShowing());
        // the last step shown: the 17th parameter being read (index 16 of 17)
        assertEquals(94, ((ProgressBar) reading[0].findViewById(R.id.pbDownload)).getProgress());
        assertEquals(home.getString(R.string.accquiring_drone_data_text, "94%"), text(reading[0].getWindow().getDecorView(), R.id.tvTitle));
        assertEquals(12400f, BaseActivity.copterClient.getCachedCopterParam(CopterParams.FIRMWARE_VERSION), 0f);

        final GlobalDialog[] prompt = new GlobalDialog[1];
        until(() -> (prompt[0] = latest(GlobalDialog.class)) != null && prompt[0].isShowing());
        assertEquals(home.getString(R.string.drone_firmware_is_too_old_please_upgrade_your_firmware_using_PC_before_flying_text),
                text(prompt[0].getWindow().getDecorView(), R.id.tvGlobalMessage));
        tap(prompt[0].findViewById(R.id.btnGlobalConfirm));
        assertNotNull(started(UpdateFirmwareGuideActivity.class));
    }

    @Test
    public void droneThatDoesNotAnswerIsPairedFromTheConnectGuide() throws Exception {
        BluetoothHelper.saveNextAutoConnectBt(Drone.MAC);
        startHome();
        until(() -> BaseActivity.copterClient.isCopterConnected());
        drone.inRange = false; // the G-box is switched off, and the drone
        drone.powered = false;
        drone.cut();
        until(() -> fragment(ConnectGuiderFragment.class) != null && !BaseActivity.copterClient.isCopterConnected());
        final View guide = fragment(ConnectGuiderFragment.class).getView();
        drone.inRange = true; // the G-box on again, the drone still silent
        until(() -> home.getString(R.string.connecting_plane).equals(text(guide, R.id.tvState))); // G-box linked, the countdown runs
        later(() -> !home.getString(R.string.connecting_plane).equals(text(guide, R.id.tvState)), Duration.ofSeconds(40)); // the 30 s countdown
        assertEquals(home.getString(R.string.copter_connect_failure), text(guide, R.id.tvState));
        assertEquals(View.VISIBLE, guide.findViewById(R.id.llRepairPlane).getVisibility());

        tap(guide.findViewById(R.id.btnRepairPlane));
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        PairActivity pair = open(PairActivity.class, request.intent);
        View page = fragment(pair, PairingFragment.class).getView();
        tap(page.findViewById(R.id.btnStartBinding));
        assertEquals(home.getString(R.string.binding_drone), text(page, R.id.tvTip));
        drone.powered = true; // switched on in bind mode
        until(pair::isFinishing);
        assertTrue(drone.paired);
        assertEquals(3, shadowOf(pair).getResultCode());
        back();
        shadowOf(home).receiveResult(request.intent, 3, null);
        idle(Duration.ZERO);

        assertNotNull(fragment(PairSuccessFragment.class));
        assertEquals(View.GONE, home.findViewById(R.id.llTab).getVisibility());
        tap(home.findViewById(R.id.btnPairSuccessDone));
        until(() -> fragment(FlyFragment.class) != null && BaseActivity.copterClient.isCopterConnected());
        assertEquals(View.VISIBLE, home.findViewById(R.id.llTab).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.rgModule).getVisibility());
        assertFlyTabConnected();
    }

    @Test
    public void pairingTimesOutAndIsCancelled() throws Exception {
        drone.powered = false; // the drone stays off
        BluetoothHelper.saveNextAutoConnectBt(Drone.MAC);
        startHome();
        final View fly = fragment(FlyFragment.class).getView();
        until(() -> home.getString(R.string.gbox_connected).equals(text(fly, R.id.tv_message))); // App's timer linked the G-box
        tap(fly.findViewById(R.id.btnConnectDevice));
        RepeaterConnectGuiderActivity guide = open(RepeaterConnectGuiderActivity.class);
        assertEquals(home.getString(R.string.please_turn_on_your_drone), text(guide.getWindow().getDecorView(), R.id.tvSwitchTipTitle));

        tap(guide.findViewById(R.id.btnRepairDrone));
        PairActivity pair = open(PairActivity.class, shadowOf(guide).getNextStartedActivityForResult().intent);
        final View page = fragment(pair, PairingFragment.class).getView();
        tap(page.findViewById(R.id.btnStartBinding));
        assertEquals(home.getString(R.string.left_time, 80), text(page, R.id.tvCountingDown));
        later(() -> !home.getString(R.string.binding_drone).equals(text(page, R.id.tvTip)), Duration.ofSeconds(90)); // no answer within 80 s
        assertEquals(home.getString(R.string.bind_failure), text(page, R.id.tvTip));
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnRepair).getVisibility());

        // back: pairing is stopped, the page closes without the success result, the guide stays
        tap(pair.getActionBar().getCustomView().findViewById(R.id.left_btn));
        assertTrue(pair.isFinishing());
        assertEquals(2, shadowOf(pair).getResultCode());
        back();
        assertFalse(guide.isFinishing());
        assertEquals(home.getString(R.string.please_turn_on_your_drone), text(guide.getWindow().getDecorView(), R.id.tvSwitchTipTitle));
    }

    @Test
    public void frequencyCheckFromTheSettingsPairsAndCanBeCancelled() throws Exception {
        BluetoothHelper.saveNextAutoConnectBt(Drone.MAC);
        startHome();
        until(() -> BaseActivity.copterClient.isCopterConnected());
        SettingActivity settings = open(SettingActivity.class, new Intent(home, SettingActivity.class)); // nothing in the app opens it
        tap(settings.findViewById(R.id.btnCheckFrequency));
        idle(Duration.ZERO);
        View page = fragment(settings, CheckFrequencyFragment.class).getView();

        drone.pairable = false; // the drone is not in bind mode
        tap(page.findViewById(R.id.tvStartCheck));
        Dialog checking = ShadowDialog.getLatestDialog();
        assertTrue(checking.isShowing());
        tap(checking.findViewById(R.id.tvCancel));
        assertFalse(checking.isShowing());

        tap(page.findViewById(R.id.tvStartCheck));
        final Dialog checkingAgain = ShadowDialog.getLatestDialog();
        drone.pairable = true; // now in bind mode
        until(() -> !checkingAgain.isShowing());
        assertTrue(drone.paired);
        PromptDialog paired = latest(PromptDialog.class);
        assertTrue(paired.isShowing());
        assertEquals(home.getString(R.string.pair_success_text), text(paired.getWindow().getDecorView(), R.id.tvPromptTitle));
        tap(paired.findViewById(R.id.btnPromptRight));
        assertTrue(settings.isFinishing());
    }

    // ---- the start and the screens ----

    /** Registers a user on the server, stores it as the app's login does and starts the app: the home screen. */
    private void startHome() throws Exception {
        String phone = "13800138000";
        storedLogin(phone);
        Robolectric.buildActivity(SplashActivity.class).setup();
        home = open(HomeActivity.class);
    }

    private <T extends Activity> T open(Class<T> screen) {
        return open(screen, started(screen));
    }

    /** Opens a screen over the top one (which pauses). */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        if (!screens.isEmpty()) screens.get(screens.size() - 1).pause();
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        screens.add(c);
        idle(Duration.ZERO);
        return c.get();
    }

    /** The top screen has finished: it goes, the one below comes back. */
    private void back() {
        screens.remove(screens.size() - 1).pause().stop().destroy();
        screens.get(screens.size() - 1).resume();
        idle(Duration.ZERO);
    }

    /** The next started screen of that class (others started meanwhile, such as the gimbal notice, are passed over). */
    private static Intent started(Class<? extends Activity> screen) {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (screen.getName().equals(next.getComponent().getClassName())) return next;
        }
        fail(screen.getSimpleName() + " not started");
        return null;
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        return fragment(home, type);
    }

    private static <T extends Fragment> T fragment(FragmentActivity screen, Class<T> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) if (type.isInstance(f) && f.isResumed()) return type.cast(f);
        return null;
    }

    private void assertFlyTabConnected() {
        View fly = fragment(FlyFragment.class).getView();
        assertEquals(home.getString(R.string.drone_is_connected_text), text(fly, R.id.tv_message));
        assertEquals(R.mipmap.icon_drone_connect, shadowOf(fly.findViewById(R.id.tvStateConnectPlane).getBackground()).getCreatedFromResId());
        assertEquals(R.mipmap.icon_bluetooth_connect, shadowOf(fly.findViewById(R.id.tvStateConnectGBox).getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, fly.findViewById(R.id.tvConnect).getVisibility());
        assertEquals(View.GONE, fly.findViewById(R.id.btnConnectDevice).getVisibility());
    }

    private static <T extends Dialog> T latest(Class<T> type) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (type.isInstance(shown.get(i))) return type.cast(shown.get(i));
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs the main looper's clock forward (timeouts without real waiting). */
    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** Runs the main looper's clock on, a second at a time, until the condition holds (timeouts without real waiting). */
    private static void later(Callable<Boolean> condition, Duration limit) throws Exception {
        for (long s = 0; !condition.call(); s++) {
            assertTrue("condition not reached", s < limit.getSeconds());
            idle(Duration.ofSeconds(1));
        }
    }

    /** Waits for the stand-ins and the app's threads, the main looper's clock in step with real time. */
    private static void until(Callable<Boolean> condition) throws Exception {
        assertTrue("condition not reached", Drone.waitFor(condition, 30000));
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
