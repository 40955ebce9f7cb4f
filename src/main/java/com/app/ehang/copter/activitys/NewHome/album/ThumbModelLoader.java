/*
 * Glide model loader that takes a URL string and fetches only an embedded thumbnail from the
 * remote file, using two HTTP range requests. The first request reads up to 2000 leading bytes and
 * scans them for a five-byte pattern. Bytes 8 and 9 after that pattern give the thumbnail length,
 * and a later four-byte marker gives its start offset. The second request downloads exactly that
 * span into a byte array, which becomes the fetcher's result. A zero length or any exception gives
 * null, and the fetcher holds no state that cleanup or cancel need to release.
 */
package com.app.ehang.copter.activitys.NewHome.album;

import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.app.ehang.copter.utils.ResourceManager;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

public class ThumbModelLoader implements ModelLoader<String, byte[]> {
    private final String TAG = "ThumbModelLoader";

    @Override
    public DataFetcher<byte[]> getResourceFetcher(final String model, int width, int height) {
        // 先读取文件头部，找到缩略图的长度和起始位置，再按范围请求下载缩略图数据
        return new DataFetcher<byte[]>() {
            @Override
            public byte[] loadData(Priority priority) throws Exception {
                try {
                    Log.d(TAG, "loadData: start");
                    URL downloadUrl = new URL(model);
                    URLConnection ce = downloadUrl.openConnection();
                    ce.setAllowUserInteraction(true);
                    // Range ends are inclusive, so "bytes=0-1999" asks for exactly 2000 bytes.
                    ce.setRequestProperty("Range", "bytes=" + 0 + "-" + (2000 - 1));
                    BufferedInputStream bis = new BufferedInputStream(ce.getInputStream());
                    byte[] bufferRead = new byte[2000];
                    byte[] buffer = new byte[2000];
                    int length;
                    int location = 0;
                    try {
                        // Each read asks only for the space left in buffer, so location never
                        // passes 2000, even if the server ignores Range and sends the whole file.
                        while (location < buffer.length && (length = bis.read(bufferRead, 0, buffer.length - location)) > 0) {
                            System.arraycopy(bufferRead, 0, buffer, location, length);
                            location += length;
                        }
                    } finally {
                        bis.close();
                    }

                    int thm_length = 0;
                    int thm_start_ponit = 0;
                    // The scan has two phases: first it finds the length pattern, then it looks
                    // for the start marker only at later positions.
                    boolean find_length = true;

                    for (int i = 0; i < location; i++) {
                        if (find_length) {
                            // The check i + 9 < location keeps the length bytes at i + 8 and i + 9
                            // inside the data that was read.
                            if (i + 9 < location && buffer[i] == 2 && buffer[i + 1] == 2 && buffer[i + 2] == 4 && buffer[i + 3] == 0 && buffer[i + 4] == 1) {
                                // The length is little-endian: for example, bytes 0x10 and 0x02
                                // give 16 + 2 * 256 = 528.
                                thm_length = (int) (buffer[i + 8] & 0xff) + (int) (buffer[i + 9] & 0xff) * 256;
                                find_length = false;
                            }
                        } else {
                            // If the marker is never found, thm_start_ponit stays 0.
                            if (i + 3 < location && (buffer[i] & 0xff) == 0xFF && (buffer[i + 1] & 0xff) == 0xD8 && (buffer[i + 2] & 0xff) == 0xFF && (buffer[i + 3] & 0xff) == 0xDB) {
                                thm_start_ponit = i;
                                break;
                            }
                        }
                    }

                    // A length of 0, meaning the pattern was not found, leaves this array empty
                    // and skips the download, so the fetcher returns null.
                    byte[] bs = new byte[thm_length];

                    //find thm data
                    if (thm_length > 0) {
                        ce = downloadUrl.openConnection();
                        ce.setAllowUserInteraction(true);
                        // For example, a start of 100 and a length of 528 give "bytes=100-627",
                        // exactly 528 bytes.
                        ce.setRequestProperty("Range", "bytes=" + thm_start_ponit + "-" + (thm_start_ponit + thm_length - 1));
                        bis = new BufferedInputStream(ce.getInputStream());
                        buffer = new byte[4096];

                        File file = new File(ActivityCompat.getExternalFilesDirs(ResourceManager.getContext(), null)[0], "4.JPG");
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        FileOutputStream filein = new FileOutputStream(file, true);

                        try {
                            location = 0;
                            // Each read is capped at the smaller of 4096 and the bytes still
                            // missing, so bs cannot overflow; if the stream ends early, the tail
                            // of bs stays zero.
                            while (location < bs.length && (length = bis.read(buffer, 0, Math.min(buffer.length, bs.length - location))) > 0) {
                                System.arraycopy(buffer, 0, bs, location, length);
                                location += length;
                            }
                        } finally {
                            // The nested finally closes the input stream even when closing the
                            // file stream throws.
                            try {
                                filein.close();
                            } finally {
                                bis.close();
                            }
                        }
                        Log.d(TAG, "loadData: end");
                        return bs;
                    }
                } catch (Exception e) {
                    // Every failure is swallowed here, and Glide receives null as the result.
                    e.printStackTrace();
                }
                Log.d(TAG, "loadData: null");
                return null;
            }

            @Override
            public void cleanup() {

            }

            @Override
            public String getId() {
                // The model URL itself serves as the cache id.
                return model;
            }

            @Override
            public void cancel() {

            }
        };
    }
}
