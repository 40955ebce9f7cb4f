/*
 * Shows the calibration instructions; it takes no part in the calibration itself and only signals
 * that it should begin.
 */
package com.app.ehang.copter.activitys.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;

import de.greenrobot.event.EventBus;

/**
 * 磁场校准: explains the compass calibration; its start button asks the settings screen for the
 * compass check page (COMPASS_AGAIN).
 */
public class MagneticCompassFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_magnetic_compass, container, false);
        view.findViewById(R.id.btnStartCompass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts COMPASS_AGAIN on the default bus and does nothing else, so any page change
                // depends on whichever subscriber handles that event.
                EventBus.getDefault().post(new MessageEvent(EventType.COMPASS_AGAIN));
            }
        });
        return view;
    }
}
