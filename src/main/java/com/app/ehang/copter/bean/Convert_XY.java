package com.app.ehang.copter.bean;

/**
 * A pair of stick channel values (roll X, pitch Y).
 */
public class Convert_XY {
    public int X;
    public int Y;
}
