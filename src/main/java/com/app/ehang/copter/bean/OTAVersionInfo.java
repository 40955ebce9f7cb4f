/*
 * Plain data for an update offer: size, a forced flag matching FORCED_YES or FORCED_NO, release
 * text, version, and url-with-md5 entries.
 */
package com.app.ehang.copter.bean;

import java.io.Serializable;

public class OTAVersionInfo implements Serializable{
    public float size;
    public int forced;
    public String content;
    public String version;
    public URLInfo[] info;
    public static final int FORCED_YES = 1;
    public static final int FORCED_NO = 0;

    public class URLInfo implements Serializable{
        public String url;
        public String md5;
    }
}
