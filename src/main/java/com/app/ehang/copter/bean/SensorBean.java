/*
 * Bundles three angles (a heading, a roll and a pitch), optionally with one copter setting. Every
 * constructor sets the angles. Each four-argument form also sets exactly one of manualMode or
 * altHoldSpeedLevel and leaves the other null, so readers must null-check whichever setting they
 * expect.
 */
package com.app.ehang.copter.bean;

/**
 * Sensor Bean
 */
public class SensorBean {

    private float inbear;  // 方位角
    private float mRoll; //滚动角
    private float mPitch; // 俯仰角

    private CopterSetting.ManualMode manualMode;
    private CopterSetting.AltHoldSpeedLevel altHoldSpeedLevel;


    /**
     *
     * @param inbear 方向角
     * @param roll 翻滚角
     * @param pitch 俯仰角
     */
    public SensorBean(float inbear , float roll, float pitch) {
        this.inbear = inbear;
        this.mRoll = roll;
        this.mPitch = pitch;
    }

    /**
     * Built this way, getAltHoldSpeedLevel returns null until it is set.
     */
    public SensorBean(float inbear , float roll, float pitch, CopterSetting.ManualMode manualMode) {
        this.inbear = inbear;
        this.mRoll = roll;
        this.mPitch = pitch;
        this.manualMode = manualMode;
    }

    /**
     * Built this way, getManualMode returns null until it is set.
     */
    public SensorBean(float inbear , float roll, float pitch, CopterSetting.AltHoldSpeedLevel altHoldSpeedLevel) {
        this.inbear = inbear;
        this.mRoll = roll;
        this.mPitch = pitch;
        this.altHoldSpeedLevel = altHoldSpeedLevel;
    }

    public float getInbear() {
        return inbear;
    }

    public void setInbear(float inbear) {
        this.inbear = inbear;
    }

    public float getmRoll() {
        return mRoll;
    }

    public void setmRoll(float mRoll) {
        this.mRoll = mRoll;
    }

    public float getmPitch() {
        return mPitch;
    }

    public void setmPitch(float mPitch) {
        this.mPitch = mPitch;
    }

    public CopterSetting.ManualMode getManualMode() {
        return manualMode;
    }

    public void setManualMode(CopterSetting.ManualMode manualMode) {
        this.manualMode = manualMode;
    }

    public CopterSetting.AltHoldSpeedLevel getAltHoldSpeedLevel() {
        return altHoldSpeedLevel;
    }

    /**
     * Unlike the other setters here, this one returns the bean, so it can be chained straight
     * after a constructor call.
     */
    public SensorBean setAltHoldSpeedLevel(CopterSetting.AltHoldSpeedLevel altHoldSpeedLevel) {
        this.altHoldSpeedLevel = altHoldSpeedLevel;
        return this;
    }

    @Override
    public String toString() {
        return "SensorBean{" +
                "inbear=" + inbear +
                ", mRoll=" + mRoll +
                ", mPitch=" + mPitch +
                ", manualMode=" + manualMode +
                ", altHoldSpeedLevel=" + altHoldSpeedLevel +
                '}';
    }
}
