package com.app.ehang.copter.activitys;

import static com.app.ehang.copter.UserTaps.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.album.CameraAlbumFragment;
import com.app.ehang.copter.activitys.NewHome.album.LocalAlbumFragment;
import com.app.ehang.copter.activitys.NewHome.album.UILImagePagerActivity;
import com.app.ehang.copter.activitys.NewHome.album.VideoPlayActivity;
import com.app.ehang.copter.activitys.NewHome.home.AlbumFragment;
import com.app.ehang.copter.activitys.NewHome.home.HomeActivity;
import com.app.ehang.copter.activitys.NewHome.service.DMission;
import com.app.ehang.copter.activitys.NewHome.service.DownloadService;
import com.app.ehang.copter.activitys.camera.activitys.DownloadActivity;
import com.app.ehang.copter.activitys.camera.activitys.StepsActivity;
import com.app.ehang.copter.activitys.camera.activitys.ThumbnailActivity;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.thread.DeleteFileFromBallCameraThread;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.widget.RoundProgressBar;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.BallCamera;
import standin.WebServer;

/** The album jobs from the start: camera album, viewer, downloads, delete, local album, video, share, old grid. */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {
    private static final long DAY = 24L * 3600 * 1000;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BallCamera camera;
    private File media, photos;
    private ServiceController<DownloadService> downloads;
    private ActivityController<HomeActivity> home;

    @Before
    public void setUp() throws Exception {
        WebServer.start();
        WebServer.reset();
        File card = BallCamera.makeSampleCard(tmp.newFolder("card"), 4, 2);
        media = new File(card, "100MEDIA");
        camera = new BallCamera(card).start();
        photos = new File(StaticValues.sElralioRealPhotoDirPath);
        for (File f : photos.listFiles() == null ? new File[0] : photos.listFiles()) f.delete();
        // Robolectric creates no service on bindService: the download service is created as Android would and
        // its binder handed to every bindService for it.
        downloads = Robolectric.buildService(DownloadService.class).create();
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                bind.getComponent(), downloads.get().onBind(bind));
    }

    @After
    public void tearDown() throws Exception {
        downloads.destroy();
        camera.stop();
    }

    /** Camera files by day with their thumbnails; pull to refresh; no camera Wi-Fi, no SD card, empty card. */
    @Test
    public void cameraAlbum() throws Exception {
        BallCamera.setWifi("HomeNet");
        startLoggedIn();
        View page = openAlbum(home.get(), CameraAlbumFragment.class);
        assertShown(page, R.id.llNoCamera);

        BallCamera.setWifi(BallCamera.SSID);
        ListView list = list(page);
        waitFor(() -> texts(list, R.id.tvDate).equals(Arrays.asList("2018 - 6 - 3", "2018 - 6 - 2", "2018 - 6 - 1")));
        // a video's thumbnail (its .THM image, cropped to the cell) and a photo's (its 80-pixel Exif thumbnail)
        waitFor(() -> thumbnail(list, 1) instanceof GlideBitmapDrawable && thumbnail(list, 3) != null
                && thumbnail(list, 3).getIntrinsicWidth() == 80);

        File added = new File(media, "IMG0007.JPG");
        Files.copy(new File(media, "IMG0001.JPG").toPath(), added.toPath());
        added.setLastModified(new File(media, "IMG0001.JPG").lastModified() + 3 * DAY);
        pull(page);
        waitFor(() -> texts(list, R.id.tvDate).indexOf("2018 - 6 - 4") == 0);

        camera.setSdCard(false);
        pull(page);
        waitFor(() -> page.findViewById(R.id.llNoSDCard).getVisibility() == View.VISIBLE);

        for (File f : media.listFiles()) f.delete();
        camera.setSdCard(true);
        Thread.sleep(600); // the page reloads at most every 500 ms
        tap(page.findViewById(R.id.btnReConnection));
        waitFor(() -> page.findViewById(R.id.llEmptyContent).getVisibility() == View.VISIBLE);
    }

    /** The viewer from the camera album (swipe, download this, delete this) and from the local album (delete this). */
    @Test
    public void viewer() throws Exception {
        BallCamera.setWifi(BallCamera.SSID);
        startLoggedIn();
        View page = openAlbum(home.get(), CameraAlbumFragment.class);
        ListView list = list(page);
        waitFor(() -> texts(list, R.id.tvDate).size() == 3);
        tap(cell(list, 3, 1)); // IMG0004, the first photo
        ActivityController<UILImagePagerActivity> viewer = open(home, UILImagePagerActivity.class);
        assertEquals("IMG0004.JPG", text(viewer.get(), R.id.tvCenterTitle));
        swipeLeft(viewer.get().findViewById(R.id.pager));
        assertEquals("IMG0003.JPG", text(viewer.get(), R.id.tvCenterTitle));

        tap(viewer.get().findViewById(R.id.btnMore));
        tap(viewer.get().findViewById(R.id.btnDownloadThisPhoto));
        waitFor(() -> downloaded("IMG0003_").length == 1);
        assertEquals(new File(media, "IMG0003.JPG").length(), downloaded("IMG0003_")[0].length());

        tap(viewer.get().findViewById(R.id.btnMore));
        tap(viewer.get().findViewById(R.id.btnDeleteThisPhoto));
        confirm();
        waitFor(() -> viewer.get().isFinishing());
        assertFalse(new File(media, "IMG0003.JPG").exists());
        close(viewer, home);
        waitFor(() -> !cell(list, 3, 2).isShown()); // IMG0004 alone on its day now

        tap(home.get().findViewById(R.id.btnMine)); // away to the mine tab, and the album opens again
        idle();
        View local = openAlbum(home.get(), LocalAlbumFragment.class);
        ListView localList = list(local);
        waitFor(() -> texts(localList, R.id.tvDate).equals(Arrays.asList("2018 - 6 - 2")));
        tap(cell(localList, 1, 1));
        ActivityController<UILImagePagerActivity> localViewer = open(home, UILImagePagerActivity.class);
        tap(localViewer.get().findViewById(R.id.btnMore));
        tap(localViewer.get().findViewById(R.id.btnDeleteThisPhoto));
        confirm();
        assertTrue(localViewer.get().isFinishing());
        close(localViewer, home);
        assertEquals(0, downloaded("IMG0003_").length);
        assertShown(local, R.id.llEmptyLocalAlbum);
    }

    /**
     * Two camera files selected and downloaded; the download list shows progress, the camera's link breaks during
     * the video and the download resumes from there when asked again; both land in the local album folder.
     */
    @Test
    public void downloadSelected() throws Exception {
        BallCamera.setWifi(BallCamera.SSID);
        camera.stallAfter("VID0006T.MP4", 1000); // the low-definition copy, which is what the app downloads
        startLoggedIn();
        View page = openAlbum(home.get(), CameraAlbumFragment.class);
        ListView list = list(page);
        waitFor(() -> texts(list, R.id.tvDate).size() == 3);
        cell(list, 1, 1).performLongClick(); // VID0006
        tap(cell(list, 3, 1));     // IMG0004
        tap(page.findViewById(R.id.tvDownload));

        tap(home.get().findViewById(R.id.rlDownloadList));
        ActivityController<DownloadActivity> downloadList = open(home, DownloadActivity.class);
        ListView missions = (ListView) downloadList.get().findViewById(R.id.m_downloading_mission_list);
        waitFor(() -> string(R.string.downloading).equals(status(missions, "VID0006T.MP4"))
                && progress(missions, "VID0006T.MP4") > 0 && progress(missions, "VID0006T.MP4") < 100);
        BallCamera.setWifi(BallCamera.SSID); // the phone joins the camera's Wi-Fi again meanwhile: the download goes on
        idle();
        idle();
        for (DMission m : downloads.get().getMissionsDetails()) {
            if (m.getmLink().contains("VID0006T.MP4")) assertEquals(DMission.DownloadStatus.downloading, m.getStatus());
        }
        camera.dropLink();
        waitFor(() -> string(R.string.download_failed).equals(status(missions, "VID0006T.MP4")));

        tap(row(missions, "VID0006T.MP4").findViewById(R.id.rpbDownloadProgress));
        waitFor(() -> downloaded("VID0006T_").length == 1 && downloaded("IMG0004_").length == 1);
        assertEquals(Arrays.asList("", "bytes=1000-"), camera.ranges("VID0006T.MP4"));
        assertArrayEquals(Files.readAllBytes(new File(media, "VID0006T.MP4").toPath()),
                Files.readAllBytes(downloaded("VID0006T_")[0].toPath()));
        assertArrayEquals(Files.readAllBytes(new File(media, "IMG0004.JPG").toPath()),
                Files.readAllBytes(downloaded("IMG0004_")[0].toPath()));
        waitFor(() -> row(missions, "VID0006T.MP4").findViewById(R.id.ivDownloadSuccessful).isShown());
    }

    /** Two camera files selected and deleted: gone from the camera and the list; the deleting thread ends. */
    @Test
    public void deleteSelected() throws Exception {
        BallCamera.setWifi(BallCamera.SSID);
        startLoggedIn();
        View page = openAlbum(home.get(), CameraAlbumFragment.class);
        ListView list = list(page);
        waitFor(() -> texts(list, R.id.tvDate).size() == 3);
        cell(list, 1, 1).performLongClick(); // VID0006
        tap(cell(list, 1, 2));     // VID0005
        tap(page.findViewById(R.id.tvDelete));
        confirm();
        waitFor(() -> texts(list, R.id.tvDate).equals(Arrays.asList("2018 - 6 - 2", "2018 - 6 - 1")));
        assertFalse(new File(media, "VID0006.MP4").exists() || new File(media, "VID0005T.MP4").exists());
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals(DeleteFileFromBallCameraThread.class.getName()))));
    }

    /** Files downloaded earlier, listed by day in the local album; two selected and deleted. */
    @Test
    public void localAlbum() throws Exception {
        downloadedEarlier("IMG0001.JPG");
        downloadedEarlier("IMG0002.JPG");
        downloadedEarlier("VID0005T.MP4");
        startLoggedIn();
        View page = openAlbum(home.get(), LocalAlbumFragment.class);
        ListView list = list(page);
        waitFor(() -> texts(list, R.id.tvDate).equals(Arrays.asList("2018 - 6 - 3", "2018 - 6 - 1")));
        waitFor(() -> thumbnail(list, 3) instanceof GlideBitmapDrawable); // the pictures' thumbnails, read from their files
        cell(list, 1, 1).performLongClick(); // VID0005T
        tap(cell(list, 3, 1));     // IMG0002
        tap(page.findViewById(R.id.tvDelete));
        confirm();
        assertEquals(Arrays.asList("2018 - 6 - 1"), texts(list, R.id.tvDate));
        assertEquals(1, photos.list().length);
        assertEquals(1, downloaded("IMG0001_").length);
    }

    /** A camera video plays (its low-definition copy, from the camera) and so does a downloaded one. */
    @Test
    public void videoPlay() throws Exception {
        File local = downloadedEarlier("VID0005T.MP4");
        BallCamera.setWifi(BallCamera.SSID);
        startLoggedIn();
        View page = openAlbum(home.get(), CameraAlbumFragment.class);
        ListView list = list(page);
        waitFor(() -> texts(list, R.id.tvDate).size() == 3);
        tap(cell(list, 1, 1)); // VID0006
        ActivityController<UILImagePagerActivity> viewer = open(home, UILImagePagerActivity.class);
        tap(currentPage(viewer.get()).findViewById(R.id.btVideoPlay));
        ActivityController<VideoPlayActivity> player = open(viewer, VideoPlayActivity.class);
        ShadowVideoView video = shadowOf((VideoView) player.get().findViewById(R.id.svVideo));
        assertEquals("http://127.0.0.1:" + BallCamera.PORT + "/DCIM/100MEDIA/VID0006T.MP4", video.getVideoPath());
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertFalse(player.get().findViewById(R.id.progressBarLoading).isShown());
        video.getOnCompletionListener().onCompletion(new MediaPlayer());
        assertTrue(player.get().isFinishing()); // played to its end
        close(player, viewer);
        tap(viewer.get().findViewById(R.id.btnBack));
        close(viewer, home);

        View localPage = openAlbum(home.get(), LocalAlbumFragment.class);
        ListView localList = list(localPage);
        waitFor(() -> texts(localList, R.id.tvDate).size() == 1);
        tap(cell(localList, 1, 1));
        viewer = open(home, UILImagePagerActivity.class);
        tap(currentPage(viewer.get()).findViewById(R.id.btVideoPlay));
        player = open(viewer, VideoPlayActivity.class);
        video = shadowOf((VideoView) player.get().findViewById(R.id.svVideo));
        assertEquals(local.getPath(), video.getVideoPath());
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    /** A downloaded photo shared to Facebook and WeChat, a video to Moments after its upload to the web server. */
    @Test
    public void share() throws Exception {
        downloadedEarlier("IMG0001.JPG");
        decodable(downloadedEarlier("VID0005T.MP4"));
        installed("com.facebook.katana");
        installed("com.tencent.mm");
        BallCamera.setWifi("HomeNet");
        startLoggedIn();
        View page = openAlbum(home.get(), LocalAlbumFragment.class);
        ListView list = list(page);
        waitFor(() -> texts(list, R.id.tvDate).size() == 2);
        tap(cell(list, 3, 1)); // the photo
        ActivityController<UILImagePagerActivity> viewer = open(home, UILImagePagerActivity.class);

        tap(viewer.get().findViewById(R.id.btnShareFacebook));
        assertTrue(shared("FacebookShare", "UILImagePagerActivity shared photos").contains("IMG0001_"));
        tap(viewer.get().findViewById(R.id.btnShareWechatfriend));
        idle();
        assertEquals(string(R.string.shared_on), ShadowToast.getTextOfLatestToast());
        assertTrue(shared("ShareSDK", "Wechat share").contains("IMG0001_"));

        swipeRight(viewer.get().findViewById(R.id.pager)); // the video, a day newer
        tap(viewer.get().findViewById(R.id.btnShareMoments));
        waitFor(() -> shared("ShareSDK", "WechatMoments share") != null);
        assertTrue(shared("ShareSDK", "WechatMoments share").contains("url=" + WebServer.BASE + "/share/video/1"));
        assertTrue(get("/share/video/1").contains("share_1.mp4"));
    }

    /**
     * The older album grid (nothing in the app opens it): the local files; the camera, reached through the steps to
     * join its Wi-Fi, with an older camera firmware whose list gives bare names.
     */
    @Test
    public void olderAlbumGrid() throws Exception {
        downloadedEarlier("IMG0001.JPG");
        camera.setFwVer("v1.56");
        BallCamera.setWifi("HomeNet");
        startLoggedIn();
        ActivityController<ThumbnailActivity> grid = Robolectric.buildActivity(ThumbnailActivity.class).setup();
        GridView files = (GridView) grid.get().findViewById(R.id.mPreviewGridview);
        assertEquals(1, files.getAdapter().getCount());
        assertFalse(files.getChildAt(0).findViewById(R.id.ivVideo).isShown()); // a photo

        tap(grid.get().findViewById(R.id.btCamera));
        ActivityController<StepsActivity> steps = open(grid, StepsActivity.class);
        assertFalse(steps.get().isFinishing());
        steps.pause();
        BallCamera.setWifi(BallCamera.SSID); // joined in the phone's Wi-Fi settings
        steps.resume();
        assertTrue(steps.get().isFinishing());
        close(steps, grid);
        // 4 photos, 2 videos and their low-definition copies
        waitFor(() -> files.getAdapter().getCount() == 8 && files.getChildCount() > 0);
        assertTrue(files.getChildAt(0).findViewById(R.id.ivVideo).isShown()); // VID0006T.MP4, the highest number
        assertEquals(string(R.string.toast_ballcamera_connect_succ), ShadowToast.getTextOfLatestToast());
    }

    // ---- the user's steps ----

    private void startLoggedIn() throws Exception {
        String phone = "13800000001";
        get("/user/validate?param1=" + phone + "&param2=3");
        String reply = get("/user/smslogin?param1=" + phone + "&param2=" + WebServer.smsCode(phone));
        UserBean user = new UserBean();
        user.setId(reply.replaceAll(".*\"id\":\"?([^\",}]*).*", "$1"));
        UserBean.save(user);
        PreferenceUtil.putBoolean(UserBean.AUTO_LOGIN_KEY, true);
        PreferenceUtil.putInt("prefrenceGuideStep", 1);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        home = Robolectric.buildActivity(HomeActivity.class, next).setup();
    }

    /** The screen that from asked for last, started as Android does: from pauses, the screen starts, from stops. */
    private static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> type) {
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        from.pause();
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        from.stop();
        idle();
        return screen;
    }

    /** The finished screen goes, under comes back with its result. */
    private static void close(ActivityController<?> screen, ActivityController<?> under) {
        screen.pause();
        under.restart();
        shadowOf(under.get()).receiveResult(screen.get().getIntent(), shadowOf(screen.get()).getResultCode(),
                shadowOf(screen.get()).getResultIntent());
        under.resume();
        screen.stop().destroy();
        idle();
    }

    /** Confirms the dialog on screen. */
    private static void confirm() {
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnGlobalConfirm));
        idle();
    }

    /** Drags the pager one page to the left (to the next). */
    private static void swipeLeft(View pager) {
        drag(pager, 300, 20);
    }

    /** Drags the pager one page to the right (to the previous). */
    private static void swipeRight(View pager) {
        drag(pager, 20, 300);
    }

    private static void drag(View pager, int fromX, int toX) {
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 100, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, 100, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The page the viewer shows. */
    private static View currentPage(Activity viewer) {
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        throw new AssertionError("no page shown");
    }

    /** What the share stand-in logged under tag for a share whose log line starts with start, or null. */
    private static String shared(String tag, String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(start)) return item.msg;
        }
        return null;
    }

    // ---- the phone ----

    /** A copy of the camera's file, named as the app names a download (name_yyyyMMddHHmmss.ext), in the local album folder. */
    private File downloadedEarlier(String name) throws Exception {
        File original = new File(media, name);
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date(original.lastModified()));
        File copy = new File(photos, name.replace(".", "_" + stamp + "."));
        photos.mkdirs();
        Files.copy(original.toPath(), copy.toPath());
        return copy;
    }

    /** Robolectric decodes no video: its media decoder is told the video's size, length and middle frame. */
    private static void decodable(File video) {
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 500000, Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
    }

    /** An app installed on the phone. */
    private static void installed(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The album tab, then the local or the camera page; returns the page's view. */
    private static View openAlbum(HomeActivity home, Class<?> pageType) {
        tap(home.findViewById(R.id.btnAlbum));
        idle();
        tap(home.findViewById(pageType == CameraAlbumFragment.class ? R.id.btnCameraOnlineAlbum : R.id.btnLocalAlbum));
        idle();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlbumFragment) {
                for (Fragment child : f.getChildFragmentManager().getFragments()) {
                    if (pageType.isInstance(child)) return child.getView();
                }
            }
        }
        throw new AssertionError(pageType.getSimpleName() + " not shown");
    }

    /** Pulls the page's list down and lets go. */
    private static void pull(View page) throws InterruptedException {
        Thread.sleep(600); // the camera page reloads at most every 500 ms
        View v = page.findViewById(R.id.listView);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 60; y <= 1010; y += 50) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 1010, 0));
        idle();
    }

    /** The picture of cell n (1..3) in row n of the list, counted from its top. */
    private static View cell(ListView list, int row, int cell) {
        View v = list.getChildAt(row + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        return v.findViewById(cell == 1 ? R.id.ivFilepreview1 : cell == 2 ? R.id.ivFilepreview2 : R.id.ivFilepreview3);
    }

    /** The download list's row of that file, or null. */
    private static View row(ListView missions, String name) {
        for (int i = 0; i < missions.getChildCount(); i++) {
            if (text(missions.getChildAt(i), R.id.m_downloading_filename).equals(name)) return missions.getChildAt(i);
        }
        return null;
    }

    private static String status(ListView missions, String name) {
        View row = row(missions, name);
        return row == null ? null : text(row, R.id.tvDownloadStatus);
    }

    private static int progress(ListView missions, String name) {
        View row = row(missions, name);
        return row == null ? -1 : ((RoundProgressBar) row.findViewById(R.id.rpbDownloadProgress)).getProgress();
    }

    /** The files of the local album folder whose names start with prefix. */
    private File[] downloaded(String prefix) {
        File[] files = photos.listFiles((dir, name) -> name.startsWith(prefix) && !name.contains("Temp"));
        return files == null ? new File[0] : files;
    }

    private static String text(Object screen, int id) {
        View v = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static ListView list(View page) {
        return ((PullToRefreshListView) page.findViewById(R.id.listView)).getRefreshableView();
    }

    /** The texts of the views with that id in the list's rows, top to bottom. */
    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v != null) texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    /** The picture in the first cell of the list's row n, counted from the list's top. */
    private static Drawable thumbnail(ListView list, int row) {
        View v = list.getChildAt(row + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        Drawable d = v == null ? null : ((ImageView) v.findViewById(R.id.ivFilepreview1)).getDrawable();
        return d instanceof TransitionDrawable ? ((TransitionDrawable) d).getDrawable(1) : d; // after the cross-fade
    }

    private static void assertShown(View page, int id) {
        assertEquals(View.VISIBLE, page.findViewById(id).getVisibility());
    }

    // ---- waiting ----

    private static String get(String path) throws Exception {
        try (InputStream in = new URL(WebServer.BASE + path).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run (and its clock go on) until condition holds; at most 20 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }
}
