/*
 * Drives the help screens through their UI under Robolectric against the local WebServer, and
 * checks what each screen shows and which screen or intent each tap starts. Every test except the
 * web player one goes through openHelp. openHelp stores a login, runs the splash and home screens,
 * taps into UserHelpActivity and keeps it in help for fragment lookups. Each activity built is
 * recorded in screens so closeScreens can tear it down, and the before-hook resets static state
 * the app keeps across tests. Waits on server answers poll with until, which idles the main looper
 * between checks; drone waits use Drone.waitFor.
 */
package com.app.ehang.copter.activitys;

import static com.app.ehang.copter.FormPost.storedLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.app.ehang.copter.UserTaps.tap;
import static com.app.ehang.copter.UserTaps.tapRow;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.album.VideoPlayActivity;
import com.app.ehang.copter.activitys.NewHome.home.HomeActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.help.FAQDetailActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.help.FAQFragment;
import com.app.ehang.copter.activitys.NewHome.home.functions.help.HelpVideoFragment;
import com.app.ehang.copter.activitys.NewHome.home.functions.help.ManualsFragment;
import com.app.ehang.copter.activitys.NewHome.home.functions.help.UserHelpActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.activitys.ghost.AvatarActivity;
import com.app.ehang.copter.activitys.ghost.StandardActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.ManualBean;
import com.app.ehang.copter.widget.RoundProgressBar;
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

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Drone;
import standin.ShadowDrone;
import standin.WebServer;

/** The help jobs from the fly tab's help button, with the web server stand-in; each starts the app as a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {
    /**
     * Controllers of every activity a test built, in build order; closeScreens pauses, stops and
     * destroys each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The help screen opened by openHelp; fragment() searches its fragment manager, so this must
     * be set before any fragment() call.
     */
    private UserHelpActivity help;
    /**
     * Set only by the drone test; when it is non-null, teardown also stops it and closes the app's
     * copter client.
     */
    private Drone drone;

    @Before
    public void startServer() throws Exception {
        // Starting before reset means each test sees the server up with its records cleared.
        WebServer.start();
        WebServer.reset();
        // a new process: the home screen's static tab state starts unset (tests share one class loader)
        Field tab = HomeActivity.class.getDeclaredField("moudleState");
        tab.setAccessible(true);
        // The field is private, so it is reached by reflection; reserve is the value it holds in a
        // fresh process.
        tab.set(null, HomeActivity.MoudleState.reserve);
        Field link = GhostBaseActivity.class.getDeclaredField("connectionListener"); // made once per process
        link.setAccessible(true);
        link.set(null, null);
    }

    @After
    public void closeScreens() throws Exception {
        // openHelp(true) and the manual download test stop the server, so it is started again
        // before the screens are destroyed.
        WebServer.start();
        // Pause, stop, destroy runs the lifecycle backward from the resumed state that setup()
        // left.
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        if (drone != null) {
            drone.stop();
            // The client is closed only after the drone has stopped: the parameter read is
            // cancelled, then the link, then the connect executor.
            BaseActivity.copterClient.cancelReadParam();
            BaseActivity.copterClient.disconnect();
            BaseActivity.copterClient.shutDownConnectExecutor();
            BaseActivity.copterClient = null; // the process ends with its link
        }
    }

    @Test
    public void helpOpensFromFlyTabWithItsThreeTabs() throws Exception {
        openHelp(false);
        TabLayout tabs = help.findViewById(R.id.tabLayout);
        // The tab labels are compared with the app's own string resources, so the check holds in
        // any locale.
        assertEquals(3, tabs.getTabCount());
        assertEquals(help.getString(R.string.fly_teach), tabs.getTabAt(0).getText().toString());
        assertEquals(help.getString(R.string.manual_instruction), tabs.getTabAt(1).getText().toString());
        assertEquals(help.getString(R.string.faq_text), tabs.getTabAt(2).getText().toString());
        // Only the video and FAQ fragments are required to be added once the help screen opens.
        assertTrue(fragment(HelpVideoFragment.class).isAdded() && fragment(FAQFragment.class).isAdded());
        Toolbar bar = help.findViewById(R.id.tb_toolbar);
        assertNotNull(help.getSupportActionBar());
        // Every ImageButton child of the toolbar is tapped; the navigation arrow is one, and the
        // tap must finish the help screen.
        for (int i = 0; i < bar.getChildCount(); i++) if (bar.getChildAt(i) instanceof ImageButton) tap(bar.getChildAt(i)); // the back arrow
        assertTrue(help.isFinishing());
    }

    @Test
    public void tutorialVideosListFromServerPlayInAlbumPlayerAndGuidesNeedTheDrone() throws Exception {
        openHelp(false);
        final View page = fragment(HelpVideoFragment.class).getView();
        final AdapterView<?> videos = page.findViewById(R.id.id_gridview), advanced = page.findViewById(R.id.id_gridview2);
        // The grids fill only after the server's list arrives on another thread, so this waits for
        // one cell in each.
        until(() -> videos.getChildCount() == 1 && advanced.getChildCount() == 1);
        assertEquals("Turn on your drone", ((TextView) videos.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Smart shots", ((TextView) advanced.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // each layout makes the cells anew: look the thumbnail up each time
        until(() -> ((ImageButton) videos.getChildAt(0).findViewById(R.id.image)).getDrawable() instanceof GlideBitmapDrawable); // the server's picture, not the error image

        tap(videos.getChildAt(0).findViewById(R.id.ibtnPlay));
        // nextStarted consumes the queued intent; the player gets the video's URL under the
        // "imageUrl" extra.
        Intent play = nextStarted(VideoPlayActivity.class);
        assertEquals(WebServer.BASE + "/files/help_video.mp4", play.getStringExtra("imageUrl"));
        // Building the player from that same intent checks that it hands the URL to its VideoView.
        VideoPlayActivity player = open(VideoPlayActivity.class, play);
        assertEquals(WebServer.BASE + "/files/help_video.mp4",
                shadowOf((android.widget.VideoView) player.findViewById(R.id.svVideo)).getVideoPath());

        tap(page.findViewById(R.id.touch_to_go_guide)); // no drone linked: a prompt, no flight screen
        // The latest dialog is the one the tap just showed; its message sits in the shared dialog
        // text view.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(help.getString(R.string.drone_is_not_connected_cannot_use_the_guide_text),
                ((TextView) prompt.findViewById(R.id.tvGlobalMessage)).getText().toString());
    }

    /** With the drone linked, the guide buttons open the touch-to-go and avatar flight screens as tutorials. */
    @Test
    @Config(shadows = {ShadowDrone.class, ShadowDrone.Adapter.class})
    public void guideButtonsLeadToTheTutorialsWithTheDroneLinked() throws Exception {
        BaseActivity.copterClient = null; // a new process: no link, no version read
        GhostBaseActivity.cleanFirmwareVersion();
        VersionUpdateActivity.versionInfo = null;
        drone = Drone.install();
        synchronized (drone) {
            for (int[] board : drone.gimbalVersions) { // its gimbal runs the firmware the app carries (1.3.213)
                board[0] = 1;
                board[1] = 3;
                board[2] = 213;
            }
        }
        // A sticky broadcast is kept, so a receiver the app registers later still gets the level
        // of 80.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        openHelp(false);
        // The link is made directly through the app's client, without the connect screens that
        // HomeJobsTest goes through.
        BaseActivity.copterClient.connect(Drone.MAC, null);
        // The guide is tapped only after the parameter read has finished, waiting up to 30 s.
        assertTrue(Drone.waitFor(BaseActivity.copterClient::isAlreadyReadedParams, 30000));
        View page = fragment(HelpVideoFragment.class).getView();
        // Clears the starts queued during launch, so the peek below fires only for the guide's
        // start.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        tap(page.findViewById(R.id.touch_to_go_guide));
        // The flight screen is not started within the tap, so this polls for up to 20 s.
        assertTrue(Drone.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000));
        // The ACTIVITY_SOURCE extra marks the flight screen as opened from the help video page.
        assertEquals(GhostBaseActivity.HELP_VIDEO_ACTIVITY_SOURCE, nextStarted(StandardActivity.class).getStringExtra(GhostBaseActivity.ACTIVITY_SOURCE));
        tap(page.findViewById(R.id.avater_guide));
        assertEquals(GhostBaseActivity.HELP_VIDEO_ACTIVITY_SOURCE, nextStarted(AvatarActivity.class).getStringExtra(GhostBaseActivity.ACTIVITY_SOURCE));
    }

    /** The web video player: nothing in the app opens it, so it is started by its intent with the video's address. */
    @Test
    public void webVideoPlayerLoadsTheVideoItIsGivenAndClosesWithoutOne() throws Exception {
        // This is the VideoPlayActivity of this package, not the album one imported above; the
        // address goes under "url".
        Intent play = new Intent(RuntimeEnvironment.getApplication(), com.app.ehang.copter.activitys.VideoPlayActivity.class)
                .putExtra("url", WebServer.BASE + "/files/help_video.mp4");
        Activity player = open(com.app.ehang.copter.activitys.VideoPlayActivity.class, play);
        assertEquals(WebServer.BASE + "/files/help_video.mp4", shadowOf((android.webkit.WebView) player.findViewById(R.id.xWalkView)).getLastLoadedUrl());
        // With no extras the player finishes at once.
        assertTrue(open(com.app.ehang.copter.activitys.VideoPlayActivity.class, new Intent()).isFinishing());
    }

    @Test
    public void manualDownloadFailsIsRetriedWithProgressAndOpensInThePhonesViewer() throws Exception {
        openHelp(false);
        // The tab strip is the TabLayout's first child, and its child 1 is the second tab, the
        // manuals.
        tap(((ViewGroup) ((TabLayout) help.findViewById(R.id.tabLayout)).getChildAt(0)).getChildAt(1)); // the manuals tab
        final View page = fragment(ManualsFragment.class).getView();
        final AdapterView<?> manuals = page.findViewById(R.id.id_gridview);
        // The server lists two manuals; index 1 is the user guide.
        until(() -> manuals.getChildCount() == 2);
        assertEquals("User guide", ((TextView) manuals.getChildAt(1).findViewById(R.id.title)).getText().toString());
        final RoundProgressBar download = manuals.getChildAt(1).findViewById(R.id.rpbDownloadProgress);
        // The adapter item carries the download flag that the test polls.
        final ManualBean guide = (ManualBean) manuals.getAdapter().getItem(1);

        // With the server down, the first download must fail.
        WebServer.stop();
        tap(download);
        confirmLatestDialog(); // on mobile data the app asks first
        // The flag is true as soon as the confirmed download begins and false once it has failed.
        assertTrue(guide.isDownloading());
        until(() -> !guide.isDownloading()); // the download failed
        WebServer.start();
        tap(download); // retried: asked again and downloaded
        confirmLatestDialog();
        // The progress bar hides when the download ends, and its last value is 100.
        until(() -> download.getVisibility() == View.GONE);
        assertEquals(100, download.getProgress());
        // The file lands in the app's help PDF directory as manual_user_guide.pdf.
        File pdf = new File(StaticValues.sElralioHelpPDFDirPath, "manual_user_guide.pdf");
        assertTrue(pdf.isFile());

        // With the file present, tapping its row starts an ACTION_VIEW intent typed
        // application/pdf whose data path is the downloaded file.
        tapRow(manuals, 1);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(pdf.getAbsolutePath(), view.getData().getPath());
    }

    @Test
    public void faqReloadsWhenServerBackOpensAQuestionAndSendsFeedback() throws Exception {
        // The server is stopped after the login is stored, so the FAQ's first load fails and shows
        // the reload view.
        openHelp(true);
        final View page = fragment(FAQFragment.class).getView();
        final View reload = page.findViewById(R.id.question_reload);
        until(() -> reload.getVisibility() == View.VISIBLE);
        WebServer.start();
        // Once the server is back, reload must fetch the list and hide itself.
        tap(reload);
        final AdapterView<?> questions = page.findViewById(R.id.listView);
        until(() -> questions.getChildCount() == 2);
        assertEquals(View.GONE, reload.getVisibility());

        // Row 1 is the second question; its detail screen shows the title and answer the server
        // holds.
        tapRow(questions, 1);
        FAQDetailActivity detail = open(FAQDetailActivity.class, nextStarted(FAQDetailActivity.class));
        assertEquals("How do I upgrade the firmware?", ((TextView) detail.findViewById(R.id.faq_title)).getText().toString());
        assertEquals("With the drone connected, open the upgrade row in the side menu.",
                ((TextView) detail.findViewById(R.id.tv_content)).getText().toString());

        tap(detail.findViewById(R.id.tv_feedback));
        // The feedback screen is built from the intent that the detail screen's feedback button
        // started.
        FeedbackActivity feedback = open(FeedbackActivity.class, nextStarted(FeedbackActivity.class));
        ((EditText) feedback.findViewById(R.id.feedback)).setText("The upgrade row is hard to find.");
        ((EditText) feedback.findViewById(R.id.feedback_email)).setText("pilot@example.com");
        // The right toolbar button sends the form. The screen finishes once the send completes,
        // and the server's first feedback record holds both fields.
        tap(feedback.findViewById(R.id.right_text_btn));
        until(feedback::isFinishing);
        assertEquals("The upgrade row is hard to find.", WebServer.records("feedback").get(0).get("content"));
        assertEquals("pilot@example.com", WebServer.records("feedback").get(0).get("email"));
    }

    // ---- the start ----

    /**
     * Registers a user on the server and stores it as the app's login does (optionally the server then goes down), starts
     * the app and taps the fly tab's help button.
     */
    private void openHelp(boolean serverDown) throws Exception {
        String phone = "13800138000";
        storedLogin(phone);
        // Stopping the server after storedLogin keeps the registration on it while the later loads
        // fail.
        if (serverDown) WebServer.stop();
        // The splash screen starts HomeActivity, which nextStarted then takes from the queue.
        screens.add(Robolectric.buildActivity(SplashActivity.class).setup());
        HomeActivity home = open(HomeActivity.class, nextStarted(HomeActivity.class));
        // btnHelp on the home screen's fly tab starts UserHelpActivity.
        tap(home.findViewById(R.id.btnHelp));
        help = open(UserHelpActivity.class, nextStarted(UserHelpActivity.class));
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume; the idle that follows runs
        // the main-thread work those steps posted.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        screens.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private static Intent nextStarted(Class<? extends Activity> screen) {
        // getNextStartedActivity pops the oldest queued start. The asserts fail when nothing was
        // started or when the start is of another class.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        // Searches the fragments currently in help's manager; fail throws, so the null return is
        // never reached.
        for (Fragment f : help.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        fail(type.getSimpleName() + " not shown");
        return null;
    }

    private static void confirmLatestDialog() {
        // The latest dialog must be showing, and its confirm button carries the shared id
        // btnGlobalConfirm.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        tap(d.findViewById(R.id.btnGlobalConfirm));
    }

    /** Runs the main looper until the condition holds (the stand-ins answer on their own threads). */
    private static void until(Callable<Boolean> condition) throws Exception {
        // The 20 s limit is wall-clock time, not Robolectric's clock. Each round idles the main
        // looper, then sleeps 10 ms so other threads can answer; an exception from the condition
        // propagates.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("condition not reached");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
