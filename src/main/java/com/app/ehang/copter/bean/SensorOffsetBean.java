/*
 * Carries the drone's magnetometer offsets, one float per axis, as plain public fields.
 */
package com.app.ehang.copter.bean;

/**
 * The drone's magnetometer offsets.
 */
public class SensorOffsetBean {
    public float magOfsX, magOfsY, magOfsZ;

    public SensorOffsetBean(float magOfsX, float magOfsY, float magOfsZ) {
        this.magOfsX = magOfsX;
        this.magOfsY = magOfsY;
        this.magOfsZ = magOfsZ;
    }
}
