/*
 * Runs a two-tap compass calibration. The first tap clears both sample lists and requests sensor
 * data, and each GET_COMPASS_DATA event then appends a sample. The second tap fits a sphere to the
 * samples by solving four normal equations. It writes the negated centre as offsets only when
 * there are at least MIN_SAMPLES samples and they reach both sides of every axis. isCompassFinish
 * is static, so other screens can read the last outcome.
 */
package com.app.ehang.copter.activitys.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.CompassBean;
import com.app.ehang.copter.dialog.CompassDoneDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 罗盘校准: while the user turns the drone around all its axes, the magnetometer samples
 * (GET_COMPASS_DATA) are collected. Finishing fits the sphere they lie on: its centre is written as
 * the compass offsets (the second compass's samples, GhostBaseActivity.compassList2, give its own),
 * and CompassDoneDialog shows the spread of the field strength before (pre1) and after (pre2) the
 * offsets, as fractions of its mean.
 */
public class CompassCheckFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Fewer samples than this keep isCompassFinish false even when the fit succeeds.
     */
    private static final int MIN_SAMPLES = 50;
    /**
     * True once the last check had enough samples from every direction.
     */
    public static boolean isCompassFinish = false;
    private final List<CompassBean> samples = new ArrayList<>();
    private boolean isChecking = false;
    private TextView tvCompassSamples, btnCompassCheck;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_compass_check, container, false);
        tvCompassSamples = (TextView) view.findViewById(R.id.tvCompassSamples);
        btnCompassCheck = (TextView) view.findViewById(R.id.btnCompassCheck);
        btnCompassCheck.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (!isChecking) {
            // Checked only when starting, so a lost link does not block finishing.
            if (!BaseActivity.isConnectBluetooth()) {
                ToastUtil.showMidToast(getActivity(), getString(R.string.bluetoothIsNotConnected));
                return;
            }
            // Both lists and the static flag are reset before collecting, so an earlier run cannot
            // leak into this fit.
            samples.clear();
            GhostBaseActivity.compassList2.clear();
            isCompassFinish = false;
            // Set before the requests so that the first GET_COMPASS_DATA events are already kept.
            isChecking = true;
            btnCompassCheck.setText(R.string.compass_check_finish);
            BaseActivity.copterClient.reGetStreamData();
            BaseActivity.copterClient.getCopterSENSORSData(); // the magnetometer samples (RAW_SENSORS)
        } else {
            isChecking = false;
            btnCompassCheck.setText(R.string.compass_check_start);
            finishCheck();
        }
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        // Samples arriving while not checking are dropped; super still runs for every event.
        if (isChecking && event.getEventType() == EventType.GET_COMPASS_DATA) {
            samples.add((CompassBean) event.getArgs());
            tvCompassSamples.setText(getString(R.string.compass_check_samples, samples.size()));
        }
        super.onEventMainThread(event);
    }

    private void finishCheck() {
        // A zero centre makes pre1 the spread of the raw field strengths, before any offset.
        double pre1 = spread(new double[3]);
        double pre2 = pre1;
        double[] center = fitCenter(samples);
        if (center != null) {
            pre2 = spread(center);
            isCompassFinish = samples.size() >= MIN_SAMPLES && coversAllDirections(center);
            if (isCompassFinish) {
                Map<String, Float> offsets = new HashMap<>();
                // The offsets are the centre negated: for samples on a sphere around (10, -20, 5),
                // X, Y and Z become -10, 20 and -5.
                offsets.put("COMPASS_OFS_X", (float) -center[0]);
                offsets.put("COMPASS_OFS_Y", (float) -center[1]);
                offsets.put("COMPASS_OFS_Z", (float) -center[2]);
                // The second compass is fitted over a copy of its list; when that fit fails, only
                // the first compass's three offsets are sent.
                double[] center2 = fitCenter(new ArrayList<>(GhostBaseActivity.compassList2));
                if (center2 != null) {
                    offsets.put("COMPASS_OFS2_X", (float) -center2[0]);
                    offsets.put("COMPASS_OFS2_Y", (float) -center2[1]);
                    offsets.put("COMPASS_OFS2_Z", (float) -center2[2]);
                }
                BaseActivity.copterClient.setCompassParam(offsets);
            }
        }
        new CompassDoneDialog(getActivity(), null, pre1, pre2).show();
    }

    private static double[] mag(CompassBean bean) {
        return new double[]{bean.xmag, bean.ymag, bean.zmag};
    }

    /**
     * Standard deviation of the distances from center, over their mean; 0 without samples.
     */
    private double spread(double[] center) {
        double sum = 0, sumSq = 0;
        for (CompassBean bean : samples) {
            double[] m = mag(bean);
            // r is a sample's distance from center, which is the field strength once that offset
            // is removed.
            double r = Math.sqrt(sq(m[0] - center[0]) + sq(m[1] - center[1]) + sq(m[2] - center[2]));
            sum += r;
            sumSq += r * r;
        }
        if (samples.isEmpty() || sum == 0) {
            return 0;
        }
        double mean = sum / samples.size();
        // Variance is E[r²] minus the squared mean, clamped at 0 against rounding. Example: radii
        // 90 and 110 give mean 100, E[r²] 10100 and variance 100, so the result is 10/100 = 0.1.
        return Math.sqrt(Math.max(sumSq / samples.size() - mean * mean, 0)) / mean;
    }

    /**
     * Least-squares sphere x²+y²+z² = 2ax+2by+2cz+d; returns (a, b, c), or null when the samples do
     * not fix it.
     */
    private double[] fitCenter(List<CompassBean> list) {
        // Augmented 4x5 normal matrix (AᵀA | Aᵀb) for the unknowns a, b, c, d; an empty list
        // leaves it all zero, so the first pivot check returns null.
        double[][] n = new double[4][5];
        for (CompassBean bean : list) {
            double[] m = mag(bean);
            // Each sample gives one equation row (2x, 2y, 2z, 1) with right side x²+y²+z².
            double[] row = {2 * m[0], 2 * m[1], 2 * m[2], 1};
            double b = sq(m[0]) + sq(m[1]) + sq(m[2]);
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    n[i][j] += row[i] * row[j];
                }
                n[i][4] += row[i] * b;
            }
        }
        // Gauss-Jordan elimination with partial pivoting: the row with the largest entry in each
        // column is swapped up, then that column is cleared from every other row.
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int r = col + 1; r < 4; r++) {
                if (Math.abs(n[r][col]) > Math.abs(n[pivot][col])) {
                    pivot = r;
                }
            }
            // A near-zero pivot means the system is singular, as with coplanar samples or fewer
            // than four distinct ones.
            if (Math.abs(n[pivot][col]) < 1e-9) {
                return null;
            }
            double[] tmp = n[col];
            n[col] = n[pivot];
            n[pivot] = tmp;
            for (int r = 0; r < 4; r++) {
                if (r != col) {
                    double f = n[r][col] / n[col][col];
                    for (int c = col; c < 5; c++) {
                        n[r][c] -= f * n[col][c];
                    }
                }
            }
        }
        // After elimination the left block is diagonal, so each unknown is its right side over its
        // diagonal; d is not needed.
        return new double[]{n[0][4] / n[0][0], n[1][4] / n[1][1], n[2][4] / n[2][2]};
    }

    /**
     * Each axis must have pointed both ways: samples at least half the mean radius either side of
     * the centre.
     */
    private boolean coversAllDirections(double[] center) {
        double radius = 0;
        for (CompassBean bean : samples) {
            double[] m = mag(bean);
            radius += Math.sqrt(sq(m[0] - center[0]) + sq(m[1] - center[1]) + sq(m[2] - center[2])) / samples.size();
        }
        for (int axis = 0; axis < 3; axis++) {
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
            for (CompassBean bean : samples) {
                double d = mag(bean)[axis] - center[axis];
                min = Math.min(min, d);
                max = Math.max(max, d);
            }
            // With a mean radius of 400, each axis needs a sample at least 200 above the centre
            // and one at least 200 below it.
            if (max < radius / 2 || min > -radius / 2) {
                return false;
            }
        }
        return true;
    }

    private static double sq(double v) {
        return v * v;
    }
}
