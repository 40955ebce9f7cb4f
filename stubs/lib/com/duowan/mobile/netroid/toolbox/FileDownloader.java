// Stands in for Netroid (com.duowan.mobile.netroid): a file downloader running at most parallelTaskCount downloads
// at a time. A download goes into <storeFilePath>.tmp; when <storeFilePath>.tmp already holds bytes it asks only for
// the rest ("Range: bytes=<have>-"; a 206 reply is appended, a 200 reply starts over); when complete the temp file
// is renamed to storeFilePath. Callbacks go to the main thread.
package com.duowan.mobile.netroid.toolbox;

import android.os.Handler;
import android.os.Looper;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileDownloader {
    private final ExecutorService pool;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Downloads not yet finished successfully. */
    private final List<DownloadController> controllers = new CopyOnWriteArrayList<>();

    public FileDownloader(int parallelTaskCount) {
        pool = Executors.newFixedThreadPool(parallelTaskCount, r -> {
            Thread t = new Thread(r, "FileDownloader");
            t.setDaemon(true);
            return t;
        });
    }

    public DownloadController add(String storeFilePath, String url, Listener<Void> listener) {
        DownloadController controller = new DownloadController(storeFilePath, url, listener);
        controllers.add(controller);
        pool.execute(controller);
        return controller;
    }

    /** Deletes the partly downloaded temp files of the downloads that stopped (paused, discarded or failed). */
    public void clearCache() {
        for (DownloadController c : controllers) {
            if (c.state == DownloadController.STOPPED) {
                new File(c.storeFilePath + ".tmp").delete();
                controllers.remove(c);
            }
        }
    }

    public class DownloadController implements Runnable {
        static final int WAITING = 0, RUNNING = 1, DONE = 2, STOPPED = 3;
        private final String storeFilePath;
        private final String url;
        private final Listener<Void> listener;
        private volatile int state = WAITING;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        DownloadController(String storeFilePath, String url, Listener<Void> listener) {
            this.storeFilePath = storeFilePath;
            this.url = url;
            this.listener = listener;
        }

        /** Stops a waiting or running download (its temp file stays for a later resume); false if it had ended. */
        public boolean pause() {
            synchronized (this) {
                if (state != WAITING && state != RUNNING) return false;
                state = STOPPED;
                cancelled = true;
            }
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
            main.post(() -> {
                listener.onCancel();
                listener.onFinish();
            });
            return true;
        }

        /** Drops the download: stops it if it is still waiting or running. */
        public boolean discard() {
            return pause() || state == STOPPED;
        }

        @Override
        public void run() {
            synchronized (this) {
                if (state != WAITING) return;
                state = RUNNING;
            }
            post(listener::onPreExecute);
            File temp = new File(storeFilePath + ".tmp");
            try {
                if (temp.getParentFile() != null) temp.getParentFile().mkdirs();
                long have = temp.length();
                HttpURLConnection c = connection = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
                int code = c.getResponseCode();
                if (!(code == 416 && have > 0)) { // 416: the whole file is already in the temp file
                    if (code != 200 && code != 206) throw new IOException(code + " " + c.getResponseMessage());
                    boolean append = code == 206;
                    long downloaded = append ? have : 0;
                    String range = c.getHeaderField("Content-Range"); // bytes <from>-<to>/<size>
                    long size = append && range != null && range.contains("/") && !range.endsWith("*")
                            ? Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim())
                            : downloaded + c.getContentLength();
                    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(temp, append)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            if (state != RUNNING) return;
                            out.write(buffer, 0, n);
                            downloaded += n;
                            final long done = downloaded;
                            post(() -> listener.onProgressChange(size, done));
                        }
                    }
                    // a connection that closes before the announced length is a broken download: its bytes stay for a resume
                    if (c.getContentLength() >= 0 && downloaded < size) throw new IOException("closed at " + downloaded + " of " + size);
                }
                File file = new File(storeFilePath);
                file.delete();
                if (!temp.renameTo(file)) throw new IOException("cannot rename " + temp + " to " + file);
                end(DONE, () -> listener.onSuccess(null));
            } catch (Exception e) {
                end(STOPPED, () -> listener.onError(new NetroidError(e)));
            } finally {
                HttpURLConnection c = connection;
                if (c != null) c.disconnect();
            }
        }

        private void post(Runnable callback) {
            main.post(() -> {
                if (!cancelled) callback.run();
            });
        }

        private void end(int endState, Runnable callback) {
            synchronized (this) {
                if (state != RUNNING) return; // paused meanwhile: onCancel has been reported
                state = endState;
            }
            if (endState == DONE) controllers.remove(this);
            main.post(() -> {
                callback.run();
                listener.onFinish();
            });
        }
    }
}
