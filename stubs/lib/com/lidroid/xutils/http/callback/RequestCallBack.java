// Stands in for xUtils 2 (com.lidroid.xutils): what a request reports, always on the main thread:
// onStart, then onLoading while bytes move, then onSuccess or onFailure (with the HTTP reason phrase) or, after
// HttpHandler.cancel, onCancelled.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

    public void onStart() {
    }

    public void onLoading(long total, long current, boolean isUploading) {
    }

    public void onCancelled() {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
