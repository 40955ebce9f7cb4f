package com.elralio.gcs_amap.comms;

/**
 * A waypoint ready to be written with SetWP.
 */
public class WayPointBean {
    private Locationwp loc;
    private GhostFrame frame;

    public WayPointBean(Locationwp loc, GhostFrame frame) {
        this.loc = loc;
        this.frame = frame;
    }

    public Locationwp getLoc() {
        return loc;
    }

    public GhostFrame getFrame() {
        return frame;
    }
}
