package com.app.ehang.copter.bean;

/**
 * A manual (PDF) from the server: {"title", "picture" (cover URL), "url" (PDF URL)}; the rest is
 * the phone's download state of it.
 */
public class ManualBean {
    private String title;
    private String picture;
    private String url;
    private transient String localPath;
    private transient boolean downloadComplete;
    private transient boolean isDownloading;

    public String getTitle() {
        return title;
    }

    public String getPicture() {
        return picture;
    }

    public String getUrl() {
        return url;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public boolean isDownloadComplete() {
        return downloadComplete;
    }

    public void setDownloadComplete(boolean downloadComplete) {
        this.downloadComplete = downloadComplete;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public void setIsDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
    }
}
