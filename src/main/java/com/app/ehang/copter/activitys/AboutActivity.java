/*
 * Shows the about screen. onCreate sets the layout, writes the version label from the app's
 * versionName, and wires two clicks: the website text opens the home page through copterUtil, and
 * the back button closes the screen.
 */
package com.app.ehang.copter.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;

/**
 * 关于: the app's name and version, and the maker's website.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView tvVersion = (TextView) findViewById(R.id.tvAboutVersion);
        // The label is the current_version string followed directly by versionName, with no
        // separator added here.
        tvVersion.setText(getString(R.string.current_version) + getAppInfo().versionName);
        findViewById(R.id.tvAboutWebsite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copterUtil.openHomePage(AboutActivity.this);
            }
        });
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
