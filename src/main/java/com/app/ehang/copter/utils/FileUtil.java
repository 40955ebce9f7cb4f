package com.app.ehang.copter.utils;

import com.app.ehang.copter.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * File copy by path.
 */
public class FileUtil {

    /** copies the file at from to to; false if it could not be copied */
    public static boolean copyFile(String from, String to) {
        try {
            FileUtils.copy(new File(from), new File(to));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
