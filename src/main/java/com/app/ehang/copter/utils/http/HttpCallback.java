package com.app.ehang.copter.utils.http;

import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

/**
 * Callback of EhHttpUtils, on the main thread: the reply's text goes to onSuccess(String); a failed request to
 * onFailure(HttpException, reason phrase). onStart, onLoading and onCancelled may be overridden.
 */
public abstract class HttpCallback extends RequestCallBack<String> {

    public abstract void onSuccess(String result);

    @Override
    public void onSuccess(ResponseInfo<String> responseInfo) {
        onSuccess(responseInfo.result);
    }
}
