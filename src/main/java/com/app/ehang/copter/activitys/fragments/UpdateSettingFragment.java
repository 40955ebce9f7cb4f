/*
 * Shows the installed version name after a label, and a button lets the user start a version check
 * against the server.
 */
package com.app.ehang.copter.activitys.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.VersionUpdateActivity;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;

/**
 * 关于与更新: the app's version and a button that checks the server for a newer one.
 */
public class UpdateSettingFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_update_setting, container, false);
        TextView tvVersion = (TextView) view.findViewById(R.id.tvUpdateVersion);
        // The version name follows the label string directly, with no separator added here.
        tvVersion.setText(getString(R.string.current_version) + VersionUpdateActivity.getVerName(getActivity()));
        view.findViewById(R.id.btnCheckUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new check, with the hosting activity as context.
                VersionUpdateActivity.checkAppVersion(getActivity(), true, true);
            }
        });
        return view;
    }
}
