package com.app.ehang.copter.utils;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import com.app.ehang.copter.activitys.camera.value.StaticValues;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Video thumbnails for uploads.
 */
public class VedioUtil {

    /** a frame of the video at path, scaled to width x height; kind is a MediaStore thumbnail kind */
    public static Bitmap getVideoThumbnail(String path, int width, int height, int kind) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path.replace("file://", ""), kind);
        return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /** writes bitmap as JPEG named name into the app's temp folder and returns its path */
    public static String saveBitmap(Bitmap bitmap, String name) {
        File file = new File(StaticValues.sElralioTempDirPath, name);
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    throw new IOException("JPEG could not be written");
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            return null;
        }
        return file.getPath();
    }
}
