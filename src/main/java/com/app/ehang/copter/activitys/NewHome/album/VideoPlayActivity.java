/*
 * Plays a video with Vitamio's VideoView, taking the path from the "imageUrl" extra and the
 * behaviour from a mode extra. Camera mode binds DownloadService, pausing its downloads once
 * connected, and pauses ImageLoader; onDestroy restarts those downloads, unbinds and resumes
 * ImageLoader. HelpVideo and ConnectDroneVideo force portrait orientation, and ConnectDroneVideo
 * also copies a bundled raw video into the temp directory. Vitamio's buffering and info callbacks
 * show or hide the spinner and a slow-loading hint, and the end of playback closes the screen.
 */
package com.app.ehang.copter.activitys.NewHome.album;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.service.DownloadService;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VideoPlayActivity extends BaseActivity implements
        MediaPlayer.OnBufferingUpdateListener,MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener{


	VideoView mVideoView;
	private ProgressBar progressBarLoading;
	/**
	 * The first buffering start shows only the spinner; later buffering starts also hide the
	 * too-large notice and, outside Album mode, show the slow-loading hint.
	 */
	boolean isFirstBuffing = true;
	String filePath = null;
	public String TAG="VideoPlayActivity";
	private String ThumnailDefinitionVersionPath;
	/**
	 * Set in onServiceConnected and cleared on disconnect, so it is null until the bind completes.
	 */
	private DownloadService.MyDownloadBinder mDownloadService = null;
	/**
	 * Created only in Camera mode; while it is null, unbindDownloadService does nothing.
	 */
	private ServiceConnection conn = null;
	String mode;
    private TextView tvBuffering;

	public void bindDownloadService(){
		Intent intent = new Intent(this, DownloadService.class);
		// Binds through the application context from ResourceManager, which is also the context
		// unbindDownloadService uses; conn must be set before this call.
		ResourceManager.getContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	public void unbindDownloadService(){
		if (conn != null){
			ResourceManager.getContext().unbindService(conn);
			// Cleared so that a second call does not unbind the same connection again.
			conn = null;
		}
	}


	/**
	 * Copies the stream into fileName in 1024-byte chunks, replacing any existing file, and closes
	 * both streams even when a write fails.
	 */
	public void saveToFile(String fileName,InputStream in) throws IOException{
		int BUFFER_SIZE = 1024; // 设定 每次写入1024bytes
		byte[] buf = new  byte[BUFFER_SIZE];
		int size = 0;
		BufferedInputStream bis = new BufferedInputStream(in);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			while ((size = bis.read(buf)) != -1)
				fos.write(buf, 0, size);
		} finally {
			if (fos != null)
				fos.close();
			bis.close();
		}
	}
	/**
	 * Copies the bundled raw video out only once; an existing file is left as it is.
	 */
	public void outputVideo(){
		File destDir = new File(StaticValues.sElralioTempDirPath);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		File f = new File(StaticValues.sElralioTempDirPath, "turnon_your_drone.mp4");
		if(!f.exists()){
			try {
				// The path is built by plain concatenation, so sElralioTempDirPath must end with a
				// separator to match the file checked above.
				saveToFile(StaticValues.sElralioTempDirPath+"turnon_your_drone.mp4", getResources().openRawResource(R.raw.turnon_your_drone));
			} catch (IOException e) {
				e.printStackTrace();
				// Removes a partly written file so that a later call tries the copy again.
				f.delete();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_play);

		// When Vitamio's libraries are not ready, the rest of setup is skipped and no player is
		// configured.
		if (!LibsChecker.checkVitamioLibs(this))
			return;
		logger.writeLog("Vitamio Initialized!");
        tvBuffering=(TextView)findViewById(R.id.tvBuffering);
		progressBarLoading = (ProgressBar) findViewById(R.id.progressBarLoading);
		ImageLoader.getInstance().stop();
		Bundle bundle = getIntent().getExtras();
		// The extras must exist, and the mode extra must be non-null, because mode.equals is
		// called on it below and again in onDestroy.
		filePath = bundle.getString("imageUrl");
		mode = (String)bundle.get("com.nostra13.example.universalimageloader.MODE");
		Log.d(TAG, "onCreate: filePath = "+filePath);

		if (mode.equals("Camera")){
			if (conn == null){
				conn = new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {
						mDownloadService = (DownloadService.MyDownloadBinder) service;
						// Downloads stay paused while this screen is open, and onDestroy restarts
						// them.
						mDownloadService.pauseDowningMissions();
					}
					@Override
					public void onServiceDisconnected(ComponentName name) {
						mDownloadService = null;
					}
				};
				bindDownloadService();
			}
			ImageLoader.getInstance().pause();
		}
		else if(mode.equals("Album")){
			findViewById(R.id.tvBuffering).setVisibility(View.GONE);
			findViewById(R.id.tvOriginalTooLarge).setVisibility(View.GONE);
		}else if(mode.equals("HelpVideo")){
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			findViewById(R.id.tvBuffering).setVisibility(View.GONE);
			findViewById(R.id.tvOriginalTooLarge).setVisibility(View.GONE);
		}
		else if(mode.equals("ConnectDroneVideo")){
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			findViewById(R.id.tvBuffering).setVisibility(View.GONE);
			findViewById(R.id.tvOriginalTooLarge).setVisibility(View.GONE);
			outputVideo();
		}


		ThumnailDefinitionVersionPath = filePath;

		mVideoView = (VideoView) findViewById(R.id.svVideo);
		// Only an empty path is rejected here: the user sees a toast and the activity closes.
		if ("".equals(ThumnailDefinitionVersionPath)) {
			ToastUtil.showMidToast(this, App.getInstance().getString(R.string.toast_empty_path));
			finish();
		} else {
			try {

				mVideoView.setOnPreparedListener(this);

				mVideoView.setOnBufferingUpdateListener(this);

				// 2 * 1024 * 1024 gives a buffer of 2,097,152 bytes.
				mVideoView.setBufferSize(2*1024*1024);

				/**
				 * 通过文件路径播放
				 */
				mVideoView.setVideoPath(ThumnailDefinitionVersionPath);
				mVideoView.setMediaController(new MediaController(this));

				mVideoView.requestFocus();

				mVideoView.setOnPreparedListener(this);
				// Closes the screen as soon as playback ends.
				mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						finish();
					}
				});

				// 监听视频缓冲信息
				mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
					@Override
					public boolean onInfo(MediaPlayer mp, int what, int extra) {
						switch (what) {
							case MediaPlayer.MEDIA_INFO_BUFFERING_START:
								// 开始缓存，暂停播放
								if (mVideoView.isPlaying())
									mVideoView.pause();
								 progressBarLoading.setVisibility(View.VISIBLE);
								if (!isFirstBuffing){
									if (!mode.equals("Album")){
										tvBuffering.setText(ResourceManager.getString(R.string.loading_slowly_please_get_close_to_your_camera));
										tvBuffering.setVisibility(View.VISIBLE);
									}
									findViewById(R.id.tvOriginalTooLarge).setVisibility(View.GONE);
								}
								isFirstBuffing = false;
								break;
							case MediaPlayer.MEDIA_INFO_BUFFERING_END:
								// 结束缓存，继续播放
								progressBarLoading.setVisibility(View.GONE);
								tvBuffering.setVisibility(View.GONE);
								findViewById(R.id.tvOriginalTooLarge).setVisibility(View.GONE);
								// Restarts playback on the player the callback passes in once
								// buffering ends.
								mp.start();
								break;
							default:
								break;
						}
						return false;
					}
				});
			}catch (Throwable e){
				// Catching Throwable also covers errors from Vitamio's native code; these are
				// logged and the screen stays open without a working player.
				logger.writeLog("Vitamio playVideoError getMessage : "+e.getMessage());
				logger.writeLog("Vitamio playVideoError getCause : "+e.getCause());
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Camera cleanup runs only when filePath is non-null: downloads are restarted if the
		// service connected, then the service is unbound.
		if (filePath != null && mode.equals("Camera")){
			ImageLoader.getInstance().resume();
			if (mDownloadService != null) {
				mDownloadService.restartDownloadingMissions(false);
			}
			unbindDownloadService();
		}
		// Resumes ImageLoader in every mode, after onCreate stopped it.
		ImageLoader.getInstance().resume();
		super.onDestroy();
	}

	@Override
	//监听视频缓冲信息
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
		Log.d("=====",percent+"%");
		// At 100 percent the indicators are hidden and playback starts. Any lower value, for
		// example 40, shows the spinner and, outside Album mode, the slow-loading hint.
		if(percent==100){
			progressBarLoading.setVisibility(View.GONE);
			tvBuffering.setVisibility(View.GONE);
			findViewById(R.id.tvOriginalTooLarge).setVisibility(View.GONE);
			mediaPlayer.start();
		}else{
			progressBarLoading.setVisibility(View.VISIBLE);
			if (!mode.equals("Album")){
				tvBuffering.setText(ResourceManager.getString(R.string.loading_slowly_please_get_close_to_your_camera));
				tvBuffering.setVisibility(View.VISIBLE);
			}
			findViewById(R.id.tvOriginalTooLarge).setVisibility(View.GONE);
		}

	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {

	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Once the player is prepared, every loading indicator is hidden.
		progressBarLoading.setVisibility(View.GONE);
		tvBuffering.setVisibility(View.GONE);
		findViewById(R.id.tvOriginalTooLarge).setVisibility(View.GONE);
	}
}
