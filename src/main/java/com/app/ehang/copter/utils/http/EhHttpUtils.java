package com.app.ehang.copter.utils.http;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs to the web server. The server reads a call's arguments by position: the String values are sent as the
 * form fields param1, param2, … in the order given (an empty value still takes its place). Fields of a
 * RequestParams go along under their own names, before them.
 */
public class EhHttpUtils {
    /** The server's reply for success (or: nothing newer). */
    public static final String PARAMS_1 = "1";
    /** The server's reply when it cannot accept the fields it was sent (wrong data). */
    public static final String PARAMS_ERROR = "-6";
    private static final String FIELD_PREFIX = "param";

    public static HttpHandler<String> post(String url, HttpCallback callback, String... values) {
        return post(url, null, callback, values);
    }

    public static HttpHandler<String> post(String url, RequestParams params, HttpCallback callback, String... values) {
        if (params == null) {
            params = new RequestParams();
        }
        for (int i = 0; i < values.length; i++) {
            params.addBodyParameter(FIELD_PREFIX + (i + 1), values[i]);
        }
        return new HttpUtils().send(HttpRequest.HttpMethod.POST, url, params, callback);
    }

    /** The size in bytes the server gives for the file at url, or -1 if it does not say or has no such file. */
    public static int getFileSize(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode() < 300 ? connection.getContentLength() : -1;
        } finally {
            connection.disconnect();
        }
    }
}
