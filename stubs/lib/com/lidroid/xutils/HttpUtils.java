// Stands in for xUtils 2 (com.lidroid.xutils): HTTP requests and downloads on worker threads (see HttpHandler),
// with the shared GET reply cache sHttpCache.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpCache;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpUtils {
    public static final HttpCache sHttpCache = new HttpCache();
    /** Runs the requests of every HttpUtils, at most 3 at a time unless configRequestThreadPoolSize says otherwise. */
    private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), r -> {
        Thread t = new Thread(r, "HttpUtils");
        t.setDaemon(true);
        return t;
    });
    private final String userAgent;

    public HttpUtils() {
        this(null);
    }

    public HttpUtils(String userAgent) {
        this.userAgent = userAgent;
    }

    public HttpUtils configRequestThreadPoolSize(int size) {
        synchronized (POOL) {
            if (size > POOL.getMaximumPoolSize()) POOL.setMaximumPoolSize(size);
            POOL.setCorePoolSize(size);
            POOL.setMaximumPoolSize(size);
        }
        return this;
    }

    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
        return send(method, url, null, callBack);
    }

    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params,
                                   RequestCallBack<T> callBack) {
        return start(new HttpHandler<>(method, url, params, userAgent, null, false, false, callBack));
    }

    public HttpHandler<File> download(String url, String target, RequestCallBack<File> callBack) {
        return download(url, target, false, false, callBack);
    }

    /** autoResume continues a partly downloaded target with a Range request; autoRename takes the server's file name. */
    public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
                                      RequestCallBack<File> callBack) {
        return start(new HttpHandler<>(HttpRequest.HttpMethod.GET, url, null, userAgent, target, autoResume,
                autoRename, callBack));
    }

    private static <T> HttpHandler<T> start(HttpHandler<T> handler) {
        POOL.execute(handler);
        return handler;
    }
}
