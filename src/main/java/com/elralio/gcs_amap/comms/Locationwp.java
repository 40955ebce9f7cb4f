package com.elralio.gcs_amap.comms;

/**
 * One waypoint: its command, four command parameters and position.
 */
public class Locationwp {
    public GhostCmd id;
    public float p1;
    public float p2;
    public float p3;
    public float p4;
    public double lat;
    public double lng;
    public double alt;
    public byte options;
}
