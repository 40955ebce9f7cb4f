package com.app.ehang.copter.utils.file;

import android.os.Environment;

import com.app.ehang.copter.utils.ResourceManager;

import java.io.File;

/**
 * Where the app keeps its files, and a file of the app that can be loaded (see SoFile).
 * CONFIG_SD_PATH: the app's folder on external storage (media, downloads, tracks, logs).
 * CONFIG_DATA_PATH: the app's private files folder (saved waypoints, native libraries).
 */
public abstract class ConfigFile {

    public static final String CONFIG_SD_PATH = new File(Environment.getExternalStorageDirectory(), "ELRALIO Play").getPath();
    public static final String CONFIG_DATA_PATH = ResourceManager.getContext().getFilesDir().getPath();
    /** the web view's native core library, kept under CONFIG_DATA_PATH */
    public static final String XWALK_CORE_NAME = "libxwalkcore.so";

    protected final File file;

    protected ConfigFile(String name) {
        file = new File(CONFIG_DATA_PATH, name);
    }

    public abstract void load() throws Exception;
}
