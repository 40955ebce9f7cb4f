// Stands in for Netroid (com.duowan.mobile.netroid): what a download reports, on the main thread: onPreExecute,
// onProgressChange while bytes arrive, then onSuccess, onError or (after pause/discard) onCancel, then onFinish.
package com.duowan.mobile.netroid;

public abstract class Listener<T> {

    public void onPreExecute() {
    }

    public void onProgressChange(long fileSize, long downloadedSize) {
    }

    public abstract void onSuccess(T response);

    public void onError(NetroidError error) {
    }

    public void onCancel() {
    }

    /** Called before a failed download is tried again; this downloader does not retry, so it is not called. */
    public void onRetry() {
    }

    public void onFinish() {
    }
}
