package com.app.ehang.copter.bean;

/**
 * One raw accelerometer and magnetometer sample reported by the drone during compass calibration.
 */
public class CompassBean {
    public short xacc, yacc, zacc;
    public short xmag, ymag, zmag;

    public CompassBean(short xacc, short yacc, short zacc, short xmag, short ymag, short zmag) {
        this.xacc = xacc;
        this.yacc = yacc;
        this.zacc = zacc;
        this.xmag = xmag;
        this.ymag = ymag;
        this.zmag = zmag;
    }
}
