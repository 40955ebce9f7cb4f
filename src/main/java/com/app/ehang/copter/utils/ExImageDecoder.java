/*
 * Supplies the image loader with input streams, and uses a generated thumbnail in place of a local
 * video file. getImageStream checks whether the URI is a video that is not already a camera
 * thumbnail URL. If so, it looks for a cached thumbnail file beside the video and streams that
 * when it exists. Otherwise it builds a thumbnail with ThumbnailUtils, returns it from memory and
 * writes the same bitmap to the cache. All other URIs, and videos whose frame cannot be extracted,
 * go through the base decoder unchanged.
 */
package com.app.ehang.copter.utils;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.util.Log;

import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ExImageDecoder extends BaseImageDecoder {
	private static final String TAG = "ExImageDecoder";

	public ExImageDecoder(boolean loggingEnabled) {
		super(loggingEnabled);
	}

	@Override
	protected InputStream getImageStream(ImageDecodingInfo decodingInfo)
			throws IOException {
		String url = decodingInfo.getOriginalImageUri();
		Log.d(TAG, "try decode video thumb getImageStream: url = " + url);
		InputStream isBm = null;
		if(CameraUtil.isVideoFile(url) && !url.contains(PropertiesUtils.CAMERA_GET_THM_URL.value())){
			Log.d(TAG, "begin decode video thumb getImageStream: url = " + url);

			url = url.replace("file://", "");
			// For "/sdcard/v.mp4" the folder part is "/sdcard/" and the name is the path's
			// hashCode followed directly by the file size, so a missing file gives a "-1" size
			// from getFileSize.
			int startIndex = url.lastIndexOf("/");
			// cached thumbnail lives in a "temp" folder next to the video, keyed by path hash and size
			String thumbNailUrl = url.substring(0,startIndex+1) + "temp/" + url.hashCode() + getFileSize(url, false) + ".jpg";
			File f = new File(thumbNailUrl);
			
			if(!f.exists()){
				ByteArrayOutputStream baos = null;
				FileOutputStream out = null;
				try {
					Log.d(TAG, "start video thumb getImageStream: " + url);
					// Kind 1 is MediaStore's MINI_KIND; a null bitmap sends the request to the
					// base decoder below.
					Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(url, 1);
					Log.d(TAG, "end video thumb getImageStream: " + url);

					if(bitmap != null){
						baos = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
						// toByteArray copies the buffer, so closing baos in the finally block
						// leaves this returned stream readable.
						isBm = new ByteArrayInputStream(baos.toByteArray());
						
						File parentDir = new File(f.getParent());
						if(!parentDir.exists()){
							parentDir.mkdirs();
						}
						out = new FileOutputStream(f);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
					}
					else{
						isBm = super.getImageStream(decodingInfo);
					}
				} finally { 
					if(baos != null)
						baos.close();
					if(out != null)
						out.close();
				}
			}else{
				Log.d(TAG, "start decode video thumb url " + url);
				isBm = new FileInputStream(f);
				Log.d(TAG, "end decode video thumb url " + url);
			}
		}else{
			isBm = super.getImageStream(decodingInfo);
		}
		return isBm;
	}

	/**
	 * Measures a local file with available() on a fresh stream and returns -1 when the file does
	 * not exist; network URLs are sized by EhHttpUtils instead.
	 */
	private int getFileSize(String url, boolean isNetFile) throws IOException{
		int imgAvailable = -1;

		if(isNetFile == false){
			File imgFile = new File(url.replace("file://", ""));

			if(imgFile.exists()){	
				FileInputStream imgIs;
				imgIs = new FileInputStream(imgFile);
				try {
					imgAvailable = imgIs.available(); 
				} finally {
					imgIs.close();
				}
			} 
		}
		else{
			imgAvailable = EhHttpUtils.getFileSize(url);
		}

		return imgAvailable;
	}

	private Bitmap getVideoThumbnail(String filePath, int width, int height, int kind) {
		String fileUrl = filePath.replace("file://", "");
	    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(fileUrl, kind);   
	    return bitmap;
	}

}
