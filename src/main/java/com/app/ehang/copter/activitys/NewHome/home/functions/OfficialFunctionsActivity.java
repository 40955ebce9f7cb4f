/*
 * Fetches a JSON description, holding a title and a link, from a configured URL by HTTP POST with
 * a language code, then loads that link in a pull-to-refresh WebView. The shared progress bar
 * tracks first the POST download and then the page load. Any failure swaps the WebView for a
 * reload button, which fetches again. The share button stays hidden until a fetch succeeds and
 * then opens a share dialog built from the fetched data. Share results come back through the
 * PlatformActionListener callbacks.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.dialog.OfficialFunctionsShareDialog;
import com.app.ehang.copter.utils.CameraUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.NetUtils;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.HashMap;

public class OfficialFunctionsActivity extends BaseActivity implements
        PlatformActionListener {

    /**
     * These views are filled by ViewUtils.inject in onCreate and are null until then.
     */
    @ViewInject(R.id.webView)
    PullToRefreshWebView webView;
    @ViewInject(R.id.btn_reload)
    TextView btn_reload;
    @ViewInject(R.id.progressBar)
    ProgressBar progressBar;
    /**
     * Null until a successful fetch parses a result. The share button is hidden while a fetch is
     * pending or has failed, so the share dialog normally receives the bean from the last
     * successful fetch.
     */
    OfficialFunctionsShareDialog.OfficialFunctionBean functionBean = null;
    ActionBarBean actionBarBean = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.official_functions_layout);
        initActionbar();
        ViewUtils.inject(this);


        // Pull-to-refresh reloads the current page, and onPageFinished normally ends the refresh
        // indicator. If no URL was ever loaded, because the fetch failed, the indicator is ended
        // here instead.
        webView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
            @Override
            public void onRefresh(PullToRefreshBase<WebView> pullToRefreshBase) {
                pullToRefreshBase.getRefreshableView().reload();
                if (StringUtil.isBlank(webView.getRefreshableView().getUrl())) {
                    webView.onRefreshComplete();
                }
            }
        });
        webView.getRefreshableView().setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Page-load progress is already 0 to 100 and is passed straight to the bar, which
                // is made visible again if onPageFinished had hidden it.
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
                LogUtils.d("newProgress=" + newProgress);

            }
        });
        webView.getRefreshableView().setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // The page view is swapped for the reload button only when the main document
                // fails to load.
                if (request.isForMainFrame()) {
                    webView.setVisibility(View.GONE);
                    btn_reload.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // The same main-frame rule applies to pages that come back with an HTTP error
                // status.
                if (request.isForMainFrame()) {
                    webView.setVisibility(View.GONE);
                    btn_reload.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The bar is hidden once the page is done, and a pending pull-to-refresh is
                // closed.
                progressBar.setVisibility(View.GONE);
                if (webView.isRefreshing()) {
                    webView.onRefreshComplete();
                }
            }
        });

        btn_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title returns to the loading text and the WebView is shown again before the
                // fetch. If the fetch fails again, it swaps them back.
                btn_reload.setVisibility(View.GONE);
                setActionBarTitle(R.string.loading_text);
                if (webView.getVisibility() != View.VISIBLE) {
                    webView.setVisibility(View.VISIBLE);
                }
                getOfficialFunction(false);
            }
        });
        getOfficialFunction(false);

    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.shared_on));
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {

    }

    @Override
    public void onCancel(Platform platform, int i) {

    }

    /**
     * isSilent only relaxes the camera Wi-Fi check, and both callers in this class pass false. The
     * share button is hidden on entry and shown again only after a successful parse.
     */
    private void getOfficialFunction(boolean isSilent) {
        if (getRightButton() != null) {
            getRightButton().setVisibility(View.GONE);
        }
        // With no network, or while on the camera's Wi-Fi and not silent, no request is sent. The
        // page goes straight to the failed state with the bar reset to 0.
        if (!NetUtils.isConnectNet() || (CameraUtil.isCameraWifi().isCameraWifi && !isSilent)) {
            ToastUtil.showMidToast(this, R.string.download_failed_please_try_again);
            webView.setVisibility(View.GONE);
            btn_reload.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            setActionBarTitle(R.string.loading_failed_text);

        } else {
            // Setting the bar to 10 shows some progress before the response starts arriving.
            progressBar.setProgress(10);
            // The language code sent with the request is "0" when VoiceUtil reports Chinese and
            // "1" otherwise.
            String lang = "0";
            if (!VoiceUtil.getInstance().isChinese()) {
                lang = "1";
            }
            EhHttpUtils.post(PropertiesUtils.OFFICIAL_FUNCTION_URL.value(), new HttpCallback() {
                @Override
                public void onSuccess(String result) {
                    // A parse or load exception is logged and shown as a failed load: the share
                    // button is hidden and the reload button is shown.
                    try {
                        // Gson returns null for an empty body. The getLink call below then throws,
                        // and the catch handles it like any other parse failure.
                        functionBean = GsonUtil.getGson().fromJson(result, OfficialFunctionsShareDialog.OfficialFunctionBean.class);
                        dismissProgressDialog();
                        if (getRightButton() != null) {
                            getRightButton().setVisibility(View.VISIBLE);
                        }
                        // JavaScript and plugins are enabled on each success, before the fetched
                        // link is loaded.
                        webView.getRefreshableView().getSettings().setJavaScriptEnabled(true);
                        webView.getRefreshableView().getSettings().setPluginState(WebSettings.PluginState.ON);
                        webView.getRefreshableView().loadUrl(functionBean.getLink());
                        setActionBarTitle(functionBean.getTitle());
                    } catch (Exception e) {
                        LogUtils.e(e.getMessage());
                        dismissProgressDialog();
                        if (getRightButton() != null) {
                            getRightButton().setVisibility(View.GONE);
                        }
                        webView.setVisibility(View.GONE);
                        btn_reload.setVisibility(View.VISIBLE);
                        setActionBarTitle(R.string.loading_failed_text);
                    }
                }

                @Override
                public void onFailure(HttpException exception, String message) {
                    LogUtils.d("failed=" + message);
                    dismissProgressDialog();
                    webView.setVisibility(View.GONE);
                    btn_reload.setVisibility(View.VISIBLE);
                    setActionBarTitle(R.string.loading_failed_text);
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                    super.onLoading(total, current, isUploading);
                    // Download progress is scaled to 0 to 100. For example, 512 of 2048 bytes
                    // gives 0.25 × 100 = 25.
                    int progress = (int) (((double) current / (double) total) * 100);
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    LogUtils.d("progress=" + progress);
                    progressBar.setProgress(progress);
                }
            }, lang);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Built before ViewUtils.inject runs, so it touches no injected view. The title starts as the
     * loading text until a fetch sets the fetched title or the failed text.
     */
    private void initActionbar() {
        actionBarBean = ActionBarBean.build().setTitle(getString(R.string.loading_text)).setLeftButton(R.mipmap.functions_iocn_close).setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }).setRightButton(R.mipmap.functions_icon_share).setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses functionBean as it is when tapped. The button is visible only after a
                // successful fetch.
                OfficialFunctionsShareDialog dialog = new OfficialFunctionsShareDialog(currentActivity, functionBean);
                dialog.show();
            }
        });

        initActionBar(actionBarBean);

    }
}
