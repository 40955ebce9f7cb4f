package com.app.ehang.copter.activitys;

import static com.app.ehang.copter.FormPost.post;
import static com.app.ehang.copter.UserTaps.tap;
import static com.app.ehang.copter.UserTaps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.HomeActivity;
import com.app.ehang.copter.activitys.NewHome.home.MineFragment;
import com.app.ehang.copter.activitys.NewHome.home.functions.countrys.CountryActivity;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.cutview.CutActivity;
import com.app.ehang.copter.widget.wheelview.WheelView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.WebServer;

/** Profile jobs from the start: what the user changes is stored by the web server stand-in and shown on the mine tab. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * Serves as the login phone, the nick a new user starts with (openMineTab waits for it), and
     * the user name the reset-password form must receive.
     */
    private static final String PHONE = "13800138000";
    /**
     * The bare id from the SMS login; profile() posts it, while the saved UserBean carries it with
     * the phone appended.
     */
    private String userId;
    /**
     * Set by startHome; backToMineTab pauses and resumes it so the home screen goes through coming
     * back to the front.
     */
    private ActivityController<HomeActivity> home;

    /**
     * Runs before each test, so each test starts from a user the server has just registered and
     * the app has already stored as logged in.
     */
    @Before
    public void logIn() throws Exception {
        // The app's event bus and image loader are kept for the whole JVM; one still waiting for a main-thread message
        // that Robolectric dropped at the end of an earlier test never delivers again: each test starts on fresh ones.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(Glide.class, "glide", null);
        // Media ids are list positions plus one, so without clearing, leftover paths from an
        // earlier test would shift every new id.
        Media.paths.clear();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        WebServer.start();
        // Reset clears the users the server knows; aChangeTheServerRefuses... relies on this to
        // make later profile changes fail.
        WebServer.reset();
        post("/user/validate", "param1=" + PHONE + "&param2=3&param3=1");
        UserBean user = GsonUtil.getGson().fromJson(post("/user/smslogin", "param1=" + PHONE + "&param2=" + WebServer.smsCode(PHONE)), UserBean.class);
        // Kept before setId changes the bean, because the server knows the user by this bare id.
        userId = user.getId();
        user.setId(userId + " " + PHONE); // as the app's SMS login stores it
        UserBean.save(user);
        // Both preferences are written before any activity starts, so the splash screen sees them
        // on its first read.
        PreferenceUtil.putBoolean(UserBean.AUTO_LOGIN_KEY, true);
        PreferenceUtil.putInt("prefrenceGuideStep", 1);
    }

    @Test
    public void portraitFromAPictureIsCroppedUploadedAndShown() throws Exception {
        HomeActivity h = startHome();
        EditProfileActivity edit = openEditProfile(h);
        // Row 1 of the edit list opens the portrait dialog with its picture and camera buttons.
        clickRow(edit, 1);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.ibPicture));
        // Since paths was cleared, this is id 1; the file does not exist until writePhoto fills
        // it.
        Uri photo = Media.add(new File(edit.getCacheDir(), "holiday.jpg").getPath());
        // Must follow Media.add, because writePhoto finds the file through the path registered for
        // the Uri.
        writePhoto(photo);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Hands the picture's Uri back as the pick result; the app then starts the crop screen,
        // which crop() confirms.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));

        crop(edit);
        // The stored icon name stays empty until the cropped upload has reached the server.
        waitUntil(() -> !profile().get("ico").toString().isEmpty());
        Bitmap uploaded = BitmapFactory.decodeStream(new URL(WebServer.BASE + "/portrait/" + profile().get("ico")).openStream());
        // The 800 x 600 picture arrives as 300 x 300, so the crop output is square and fixed in
        // size.
        assertEquals(300, uploaded.getWidth());
        assertEquals(300, uploaded.getHeight());

        backToMineTab(edit);
        ImageView portrait = (ImageView) h.findViewById(R.id.ivPortrait);
        waitUntil(() -> portrait.getDrawable() != null && portrait.getDrawable().getCurrent() instanceof GlideBitmapDrawable); // squared for the square view
    }

    @Test
    public void nickAndSignatureAreTypedWithinTheirLimitsAndShown() throws Exception {
        HomeActivity h = startHome();
        EditProfileActivity edit = openEditProfile(h);
        clickRow(edit, 2);
        Activity nickScreen = Robolectric.buildActivity(EditNickActivity.class, next(edit, EditNickActivity.class)).setup().get();
        EditText nick = (EditText) nickScreen.findViewById(R.id.editNick);
        nick.setText("");
        tap(nickScreen.findViewById(R.id.right_text_btn)); // a cleared nick is refused and not kept
        assertFalse(nickScreen.isFinishing());
        // The refusal toast is posted to the main looper, so it can only be read after the looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(nickScreen.getString(R.string.nick_illegal_string), ShadowToast.getTextOfLatestToast());
        // The nick the mine tab holds is still the phone, so the refused empty nick was not kept
        // anywhere.
        assertEquals(PHONE, MineFragment.profile.nick);
        type(nick, "Sky/Pilot*一二三四五"); // \ / * ? : " < > | are dropped; 16 GBK bytes at most (a Chinese character takes 2)
        // Worked through: dropping / and * leaves "SkyPilot一二三四五"; "SkyPilot" takes 8 bytes and
        // each Chinese character 2, so four fit into 16 and the fifth is dropped.
        assertEquals("SkyPilot一二三四", nick.getText().toString());
        nick.getText().insert(3, "X"); // typed inside the full nick: dropped, and the nick's end stays
        assertEquals("SkyPilot一二三四", nick.getText().toString());
        done(nickScreen);
        // The nick reaches the server after the screen closes, so the test polls rather than
        // reading at once.
        waitUntil(() -> "SkyPilot一二三四".equals(profile().get("nick")));

        clickRow(edit, 6);
        Activity signScreen = Robolectric.buildActivity(EditSignActivity.class, next(edit, EditSignActivity.class)).setup().get();
        EditText sign = (EditText) signScreen.findViewById(R.id.editSign);
        type(sign, "Flying over the hills at dawn, every day"); // 30 bytes at most
        // "Flying over the hills at dawn," is exactly 30 ASCII characters, so typing stops at the
        // comma.
        assertEquals("Flying over the hills at dawn,", sign.getText().toString());
        sign.getText().replace(0, sign.length(), "一二三四五六七八九十一二三四五六"); // pasted over it all: fewer characters but more bytes, so refused
        // Sixteen Chinese characters make 32 bytes, over the 30 allowed, so the whole paste is
        // refused rather than cut, and the old text stays.
        assertEquals("Flying over the hills at dawn,", sign.getText().toString());
        done(signScreen);
        waitUntil(() -> "Flying over the hills at dawn,".equals(profile().get("sign")));

        backToMineTab(edit);
        waitUntil(() -> "SkyPilot一二三四".equals(text(h, R.id.nickName)) && "Flying over the hills at dawn,".equals(text(h, R.id.signature)));
    }

    @Test
    public void genderBirthdayAndCountryArePickedAndStored() throws Exception {
        HomeActivity h = startHome();
        EditProfileActivity edit = openEditProfile(h);
        clickRow(edit, 3);
        Dialog wheel = shownDialog();
        spin(wheel, R.id.wvLeft, -1); // female -> male
        tap(wheel.findViewById(R.id.btnPositive));
        ListView rows = (ListView) edit.findViewById(R.id.editProfileList);
        // Row 3 shows the new gender only once the server has answered the upload.
        waitUntil(() -> edit.getString(R.string.male).equals(rowText(rows, 3)));

        clickRow(edit, 5);
        wheel = shownDialog();
        spin(wheel, R.id.wvLeft, 5);   // 1990 -> 1995
        spin(wheel, R.id.wvCenter, 1); // January -> February: the day wheel follows, the 29th becomes the 28th
        // The old date's day did not exist in February 1995, so the day wheel shows the last day
        // it offers.
        assertEquals("28", ((WheelView) wheel.findViewById(R.id.wvRight)).getCurrentText());
        tap(wheel.findViewById(R.id.btnPositive));
        // The birthday row shows year and month only, as in "1995-2".
        waitUntil(() -> "1995-2".equals(rowText(rows, 5)));

        clickRow(edit, 4); // outside China: the country list
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        Activity countries = Robolectric.buildActivity(CountryActivity.class, pick.intent).setup().get();
        ListView list = (ListView) countries.findViewById(R.id.list);
        // The country list fills asynchronously; it is scrolled and searched only once it has
        // rows.
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        View bar = countries.findViewById(R.id.index_bar);
        // Taking the index bar as 26 equal letter slots, S is the 19th letter, so the middle of
        // its slot is at 18.5/26 of the bar's height.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, bar.getHeight() * 18.5f / 26, 0)); // "S"
        assertEquals("S", text(countries, R.id.previewText));
        // Lets the list finish moving to the S section before its visible children are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("Singapore".equals(((TextView) row.findViewById(R.id.left_text)).getText().toString())) {
                // getChildAt counts from the first visible row, while tapRow takes an adapter
                // position, so the offset is added back.
                tapRow(list, list.getFirstVisiblePosition() + i);
            }
        }
        // Hands the country screen's own result code and intent back to the edit screen, as the
        // system would.
        shadowOf(edit).receiveResult(pick.intent, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        waitUntil(() -> "Singapore".equals(rowText(rows, 4)));
        Map<?, ?> stored = profile();
        // Sex 0 is what the male pick stores; completeInfoForm... asserts the same value for its
        // male button.
        assertEquals(0, ((Number) stored.get("sex")).intValue());
        assertEquals("1995-2", stored.get("birthday"));
        assertEquals("Singapore", stored.get("location"));
        backToMineTab(edit);
        ImageView portrait = (ImageView) h.findViewById(R.id.ivPortrait);
        // No portrait was uploaded here, so the mine tab shows the built-in male head picked by
        // the stored gender.
        waitUntil(() -> shadowOf(portrait.getDrawable()).getCreatedFromResId() == R.mipmap.icon_head_portrait_male);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void inChinaThePlaceIsPickedOnProvinceAndCityWheels() throws Exception {
        HomeActivity h = startHome();
        EditProfileActivity edit = openEditProfile(h);
        clickRow(edit, 4);
        Dialog wheel = shownDialog(); // opens at 广东 广州
        spin(wheel, R.id.wvLeft, 1);   // 广西: the city wheel follows
        spin(wheel, R.id.wvCenter, 2); // 南宁 -> 桂林
        tap(wheel.findViewById(R.id.btnPositive));
        ListView rows = (ListView) edit.findViewById(R.id.editProfileList);
        waitUntil(() -> "广西-桂林".equals(rowText(rows, 4)));
        // The server stores the place as the row shows it: province and city joined with a hyphen.
        assertEquals("广西-桂林", profile().get("location"));
    }

    @Test
    public void aChangeTheServerRefusesClosesTheUploadDialogAndKeepsTheOldValue() throws Exception {
        HomeActivity h = startHome();
        EditProfileActivity edit = openEditProfile(h);
        WebServer.reset(); // the server no longer knows the user: it answers -2
        clickRow(edit, 3);
        Dialog wheel = shownDialog();
        spin(wheel, R.id.wvLeft, -1);
        tap(wheel.findViewById(R.id.btnPositive));
        // The upload dialog is up while the refused request is in flight; the test then waits for
        // it to close.
        assertTrue(edit.getProgressDialog().isShowing());
        waitUntil(() -> !edit.getProgressDialog().isShowing());
        // The row still shows the old gender, so a refused answer leaves the displayed value
        // unchanged.
        assertEquals(edit.getString(R.string.female), rowText((ListView) edit.findViewById(R.id.editProfileList), 3));
    }

    /** Nothing in the app opens the complete-info form: it is opened here over the home screen of a logged-in user. */
    @Test
    public void completeInfoFormUploadsPortraitNickGenderAndBirthday() throws Exception {
        HomeActivity h = startHome();
        UploadUserInfoActivity form = Robolectric.buildActivity(UploadUserInfoActivity.class).setup().get();
        waitUntil(() -> ReflectionHelpers.getField(form, "profile") != null); // its profile fetch is back (it would replace a later pick)

        tap(form.findViewById(R.id.ivPortrait));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.ibCamera));
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        writePhoto((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)); // the camera app
        // A camera answer carries no data; the picture is read from the output Uri the app chose.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
        crop(form);

        tap(form.findViewById(R.id.birthday));
        Dialog wheel = shownDialog(); // opens at 2016
        // Twenty steps back from 2016 gives 1996; the month stays at 1, so the field reads
        // "1996-1".
        spin(wheel, R.id.wvLeft, -20);
        tap(wheel.findViewById(R.id.btnPositive));
        assertEquals("1996-1", text(form, R.id.birthday));
        tap(form.findViewById(R.id.rbMale));
        Button confirm = (Button) form.findViewById(R.id.btnConfirmReg);
        // The confirm button stays disabled until a nick is typed, even with portrait, birthday
        // and gender set.
        assertFalse(confirm.isEnabled());
        type((EditText) form.findViewById(R.id.nickName), "Pilot");
        assertTrue(confirm.isEnabled());
        tap(confirm);
        waitUntil(() -> !form.getProgressDialog().isShowing());

        Map<?, ?> stored = profile();
        assertEquals("Pilot", stored.get("nick"));
        assertEquals(0, ((Number) stored.get("sex")).intValue()); // male
        assertEquals("1996-1", stored.get("birthday"));
        // The form is closed before the mine tab is opened, so the home screen is not left under
        // it.
        form.finish();
        tap(h.findViewById(R.id.btnMine));
        waitUntil(() -> "Pilot".equals(text(h, R.id.nickName)));
        ImageView portrait = (ImageView) h.findViewById(R.id.ivPortrait);
        waitUntil(() -> portrait.getDrawable() != null && portrait.getDrawable().getCurrent() instanceof GlideBitmapDrawable); // squared for the square view
    }

    @Test
    public void feedbackOfUpTo500CharactersIsSentWithoutEmail() throws Exception {
        HomeActivity h = startHome();
        openMineTab(h);
        tapMineRow(h, R.string.feedback);
        Activity screen = Robolectric.buildActivity(FeedbackActivity.class, next(h, FeedbackActivity.class)).setup().get();
        View submit = screen.findViewById(R.id.right_text_btn);
        EditText text = (EditText) screen.findViewById(R.id.feedback);
        EditText email = (EditText) screen.findViewById(R.id.feedback_email);
        assertFalse(submit.isEnabled()); // an empty text is refused
        type(text, "   ");
        assertFalse(submit.isEnabled());
        StringBuilder words = new StringBuilder();
        while (words.length() < 600) words.append("The map froze. ");
        text.setText("");
        type(text, words.toString());
        // The field keeps only the first 500 characters of the 600 typed.
        assertEquals(words.substring(0, 500), text.getText().toString());
        email.setText("pilot@");
        tap(submit);
        shadowOf(Looper.getMainLooper()).idle();
        // The toast for "pilot@" shows that a malformed address stops the send before anything is
        // posted.
        assertEquals(screen.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        email.setText(""); // the e-mail is optional
        tap(submit);
        waitUntil(screen::isFinishing);
        // Exactly one record shows that the attempt with the bad e-mail was not sent.
        assertEquals(1, WebServer.records("feedback").size());
        assertEquals(words.substring(0, 500), WebServer.records("feedback").get(0).get("content"));
        assertEquals("", WebServer.records("feedback").get(0).get("email"));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheWebsite() throws Exception {
        HomeActivity h = startHome();
        openMineTab(h);
        tapMineRow(h, R.string.about);
        Activity about = Robolectric.buildActivity(AboutActivity.class, next(h, AboutActivity.class)).setup().get();
        // The expected version comes from the package manager, so the test does not hard-code a
        // version string.
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertEquals(about.getString(R.string.current_version) + version, text(about, R.id.tvAboutVersion));
        tap(about.findViewById(R.id.tvAboutWebsite));
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The website link is the server's base address with a trailing slash.
        assertEquals(WebServer.BASE + "/", web.getDataString());
        tap(about.findViewById(R.id.btn_back));
        assertTrue(about.isFinishing());

        tapMineRow(h, R.string.reset_password); // the password form, for this user
        Intent change = next(h, FindPasswordActivity2.class);
        // The password form receives the logged-in phone as its user name.
        assertEquals(PHONE, change.getStringExtra(FindPasswordActivity2.USER_NAME_KEY));
    }

    /** The phone's media store: the pictures it knows by number, what the gallery and the camera use. */
    public static class Media extends ContentProvider {
        /**
         * Static so the app-created provider and the tests share one list; a picture's id is its
         * index plus one.
         */
        static final List<String> paths = new ArrayList<>();

        static Uri add(String path) {
            paths.add(path);
            // The id is the list size after adding, so the first picture of a test gets id 1.
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths.size());
        }

        static File file(Uri uri) {
            // An id the list never handed out fails here with an index error.
            return new File(paths.get((int) ContentUris.parseId(uri) - 1));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Ignores projection, selection and sort order: each query returns a single row with
            // the file path in the DATA column.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{file(uri).getPath()});
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) { // MediaStore.scanFile
            Bundle out = new Bundle();
            // Registers the path as a new picture and returns its Uri under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, add(arg));
            return out;
        }

        /**
         * Returning true lets the provider load; insert, delete and update change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    // ---- helpers ----

    private HomeActivity startHome() {
        // The splash screen must start the home screen next; next() asserts it before home is
        // built.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        home = Robolectric.buildActivity(HomeActivity.class, next(splash, HomeActivity.class)).setup();
        return home.get();
    }

    private static void openMineTab(HomeActivity h) throws Exception {
        tap(h.findViewById(R.id.btnMine));
        // A new user's nick is the phone, so this waits until the mine tab has loaded the profile.
        waitUntil(() -> PHONE.equals(text(h, R.id.nickName)));
    }

    /** Taps the mine tab's row whose label holds the text. */
    private static void tapMineRow(HomeActivity h, int label) {
        // Each row is built from the adapter to read its label, so rows outside the visible area
        // are found too; labels are matched by containment, not equality.
        ListView list = (ListView) h.findViewById(R.id.list1);
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            View row = list.getAdapter().getView(p, null, list);
            TextView left = (TextView) row.findViewById(R.id.left_text);
            if (left != null && left.getText().toString().contains(h.getString(label))) {
                tapRow(list, p);
                return;
            }
        }
        fail("no row " + h.getString(label));
    }

    private EditProfileActivity openEditProfile(HomeActivity h) throws Exception {
        openMineTab(h);
        tap(h.findViewById(R.id.editProfile));
        return Robolectric.buildActivity(EditProfileActivity.class, next(h, EditProfileActivity.class)).setup().get();
    }

    private static void clickRow(Activity a, int position) {
        ListView list = (ListView) a.findViewById(R.id.editProfileList);
        tapRow(list, position);
    }

    /** An 800 x 600 picture, as a camera or the gallery holds it. */
    private static void writePhoto(Uri uri) throws Exception {
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        // Writes to the path the Uri's id was given in Media, creating the file the app will read.
        try (OutputStream out = new FileOutputStream(Media.file(uri))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Confirms the crop screen the activity opened and hands its answer back. */
    private static void crop(Activity from) {
        // The crop screen must be the next activity started for a result; a different screen here
        // fails the crop.
        ShadowActivity.IntentForResult crop = shadowOf(from).getNextStartedActivityForResult();
        Activity cut = Robolectric.buildActivity(CutActivity.class, crop.intent).setup().get();
        tap(cut.findViewById(R.id.btnCutConfirm));
        // The crop screen's own result is handed back, so the activity sees whatever the confirm
        // button set.
        shadowOf(from).receiveResult(crop.intent, shadowOf(cut).getResultCode(), shadowOf(cut).getResultIntent());
    }

    private static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Runs the looper briefly so the dialog's wheels are laid out before their buttons are
        // tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // laid out
        return d;
    }

    /** Moves a wheel of the dialog by whole items (negative: back to earlier items) with its arrow buttons. */
    private static void spin(Dialog d, int wheelId, int items) {
        View wheel = d.findViewById(wheelId);
        // The sign of items picks the arrow; zero items taps nothing.
        String arrow = items > 0 ? "increment" : "decrement";
        // The wheel's arrow buttons are found by the platform ids "increment" and "decrement" in
        // the android package.
        View button = wheel.findViewById(Resources.getSystem().getIdentifier(arrow, "id", "android"));
        for (int i = 0; i < Math.abs(items); i++) tap(button);
    }

    private static String rowText(ListView rows, int position) {
        // Builds a fresh row from the adapter, so the text comes from the adapter's current data,
        // not from a laid-out view.
        View row = rows.getAdapter().getView(position, null, rows);
        return ((TextView) row.findViewById(R.id.right_text)).getText().toString();
    }

    /** Types the text one character at a time, as on the keyboard. */
    private static void type(EditText field, String text) {
        // Appending one character at a time lets the field's input filters act on each keystroke,
        // which is how the nick and sign limits cut text off at the exact character.
        for (char c : text.toCharArray()) field.append(String.valueOf(c));
    }

    /** Taps the action bar's done button. */
    private static void done(Activity a) {
        tap(a.findViewById(R.id.right_text_btn));
        // A finishing screen shows that the done button accepted the value.
        assertTrue(a.isFinishing());
    }

    /** Leaves the screen with its back button and comes back to the home screen's mine tab. */
    private void backToMineTab(Activity a) {
        tap(a.findViewById(R.id.left_btn));
        assertTrue(a.isFinishing());
        // Finishing the edit screen does not bring the home activity back by itself, so it is
        // paused and resumed by hand.
        home.pause().resume();
    }

    /** The profile the server keeps for the user. */
    private Map<?, ?> profile() throws Exception {
        // Asks the server for the stored profile by the bare user id and parses the JSON into a
        // plain map.
        return GsonUtil.getGson().fromJson(post("/get_profile", "param1=" + userId), Map.class);
    }

    private static Intent next(Activity from, Class<?> to) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Unlike a search through started activities, this takes only the very next one, so any
        // screen started in between fails the test.
        assertEquals(to.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity a, int id) {
        TextView v = (TextView) a.findViewById(id);
        // Returns null for a missing view, so waitUntil keeps polling instead of throwing.
        return v == null ? null : v.getText().toString();
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Each round runs the main looper for 10 ms and sleeps 10 ms so server threads can answer,
        // for at most 1000 rounds, about 20 seconds.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so a timeout fails here.
        assertTrue(condition.call());
    }
}
