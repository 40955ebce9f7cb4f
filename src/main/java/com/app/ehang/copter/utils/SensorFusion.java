package com.app.ehang.copter.utils;

import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * The phone's orientation (azimuth, pitch, roll in radians) from its sensors. ACC_MAG: from the
 * accelerometer and magnetometer alone (SensorManager.getRotationMatrix / getOrientation).
 * FUSION: the gyroscope is integrated as well and held to the accelerometer/magnetometer
 * orientation by a complementary filter, which gives a steady and quick heading.
 */
public class SensorFusion {

    public enum Mode {
        ACC_MAG, FUSION
    }

    private static final float FILTER_COEFFICIENT = 0.98f;
    private static final float NS2S = 1.0f / 1000000000.0f;
    private static final float EPSILON = 1e-9f;

    private Mode mode = Mode.ACC_MAG;
    private float[] accel;
    private float[] magnet;
    private final float[] rotationMatrix = new float[9];
    private final float[] accMagOrientation = new float[3];
    private boolean hasAccMag = false;
    private float[] gyroMatrix;
    private final float[] fusedOrientation = new float[3];
    private boolean hasFused = false;
    private long timestamp;

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setAccel(float[] values) {
        accel = values.clone();
    }

    public void setMagnet(float[] values) {
        magnet = values.clone();
    }

    public void calculateAccMagOrientation() {
        if (accel != null && magnet != null && SensorManager.getRotationMatrix(rotationMatrix, null, accel, magnet)) {
            SensorManager.getOrientation(rotationMatrix, accMagOrientation);
            hasAccMag = true;
        }
    }

    /** integrates one gyroscope event (FUSION mode only, once an accelerometer/magnetometer orientation exists) */
    public void gyroFunction(SensorEvent event) {
        if (mode != Mode.FUSION || !hasAccMag) {
            return;
        }
        if (gyroMatrix == null) {
            gyroMatrix = matrixFromOrientation(accMagOrientation);
            timestamp = event.timestamp;
            return;
        }
        float dT = (event.timestamp - timestamp) * NS2S;
        timestamp = event.timestamp;
        float x = event.values[0], y = event.values[1], z = event.values[2];
        float omega = (float) Math.sqrt(x * x + y * y + z * z);
        if (omega > EPSILON) {
            x /= omega;
            y /= omega;
            z /= omega;
        }
        float half = omega * dT / 2.0f;
        float sin = (float) Math.sin(half);
        float[] deltaMatrix = new float[9];
        SensorManager.getRotationMatrixFromVector(deltaMatrix, new float[]{sin * x, sin * y, sin * z, (float) Math.cos(half)});
        gyroMatrix = multiply(gyroMatrix, deltaMatrix);
        float[] gyroOrientation = new float[3];
        SensorManager.getOrientation(gyroMatrix, gyroOrientation);
        for (int i = 0; i < 3; i++) {
            fusedOrientation[i] = wrap(gyroOrientation[i] + (1 - FILTER_COEFFICIENT) * wrap(accMagOrientation[i] - gyroOrientation[i]));
        }
        gyroMatrix = matrixFromOrientation(fusedOrientation);
        hasFused = true;
    }

    private float[] orientation() {
        return mode == Mode.FUSION && hasFused ? fusedOrientation : accMagOrientation;
    }

    public double getAzimuth() {
        return orientation()[0];
    }

    public double getPitch() {
        return orientation()[1];
    }

    public double getRoll() {
        return orientation()[2];
    }

    /**
     * A heading in degrees (from getAzimuth, magnetic) turned to true north with the local
     * declination (SensorOffset), in -180..180.
     */
    public float optimizeAzimuth(float azimuthDegrees) {
        float a = (azimuthDegrees + SensorOffset.getDeclination()) % 360f;
        if (a >= 180f) a -= 360f;
        if (a < -180f) a += 360f;
        return a;
    }

    public void clearData() {
        accel = null;
        magnet = null;
        gyroMatrix = null;
        hasAccMag = false;
        hasFused = false;
        for (int i = 0; i < 3; i++) {
            accMagOrientation[i] = 0;
            fusedOrientation[i] = 0;
        }
    }

    private static float wrap(float angle) {
        while (angle > Math.PI) angle -= 2 * Math.PI;
        while (angle <= -Math.PI) angle += 2 * Math.PI;
        return angle;
    }

    /** the rotation matrix whose SensorManager.getOrientation is {azimuth, pitch, roll} */
    private static float[] matrixFromOrientation(float[] o) {
        float sa = (float) Math.sin(o[0]), ca = (float) Math.cos(o[0]);
        float sp = (float) Math.sin(o[1]), cp = (float) Math.cos(o[1]);
        float sr = (float) Math.sin(o[2]), cr = (float) Math.cos(o[2]);
        float[] xM = {1, 0, 0, 0, cp, sp, 0, -sp, cp};
        float[] yM = {cr, 0, sr, 0, 1, 0, -sr, 0, cr};
        float[] zM = {ca, sa, 0, -sa, ca, 0, 0, 0, 1};
        return multiply(zM, multiply(xM, yM));
    }

    private static float[] multiply(float[] a, float[] b) {
        float[] r = new float[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                r[i * 3 + j] = a[i * 3] * b[j] + a[i * 3 + 1] * b[3 + j] + a[i * 3 + 2] * b[6 + j];
            }
        }
        return r;
    }
}
