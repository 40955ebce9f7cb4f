// Stands in for xUtils 2 (com.lidroid.xutils): one request run on a worker thread with HttpURLConnection; its
// callbacks go to the main thread. cancel() aborts it and reports onCancelled instead of the result.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpHandler<T> implements Runnable {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final HttpRequest.HttpMethod method;
    private final String url;
    private final RequestParams params;
    private final String userAgent;
    private final String target;
    private final boolean autoResume;
    private final boolean autoRename;
    private final RequestCallBack<T> callBack;
    private volatile boolean cancelled;
    private volatile boolean finished;
    private volatile HttpURLConnection connection;

    /** target is the file to download into, or null to hand over the reply's text. */
    public HttpHandler(HttpRequest.HttpMethod method, String url, RequestParams params, String userAgent,
                       String target, boolean autoResume, boolean autoRename, RequestCallBack<T> callBack) {
        this.method = method;
        this.url = url;
        this.params = params;
        this.userAgent = userAgent;
        this.target = target;
        this.autoResume = autoResume;
        this.autoRename = autoRename;
        this.callBack = callBack;
    }

    public void cancel() {
        synchronized (this) {
            if (cancelled || finished) return;
            cancelled = true;
        }
        HttpURLConnection c = connection;
        if (c != null) c.disconnect();
        main.post(callBack::onCancelled);
    }

    @Override
    public void run() {
        deliver(callBack::onStart);
        boolean cacheable = target == null && method == HttpRequest.HttpMethod.GET;
        String cached = cacheable ? HttpUtils.sHttpCache.get(url) : null;
        if (cached != null) {
            succeed(cached);
            return;
        }
        try {
            HttpURLConnection c = connection = (HttpURLConnection) new URL(url).openConnection();
            if (cancelled) return;
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setRequestMethod(method.name());
            if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
            File file = target == null ? null : new File(target);
            long have = file != null && autoResume && file.exists() ? file.length() : 0;
            if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
            if (params != null && method != HttpRequest.HttpMethod.GET) writeBody(c);
            int code = c.getResponseCode();
            if (code == 416 && have > 0) { // the whole file is already here
                succeed(file);
                return;
            }
            if (code >= 300) {
                String reason = c.getResponseMessage();
                fail(new HttpException(code + " " + reason), reason);
                return;
            }
            boolean append = have > 0 && code == 206;
            long total = c.getContentLength();
            long current = append ? have : 0;
            if (total >= 0) total += current;
            if (file != null && file.getParentFile() != null) file.getParentFile().mkdirs();
            OutputStream out = file != null ? new FileOutputStream(file, append) : new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    current += n;
                    // Progress is posted to the main thread after every chunk read, up to 8192
                    // bytes each, so onLoading runs once per chunk, unlike xUtils 2, which holds
                    // onLoading back to the callback's rate, once a second by default.
                    loading(total, current, false);
                }
            } finally {
                out.close();
            }
            if (file == null) {
                String text = new String(((ByteArrayOutputStream) out).toByteArray(), StandardCharsets.UTF_8);
                if (cacheable) HttpUtils.sHttpCache.put(url, text);
                succeed(text);
            } else {
                succeed(autoRename ? rename(file, c.getHeaderField("Content-Disposition")) : file);
            }
        } catch (Exception e) {
            // Any exception ends the request here with onFailure at once, and the request is never
            // tried again, unlike xUtils 2, whose HttpUtils retries a failed request, three times
            // by default.
            fail(new HttpException(e), e.getMessage());
        } finally {
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
        }
    }

    /** Moves a finished download to the file name the server gives in Content-Disposition, if any. */
    private static File rename(File file, String disposition) {
        Matcher m = disposition == null ? null : Pattern.compile("filename=\"?([^\";]+)").matcher(disposition);
        if (m == null || !m.find()) return file;
        File named = new File(file.getParentFile(), new File(m.group(1)).getName());
        return file.renameTo(named) ? named : file;
    }

    private void writeBody(HttpURLConnection c) throws IOException {
        boolean multipart = false;
        for (Map.Entry<String, Object> e : params.bodyParams) multipart |= e.getValue() instanceof File;
        String boundary = "----xutils" + System.nanoTime();
        List<Object> parts = new ArrayList<>(); // byte[] or File, in sending order
        if (multipart) {
            for (Map.Entry<String, Object> e : params.bodyParams) {
                Object v = e.getValue();
                String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\""
                        + (v instanceof File ? "; filename=\"" + ((File) v).getName()
                        + "\"\r\nContent-Type: application/octet-stream" : "") + "\r\n\r\n";
                parts.add(head.getBytes(StandardCharsets.UTF_8));
                parts.add(v instanceof File ? v : (v == null ? "" : (String) v).getBytes(StandardCharsets.UTF_8));
                parts.add("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            parts.add(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        } else {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, Object> e : params.bodyParams) {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : (String) e.getValue(), "UTF-8"));
            }
            parts.add(form.toString().getBytes(StandardCharsets.UTF_8));
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        }
        long total = 0;
        for (Object part : parts) total += part instanceof File ? ((File) part).length() : ((byte[]) part).length;
        c.setDoOutput(true);
        c.setFixedLengthStreamingMode(total);
        long current = 0;
        try (OutputStream out = c.getOutputStream()) {
            for (Object part : parts) {
                InputStream in = part instanceof File ? new FileInputStream((File) part)
                        : new ByteArrayInputStream((byte[]) part);
                try {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        current += n;
                        // Upload progress is likewise posted once per chunk written, up to 65536
                        // bytes each, with no limit on how often onLoading runs, unlike the
                        // rate-limited progress of xUtils 2.
                        loading(total, current, true);
                    }
                } finally {
                    in.close();
                }
            }
        }
    }

    private void loading(final long total, final long current, final boolean isUploading) {
        deliver(() -> callBack.onLoading(total, current, isUploading));
    }

    @SuppressWarnings("unchecked")
    private void succeed(Object result) {
        final ResponseInfo<T> info = new ResponseInfo<>((T) result);
        finish(() -> callBack.onSuccess(info));
    }

    private void fail(final HttpException error, final String msg) {
        finish(() -> callBack.onFailure(error, msg));
    }

    private void deliver(final Runnable callback) {
        main.post(() -> {
            if (!cancelled && !finished) callback.run();
        });
    }

    private void finish(final Runnable callback) {
        main.post(() -> {
            synchronized (this) {
                if (cancelled || finished) return;
                finished = true;
            }
            callback.run();
        });
    }
}
