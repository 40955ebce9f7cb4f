package com.app.ehang.copter.bean;

import java.io.Serializable;

/**
 * The server's newest ball-camera firmware: version, size in bytes, release notes, download path
 * (under APK_BASE_URL) and the file's MD5.
 */
public class CameraVersionBean implements Serializable {
    private String version;
    private String size;
    private String content;
    private String url;
    private String md5;

    public String getVersion() {
        return version;
    }

    public String getSize() {
        return size;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }
}
