package com.app.ehang.copter.activitys.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;
import com.app.ehang.copter.bean.Parameter;
import com.app.ehang.copter.thread.ParameterThread;
import com.app.ehang.copter.utils.ToastUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 飞行器设置: the user picks the copter type, and its PID set is written to the copter.
 */
public class CopterSettingFragment extends BaseFragment {
    private RadioGroup rgCopterType;
    private List<CopterInfo> infoList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_copter_setting, container, false);
        rgCopterType = (RadioGroup) view.findViewById(R.id.rgCopterType);
        infoList = Arrays.asList(
                new CopterInfo(View.generateViewId(), getString(R.string.camera_2), 211),
                new CopterInfo(View.generateViewId(), getString(R.string.standard_1), 122),
                new CopterInfo(View.generateViewId(), getString(R.string.camera_1), 212),
                new CopterInfo(View.generateViewId(), getString(R.string.normal_1), 222));
        for (CopterInfo info : infoList) {
            RadioButton button = new RadioButton(getActivity());
            button.setId(info.id);
            button.setText(info.name);
            rgCopterType.addView(button);
        }
        view.findViewById(R.id.btnWriteCopterType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writePid();
            }
        });
        return view;
    }

    /**
     * Queues the chosen type's seven values for the parameter thread.
     */
    private void writePid() {
        for (CopterInfo info : infoList) {
            if (info.id == rgCopterType.getCheckedRadioButtonId()) {
                if (!BaseActivity.isConnectBluetooth()) {
                    ToastUtil.showMidToast(getActivity(), getString(R.string.bluetoothIsNotConnected));
                    return;
                }
                for (Map.Entry<String, Float> entry : CopterInfo.getRequestMap(info.pid + "").entrySet()) {
                    ParameterThread.Parameter_queue.offer(new Parameter(Parameter.Type.WRITE_PARAMETER, entry.getKey(), entry.getValue()));
                }
                ToastUtil.showMidToast(getActivity(), getString(R.string.writing_parameters_text));
            }
        }
    }

    /**
     * A copter type and its PID code. Each digit of the code picks a level of one rate gain, the
     * same for pitch and roll: the first digit the P gain, the second the I gain, the third the D
     * gain. So "000" is the copter's public default (P 0.12, I 0.12, D 0.003).
     */
    public static class CopterInfo {
        /**
         * The codes the copters carry.
         */
        public static final String[] pids = {"211", "122", "212", "222", "221", "000", "001"};
        private static final float[] P = {0.12f, 0.15f, 0.18f};
        private static final float[] I = {0.12f, 0.10f, 0.08f};
        private static final float[] D = {0.003f, 0.004f, 0.005f};
        private static final float STB_PIT_P = 4.5f;

        public int id;
        public String name;
        public int pid;

        public CopterInfo(int id, String name, int pid) {
            this.id = id;
            this.name = name;
            this.pid = pid;
        }

        /**
         * An empty map that the replies to the PID reads fill.
         */
        public static Map<String, Float> getReadMap() {
            return new HashMap<>();
        }

        /**
         * The seven values to write for a three-digit code such as "212".
         */
        public static Map<String, Float> getRequestMap(String pid) {
            Map<String, Float> map = new HashMap<>();
            float p = P[pid.charAt(0) - '0'], i = I[pid.charAt(1) - '0'], d = D[pid.charAt(2) - '0'];
            map.put("RATE_PIT_P", p);
            map.put("RATE_PIT_I", i);
            map.put("RATE_PIT_D", d);
            map.put("RATE_RLL_P", p);
            map.put("RATE_RLL_I", i);
            map.put("RATE_RLL_D", d);
            map.put("STB_PIT_P", STB_PIT_P);
            return map;
        }

        /**
         * The code whose gains lie nearest the pitch gains read back; null while any is missing.
         */
        public static String getPID(Map<String, Float> readMap) {
            if (readMap == null || readMap.get("RATE_PIT_P") == null || readMap.get("RATE_PIT_I") == null || readMap.get("RATE_PIT_D") == null) {
                return null;
            }
            return "" + nearest(P, readMap.get("RATE_PIT_P")) + nearest(I, readMap.get("RATE_PIT_I")) + nearest(D, readMap.get("RATE_PIT_D"));
        }

        private static int nearest(float[] levels, float value) {
            int index = 0;
            for (int i = 1; i < levels.length; i++) {
                if (Math.abs(levels[i] - value) < Math.abs(levels[index] - value)) {
                    index = i;
                }
            }
            return index;
        }
    }
}
