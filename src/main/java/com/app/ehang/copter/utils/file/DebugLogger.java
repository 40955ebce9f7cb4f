/*
 * Echoes each message to logcat, then appends it with a millisecond timestamp to a log file in the
 * app's external storage folder; the method is synchronized, so calls on one instance write their
 * lines whole and in turn.
 */
package com.app.ehang.copter.utils.file;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Debug log: each line goes to logcat and, with its time, to CONFIG_SD_PATH/log/debug.log.
 */
public class DebugLogger {

    private static final String TAG = "DebugLogger";
    private final File logFile = new File(ConfigFile.CONFIG_SD_PATH, "log/debug.log");

    public synchronized void writeLog(String msg) {
        Log.d(TAG, String.valueOf(msg));
        try {
            logFile.getParentFile().mkdirs();
            // Append mode keeps earlier lines. The writer is closed after every line, so nothing
            // stays open between calls; a folder or file that cannot be made only logs a warning.
            FileWriter writer = new FileWriter(logFile, true);
            try {
                writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + msg + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "log file not written: " + e.getMessage());
        }
    }
}
