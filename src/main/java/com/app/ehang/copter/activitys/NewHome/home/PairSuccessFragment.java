package com.app.ehang.copter.activitys.NewHome.home;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;

import de.greenrobot.event.EventBus;

/**
 * Shown in HomeActivity's main area once the drone is paired; HomeActivity hides the tab bars for
 * it. Its button brings the tab bars back and shows the fly tab again.
 */
public class PairSuccessFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pair_success, container, false);
        v.findViewById(R.id.btnPairSuccessDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View llTab = getActivity().findViewById(R.id.llTab);
                if (llTab != null) {
                    llTab.setVisibility(View.VISIBLE);
                }
                EventBus.getDefault().post(new MessageEvent(EventType.APPEAR_MODULE_CHOOSE));
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fgMainContext, new FlyFragment());
                fragmentTransaction.commitAllowingStateLoss();
            }
        });
        return v;
    }
}
