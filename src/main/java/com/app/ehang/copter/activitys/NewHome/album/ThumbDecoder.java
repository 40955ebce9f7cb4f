/*
 * Glide resource decoder that turns raw image bytes, the byte[] form ThumbModelLoader produces,
 * into a Bitmap wrapped in a SimpleResource. It returns null for null input or for bytes
 * BitmapFactory cannot decode.
 */
package com.app.ehang.copter.activitys.NewHome.album;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

import java.io.IOException;

public class ThumbDecoder implements ResourceDecoder<byte[], Bitmap> {
    private final String TAG = "ThumbModelLoader";
    private String url;

    public ThumbDecoder(String url) {
        this.url = url;
    }

    @Override
    public Resource<Bitmap> decode(byte[] source, int width, int height) throws IOException {
        Log.d(TAG, "decode: start");
        Resource<Bitmap> bitmapResource = null;
        if (source == null) {
            Log.d(TAG, "decode: null");
            return null;
        }
        // Ignores the requested width and height and decodes at the image's own size.
        Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length);
        Log.d(TAG, "decode: end");
        if (bitmap == null) {
            return null;
        }
        bitmapResource = new SimpleResource<Bitmap>(bitmap);
        return bitmapResource;
    }

    @Override
    public String getId() {
        // Glide uses this id in its cache key, so decoders built with different URLs are cached
        // apart.
        return url;
    }
}
