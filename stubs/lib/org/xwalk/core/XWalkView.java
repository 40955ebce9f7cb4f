/* Stand-in for Crosswalk's org.xwalk.core.XWalkView (the Crosswalk web view), on android.webkit.WebView. */
package org.xwalk.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XWalkView extends WebView {

    public XWalkView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Crosswalk runs scripts and keeps DOM storage by default; the pages in assets rely on both.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAllowFileAccessFromFileURLs(true);
    }

    /** Loads url; with content, shows content with url as its base. A javascript: url is run in the page. */
    public void load(String url, String content) {
        if (content != null) {
            loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        } else if (url != null && url.startsWith("javascript:")) {
            evaluateJavascript(url.substring("javascript:".length()), null);
        } else {
            loadUrl(url);
        }
    }

    /** Every navigation of the page and every load event goes to the resource client. */
    public void setResourceClient(final XWalkResourceClient client) {
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return client.shouldOverrideUrlLoading(XWalkView.this, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return client.shouldInterceptLoadRequest(XWalkView.this, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                client.onLoadStarted(XWalkView.this, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                client.onLoadFinished(XWalkView.this, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                client.onReceivedLoadError(XWalkView.this, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                client.onReceivedSslError(XWalkView.this, proceed -> {
                    if (Boolean.TRUE.equals(proceed)) handler.proceed(); else handler.cancel();
                }, error);
            }
        });
    }

    public void onShow() {
        onResume();
    }

    public void onHide() {
        onPause();
    }

    public void onDestroy() {
        destroy();
    }
}
