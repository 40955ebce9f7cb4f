/*
 * Runs once per process start and prepares app-wide state before any activity uses it:
 * configuration properties, the stored preferences (reset on a version change), new-user guide
 * state, image loading, no-fly-zone data and background uploads of locally cached flight and
 * action data. Other code reaches the instance through getInstance() and shares the string-keyed
 * map from getCache(). At the end of setup, autoLogin runs, then startBluetoothListener registers
 * an ACL connect/disconnect receiver and starts a 2-second timer. The receiver and the timer share
 * the isConnected and toast flags, post EventBus events, and reconnect to the last saved device
 * while canConnect is true and the app is in the foreground.
 */
package com.app.ehang.copter.app;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.CopterData;
import com.app.ehang.copter.bean.GuideCacheBean;
import com.app.ehang.copter.bean.MediaFilesInfoManager;
import com.app.ehang.copter.bean.NotFlyZone;
import com.app.ehang.copter.bean.NotFlyZoneUserData;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.bean.thread.Type;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.base.BaseThread;
import com.app.ehang.copter.utils.BluetoothHelper;
import com.app.ehang.copter.utils.CameraUtil;
import com.app.ehang.copter.utils.CommonUtils;
import com.app.ehang.copter.utils.CopterDataUtil;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.DateUtil;
import com.app.ehang.copter.utils.EhCallback;
import com.app.ehang.copter.utils.ExImageDecoder;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.UserActionUtil;
import com.app.ehang.copter.utils.UserFlightDataUtil;
import com.app.ehang.copter.utils.file.FileUtils;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.app.ehang.copter.utils.http.Netroid;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 类用途 app初始化加载
 */
public class App extends Application {

    //=========================  static ======================================

    public static App context;
    /**
     * Filled lazily by getHtmlPath and kept for the rest of the process.
     */
    private static String HTML_PATH;

    /**
     * Built in onCreate: shows the default background while loading and for empty URIs, caches in
     * memory and on disk, and decodes with in-sample-int scaling.
     */
    public static DisplayImageOptions displayOptions;

    /**
     * Created and refreshed in onCreate, after the preference reset block has written the
     * backed-up media list back.
     */
    public static MediaFilesInfoManager mediaFilesInfoManager;


    public static boolean canConnectNet = false;              // 标记是否可以连接网络，默认为否
    public static boolean alreadyIgoneBallcamUpdate = false;  // 标记用户是否已经忽略了增稳升级的提醒
    public static boolean needJudgeForbiddenArea = true;

    //=========================  private ======================================

    private Map<String, Object> cache = null;
    /**
     * Foreground state seen by the previous timer tick, so a tick can detect the switch from
     * foreground to background rather than just being in the background.
     */
    private boolean isForeground = true;

    /**
     * 保存app版本号的key
     */
    private static final String APP_VERSION_KEY = "app_version_key";
    /**
     * Assigned on each getAppInfo call.
     */
    PackageManager manager;
    /**
     * 固件上次提醒时间
     */
    public static final String COPTER_FIRMWARE_REMIND_TIME = "copter_firmware_remind_time";

    /**
     * 飞控固件是否更新
     */
    public static final String IS_COPTER_FIRMWARE_UPDATE = "is_copter_firmware_update";

    /**
     * 增稳固件是否更新
     */
    public static final String IS_GIMBAL_FIRMWARE_UPDATE = "is_gimbal_firmware_update";
    /**
     * The permission of the app's own broadcasts (download progress, the download service's stop): only this app
     * holds it, so no other app sends or receives them
     */
    public static final String BROADCAST_PERMISSION = "com.app.ehang.copter.permission.BROADCAST";
    /**
     * log标签
     */
    private String TAG = "TAG";

    /**
     * Gates only the timer's automatic reconnect; starts true and is changed through
     * enableAutoConnectBluetooth.
     */
    private boolean canConnect = true;

    /**
     * Last connection state recorded by the timer or the disconnect broadcast; comparing it with
     * the client's current state is how the timer detects a change.
     */
    private boolean isConnected = false;
    /**
     * Set by the connect broadcast and cleared when the timer first sees the client connected.
     */
    private boolean alreadyThoastSuccess = false;
    /**
     * Set by the disconnect broadcast so the timer does not handle the same disconnect a second
     * time; cleared when a connection is seen again.
     */
    private boolean alreadyThoastDisconnect = false;
    /**
     * True only when startBluetoothListener found the adapter off and turned it on.
     */
    public boolean isCloseBluetooth = false;

    private BroadcastReceiver bluetoothReceiver;

    /**
     * Reads this app's own package info with no extra flags; a lookup failure is printed and null
     * is returned.
     */
    protected PackageInfo getAppInfo() {
        manager = getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: later callbacks, such as the area callback, reach the cache through
        // App.getInstance().
        context = (App) getApplicationContext();
        cache = new HashMap<>();
        try {
            // A failed load is only printed, so later PropertiesUtils lookups run on whatever
            // state initProperties left.
            PropertiesUtils.initProperties(this, "production.properties");
        } catch (IOException e) {
            e.printStackTrace();
        }

        /**
         * 初始化增稳固件的版本
         */
        CopterUtil.newInstance().initGimbalVersion();


        /**
         * 获取地区信息
         */
        LogUtils.d("开始获取" + System.currentTimeMillis());
        // Asynchronous; on success the area string is stored both in preferences and in the
        // in-memory cache under "area". Failure does nothing, so any previously stored value
        // stays.
        CommonUtils.getAreaMsg(getApplicationContext(), new EhCallback() {
            @Override
            public void onSuccess(Object obj) {
                PreferenceUtil.putString("area", (String) obj);
                App.getInstance().getCache().put("area", obj);
                LogUtils.d("结束获取" + System.currentTimeMillis());
            }
            @Override
            public void onFailure() {
            }
        });

        // 初始化网络请求工具
        Netroid.init(this);

        // 获取网络飞行时间
        CopterData.getInstance().getCopterFlyTimesByNet(false);

        // 上次保存的app版本号
        String version = PreferenceUtil.getString(APP_VERSION_KEY);
        // 当前app版本号
        String currentVersion = getAppInfo().versionName;
        // Any difference between the stored and current version names clears all preferences. The
        // media list, the stored user and the guide step are read first and written back
        // afterwards, so they are the only preferences kept. Example: stored "1.2" and current
        // "1.3" clears the preferences, restores those three, then stores "1.3", so the next start
        // skips this block.
        if (!StringUtil.equals(version, currentVersion)) {
            //为了防止清除preferenceutil数据，而丢失这两个实例，先备份。
            List<CameraUtil.FileInfo> list = MediaFilesInfoManager.getList();
            UserBean user = UserBean.getUser();
            int isFirst = PreferenceUtil.getInt("prefrenceGuideStep");
            // Must follow the three backups above; reading them after the clear would lose them.
            PreferenceUtil.clear();
            if (user != null) {
                UserBean.save(user);
            }
            if (list != null) {
                MediaFilesInfoManager.setList(list);
                Log.d(TAG, "onCreate: list be recreate! list.size() = " + list.size());}
            // Written back even when no step was stored, in which case getInt's default is saved.
            PreferenceUtil.putInt("prefrenceGuideStep" , isFirst);
            PreferenceUtil.putString(APP_VERSION_KEY, currentVersion);

            //清除新手指导缓存
            try {
                // The guide cache is cleared separately from preferences; a failure is printed and
                // startup continues.
                CopterDataUtil.getInstance().cleanGuideCache();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 非首次安装时调用
            if (version != null) {
                // 一周后再提醒
                PreferenceUtil.putString(COPTER_FIRMWARE_REMIND_TIME, DateUtil.toString(DateUtil.getAWeekLaterTime()));
                // 置为false表示不升级
                PreferenceUtil.putBoolean(IS_COPTER_FIRMWARE_UPDATE, false);
                PreferenceUtil.putBoolean(IS_GIMBAL_FIRMWARE_UPDATE, false);
            }


        }

        // 初始化新手指导模式
        try {
            // Loads the cached guide state. When none exists and a user is stored, a default for
            // that user's simple id is created and persisted; with no stored user it stays null.
            GhostBaseActivity.guideCacheBean = CopterDataUtil.getInstance().getGuideCache();
            if (GhostBaseActivity.guideCacheBean == null) {
                UserBean userBean = UserBean.getUser();
                if (userBean != null) {
                    GhostBaseActivity.guideCacheBean = new GuideCacheBean().getDefault(userBean.getSimpleId());
                    CopterDataUtil.getInstance().putGuideCache(GhostBaseActivity.guideCacheBean);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // 初始化图片加载
        initImageLoader(getApplicationContext());
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.bg_default)
                .showImageForEmptyUri(R.mipmap.bg_default).cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
        // Runs after the image loader and its display options are set up.
        CopterUtil.newInstance().initThread();

        // 自动登录并监听蓝牙连接
        autoLogin();
        // Bluetooth listening starts after the auto-login attempt.
        startBluetoothListener();

        // 如果未启用新手指导调试开关，直接将新手指导标记为完成
        if (!Boolean.valueOf(PropertiesUtils.SWITCH_DEBUG_GUIDE_SETTING.value())) {
            GhostBaseActivity.guideCacheBean = new GuideCacheBean();
            GhostBaseActivity.guideCacheBean.setStandardTime(10);
            GhostBaseActivity.guideCacheBean.setAvatarTime(10);
            GhostBaseActivity.guideCacheBean.setStandardDone(true);
            UserBean user = UserBean.getUser();
            if (user != null) {
                GhostBaseActivity.guideCacheBean.setUserId(user.getSimpleId());
            }
            try {
                CopterDataUtil.getInstance().putGuideCache(GhostBaseActivity.guideCacheBean);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 清除网络和图片缓存
        HttpUtils.sHttpCache.clear();
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();

        // Builds the shared media manager and loads its list.
        mediaFilesInfoManager = new MediaFilesInfoManager();
        mediaFilesInfoManager.reflushList();

        // 读取禁飞区数据
        GsonUtil.getAppRawJson(R.raw.airports, new GsonUtil.onJsonStringCallBack() {
            @Override
            public void onRead(String jsonStr) {
                CopterUtil.notFlyZone = NotFlyZone.getCacheNotFlyData();
                LogUtils.d("获取本地的数据包的禁飞区数据");
                if (CopterUtil.notFlyZone == null) {
                    LogUtils.d("本地的数据吧的禁飞区数据为空,读取app raw目录下的json数据");
                    CopterUtil.notFlyZone = GsonUtil.getGson().fromJson(jsonStr, NotFlyZone.class);
                }
                LogUtils.d("获取禁飞区数据成功,询问是否有更新");
                if (CopterUtil.notFlyZone != null) {
                    // 向服务器询问禁飞区是否有更新
                    EhHttpUtils.post(PropertiesUtils.AIRPORTS_VERSION_RUL.value(), new HttpCallback() {
                        @Override
                        public void onSuccess(String t) {
                            if (StringUtil.isBlank(t) || StringUtil.equals(EhHttpUtils.PARAMS_1, t)
                                    || StringUtil.equals(EhHttpUtils.PARAMS_ERROR, t)) {
                                return;
                            }
                            NotFlyZone bean = null;
                            try {
                                bean = GsonUtil.getGson().fromJson(t, NotFlyZone.class);
                            } catch (Exception e) {
                                LogUtils.d(e.getMessage());
                            }
                            if (bean == null) {
                                return;
                            }
                            // 内存覆盖
                            CopterUtil.notFlyZone = bean;
                            // 硬盘缓存
                            bean.cacheNotFlyZoneData();
                        }
                        @Override
                        public void onFailure(HttpException error, String msg) {
                            // 联系不服务器,使用本地或者内置资源文件
                        }
                    }, CopterUtil.notFlyZone.getVersion() + "");
                }
            }
        });

        // 使用新线程提交用户从本地缓存中收集到的所有的飞行数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UserFlightDataUtil.getInstance().commitLocalFlightData();
                    UserActionUtil.getInstance().commitUserAction();
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        // Runs on the calling thread, unlike the two uploads above.
        NotFlyZoneUserData.commitUserCopterData();
    }

    /**
     * Walks the tree depth-first. Directories are only logged, and each file is copied under
     * external storage at a path that mirrors its absolute path. A failed copy is printed and the
     * walk goes on with the next file.
     */
    private void listFiles(File file) {
        if (file != null) {
            if (file.isDirectory()) {
                LogUtils.d("这个是目录=" + file.getAbsolutePath());

                File[] files = file.listFiles();

                for (File file1 : files) {
                    listFiles(file1);
                }
            } else {
                LogUtils.d("这个是文件=" + file.getAbsolutePath());

                // The source's absolute path is nested under the external folder. For example,
                // /data/a/b.txt is copied to <external>/ElralioPlay私有目录//data/a/b.txt.
                File file1 = new File(Environment.getExternalStorageDirectory(), "ElralioPlay私有目录/"  + file.getAbsolutePath());

                LogUtils.d("这个是文件 写到目录=" + file1.getAbsolutePath());


                try {
                    FileUtils.copy(file, file1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the path to the "html" folder inside the app's private files directory on first call,
     * then returns the same string.
     */
    public String getHtmlPath() {
        if (HTML_PATH == null) {
            HTML_PATH = getApplicationContext().getFilesDir().getAbsolutePath() + "/html";
        }
        return HTML_PATH;
    }

    /** 初始化ImageLoader */
    public static void initImageLoader(Context context) {
        // LIFO processing serves the newest requests first. The memory cache is limited to 20
        // percent of available memory. The disk cache is limited to 150 MB (157,286,400 bytes) and
        // 200 files, and entries are removed when either limit is exceeded.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(5)
                // 设置线程的优先级
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                // 设置图片下载和显示的工作队列排序
                .memoryCacheSizePercentage(20)
                // 为使用的缓存设置最大值，该百分比如果被打破，将会删除缓存的图片。
                .diskCacheSize(150 * 1024 * 1024)
                // 为硬盘缓存设置最大值，该数值如果被打破，将会删除硬盘缓存文件，只有imageLoader缓存的文件才会被删除。
                .diskCacheFileCount(200)
                // 限制硬盘缓存的文件数量，当文件数量被打破，将会删除缓存的文件。
                .writeDebugLogs().imageDecoder(new ExImageDecoder(true)).build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * 自动登录
     */
    private void autoLogin() {
        // Auto-login works only when the flag is set and the stored id has the form "<id> <type>"
        // split by single spaces. For example "12345 third_login_key" logs in as "12345" with the
        // stored password and then queues a Type(1004) item on BaseThread.DB_queue. An id giving
        // other than two parts, e.g. "a b c", is skipped.
        boolean isAutoLogin = PreferenceUtil.getBoolean("AUTO_LOGIN_KEY", false);
        if (isAutoLogin) {
            UserBean user = UserBean.getUser();
            if (user != null && user.getId().indexOf(" ") != -1) {
                String[] arr = user.getId().split(" ");
                if (arr.length == 2) {
                    UserBean dbUser = new UserBean();
                    dbUser.setId(arr[0]);
                    dbUser.setPassword(user.getPassword());
                    CopterUtil.newInstance().login(dbUser);
                    try {
                        BaseThread.DB_queue.put(new Type(1004, null));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    String type = arr[1];
                    PreferenceUtil.getString("USER_LOGIN_PW_KEY");
                    if (StringUtil.equals("third_login_key", type)) {
                        LogUtils.d("autoLogin=third_login_key");
                    }
                }
            }
        }
    }

    /**
     * 开启或停止蓝牙自动重连
     *
     * @param enable 是否允许自动重连
     */
    public void enableAutoConnectBluetooth(boolean enable) {
        // Only the flag changes; a reconnect already started is not stopped.
        LogUtils.d("是否停止 ： " + enable);
        canConnect = enable;
    }

    public void startBluetoothListener() {


        // With no adapter nothing happens here. An adapter that is off is asked to turn on, and
        // this is recorded in isCloseBluetooth.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            isCloseBluetooth = true;
            adapter.enable();
        }


        //监听蓝牙连接广播
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // On connect, the device's address is saved as the next auto-connect target, so the timer
        // reconnects to the most recently connected device, and a success event with "0" is
        // posted. On disconnect, two events are posted, then isConnected is cleared and the
        // disconnect is marked as handled.
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    LogUtils.d("connect success broadcast==");
                    BluetoothDevice btDev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (btDev != null) {
                        BluetoothHelper.saveNextAutoConnectBt(btDev.getAddress());
                    }
                    alreadyThoastSuccess = true;

                    EventBus.getDefault().post(new MessageEvent(EventType.CONNECTION_BLUETOOTH_SUCCESS, "0"));
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    LogUtils.d("connect disconnect broadcast==");

                    // 重置设置状态，用于处理这种特殊的情况
                    EventBus.getDefault().post(new MessageEvent(EventType.SET_COPTER_SETTING_DONE, "0"));
                    EventBus.getDefault().post(new MessageEvent(EventType.BLUETOOTH_DISCONNECT));

                    isConnected = false;
                    alreadyThoastDisconnect = true;

                }
            }

        };
        registerReceiver(bluetoothReceiver, filter);

        //轮询隔2000毫秒判断蓝牙是否链接
        TimerTask task = new TimerTask() {
            @Override
            public void run() {

                // Fires once per switch from foreground to background: the previous tick saw the
                // app in front and this tick does not. The executor belongs to
                // BaseActivity.copterClient, while the code below uses
                // GhostBaseActivity.copterClient.
                if (isForeground && !CommonUtils.isAppForeground() && BaseActivity.copterClient != null) {
                    BaseActivity.copterClient.shutDownConnectExecutor();
                }

                isForeground = CommonUtils.isAppForeground();

                // 蓝牙重连
                if (canConnect && CommonUtils.isAppForeground() && GhostBaseActivity.copterClient != null && !GhostBaseActivity.copterClient.isConnected()) {
                    // 进行蓝牙重连
                    String nextBtAddr = BluetoothHelper.getNextAutoConnect();
                    if (!StringUtil.isTrimEmpty(nextBtAddr)) {
                        GhostBaseActivity.copterClient.connect(nextBtAddr);
                    }
                }

                // 更新飞控状态
                if (!isConnected && GhostBaseActivity.copterClient != null && GhostBaseActivity.copterClient.isConnected()) {
                    isConnected = true;
                    alreadyThoastSuccess = false;
                    alreadyThoastDisconnect = false;
                } else if (isConnected && GhostBaseActivity.copterClient != null && !GhostBaseActivity.copterClient.isConnected() &&
                        !alreadyThoastDisconnect) {
                    isConnected = false;
                    alreadyThoastDisconnect = false;

                    if (BaseActivity.currentActivity != null) {
                    }
                    // 重置设置状态，用于处理这种特殊的情况
                    EventBus.getDefault().post(new MessageEvent(EventType.SET_COPTER_SETTING_DONE, "0"));
                }

            }
        };
        // The first tick runs 2000 ms after scheduling, then one runs every 2000 ms on the Timer's
        // own thread, while the receiver runs on the main thread.
        new Timer().schedule(task, 2000, 2000);
    }

    //=========================  get/set ======================================

    public static App getInstance() {
        // Null until onCreate has assigned context.
        return context;
    }

    public Map<String, Object> getCache() {
        return cache;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Removes the receiver registered in startBluetoothListener.
        unregisterReceiver(bluetoothReceiver);
    }
}
