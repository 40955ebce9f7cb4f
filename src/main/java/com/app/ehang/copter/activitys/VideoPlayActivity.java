/*
 * Plays a video by loading the URL from the "url" extra into the inherited mXWalkView. Without
 * that extra, the activity finishes at once, before view injection runs.
 */
package com.app.ehang.copter.activitys;

import android.os.Bundle;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.WebActivity;
import com.lidroid.xutils.ViewUtils;

import org.xwalk.core.XWalkView;

/**
 * 播放视频
 *
 */
public class VideoPlayActivity extends WebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_video_play);

        String url = getIntent().getStringExtra("url");
        if(url == null) {
            finish();
            return;
        }

        ViewUtils.inject(this);

        mXWalkView = (XWalkView)findViewById(R.id.xWalkView);
        mXWalkView.load(url, null);
    }
}
