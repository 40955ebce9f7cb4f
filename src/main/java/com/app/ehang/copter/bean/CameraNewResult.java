package com.app.ehang.copter.bean;

/**
 * The ball camera's file list with details (firmware 1.87 and later):
 * {"files": [{"file": "P0001.JPG", "folder": "100MEDIA", "ct": "2017-08-08 14:07:31", "dur": "12"}, ...]};
 * folder only from 2.15 on.
 */
public class CameraNewResult {
    private ItemMsg[] files;

    public ItemMsg[] getFilesWithDetails() {
        return files;
    }

    /** the file names alone */
    public String[] getFiles() {
        String[] names = new String[files == null ? 0 : files.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = files[i].file;
        }
        return names;
    }

    public static class ItemMsg {
        public String file;
        public String folder;
        /** creation time */
        public String ct;
        /** video duration */
        public String dur;
    }
}
