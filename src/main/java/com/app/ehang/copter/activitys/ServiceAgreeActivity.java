/*
 * Shows the terms of service in a WebView under an action bar whose back button closes the screen.
 * The page URL comes from string resources: the Chinese one when StringUtil.isChinese() is true,
 * the English one otherwise.
 */
package com.app.ehang.copter.activitys;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.utils.StringUtil;

/**
 * 服务协议
 */
public class ServiceAgreeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_agree);

        showDisClamers();

        ActionBarBean actionBarBean = ActionBarBean.build()
                .setTitle(getString(R.string.terms_of_service))
                .setLeftButton(R.mipmap.icon_back)
                .setLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        initActionBar(actionBarBean);
        showDisClamers();
    }


    /**
     * 显示免责声明
     */
    private void showDisClamers() {
        WebView webView = (WebView) this.findViewById(R.id.tvDisclaimers);
        webView.getSettings().setJavaScriptEnabled(true);

        String str;
        if (StringUtil.isChinese()) {
            str = App.getInstance().getString(R.string.url_agreement_ch);
        } else {
            str = App.getInstance().getString(R.string.url_agreement_en);
        }
        webView.loadUrl(str);
        webView.setWebViewClient(new HelloWebViewClient());
    }


    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each clicked link is loaded into this same WebView, and returning true marks the URL
            // as handled here, so navigation is not handed to the system.
            view.loadUrl(url);
            return true;
        }
    }


}
