/*
 * Public-field holder for a version description: a numeric code and version name, content text, a
 * url, a forced flag taking FORCED_YES or FORCED_NO, a size and further string fields.
 */
package com.app.ehang.copter.bean;

import java.io.Serializable;

public class VersionInfo implements Serializable {
    public int code;
    public String version;
    public String content;
    public String url;
    public int forced;
    public static final int FORCED_YES = 1;
    public static final int FORCED_NO = 0;
    public String fwmd5;
    public String btmd5;
    public float size;
    public String bootload;
    public String update;
}
