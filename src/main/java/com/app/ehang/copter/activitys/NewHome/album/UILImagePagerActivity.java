/*
 * Shows a swipeable full-screen gallery of images and video thumbnails whose URLs arrive as intent
 * extras, and offers delete, download and share actions for the page on screen. onCreate filters
 * the URL list into imageUrls, builds the ViewPager with ImagePagerAdapter, binds the download
 * service and creates mHandler; later actions read imageUrls at pager.getCurrentItem(). The mode
 * extra picks the path: "Camera" deletes over HTTP on the camera and queues downloads, while other
 * modes delete local files. Sharing a video first runs a pre-upload check and then a multipart
 * upload, and uploadSuccess shares the returned link through ShareUtils. viewState and thirdParty
 * carry the current step and the share target across those asynchronous callbacks.
 */
package com.app.ehang.copter.activitys.NewHome.album;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.MineFragment;
import com.app.ehang.copter.activitys.NewHome.home.functions.share.ShareUtils;
import com.app.ehang.copter.activitys.NewHome.service.DownloadService;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.camera.activitys.ShareActivity;
import com.app.ehang.copter.activitys.camera.previewer.MsgPreviewer;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.ProfileBean;
import com.app.ehang.copter.bean.UploadVedioResponseBean;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.utils.CameraUtil;
import com.app.ehang.copter.utils.CommonUtils;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.VedioUtil;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.FacebookSdk;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import uk.co.senab.photoview.PhotoView;

/**
 * As a PlatformActionListener the activity receives share results through onComplete, onError and
 * onCancel. As a View.OnClickListener it sends the toolbar, menu and upload-panel clicks through
 * one switch in onClick.
 */
public class UILImagePagerActivity extends BaseActivity implements View.OnClickListener, PlatformActionListener {

    /**
     * Bundle key that onCreate reads from savedInstanceState to restore the page index after the
     * activity is recreated.
     */
    private static final String STATE_POSITION = "STATE_POSITION";

    private TextView tvCenterTitle;
    private TextView btnCancel, btnDeleteThisPhoto, btnMore, btnDownloadThisPhoto, btnShareThisPhoto;
    private ImageButton btnBack;
    private LinearLayout llMenu, llShare, llUploadProgress;
    private TextView btnShareFacebook, btnShareWechatfriend, btnShareMoments, btnCancelUpload, tvUploadProgress;
    private ProgressBar pbUploadFile;
    private View vShadeUploadFile;
    private TextView tvLlMenuShade;
    /**
     * Replaced in onCreate by the MODE extra. Only "Camera" and "Album" are compared against:
     * "Camera" selects the camera branch of download, delete and video play, and "Album" also
     * allows delete and playback when no camera Wi-Fi is present.
     */
    private String mode = "Album";
    /**
     * Set by deleteFile as soon as a delete starts. finishMySelf reads it to pick NEED_UPDATE_LIST
     * or NOT_NEED_UPDATE_LIST as the result code.
     */
    boolean isNeedUpdateList = false;
    /**
     * Null until the ServiceConnection built in onCreate reports connected, and reset to null on
     * disconnect. The delete button checks it before asking whether the current URL is still
     * downloading.
     */
    private DownloadService.MyDownloadBinder mDownloadService = null;
    private ViewPager pager;
    /**
     * Drives onBackPressed and the two upload-panel buttons in onClick. showLLMenu, uploadingView,
     * uploadFailed, uploadSuccess and onLoading set it, and a few click paths reset it to
     * noneOperate.
     */
    private HDImageViewState viewState = HDImageViewState.noneOperate;
    /**
     * Handle returned by the multipart post in uploadFile. It is kept so btnCancelUpload and the
     * upload shade can cancel the transfer in progress.
     */
    private HttpHandler httpHandler = null;
    /**
     * Set by the matching tryShare method before any upload starts. uploadSuccess reads it later
     * to decide where the server link goes; btnCancel resets it to reserver, for which
     * uploadSuccess shares nothing.
     */
    private ThirdParty thirdParty = ThirdParty.reserver;
    /**
     * Filled from the "url" field of the pre-upload reply or from
     * UploadVedioResponseBean.getUrl(). uploadSuccess then passes it to each ShareUtils.shareLink
     * call.
     */
    private String shareLink = null;
    private String titleShare = null;
    private Vector<String> imageUrls;
    private DisplayImageOptions displayOptions;
    /**
     * Holds the URL between the confirm click in showDeleteDownloadingItemsAlertDialog and the
     * delayed message 3 that mHandler uses to delete it.
     */
    private String tempDeleteUrl=null;
    private String TAG = "UILImagePagerActivity";

    /**
     * Result type of isNetworkConnected. An active connection that is neither mobile nor Wi-Fi is
     * reported as noNetwork.
     */
    public enum NetworkType {
        noNetwork,
        cellularNetwork,
        wifiNetwork
    }

    /**
     * Only showingOperations, uploadingFile and uploadFileFailed are tested in onBackPressed and
     * onClick; every other value takes the default path there.
     */
    public enum HDImageViewState {
        reserve,
        noneOperate,//可操作状态
        showingOperations,//显示周边操作:分享\下载\删除\分享到微信\朋友圈\facebook
        uploadingFile,//上传文件到服务器中
        uploadFileSuccess,//上传文件到服务器成功
        uploadFileFailed,//上传文件到服务器失败
    }

    /**
     * Share target chosen by tryShareFacebook, tryWechatfriend or tryShareMoments; reserver means
     * no target is selected.
     */
    public enum ThirdParty {
        reserver,
        facebook,
        weixinFriend,
        moments//朋友圈
    }

    /**
     * Created on the UI thread in onCreate. Message 2 ends the activity with RESULT_OK after a
     * camera delete, and message 3 runs the deferred delete of tempDeleteUrl.
     */
    public Handler mHandler;
    /**
     * Confirmation dialog for deleting an item that the download service is still fetching; it is
     * kept in a field so its confirm listener can dismiss it.
     */
    GlobalDialog deleteDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_ac_image_pager);
        // ShareSDK is set up here for this activity and released by ShareSDK.stopSDK in onDestroy.
        ShareSDK.initSDK(this);

        // The Facebook SDK is initialised at most once per process, using the context from
        // ResourceManager rather than this activity.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(ResourceManager.getContext());
        }

        // conn starts as null for each new instance, so the connection is built and bound once
        // here. onDestroy unbinds it through the same ResourceManager context that
        // bindDownloadService binds with.
        if (conn == null) {
            conn = new ServiceConnection() {

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    mDownloadService = null;
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    mDownloadService = (DownloadService.MyDownloadBinder) service;
                }
            };
            bindDownloadService();
        }

        // All three inputs come from intent extras under these fully qualified keys.
        // IMAGE_POSITION defaults to 0 when absent.
        Bundle bundle = getIntent().getExtras();
        int pagerPosition = bundle.getInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0);
        mode = (String) bundle.get("com.nostra13.example.universalimageloader.MODE");
        String[] tempImageUrls = bundle.getStringArray("com.nostra13.example.universalimageloader.IMAGES");
        imageUrls = new Vector();
        // Null entries and any URL containing "ElralioTempFile" are dropped, so imageUrls can be
        // shorter than the extra array. Dropping one of 4 leaves 3, and later entries shift down
        // by one. pagerPosition is shifted down to match.
        int chosen = pagerPosition;
        for (int i = 0; i != tempImageUrls.length; i++) {
            if (tempImageUrls[i]==null||tempImageUrls[i].contains("ElralioTempFile")) {
                // Example: with entries [a, null, b, c] and position 2 (b), the null at index 1 is
                // at or before 2, so the position drops to 1, which is b's index in [a, b, c]. If
                // the chosen entry is itself dropped, the position moves to the entry before it;
                // it never goes below 0.
                if (i <= chosen && pagerPosition > 0) pagerPosition--;
            }else {
                imageUrls.add(tempImageUrls[i]);
            }
        }
        // A restored position replaces the filtered one and is read as an index into the filtered
        // imageUrls.
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }

        btnMore = (TextView) findViewById(R.id.btnMore);
        tvCenterTitle = (TextView) findViewById(R.id.tvCenterTitle);
        btnCancel = (TextView) findViewById(R.id.btnCancel);
        btnDownloadThisPhoto = (TextView) findViewById(R.id.btnDownloadThisPhoto);
        btnDeleteThisPhoto = (TextView) findViewById(R.id.btnDeleteThisPhoto);
        btnShareThisPhoto = (TextView) findViewById(R.id.btnShareThisPhoto);
        vShadeUploadFile = findViewById(R.id.vShadeUploadFile);
        llMenu = (LinearLayout) findViewById(R.id.llMenu);
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnShareFacebook = (TextView) findViewById(R.id.btnShareFacebook);
        btnShareWechatfriend = (TextView) findViewById(R.id.btnShareWechatfriend);
        btnShareMoments = (TextView) findViewById(R.id.btnShareMoments);
        llUploadProgress = (LinearLayout) findViewById(R.id.llUploadProgress);
        pbUploadFile = (ProgressBar) findViewById(R.id.pbUploadFile);
        tvUploadProgress = (TextView) findViewById(R.id.tvUploadProgress);
        btnCancelUpload = (TextView) findViewById(R.id.btnCancelUpload);
        tvLlMenuShade = (TextView) findViewById(R.id.tvLlMenuShade);
        llShare = (LinearLayout) findViewById(R.id.llShare);

        // btnDownloadThisPhoto and btnShareThisPhoto are not wired here; the mode branch below
        // gives each its own listener.
        btnBack.setOnClickListener(this);
        btnMore.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnDeleteThisPhoto.setOnClickListener(this);
        btnShareFacebook.setOnClickListener(this);
        btnShareWechatfriend.setOnClickListener(this);
        btnShareMoments.setOnClickListener(this);
        btnCancelUpload.setOnClickListener(this);
        tvLlMenuShade.setOnClickListener(this);
        vShadeUploadFile.setOnClickListener(this);
        // Both shade views sit at 60% opacity so the photo stays visible behind the menu and the
        // upload panel.
        tvLlMenuShade.setAlpha(0.6f);
        vShadeUploadFile.setAlpha(0.6f);

        // In camera mode the menu offers download instead of share. In the other branch the share
        // row llShare is shown and both single buttons are hidden.
        if (mode.equals("Camera")) {
            btnDownloadThisPhoto.setVisibility(View.VISIBLE);
            btnShareThisPhoto.setVisibility(View.GONE);
            btnDownloadThisPhoto.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A download is queued only while the phone's Wi-Fi SSID matches a camera
                    // SSID. The toast is shown before addRealDownloadMissions is called, and the
                    // menu closes either way.
                    if (isCameraOnline()) {
                        MsgPreviewer msg = new MsgPreviewer(imageUrls.elementAt(pager
                                .getCurrentItem()));
                        ToastUtil.showMidToast(getApplicationContext(), ResourceManager.getString(R.string.toast_already_add_in_download_list));
                        mDownloadService.addRealDownloadMissions(msg, true, true);
                    } else {
                        ToastUtil.showMidToast(getApplicationContext(), ResourceManager.getString(R.string.operate_failed));
                    }
                    hideLLMenu();
                }
            });
        } else {
            llShare.setVisibility(View.VISIBLE);
            btnDownloadThisPhoto.setVisibility(View.GONE);
            btnShareThisPhoto.setVisibility(View.GONE);
            btnShareThisPhoto.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // This listener only shows a toast; the button it belongs to is set to GONE
                    // just above.
                    ToastUtil.showMidToast(getApplicationContext(), "暂不支持此功能");
                }
            });
        }

        // Universal Image Loader options: a placeholder for an empty URI, a fallback image on
        // failure, the view reset before each load, disk and memory caching, and stretched exact
        // scaling.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.mipmap.icon_imagepreview).resetViewBeforeLoading(true)
                .cacheOnDisk(true).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

        pager = (ViewPager) findViewById(R.id.pager);
        // The adapter must be attached before setCurrentItem, or the requested page would not
        // exist yet.
        pager.setAdapter(new ImagePagerAdapter());
        pager.setCurrentItem(pagerPosition);
        // 注册监听事件

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                int begin = imageUrls.elementAt(position).lastIndexOf("/") + 1;
                int end = imageUrls.elementAt(position).lastIndexOf("?");
                if (begin < end) {
                    tvCenterTitle.setText(CameraUtil.getFileNameWithNoTimeStamp(imageUrls.elementAt(position)
                            .substring(begin, end).replace("T_MOVThum.JPEG","T.MOV")));
                } else {
                    tvCenterTitle.setText(CameraUtil.getFileNameWithNoTimeStamp(imageUrls.elementAt(position)
                            .substring(begin).replace("T_MOVThum.JPEG","T.MOV")));
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The page-change listener is added after setCurrentItem, so it never fires for the first
        // page; the same title logic is repeated here for pagerPosition.
        int begin = imageUrls.elementAt(pagerPosition).lastIndexOf("/") + 1;
        int end = imageUrls.elementAt(pagerPosition).lastIndexOf("?");
        if (begin < end) {
            tvCenterTitle.setText(CameraUtil.getFileNameWithNoTimeStamp(imageUrls.elementAt(pagerPosition)
                    .substring(begin, end).replace("T_MOVThum.JPEG","T.MOV")));
        } else {
            tvCenterTitle.setText(CameraUtil.getFileNameWithNoTimeStamp(imageUrls.elementAt(pagerPosition)
                    .substring(begin).replace("T_MOVThum.JPEG","T.MOV")));
        }

        // The nickname for the share title is taken from MineFragment.profile, then from
        // ProfileBean.getProfile(), and otherwise the literal "Man" is formatted into
        // R.string.share_title.
        if (MineFragment.profile != null && MineFragment.profile.nick != null) {
            titleShare = String.format(ResourceManager.getString(R.string.share_title), MineFragment.profile.nick);
        } else if (ProfileBean.getProfile() != null && ProfileBean.getProfile().nick != null) {
            titleShare = String.format(ResourceManager.getString(R.string.share_title), ProfileBean.getProfile().nick);
        } else {
            titleShare = String.format(ResourceManager.getString(R.string.share_title), "Man");
        }

        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 2:
                        // Sets the static flag in CameraAlbumFragment so the album list reloads,
                        // then returns RESULT_OK and closes the viewer.
                        CameraAlbumFragment.mIsReflushList=true;
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case 3:
                        //提交的延迟删除任务
                        if (tempDeleteUrl!=null) {
                            deleteItemsInBallCamera(tempDeleteUrl, true);
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Only checks that the Wi-Fi radio is in WIFI_STATE_ENABLED. It does not check that the radio
     * is connected to any network.
     */
    public boolean isWifiEnabled() {
        WifiManager mWifiManager = (WifiManager) ResourceManager.getContext().getApplicationContext().getSystemService(WIFI_SERVICE);
        if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            ConnectivityManager cm = (ConnectivityManager) ResourceManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            return true;
        }
        return false;
    }

    /**
     * Returns true only when Wi-Fi is enabled and the current SSID contains one of the three
     * camera SSIDs in StaticValues. contains() also matches the quoted form that getSSID()
     * returns.
     */
    public boolean isCameraOnline() {
        if(isWifiEnabled()) {
            WifiManager wifiManager = (WifiManager) ResourceManager.getContext().getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String WifiSSID=null;
            if (wifiInfo != null) {
                WifiSSID = wifiInfo.getSSID();
            }
            if (WifiSSID != null && (WifiSSID.contains(StaticValues.sBallCameraWifiSSID1)
                    || WifiSSID.contains(StaticValues.sBallCameraWifiSSID2)||WifiSSID.contains(StaticValues.sBallCameraWifiSSID3))) {
                return true;
            }
        }
     return false;
    }

    private String getVideoThum(String name) {
        String result=name;
        if (mode != null && !mode.equals("Camera")) {
            String num = name.substring(name.lastIndexOf("VID"), name.lastIndexOf("T.MOV"));
            result="file://" + StaticValues.sElralioTempDirPath + num + "T_MOVThum.JPEG";
        }
        return result;
    }

    private String getVideoOriginalPath(String name) {
        return mode != null && !mode.equals("Camera") ? name.replace(StaticValues.sElralioTempDirPath, StaticValues.sElralioRealPhotoDirPath)
                .replace("T_MOVThum.JPEG","T.MOV").replace("file://", "") : name;
    }

    private void showLLMenu() {
        // showLLMenu records showingOperations itself, but hideLLMenu leaves viewState alone, so
        // each caller that closes the menu resets the state when it needs to.
        viewState = HDImageViewState.showingOperations;
        llMenu.setVisibility(View.VISIBLE);
        btnMore.setText(ResourceManager.getString(R.string.cancel));
    }

    private void hideLLMenu() {
        llMenu.setVisibility(View.GONE);
        btnMore.setText(ResourceManager.getString(R.string.btn_camera_more));
    }


    private ServiceConnection conn = null;

    /**
     * Unbinding through ResourceManager's context matches the context used by bindDownloadService.
     * Nulling conn stops a second unbind.
     */
    @Override
    protected void onDestroy() {
        if (conn != null) {
            ResourceManager.getContext().unbindService(conn);
            conn = null;
        }
        ShareSDK.stopSDK(this);
        super.onDestroy();
    }

    GlobalDialog globalDialog = null;

    /**
     * Only string2 and isShowCancelBtn are used. The confirm listener reads pager.getCurrentItem()
     * when it is clicked, not when the dialog opens.
     */
    private void showMyDialog(String string1, String string2, final boolean isShowCancelBtn) {
        globalDialog = new GlobalDialog(UILImagePagerActivity.this);
        globalDialog.setTitleGone();
        globalDialog.setMessage(string2);
        globalDialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
            @Override
            public void OnClick(View view) {
                deleteFile(pager.getCurrentItem());
                hideLLMenu();
            }
        });
        globalDialog.setShowCancelBtn(isShowCancelBtn);
        globalDialog.setOnCancelClick(new GlobalDialog.OnCancelClick() {
            @Override
            public void OnClick(View view) {
                globalDialog.dismiss();
            }
        });
        globalDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is ignored; only the two Wi-Fi result codes from StaticValues are handled.
        if (resultCode == StaticValues.HAD_NOT_SWITCH_WIFI) {
            ToastUtil.showShortToast(getApplicationContext(),
                    App.getInstance().getString(R.string.toast_cannot_share_because_still_connect_to_aicamera_wifi));
        }
        if (resultCode == StaticValues.HAD_SWITCH_WIFI) {
            Intent intent;
            String path = imageUrls.elementAt(pager.getCurrentItem());
            path = path.substring(7, path.length());
            if (!CameraUtil.isVideoFile(path)) {
                intent = new Intent(UILImagePagerActivity.this, ShareActivity.class);
                intent.putExtra("photoPath", path);
            } else {
                intent = new Intent(UILImagePagerActivity.this, ShareActivity.class);
                intent.putExtra("videoPath", path);
                ToastUtil.showMidToast(UILImagePagerActivity.this, "视频剪切");
            }

            startActivity(intent);
        }
    }

    /**
     * A negative position, such as the pager's index for an empty list, is ignored.
     * isNeedUpdateList is set as soon as the request starts, whatever its outcome.
     */
    public void deleteFile(int position) {
        if (position < 0) {
            return;
        }
        ToastUtil.showMidToast(this, App.getInstance().getString(R.string.toast_deleting_only));
        if (mode.equals("Camera")) {
            deleteItemsInBallCamera(imageUrls.elementAt(position),false);
        } else {
            deleteItemsInLocalFolder(imageUrls.elementAt(position));
        }
        isNeedUpdateList = true;    //返回时通知上一个界面更新列表
    }

    /**
     * BIND_AUTO_CREATE starts DownloadService if it is not already running. conn must already be
     * non-null, which onCreate ensures before calling this.
     */
    public void bindDownloadService() {
        Intent intent = new Intent(this, DownloadService.class);
        ResourceManager.getContext().bindService(intent, conn, BIND_AUTO_CREATE);
    }


    public String getFileNameFromLink(String URL) {
        String fileName;
        if (URL.indexOf("?") == -1) {
            fileName = URL.substring(URL.lastIndexOf("/") + 1, URL.length());
        } else {
            fileName = URL.substring(URL.lastIndexOf("/") + 1, URL.indexOf("?"));
        }
        return fileName;
    }

    public void deleteItemsInLocalFolder(String URL) {
        String url = URL.substring(7, URL.length());
        File delete = new File(url);
        if (delete.exists()) {
            hideLLMenu();
            if (delete.isFile()) {
                delete.delete();
                int tempNum=pager.getCurrentItem();
                if(tempNum>0&&tempNum<imageUrls.size())
                    imageUrls.remove(pager.getCurrentItem());
                // A new adapter is set instead of calling notifyDataSetChanged, so the pager
                // rebuilds its pages from the changed imageUrls.
                pager.setAdapter(new ImagePagerAdapter());
                if(tempNum>0&&tempNum<imageUrls.size())
                    pager.setCurrentItem(tempNum);
                else
                    pager.setCurrentItem(imageUrls.size()-1);
                ToastUtil.showMidToast(getApplicationContext(), App.getInstance().getString(R.string.toast_deleted) + ": "
                        + getFileNameFromLink(URL));
                // After the local delete the viewer closes with RESULT_OK, so the earlier page
                // adjustment is only visible briefly.
                setResult(RESULT_OK);
                finish();
            }
        }
    }
    public void deleteItemsInBallCamera(String URL, final boolean isDelayReflush){
            // The pbLoading spinner stays visible until the GET request reports success or
            // failure.
            findViewById(R.id.pbLoading).setVisibility(View.VISIBLE);
            ToastUtil.showMidToast(this, App.getInstance().getString(R.string.toast_deleting) + " "
                    + getFileNameFromLink(URL) + "....");
            // CameraUtil builds the delete request URL from the item's URL, and xUtils HttpUtils
            // sends it as a plain GET. URL is used inside the callback, so it must stay
            // effectively final.
            String deleteURL = CameraUtil.getDeleteURL(URL);
            HttpUtils httpUtils = new HttpUtils();
            Log.d(TAG, "deleteItemsInBallCamera: deleteURL = " + deleteURL);
            httpUtils.send(HttpRequest.HttpMethod.GET, deleteURL, new RequestCallBack<File>() {
                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    findViewById(R.id.pbLoading).setVisibility(View.INVISIBLE);
                    ToastUtil.showMidToast(getApplicationContext(), App.getInstance().getString(R.string.toast_deleted) + ": "
                            + getFileNameFromLink(URL));
                    hideLLMenu();
                    //关闭当前activity
                    mHandler.sendEmptyMessageDelayed(2,isDelayReflush?0:CameraAlbumFragment.mDeleteInterval);
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    findViewById(R.id.pbLoading).setVisibility(View.INVISIBLE);
                    ToastUtil.showMidToast(getApplicationContext(), App.getInstance().getString(R.string.toast_delete_failed) + ": "
                            + getFileNameFromLink(URL));
                    hideLLMenu();
                }
            });

    }


    /**
     * The only path that sets the update result code. onBackPressed reaches it when neither the
     * menu nor an upload is active.
     */
    public void finishMySelf() {
        if (isNeedUpdateList) {
            setResult(StaticValues.NEED_UPDATE_LIST);
        } else {
            setResult(StaticValues.NOT_NEED_UPDATE_LIST);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the operations menu, then is refused while an upload runs, and only
        // otherwise leaves the viewer.
        if (viewState == HDImageViewState.showingOperations) {
            hideLLMenu();
            viewState = HDImageViewState.noneOperate;
        } else if (viewState == HDImageViewState.uploadingFile) {
            ToastUtil.showMidToast(
                    ResourceManager.getContext(),
                    ResourceManager.getString(R.string.uploading_please_wait));
        } else
            finishMySelf();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnMore:
                // Toggles the menu. showLLMenu records showingOperations, while closing it records
                // noneOperate here.
                if (llMenu.getVisibility() == View.VISIBLE) {
                    viewState = HDImageViewState.noneOperate;
                    hideLLMenu();
                } else {
                    showLLMenu();
                }
                break;

            case R.id.tvLlMenuShade:
                hideLLMenu();
                break;

            case R.id.btnShareFacebook:
                tryShareFacebook();
                break;

            case R.id.btnShareWechatfriend:
                tryWechatfriend();
                break;

            case R.id.btnShareMoments:
                tryShareMoments();
                break;

            case R.id.btnDeleteThisPhoto:
                String url=imageUrls.elementAt(pager.getCurrentItem());
                // If the current URL is still being downloaded, the user is asked to cancel that
                // download and delete afterwards. Otherwise deleting needs camera Wi-Fi or Album
                // mode.
                if (mDownloadService != null && mDownloadService.isDownloadingMission(url)) {
                    showDeleteDownloadingItemsAlertDialog(url);
                }else{
                    if (isCameraOnline() || mode.equals("Album")){
                        showMyDialog("", ResourceManager.getString(R.string.are_you_sure_to_delete_this_file), true);
                    }
                    else
                        ToastUtil.showMidToast(getApplicationContext(), ResourceManager.getString(R.string.operate_failed));
                }
                break;

            case R.id.btnCancel:
                viewState = HDImageViewState.noneOperate;
                thirdParty = ThirdParty.reserver;
                hideLLMenu();
                break;

            case R.id.vShadeUploadFile:
                // The shade is ignored while a transfer is in progress. In other states it hides
                // the panel and, if an upload handle exists, cancels it and resets the progress
                // display.
                if (viewState != HDImageViewState.uploadingFile) {
                    hideUploadView();
                    if (httpHandler != null) {
                        httpHandler.cancel();
                        hideLLMenu();
                        resetUploadProgress();
                    }
                }
                break;

            case R.id.btnCancelUpload:
                // After a failure this button reads "reupload" (set by uploadFailed), and pressing
                // it cancels any old handle and starts a new upload for a video item. During an
                // upload it cancels instead. Both paths end in noneOperate.
                if (viewState == HDImageViewState.uploadFileFailed) {
                    if (httpHandler != null) {
                        httpHandler.cancel();
                        hideUploadView();
                        resetUploadProgress();
                    }
                    String temp = imageUrls.elementAt(pager.getCurrentItem());
                    if (CameraUtil.isVideoFile(temp)) {
                        uploadFileToElralioServer(temp);
                    }
                } else if (viewState == HDImageViewState.uploadingFile) {
                    if (httpHandler != null) {
                        httpHandler.cancel();
                        hideLLMenu();
                        hideUploadView();
                        resetUploadProgress();
                    }
                }
                viewState = HDImageViewState.noneOperate;
                break;

        }
    }

    /**
     * Scans all installed packages and accepts any package name containing "com.facebook".
     */
    private boolean isFacebookAvilible(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;

                if (pn.contains("com.facebook")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike the Facebook check, this requires an exact package-name match.
     */
    private boolean isWeixinAvilible(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A video goes through uploadFileToElralioServer and is shared later as a link by
     * uploadSuccess. An image URI is sent straight to ShareUtils.uploadImageToFacebookServer. On
     * mobile data the user must confirm first, and with no network only a toast appears.
     */
    private void tryShareFacebook() {
        if (!isFacebookAvilible(this)) {
            showAlertDialog(getString(R.string.you_have_not_install_facebook_app));
        } else {
            thirdParty=ThirdParty.facebook;
            final String localFilePath=imageUrls.elementAt(pager.getCurrentItem());
            final Uri uri = Uri.parse(localFilePath);
            NetworkType nt = isNetworkConnected();
            if (nt == NetworkType.cellularNetwork) {
                GlobalDialog promptDialog = new GlobalDialog(BaseActivity.currentActivity);
                promptDialog.setMessage(App.getInstance()
                        .getString(R.string.you_are_in_mobile_net));
                promptDialog.setTitleGone();
                promptDialog.setConfirmBtnText(
                        ResourceManager.getString(R.string.sure_to_upload));
                promptDialog.setShowCancelBtn(true);
                promptDialog.setOnConfirmClick
                        (new GlobalDialog.OnConfirmClick() {
                            @Override
                            public void OnClick(View view) {
                                // The confirm listener re-reads the current pager item for the
                                // video upload, while the image branch uses the uri captured when
                                // the dialog was built.
                                if(CameraUtil.isVideoFile(localFilePath))
                                    uploadFileToElralioServer(imageUrls.elementAt(pager.getCurrentItem()));
                                else {
                                    Log.d(TAG, "uploadImageToFacebookServer OnClick: uri = " + String.valueOf(uri));
                                    ShareUtils.uploadImageToFacebookServer(uri, UILImagePagerActivity.this);
                                }
                            }
                        });
                promptDialog.show();
            } else if (nt == NetworkType.wifiNetwork) {
                if(CameraUtil.isVideoFile(localFilePath))
                    uploadFileToElralioServer(imageUrls.elementAt(pager.getCurrentItem()));
                else {
                    ShareUtils.uploadImageToFacebookServer(uri, this);
                }
            } else if (nt == NetworkType.noNetwork) {
                ToastUtil.showMidToast(
                        ResourceManager.getContext(),
                        ResourceManager.getString(R.string.network_unconnect));
            }
        }
    }

    /**
     * Same flow as tryShareFacebook, but the file URL is captured once and used by both the dialog
     * and the direct path. Images go to ShareUtils.shareImageToWechatFriend with titleShare and an
     * empty description.
     */
    private void tryWechatfriend() {
        if (!isWeixinAvilible(this)) {
            showAlertDialog(getString(R.string.third_login_wechat_error_text));
        } else {
            thirdParty=ThirdParty.weixinFriend;
            final String fileUrlWechatFriend=imageUrls.elementAt(pager.getCurrentItem());
            NetworkType nt = isNetworkConnected();
            if (nt == NetworkType.cellularNetwork) {
                GlobalDialog promptDialog = new GlobalDialog(BaseActivity.currentActivity);
                promptDialog.setMessage(App.getInstance()
                        .getString(R.string.you_are_in_mobile_net));
                promptDialog.setTitleGone();
                promptDialog.setConfirmBtnText(
                        ResourceManager.getString(R.string.sure_to_upload));
                promptDialog.setShowCancelBtn(true);
                promptDialog.setOnConfirmClick
                        (new GlobalDialog.OnConfirmClick() {
                            @Override
                            public void OnClick(View view) {
                                if(CameraUtil.isVideoFile(fileUrlWechatFriend))
                                    uploadFileToElralioServer(fileUrlWechatFriend);
                                else
                                    ShareUtils.shareImageToWechatFriend(titleShare, "", fileUrlWechatFriend, UILImagePagerActivity.this);
                            }
                        });
                promptDialog.show();
            } else if (nt == NetworkType.wifiNetwork) {
                if(CameraUtil.isVideoFile(fileUrlWechatFriend))
                    uploadFileToElralioServer(fileUrlWechatFriend);
                else
                    ShareUtils.shareImageToWechatFriend(titleShare, "", fileUrlWechatFriend, UILImagePagerActivity.this);
            } else if (nt == NetworkType.noNetwork) {
                ToastUtil.showMidToast(
                        ResourceManager.getContext(),
                        ResourceManager.getString(R.string.network_unconnect));
            }
        }
    }

    /**
     * Same flow as tryWechatfriend, but images are posted through ShareUtils.shareImageToMoments.
     */
    private void tryShareMoments() {
        if (!isWeixinAvilible(this)) {
            showAlertDialog(getString(R.string.third_login_wechat_error_text));
        } else {
            thirdParty=ThirdParty.moments;
            final String fileUrlMoment=imageUrls.elementAt(pager.getCurrentItem());
            NetworkType nt = isNetworkConnected();
            if (nt == NetworkType.cellularNetwork) {
                GlobalDialog promptDialog = new GlobalDialog(BaseActivity.currentActivity);
                promptDialog.setMessage(App.getInstance()
                        .getString(R.string.you_are_in_mobile_net));
                promptDialog.setTitleGone();
                promptDialog.setConfirmBtnText(
                        ResourceManager.getString(R.string.sure_to_upload));
                promptDialog.setShowCancelBtn(true);
                promptDialog.setOnConfirmClick
                        (new GlobalDialog.OnConfirmClick() {
                            @Override
                            public void OnClick(View view) {
                                if(CameraUtil.isVideoFile(fileUrlMoment))
                                    uploadFileToElralioServer(fileUrlMoment);
                                else
                                    ShareUtils.shareImageToMoments(titleShare, "", fileUrlMoment, UILImagePagerActivity.this);
                            }
                        });
                promptDialog.show();
            } else if (nt == NetworkType.wifiNetwork) {
                if(CameraUtil.isVideoFile(fileUrlMoment))
                    uploadFileToElralioServer(fileUrlMoment);
                else
                    ShareUtils.shareImageToMoments(titleShare, "", fileUrlMoment, UILImagePagerActivity.this);
            } else if (nt == NetworkType.noNetwork) {
                ToastUtil.showMidToast(
                        ResourceManager.getContext(),
                        ResourceManager.getString(R.string.network_unconnect));
            }
        }
    }

    /**
     * The layout is set on the dialog window after show(). The single tvEnter button only
     * dismisses the dialog.
     */
    private void showAlertDialog(String content) {
        final Dialog dialog = new Dialog(this, R.style.myDialog);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_error);
        TextView tvTips = (TextView) window.findViewById(R.id.tvTips);
        tvTips.setText(content);
        window.findViewById(R.id.tvEnter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Returns wifiNetwork or cellularNetwork only for an active network that is connected and in
     * the CONNECTED state. Other types and any exception fall through to noNetwork.
     */
    public NetworkType isNetworkConnected() {
        try {
            ConnectivityManager conn = (ConnectivityManager) ResourceManager.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conn != null) {
                NetworkInfo network = conn.getActiveNetworkInfo();
                if (network != null && network.isConnected()
                        && network.getState() == NetworkInfo.State.CONNECTED) {
                    switch (network.getType()) {
                        case ConnectivityManager.TYPE_MOBILE:
                            return NetworkType.cellularNetwork;
                        case ConnectivityManager.TYPE_WIFI:
                            return NetworkType.wifiNetwork;
                    }
                }
            }
        } catch (Exception e) {
        }
        return NetworkType.noNetwork;
    }

    /**
     * Switches from the menu to the progress panel and puts "cancel" back on the shared button,
     * which uploadFailed may have changed to "reupload".
     */
    private void uploadingView() {
        hideLLMenu();
        viewState = HDImageViewState.uploadingFile;
        llUploadProgress.setVisibility(View.VISIBLE);
        btnCancelUpload.setText(ResourceManager.getString(R.string.cancel));
    }

    private void hideUploadView() {
        llUploadProgress.setVisibility(View.GONE);
    }

    /**
     * The panel stays open showing the failure text and the reupload button, and viewState becomes
     * uploadFileFailed so btnCancelUpload takes its retry branch.
     */
    private void uploadFailed() {
        viewState = HDImageViewState.uploadFileFailed;
        pbUploadFile.setVisibility(View.GONE);
        tvUploadProgress.setText(ResourceManager.getString(R.string.uploadFailure));
        btnCancelUpload.setText(ResourceManager.getString(R.string.reupload));
    }

    private void resetUploadProgress() {
        pbUploadFile.setVisibility(View.VISIBLE);
        pbUploadFile.setProgress(0);
        // Shows "0%" through the uploading_file_to_server format string, matching the progress bar
        // reset to 0.
        tvUploadProgress.setText(String.format(ResourceManager.getString(R.string.uploading_file_to_server), "0" + "%"));
    }

    /**
     * Closes the panel and resets it for the next upload, then shares according to thirdParty.
     * Facebook receives the server image link plus shareLink, WeChat targets receive the local
     * path plus shareLink, and reserver shares nothing.
     */
    private void uploadSuccess(String fileLocalPath, String imageLink) {
        viewState = HDImageViewState.uploadFileSuccess;
        pbUploadFile.setVisibility(View.VISIBLE);
        llUploadProgress.setVisibility(View.GONE);
        btnCancelUpload.setText(ResourceManager.getString(R.string.cancel));
        resetUploadProgress();
        switch (thirdParty) {
            case facebook:
                ShareUtils.shareLinkToFacebook(
                        imageLink,
                        titleShare,
                        shareLink,
                        this);
                break;
            case weixinFriend:
                ShareUtils.shareLinkToWechatFriend(
                        fileLocalPath,
                        titleShare,
                        shareLink,
                        this,
                        false);
                break;
            case moments:
                ShareUtils.shareLinkToMoments(
                        fileLocalPath,
                        titleShare,
                        shareLink,
                        this,
                        false);
                break;
        }
    }

    /**
     * @param fileLocalPath Video Path in android mobile devices
     */
    private void uploadFileToElralioServer(String fileLocalPath) {
        // While the phone is on the camera's Wi-Fi, the method shows the no-network toast and
        // stops before any request is made.
        CameraUtil.CameraWifiInfo cameraWifiInfo =  CameraUtil.isCameraWifi();
        if(cameraWifiInfo.isCameraWifi)  {
            ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.network_unconnect));
            return;
        }
        // 判断文件大小是否允许上传
        try {
            // The limit is decimal: 100*1000*1000 = 100,000,000 bytes. A failed size read is only
            // printed and the upload continues, and a missing file measures 0 and passes.
            File file = new File(fileLocalPath.replace("file://",""));
            long fileSize = getFileSize(file);
            long max100M = 100*1000*1000;
            if (fileSize > max100M) {
                showTipDialog(
                        ResourceManager.getString(R.string.video_too_large),
                        ResourceManager.getString(R.string.video_cant_lagger_than_100M),
                        ResourceManager.getString(R.string.confirm),
                        false);
                return;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // The progress dialog covers the pre-upload request. A missing backup user dismisses it
        // and aborts before anything is sent.
        showProgressDialog(ResourceManager.getString(R.string.picture_loading));
        UserBean user = UserBean.getUserBackup();
        if (user == null) {
            dismissProgressDialog();
            ToastUtil.showLongToast(this, "user null");
            return;
        }
        String userId = user.getSimpleId();
        String fileName = new File(fileLocalPath).getName();
        // The pre-upload reply is read this way: "-1" starts the full upload in uploadFile. Any
        // other text is parsed as a string map, and when both "image" and "url" are non-blank the
        // file counts as uploaded and sharing proceeds at once. A map lacking either field changes
        // nothing.
        EhHttpUtils.post(PropertiesUtils.AZURE_PRE_UPLOAD_URL.value(), null, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                LogUtils.d("result=" + result);
                dismissProgressDialog();
                if (StringUtil.equals(result, "-1")) {
                    uploadFile(fileLocalPath);
                } else {
                    Map<String, String> resultMap = null;
                    try {
                        resultMap = GsonUtil.getGson().fromJson(result, new TypeToken<Map<String, String>>() {
                        }.getType());
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    if (resultMap != null) {
                        String image = resultMap.get("image");
                        String url = resultMap.get("url");
                        if (!StringUtil.isBlank(image) && !StringUtil.isBlank(url)) {
                            shareLink = url;
                            // The bar is set to 100 before uploadSuccess, which resets it for the
                            // next upload.
                            pbUploadFile.setProgress(100);
                            uploadSuccess(fileLocalPath, image);
                        }
                    }
                }

            }

            @Override
            public void onFailure(HttpException error, String msg) {
                dismissProgressDialog();
                // Pre-upload failures go straight to the failed state, which makes btnCancelUpload
                // offer a retry.
                uploadFailed();
            }
        }, userId, fileName);
    }

    private void uploadFile(String fileLocalPath) {
        // Shows the panel at 0% before the thumbnail is built, so a failed thumbnail ends in the
        // failed state with a retry button.
        uploadingView();
        resetUploadProgress();
        String videoFileName = fileLocalPath;
        Bitmap myBitmap = VedioUtil.getVideoThumbnail(videoFileName, 100, 100,
                MediaStore.Images.Thumbnails.MINI_KIND);
        String thumFilePath = VedioUtil.saveBitmap(myBitmap, "Thum.JPEG");
        if (thumFilePath == null) {
            uploadFailed();
            return;
        }
        RequestParams params = new RequestParams();
        params.addBodyParameter("video", new File(fileLocalPath.replace("file://", "")));
        params.addBodyParameter("image", new File(thumFilePath.replace("file://", "")));

        // The upload URL is chosen between two string resources by
        // CommonUtils.isCurrentNetworkChinese(). The returned handle is stored so the cancel
        // controls can stop it.
        httpHandler = EhHttpUtils.post(CommonUtils.isCurrentNetworkChinese() ? ResourceManager
                .getString(R.string.file_upload_url_post2) :
                        ResourceManager
                                .getString(R.string.file_upload_url_post_internal2),
                params, new HttpCallback() {
                    @Override
                    public void onFailure(HttpException e, String arg1) {
                        Log.d(TAG, "onFailure: " + e + " " + arg1);
                        uploadFailed();
                    }

                    @Override
                    public void onSuccess(String result) {
                        // A "-2" reply shows the same too-large dialog as the local size check.
                        if (result.equals("-2")) {
                            showTipDialog(
                                    ResourceManager.getString(R.string.video_too_large),
                                    ResourceManager.getString(R.string.video_cant_lagger_than_100M),
                                    ResourceManager.getString(R.string.confirm),
                                    false);
                        } else {
                            try {
                                // Any other reply is parsed as UploadVedioResponseBean, and a
                                // parse exception is treated as an upload failure.
                                UploadVedioResponseBean responseBean = GsonUtil.getGson().fromJson(result,
                                        UploadVedioResponseBean.class);
                                shareLink = responseBean.getUrl();
                                uploadSuccess(fileLocalPath, responseBean.getImage());
                            } catch (Exception e) {
                                e.printStackTrace();
                                uploadFailed();
                            }
                        }
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                        super.onLoading(total, current, isUploading);
                        // Example: total 8,000,000 and current 2,000,000 give 0.25 * 100, so the
                        // bar and text show 25 and "25%". The double division keeps the fraction
                        // before the cast truncates it.
                        int progress = (int) (current / (double) total * 100);
                        pbUploadFile.setProgress(progress);
                        tvUploadProgress.setText(
                                String.format(
                                        ResourceManager.getString(R.string.uploading_file_to_server),
                                        progress + "%"));
                        // Each progress callback sets uploadingFile again, so back and the shade
                        // stay blocked until success or failure changes the state.
                        viewState = HDImageViewState.uploadingFile;
                    }
                }, UserBean.getUser().getSimpleId());
    }

    /**
     * 显示提醒弹窗
     * @param title 标题
     * @param message 内容
     * @param btnConfirmText 确认按钮的文字
     * @param isShowCancelBtn 是否显示取消按钮
     */
    private void showTipDialog(String title, String message, String btnConfirmText, boolean isShowCancelBtn) {
        // The confirm listener is empty, so the dialog only informs. It is built on
        // BaseActivity.currentActivity rather than on this activity.
        GlobalDialog promptDialog = new GlobalDialog(BaseActivity.currentActivity);
        promptDialog.setTitle(title);
        promptDialog.setMessage(message);
        promptDialog.setConfirmBtnText(btnConfirmText);
        promptDialog.setShowCancelBtn(isShowCancelBtn);
        promptDialog.setOnConfirmClick
                (new GlobalDialog.OnConfirmClick() {
                    @Override
                    public void OnClick(View view) {
                    }
                });
        promptDialog.show();
    }

    /**
     * Size is read with FileInputStream.available(), which returns an int, so the result cannot
     * exceed 2,147,483,647, still far above the caller's 100,000,000 limit. A missing file is
     * logged and reported as 0, and the stream is closed in finally.
     */
    private long getFileSize(File f) throws Exception {// 取得文件大小
        long size = 0;
        if (f.exists()) {
            FileInputStream fis = null;
            fis = new FileInputStream(f);
            try {
                size = fis.available();
            } finally {
                fis.close();
            }
        } else {
            Log.e("获取文件大小", "文件不存在!");
        }
        return size;
    }


    /**
     * Same error dialog as showAlertDialog(String) but it takes a string resource id; onError uses
     * it.
     */
    private void showAlertDialog(int resId) {
        final Dialog dialog = new Dialog(this, R.style.myDialog);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_error);
        TextView tvTips = (TextView) window.findViewById(R.id.tvTips);
        tvTips.setText(resId);
        window.findViewById(R.id.tvEnter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * A null path is reported as absent without building a File.
     */
    private boolean isFileExist(String filePath) {
        if (filePath == null) {
            return false;
        }
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * getCount reads imageUrls directly. After the list changes, a new adapter is set rather than
     * notifying this one.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        ImagePagerAdapter() {
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, final int position) {
            View imageLayout = inflater.inflate(R.layout.share_item_pager_image, view, false);
            PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            if (!CameraUtil.isVideoFile(imageUrls.elementAt(position))) {
                imageLayout.findViewById(R.id.btVideoPlay).setVisibility(View.INVISIBLE);
            } else {
                imageLayout.findViewById(R.id.btVideoPlay).setVisibility(View.VISIBLE);
                imageLayout.findViewById(R.id.btVideoPlay).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), VideoPlayActivity.class);
                        // In camera mode the CAMERA_GET_THM_URL text is removed and CameraUtil
                        // converts what remains. Otherwise getVideoOriginalPath maps the thumbnail
                        // back to the stored video.
                        if (mode.equals("Camera")) {
                            intent.putExtra("imageUrl", CameraUtil.convertPath(imageUrls.elementAt(position)
                                    .replace(PropertiesUtils.CAMERA_GET_THM_URL.value(), "")));
                        } else {

                            intent.putExtra("imageUrl", getVideoOriginalPath(imageUrls.elementAt(position)));
                        }
                        intent.putExtra("com.nostra13.example.universalimageloader.MODE", mode);
                        // Evaluates as (Camera and camera online) or Album, so Album playback does
                        // not require camera Wi-Fi.
                        if (mode.equals("Camera")&&isCameraOnline() ||mode.equals("Album")) {
                            startActivity(intent);
                        } else
                            ToastUtil.showMidToast(getApplicationContext(), ResourceManager.getString(R.string.operate_failed));
                    }
                });

            }
            // The spinner is shown until onResourceReady hides it. Each onException returns false,
            // leaving failure handling to Glide, so the spinner stays visible after a failed load.
            spinner.setVisibility(View.VISIBLE);
            final String videoPath=imageUrls.elementAt(position);
            if (CameraUtil.isVideoFile(videoPath)) {
                if (CameraUtil.isLocalFile(videoPath)) {
                    Glide.with(UILImagePagerActivity.this).load(Uri.fromFile(new File
                            (videoPath.replace("file://", ""))))
                            .fitCenter().crossFade().skipMemoryCache(true)
                            .listener(new RequestListener<Uri, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, Uri model, Target<GlideDrawable>
                                        target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, Uri model,
                                                               Target<GlideDrawable> target, boolean isFromMemoryCache,
                                                               boolean isFirstResource) {
                                    spinner.setVisibility(View.INVISIBLE);
                                    return false;
                                }
                            })
                            .into(imageView);
                } else {
                    // A remote video URL is passed to Glide exactly as stored.
                    Glide.with(UILImagePagerActivity.this).load(videoPath).fitCenter().crossFade()
                            .skipMemoryCache(true)
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable>
                                        target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model,
                                                               Target<GlideDrawable> target, boolean isFromMemoryCache,
                                                               boolean isFirstResource) {
                                    spinner.setVisibility(View.INVISIBLE);
                                    return false;
                                }
                            })
                            .into(imageView);
                }
            } else if (CameraUtil.isLocalFile(videoPath)) {
                Glide.with(UILImagePagerActivity.this).load(videoPath).fitCenter().skipMemoryCache(true).crossFade()
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                spinner.setVisibility(View.INVISIBLE);
                                return false;
                            }
                        })
                        .into(imageView);
            } else {
                // For a remote image the CAMERA_GET_THM_URL text is removed first, so Glide
                // requests the URL without that part.
                String urlGlide=videoPath.replace(PropertiesUtils
                        .CAMERA_GET_THM_URL.value(), "");
                Glide.with(UILImagePagerActivity.this).load(urlGlide).fitCenter().skipMemoryCache(true).crossFade()
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                spinner.setVisibility(View.INVISIBLE);
                                return false;
                            }
                        })
                        .into(imageView);
            }

            // The page is inserted at child index 0; ViewPager places pages by its own layout, not
            // by child order.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem returned as the key object.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * restoreState and saveState do nothing, so the adapter keeps no state across recreation;
         * only the position key is read back in onCreate.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * 第三方平台分享的回调函数
     */
    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> o) {
        // The callback thread is not assumed to be the UI thread, so the toast and the menu change
        // are posted with runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.shared_on));
                hideLLMenu();
            }
        });
    }

    /**
     * Every error is logged and closes the menu; only a missing WeChat client also shows an error
     * dialog.
     */
    @Override
    public void onError(Platform platform, int i, final Throwable throwable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run: onError() throwable = " + throwable.getMessage());
                if (throwable instanceof WechatClientNotExistException) {
                    showAlertDialog(R.string.third_login_wechat_error_text);
                }
                hideLLMenu();
            }
        });
    }

    /**
     * A cancelled share is logged and only closes the menu, on the UI thread.
     */
    @Override
    public void onCancel(Platform platform, int i) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run: onCancel() = cancel share");
                hideLLMenu();
            }
        });
    }

    /**
     * Touching outside does not close the dialog. Confirming cancels the download mission and
     * stores the URL in tempDeleteUrl before posting message 3 after mDeleteInterval, so the
     * handler finds the URL when it runs the camera delete.
     */
    private void showDeleteDownloadingItemsAlertDialog(final String url) {
        deleteDialog = new GlobalDialog(BaseActivity.currentActivity);
        deleteDialog.setTitleGone();
        deleteDialog.setCanceledOnTouchOutside(false);
        deleteDialog.setMessage(ResourceManager.getString(R.string.delete_this_downloading_item_do_you_confirm));
        deleteDialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
            @Override
            public void OnClick(View view) {
                deleteDialog.dismiss();
                mDownloadService.removeDowningMission(url);
                tempDeleteUrl=url;
                mHandler.sendEmptyMessageDelayed(3,CameraAlbumFragment.mDeleteInterval);
            }
        });
        deleteDialog.setShowCancelBtn(true);
        deleteDialog.show();
    }

}
