package com.app.ehang.copter.bean;

/**
 * The ball camera's /info answer: {"fw_ver": "v2.15"}.
 */
public class CameraVersionInfo {
    private String fw_ver;

    public String getFw_ver() {
        return fw_ver;
    }
}
