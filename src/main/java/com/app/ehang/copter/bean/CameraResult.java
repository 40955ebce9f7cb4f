package com.app.ehang.copter.bean;

/**
 * The ball camera's file list in its oldest form: {"files": ["P0001.JPG", ...]}.
 */
public class CameraResult {
    private String[] files;

    public String[] getFiles() {
        return files;
    }
}
