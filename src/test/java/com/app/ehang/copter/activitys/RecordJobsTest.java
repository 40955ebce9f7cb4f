package com.app.ehang.copter.activitys;

import static com.app.ehang.copter.UserTaps.tap;
import static com.app.ehang.copter.UserTaps.tapRow;
import static com.app.ehang.copter.FormPost.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.HomeActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.OfficialFunctionsActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.ranking.FlightRankingsActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.record.FlightRecordActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.record.FlightRecordDetailsActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.record.PersonalBigCardActivity;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.bean.UserFlightDataDB;
import com.app.ehang.copter.bean.UserFlightDataDBGroup;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.UserFlightDataUtil;
import com.bumptech.glide.Glide;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.lidroid.xutils.db.sqlite.Selector;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import space.sye.z.library.RefreshRecyclerView;
import standin.WebServer;

/** Flight records, their details, the share card, rankings and the official events page, from the start with the web server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {
    private static final String PHONE = "13800138000";
    private static final long HOUR = 3600 * 1000L;
    private String userId;

    @Before
    public void logIn() throws Exception {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(Glide.class, "glide", null);
        WebServer.start();
        WebServer.reset();
        post("/user/validate", "param1=" + PHONE + "&param2=3&param3=1");
        UserBean user = GsonUtil.getGson().fromJson(post("/user/smslogin", "param1=" + PHONE + "&param2=" + WebServer.smsCode(PHONE)), UserBean.class);
        userId = user.getId();
        user.setId(userId + " " + PHONE); // as the app's SMS login stores it
        UserBean.save(user);
        PreferenceUtil.putBoolean(UserBean.AUTO_LOGIN_KEY, true);
        PreferenceUtil.putInt("prefrenceGuideStep", 1);
    }

    @After
    public void serverBack() throws Exception {
        WebServer.start();
    }

    @Test
    public void recordsByMonthWithFlightsNotYetUploadedRefreshAndEmptyState() throws Exception {
        HomeActivity h = startHome();
        FlightRecordActivity records = openRecords(h);
        waitUntil(() -> records.findViewById(R.id.tvEmptyState).getVisibility() == View.VISIBLE);

        storeFlight(2 * HOUR, 0, 300, 20, 95);
        storeFlight(62 * 24 * HOUR, 0, 500, 30, 200); // two months back
        App.getInstance().onCreate();
        waitUntil(() -> flightsOnServer() == 2);
        storeFlight(HOUR / 2, 2, 120, 12, 60); // failed to go up: waits for the next start

        tap(records.findViewById(R.id.btnReflush));
        waitUntil(() -> size(rows(records)) == 8); // 2 months, 3 records each with a spacer
        SimpleDateFormat month = new SimpleDateFormat("yyyy-MM");
        String thisMonth = month.format(new Date(System.currentTimeMillis() - 2 * HOUR));
        assertEquals(thisMonth, rowText(records, 0, R.id.tvMonth));
        assertEquals(records.getString(R.string.noupload), rowText(records, 1, R.id.tvPosition));
        assertEquals("120m", rowText(records, 1, R.id.tvDistance));
        assertEquals("300m", rowText(records, 3, R.id.tvDistance));
        assertEquals(month.format(new Date(System.currentTimeMillis() - 62 * 24 * HOUR)), rowText(records, 5, R.id.tvMonth));
        assertEquals("500m", rowText(records, 6, R.id.tvDistance));
        assertEquals(View.GONE, records.findViewById(R.id.tvEmptyState).getVisibility());
    }

    @Test
    public void recordDetailsDrawTheTrackFromTheServerOrTheLocalDatabaseAndShareTheScreenshot() throws Exception {
        storeFlight(2 * HOUR, 0, 300, 20, 95);
        App.getInstance().onCreate();
        waitUntil(() -> flightsOnServer() == 1);
        storeFlight(HOUR / 2, 2, 120, 12, 60);
        FlightRecordActivity records = openRecords(startHome());
        waitUntil(() -> size(rows(records)) == 5);

        FlightRecordDetailsActivity uploaded = openDetails(records, 3);
        assertEquals("20m", text(uploaded, R.id.tvHeight));
        assertEquals("300m", text(uploaded, R.id.tvDistance));
        assertTrue(text(uploaded, R.id.tvPosition), text(uploaded, R.id.tvPosition).startsWith("22.5"));
        waitUntil(() -> lastJs(uploaded).startsWith("javascript: createFlightPolyline([{"));
        assertEquals("22.530,113.950", text(uploaded, R.id.tvBeginPosition));
        assertEquals("22.533,113.953", text(uploaded, R.id.tvTerminalPosition));
        tap(uploaded.findViewById(R.id.tvBackToCenter));
        assertEquals("javascript: returnCenter()", lastJs(uploaded));

        tap(uploaded.getActionBar().getCustomView().findViewById(R.id.right_btn));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvWechat) != null);
        assertTrue(new File(StaticValues.sElralioFlightDetailSharePath).length() > 0);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tvWechat));
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(uploaded.getString(R.string.shared_on)));

        FlightRecordDetailsActivity local = openDetails(records, 1); // rebuilt from the local database
        assertEquals(local.getString(R.string.noupload), text(local, R.id.tvPosition));
        waitUntil(() -> lastJs(local).startsWith("javascript: createFlightPolyline([{"));
        assertEquals("22.533,113.953", text(local, R.id.tvTerminalPosition));
    }

    @Test
    public void personalShareCardShowsTheTotalsAndSharesItsPicture() throws Exception {
        storeFlight(2 * HOUR, 0, 300, 20, 95);
        App.getInstance().onCreate();
        waitUntil(() -> flightsOnServer() == 1);
        HomeActivity h = startHome();
        openMineTab(h);
        waitUntil(() -> "1".equals(text(h, R.id.totalSortie)));
        FlightRecordActivity records = openRecords(h);
        tap(records.findViewById(R.id.btnShare));
        PersonalBigCardActivity card = open(records, PersonalBigCardActivity.class);
        assertEquals("1", text(card, R.id.tvTotalTimes));

        tap(card.findViewById(R.id.btnShareToWeChat));
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(card.getString(R.string.shared_on)));
        assertTrue(new File(StaticValues.sElralioFlightDetailSharePath).length() > 0);
        ShadowToast.reset();
        tap(card.findViewById(R.id.btnShareToMoments));
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(View.VISIBLE, card.findViewById(R.id.btnShareToFacebook).getVisibility());
    }

    @Test
    public void rankingsDailyWeeklyOverallFromTheServerOfflineAndShareLink() throws Exception {
        storeFlight(2 * HOUR, 0, 300, 20, 95);
        App.getInstance().onCreate();
        waitUntil(() -> flightsOnServer() == 1);
        HomeActivity h = startHome();
        openMineTab(h);
        tapMineRow(h, R.string.fly_ranking);
        FlightRankingsActivity rank = open(h, FlightRankingsActivity.class);
        WebView web = (WebView) rank.findViewById(R.id.webView);
        waitUntil(() -> lastJs(rank).startsWith("javascript: initListData("));
        String data = lastJs(rank);
        assertTrue(data, data.contains("dayList") && data.contains("weekList") && data.contains("totalList")
                && data.contains("myTotalDistance\\u0022\\u003a300"));

        tap(rank.getActionBar().getCustomView().findViewById(R.id.right_btn));
        assertEquals("javascript: getCurrentShareTypeAndroid()", shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"type\":\"week\",\"rank\":\"1\"}"); // the page's answer
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvWechat) != null);
        assertEquals(WebServer.BASE + "/share/ranking/1", FlightRankingsActivity.shareContent.shareLink);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tvWechat));
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(rank.getString(R.string.shared_on)));

        WebServer.stop();
        View refresh = rank.getActionBar().getCustomView().findViewById(R.id.loading);
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        pageLoaded(web);
        waitUntil(() -> "javascript: networkOffline()".equals(lastJs(rank)));
    }

    @Test
    public void officialEventsPageRefreshesAndIsShared() throws Exception {
        HomeActivity h = startHome();
        openMineTab(h);
        tapMineRow(h, R.string.minefragment_activity_text);
        OfficialFunctionsActivity events = open(h, OfficialFunctionsActivity.class);
        PullToRefreshWebView page = (PullToRefreshWebView) events.findViewById(R.id.webView);
        waitUntil(() -> (WebServer.BASE + "/official").equals(shadowOf(page.getRefreshableView()).getLastLoadedUrl()));
        TextView title = (TextView) events.getActionBar().getCustomView().findViewById(R.id.center_title);
        assertTrue(title.getText().toString(), title.getText().toString().contains("fficial") || title.getText().toString().contains("官方"));

        ((View) page.getRefreshableView().getParent()).setOnTouchListener((v, e) -> true); // the page takes touches, as a browser's does (Robolectric's WebView has no size)
        int[] pull = {MotionEvent.ACTION_DOWN, 10, MotionEvent.ACTION_MOVE, 30, MotionEvent.ACTION_MOVE, 50,
                MotionEvent.ACTION_MOVE, 400, MotionEvent.ACTION_UP, 400};
        for (int i = 0; i < pull.length; i += 2) page.dispatchTouchEvent(MotionEvent.obtain(0, i, pull[i], 100, pull[i + 1], 0));
        waitUntil(() -> shadowOf(page.getRefreshableView()).getReloadInvocations() == 1);
        pageLoaded(page.getRefreshableView());
        waitUntil(() -> !page.isRefreshing());

        tap(events.getActionBar().getCustomView().findViewById(R.id.right_btn));
        Dialog share = ShadowDialog.getLatestDialog();
        tap(share.findViewById(R.id.btn_copy_link));
        ClipboardManager clip = (ClipboardManager) events.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(WebServer.BASE + "/official", clip.getText().toString());
        tap(events.getActionBar().getCustomView().findViewById(R.id.right_btn));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_wechat));
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(events.getString(R.string.shared_on)));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- helpers ----

    /** A flight as the app collects it: its group, then three track points (longitude before latitude). */
    private UserFlightDataDBGroup storeFlight(long ago, int isUpload, int distance, int height, int seconds) throws Exception {
        UserFlightDataUtil flights = UserFlightDataUtil.getInstance();
        UserFlightDataDBGroup g = new UserFlightDataDBGroup().setIsUpload(isUpload).setFlightTime(new Date(System.currentTimeMillis() - ago));
        flights.addUserFlightDataDBGroup(g);
        g.setCategory("0").setDistance(distance).setHeight(height).setTime(seconds).setLat("22.53").setLng("113.95")
                .setUserId(userId).setTimeZone("28800");
        CopterUtil.newInstance().getDbUtils().update(g);
        for (int i = 0; i < 4; i++) {
            flights.addUserFlightDataDB(new UserFlightDataDB().setAddTime(new Date(g.getFlightTime().getTime() + i * 1000))
                    .setGroupId(g.getId()).setRecord("1~113.95" + i + "~22.53" + i + "~" + (5 * i) + "~0~0~90~3~5~12~80~" + (100 * i) + "~" + i));
        }
        return g;
    }

    private static int uploadState(UserFlightDataDBGroup flight) throws Exception {
        UserFlightDataDBGroup stored = CopterUtil.newInstance().getDbUtils().findFirst(Selector.from(UserFlightDataDBGroup.class)
                .where("id", "=", flight.getId()));
        return stored.getIsUpload();
    }

    private int flightsOnServer() throws Exception {
        Object times = GsonUtil.getGson().fromJson(post("/get_flight_total", "param1=" + userId), java.util.Map.class).get("times");
        return Integer.parseInt(String.valueOf(times));
    }

    private static HomeActivity startHome() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return Robolectric.buildActivity(HomeActivity.class, next(splash, HomeActivity.class)).setup().get();
    }

    private static void openMineTab(HomeActivity h) throws Exception {
        tap(h.findViewById(R.id.btnMine));
        waitUntil(() -> PHONE.equals(text(h, R.id.nickName)));
    }

    private static FlightRecordActivity openRecords(HomeActivity h) throws Exception {
        if (h.findViewById(R.id.rlFlyRecord) == null) openMineTab(h);
        tap(h.findViewById(R.id.rlFlyRecord));
        return open(h, FlightRecordActivity.class);
    }

    private static FlightRecordDetailsActivity openDetails(FlightRecordActivity records, int row) throws Exception {
        tap(rows(records).findViewHolderForAdapterPosition(row).itemView);
        FlightRecordDetailsActivity d = open(records, FlightRecordDetailsActivity.class);
        pageLoaded((WebView) d.findViewById(R.id.webView));
        return d;
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen) throws Exception {
        T a = Robolectric.buildActivity(screen, next(from, screen)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Taps the mine tab's row whose label holds the text. */
    private static void tapMineRow(HomeActivity h, int label) {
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

    private static RecyclerView rows(FlightRecordActivity records) {
        RecyclerView rv = ((RefreshRecyclerView) records.findViewById(R.id.rv_content)).getRecyclerView();
        View root = records.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        return rv;
    }

    private static int size(RecyclerView rv) {
        return rv.getAdapter().getItemCount();
    }

    private static String rowText(FlightRecordActivity records, int row, int id) {
        return ((TextView) rows(records).findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    /** The browser has loaded the page last asked for. */
    private static void pageLoaded(WebView web) {
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    }

    private static String lastJs(Activity a) {
        return String.valueOf(shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    private static Intent next(Activity from, Class<?> to) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) intent = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity a, int id) {
        TextView v = (TextView) a.findViewById(id);
        return v == null ? null : v.getText().toString();
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }
}
