/*
 * Tests what the app does in the background, driven through Robolectric against a local WebServer
 * that each test starts and resets. Collected uploads, drone-link reports, no-fly zone sets, voice
 * prompts and the help-button test screen are covered. A test makes the app's start-up work run by
 * calling app().onCreate() again once the phone holds the data. It then polls with until(), which
 * idles the main looper while the server and app threads run. Every activity a test opens is kept
 * in screens, so closeScreens can take each one down.
 */
package com.app.ehang.copter.app;

import static com.app.ehang.copter.UserTaps.tap;
import static com.app.ehang.copter.FormPost.post;
import static com.app.ehang.copter.FormPost.storedLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.GimbalNoticeActivity;
import com.app.ehang.copter.activitys.SplashActivity;
import com.app.ehang.copter.activitys.TestFragAct;
import com.app.ehang.copter.activitys.NewHome.home.HomeActivity;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.bean.NotFlyZoneUserData;
import com.app.ehang.copter.bean.UserFlightDataDB;
import com.app.ehang.copter.bean.UserFlightDataDBGroup;
import com.app.ehang.copter.test.view.ElralioTestActivity;
import com.app.ehang.copter.thread.UploadUserActionThread;
import com.app.ehang.copter.utils.CommonUtils;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.UserActionUtil;
import com.app.ehang.copter.utils.UserFlightDataUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import standin.WebServer;

/**
 * What the app does in the background: uploads at start, no-fly zone updates, voice prompts; and the test screens.
 * Each starts the app (App.onCreate, the start path, is run again once the phone holds what the job needs).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * Controllers of every activity built through open or startHome, in the order built;
     * closeScreens pauses, stops and destroys each of them.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void newProcess() throws Exception {
        // Start comes before reset because several tests end with the server stopped.
        WebServer.start();
        WebServer.reset();
        // a new process: the home screen's tab state and the voice engines start unset (tests share one class loader)
        Field tab = HomeActivity.class.getDeclaredField("moudleState");
        tab.setAccessible(true);
        tab.set(null, HomeActivity.MoudleState.reserve);
        VoiceUtil.getInstance().clean();
    }

    @After
    public void closeScreens() throws Exception {
        // The server is brought back up before teardown because a test may have left it stopped
        // while its screens are still open.
        WebServer.start();
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
    }

    @Test
    public void collectedFlightsActionsAndNoFlyRecordsGoUpAtStartAndWaitForTheNextWithoutNetwork() throws Exception {
        // The returned id is the user id every collected record below is tied to.
        String id = login();
        // collected as the app does: an action through the action queue, a flight into the flight tables, a
        // no-fly zone take-off record into its file
        UserActionUtil.getInstance().saveUserAction(UploadUserActionThread.UIUserAction.ACB1);
        // Saving goes through the action queue on another thread, so the test waits until one
        // action with status 0 is stored.
        until(() -> UserActionUtil.getInstance().getUserActionByStatus(0).size() == 1);
        UserFlightDataUtil flights = UserFlightDataUtil.getInstance();
        // The group is stored first so it has an id; the flight's details are then written with
        // update, and the flight record points at the group through that id.
        final UserFlightDataDBGroup flight = new UserFlightDataDBGroup().setIsUpload(0)
                .setFlightTime(new Date(System.currentTimeMillis() - 2 * 3600 * 1000));
        flights.addUserFlightDataDBGroup(flight);
        flight.setCategory("2").setDistance(120).setHeight(15).setTime(95).setLat("22.53").setLng("113.95")
                .setUserId(id).setTimeZone("28800");
        CopterUtil.newInstance().getDbUtils().update(flight);
        flights.addUserFlightDataDB(new UserFlightDataDB().setAddTime(new Date()).setGroupId(flight.getId())
                .setRecord("1~113.95~22.53~15~0~0~90~3~5~12~80~120~95"));
        new NotFlyZoneUserData(id, new LatLng(22.53, 113.95), new Date()).putCopterData();

        // With the server down the start path fails the flight, marking it 2, while the action and
        // the no-fly record stay pending (one each).
        WebServer.stop();
        app().onCreate();
        until(() -> uploadState(flight) == 2); // the flight failed: it waits for the next start
        assertEquals(1, UserActionUtil.getInstance().getUserActionByStatus(0).size());
        assertEquals(1, NotFlyZoneUserData.getAllCopterData().size());

        // The second start, now online, marks the flight 1 and empties both the action queue and
        // the no-fly file.
        WebServer.start();
        app().onCreate();
        until(() -> uploadState(flight) == 1 && UserActionUtil.getInstance().getUserActionByStatus(0).isEmpty()
                && NotFlyZoneUserData.getAllCopterData().isEmpty());
        assertEquals("ACB1", WebServer.records("user_action").get(0).get("command"));
        assertEquals(id, WebServer.records("user_action").get(0).get("id"));
        assertEquals("22.53,113.95", WebServer.records("no_fly").get(0).get("latlng"));
        // The flight total counts the single uploaded flight: distance 120 and times 1.
        String total = post("/get_flight_total", "param1=" + id);
        assertTrue(total, total.contains("\"distance\":\"120\"") && total.contains("\"times\":\"1\""));
    }

    @Test
    public void droneLinkSendsClientInfoOnceInTwoDaysAndHdopRecords() throws Exception {
        String id = login();
        // when the drone reports its firmware version: the phone's details and the GPS parameters for take-off
        CommonUtils.uploadUserInfo(0, "1.2.9");
        CommonUtils.getNeedWriteToCopterParam(12552);
        until(() -> PreferenceUtil.getLong("uploadMobileInfoTime") > 0
                && PreferenceUtil.getString(PropertiesUtils.GET_NEED_WRITE_TO_GHOST_PARAM.value()) != null);
        CommonUtils.uploadUserInfo(0, "1.2.9"); // the next within 48 h is not sent
        CommonUtils.uploadHdopCollectedData("0_;1200_f:3;"); // when a take-off ends
        until(() -> WebServer.records("hdop").size() == 1);
        // Only one client_info record exists although uploadUserInfo ran twice.
        assertEquals(1, WebServer.records("client_info").size());
        assertEquals(id, WebServer.records("client_info").get(0).get("user_id"));
        assertEquals("1.2.9", WebServer.records("client_info").get(0).get("firmware"));
        assertEquals(id, WebServer.records("hdop").get(0).get("id"));
        // The server keeps the collected string followed by three more fields.
        assertEquals("0_;1200_f:3;|10|5|3", WebServer.records("hdop").get(0).get("record"));
    }

    @Test
    public void noFlyZonesBundledThenANewerSetFromTheServerIsKeptInTheCache() throws Exception {
        app().onCreate();
        // With nothing cached yet, start-up loads the bundled set: version 1 with 9 no-fly zones.
        assertEquals(1, CopterUtil.notFlyZone.getVersion()); // the bundled set (res/raw/airports)
        assertEquals(9, CopterUtil.notFlyZone.getNofly().size());

        // The server now offers version 2 with a single zone of radius 3000.
        WebServer.setAirports("{\"version\":2,\"fly\":[],\"nofly\":[{\"latlng\":\"22.5,113.9\",\"radius\":3000,"
                + "\"endTime\":\"\",\"allow\":0,\"category\":0}]}");
        app().onCreate();
        until(() -> CopterUtil.notFlyZone.getVersion() == 2);
        assertEquals(1, CopterUtil.notFlyZone.getNofly().size());

        WebServer.stop();
        app().onCreate(); // offline: the cached newer set, not the bundled one
        assertEquals(2, CopterUtil.notFlyZone.getVersion());
        assertEquals(3000, CopterUtil.notFlyZone.getNofly().get(0).getRadius());
    }

    @Test
    @Config(qualifiers = "en")
    public void englishPromptsAreSpokenByThePhonesEngine() throws Exception {
        HomeActivity home = startHome();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadowed engine reports ready only when the test calls its init listener itself.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the phone's speech engine is ready
        String prompt = home.getString(R.string.speak_lock_text);
        VoiceUtil.getInstance().speak(prompt);
        assertEquals(prompt, tts.getLastSpokenText());
        assertEquals("en", tts.getCurrentLanguage().getLanguage());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chinesePromptsAreSpokenByTheChineseSpeechService() throws Exception {
        // Installing a package under this name makes the app set up a second engine for Chinese.
        // That engine is the last TextToSpeech instance, created after the home screen's own.
        PackageInfo service = new PackageInfo();
        service.packageName = "com.iflytek.speechcloud";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(service);
        HomeActivity home = startHome();
        TextToSpeech homeTts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(homeTts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the phone's speech engine is ready
        ShadowTextToSpeech chinese = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()); // the Chinese service
        chinese.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        String prompt = home.getString(R.string.speak_lock_text);
        VoiceUtil.getInstance().speak(prompt);
        assertEquals(prompt, chinese.getLastSpokenText());
        assertEquals(Locale.CHINA, chinese.getCurrentLanguage());
        // The home screen's engine speaks nothing once the Chinese one takes the prompt.
        assertEquals(null, shadowOf(homeTts).getLastSpokenText());
    }

    @Test
    public void gimbalNoticeShowsOnceAndTheHelpButtonHeldTwoSecondsOpensTheTestScreen() throws Exception {
        HomeActivity home = startHome();
        // The first start of the home screen opens the gimbal notice; tapping tvIKnown finishes
        // it.
        GimbalNoticeActivity notice = open(GimbalNoticeActivity.class, nextStarted(GimbalNoticeActivity.class));
        tap(notice.findViewById(R.id.tvIKnown));
        assertTrue(notice.isFinishing());

        View help = home.findViewById(R.id.btnHelp);
        long down = SystemClock.uptimeMillis();
        // The up event keeps the down event's downTime, so the two form one press about 2.1 s
        // long.
        help.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(2100); // the button reads the phone's wall clock
        help.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        open(ElralioTestActivity.class, nextStarted(ElralioTestActivity.class));

        // The home screen is built again without open, and every activity it started is drained.
        // Any intent for the gimbal notice fails the test.
        screens.add(Robolectric.buildActivity(HomeActivity.class).setup()); // a later start: no notice
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertFalse(GimbalNoticeActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    public void testScreensNothingStartsOpenOnTheirOwn() throws Exception {
        // Opened with no intent, the test screen shows "DJ Booz" as its title.
        TestFragAct test = open(TestFragAct.class, null);
        assertEquals("DJ Booz", ((TextView) test.getActionBar().getCustomView().findViewById(R.id.center_title)).getText().toString());
        tap(test.getActionBar().getCustomView().findViewById(R.id.left_btn));
        // The toast appears only after the main looper has run what the tap posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("设置", ShadowToast.getTextOfLatestToast());
        // A second GimbalNoticeActivity, under NewHome.home, distinct from the one imported above.
        com.app.ehang.copter.activitys.NewHome.home.GimbalNoticeActivity notice =
                open(com.app.ehang.copter.activitys.NewHome.home.GimbalNoticeActivity.class, null);
        assertNotNull(notice.findViewById(R.id.tvIKnown));
    }

    // ---- the start ----

    private static App app() {
        // The Robolectric application is a TestApp, which extends App, so the cast holds and
        // onCreate reruns the app's start path.
        return (App) RuntimeEnvironment.getApplication();
    }

    /** Registers a user on the server and stores it as the app's login does; returns the user's id. */
    private static String login() throws Exception {
        String phone = "13800138000";
        // A fixed phone number, so each test logs in as the same user.
        return storedLogin(phone);
    }

    private HomeActivity startHome() throws Exception {
        login();
        // Setting up the splash screen starts HomeActivity. nextStarted checks that intent and
        // open builds the screen from it.
        screens.add(Robolectric.buildActivity(SplashActivity.class).setup());
        return open(HomeActivity.class, nextStarted(HomeActivity.class));
    }

    private static int uploadState(UserFlightDataDBGroup flight) throws Exception {
        // The stored row is looked up by the flight's id. The tests wait for 2 after an offline
        // start and for 1 after an online one.
        UserFlightDataDBGroup stored = CopterUtil.newInstance().getDbUtils().findFirst(Selector.from(UserFlightDataDBGroup.class)
                .where("id", "=", flight.getId()));
        return stored.getIsUpload();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs create, start and resume. Idling then delivers what the screen posted before
        // it is handed back, and a null intent gives the default one.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        screens.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private static Intent nextStarted(Class<? extends Activity> screen) {
        // Taking the next started intent removes it from the queue. It is checked to exist and to
        // name the expected class.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Runs the main looper until the condition holds (the server and the app's threads work on their own). */
    private static void until(Callable<Boolean> condition) throws Exception {
        // Allows 20 s in total; each pass idles the looper and sleeps 10 ms so the other threads
        // can advance, so it gives up after at most about 2000 passes.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("condition not reached");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
