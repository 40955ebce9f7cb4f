/*
 * Inflates the guider page layout it shares with the VR glasses page and fills it for the G-box.
 * It sets the Bluetooth connect icon and the short G-box instruction text into the layout's image
 * and text views.
 */
package com.app.ehang.copter.activitys.NewHome.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;

/**
 * Second page of ConnectGuiderFragment's guide: how to link the phone to the drone through the
 * G-box.
 */
public class GboxConnectGuiderFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View v = inflater.inflate(R.layout.fragment_connect_guider_page, container, false);
        ((ImageView) v.findViewById(R.id.ivConnectGuiderDevice)).setImageResource(R.mipmap.icon_bluetooth_connect);
        ((TextView) v.findViewById(R.id.tvConnectGuiderText)).setText(R.string.please_turn_on_your_gbox_and_then_connect_its_bluetooth_short_version);
        return v;
    }
}
