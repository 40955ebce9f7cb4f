package com.app.ehang.copter.activitys.camera.youku.uploader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * File checks for uploads and firmware files.
 */
public class Util {

    /** MD5 of the file at path, 32 lower-case hex digits; null if it cannot be read */
    public static String getFileMD5(String path) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(path);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    md.update(buf, 0, n);
                }
            } finally {
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (IOException | java.security.NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** a byte count for people: "512B", "1.5KB", "23.4MB", "1.2GB" */
    public static String parseSize(int size) {
        if (size < 1024) return size + "B";
        if (size < 1024 * 1024) return String.format(Locale.US, "%.1fKB", size / 1024f);
        if (size < 1024 * 1024 * 1024) return String.format(Locale.US, "%.1fMB", size / (1024f * 1024));
        return String.format(Locale.US, "%.1fGB", size / (1024f * 1024 * 1024));
    }
}
