/*
 * Shows the stored map type and speed unit in two radio groups and writes back each change the
 * user makes. One listener serves both groups. Each change updates the shared setting object and
 * queues the whole object with type 1002 on the database queue.
 */
package com.app.ehang.copter.activitys.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.thread.Type;
import com.app.ehang.copter.thread.base.BaseThread;
import com.app.ehang.copter.utils.CopterUtil;

/**
 * 偏好设置: map type and speed unit. Each change is stored at once through the database thread
 * (1002), like the newer settings screens.
 */
public class PreferencesFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {
    private CopterSetting copterSetting;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_preferences, container, false);
        // The setting is fetched once here, and later changes modify that same object.
        copterSetting = CopterUtil.newInstance().getCopterSetting();
        RadioGroup rgMapType = (RadioGroup) view.findViewById(R.id.rgMapType);
        RadioGroup rgUnit = (RadioGroup) view.findViewById(R.id.rgUnit);
        if (copterSetting.getMapType() != null) {
            // Any stored map type other than 2D or 3D selects the satellite button; a null value
            // leaves the group unchecked.
            rgMapType.check(copterSetting.getMapType() == CopterSetting.MapType._2dMap ? R.id.rbMap2d
                    : copterSetting.getMapType() == CopterSetting.MapType._3dMap ? R.id.rbMap3d : R.id.rbMapSatellite);
        }
        if (copterSetting.getUnit() != null) {
            // Likewise, any unit other than meter or kilometer shows as foot.
            rgUnit.check(copterSetting.getUnit() == CopterSetting.Unit.Meter ? R.id.rbUnitMeter
                    : copterSetting.getUnit() == CopterSetting.Unit.Kilometer ? R.id.rbUnitKilometer : R.id.rbUnitFoot);
        }
        // Listeners are attached after the initial check calls, since RadioGroup.check would
        // otherwise fire onCheckedChanged and queue a needless write.
        rgMapType.setOnCheckedChangeListener(this);
        rgUnit.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The two groups' ids are distinct, so one else-if chain tells them apart; an unknown id
        // changes nothing but still queues a write.
        if (checkedId == R.id.rbMap2d) {
            copterSetting.setMapType(CopterSetting.MapType._2dMap);
        } else if (checkedId == R.id.rbMap3d) {
            copterSetting.setMapType(CopterSetting.MapType._3dMap);
        } else if (checkedId == R.id.rbMapSatellite) {
            copterSetting.setMapType(CopterSetting.MapType.SatelliteMap);
        } else if (checkedId == R.id.rbUnitMeter) {
            copterSetting.setUnit(CopterSetting.Unit.Meter);
        } else if (checkedId == R.id.rbUnitKilometer) {
            copterSetting.setUnit(CopterSetting.Unit.Kilometer);
        } else if (checkedId == R.id.rbUnitFoot) {
            copterSetting.setUnit(CopterSetting.Unit.Foot);
        }
        BaseThread.DB_queue.offer(new Type(1002, copterSetting));
    }
}
