/*
 * Prepares one image file to share and hands it to ShareUtils for the chosen platform. onCreate
 * resolves sharePath, shows the preview and builds the share title from the profile nick. onClick
 * passes sharePath to Facebook, a WeChat friend or Moments, with this activity as the listener.
 * The listener callbacks toast the outcome on the UI thread.
 */
package com.app.ehang.copter.activitys.camera.activitys;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.functions.share.ShareUtils;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.bean.ProfileBean;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.VedioUtil;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

import java.io.File;
import java.util.HashMap;

/**
 * Shares one local album item, given as extra photoPath or videoPath, to Facebook, a WeChat friend
 * or WeChat Moments. A photo is shared as it is; a video as the picture of its first frame.
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener, PlatformActionListener {
	private String sharePath;
	private String titleShare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		initActionBar(ActionBarBean.build().setTitle(getString(R.string.share)).setLeftButton(R.drawable.back_icon)
				.setLeftButtonClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				}));
		String photoPath = getIntent().getStringExtra("photoPath");
		String videoPath = getIntent().getStringExtra("videoPath");
		Bitmap preview = null;
		// photoPath wins when both extras are present; the video path is tried only without one.
		if (photoPath != null) {
			sharePath = photoPath;
			preview = BitmapFactory.decodeFile(photoPath);
		} else if (videoPath != null) {
			// Asks for a MINI_KIND thumbnail at 640 by 360 and saves it as Share.JPEG. If no
			// thumbnail is made, sharePath stays null and the screen closes below.
			preview = VedioUtil.getVideoThumbnail(videoPath, 640, 360, MediaStore.Images.Thumbnails.MINI_KIND);
			if (preview != null) {
				sharePath = VedioUtil.saveBitmap(preview, "Share.JPEG");
			}
		}
		// This one check covers a missing extra, a failed thumbnail or save, and a path naming no
		// file. The screen ends before any click listener is set, so onClick never gets a null
		// path. A photo file that exists but fails to decode still passes, with an empty preview.
		if (sharePath == null || !new File(sharePath).exists()) {
			ToastUtil.showMidToast(this, getString(R.string.toast_empty_path));
			finish();
			return;
		}
		((ImageView) findViewById(R.id.ivSharePreview)).setImageBitmap(preview);
		ProfileBean profile = ProfileBean.getProfile();
		// Without a profile the nick is an empty string, so share_title still gets its one
		// argument.
		titleShare = String.format(getString(R.string.share_title), profile != null ? profile.nick : "");
		findViewById(R.id.tvFacebook).setOnClickListener(this);
		findViewById(R.id.tvWechat).setOnClickListener(this);
		findViewById(R.id.tvPengyousquan).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tvFacebook:
				ShareUtils.uploadImageToFacebookServer(Uri.fromFile(new File(sharePath)), this);
				break;
			case R.id.tvWechat:
				ShareUtils.shareImageToWechatFriend(titleShare, "", sharePath, this);
				break;
			case R.id.tvPengyousquan:
				ShareUtils.shareImageToMoments(titleShare, "", sharePath, this);
				break;
		}
	}

	@Override
	public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
		// Posted with runOnUiThread so the toast is shown from the UI thread whichever thread
		// calls onComplete.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.shared_on));
			}
		});
	}

	@Override
	public void onError(Platform platform, int i, final Throwable throwable) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A missing WeChat client gets its own message. Every other failure, including
				// Facebook's, shows share_failed.
				ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(
						throwable instanceof WechatClientNotExistException ? R.string.wechat_not_installed_cannot_share : R.string.share_failed));
			}
		});
	}

	/**
	 * A cancelled share shows nothing.
	 */
	@Override
	public void onCancel(Platform platform, int i) {
	}
}
