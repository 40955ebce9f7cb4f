package com.elralio.gcs_amap.comms;

/**
 * Coordinate frame of a mission item; getValue() is its frame byte.
 */
public enum GhostFrame {
    GLOBAL(0),
    GLOBAL_RELATIVE_ALT(3);

    private int value;

    GhostFrame(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
