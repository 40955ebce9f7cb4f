package com.app.ehang.copter.utils.http;

import android.content.Context;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.toolbox.FileDownloader;

/**
 * The app's file downloads: one downloader for files from the web server and one, a file at a time, for files from
 * the drone's camera over its Wi-Fi. Each download goes into storeFilePath + ".tmp" and resumes from what is there.
 */
public class Netroid {
    private static FileDownloader sFileDownloader;
    private static FileDownloader sCameraFileDownloader;

    public static void init(Context context) {
        sFileDownloader = new FileDownloader(3);
        sCameraFileDownloader = new FileDownloader(1);
    }

    public static FileDownloader.DownloadController addFileDownload(String storeFilePath, String url, Listener<Void> listener) {
        return sFileDownloader.add(storeFilePath, url, listener);
    }

    public static FileDownloader.DownloadController addCameraFileDownload(String storeFilePath, String url, Listener<Void> listener) {
        return sCameraFileDownloader.add(storeFilePath, url, listener);
    }

    /** Drops what stopped camera downloads left behind, so the camera's files are fetched afresh. */
    public static void clearCameraFileCache() {
        sCameraFileDownloader.clearCache();
    }
}
