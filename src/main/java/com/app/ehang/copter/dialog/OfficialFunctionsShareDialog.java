/*
 * Shows a bottom-anchored sheet that shares one link record (title, description, picture, link) to
 * Facebook, WeChat friends, WeChat Moments or Sina Weibo, copies the link, or opens it in a
 * browser. onCreate starts ShareSDK and the Facebook SDK, stretches the window to screen width and
 * wires every button to onClick, and onDismiss stops ShareSDK again. The four social buttons first
 * require an internet connection that is not the camera's Wi-Fi. ShareSDK shares report back
 * through one shared listener, which shows the outcome and closes the sheet on the UI thread.
 */
package com.app.ehang.copter.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.dialog.base.BaseDialog;
import com.app.ehang.copter.utils.CameraUtil;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.NetUtils;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;

import java.util.HashMap;

public class OfficialFunctionsShareDialog extends BaseDialog implements View.OnClickListener{
    /**
     * Must be an Activity: the share listener casts it to Activity to reach runOnUiThread, and
     * initValues reads the screen width from its resources.
     */
    private Context context;

    TextView btn_cancel;
    TextView btn_facebook;
    TextView btn_moments;
    TextView btn_wechat;
    TextView btn_weibo;
    TextView btn_copy_link;
    TextView btn_browser;

    /**
     * May be null; every action in onClick then does nothing and leaves the sheet open.
     */
    OfficialFunctionBean functionBean = null;

    public OfficialFunctionsShareDialog(Context context, OfficialFunctionBean bean) {
        super(context, R.style.Theme_Dialog_From_Bottom);
        this.context = context;
        this.functionBean = bean;
    }
    private MyProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_official_functions_share);
        // ShareSDK is started against the static current activity rather than this dialog's
        // context; onDismiss stops it on the same activity, so the share helpers below rely on
        // this having run first.
        ShareSDK.initSDK(BaseActivity.currentActivity);
        FacebookSdk.sdkInitialize(ResourceManager.getContext());
        // The window is sized before the buttons are looked up; both need setContentView to have
        // run above.
        initValues();
        initView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Pairs with the initSDK call in onCreate, so each open of the sheet starts and stops
        // ShareSDK once.
        ShareSDK.stopSDK(BaseActivity.currentActivity);
    }

    private void initView() {
        btn_cancel = (TextView) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
        btn_facebook = (TextView) findViewById(R.id.btn_facebook);
        btn_facebook.setOnClickListener(this);
        btn_moments = (TextView) findViewById(R.id.btn_moments);
        btn_moments.setOnClickListener(this);
        btn_wechat = (TextView) findViewById(R.id.btn_wechat);
        btn_wechat.setOnClickListener(this);
        btn_weibo = (TextView) findViewById(R.id.btn_weibo);
        btn_weibo.setOnClickListener(this);
        btn_copy_link = (TextView) findViewById(R.id.btn_copy_link);
        btn_copy_link.setOnClickListener(this);
        btn_browser = (TextView) findViewById(R.id.btn_browser);
        btn_browser.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The four social cases share one gate: no network, or a phone joined to the camera's
        // Wi-Fi, gives a toast and leaves the sheet open. Otherwise the share starts, and for the
        // ShareSDK targets the sheet closes later from platformActionListener.
        switch (v.getId()) {
            case R.id.btn_facebook:
                if (!NetUtils.isConnectNet() || CameraUtil.isCameraWifi().isCameraWifi) {
                    ToastUtil.showLongToast(App.getInstance(), ResourceManager.getString(R.string.no_internet_connection_text));
                    break;
                } else {
                    if (functionBean != null) {
                        // The Facebook path never calls dismiss, so the sheet stays open behind
                        // the Facebook dialog.
                        shareLinkToFacebook(functionBean);
                    }
                    break;
                }
            case R.id.btn_moments:
                if (!NetUtils.isConnectNet() || CameraUtil.isCameraWifi().isCameraWifi) {
                    ToastUtil.showLongToast(App.getInstance(), ResourceManager.getString(R.string.no_internet_connection_text));
                    break;
                } else {
                    if (functionBean != null) {
                        shareLinkToMoments(functionBean);
                    }
                    break;
                }
            case R.id.btn_wechat:
                if (!NetUtils.isConnectNet() || CameraUtil.isCameraWifi().isCameraWifi) {
                    ToastUtil.showLongToast(App.getInstance(), ResourceManager.getString(R.string.no_internet_connection_text));
                    break;
                } else {
                    if (functionBean != null) {
                        shareLinkToWechatFriend(functionBean);
                    }
                    break;
                }
            case R.id.btn_weibo:
                if (!NetUtils.isConnectNet() || CameraUtil.isCameraWifi().isCameraWifi) {
                    ToastUtil.showLongToast(App.getInstance(), ResourceManager.getString(R.string.no_internet_connection_text));
                    break;
                } else {
                    if (functionBean != null) {
                        shareLinkToWeiBo(functionBean);
                    }
                    break;
                }
            case R.id.btn_copy_link:
                if (functionBean != null) {
                    // Copy needs no network check; it puts the raw link on the system clipboard,
                    // confirms with a toast and closes the sheet.
                    ClipboardManager cm = (ClipboardManager) App.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(functionBean.getLink());
                    ToastUtil.showLongToast(App.getInstance(), ResourceManager.getString(R.string.copy_link_text));
                    dismiss();
                }
                break;
            case R.id.btn_browser:
                if (functionBean != null) {
                    // Opening the browser leaves the sheet open, unlike copy.
                    CopterUtil.newInstance().openBrowser(BaseActivity.currentActivity, functionBean.link);
                }
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
            default:
                break;
        }
    }

    private void getOfficialFunction(final boolean isSilent, final ShareType type) {
        if (!NetUtils.isConnectNet() || (CameraUtil.isCameraWifi().isCameraWifi && !isSilent)) {
            ToastUtil.showLongToast(App.getInstance(), R.string.download_failed_please_try_again);
        } else {
            String lang = "0";
            if (!VoiceUtil.getInstance().isChinese()) {
                lang = "1";
            }
            if (!isSilent)
                showProgressDialog("");
            EhHttpUtils.post(PropertiesUtils.OFFICIAL_FUNCTION_URL.value(), new HttpCallback() {
                @Override
                public void onSuccess(String result) {
                    try {
                        functionBean = GsonUtil.getGson().fromJson(result, OfficialFunctionBean.class);
                        dismissProgressDialog();
                        if (!isSilent) {
                            switch (type) {
                                case wechat:
                                    shareLinkToWechatFriend(functionBean);
                                    break;
                                case weibo:
                                    shareLinkToWeiBo(functionBean);
                                    break;
                                case Moments:
                                    shareLinkToMoments(functionBean);
                                    break;
                                case facebook:
                                    shareLinkToFacebook(functionBean);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e(e.getMessage());
                    }
                }

                @Override
                public void onFailure(HttpException exception, String msg) {
                    LogUtils.d("failed=" + msg);
                    dismissProgressDialog();
                }
            }, lang);
        }
    }
    /**
     * Any progress dialog already showing is closed first, so at most one is on screen, and a
     * touch outside cannot cancel the new one.
     */
    protected void showProgressDialog(String msg) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new MyProgressDialog(BaseActivity.currentActivity, msg);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
    public MyProgressDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * Does nothing when no progress dialog exists or it is already hidden.
     */
    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Makes the sheet span the full screen width and sit at the bottom; on a 1080-pixel-wide
     * screen lp.width becomes 1080, while the height is left to the layout.
     */
    private void initValues() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        lp.width = dm.widthPixels;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
    }

    /**
     * Shared by the WeChat, Moments and Weibo shares. Each callback posts its toast or alert and
     * the dismiss through runOnUiThread, so the UI work happens on the main thread whichever
     * thread ShareSDK reports on.
     */
    PlatformActionListener platformActionListener = new PlatformActionListener() {
        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showLongToast(ResourceManager.getContext(), ResourceManager.getString(R.string.shared_on));
                    dismiss();
                }
            });
        }

        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            // A missing WeChat client gets a modal alert instead of a toast; it is a separate
            // dialog, so it stays up after this sheet closes.
            if (throwable instanceof WechatClientNotExistException) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlertDialog(R.string.wechat_not_installed_cannot_share);
                        dismiss();
                    }
                });
            } else
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showLongToast(ResourceManager.getContext(), ResourceManager.getString(R.string.share_failed));
                        dismiss();
                    }
                });

        }

        @Override
        public void onCancel(Platform platform, int i) {
            // A cancelled share is logged, then shown as a toast, and also closes the sheet.
            LogUtils.d("onCancel");
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showLongToast(ResourceManager.getContext(), ResourceManager.getString(R.string.stop_sharing));
                    dismiss();
                }
            });

        }
    };

    /**
     * Uri.parse throws on null, so the bean's link and picture must be set before a Facebook
     * share.
     */
    private void shareLinkToFacebook(OfficialFunctionBean functionBean) {
        ShareLinkContent slc = new ShareLinkContent.Builder()
                .setContentTitle(functionBean.getTitle())
                .setContentUrl(Uri.parse(functionBean.getLink()))
                .setImageUrl(Uri.parse(functionBean.getPicture()))
                .setContentDescription(functionBean.getContent())
                .build();
        ShareDialog shareDialog = new ShareDialog(BaseActivity.currentActivity);
        // AUTOMATIC lets the Facebook SDK pick how to present the share; when it reports it cannot
        // show, the user gets the not-installed alert and nothing is shared.
        if (shareDialog.canShow(slc, ShareDialog.Mode.AUTOMATIC)) {
            shareDialog.show(slc, ShareDialog.Mode.AUTOMATIC);
        } else {
            showAlertDialog(R.string.you_have_not_install_facebook_app);
        }
    }

    /**
     * Shares as a web page card to WeChat Moments; the result arrives in platformActionListener,
     * which also closes the sheet.
     */
    private void shareLinkToMoments(OfficialFunctionBean functionBean) {

        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setTitle(functionBean.getTitle());
        sp.setText(functionBean.getContent());
        sp.setImagePath(functionBean.getPicture());
        sp.setUrl(functionBean.getLink());

        // getPlatform needs the initSDK call from onCreate to have run.
        Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
        wechatMoments.setPlatformActionListener(platformActionListener);
        wechatMoments.share(sp);
    }

    private void share(OfficialFunctionBean functionBean){

    }
    /**
     * Same web page card as Moments but sent to a WeChat friend chat, with the picture passed as
     * an image URL.
     */
    private void shareLinkToWechatFriend(OfficialFunctionBean functionBean) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setTitle(functionBean.getTitle());
        sp.setText(functionBean.getContent());
        sp.setImageUrl(functionBean.getPicture());
        sp.setUrl(functionBean.getLink());

        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        wechat.setPlatformActionListener(platformActionListener);
        wechat.share(sp);
    }

    /**
     * Same web page card sent to Sina Weibo; success, error or cancel all end in
     * platformActionListener.
     */
    private void shareLinkToWeiBo(OfficialFunctionBean functionBean) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setTitle(functionBean.getTitle());
        sp.setText(functionBean.getContent());
        sp.setImageUrl(functionBean.getPicture());
        sp.setUrl(functionBean.getLink());

        Platform sinaWeibo = ShareSDK.getPlatform(SinaWeibo.NAME);
        sinaWeibo.setPlatformActionListener(platformActionListener);
        sinaWeibo.share(sp);
    }

    /**
     * Builds a standalone error dialog on the current activity with the given message resource;
     * only its tvEnter button closes it.
     */
    private void showAlertDialog(int resId) {
        final Dialog dialog = new Dialog(BaseActivity.currentActivity, R.style.myDialog);
        // The dialog is shown before its window content is set and before tvTips is looked up.
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_error);
        TextView tvTips = (TextView) window.findViewById(R.id.tvTips);
        tvTips.setText(resId);
        (window.findViewById(R.id.tvEnter)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public enum ShareType {
        wechat,
        weibo,
        Moments,
        facebook
    }

    /**
     * Plain holder for the four strings a share uses; a getter returns null for any field never
     * set.
     */
    public static class OfficialFunctionBean{
        private String picture;
        private String content;
        private String link;
        private String title;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getPicture() {
            return picture;
        }

        public void setPicture(String picture) {
            this.picture = picture;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }
}
