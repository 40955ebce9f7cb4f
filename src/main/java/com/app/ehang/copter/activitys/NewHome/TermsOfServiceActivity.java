/*
 * Shows the terms-of-service page in a pull-to-refresh web view, loading url_agreement_ch when
 * VoiceUtil reports Chinese and url_agreement_en otherwise. The chrome client feeds the progress
 * bar. The view client hides the bar when a page finishes and ends any pull refresh that is still
 * running. A main-frame load error swaps the web view for a reload button, and that button swaps
 * them back and reloads. The action bar starts with the loading text as its title and a close
 * button, and the title is changed to the terms text once the load has been issued.
 */
package com.app.ehang.copter.activitys.NewHome;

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

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 描述：用户协议、隐私条款Activity
 */
public class TermsOfServiceActivity extends BaseActivity{

    /**
     * These views are null until ViewUtils.inject runs in onCreate.
     */
    @ViewInject(R.id.btn_reload)
    TextView btn_reload;
    @ViewInject(R.id.progressBar)
    ProgressBar progressBar;
    @ViewInject(R.id.webView)
    PullToRefreshWebView webView;

    /**
     * Built in initActionbar and kept so the close-button listener stays attached to this
     * activity.
     */
    ActionBarBean actionBarBean = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_service);
        // Must come after setContentView, so the layout's views exist, and before any listener
        // setup below, because that setup dereferences the injected fields.
        ViewUtils.inject(this);
        // Sets a placeholder loading title, which is replaced after loadUrl is called.
        initActionbar();
        webView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
            @Override
            public void onRefresh(PullToRefreshBase<WebView> refreshView) {
                // Pull-to-refresh reloads the current page, and onPageFinished normally clears the
                // refresh indicator.
                refreshView.getRefreshableView().reload();
                // When no URL has been loaded there is no page load that could clear the
                // indicator, so it is cleared here at once.
                if(StringUtil.isBlank(webView.getRefreshableView().getUrl())){
                    webView.onRefreshComplete();
                }
            }
        });
        webView.getRefreshableView().setWebChromeClient(new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // onPageFinished hides the bar, so the bar is shown again on the first progress
                // callback of each later load, such as a reload or a pull refresh.
                if(progressBar.getVisibility()!= View.VISIBLE){
                    progressBar.setVisibility(View.VISIBLE);
                }
                // WebView reports newProgress from 0 to 100, which matches the progress bar's
                // default maximum.
                progressBar.setProgress(newProgress);
                LogUtils.d("newProgress="+newProgress);
            }
        });

        webView.getRefreshableView().setWebViewClient(new WebViewClient() {

            // This overload reports a failed request of any kind on the page, not only the main
            // document. Only a failure of the main document hides the web view and shows the reload button.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (!request.isForMainFrame()) {
                    return;
                }
                webView.setVisibility(View.GONE);
                btn_reload.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // An HTTP error response for the page itself takes the same path as a network
                // error.
                super.onReceivedHttpError(view, request, errorResponse);
                if (!request.isForMainFrame()) {
                    return;
                }
                webView.setVisibility(View.GONE);
                btn_reload.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the bar after every finished load, including loads that ended in an error.
                progressBar.setVisibility(View.GONE);
                // Ends the pull indicator only when a pull refresh started this load, not after
                // the initial load or a button reload.
                if(webView.isRefreshing()){
                    webView.onRefreshComplete();
                }

            }
        });
        btn_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes the error state before reloading, so the page is visible again while it
                // loads.
                btn_reload.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.getRefreshableView().reload();
            }
        });
        try {
            // JavaScript and plugins are turned on for the agreement page before its URL is
            // loaded.
            webView.getRefreshableView().getSettings().setJavaScriptEnabled(true);
            webView.getRefreshableView().getSettings().setPluginState(WebSettings.PluginState.ON);

            String urlTerm;
            if (VoiceUtil.getInstance().isChinese()) {
                urlTerm = ResourceManager.getString(R.string.url_agreement_ch);
            } else {
                urlTerm = ResourceManager.getString(R.string.url_agreement_en) ;
            }
            webView.getRefreshableView().loadUrl(urlTerm);
            setActionBarTitle(ResourceManager.getString(R.string.terms_of_service));
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
        }

    }

    private void initActionbar() {
        // The left button closes the screen with finish, which is the only exit this activity sets
        // up.
        actionBarBean = ActionBarBean.build().setTitle(getString(R.string.loading_text))
                .setLeftButton(R.mipmap.functions_iocn_close).setLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        initActionBar(actionBarBean);
    }
}
