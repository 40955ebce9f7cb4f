package com.app.ehang.copter.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picture helpers for portraits and guide pages.
 */
public class PictureOpration {

    /** the cropped picture CutActivity returns: the path of the cropped file in the extra "image" */
    public static Bitmap dealCutPic(Activity activity, Intent data) {
        return BitmapFactory.decodeFile(data.getStringExtra("image"));
    }

    /** writes bitmap as JPEG to path and returns that file */
    public static File saveBitmap(String path, Bitmap bitmap) throws IOException {
        File file = new File(path);
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return file;
    }

    /** decodes a drawable resource at 2 bytes a pixel */
    public static Bitmap createLittleMemoryBitMap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        InputStream is = context.getResources().openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(is, null, opt);
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }
}
