package com.elralio.gcs_amap.comms;

/**
 * Flight modes; getValue() is the custom_mode of HEARTBEAT and SET_MODE.
 */
public enum FlightMode {
    NORMAL(0),
    ACRO(1),
    ALT_HOLD(2),
    AUTO(3),
    GUIDED(4),
    LOITER(5),
    RTL(6),
    CIRCLE(7),
    POSITION(8),
    LAND(9),
    OF_LOITER(10),
    TOY(11);

    private int value;

    FlightMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
