/*
 * Runs the chat features end to end under Robolectric. Each test first registers users on the test
 * web server over plain HTTP. It then walks the app from SplashActivity through the SMS login on
 * LoginActivity2 before opening the friend list, search or chat screens by intent. The tests share
 * the screens list, which collects controllers so closeScreens can tear them down, and until,
 * which pumps the main looper while the server and the app's threads answer. logIn has to run
 * before any chat screen opens, because the assertions depend on the IM client and profile that
 * the login brings in.
 */
package com.app.ehang.copter.activitys;

import static com.app.ehang.copter.UserTaps.tap;
import static com.app.ehang.copter.UserTaps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.HomeActivity;
import com.app.ehang.copter.bean.ChatDetailBean;
import com.app.ehang.copter.bean.ProfileBean;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.elralio.net.UserClass;
import com.google.gson.Gson;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import standin.WebServer;

/**
 * Chat and friends through the IM stand-in and the web server stand-in, each from the start: the user logs in with an
 * SMS code on LoginActivity2. Nothing in the app opens ChatActivity2 (only LoginActivity2's unused isLogin) or
 * SearchFriendActivity, so the tests start them by intent as that code does.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Used as the login phone number, and expected back as the own profile's nick.
     */
    private static final String ME = "13800138000";
    /**
     * Holds controllers built by open and by logIn's splash. closeScreens tears them down in
     * insertion order. LoginActivity2's controller is not added, because logIn destroys it itself.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        WebServer.start();
        WebServer.reset();
        CopterUtil.newInstance().clearElralioNet(); // a new process: the IM client is logged out
    }

    @After
    public void closeScreens() {
        // Runs after every test, failing ones included, so each screen collected in screens goes
        // through pause, stop and destroy.
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
    }

    @Test
    public void afterLoginTheImClientLogsInAndTheFriendListArrives() throws Exception {
        // Both users exist before login, so the friend added next can use the ids the server
        // returned.
        String me = register(ME), bob = register("13900139000");
        UserClass.addFriend(me, new UserClass.UserProperty(bob, "Bob", false));
        logIn();
        // The IM client's own id must equal the id the server gave ME at registration.
        assertEquals(me, CopterUtil.newInstance().getElralioNet().getMyID());
        until(() -> ProfileBean.getProfile() != null); // DataBaseThread 1004 fetched the portraits and the own profile
        assertEquals(ME, ProfileBean.getProfile().nick);

        ListView friends = open(ChatActivity2.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity2.class))
                .findViewById(R.id.lvFriends);
        // Exactly one row: the friend added before login.
        assertEquals(1, friends.getCount());
        assertEquals("Bob", ((UserClass.UserProperty) friends.getItemAtPosition(0)).getUserNick());
    }

    @Test
    public void searchShowsTheUsersFoundTwoPerRow() throws Exception {
        // Registers 13900139001 to 13900139005, which all start with the typed prefix 139001390.
        // ME, made at login, does not match it.
        for (int i = 1; i <= 5; i++) register("1390013900" + i);
        logIn();
        SearchFriendActivity search = open(SearchFriendActivity.class, new Intent(RuntimeEnvironment.getApplication(), SearchFriendActivity.class));
        ((EditText) search.findViewById(R.id.et_search_name)).setText("139001390");
        tap(search.findViewById(R.id.btn_search));
        final ListView list = search.findViewById(R.id.friend_list);
        until(() -> list.getCount() > 0);
        assertEquals(4, list.getCount()); // rows (1,2), (3,4), (5) and one blank row
        assertEquals("13900139001 13900139002", row(list, 0));
        // With five results, the fifth row has no second user, so row returns the nick followed by
        // a trailing space.
        assertEquals("13900139005 ", row(list, 2));
        // The blank row has both nicks empty, so row returns just the joining space.
        assertEquals(" ", row(list, 3));
    }

    @Test
    public void chatWithAFriendAndReadTheHistoryWhenTheChatReopens() throws Exception {
        final String me = register(ME), bob = register("13900139000");
        UserClass.addFriend(me, new UserClass.UserProperty(bob, "Bob", true));
        logIn();
        ChatActivity2 chats = open(ChatActivity2.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity2.class));
        final ListView chat = openChat(chats);
        // The chat list's context is the ChatPortActivity that open built. Its buttons and input
        // field are reached through it.
        ChatPortActivity port = (ChatPortActivity) chat.getContext();

        ((EditText) port.findViewById(R.id.send_content)).setText("hello Bob");
        tap(port.findViewById(R.id.btn_send));
        tap(port.findViewById(R.id.btn_pick_image)); // the phone's gallery answers with a picture
        // Keeps the pick request so its intent can be answered later through receiveResult.
        Intent pick = shadowOf(port).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ContentResolver gallery = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.Images.Media.DISPLAY_NAME, "pic.jpg");
        // Inserting a row into the shadow MediaStore yields a content Uri. Its DATA column then
        // gives the file path the picture line is expected to carry.
        Uri picked = gallery.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        Cursor row = gallery.query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        final String picture = row.getString(0);
        row.close();
        // An 8x8 JPEG is written at that path so a real image file exists there. mkdirs runs first
        // because the parent folder may not exist.
        new File(picture).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Answers the pick with RESULT_OK and the picked Uri as data, the way a gallery app
        // replies.
        shadowOf(port).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // Rows appear in sending order: the text at position 0 and the picture at 1, whose content
        // is the file path.
        assertEquals("hello Bob", shown(chat, 0));
        assertEquals("picture", shown(chat, 1));
        assertEquals(picture, line(chat, 1).getContent());

        // Matches stored chat lines owned by me and addressed to bob, both ids from register.
        final Selector stored = Selector.from(ChatDetailBean.class).where("myId", "=", me).and("userId", "=", bob);
        until(() -> CopterUtil.newInstance().getDbUtils().count(stored) == 2); // each line is stored once
        tap(port.findViewById(R.id.btn_back));
        // Only isFinishing is checked; the controller stays in screens and is destroyed after the
        // test.
        assertTrue(port.isFinishing());
        // Tapping the friend again builds a new ChatPortActivity, and until waits for its list to
        // reach two lines.
        ListView again = openChat(chats);
        until(() -> again.getCount() == 2);
        assertEquals("hello Bob", shown(again, 0));
        assertEquals("picture", shown(again, 1));
        assertEquals(picture, line(again, 1).getContent());
    }

    /** Taps the friend in ChatActivity2's list and opens the chat it starts; returns the chat's message list. */
    private ListView openChat(ChatActivity2 chats) {
        ListView friends = chats.findViewById(R.id.lvFriends);
        tapRow(friends, 0);
        // Robolectric only records the started intent. It is checked to target ChatPortActivity
        // and then built through open, which also adds it to screens.
        Intent next = shadowOf(chats).getNextStartedActivity();
        assertEquals(ChatPortActivity.class.getName(), next.getComponent().getClassName());
        return open(ChatPortActivity.class, next).findViewById(R.id.lv_chatDetail);
    }

    private static ChatDetailBean line(ListView chat, int position) {
        // Assumes the adapter's items are ChatDetailBean; any other type throws
        // ClassCastException.
        return (ChatDetailBean) chat.getItemAtPosition(position);
    }

    /** What a chat row shows: its text, or "picture". */
    private static String shown(ListView chat, int position) {
        // A null convertView makes the adapter inflate and bind a new row for that position, with
        // no list layout needed.
        View v = chat.getAdapter().getView(position, null, chat);
        return v.findViewById(R.id.ivChatImage).getVisibility() == View.VISIBLE ? "picture" : ((TextView) v.findViewById(R.id.tvChatContent)).getText().toString();
    }

    /** The two nicks shown in a search result row. */
    private static String row(ListView list, int position) {
        View v = list.getAdapter().getView(position, null, list);
        // Joins the two nicks with one space: 13900139001 and 13900139002 give "13900139001
        // 13900139002", and two empty nicks give " ".
        return ((TextView) v.findViewById(R.id.tvFriendNick1)).getText() + " " + ((TextView) v.findViewById(R.id.tvFriendNick2)).getText();
    }

    /** From the start (guide seen) through LoginActivity2's SMS login as ME, until HomeActivity opens and the IM is in. */
    private void logIn() throws Exception {
        // Marks the guide as seen, so SplashActivity is expected to start LoginActivity2, as the
        // assert below checks.
        PreferenceUtil.putInt("prefrenceGuideStep", 1);
        screens.add(Robolectric.buildActivity(SplashActivity.class).setup());
        // Robolectric records started activities on the application's shadow, so the splash's next
        // intent is read from there.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity2.class.getName(), next.getComponent().getClassName());
        ActivityController<LoginActivity2> controller = Robolectric.buildActivity(LoginActivity2.class, next).setup();
        LoginActivity2 login = controller.get();
        ((EditText) login.findViewById(R.id.login_id)).setText(ME);
        tap(login.findViewById(R.id.btnSendVerificationCode));
        // The code is sent asynchronously. The loop waits until the server holds a code for ME,
        // and that same code is typed.
        until(() -> WebServer.smsCode(ME) != null);
        ((EditText) login.findViewById(R.id.loginVerificationCode)).setText(WebServer.smsCode(ME));
        tap(login.findViewById(R.id.btn_new_login));
        // A one-element array lets the lambda keep the HomeActivity intent once seen, even though
        // later polls drain other started intents.
        final Intent[] home = new Intent[1];
        until(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && HomeActivity.class.getName().equals(i.getComponent().getClassName())) home[0] = i;
            // The HomeActivity start and the IM login may finish in either order, so both are
            // checked on each poll.
            return home[0] != null && CopterUtil.newInstance().getElralioNet().isLogin();
        });
        assertTrue(login.isFinishing());
        // Destroyed here because this controller was never put in screens. HomeActivity itself is
        // not built; its intent is only awaited.
        controller.pause().stop().destroy();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs create, start and resume. The controller joins screens for teardown.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** A user of the web server (made at its first SMS login, as the app's login does); returns the user's id. */
    @SuppressWarnings("unchecked")
    private static String register(String phone) throws Exception {
        post("/user/validate", phone, "3");
        // validate makes the server hold an SMS code for the phone, read straight from WebServer.
        // smslogin with that code creates the user and answers JSON whose id is returned.
        return (String) new Gson().fromJson(post("/user/smslogin", phone, WebServer.smsCode(phone)), Map.class).get("id");
    }

    private static String post(String path, String... params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(WebServer.BASE + path).openConnection();
        // setDoOutput turns the connection into a POST carrying a body.
        c.setDoOutput(true);
        StringBuilder form = new StringBuilder();
        // Values are numbered from 1 and URL-encoded: post(path, "a b", "c") sends
        // "param1=a+b&param2=c".
        for (int i = 0; i < params.length; i++) form.append(i == 0 ? "" : "&").append("param").append(i + 1).append('=').append(URLEncoder.encode(params[i], "UTF-8"));
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        // The delimiter \A makes next return the whole body as one token. An empty body leaves
        // hasNext false, so the method returns "".
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /** Runs the main looper until the condition holds (the stand-ins answer on their own threads). */
    private static void until(Callable<Boolean> condition) throws Exception {
        // A 20-second wall-clock limit; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("condition not reached");
            // Runs tasks queued on the main looper, such as results posted from other threads,
            // then sleeps briefly to let those threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
