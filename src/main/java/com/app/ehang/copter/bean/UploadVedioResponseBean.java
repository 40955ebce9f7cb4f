package com.app.ehang.copter.bean;

/**
 * The answer to a video upload for sharing: {"url": link to the shared video, "image": its cover}.
 */
public class UploadVedioResponseBean {
    private String url;
    private String image;

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }
}
