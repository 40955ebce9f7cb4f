/*
 * Pairs each command name with its numeric code, which getValue returns.
 */
package com.elralio.gcs_amap.comms;

public enum GhostCmd {
    WAYPOINT(16),
    LOITER_UNLIM(17),
    LOITER_TURNS(18),
    LOITER_TIME(19),
    RETURN_TO_LAUNCH(20),
    LAND(21),
    TAKEOFF(22),
    TELLCOPTER(23),
    FILE_TRANS_MODE(24),
    MAV_CMD_ELRALIO_UE(26),
    ROI(80),
    SPLINE_WAYPOINT(82),
    GUIDED(90),
    CONDITION_DELAY(112),
    CONDITION_CHANGE_ALT(113),
    CONDITION_DISTANCE(114),
    CONDITION_YAW(115),
    DO_JUMP(177),
    DO_CHANGE_SPEED(178),
    DO_SET_HOME(179),
    DO_SET_RELAY(181),
    DO_REPEAT_RELAY(182),
    DO_SET_SERVO(183),
    DO_REPEAT_SERVO(184),
    DO_SET_ROI(201),
    DO_DIGICAM_CONTROL(203),
    DO_MOUNT_CONTROL(205),
    /**
     * This constant is declared before DO_SET_CAM_TRIGG_DIST, so the constants are not in code
     * order and ordinal() cannot replace getValue(). The enum has no lookup from a code back to a
     * constant.
     */
    PREFLIGHT_CALIBRATION(241),
    DO_SET_CAM_TRIGG_DIST(206),
    COMPONENT_ARM_DISARM(400);

    private int desc;

    GhostCmd(int type) {
        this.desc = type;
    }

    public int getValue() {
        return desc;
    }

    /**
     * Shows only the name, for example GhostCmd{name=LAND}, and not the code 21.
     */
    @Override
    public String toString() {
        return "GhostCmd{" +
                "name=" + this.name() +
                '}';
    }
}
