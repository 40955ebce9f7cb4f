/* Stand-in for Crosswalk's org.xwalk.core.XWalkResourceClient: the load callbacks of an XWalkView, called by its WebViewClient. */
package org.xwalk.core;

import android.net.http.SslError;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;

public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    /** True when the app handles url itself and the view does not navigate to it. */
    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }

    /** A response to use instead of loading url; null loads it as usual. */
    public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
        return null;
    }

    public void onLoadStarted(XWalkView view, String url) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }

    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
    }

    /** By default a page with a certificate error is not loaded. */
    public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
        callback.onReceiveValue(false);
    }
}
