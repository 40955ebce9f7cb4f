package com.app.ehang.copter.bean;

/**
 * A help video from the server: {"title", "picture" (cover image URL), "url" (video URL)}.
 */
public class HelpVideoBean {
    private String title;
    private String picture;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getPicture() {
        return picture;
    }

    public String getUrl() {
        return url;
    }
}
