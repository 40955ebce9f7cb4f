/*
 * Shows a flight ranking page: a bundled HTML page is loaded into a WebView, the current user's
 * ranking JSON is fetched from the server, and that JSON is pushed into the page through
 * JavaScript. A Handler orders the steps: message 0 loads the page and falls through to message 1,
 * which fetches, and each finished load of the start page can queue another message 1. The flags
 * isInitial and isLoadingState are shared by the page client, the fetch callbacks and the share
 * button, and keep fetches from overlapping. Sharing asks the page for its current type and rank,
 * requests a link from the server with the stored reply, then opens a share dialog; ShareSDK
 * reports the outcome through the PlatformActionListener methods.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.ranking;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.functions.share.ShareDialog;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.CameraUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.NetUtils;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.facebook.FacebookSdk;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.LogUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * 飞行排名页面：
 * 获取飞行排名的数据并在h5页面中展示
 */
public class FlightRankingsActivity extends BaseActivity implements PlatformActionListener{

    private String TAG = "FlightRankingsActivity";

    /**
     * Set to null in onDestroy; the failure callback and the pause and resume hooks check for null
     * before using it.
     */
    private WebView webView;
    public Handler handler;
    /**
     * One instance serves both ways: it is injected into the page, and Java uses it to call the
     * page's functions.
     */
    final JavaScriptInterface myJavaScriptInterface = new JavaScriptInterface(this);
    /**
     * Last raw ranking reply handed to the page; stays empty until a fetch succeeds and parses.
     */
    public String jsonRanking = "";
    /**
     * Set true when the start page finishes loading, so that load queues only one fetch; every
     * fetch path sets it back to false, so the next reload from the refresh button can queue
     * another.
     */
    private boolean isInitial = false;
    /**
     * Static, so one object is shared by every instance of this activity; it is replaced in
     * onCreate and on each reply from the page, and the share-link response fills in shareLink.
     */
    public static ShareContent shareContent;
    public RankingBean rankingBean = new RankingBean();
    /**
     * Kept verbatim because it is posted back as the "data" parameter when a share link is
     * requested.
     */
    public String rankingResultFromServer = "";
    /**
     * onPageFinished compares against this exact string, so other URLs that finish loading never
     * start a fetch.
     */
    private String sStartUrl = "file:///android_asset/FlightHtml/flightRanking/flightRank.html";
    /**
     * True from the moment a fetch is queued until it ends; while it is true the share button does
     * nothing and page loads queue no fetch.
     */
    private boolean isLoadingState = false;
    private ImageButton loading;
    /**
     * Built and attached only once, on the first fetch.
     */
    private View.OnTouchListener refreshListener = null;

    ActionBarBean actionBarBean = null;
    ShareDialog shareDialog = null;
    Dialog notInstallAlertDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flight_rankings_layout);
        //初始化飞行排名分享分享的信息
        shareContent = new ShareContent();
        ShareSDK.initSDK(this);
        if(!FacebookSdk.isInitialized()){
            FacebookSdk.sdkInitialize(ResourceManager.getContext());
        }
        initActionbar();

        webView = (WebView) findViewById(R.id.webView);
        // Created with no explicit Looper in onCreate, so it binds to the main thread and both
        // messages run there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    // Case 0 has no break: after loading the page it falls into case 1 and fetches
                    // at once, without waiting for the page to finish.
                    case 0:
                        //展示webView的内容，随后继续获取排行数据
                        showWebView();
                    case 1:
                        //获取jsonRanking
                        getRankingData();
                        break;
                }
            }
        };
        //延迟加载webView展示
        handler.sendEmptyMessageDelayed(0 , 500);
    }

    //查询飞行排名的数据：通过接口，根据用户id
    private void getRankingData() {
        // Set before anything else so the page-finish callback and the share button both see a
        // fetch in progress.
        isLoadingState = true;
        //获取actionbar上的刷新按钮
        loading = getActionBarLoading();
        SetLoadingVisibility(true);
        if(refreshListener == null){
            // On release this reloads the page rather than fetching directly; the fetch follows
            // from onPageFinished, which works because every fetch path has reset isInitial to
            // false.
            refreshListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // showLoading disables the button, and a disabled view does not pass touches
                    // to its touch listener, so taps only arrive here between fetches.
                    switch (event.getActionMasked()){
                        case MotionEvent.ACTION_DOWN:
                            loading.setBackgroundColor(ResourceManager.getResources().getColor(R.color.c2_1));
                            break;
                        case MotionEvent.ACTION_UP:
                            loading.setBackgroundColor(ResourceManager.getResources().getColor(R.color.c2));
                            showLoading();
                            //刷新页面
                            showWebView();
                            break;
                    }
                    // Returning true consumes the whole gesture, so the button's own click
                    // handling never runs.
                    return true;
                }
            };
            loading.setOnTouchListener(refreshListener);
        }
        showLoading();
        // With no network, or when connected to the camera's Wi-Fi, no request is sent: a toast is
        // shown, both flags are reset and the spinner stops, so refresh works again.
        if (!NetUtils.isConnectNet() || CameraUtil.isCameraWifi().isCameraWifi) {
            //网络未连接或者连接上相机wifi，弹出加载失败的提示
            ToastUtil.showMidToast(ResourceManager.getContext(),R.string.download_failed_please_try_again);
            isInitial = false;
            isLoadingState = false;
            showRefresh();
        }else {
            //网络连接正常
               final UserBean user = UserBean.getUser();
               if(user != null){
                   //获取飞行排名
                   EhHttpUtils.post(PropertiesUtils.FLIGHT_RANKING_RUL.value(), new HttpCallback() {
                       @Override
                       public void onSuccess(String result) {
                           try {
                               //加载控件停止动画
                               showRefresh();
                               //测试服务器返回的数据内容
                               LogUtils.d("result=" + result);
                               // Stored before parsing, so the share request can still send it if
                               // the parse fails; in that case the catch logs the error and the
                               // page gets no data.
                               rankingResultFromServer = result;
                               rankingBean = GsonUtil.getGson().fromJson(result, RankingBean.class);
                               jsonRanking = result;
                               myJavaScriptInterface.initListData(jsonRanking);
                           }catch (Throwable error){
                               logger.writeLog(TAG + " post FLIGHT_RANKING_RUL error: " + error);
                           } finally{
                               // Runs on success and on a caught error alike, so refresh and share
                               // become usable again either way.
                               isInitial = false;
                               isLoadingState = false;
                           }

                       }

                       @Override
                       public void onFailure(HttpException exception, String message) {
                           isInitial = false;
                           isLoadingState = false;
                           //加载控件停止动画
                           showRefresh();
                           if(webView != null){
                               // Tells the page the fetch failed by calling its networkOffline
                               // function.
                               webView.loadUrl("javascript: networkOffline()");
                           }
                       }

                       @Override
                       public void onLoading(long total, long current, boolean isUploading) {
                           super.onLoading(total, current, isUploading);
                           int progress = (int)(current / (double) total * 100);
                       }
                   }, user.getSimpleId());
               }else{
                   // Without a logged-in user nothing is requested; the flags are reset and the
                   // spinner stops.
                   isInitial = false;
                   isLoadingState = false;
                   showRefresh();
               }
        }
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        super.onEventMainThread(event);
        // Only the two progress-dialog events are handled here; everything else goes only to the
        // superclass.
        switch (event.getEventType()){
            case SHOW_PROGRESS_DIALOG:
                showProgressDialog(ResourceManager.getString(R.string.picture_loading) , true);
                break;
            case DISMISS_PROGRESS_DIALOG:
                dismissProgressDialog();
                break;
        }
    }

    /**
     * 展示加载
     */
    private void showLoading(){
        // Swaps in the refreshing icon, spins it at constant speed and disables the button until
        // showRefresh runs.
        if(loading != null){
            loading.setImageResource(R.mipmap.icon_refreshing);
            Animation animation = AnimationUtils.loadAnimation(App.getInstance(), R.anim.rotate);
            LinearInterpolator lir = new LinearInterpolator();
            animation.setInterpolator(lir);
            loading.startAnimation(animation);
            loading.setEnabled(false);
        }
    }

    /**
     * 加载完成
     */
    private void showRefresh(){
        // Reverses showLoading: enables the button, stops the spin and restores the refresh icon.
        if(loading != null){
            loading.setEnabled(true);
            loading.clearAnimation();
            loading.setImageResource(R.mipmap.icon_refresh_record);
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed and nulled so later callbacks that test for null skip it.
        ShareSDK.stopSDK(this);
        if(webView != null){
            webView.destroy();
            webView = null;
        }
        LogUtils.d("onDestroy");
        super.onDestroy();
    }


    /**
     * 初始化actionBar
     */
    private void initActionbar() {
        actionBarBean = ActionBarBean.build().setTitle(ResourceManager.getString(R.string.fly_ranking))
                                             .setLeftButton(R.mipmap.icon_back)
                                             .setLeftButtonClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                     finish();
                                                 }
                                             })
                                             .setRightButton(R.mipmap.icon_share_record)
                                             .setRightButtonClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Ignored while a fetch runs; otherwise a progress
                                                        // dialog stays up until the page's reply or the link
                                                        // request settles.
                                                        if(!isLoadingState){
                                                            showProgressDialog(ResourceManager.getString(R.string.creating_h5_ranking));
                                                            //向h5发起分享相关信息的请求，拿到后再从服务器请求分享链接
                                                            myJavaScriptInterface.getShareLink(new ValueCallback<String>() {
                                                                @SuppressLint("NewApi")
                                                                @Override
                                                                public void onReceiveValue(String value) {
                                                                    Log.d(TAG, "onReceiveValue: value = " + value);
                                                                    // evaluateJavascript hands back the script result as
                                                                    // JSON text, which is "null" when the page returns
                                                                    // null or nothing; then the dialog is dismissed and
                                                                    // nothing is requested.
                                                                    if(!value.equals("null")){
                                                                        //将h5页面返回的信息转化为java对象
                                                                        RankingReturnBean rankingReturnBean = GsonUtil.getGson().fromJson(value, RankingReturnBean.class);
                                                                        //记录分享的数据
                                                                        shareContent = new ShareContent();
                                                                        shareContent.shareType = rankingReturnBean.type;
                                                                        shareContent.shareRanking = rankingReturnBean.rank;
                                                                        //分享链接从服务器获取
                                                                        final UserBean user = UserBean.getUser();
                                                                        RequestParams params = new RequestParams();
                                                                        // The raw ranking reply goes as the body field
                                                                        // "data"; the user id, share type and language code
                                                                        // are passed as further arguments.
                                                                        params.addBodyParameter("data", rankingResultFromServer);
                                                                        EhHttpUtils.post(PropertiesUtils.GET_RANKING_SHARE_LINK.value(),params,new HttpCallback() {
                                                                            @Override
                                                                            public void onStart() {
                                                                                super.onStart();
                                                                            }

                                                                            @Override
                                                                            public void onSuccess(String result) {
                                                                                //分享链接的记录
                                                                                shareContent.shareLink = result;
                                                                                //对话框的消除
                                                                                dismissProgressDialog();
                                                                                //弹出分享框
                                                                                if(result.equals("-1")){
                                                                                    Log.d(TAG, "onSuccess: \u670d\u52a1\u5668\u5206\u4eab\u94fe\u63a5\u6709\u5f02\u5e38 result = -1");
                                                                                    ToastUtil.showMidToast(ResourceManager.getContext(),ResourceManager.getString(R.string.share_failed));
                                                                                }else{
                                                                                    ShareDialog.Builder dialogBuild = new ShareDialog.Builder(FlightRankingsActivity.this , ShareDialog.ShareDialogType.ranking);
                                                                                    shareDialog = dialogBuild.create();
                                                                                    shareDialog.show();
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onFailure(HttpException exception, String message) {
                                                                                // On a network failure the progress dialog closes
                                                                                // and a retry toast is shown.
                                                                                dismissProgressDialog();
                                                                                ToastUtil.showMidToast(ResourceManager.getContext(),ResourceManager.getString(R.string.network_bad_please_retry));
                                                                            }
                                                                        },user.getSimpleId(),rankingReturnBean.type,VoiceUtil.getInstance().getChineseCode());
                                                                    }else{
                                                                        dismissProgressDialog();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
        //初始化actionbar
        initActionBar(actionBarBean);
    }

    /**
     * 加载显示H5
     */
    @SuppressLint("JavascriptInterface")
    private void showWebView() {
        try {
            //容器实例与h5交互
            WebSettings wSettings = webView.getSettings();
            // JavaScript must be on before the page loads, or the Elralio object and the JS calls
            // below cannot work.
            wSettings.setJavaScriptEnabled(true);
            //容器与h5的交互注入Ehang对象
            webView.addJavascriptInterface(myJavaScriptInterface, "Elralio");
            // 页面加载完成后获取排行数据
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    //确保只加载一次
                    if(!isInitial && url.equals(sStartUrl)){
                        isInitial = true;
                        //当前未在获取排行数据时才发起获取
                        if(!isLoadingState){
                            isLoadingState = true;
                            handler.sendEmptyMessageDelayed(1,500);
                        }
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }
            });
            // Each call reapplies the settings, interface and client, then reloads the start page;
            // the refresh button depends on this.
            webView.loadUrl(sStartUrl);
        } catch (Exception e) {
            // Any failure while setting up or loading is only printed, and no fetch is queued.
            e.printStackTrace();
        }
    }

    //h5页面对java对象的数据交互对象
    public class JavaScriptInterface {

        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        //向h5传递排行列表数据
        public void initListData(final String jsonResult) {
            // Posted to the UI thread so it works whatever thread the HTTP callback runs on, since
            // the WebView is touched only there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //向h5传jsonResult数据
                    String payload = jsonResult == null ? "null" : jsonResult;
                    webView.loadUrl("javascript: initListData(JSON.parse(" + toJsStringLiteral(payload) + "))");
                    Log.d(TAG,"======= run: initListData!!!!");
                }
            });
        }

        public void getShareLink(ValueCallback<String> callbacks){
            // evaluateJavascript exists from API 19 and delivers its result on the UI thread; on
            // older versions nothing is evaluated and the callback is never invoked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript("javascript: getCurrentShareTypeAndroid()", callbacks);
            }
        }
    }

    /**
     * 飞行排名分享的数据信息
     * shareLink ： 分享链接
     * shareType ： 分享的类型
     * shareRanking ： 分享的排名
     */

    public static class ShareContent{
        /**
         * All three fields start empty; shareType and shareRanking come from the page, and
         * shareLink comes from the server.
         */
        public String shareLink = "";
        public String shareType = "";
        public String shareRanking = "";
        public ShareContent(){
            shareLink = "";
            shareType = "";
            shareRanking = "";
        }
    }


    /**
     * 分享的回调
     */

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        // Closes the share dialog and any progress dialog, then shows the success toast on the UI
        // thread so this works whatever thread ShareSDK calls from.
        Log.d(TAG, "onComplete: shared");
        if(shareDialog != null)
            shareDialog.dismiss();
        dismissProgressDialog();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showMidToast(ResourceManager.getContext() , ResourceManager.getString(R.string.shared_on));
            }
        });
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        Log.d(TAG, "onComplete: error");
        if(shareDialog != null)
            shareDialog.dismiss();
        // A missing WeChat client gets an explanatory dialog; any other error gets a toast, and
        // its throwable is written to the log when present.
        if(throwable instanceof WechatClientNotExistException){
            FlightRankingsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlertDialog("" , ResourceManager.getString(R.string.wechat_not_installed_cannot_share));
                }
            });
        }else{
            FlightRankingsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showMidToast(ResourceManager.getContext() , ResourceManager.getString(R.string.share_failed));
                }
            });
            if(throwable != null){
                String log = TAG + "======= onErrorShare : throwable = " + throwable;
                Log.d(TAG, "onError: log = " + log);
                logger.writeLog(log);
            }
        }
        // Reached on both branches, so the progress dialog always closes after an error.
        dismissProgressDialog();
    }

    @Override
    public void onCancel(Platform platform, int i) {
        // A cancelled share only closes the dialogs, with no message.
        Log.d(TAG, "onComplete: cancel");
        if(shareDialog != null)
            shareDialog.dismiss();
        dismissProgressDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(webView != null){
            // WebView timers are paused for every WebView in the process, not just this one, and
            // onResume resumes them.
            webView.pauseTimers();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(webView != null){
            webView.resumeTimers();
        }
    }

    /**
     * 微信未安装的提示对话框
     */
    private void showAlertDialog(String title, String content){
        // The dialog is created once and reused; its content view and texts are set again on every
        // show.
        if(notInstallAlertDialog == null){
            notInstallAlertDialog = new Dialog(FlightRankingsActivity.this, R.style.myDialog);
        }
        notInstallAlertDialog.show();
        Window phoneDialogWindow = notInstallAlertDialog.getWindow();
        phoneDialogWindow.setContentView(R.layout.dialog_error);
        TextView tvTips = (TextView)phoneDialogWindow.findViewById(R.id.tvTips);
        TextView tvTitle = (TextView)phoneDialogWindow.findViewById(R.id.tvTitle);
        // The title view is hidden, so the title argument has no visible effect.
        tvTitle.setVisibility(View.GONE);
        tvTitle.setText(title);
        tvTips.setText(content);
        View tvEnter = phoneDialogWindow.findViewById(R.id.tvEnter);
        tvEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notInstallAlertDialog.dismiss();
            }
        });
    }

    /**
     * 正在分享的对话框
     */
    public void showLoadingDialog() {
        // Uses the sharing text; onComplete, onError and onCancel each dismiss this dialog.
        showProgressDialog(ResourceManager.getString(R.string.sharing));
    }

    private static String toJsStringLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length() * 2 + 2);
        sb.append('\'');
        // Characters outside the BMP are escaped as two separate surrogate units, which JavaScript
        // joins back into one character.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                // Locale.US keeps the formatting independent of the device locale, so it always
                // yields four hex digits.
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }
}
