/*
 * Sends one HTTP GET per URL taken from the static fileQueue, one request at a time. isAlive
 * starts false, so the owner must set it before running the thread. After each request the loop
 * polls until the request callback clears isLocking, then pauses 50 ms. It ends with
 * callback.onSuccess("") once the queue is empty, or after the first failed request reports
 * onFailure(null, null) and clears isAlive.
 */
package com.app.ehang.copter.thread;

import android.util.Log;

import com.app.ehang.copter.utils.http.HttpCallback;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

public class DeleteFileFromBallCameraThread implements Runnable {
    public static LinkedBlockingQueue<String> fileQueue = new LinkedBlockingQueue<String>();
    private HttpCallback callback = null;
    private volatile boolean isLocking = false;
    public volatile boolean isAlive = false;
    private String TAG = "DeleteFileFromBallCameraThread";

    public DeleteFileFromBallCameraThread(HttpCallback httpCallback) {
        callback = httpCallback;
    }

    @Override
    public void run() {
        while (isAlive) {
            try {
                // An empty queue counts as finished: success is reported and the loop stops.
                if (fileQueue.size() == 0) {
                    isAlive = false;
                    callback.onSuccess("");
                    break;
                }
                String url = fileQueue.take();
                deleteFileInBallCamera(url);
                // Polling every 100 ms; the isAlive check lets a failure callback end the wait at
                // once.
                while (isAlive && isLocking) {
                    Thread.sleep(100);
                }
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "run: delete thread exit!!!!");
    }

    private void deleteFileInBallCamera(final String deleteURL) {
        // Set before the request is sent, so run waits until one of the callbacks below clears it.
        isLocking = true;
        if (deleteURL == null) {
            isLocking = false;
            return;
        }

        Log.d(TAG, "deleted urls: fileQueue.size() = " + fileQueue.size());
        LogUtils.d("send deleted url:" + deleteURL);
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, deleteURL, new RequestCallBack<File>() {
            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                LogUtils.d("get success result from deleted url:" + deleteURL);
                isLocking = false;
            }

            @Override
            public void onFailure(HttpException e, String s) {
                LogUtils.d("get failure result from deleted url:" + deleteURL);
                callback.onFailure(null, null);
                isLocking = false;
                // Clearing isAlive stops the loop after the current wait, leaving any remaining
                // URLs in the queue, and onSuccess is then never called.
                isAlive = false;
            }
        });
    }
}
