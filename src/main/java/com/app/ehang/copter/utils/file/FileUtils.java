/*
 * Byte-level file helpers: readBytes drains a file into memory through an 8 KB buffer, readTxtFile
 * decodes that as UTF-8 and turns any failure into an empty string, and writeFile and copy create
 * the target's folder before streaming into it.
 */
package com.app.ehang.copter.utils.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reading, writing and copying files.
 */
public class FileUtils {

    public static boolean isFileExists(File file) {
        return file != null && file.exists();
    }

    public static byte[] readBytes(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 only at end of file; other counts may be smaller than the buffer, so
            // only n bytes are copied.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closes the file whether reading finished or threw.
            in.close();
        }
    }

    /** the UTF-8 text of the file at path, "" if it does not exist or cannot be read */
    public static String readTxtFile(String path) {
        try {
            File file = new File(path);
            // isFile is false for a folder or a missing path, so both give "" without an
            // exception.
            return file.isFile() ? new String(readBytes(file), "UTF-8") : "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** writes content as UTF-8 to file (appending if append), creating its folder */
    public static void writeFile(String content, File file, boolean append) throws IOException {
        File parent = file.getParentFile();
        // A bare file name has no parent folder. The result of mkdirs is ignored: a folder that
        // cannot be made shows up as the exception from opening the stream.
        if (parent != null) {
            parent.mkdirs();
        }
        // With append false, an existing file is cut to empty first.
        OutputStream out = new FileOutputStream(file, append);
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** copies from to to, creating to's folder */
    public static void copy(File from, File to) throws IOException {
        File parent = to.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        InputStream in = new FileInputStream(from);
        try {
            // Opened inside the input's try, so the input is still closed if the output cannot be
            // opened; an existing to is overwritten.
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
