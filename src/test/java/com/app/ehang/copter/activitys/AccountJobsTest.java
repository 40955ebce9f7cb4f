/*
 * Drives the account flows end to end under Robolectric. Each test launches SplashActivity,
 * follows each intent the app starts to the screen it expects, and taps views only where they are
 * shown. It waits for WebServer, which answers on its own threads, and checks the results in
 * UserBean, toasts, dialogs and the SMS codes the server has recorded. Every controller built is
 * added to screens, so closeScreens can tear down whatever is still alive. until pumps the paused
 * main looper a frame at a time, so callbacks posted from the server's replies run on the test
 * thread.
 */
package com.app.ehang.copter.activitys;

import static com.app.ehang.copter.UserTaps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.TermsOfServiceActivity;
import com.app.ehang.copter.activitys.NewHome.home.HomeActivity;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.dialog.PromptDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;

import standin.WebServer;

/** The account jobs through the app's own screens and the web server stand-in, each from the start with the guide seen. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The one account number the tests register and log in with; the server's SMS code is looked
     * up by it.
     */
    private static final String PHONE = "13800138000";
    /**
     * Every activity controller built by start and open, in order; closeScreens walks it after
     * each test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        WebServer.start();
        WebServer.reset();
        ShadowChoreographer.setPaused(true); // frames come as the clock moves on: an endless animation (the spinning earth) lets idle() end
    }

    @After
    public void closeScreens() {
        // Only controllers not yet destroyed are torn down, because awaitHome may already have
        // destroyed the screens that were finishing.
        for (ActivityController<?> c : screens) if (!c.get().isDestroyed()) c.pause().stop().destroy();
    }

    @Test
    public void smsCodeLoginOpensHomeAndTheNextStartLogsInByItself() throws Exception {
        LoginActivity2 login = start(LoginActivity2.class);
        TextView tip = login.findViewById(R.id.tvResponseTip);
        TextView send = login.findViewById(R.id.btnSendVerificationCode);
        EditText number = login.findViewById(R.id.login_id);
        assertFalse(send.isEnabled()); // an empty number cannot ask for a code

        tapRightIcon(number);

        // A number with letters is refused on the device: the tip shows the format error and the
        // server holds no code for it.
        number.setText("12ab34");
        tap(send);
        assertEquals(login.getString(R.string.incorrect_format_username), tip.getText().toString());
        assertNull(WebServer.smsCode("12ab34"));

        number.setText(PHONE);
        tap(send);
        // The code request is answered on the server's threads, so until keeps pumping until the
        // server has issued a code.
        until(() -> WebServer.smsCode(PHONE) != null);
        ((EditText) login.findViewById(R.id.loginVerificationCode)).setText(WebServer.smsCode(PHONE));
        tap(login.findViewById(R.id.btn_new_login));
        awaitHome();
        assertEquals(PHONE, UserBean.getUser().getSimpleName());

        // A second launch with the login stored must route straight to HomeActivity; start fails
        // if Splash starts any other screen.
        start(HomeActivity.class);
    }

    @Test
    public void weChatWeiboAndFacebookLoginsOpenHomeAsTheirOwnUsers() throws Exception {
        Set<String> ids = new HashSet<>();
        // Each third-party button is tried from a logged-out start, and the id each one leaves is
        // collected.
        for (int button : new int[]{R.id.btn_third_login_wechat, R.id.btn_third_login_weibo, R.id.btn_third_login_facebook}) {
            UserBean.clearUserInfo(); // logged out
            tap(start(LoginActivity2.class).findViewById(button));
            awaitHome();
            ids.add(UserBean.getUser().getSimpleId());
        }
        // Three distinct ids show that each provider made its own user; any two sharing an id
        // would leave fewer than three.
        assertEquals(3, ids.size());
    }

    @Test
    public void registerShowsTheTermsRefusesAWrongCodeAndOpensHome() throws Exception {
        RegisterActivity2 register = openRegister();
        tapRightIcon(register.findViewById(R.id.et_new_username));
        tap(register.findViewById(R.id.serviceAgreement));
        // Tapping the agreement link must have started ServiceAgreeActivity; open checks that,
        // then builds the screen.
        WebView terms = open(ServiceAgreeActivity.class).findViewById(R.id.tvDisclaimers);
        assertAgreementPage(shadowOf(terms).getLastLoadedUrl());

        // First with a wrong code: the server must refuse it, and no user may be stored.
        register(register, false);
        until(() -> ShadowToast.showedToast(register.getString(R.string.user_register_status_minus_5))); // another may follow it
        assertNull(UserBean.getUser());
        register(register, true);
        awaitHome();
        assertEquals(PHONE, UserBean.getUser().getSimpleName());
    }

    @Test
    public void passwordResetAndChangeSetTheNewPasswordOnTheServer() throws Exception {
        // Registering ends on the home screen; home is built from that intent and serves as the
        // context for the intents below.
        register(openRegister(), true);
        Activity home = open(HomeActivity.class, awaitHome());

        // the change-password form as the mine tab's reset-password row opens it, with the user's name
        Intent change = new Intent(home, FindPasswordActivity2.class).putExtra("user_name_key", UserBean.getUser().getSimpleName());
        // null because this form already has the account from user_name_key, so no username is
        // typed.
        resetPassword(open(FindPasswordActivity2.class, change), null, "secret2");
        assertTrue(passwordLogin("secret2"));
        // The password given at registration must now be refused.
        assertFalse(passwordLogin("secret1"));

        // Without the extra the account is not known to the form, so it is typed into et_username.
        FindPasswordActivity2 forgot = open(FindPasswordActivity2.class, new Intent(home, FindPasswordActivity2.class));
        resetPassword(forgot, R.id.et_username, "secret3");
        assertTrue(passwordLogin("secret3"));

        // The older form also needs its confirm field set to the same password before sending.
        FindPasswordActivity older = open(FindPasswordActivity.class, new Intent(home, FindPasswordActivity.class));
        ((EditText) older.findViewById(R.id.et_confirm_password)).setText("secret4");
        resetPassword(older, R.id.et_username, "secret4");
        assertTrue(passwordLogin("secret4"));
    }

    @Test
    public void termsOfServiceLoadTheServersAgreement() throws Exception {
        // The login screen's agreement link must start TermsOfServiceActivity; its web view sits
        // inside a PullToRefreshWebView.
        tap(start(LoginActivity2.class).findViewById(R.id.tvAgreement));
        TermsOfServiceActivity terms = open(TermsOfServiceActivity.class);
        PullToRefreshWebView page = terms.findViewById(R.id.webView);
        assertAgreementPage(shadowOf(page.getRefreshableView()).getLastLoadedUrl());
    }

    // ---- steps ----

    /** Starts the app as the launcher does; the screen it routes to must be expected, which is then opened. */
    private <T extends Activity> T start(Class<T> expected) {
        // Set before every launch, so each start runs with the guide seen.
        PreferenceUtil.putInt("prefrenceGuideStep", 1);
        // setup takes the splash screen through create, start and resume; it is kept in screens so
        // that it is torn down too.
        screens.add(Robolectric.buildActivity(SplashActivity.class).setup());
        return open(expected);
    }

    /** Taps the right-hand icon of a user field: the screen takes the icon away. */
    private static void tapRightIcon(EditText field) {
        // Puts a known right-hand drawable in place first, so its removal checked below can only
        // come from the touch.
        field.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.icon_ps_invisible, 0);
        // An ACTION_UP at x equal to the field's width and y 1 lands at the right edge, where the
        // drawable sits.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getWidth(), 1, 0));
        // Index 2 of getCompoundDrawables is the right-hand drawable.
        assertNull(field.getCompoundDrawables()[2]);
    }

    private RegisterActivity2 openRegister() {
        tap(start(LoginActivity2.class).findViewById(R.id.btn_new_register));
        return open(RegisterActivity2.class);
    }

    /** Fills the form, agrees, asks for a code and registers with the code the server sent, or with another one. */
    private void register(RegisterActivity2 screen, boolean rightCode) throws Exception {
        ((EditText) screen.findViewById(R.id.et_new_username)).setText(PHONE);
        ((EditText) screen.findViewById(R.id.et_new_password)).setText("secret1");
        // Only the first call asks for a code; a later call reuses the code the server already
        // holds for PHONE.
        if (WebServer.smsCode(PHONE) == null) {
            assertTrue(((CheckBox) screen.findViewById(R.id.checkBox)).isChecked()); // agreed to from the start
            tap(screen.findViewById(R.id.btn_new_authcode));
            until(() -> WebServer.smsCode(PHONE) != null);
        }
        // For the wrong code, the first five characters are kept and the sixth is swapped: 123456
        // becomes 123450, and 123450 becomes 123451.
        String code = WebServer.smsCode(PHONE);
        ((EditText) screen.findViewById(R.id.et_new_authcode)).setText(rightCode ? code : code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0'));
        assertTrue(screen.findViewById(R.id.btn_new_register).isEnabled());
        tap(screen.findViewById(R.id.btn_new_register));
    }

    /** Asks for a code (typing the account into usernameField if the form has one), sets password and sends. */
    private void resetPassword(Activity screen, Integer usernameField, String password) throws Exception {
        // usernameField is null for the change form opened with user_name_key, which already holds
        // the account.
        if (usernameField != null) ((EditText) screen.findViewById(usernameField)).setText(PHONE);
        tap(screen.findViewById(R.id.btn_authcode));
        until(() -> WebServer.smsCode(PHONE) != null);
        ((EditText) screen.findViewById(R.id.et_authcode)).setText(WebServer.smsCode(PHONE));
        ((EditText) screen.findViewById(R.id.et_password)).setText(password);
        tap(screen.findViewById(R.id.btn_find_pw));
        until(() -> screen.isFinishing() || ShadowDialog.getLatestDialog() instanceof PromptDialog); // done, as each form shows it
    }

    /** The app's password login (GET_USER_PW_URL): true when the server accepts the password. */
    private boolean passwordLogin(String password) throws Exception {
        // A fresh listener for each call, so replies to an earlier login cannot count for this
        // one.
        Replies replies = new Replies();
        EventBus.getDefault().register(replies);
        // The app's own password login, which reports its result through EventBus, not through a
        // return value.
        CopterUtil.newInstance().getLoginPW(PHONE, password);
        until(() -> replies.seen.contains(EventType.GET_USER_LOGIN_PW_SUCCESS) || replies.seen.contains(EventType.GET_USER_LOGIN_PW_ERROR));
        // Unregistered before returning, so this listener collects no events from later calls.
        EventBus.getDefault().unregister(replies);
        return replies.seen.contains(EventType.GET_USER_LOGIN_PW_SUCCESS);
    }

    /**
     * Public, with a public onEventMainThread, because this EventBus finds handler methods by
     * reflection on that name.
     */
    public static class Replies {
        final List<EventType> seen = new ArrayList<>();

        /**
         * Delivered on the main thread, which until drives, so seen is written and read on the
         * test thread.
         */
        public void onEventMainThread(MessageEvent event) {
            seen.add(event.getEventType());
        }
    }

    private void assertAgreementPage(String url) throws Exception {
        // The web view must have loaded a page under WebServer.BASE followed by /agreement/.
        assertTrue(url, url.startsWith(WebServer.BASE + "/agreement/"));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            assertEquals(200, c.getResponseCode());
            // The \A delimiter makes next() return the whole body, which must be an HTML page
            // containing a <title> tag.
            assertTrue(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next().contains("<title>"));
        }
    }

    private <T extends Activity> T open(Class<T> expected) {
        // Takes the oldest intent the app started that has not yet been taken; each call consumes
        // one.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return open(expected, next);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        // Recorded so closeScreens tears it down after the test.
        screens.add(c);
        return c.get();
    }

    /** Waits until the screen in front opens HomeActivity and closes itself (the system then destroys it). */
    private Intent awaitHome() throws Exception {
        // A one-slot array lets the lambda hand back the intent it found, since a lambda cannot
        // assign a local variable.
        final Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());
        // Screens that called finish are taken through pause, stop and destroy, as the system
        // would, so their teardown runs before the test goes on; the others stay open.
        for (ActivityController<?> c : screens) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) c.pause().stop().destroy();
        }
        return next[0];
    }

    /** Runs the main looper, a frame at a time, until the condition holds (the stand-in answers on its own threads). */
    private static void until(Callable<Boolean> condition) throws Exception {
        // A 20-second limit on the wall clock, because the server answers in real time, not on the
        // looper's clock.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("condition not reached");
            // Moves the paused looper's clock on by one frame delay, running the tasks that are
            // due and one choreographer frame.
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
            // The short sleep gives the server's threads time to answer between frames.
            Thread.sleep(10);
        }
    }
}
