/*
 * Shows one flight record: the pilot's profile, the date, place, height, distance and duration
 * from the launching intent, and the flight path drawn on a map page that is loaded from assets
 * into a WebView. Track data comes from a cached .track file named from details; for records not
 * on the server it is filled from the local flight database, and otherwise it is downloaded. A
 * background thread parses the file into flightTrackBeanList, and a timer task filters the points
 * and sends them to the page as JSON. The handler ties the steps together in order: message 2
 * after the page loads sets up the map and fetches the track, message 1 after parsing starts the
 * draw, and message 3 captures the screenshot for sharing. The draw waits for canSendMessage, so
 * no polyline reaches the page before initMap, and the activity also receives ShareSDK results.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.record;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.MineFragment;
import com.app.ehang.copter.activitys.NewHome.home.functions.share.ShareDialog;
import com.app.ehang.copter.activitys.NewHome.home.functions.share.ShareUtils;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.bean.ProfileBean;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.bean.UserFlightDataDBGroup;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.AuthCodeUtil;
import com.app.ehang.copter.utils.CameraUtil;
import com.app.ehang.copter.utils.CommonUtils;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.DensityUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.MapUtil;
import com.app.ehang.copter.utils.NetUtils;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.UserFlightDataUtil;
import com.app.ehang.copter.utils.file.ConfigFile;
import com.app.ehang.copter.utils.file.FileUtils;
import com.app.ehang.copter.utils.file.SoFile;
import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements PlatformActionListener so ShareSDK reports share outcomes to onComplete, onError and
 * onCancel, each of which closes the share dialog and the progress dialog.
 */
public class FlightRecordDetailsActivity extends BaseActivity implements PlatformActionListener {
    private CircleImageView ivPortrait;
    private TextView tvName;
    private TextView tvDate;
    private TextView tvPosition;
    private String date = "";
    private String city = "";
    private TextView tvDistance;
    private TextView tvHeight;
    private TextView tvDur;
    /**
     * Raw extras from the intent. Height and distance are metre values, shown as they are or
     * converted to feet. Dur is parsed as an integer, and details is either a download URL or, for
     * local records, a numeric record id.
     */
    private String height = "";
    private String distance = "";
    private String dur = "";
    private String details = "";
    private boolean isNoUploadRecord = false;//是否不在服务器上的记录
    private WebView web;
    /**
     * Filled by analysTrack from fields 6 and 7 of the track file header, and reset to 0 when
     * those fields are missing or are not numbers.
     */
    private double lockedLatitude = 0;
    private double lockedLongitude = 0;
    /**
     * Local path of the cached track file: the track directory, plus the MD5 of details, plus
     * .track. The same record therefore always maps to the same file, and a later visit can read
     * it without downloading.
     */
    String targetUrl = "";

    /**
     * Created without a looper argument in onCreate, so it runs on the main thread. Messages 1, 2
     * and 3 trigger drawing, map setup with track loading, and screenshot sharing.
     */
    public Handler handler;
    public String TAG = "FlightRecordDetailsActivity";
    /**
     * A single bridge instance, registered with the page under the name Elralio and also used from
     * Java to call the page's functions.
     */
    final JavaScriptInterface myJavaScriptInterface = new JavaScriptInterface(this);
    /**
     * onPageFinished compares against this exact string, so it must match the URL passed to
     * loadUrl.
     */
    private String sStartUrl = "file:///android_asset/FlightHtml/flightRecord/flyRecord.html";

    private ShareDialog shareDialog;
    /**
     * isInitSetting makes the map setup in message 2 run once. canSendMessage becomes true once
     * initMap has been issued and releases the waiting draw task. isInitial makes onPageFinished
     * react once. isGettingScreenShot blocks a second share tap until message 3 has run.
     */
    private boolean isInitSetting = false;
    private boolean canSendMessage = false;
    private boolean isInitial = false;
    private boolean isGettingScreenShot = false;
    private TextView tvBackToCenter;
    private RelativeLayout rlShareDetail;
    private TextView tvBeginPosition;
    private TextView tvTerminalPosition;
    /**
     * Parsed track points, appended on the analysis thread and read by drawTrack and its timer
     * task after message 1 arrives.
     */
    public List<FlightTrackBean> flightTrackBeanList = new ArrayList<>();
    private ImageView ivWaterMarker;
    private ActionBarBean actionBarBean;
    public ImageButton loading;
    /**
     * True from the first page load until track parsing starts or a download fails; the share
     * button ignores taps while it is set.
     */
    private boolean isLoadingState = false;
    private Timer drawTrackTimer;
    /**
     * Volatile because the timer thread sets it and onResume reads it on the main thread.
     */
    private volatile boolean isTrackDrawn = false;
    private Thread analysTrackDataThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_flight_record_details);
        } catch (Throwable e) {
            e.printStackTrace();
            // If inflating the layout throws, the library file named by ConfigFile.XWALK_CORE_NAME
            // is loaded through SoFile and the layout is inflated once more. A failed load is only
            // printed, and a second inflation failure is not caught.
            ConfigFile file = null;
            file = new SoFile(ConfigFile.XWALK_CORE_NAME);
            try {
                file.load();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            setContentView(R.layout.activity_flight_record_details);
        }
        //初始化ShareSDK
        ShareSDK.initSDK(this);
        //初始化Facebook
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(ResourceManager.getContext());
        }
        rlShareDetail = (RelativeLayout) findViewById(R.id.rlShareDetail);
        ivWaterMarker = (ImageView) findViewById(R.id.ivWaterMarker);
        tvBeginPosition = (TextView) findViewById(R.id.tvBeginPosition);
        tvTerminalPosition = (TextView) findViewById(R.id.tvTerminalPosition);
        //初始化ActionBar
        actionBarBean = ActionBarBean.build().setTitle(getString(R.string.fly_record))
                .setLeftButton(R.drawable.back_icon)
                .setLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }).setRightButton(R.drawable.share_icon)
                .setRightButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sharing needs a network that is not the camera's Wi-Fi; otherwise a
                        // toast is shown and the spinner is stopped.
                        if (NetUtils.isConnectNet() && !CameraUtil.isCameraWifi().isCameraWifi) {
                            // The back-to-center label is hidden and the watermark shown before
                            // capture, so the screenshot of rlShareDetail carries the watermark.
                            // The 300 ms delay before message 3 lets the views redraw first, and
                            // message 3 restores both.
                            if (!isLoadingState && !isGettingScreenShot) {
                                isGettingScreenShot = true;
                                tvBackToCenter.setVisibility(View.GONE);
                                ivWaterMarker.setVisibility(View.VISIBLE);
                                showProgressDialog(ResourceManager.getString(R.string.picture_loading), true);
                                handler.sendEmptyMessageDelayed(3, 300);
                            }
                        } else {
                            ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.network_unconnect));
                            stopLoading();
                        }

                    }
                });
        initActionBar(actionBarBean);
        // The spinner button in the action bar; showLoading and stopLoading do nothing while it is
        // null.
        loading = getActionBarLoading();
        SetLoadingVisibility(true);
        //初始化视图
        tvHeight = (TextView) findViewById(R.id.tvHeight);
        tvDistance = (TextView) findViewById(R.id.tvDistance);
        tvDur = (TextView) findViewById(R.id.tvDur);
        tvName = (TextView) findViewById(R.id.tvName);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvPosition = (TextView) findViewById(R.id.tvPosition);
        ivPortrait = (CircleImageView) findViewById(R.id.ivPortrait);
        web = (WebView) findViewById(R.id.webView);
        tvBackToCenter = (TextView) findViewById(R.id.tvBackToCenter);
        // An alpha of 0 makes the WebView background fully transparent, whatever the colour
        // channels are.
        web.setBackgroundColor(Color.argb(0, 80, 80, 80));


        if (MineFragment.profile != null && MineFragment.profile.nick != null) {
            tvName.setText(MineFragment.profile.nick);
        }
        if (MineFragment.profile != null && MineFragment.profile.ico != null) {
            // A blank ico falls back to the bundled portrait chosen by sex, with 0 giving the male
            // one. A full http or https URL is loaded as it is, and any other value is taken as a
            // path under PORTRAIT_BASE_URL; both remote loads show the default portrait on error.
            if (StringUtil.isBlank(MineFragment.profile.ico)) {
                if (MineFragment.profile.sex == 0) {
                    ivPortrait.setImageResource(R.mipmap.icon_head_portrait_male);
                } else {
                    ivPortrait.setImageResource(R.mipmap.icon_head_portrait_woman);
                }
            } else if (MineFragment.profile.ico.startsWith("http://") || MineFragment.profile.ico.startsWith("https://")) {
                int portrait;
                if (ProfileBean.getProfile().sex == 0) {
                    portrait = R.mipmap.icon_head_portrait_male;
                } else {
                    portrait = R.mipmap.icon_head_portrait_woman;
                }
                Glide.with(this)
                        .load(MineFragment.profile.ico)
                        .centerCrop()
                        .crossFade()
                        .error(portrait)
                        .into(ivPortrait);
            } else {
                String iconString = PropertiesUtils.PORTRAIT_BASE_URL.value() + MineFragment.profile.ico;
                int portrait;
                if (ProfileBean.getProfile().sex == 0) {
                    portrait = R.mipmap.icon_head_portrait_male;
                } else {
                    portrait = R.mipmap.icon_head_portrait_woman;
                }
                Glide.with(this)
                        .load(iconString)
                        .centerCrop()
                        .crossFade()
                        .error(portrait)
                        .into(ivPortrait);
            }
        }

        // Extras are read without null checks, so the caller must supply every key used below: dur
        // must be an integer string and date must contain a space.
        Bundle bundle = getIntent().getExtras();
        height = bundle.getString("height");
        distance = bundle.getString("distance");
        isNoUploadRecord = bundle.getBoolean("isNoUploadRecord");
        CopterSetting copterSetting = CopterUtil.newInstance().getCopterSetting();
        if (copterSetting != null) {
            // Meter and Kilometer units both show the raw metre value with an m suffix; any other
            // unit converts it through meterToFt. Without a copter setting, metres are shown.
            if (copterSetting.getUnit() == CopterSetting.Unit.Meter || copterSetting.getUnit() == CopterSetting.Unit.Kilometer) {
                tvHeight.setText(height + "m");
                tvDistance.setText(distance + "m");

            } else {
                tvHeight.setText(StringUtil.meterToFt(height) + "ft");
                tvDistance.setText(StringUtil.meterToFt(distance) + "ft");
            }

        } else {
            tvHeight.setText(height + "m");
            tvDistance.setText(distance + "m");
        }
        date = bundle.getString("date");
        city = bundle.getString("city");
        dur = bundle.getString("dur");
        details = bundle.getString("details");
        // Keeps everything before the last space, so a value of the form day, space, time keeps
        // only the day part. A value without a space makes lastIndexOf return -1, and substring
        // then throws.
        date = date.substring(0, date.lastIndexOf(" "));
        tvDate.setText(date);
        // The track directory must exist before the cache file at targetUrl is written or
        // downloaded in message 2.
        createTrackDir();
        // Records not on the server have no city, so the location icon is removed and a
        // not-uploaded label is shown instead.
        if (isNoUploadRecord) {
            tvPosition.setCompoundDrawables(null, null, null, null);
            tvPosition.setCompoundDrawablePadding(0);
            tvPosition.setText(ResourceManager.getString(R.string.noupload));
        } else {
            // setBounds is needed because setCompoundDrawables, unlike the intrinsic-bounds
            // variant, uses the drawable's own bounds and draws nothing without them.
            Drawable drawable = getResources().getDrawable(R.mipmap.icon_location_copy);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvPosition.setCompoundDrawables(drawable, null, null, null);
            tvPosition.setCompoundDrawablePadding(DensityUtil.dip2px(ResourceManager.getContext(), 4));
            tvPosition.setText(city);
        }
        tvDur.setText(CopterUtil.timeParseAccountToMinutes(Integer.valueOf(dur)));

        targetUrl = StaticValues.sElralioFlightTrackDirPath + AuthCodeUtil.getMD5Str(details) + ".track";
        //初始化逻辑
        handler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        drawTrack();
                        break;
                    case 2:
                        // Guards against a second message 2. The map type is "1" on a Chinese
                        // network and "0" elsewhere, and the same value goes to both initMap
                        // arguments.
                        if(!isInitSetting){
                            String mapType;
                            if (CommonUtils.isCurrentNetworkChinese())
                                mapType = "1";
                            else
                                mapType = "0";
                            // The handler already runs on the main thread, so runOnUiThread inside
                            // initMap executes at once and the page receives initMap before any
                            // polyline call.
                            myJavaScriptInterface.initMap(mapType, mapType);
                            Log.d(TAG, "onLoadFinished:initMap!!! ");
                            isInitSetting = true;
                            // Setting this right after initMap releases any draw task that is
                            // waiting in its sleep loop.
                            canSendMessage = true;
                            // For a record not on the server, the track text is built from the
                            // local database entry for the signed-in user and this id, written to
                            // targetUrl, and then parsed like a downloaded file.
                            if(isNoUploadRecord){//如果是本地生成的飞行记录
                                if(UserBean.getUser()!=null){
                                    String trackDate = "";
                                    UserFlightDataDBGroup userFlightDataDBGroup = new UserFlightDataDBGroup();
                                    userFlightDataDBGroup.setUserId(UserBean.getUser().getSimpleName());
                                    userFlightDataDBGroup.setId(Integer.valueOf(details));
                                    try {
                                        userFlightDataDBGroup.setId(Integer.valueOf(details));
                                        // Formatting exceptions are printed and leave trackDate as
                                        // the empty string set above.
                                        trackDate = UserFlightDataUtil.getInstance().formatUserFlightData(userFlightDataDBGroup);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                    if(trackDate!=null){
                                        logger.writeLog("已读取到 UserBean.getUser().getSimpleName() = " + UserBean.getUser().getSimpleName() + " 的未上传飞行记录数据");
                                        File recordFile = new File(targetUrl);
                                        recordFile.deleteOnExit();
                                        try {
                                            // createNewFile does nothing for an existing file, and
                                            // FileOutputStream truncates it, so the file ends up
                                            // holding only the new text.
                                            recordFile.createNewFile();
                                            FileOutputStream outStream = new FileOutputStream(recordFile);
                                            outStream.write(trackDate.getBytes());
                                            outStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        analysTrack();
                                        // Loading state is cleared as soon as the parse thread
                                        // starts, not when drawing ends, so sharing becomes
                                        // possible before the path appears.
                                        isLoadingState = false;
                                    }else {
                                        logger.writeLog( "error: UserFlightDataUtil.getInstance().getUserFlightData(UserBean.getUser().getSimpleName()); 为空!! && UserBean.getUser().getSimpleName() = " + UserBean.getUser().getSimpleName());
                                    }
                                }else {
                                    logger.writeLog( "error: UserBean.getUser() 为空!!");
                                }
                            }else {
                                // An empty read means no cached copy exists yet, so the file is
                                // downloaded; otherwise the cached copy is parsed directly.
                                String track = FileUtils.readTxtFile(targetUrl);
                                if (StringUtil.equals(track, "")) {
                                    downloadTrackFile();
                                } else {
                                    analysTrack();
                                    isLoadingState = false;
                                }
                            }
                        }

                        break;
                    case 3:
                        // Captures rlShareDetail with the watermark shown by the share button,
                        // then restores the views and opens the record-detail share dialog.
                        ShareUtils.takeScreenshot(rlShareDetail);
                        tvBackToCenter.setVisibility(View.VISIBLE);
                        ivWaterMarker.setVisibility(View.GONE);
                        dismissProgressDialog();
                        ShareDialog.Builder dialogBuild = new ShareDialog.Builder(FlightRecordDetailsActivity.this, ShareDialog.ShareDialogType.recordDetail);
                        shareDialog = dialogBuild.create();
                        shareDialog.show();
                        isGettingScreenShot = false;
                        break;
                }
                return true;
            }
        });


        // && binds tighter than ||, so a local record always loads, while a server record needs a
        // network that is not the camera Wi-Fi. When offline, a previously cached track file still
        // lets the page load.
        if (isNoUploadRecord || NetUtils.isConnectNet() && !CameraUtil.isCameraWifi().isCameraWifi) {
            showLoading();
            showWebView();
        } else {
            ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.network_unconnect));
            stopLoading();
            if (FileUtils.isFileExists(new File(targetUrl))) {
                showLoading();
                showWebView();
            }
        }


        tvBackToCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myJavaScriptInterface.returnCenter();
            }
        });

        // The font asset is applied only to the three numeric values.
        Typeface fontFace = Typeface.createFromAsset(getAssets(), "fonts/ReznorDownwardSpiral.ttf");

        tvDistance.setTypeface(fontFace);
        tvDur.setTypeface(fontFace);
        tvHeight.setTypeface(fontFace);

    }

    /**
     * Called in onCreate before targetUrl is used; mkdirs also creates any missing parent
     * directories.
     */
    private void createTrackDir() {
        File dirFirstFolder = new File(StaticValues.sElralioFlightTrackDirPath);
        // A path that exists as a non-directory is replaced by a directory.
        if (!dirFirstFolder.isDirectory()) {
            if (dirFirstFolder.exists()) {
                dirFirstFolder.delete();
            }
            dirFirstFolder.mkdirs();
        }
    }

    /**
     * Switches the action-bar button to the refresh icon, rotates it at constant speed and
     * disables it until stopLoading.
     */
    private void showLoading() {
        if (loading != null) {
            loading.setImageResource(R.mipmap.icon_refreshing);
            Animation animation = AnimationUtils.loadAnimation(App.getInstance(), R.anim.rotate);
            LinearInterpolator lin = new LinearInterpolator();
            animation.setInterpolator(lin);
            loading.startAnimation(animation);
            loading.setEnabled(false);
        }
    }

    /**
     * Re-enables the button, stops its rotation and hides it. Called when the track is drawn, when
     * a download fails, or when the network check fails.
     */
    private void stopLoading() {
        if (loading != null) {
            loading.setEnabled(true);
            loading.clearAnimation();
            loading.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Enables JavaScript, exposes the bridge and loads the asset page. Setup exceptions are
     * printed and leave the page unloaded, so message 2 never arrives.
     */
    @SuppressLint("JavascriptInterface")
    private void showWebView() {
        try {
            // enable javascript
            web.getSettings().setJavaScriptEnabled(true);
            // expose the interface to the page as "Elralio"
            web.addJavascriptInterface(myJavaScriptInterface, "Elralio");

            web.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // onPageFinished can fire more than once and for other URLs. Only the first
                    // finish of the start page schedules message 2, 500 ms later, and only if no
                    // load is already under way.
                    if (!isInitial && sStartUrl.equals(url)) {
                        LogUtils.d("onLoadFinished");
                        isInitial = true;
                        if (!isLoadingState) {
                            isLoadingState = true;
                            handler.sendEmptyMessageDelayed(2, 500);
                        }

                    }

                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }
            });

            web.loadUrl(sStartUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each method builds a javascript: URL and loads it in the WebView, so the page function of
     * that name runs with the given arguments. web is checked because onDestroy sets it to null.
     */
    public class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * jsonArr is inserted as literal code, so it must be a valid JavaScript array, and isEnd
         * is written as true or false. The call is posted to the UI thread because the draw timer
         * thread calls it.
         */
        public void createFlightPolyline(final String jsonArr, final boolean isEnd) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (web != null) {
                        web.loadUrl("javascript: createFlightPolyline(" + jsonArr + "," + isEnd + ")");
                    }
                }
            });

        }


        /**
         * Calls the page's initMap with the network flag, a fixed 1 and the map type, all inserted
         * unquoted.
         */
        public void initMap(final String network, final String mapType) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (web != null) {
                        web.loadUrl("javascript: initMap(" + network + ",1," + mapType + ")");
                        Log.d(TAG, "======= run: initMap!!!!network = " + network + " mapType = " + mapType + " ");
                    }
                }
            });

        }

        /**
         * Not posted through runOnUiThread, so it must be called on the main thread, as the
         * back-to-center click does.
         */
        public void returnCenter() {
            if (web != null) {
                web.loadUrl("javascript: returnCenter()");
            }

        }


    }

    /**
     * Returns a new bean holding the coordinates of the first point whose longitude and latitude
     * both parse as non-zero. Points that fail to parse are skipped, and an empty or all-zero list
     * gives "0.0","0.0".
     */
    private FlightTrackBean getFirstPositionWhichIsNotZeroZero() {
        FlightTrackBean flightTrackBean = new FlightTrackBean();
        flightTrackBean.longitude = "0.0";
        flightTrackBean.latitude = "0.0";
        for (FlightTrackBean tempflightTrackBean : flightTrackBeanList) {
            try {
                float longitudeInFloat = Float.valueOf(tempflightTrackBean.longitude);
                float latitudeInFloat = Float.valueOf(tempflightTrackBean.latitude);
                Log.d(TAG, "getFirstPositionWhichIsNotZeroZero: longitudeInFloat = " + longitudeInFloat + " , latitudeInFloat = " + latitudeInFloat);
                if (longitudeInFloat != 0 && latitudeInFloat != 0) {
                    flightTrackBean.longitude = tempflightTrackBean.longitude;
                    flightTrackBean.latitude = tempflightTrackBean.latitude;
                    break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
        return flightTrackBean;
    }

    /**
     * Shows the start label from the first non-zero point and the end label from the last point,
     * as latitude,longitude, then schedules the conversion on a new Timer after 100 ms. It only
     * reads flightTrackBeanList, so onResume can call it again without duplicating points.
     */
    private void drawTrack() {
        if (flightTrackBeanList.size() >= 1) {
            FlightTrackBean flightTrackBean = getFirstPositionWhichIsNotZeroZero();
            tvBeginPosition.setText(flightTrackBean.latitude + "," + flightTrackBean.longitude);
            tvTerminalPosition.setText(flightTrackBeanList.get(flightTrackBeanList.size() - 1).latitude + "," + flightTrackBeanList.get(flightTrackBeanList.size() - 1).longitude);
            tvBeginPosition.setVisibility(View.VISIBLE);
            tvTerminalPosition.setVisibility(View.VISIBLE);
        }

        drawTrackTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                String json = "";
                List<FlightRecordBean> positionList = new ArrayList<FlightRecordBean>();
                double lastLatitude = 0;
                double lastLongitude = 0;
                // Points with a zero or unparsable coordinate are dropped, and the first valid
                // point becomes the reference for the drift check.
                for (FlightTrackBean tempFlightBean : flightTrackBeanList) {
                    FlightRecordBean flightRecordBean = new FlightRecordBean();
                    try {

                        double currentLatitude = Double.valueOf(tempFlightBean.getLatitude());
                        double currentLongitude = Double.valueOf(tempFlightBean.getLongitude());
                        if (currentLatitude != 0 && currentLongitude != 0) {
                            if (lastLatitude == 0 || lastLongitude == 0) {//默认第一条数据使用正常
                                lastLatitude = currentLatitude;
                                lastLongitude = currentLongitude;
                            }
                            // 防止现在的经纬度相对于上一次的经纬度飘忽太大,而形成异常的点
                            if ((Math.abs(currentLatitude - lastLatitude) > 0.01f || (Math.abs(currentLongitude - lastLongitude) > 0.01f))) {
                                // For example, with the reference at 10.00, 20.00, a point at
                                // 10.02, 20.00 differs by 0.02 in latitude and is skipped. The
                                // reference stays unchanged, so later points are still measured
                                // from 10.00.
                                Log.d(TAG, "run: currentLatitude = " + currentLatitude + " , currentLongitude = " +
                                        currentLongitude + " , lastLatitude = " + lastLatitude + " , laseLongitude = " + lastLongitude);
                                continue;
                            } else {//如果正常,记录下来
                                lastLatitude = currentLatitude;
                                lastLongitude = currentLongitude;
                            }
                            // Accepted points pass through MapUtil's AntiLatLng and are stored
                            // with their altitude; an altitude that fails to parse drops the point
                            // through the catch below.
                            LatLng latlng = new LatLng(currentLatitude, currentLongitude);
                            latlng = MapUtil.getInstance().AntiLatLng(latlng);
                            flightRecordBean.lat = latlng.latitude;
                            flightRecordBean.lng = latlng.longitude;

                            flightRecordBean.alt = Double.valueOf(tempFlightBean.getAltitude());
                            positionList.add(flightRecordBean);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // If serialisation fails, json stays empty.
                    json = GsonUtil.getGson().toJson(positionList);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Blocks this timer thread in 100 ms steps until message 2 has initialised the
                // map, so the polyline is never sent to a page without a map.
                while (!canSendMessage) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                myJavaScriptInterface.createFlightPolyline(json, true);
                // Marked drawn once the call is posted; onResume then skips redrawing.
                isTrackDrawn = true;
                Log.d(TAG, "run: getTrack  draw completed! json = " + json);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopLoading();
                    }
                });
                // Cancels only this task; the Timer itself is cancelled in stopDrawLind.
                cancel();
            }
        };

        drawTrackTimer.schedule(timerTask, 100);

    }

    /**
     * Reads the cached file on a new thread. Records are separated by | and fields by ~, and the
     * first record is the header. Each later record with at least 12 fields supplies type,
     * longitude, latitude, altitude, roll, pitch, yaw and mode from its first eight fields.
     * Records with fewer fields are still added, with nothing copied into them.
     */
    private void analysTrack() {
        analysTrackDataThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String track = FileUtils.readTxtFile(targetUrl);
                Log.d(TAG, "getTrack: track = " + track);
                String[] tracks = track.split("\\|");
                if (tracks.length > 0) {
                    String[] msgInFileHead = tracks[0].split("~");
                    try {
                        lockedLatitude = Double.valueOf(msgInFileHead[6]);
                        lockedLongitude = Double.valueOf(msgInFileHead[7]);
                    } catch (Throwable e) {
                        lockedLatitude = 0;
                        lockedLongitude = 0;
                    }
                }
                for (int trackGroupNumber = 1; trackGroupNumber < tracks.length; trackGroupNumber++) {
                    String thisTrack = tracks[trackGroupNumber];
                    FlightTrackBean flightTrackBean = new FlightTrackBean();
                    String[] dataGroup = thisTrack.split("~");
                    if (dataGroup.length >= 12) {
                        flightTrackBean.type = dataGroup[0];
                        flightTrackBean.longitude = dataGroup[1];
                        flightTrackBean.latitude = dataGroup[2];
                        flightTrackBean.altitude = dataGroup[3];

                        flightTrackBean.roll = dataGroup[4];
                        flightTrackBean.pitch = dataGroup[5];
                        flightTrackBean.yaw = dataGroup[6];
                        flightTrackBean.mode = dataGroup[7];
                    }
                    flightTrackBeanList.add(flightTrackBean);
                }
                Log.d(TAG, "run: getTrack  analys completed!");
                // Message 1 is handled on the main thread 100 ms later and starts drawTrack.
                handler.sendEmptyMessageDelayed(1, 100);
            }
        });
        if (!analysTrackDataThread.isAlive()) {
            analysTrackDataThread.start();
        }

    }

    /**
     * Downloads from details, used as a URL, into targetUrl with xUtils. Success parses the file;
     * failure shows a retry toast and stops the spinner. isLoadingState stays true in between, so
     * sharing is blocked.
     */
    private void downloadTrackFile() {
        isLoadingState = true;
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.download(details, targetUrl, new RequestCallBack<File>() {
            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                analysTrack();
                isLoadingState = false;
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.network_bad_please_retry));
                isLoadingState = false;
                stopLoading();
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        // A draw still pending when the activity pauses is dropped; onResume resumes WebView
        // timers and reschedules it if the track has not been drawn yet.
        stopDrawLind();
        if (web != null) {
            web.pauseTimers();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) {
            web.resumeTimers();
        }
        // drawTrackTimer is non-null only once drawTrack has run, so a redraw happens only for a
        // draw that was started and then cancelled by onPause before it finished.
        if (drawTrackTimer != null && !isTrackDrawn) {
            drawTrack();
        }

    }


    /**
     * On success the share and progress dialogs are closed and a shared toast is posted with
     * runOnUiThread, so it appears on the main thread whichever thread delivers the callback.
     */
    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        if (shareDialog != null) {
            shareDialog.dismiss();
        }
        dismissProgressDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.shared_on));
            }
        });

    }

    /**
     * Only the two progress-dialog events are handled here; every other event type reaches only
     * the base class handler.
     */
    @Override
    public void onEventMainThread(MessageEvent event) {
        super.onEventMainThread(event);
        switch (event.getEventType()) {
            case SHOW_PROGRESS_DIALOG:
                showProgressDialog(ResourceManager.getString(R.string.picture_loading), true);
                break;
            case DISMISS_PROGRESS_DIALOG:
                dismissProgressDialog();
                break;

        }
    }


    /**
     * A missing WeChat client gets a modal explanation, and any other error gets a share-failed
     * toast; both are posted to the UI thread.
     */
    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        if (shareDialog != null) {
            shareDialog.dismiss();
        }
        if (throwable instanceof WechatClientNotExistException) {
            //微信未安装
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlertDialog("", ResourceManager.getString(R.string.wechat_not_installed_cannot_share));
                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.share_failed));
                }
            });
        }
        dismissProgressDialog();
    }

    @Override
    public void onCancel(Platform platform, int i) {
        if (shareDialog != null) {
            shareDialog.dismiss();
        }
        dismissProgressDialog();
    }

    /**
     * ShareSDK is stopped and pending parse and draw work is cancelled before the WebView
     * reference is cleared. Bridge calls posted later find web null and do nothing.
     */
    @Override
    protected void onDestroy() {
        ShareSDK.stopSDK(this);
        stopDrawLind();
        if (web != null) {
            web = null;
        }
        super.onDestroy();
    }

    /**
     * Interrupts the parse thread if it is still running and cancels the draw timer, which
     * discards its pending task.
     */
    private void stopDrawLind() {
        if (analysTrackDataThread != null && analysTrackDataThread.isAlive()) {
            analysTrackDataThread.interrupt();
        }
        if (drawTrackTimer != null) {
            drawTrackTimer.cancel();
        }
    }


    /**
     * Created on first use and reused for every later alert.
     */
    Dialog notInstallAlertDialog = null;

    /**
     * The content view is set after show on every call; the title text is set but kept hidden.
     */
    private void showAlertDialog(String title, String content) {
        if (notInstallAlertDialog == null) {
            notInstallAlertDialog = new Dialog(this, R.style.myDialog);
        }
        notInstallAlertDialog.show();
        Window window = notInstallAlertDialog.getWindow();
        window.setContentView(R.layout.dialog_error);
        TextView tvTips = (TextView) window.findViewById(R.id.tvTips);
        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
        tvTitle.setVisibility(View.GONE);
        tvTitle.setText(title);
        tvTips.setText(content);
        window.findViewById(R.id.tvEnter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notInstallAlertDialog.dismiss();
            }
        });
    }


    /**
     * Shows the progress dialog with the sharing message.
     */
    public void showLoadingDialog() {
        showProgressDialog(ResourceManager.getString(R.string.sharing));
    }

}
