/*
 * Gathers app-wide helpers behind one shared instance that owns the chat and login network client,
 * whose six listener kinds are all bound to a single UserListenerImpl at construction. Password
 * login runs getLoginPW, then checkResult or checkResultInLogin, then loginSilence, which saves
 * the user and reports the outcome as events on the default EventBus. getBatteryPercent keeps a
 * rolling window of samples between calls, and earlier readings keep weighing on the result until
 * resetBatteryBuff clears it. Flat-earth distance and bearing helpers feed the no-fly-zone checks,
 * which read the static notFlyZone data and answer through callbacks. The rest formats times,
 * versions, cache keys and image requests.
 */
package com.app.ehang.copter.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.ChatActivity2;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.ChatDetailBean;
import com.app.ehang.copter.bean.CopterData;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.GuideCacheBean;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.bean.NotFlyZone;
import com.app.ehang.copter.bean.ProfileBean;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.bean.UserIcoBean;
import com.app.ehang.copter.bean.thread.Type;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.listener.UserListenerImpl;
import com.app.ehang.copter.thread.AvatarThread;
import com.app.ehang.copter.thread.DataBaseThread;
import com.app.ehang.copter.thread.FollowMeThread;
import com.app.ehang.copter.thread.ParameterThread;
import com.app.ehang.copter.thread.UploadUserActionThread;
import com.app.ehang.copter.thread.base.BaseThread;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.elralio.gcs_amap.comms.Global;
import com.elralio.gcs_amap.comms.ballcam.BallCamParam;
import com.elralio.gcs_amap.comms.ballcam.BallCamParamTransfer;
import com.elralio.net.UserClass;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Copter工具类
 */
public class CopterUtil {
    private static final String TAG = "CopterUtil";

    /**
     * Created when the class loads; newInstance hands out this same object, so the network client
     * and the battery window below are shared by every caller.
     */
    private static CopterUtil util = new CopterUtil();

    /**
     * A plain static HashMap exposed through getCache; entries put by any caller are seen by all
     * others and stay until removed.
     */
    private static Map<String, Object> cache = new HashMap<>();
    /**
     * Network client made in the constructor; clearElralioNet logs it out, and no code here
     * replaces the object.
     */
    private UserClass elralioNet = null;
    /**
     * Filled lazily by initBitmapUtils and then reused.
     */
    BitmapUtils bitmapUtils = null;

    /**
     * Evaluates to 20000.
     */
    public static final int TOW_KILOMETRE = 2000 * 10;

    /**
     * Evaluates to 10000; the list form of calcFlyZoneData compares it with CalcDistance results
     * in metres, so circle zones whose centre lies within 10 km of the point are kept.
     */
    public static final int TEN_KILOMETRE = 1000 * 10;

    /**
     * Radii in metres: Rc is used as the equatorial and Rj as the polar radius in CalcDistance and
     * CalcAngle, while Ra is a mean radius used only for the circumference below.
     */
    static long Rc = 6378137, Rj = 6356725, Ra = 6371000;
    /**
     * About 40,030,174 m, from 2 * pi * 6371000.
     */
    private static final double GLOBE_CIRCUMFERENCE = Ra * 2 * Math.PI;//地球周长
    /**
     * meters to the span of latitude(in degrees)
     */
    private static final double METERS_TO_LAT_SPAN = 1 /  (GLOBE_CIRCUMFERENCE / 360);


    /**
     * Preference key written by saveGimbalPitchSpeed and read by getGimbalPitchSpeed.
     */
    private static final String GIMBAL_PITCH_SPEED_KEY = "gimbal_pitch_speed_key";

    /**
     * Not final: initGimbalVersion rewrites this and the next field with a prefix, so before that
     * call they hold only the bare suffix.
     */
    public static String GIMBAL_FIRMWARE_213 = "213";
    public static String GIMBAL_FIRMWARE_211 = "211";

    public static float CAMBALL_FIRMWARE_199 = 1.99f;

    /**
     * Prefix applied by initGimbalVersion when the debug switch reads true; the release prefix
     * below is used otherwise.
     */
    private static final String GIMBAL_FIRMWARE_DEBUG = "1.2.";//云台版本前面编号为：1.2.
    private static final String GIMBAL_FIRMWARE_RELEASE = "1.3.";//云台版本前面编号为：1.3.

    /**
     * Registers the listeners right after creating the client, before any caller can reach the
     * instance through newInstance.
     */
    private CopterUtil() {
        elralioNet = new UserClass();
        setElralioNet();
    }

    /**
     * Returns the shared instance; despite its name it never creates a new object.
     */
    public static CopterUtil newInstance() {
        return util;
    }

    /**
     * Receives the zone list built by the NotFlyZone overload of calcFlyZoneData via
     * isNotFlyZoneAll; that list is null when the zone data has no entries in either list.
     */
    public interface onCalcFlyZoneDataCallBack {
        void success(List<NotFlyZone.AirportsBean> airportsBeanList);
    }

    /**
     * isNotFlyZone calls success at most once per call, and not at all when it has nothing to
     * check.
     */
    public interface onFlyZoneCallBack {

        void success(FlyZoneData flyZoneData);

        /**
         * none means no zone data, out means no restricting zone holds the point or the point lies
         * in a fly zone, in and in_but_allow come from circle zones, and the polygon_ values from
         * polygon zones; the _but_allow forms mean the matching zone has allow equal to 1.
         */
        public static enum FlyZoneData {
            none, in, out, in_but_allow, polygon_in, polygon_in_but_allow, polygon_out;

            /**
             * Each constant is a single shared object, so this bean is overwritten by the next
             * setAirportsBean on the same constant and is seen by every holder of it.
             */
            private NotFlyZone.AirportsBean airportsBean;

            public NotFlyZone.AirportsBean getAirportsBean() {
                return airportsBean;
            }

            /**
             * Returns the constant itself so a tag and a use can be chained.
             */
            public FlyZoneData setAirportsBean(NotFlyZone.AirportsBean airportsBean) {
                this.airportsBean = airportsBean;
                return this;
            }
        }
    }

    /**
     * The two parts are independent: the dialog closes only if it is currently showing, and the
     * toast appears only for a non-empty message, so either can happen alone.
     */
    public void dimiss(String msg, Dialog dialog, Context context) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (msg != null && !"".equals(msg)) {
            ToastUtil.showMidToast(context, msg);
        }
    }

    public UserClass getElralioNet() {
        return elralioNet;
    }

    /**
     * @Title: clearElralioNet
     * @Description: 退出登陆的时候清除APP
     * \
     * @return: void
     * @throws
     */
    public void clearElralioNet() {
        // Logs the shared client out; the client object itself is kept, so a later login reuses
        // it.
        elralioNet.logout();
    }

    /**
     * @Title: getSendFileUserId
     * @Description: 获取发送文件的用户Id
     * \
     * @param i
     * @return
     * @return: String
     * @throws
     */
    public String getSendFileUserId(int i) {
        // Reads the sender id of entry i in the client's send-file list; i must be a valid index
        // of that list.
        return getElralioNet().SendFileList.get(i).SendUserID;
    }

    /**
     * @Title: getRevFileUserId
     * @Description: 接收文件的用户ID
     * \
     * @param i
     * @return
     * @return: String
     * @throws
     */
    public String getRevFileUserId(int i) {
        // Reads the receiver id from the same send-file list as getSendFileUserId, not from the
        // receive-file list.
        return getElralioNet().SendFileList.get(i).RevUserID;
    }

    /**
     * @param user
     * @Title: login
     * @Description:登陆e航远控服务器
     * \
     * @return: void
     * @throws
     */
    public void login(final UserBean user) {
        // Starts the client on a fresh thread so the caller returns at once; the server address
        // comes from a string resource and the third argument is passed as an empty string.
        new Thread(new Runnable() {
            @Override
            public void run() {
                elralioNet.start(App.getInstance().getString(R.string.login_ip), user.getId(), "", user.getPassword());
            }
        }).start();
    }

    /**
     * The numeric codes only show a toast and leave user null, so loginSilence still posts the
     * error event. When parsing throws, the error event is posted here and loginSilence is skipped.
     */
    public void checkResult(String result, String userName) {
        UserBean user = null;
        if (StringUtil.equals("0", result)) {
            ToastUtil.showMidToast(App.getInstance(), App.getInstance().getString(R.string.find_pw_page_status_0));
        } else if (StringUtil.equals("-1", result)) {
            ToastUtil.showMidToast(App.getInstance(),
                    App.getInstance().getString(R.string.worng_email_or_phone_type));
        } else if (StringUtil.equals("-2", result)) {
            ToastUtil.showMidToast(App.getInstance(),
                    App.getInstance().getString(R.string.login_userlogin_error_nouser));
        } else if (StringUtil.equals("-3", result)) {
            ToastUtil.showMidToast(App.getInstance(),
                    App.getInstance().getString(R.string.login_userlogin_error_wrongpw));
        } else if (StringUtil.equals("-6", result)) {
            ToastUtil.showMidToast(App.getInstance(), App.getInstance().getString(R.string.status_minus_6));
        } else {
            // Any other text, including status codes not listed above, is parsed as a user JSON
            // object; an empty body parses to null in Gson and is then handled as a failure by
            // loginSilence.
            try {
                user = GsonUtil.getGson().fromJson(result, UserBean.class);
            } catch (Exception e) {
                EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_LOGIN_PW_ERROR));
                LogUtils.e(e.getMessage());
                return;
            }
        }
        loginSilence(user, userName);
    }

    /**
     * The success event is posted once the user is saved. The stored id is the server id, a
     * space, then userName. Failures while loading the guide cache are caught so they cannot undo
     * the login.
     */
    private void loginSilence(UserBean user, String userName) {
        // Null covers both a parse that produced nothing and a known status code coming from
        // checkResult.
        if (user == null) {
            EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_LOGIN_PW_ERROR));
        } else {
            UserBean saveUser = new UserBean();
            // Example: server id 42 with userName pilot is stored as the id "42 pilot"; the guide
            // cache below still uses the bare server id 42.
            saveUser.setId(user.getId() + " " + userName);
            saveUser.setPassword(user.getPassword());
            // The user is saved and auto-login switched on before the success event is posted, so
            // event handlers run after both.
            UserBean.save(saveUser);
            PreferenceUtil.putBoolean("AUTO_LOGIN_KEY", true);
            EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_LOGIN_PW_SUCCESS, user));
            // The flight-times request follows the success event, so it is issued even if the
            // guide-cache step below fails.
            CopterData.getInstance().getCopterFlyTimesByNet(true);
            //获取用户的引导缓存，不属于当前用户时重置为默认值
            try {
                // The guide cache is replaced with defaults for this server id when none is stored
                // or when it belongs to another id, and the replacement is written back; a cache
                // that matches the id is kept unchanged.
                GhostBaseActivity.guideCacheBean = CopterDataUtil.getInstance().getGuideCache();
                if (GhostBaseActivity.guideCacheBean == null) {
                    GhostBaseActivity.guideCacheBean = new GuideCacheBean().getDefault(user.getId());
                    CopterDataUtil.getInstance().putGuideCache(GhostBaseActivity.guideCacheBean);
                } else if (!StringUtil.equals(GhostBaseActivity.guideCacheBean.getUserId(), user.getId())) {
                    GhostBaseActivity.guideCacheBean = new GuideCacheBean().getDefault(user.getId());
                    CopterDataUtil.getInstance().putGuideCache(GhostBaseActivity.guideCacheBean);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Unlike checkResult, every result here is parsed as JSON with no status-code toasts; the
     * initial UserBean is always replaced by the parse result, so an empty body reaches
     * loginSilence as null and ends in the error event.
     */
    public void checkResultInLogin(String result, String userName) {
        UserBean user = new UserBean();
        try {
            user = GsonUtil.getGson().fromJson(result, UserBean.class);
        } catch (Exception e) {
            EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_LOGIN_PW_ERROR));
            LogUtils.e(e.getMessage());
            return;
        }
        loginSilence(user, userName);
    }

    public void getLoginPW(final String userName, String pw) {
        // Posts the user name and password to the password-login URL; a reply goes to checkResult,
        // while a transport failure posts the error event with the failure message attached.
        EhHttpUtils.post(PropertiesUtils.GET_USER_PW_URL.value(), new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                checkResult(result, userName);
            }

            @Override
            public void onFailure(HttpException exception, String message) {
                EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_LOGIN_PW_ERROR, message));
            }
        }, userName, pw);
    }

    /**
     * @param
     * @Title: setElralioNet
     * @Description: 设置e航平台的监听
     * \
     * @return: void
     * @throws
     */
    private void setElralioNet() {
        // 设置平台监听
        UserListenerImpl userListener = new UserListenerImpl();
        // One listener object fills all six roles, so it receives login, user state, message,
        // file, friend and location callbacks alike.
        elralioNet.SetLoginListener(userListener); // 设置登陆监听
        elralioNet.SetUserStateListener(userListener); // 设置在线用户状况监听
        elralioNet.SetMessageListener(userListener); // 设置消息监听
        elralioNet.SetFileTranslateListener(userListener); // 设置传递文件监听
        elralioNet.SetFriendsListener(userListener); // 联系人监听
        elralioNet.SetLocationListener(userListener);
    }

    /**
     * Opens the database named by a string resource on each call instead of holding a handle in
     * this class.
     */
    public DbUtils getDbUtils() {
        return DbUtils.create(App.getInstance(), App.getInstance().getString(R.string.database_name));
    }

    public Map<String, Object> getCache() {
        return cache;
    }

    /**
     * Fills the pilot name into the key template from string resources; equal names give equal
     * keys.
     */
    public String getDraggableFlagViewKey(String pilotName) {
        return String.format(App.getInstance().getString(R.string.draggableflagview_index), pilotName);
    }

    /**
     * True only when both users are non-null and their ids compare equal; two nulls give false.
     */
    public boolean compareUser(UserClass.UserProperty user1, UserClass.UserProperty user2) {
        if (user1 != null && user2 != null) {
            return StringUtil.equals(user1.getUserID(), user2.getUserID());
        }
        return false;
    }

    /**
     * Returns true only when the text went to the client without throwing. Blank text or a null
     * user shows a toast and returns false with nothing stored.
     */
    public boolean sendMessage(String content, UserClass.UserProperty user) {
        boolean isSent = false;
        if (StringUtil.isBlank(content)) {
            ToastUtil.showLongToast(App.getInstance(),
                    App.getInstance().getString(R.string.content_can_not_be_null_text));
        } else if (user == null) {
            ToastUtil.showLongToast(App.getInstance(), App.getInstance().getString(R.string.send_content_failed_text));
        } else {
            //保存发送的消息到本地
            ChatDetailBean chatDetailBean = new ChatDetailBean();
            // The outgoing message is queued for storage before the send, so it is recorded even
            // when SendTextMsg then throws.
            chatDetailBean.setContent(content);
            chatDetailBean.setDate(new Date());
            chatDetailBean.setType(4);
            chatDetailBean.setDetailType(2);
            chatDetailBean.setUserId(user.getUserID());
            chatDetailBean.setMyId(CopterUtil.newInstance().getElralioNet().getMyID());
            try {
                // The item is tagged 1000 on the shared database queue, where getChatRecord uses
                // 1001. An interrupt while waiting is only printed and the send still goes ahead.
                BaseThread.DB_queue.put(new Type(1000, chatDetailBean));
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            try {
                getElralioNet().SendTextMsg(user.getUserID(), content);
                isSent = true;
            } catch (Exception e) {
                LogUtils.e(e.getMessage());
            }
        }
        return isSent;
    }


    /**
     * 初始化线程
     */
    public void initThread() {
        //数据库线程
        DataBaseThread dataBaseThread = new DataBaseThread();
        //用户头像线程
        AvatarThread avatarThread = new AvatarThread();
        //设置更改线程
        ParameterThread parameterThread = new ParameterThread();
        //FollowMe线程
        FollowMeThread followMeThread = new FollowMeThread();
        //上传用户行为轨迹线程
        UploadUserActionThread uploadUserActionThread = new UploadUserActionThread();
    }

    /**
     * 聊天关联发送的文件
     *
     * @param id
     * @return
     */
    public String getSendFileChatKey(String id) {
        // Fills the id into the send-file key template and logs the result; the image and
        // receive-file variants below follow the same pattern with their own templates.
        String chatKey = String.format(BaseActivity.SEND_FILE_USER_KEY, id);
        LogUtils.d(chatKey);
        return chatKey;
    }

    /**
     * 聊天关联图片
     *
     * @param id
     * @return
     */
    public String getSendImageChatKey(String id) {
        String chatKey = String.format(BaseActivity.SEND_IMAGE_USER_KEY, id);
        LogUtils.d(chatKey);
        return chatKey;
    }

    /**
     * 聊天关联接收的文件
     *
     * @param id
     * @return
     */
    public String getRevFileChatKey(String id) {
        String chatKey = String.format(BaseActivity.REV_FILE_USER_KEY, id);
        LogUtils.d(chatKey);
        return chatKey;
    }

    private Bitmap readBitMap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel instead of 4, halving memory for images without
        // transparency.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        // 获取资源图片
        InputStream is = context.getResources().openRawResource(resId);
        return BitmapFactory.decodeStream(is, null, opt);
    }

    /**
     * 将Uri图片转换为文件路径
     *
     * @param selectedImage
     * @return
     */
    public String getUriPath(Uri selectedImage) {
        // Asks the content resolver for the file-path column of the image; the query must return a
        // cursor with at least one row, since the first row is read without checks.
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        Cursor cursor = App.getInstance().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String picturePath = cursor.getString(columnIndex);
        cursor.close();
        return picturePath;
    }

    public String getRevFileDir() {
        // Ends with a slash so a file name can be appended directly.
        return Environment.getExternalStorageDirectory() + "/elralio/";
    }

    /**
     * 文件预览
     *
     * @return
     */
    public String getRevFilePreviewKey(String revFilePreviewKey) {
        // Always uses the sender of the first entry in the receive-file list, which must not be
        // empty; the key is the given prefix followed by that sender id, placed in the preview
        // template.
        String revFileUserId = getElralioNet().RevFileList.get(0).SendUserID;
        return String.format(BaseActivity.REV_FILE_PREVIEW_KEY, (revFilePreviewKey + revFileUserId));
    }

    /**
     * 得到自己的 BitMapUtils
     *
     * @return
     */
    public synchronized BitmapUtils initBitmapUtils() {
        // Synchronized so concurrent first calls still create a single BitmapUtils.
        if (bitmapUtils == null) {
            bitmapUtils = new BitmapUtils(App.getInstance());
        }
        return bitmapUtils;
    }

    /**
     * 电量信息的缓存数组
     */
    private int[] tPerTimes = new int[20];
    /**
     * bPerTimes counts filled slots of the 20-slot ring above, up to 20, and v_num is the next
     * slot to overwrite once all are full.
     */
    private int bPerTimes = 0, v_num = 0;
    /**
     * Last percentage shown; getBatteryPercent only ever lowers it, and resetBatteryBuff puts it
     * back to 100.
     */
    private int uiBatteryPer = 100;

    /**
     * Clears the sample window and the shown value, so readings taken before the call no longer
     * affect the average.
     */
    public void resetBatteryBuff() {
        tPerTimes = new int[20];
        bPerTimes = 0;
        v_num = 0;
        uiBatteryPer = 100;
    }

    /**
     * 根据电压值得到电量
     *
     * @param voltage_battery
     * @return
     */
    public int getBatteryPercent(float voltage_battery) {
        // Picks a discharge curve by voltage band (3S below 13.1 V, 4S below 18 V, 6S below 26.2
        // V, 12S below 52 V), adds the result to the window and returns the smoothed value.
        // Readings under 1 V return the last shown value without adding a sample.
        int batteryPer;
        int outbatteryPer;
        if (voltage_battery < 1.0f) {
            return uiBatteryPer;
        } else if (voltage_battery >= 9.0f && voltage_battery < 13.1) { //3s电池曲线
            batteryPer = getBattery3S(voltage_battery);
        } else if (voltage_battery >= 13.1 && voltage_battery < 18.0f) {  //4s电池曲线
            batteryPer = getBattery4S(voltage_battery);
        } else if (voltage_battery >= 18.0f && voltage_battery < 26.2) { //6s电池曲线
            batteryPer = getBattery6S(voltage_battery);
        } else if (voltage_battery >= 26.2 && voltage_battery < 52.0f) { //12s电池曲线
            batteryPer = getBattery12S(voltage_battery);
        } else {
            // Between 5 and 9 V a 7.0 to 8.2 V range is used; any other voltage reaching here,
            // such as 3 V or 60 V, leaves both bounds at zero and returns 0 without adding a
            // sample.
            float volmin = 0.0f, volmax = 0.0f;
            if (voltage_battery > 5.0f && voltage_battery < 9.0f) {
                volmin = 7.0f;
                volmax = 8.2f;
            }
            batteryPer = (int) Global.valueToPer(voltage_battery - volmin, volmax - volmin);
            if (batteryPer == -1 || volmax == 0.0f || volmin == 0.0f) {
                return 0;
            }
        }

        // The first 20 samples fill slots 0 to 19 in order; after that each sample overwrites the
        // oldest slot, with v_num wrapping from 20 back to 0.
        if (bPerTimes < 20) {
            tPerTimes[bPerTimes] = batteryPer;
            bPerTimes++;
        } else {
            tPerTimes[v_num] = batteryPer;
            v_num++;
            if (v_num == 20) {
                v_num = 0;
            }
        }
        // Averages only the filled slots; the divisor is at least 1 here because a sample was just
        // added.
        outbatteryPer = 0;
        for (int i = 0; i < bPerTimes; i++)
            outbatteryPer += tPerTimes[i];
        short bPer = (short) (outbatteryPer / bPerTimes);
        outbatteryPer = bPer;
        // The shown value can only drop, and only after more than 10 samples. Example: twelve
        // readings of 80 average to 80, which replaces 100; a later average of 85 is ignored.
        if (outbatteryPer < uiBatteryPer && bPerTimes > 10) {
            uiBatteryPer = outbatteryPer;
        }
        if (uiBatteryPer > 100)
            uiBatteryPer = 100;
        return uiBatteryPer;
    }

    /**
     * 3s电池曲线
     *
     * @param voltage_battery
     * @return
     */
    private int getBattery3S(float voltage_battery) {
        // Piecewise-linear curve rounded to the nearest percent by adding 0.5 before the cast.
        // Example: 11.53 V lies between 11.35 and 11.71, so 75 + (0.18 / 0.36) * 25 + 0.5 = 88;
        // 11.71 V or more is 100 and below 10.42 V is 0.
        int batteryPer = 0;
        if (voltage_battery >= 11.71) {  // 3s电池曲线
            batteryPer = 100;
        } else if (voltage_battery >= 11.35) {
            batteryPer = (int) (75 + ((voltage_battery - 11.35) / (11.71 - 11.35)) * 25 + 0.5);
        } else if (voltage_battery >= 10.93) {
            batteryPer = (int) (50 + ((voltage_battery - 10.93) / (11.35 - 10.93)) * 25 + 0.5);
        } else if (voltage_battery >= 10.6) {
            batteryPer = (int) (25 + ((voltage_battery - 10.6) / (10.93 - 10.6)) * 25 + 0.5);
        } else if (voltage_battery >= 10.42) {
            batteryPer = (int) (0 + ((voltage_battery - 10.42) / (10.6 - 10.42)) * 25 + 0.5);
        } else {
            batteryPer = 0;
        }
        return batteryPer;
    }

    /**
     * 4s电池曲线
     *
     * @param voltage_battery
     * @return
     */
    private int getBattery4S(float voltage_battery) {
        // Same interpolation with finer steps near both ends. Example: 15.0 V lies between 14.97
        // and 15.15, giving 50 + (0.03 / 0.18) * 10 + 0.5 = 52.17, returned as 52; from 16.8 V the
        // result is 100.
        int batteryPer = 0;
        if (voltage_battery >= 16.8) {
            batteryPer = 100;
        } else if (voltage_battery >= 16.53) {
            batteryPer = (int) (97 + ((voltage_battery - 16.53) / (16.8 - 16.53)) * 3 + 0.5);
        } else if (voltage_battery >= 16.02) {
            batteryPer = (int) (90 + ((voltage_battery - 16.02) / (16.53 - 16.02)) * 10 + 0.5);
        } else if (voltage_battery >= 15.64) {
            batteryPer = (int) (80 + ((voltage_battery - 15.64) / (16.02 - 15.64)) * 10 + 0.5);
        } else if (voltage_battery >= 15.37) {
            batteryPer = (int) (70 + ((voltage_battery - 15.37) / (15.64 - 15.37)) * 10 + 0.5);
        } else if (voltage_battery >= 15.15) {
            batteryPer = (int) (60 + ((voltage_battery - 15.15) / (15.37 - 15.15)) * 10 + 0.5);
        } else if (voltage_battery >= 14.97) {
            batteryPer = (int) (50 + ((voltage_battery - 14.97) / (15.15 - 14.97)) * 10 + 0.5);
        } else if (voltage_battery >= 14.84) {
            batteryPer = (int) (40 + ((voltage_battery - 14.84) / (14.97 - 14.84)) * 10 + 0.5);
        } else if (voltage_battery >= 14.75) {
            batteryPer = (int) (30 + ((voltage_battery - 14.75) / (14.84 - 14.75)) * 10 + 0.5);
        } else if (voltage_battery >= 14.62) {
            batteryPer = (int) (20 + ((voltage_battery - 14.62) / (14.75 - 14.62)) * 10 + 0.5);
        } else if (voltage_battery >= 14.44) {
            batteryPer = (int) (10 + ((voltage_battery - 14.44) / (14.62 - 14.44)) * 10 + 0.5);
        } else if (voltage_battery >= 14.15) {
            batteryPer = (int) (5 + ((voltage_battery - 14.15) / (14.44 - 14.15)) * 5 + 0.5);
        } else if (voltage_battery >= 13.1) {
            batteryPer = (int) (0 + ((voltage_battery - 13.1) / (14.15 - 13.1)) * 5 + 0.5);
        } else {
            batteryPer = 0;
        }
        return batteryPer;
    }

    /**
     * 6s电池曲线
     *
     * @param voltage_battery
     * @return
     */
    private int getBattery6S(float voltage_battery) {
        // Example: 22.6 V lies between 22.45 and 22.75, giving 50 + (0.15 / 0.3) * 10 + 0.5 =
        // 55.5, returned as 55. The bottom band starts at 21.0 V and lower readings give 0.
        int batteryPer = 0;
        if (voltage_battery >= 25.2) {  // 6s电池曲线
            batteryPer = 100;
        } else if (voltage_battery >= 24.37) {
            batteryPer = (int) (95 + ((voltage_battery - 24.37) / (25.2 - 24.37)) * 5 + 0.5);
        } else if (voltage_battery >= 24.11) {
            batteryPer = (int) (90 + ((voltage_battery - 24.11) / (24.37 - 24.11)) * 10 + 0.5);
        } else if (voltage_battery >= 23.56) {
            batteryPer = (int) (80 + ((voltage_battery - 23.56) / (24.11 - 23.56)) * 10 + 0.5);
        } else if (voltage_battery >= 23.09) {
            batteryPer = (int) (70 + ((voltage_battery - 23.09) / (23.56 - 23.09)) * 10 + 0.5);
        } else if (voltage_battery >= 22.75) {
            batteryPer = (int) (60 + ((voltage_battery - 22.75) / (23.09 - 22.75)) * 10 + 0.5);
        } else if (voltage_battery >= 22.45) {
            batteryPer = (int) (50 + ((voltage_battery - 22.45) / (22.75 - 22.45)) * 10 + 0.5);
        } else if (voltage_battery >= 22.22) {
            batteryPer = (int) (40 + ((voltage_battery - 22.22) / (22.45 - 22.22)) * 10 + 0.5);
        } else if (voltage_battery >= 22.04) {
            batteryPer = (int) (30 + ((voltage_battery - 22.04) / (22.22 - 22.04)) * 10 + 0.5);
        } else if (voltage_battery >= 21.89) {
            batteryPer = (int) (20 + ((voltage_battery - 21.89) / (22.04 - 21.89)) * 10 + 0.5);
        } else if (voltage_battery >= 21.67) {
            batteryPer = (int) (10 + ((voltage_battery - 21.67) / (21.89 - 21.67)) * 10 + 0.5);
        } else if (voltage_battery >= 21.53) {
            batteryPer = (int) (5 + ((voltage_battery - 21.53) / (21.67 - 21.53)) * 5 + 0.5);
        } else if (voltage_battery >= 21.00f) {
            batteryPer = (int) (0 + ((voltage_battery - 21.00f) / (21.53 - 21.00f)) * 5 + 0.5);
        } else {
            batteryPer = 0;
        }
        return batteryPer;
    }

    /**
     * 12s 电池曲线
     *
     * @param voltage_battery
     * @return
     */
    private int getBattery12S(float voltage_battery) {
        // Example: 45.0 V lies between 44.79 and 45.37, giving 50 + (0.21 / 0.58) * 10 + 0.5 =
        // 54.12, returned as 54; 50.4 V or more gives 100.
        int batteryPer = 0;
        if (voltage_battery >= 50.4) {  // 12s电池曲线
            batteryPer = 100;
        } else if (voltage_battery >= 48.6) {
            batteryPer = (int) (95 + ((voltage_battery - 48.6) / (50.4 - 48.6)) * 5 + 0.5);
        } else if (voltage_battery >= 48.05) {
            batteryPer = (int) (90 + ((voltage_battery - 48.05) / (48.6 - 48.05)) * 10 + 0.5);
        } else if (voltage_battery >= 47.06) {
            batteryPer = (int) (80 + ((voltage_battery - 47.06) / (48.05 - 47.06)) * 10 + 0.5);
        } else if (voltage_battery >= 46.06) {
            batteryPer = (int) (70 + ((voltage_battery - 46.06) / (47.06 - 46.06)) * 10 + 0.5);
        } else if (voltage_battery >= 45.37) {
            batteryPer = (int) (60 + ((voltage_battery - 45.37) / (46.06 - 45.37)) * 10 + 0.5);
        } else if (voltage_battery >= 44.79) {
            batteryPer = (int) (50 + ((voltage_battery - 44.79) / (45.37 - 44.79)) * 10 + 0.5);
        } else if (voltage_battery >= 44.32) {
            batteryPer = (int) (40 + ((voltage_battery - 44.32) / (44.79 - 44.32)) * 10 + 0.5);
        } else if (voltage_battery >= 44.03) {
            batteryPer = (int) (30 + ((voltage_battery - 44.03) / (44.32 - 44.03)) * 10 + 0.5);
        } else if (voltage_battery >= 43.71) {
            batteryPer = (int) (20 + ((voltage_battery - 43.71) / (44.03 - 43.71)) * 10 + 0.5);
        } else if (voltage_battery >= 43.24) {
            batteryPer = (int) (10 + ((voltage_battery - 43.24) / (43.71 - 43.24)) * 10 + 0.5);
        } else if (voltage_battery >= 42.91) {
            batteryPer = (int) (5 + ((voltage_battery - 42.91) / (43.24 - 42.91)) * 5 + 0.5);
        } else if (voltage_battery >= 42.00f) {
            batteryPer = (int) (0 + ((voltage_battery - 42.00f) / (42.91 - 42.00f)) * 5 + 0.5);
        } else {
            batteryPer = 0;
        }
        return batteryPer;
    }

    /**
     * 获取飞行器的高度
     *
     * @param height
     * @return
     */
    public int getCopterFlyingHeight(float height) {
        // Rounds half up for positive heights, so 2.5 gives 3 and 2.4 gives 2; the cast truncates
        // toward zero, so -2.4 becomes -1.
        return (int) (height + 0.5);
    }

    /**
     * m/s 转换为 km/h
     *
     * @param ControllerDistanceWithCopter
     * @return
     */
    public int getCopterSpeed(float ControllerDistanceWithCopter) {
        // Multiplies by 3.6 and truncates, so 5.5 m/s gives 19.8 and returns 19.
        return (int) (ControllerDistanceWithCopter * 3.6f);
    }

    /**
     * Treats the span between the points as flat: the latitude difference times a local radius
     * gives the north offset, and the longitude difference times that radius and cos(latitude of
     * a) gives the east offset. The local radius moves linearly from Rc at the equator to Rj at
     * the poles. Example: a at 0,0 and b at 0,0.001 degrees give about 111.3 m. The result is in
     * metres.
     */
    public double CalcDistance(LatLng a, LatLng b) {
        double out, angle, dLo, dLa;
        double A_Ec, A_Ed;
        double A_RadLo, A_RadLa, B_RadLa, B_RadLo;
        double dx, dy;

        A_Ec = Rj + ((Rc - Rj) * (90 - a.latitude) / 90);
        A_RadLo = Math.PI * a.longitude / 180;
        A_RadLa = Math.PI * a.latitude / 180;
        A_Ed = A_Ec * Math.cos(A_RadLa);
        B_RadLo = Math.PI * b.longitude / 180;
        B_RadLa = Math.PI * b.latitude / 180;
        dx = (B_RadLo - A_RadLo) * A_Ed;
        dy = (B_RadLa - A_RadLa) * A_Ec;

        out = Math.sqrt((dx * dx + dy * dy));
        angle = Math.atan(Math.abs(dx / dy)) * 180 / Math.PI;
        dLo = b.longitude - a.longitude;
        dLa = b.latitude - a.latitude;
        if (dLo > 0 && dLa <= 0) {
            angle = (90 - angle) + 90;
        } else if (dLo <= 0 && dLa < 0) {
            angle = angle + 180;
        } else if (dLo < 0 && dLa >= 0) {
            angle = (90 - angle) + 270;
        }
        return out;
    }

    /**
     * Bearing from a to b in radians, clockwise from north, built from the same east and north
     * offsets as CalcDistance. atan of |dx/dy| gives the angle inside its quarter and the branches
     * below place it. Example: b due east gives dy 0, atan of infinity is pi/2, and the first
     * branch returns pi - pi/2 = pi/2. Identical points give 0/0 and return NaN.
     */
    public static double CalcAngle(LatLng a, LatLng b) {
        double angle, dLo, dLa;
        double A_Ec, A_Ed;
        double A_RadLo, A_RadLa, B_RadLa, B_RadLo;
        double dx, dy;

        A_Ec = Rj + ((Rc - Rj) * (90 - a.latitude) / 90);
        A_RadLo = Math.PI * a.longitude / 180;
        A_RadLa = Math.PI * a.latitude / 180;
        A_Ed = A_Ec * Math.cos(A_RadLa);
        B_RadLo = Math.PI * b.longitude / 180;
        B_RadLa = Math.PI * b.latitude / 180;
        dx = (B_RadLo - A_RadLo) * A_Ed;
        dy = (B_RadLa - A_RadLa) * A_Ec;

        angle = Math.atan(Math.abs(dx / dy));
        dLo = b.longitude - a.longitude;
        dLa = b.latitude - a.latitude;
        // dLo and dLa pick the quarter: south-east maps to pi minus the angle, south-west adds pi,
        // north-west maps to 2*pi minus it, and north-east keeps it. Due south gives atan(0) = 0
        // plus pi, which is pi.
        if (dLo > 0 && dLa <= 0) {
            angle = Math.PI - angle;
        } else if (dLo <= 0 && dLa < 0) {
            angle = angle + Math.PI;
        } else if (dLo < 0 && dLa >= 0) {
            angle = 2 * Math.PI - angle;
        }
        return angle; //弧度
    }

    /**
     * get the span of longitude(in degrees) for meters near latitude(in degrees);
     * 根据纬度计算经度的跨度
     * @param latitude
     * @return
     */
    public static double CalcMetersToLngSpan(double latitude){
        // Degrees of longitude per metre at the given latitude: the latitude rate divided by
        // cos(latitude). At 60 degrees cos is 0.5, so the rate doubles to about 1.799e-5; near the
        // poles it grows without bound.
        return METERS_TO_LAT_SPAN / Math.cos(Math.toRadians(latitude));
    }

    /**
     * Despite the parameter name, the angle is read in degrees and converted here, with 0 pointing
     * north and 90 east. Example: from latitude 0 with angle 90 and distance 100 m, latitude stays
     * about the same and longitude grows by about 0.000899 degrees.
     */
    public static LatLng CalcLatLngInHorizontalPlane(LatLng a, float radians_angle, float distance) {
        radians_angle = (float) Math.toRadians(radians_angle);
        LatLng cB = new LatLng();
        cB.latitude = a.latitude + distance * Math.cos(radians_angle) * METERS_TO_LAT_SPAN;
        cB.longitude = a.longitude + distance * Math.sin(radians_angle) * CalcMetersToLngSpan(a.latitude);
        return cB;
    }

    /**
     * Reads the setting as JSON from preferences; a blank value or text Gson rejects as malformed
     * gives the defaults.
     */
    public CopterSetting getCopterSetting() {
        String csJson = PreferenceUtil.getString("CopterSetting");
        CopterSetting dbCopterSetting;
        if (!StringUtil.isBlank(csJson)) {
            try {
                dbCopterSetting = GsonUtil.getGson().fromJson(csJson, CopterSetting.class);
            } catch (JsonSyntaxException e) {
                dbCopterSetting = CopterSetting.getDefault();
            }
        } else {
            dbCopterSetting = CopterSetting.getDefault();
        }

        return dbCopterSetting;
    }

    /**
     * 获取起飞高度
     *
     * @return
     */
    public int getTakeOffAlt() {
        // A zero or negative stored value falls back to 10.
        int takeoff = PreferenceUtil.getInt("TAKE_OFF_ARL");
        if (takeoff <= 0)
            takeoff = 10;
        return takeoff;
    }

    /**
     * 得到指定id的聊天纪录
     *
     * @param id
     */
    public void getChatRecord(String id) {
        // Queues a lookup item tagged 1001, holding this user's id and the peer id, on the shared
        // database queue; any exception, including an interrupt while waiting, is only printed.
        try {
            ChatDetailBean chatDetailBean = new ChatDetailBean();
            chatDetailBean.setMyId(CopterUtil.newInstance().getElralioNet().getMyID());
            chatDetailBean.setUserId(id);
            BaseThread.DB_queue.put(new Type(1001, chatDetailBean));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isScreenOriatationPortrait() {
        // Reads the orientation from the application's resources rather than from an activity.
        return App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * 打开e航官网主页
     *
     * @param activity
     */
    public void openHomePage(Activity activity) {
        // A null activity is ignored; the address comes from a string resource.
        if (activity != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(App.getInstance().getString(R.string.elralio_website_url_text));
            intent.setData(content_url);
            activity.startActivity(intent);
        }
    }

    /**
     * Reads the integer part as hex digits: first digit, a dot, second digit, a dot, then the
     * remaining digits as one hex number printed in decimal. Example: 4866 is 0x1302, giving
     * "1.3.2". Values with fewer than three hex digits make the substring or parse step throw.
     */
    public String getFirmwareVersion(float version) {
        int intVersion = (int) version;
        String firmwareVersion = Integer.toHexString(intVersion);
        firmwareVersion = firmwareVersion.substring(0, 1) + "." + firmwareVersion.substring(1, 2) + "." + Integer.parseInt(firmwareVersion.substring(2), 16);
        return firmwareVersion;
    }

    /**
     * activity must be non-null; Android throws ActivityNotFoundException when no app can open the
     * URL.
     */
    public void openBrowser(Activity activity, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }

    /**
     * Tests the debuggable flag of the running app; any exception yields false.
     */
    public boolean isApkDebugable() {
        try {
            ApplicationInfo info = App.getInstance().getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * 获取好友的头像
     */
    public void getFriendsIcon() {
        // Clears the shared HTTP cache so the avatar request is sent again rather than answered
        // from a cached reply. The friends' avatar request and getMyIcon are started together and
        // neither waits for the other.
        HttpUtils.sHttpCache.clear();
        final UserBean user = UserBean.getUser();
        if (user != null) {
            final String id = user.getSimpleId();
            if (!StringUtil.isBlank(id)) {
                EhHttpUtils.post(PropertiesUtils.GET_USER_ICO_URL.value(), new HttpCallback() {
                    @Override
                    public void onSuccess(String result) {
                        LogUtils.d("result=" + result);
                        // A blank reply or malformed JSON leaves the previous avatar list in
                        // place.
                        if (!StringUtil.isBlank(result)) {
                            try {
                                ChatActivity2.userIcos                                        = GsonUtil.getGson().fromJson(result, new TypeToken<List<UserIcoBean>>(){}.getType());
                            } catch (JsonSyntaxException e) {
                                LogUtils.d(e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException exception, String message) {
                        LogUtils.e(message);
                    }
                }, id);
                getMyIcon(id);
            }
        }
    }

    /**
     * Fetches the profile for the id; the reply "-2" shows a no-such-user toast, an unparsable
     * reply is dropped, and a failed request is ignored.
     */
    public void getMyIcon(String id) {
        if (!StringUtil.isBlank(id)) {
            EhHttpUtils.post(PropertiesUtils.GET_PROFILE.value(), new HttpCallback() {
                @Override
                public void onSuccess(final String result) {
                    if (result.equals("-2")) {
                        ToastUtil.showLongToast(App.getInstance(), App.getInstance().getResources().getString(R.string.haveNotThisUser));
                        return;
                    } else {
                        ProfileBean user_bean=null;
                        try {
                            user_bean=new Gson().fromJson(result, ProfileBean.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if(user_bean==null)return;
                        try {
                            // A relative avatar path gets the portrait base URL in front, while
                            // full http or https URLs are kept; a null avatar throws inside this
                            // try, so the profile is then not saved.
                            ChatActivity2.myIcon                                 = user_bean.ico;
                            if(!ChatActivity2.myIcon.startsWith("http://") && !ChatActivity2.myIcon.startsWith("https://")){
                                ChatActivity2.myIcon                                 = PropertiesUtils.PORTRAIT_BASE_URL.value()+ChatActivity2.myIcon;
                            }
                            ProfileBean.saveProfile(user_bean);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(HttpException exception, String message) {
                }
            }, id);
        }
    }

    /**
     * Looks up the cached entry equal to the given bean and returns that stored entry, or the
     * argument when none matches. The image loads only for a found entry with a non-blank avatar,
     * showing the default icon for an empty or failed load.
     */
    public UserIcoBean getFriendIcon(UserIcoBean userIcoBean, ImageView user_icon) {
        if (ChatActivity2.userIcos != null && ChatActivity2.userIcos.contains(userIcoBean)) {
            int index                = ChatActivity2.userIcos.indexOf(userIcoBean);
            userIcoBean              = ChatActivity2.userIcos.get(index);
            if (userIcoBean != null && !StringUtil.isBlank(userIcoBean.getIco())) {
                String uri              = PropertiesUtils.USER_ICO_URL.value() + userIcoBean.getIco();
                ImageLoader.getInstance().displayImage(uri, user_icon, getImageConfig(R.mipmap.default_icon, R.mipmap.default_icon));
            }
        }
        return userIcoBean;
    }

    /**
     * 将好友移到好友列表的顶部
     *
     * @param user
     */
    public void topUser(UserClass.UserProperty user) {
        // Moves the stored entry equal to user to index 0 of the client's friend list in place and
        // posts the friend-list event; when no entry matches, nothing changes and no event is
        // sent.
        List<UserClass.UserProperty> properties = getElralioNet().FriendList;
        if (properties != null && properties.size() > 0 && user != null) {
            int index = properties.indexOf(user);
            if (index != -1) {
                user = properties.get(index);
                properties.remove(user);
                properties.add(0, user);
                EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_FRIEND_LIST));
            }
        }
    }

    /**
     * @param ico
     * @param user_icon
     */
    public void getFriendIcon(String ico, ImageView user_icon) {

        // No blank check here: the name is appended to the avatar base URL as given.
        String uri = PropertiesUtils.USER_ICO_URL.value() + ico;
        ImageLoader.getInstance().displayImage(uri, user_icon, getImageConfig(R.mipmap.default_icon, R.mipmap.default_icon));
    }

    /**
     * empty and erro are drawable ids shown for a missing URI and for a failed load; images are
     * cached in memory and on disk and decoded as RGB_565.
     */
    private DisplayImageOptions getImageConfig(int empty, int erro) {
        // 设置图片缓存方式
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(empty)
                .showImageOnFail(erro)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true).build();
        return displayOptions;
    }

    public void saveGimbalPitchSpeed(boolean isHardMode) {
        PreferenceUtil.putBoolean(GIMBAL_PITCH_SPEED_KEY, isHardMode);
    }

    /**
     * 获取云台的速度模式
     *
     * @return
     */
    public boolean getGimbalPitchSpeed() {
        // Defaults to true until saveGimbalPitchSpeed has stored a value.
        return PreferenceUtil.getBoolean(GIMBAL_PITCH_SPEED_KEY, true);
    }


    /**
     * Compares the two strings as text by sorting them and returns true when firmwareGreaterThan
     * sorts first or both are equal. Example: a gimbal at "1.3.213" against "1.3.211" sorts to
     * ["1.3.211", "1.3.213"], so the result is true.
     */
    public boolean GimbalFirmwareGreaterThan(String gimbalFirmware, String firmwareGreaterThan) {
        boolean isGreaterThan = false;
        String[] firmwares = {gimbalFirmware, firmwareGreaterThan};
        Arrays.sort(firmwares);
        if (StringUtil.equals(firmwareGreaterThan, firmwares[0])) {
            isGreaterThan = true;
        }
        return isGreaterThan;
    }

    /**
     * 相机版本是否大于
     *
     * @param camballFirmwareGreaterThan
     * @return
     */
    public boolean BallCamFirmwareGreaterThan(Float camballFirmwareGreaterThan) {
        // True when the camera reports a version at least equal to the threshold; when the camera
        // parameter is absent or carries no value the result is false. Example: threshold 1.99
        // with a reported 2.0 gives true. The threshold must not be null because it is unboxed.
        boolean isGreaterThan = false;
        BallCamParamTransfer ballcamParam = GhostBaseActivity.copterClient.getBallcamParam(BallCamParam.BallcamVersion);
        Float camballFirmware = null;
        if (ballcamParam != null) {
            camballFirmware = (Float) ballcamParam.getValue();
        }

        if (camballFirmware != null && camballFirmwareGreaterThan.floatValue() <= camballFirmware) {
            isGreaterThan = true;
        }
        return isGreaterThan;
    }

    /**
     * 云台的固件编号
     *
     * @param firmware
     * @return
     */
    public boolean isGimbalVersionValid(String firmware) {
        // A version counts only when present and not the text "0".
        return firmware != null && !StringUtil.equals(firmware, "0");
    }

    /**
     * Prefixes both stored versions, with the debug prefix when the switch property reads true in
     * any letter case and the release one otherwise. Each call prepends again, so two release
     * calls would turn "213" into "1.3.1.3.213"; it has to run once.
     */
    public void initGimbalVersion() {
        String debugPro = PropertiesUtils.SWITCH_GIMBAL_VERSION_DEBUG.value();
        boolean debug = Boolean.valueOf(debugPro);
        if (debug) {
            GIMBAL_FIRMWARE_211 = GIMBAL_FIRMWARE_DEBUG + GIMBAL_FIRMWARE_211;
            GIMBAL_FIRMWARE_213 = GIMBAL_FIRMWARE_DEBUG + GIMBAL_FIRMWARE_213;
        } else {
            GIMBAL_FIRMWARE_211 = GIMBAL_FIRMWARE_RELEASE + GIMBAL_FIRMWARE_211;
            GIMBAL_FIRMWARE_213 = GIMBAL_FIRMWARE_RELEASE + GIMBAL_FIRMWARE_213;
        }
    }

    /**
     * Zone data shared by both fly-zone checks; while null, isNotFlyZone reports none and
     * isNotFlyZoneAll does nothing.
     */
    public static NotFlyZone notFlyZone = null;

    /**
     * Returns without any callback when the callback or both positions are null. The copter
     * position is checked when isCanTakeOff is true and the phone position otherwise; a missing
     * checked position reports out.
     */
    public void isNotFlyZone(LatLng copterLatLng, LatLng phoneLatLng, boolean isCanTakeOff, onFlyZoneCallBack flyZoneCallBack) {
        if (flyZoneCallBack == null || (copterLatLng == null && phoneLatLng == null)) {
            return;
        }
        if (notFlyZone == null) {
            flyZoneCallBack.success(onFlyZoneCallBack.FlyZoneData.none);
        } else {
            List<NotFlyZone.AirportsBean> flyAirportsBeanList = notFlyZone.getFly();
            List<NotFlyZone.AirportsBean> noFlyAirportsBeanList = notFlyZone.getNofly();
            // Zone data with no entries in either list reports none.
            if ((flyAirportsBeanList == null && noFlyAirportsBeanList == null) || (flyAirportsBeanList.size() == 0 && noFlyAirportsBeanList.size() == 0)) {
                flyZoneCallBack.success(onFlyZoneCallBack.FlyZoneData.none);
            } else if (isCanTakeOff) {
                if (copterLatLng != null) {

                    // A match in the fly list reports out even if the point also lies in a no-fly
                    // zone; only without such a match is the no-fly list searched, passing on its
                    // zone result, or out when nothing matches.
                    if (calcFlyZoneData(copterLatLng, flyAirportsBeanList) != null) {
                        flyZoneCallBack.success(onFlyZoneCallBack.FlyZoneData.out);
                    } else {
                        onFlyZoneCallBack.FlyZoneData flyZoneData = calcFlyZoneData(copterLatLng, noFlyAirportsBeanList);
                        if (flyZoneData != null) {
                            flyZoneCallBack.success(flyZoneData);
                        } else {
                            flyZoneCallBack.success(onFlyZoneCallBack.FlyZoneData.out);
                        }
                    }
                } else {
                    flyZoneCallBack.success(onFlyZoneCallBack.FlyZoneData.out);
                }

            } else {
                if (phoneLatLng != null) {
                    // Same order as the copter branch, applied to the phone position.
                    onFlyZoneCallBack.FlyZoneData flyZoneData = calcFlyZoneData(phoneLatLng, flyAirportsBeanList);
                    if (flyZoneData != null) {
                        flyZoneCallBack.success(onFlyZoneCallBack.FlyZoneData.out);
                    } else {
                        flyZoneData = calcFlyZoneData(phoneLatLng, noFlyAirportsBeanList);
                        if (flyZoneData != null) {
                            flyZoneCallBack.success(flyZoneData);
                        } else {
                            flyZoneCallBack.success(onFlyZoneCallBack.FlyZoneData.out);
                        }
                    }
                } else {
                    flyZoneCallBack.success(onFlyZoneCallBack.FlyZoneData.out);
                }
            }
        }
    }

    /**
     * Unlike isNotFlyZone, it sends the list of nearby no-fly zones rather than a verdict, and
     * stays silent when no zone data is loaded or no usable position exists. The copter position
     * is used only when isCanTakeOff is true.
     */
    public void isNotFlyZoneAll(LatLng copterLatLng, LatLng phoneLatLng, boolean isCanTakeOff, onCalcFlyZoneDataCallBack flyZoneCallBack) {
        if (flyZoneCallBack == null || (copterLatLng == null && phoneLatLng == null)) {
            return;
        }
        if (notFlyZone == null) {
            return;
        }
        if (copterLatLng != null && isCanTakeOff) {
            flyZoneCallBack.success(calcFlyZoneData(copterLatLng, notFlyZone));
        } else if (phoneLatLng != null) {
            flyZoneCallBack.success(calcFlyZoneData(phoneLatLng, notFlyZone));
        }
    }

    /**
     * Returns the first valid zone in list order that holds the point, tagged with that zone, or
     * null when none does; later zones are not checked after a hit. Category 1 zones are polygons,
     * all others circles with a radius in metres.
     */
    private onFlyZoneCallBack.FlyZoneData calcFlyZoneData(LatLng latLng, List<NotFlyZone.AirportsBean> airportsBeanList) {
        onFlyZoneCallBack.FlyZoneData flyZoneData = null;
        for (NotFlyZone.AirportsBean airportsBean : airportsBeanList) {
            if (!isNotFlyZoneValid(airportsBean)) {
                continue;
            }
            if (airportsBean.getCategory() == 1) {
                List<LatLng> polygon = airportsBean.getPolygon();
                if (polygon != null && polygon.size() > 0) {
                    // Prefilter: the point-in-polygon test runs only when the first vertex is
                    // within 1 degree of the point in both latitude and longitude.
                    if (Math.abs(polygon.get(0).latitude - latLng.latitude) < 1) {
                        if (Math.abs(polygon.get(0).longitude - latLng.longitude) < 1) {
                            LatLng[] polygonArray = new LatLng[polygon.size()];
                            polygon.toArray(polygonArray);
                            boolean isIn = IsInPolygon(polygonArray, latLng);
                            if (isIn) {
                                flyZoneData = onFlyZoneCallBack.FlyZoneData.polygon_in;
                                // allow equal to 1 turns the result into the allowed form; any
                                // other value keeps the plain one.
                                switch (airportsBean.getAllow()) {
                                    case 1:
                                        flyZoneData = onFlyZoneCallBack.FlyZoneData.polygon_in_but_allow;
                                        break;
                                }
                                flyZoneData.setAirportsBean(airportsBean);
                                break;
                            }
                        }
                    }
                }
            } else {
                if (latLng.longitude - airportsBean.getLatLng().longitude < 1) {
                    if (latLng.latitude - airportsBean.getLatLng().latitude < 1) {
                        // Circle test: inside when the radius exceeds the distance from the
                        // centre, so a 5000 m zone whose centre is 4200 m away matches, while one
                        // exactly 5000 m away does not.
                        double distance = CalcDistance(latLng, airportsBean.getLatLng());
                        if (airportsBean.getRadius() > distance) {
                            LogUtils.d("在禁飞区内----");
                            flyZoneData = onFlyZoneCallBack.FlyZoneData.in;
                            switch (airportsBean.getAllow()) {
                                case 1:
                                    flyZoneData = onFlyZoneCallBack.FlyZoneData.in_but_allow;
                                    break;
                            }
                            flyZoneData.setAirportsBean(airportsBean);
                            break;
                        }
                    }
                }
            }
        }
        return flyZoneData;
    }

    /**
     * Even-odd ray test on raw degrees, with longitude as x and latitude as y: each edge that
     * spans the point's longitude and passes above it flips the result. Example: for the square
     * with corners at latitudes and longitudes 0 and 1, the point 0.5, 0.5 crosses only the top
     * edge once, so it is inside.
     */
    private boolean IsInPolygon(LatLng[] polygon, LatLng p) {
        boolean inside = false;
        int ii = 0;
        int jj = 0;
        int polySides = polygon.length;
        for (int i = 0, j = polySides - 1; i < polySides; j = i++) {
            ii = i;
            jj = j;
            // The two longitude comparisons differ only when the edge spans the point's longitude,
            // which also means its end longitudes differ, so the division is never by zero.
            if ((polygon[ii].longitude > p.longitude) != (polygon[jj].longitude > p.longitude) &&
                    (p.latitude < (polygon[jj].latitude - polygon[ii].latitude) * (p.longitude - polygon[ii].longitude) / (polygon[jj].longitude - polygon[ii].longitude) + polygon[ii].latitude)) {
                if (!inside) {
                    inside = true;
                } else {
                    inside = false;
                }
            }
        }

        return inside;
    }

    /**
     * Collects valid no-fly zones near the point: every polygon zone whatever its distance, and
     * circle zones whose centre lies within TEN_KILOMETRE metres. Returns null when the zone data
     * has no entries, else a list that may be empty; the fly list is not searched.
     */
    private List<NotFlyZone.AirportsBean> calcFlyZoneData(LatLng latLng, NotFlyZone notFlyZone) {
        List<NotFlyZone.AirportsBean> resultBeanList = null;
        List<NotFlyZone.AirportsBean> flyAirportsBeanList = notFlyZone.getFly();
        List<NotFlyZone.AirportsBean> noFlyAirportsBeanList = notFlyZone.getNofly();
        if (!((flyAirportsBeanList == null && noFlyAirportsBeanList == null) || (flyAirportsBeanList.size() == 0 && noFlyAirportsBeanList.size() == 0))) {
            resultBeanList = new ArrayList<>();
            for (NotFlyZone.AirportsBean airportsBean : noFlyAirportsBeanList) {
                if (!isNotFlyZoneValid(airportsBean)) {
                    continue;
                }
                if (airportsBean.getCategory() == 1) {
                    resultBeanList.add(airportsBean);
                } else {
                    double distance = CalcDistance(latLng, airportsBean.getLatLng());
                    if (distance <= TEN_KILOMETRE) {
                        resultBeanList.add(airportsBean);
                        LogUtils.d("distance=" + distance + " radius=" + airportsBean.getRadius() + "latlng=" + airportsBean.getLatLng());
                    }
                }

            }
        }
        return resultBeanList;
    }

    /**
     * A zone stops counting once the current date from DateUtil is later than its end date read as
     * yyyy-MM-dd; a blank or unparsable end date keeps it valid.
     */
    private boolean isNotFlyZoneValid(NotFlyZone.AirportsBean airportsBean) {
        boolean isValid = true;
        String endTime = airportsBean.getEndTime();
        if (!StringUtil.isBlank(endTime)) {
            //获取时间
            Date endDate;
            try {
                endDate = DateUtil.parseDate(endTime, "yyyy-MM-dd");
                Date today = DateUtil.getCurDate();
                if (today.getTime() > endDate.getTime()) {
                    isValid = false;
                }
            } catch (ParseException e) {
                LogUtils.d(e.getMessage());
            }
        }
        return isValid;
    }

    /**
     * 时间的拼装
     *
     * @param time
     * @param hasHour
     * @return
     */
    public static String timeParse(long time, boolean hasHour) {
        String timeString = "";
        //时间
        long hour = time / 3600;
        // Formats a count of seconds. With hasHour, 3725 gives 1 hour and 125 seconds left, so
        // "01:02:05"; without it the minutes absorb the hours, so 3725 gives "62:05". Each part
        // below 10 gets a leading zero.
        if (hasHour) {
            time = time - 3600 * hour;
        }
        long minute = time / 60;
        long second = time % 60;
        if (hasHour) {
            if (hour < 10) {
                timeString += "0";
            }
            timeString += hour + ":";
        }
        if (minute < 10) {
            timeString += "0";
        }
        timeString += minute + ":";
        if (second < 10) {
            timeString += "0";
        }
        timeString += second;
        return timeString;
    }

    /**
     * Same as timeParse without hours: minutes are never capped, so 59 gives "00:59" and 3725
     * gives "62:05".
     */
    public static String timeParseAccountToMinutes(long time) {
        String timeString = "";
        //时间
        long minute = time / 60;
        long second = time % 60;

        if (minute < 10) {
            timeString += "0";
        }
        timeString += minute + ":";
        if (second < 10) {
            timeString += "0";
        }
        timeString += second;
        return timeString;
    }
}
