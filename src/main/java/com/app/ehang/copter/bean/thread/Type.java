package com.app.ehang.copter.bean.thread;

/**
 * A request for DataBaseThread: what to do (index) and its data (arg).
 */
public class Type {
    public int index;
    public Object arg;

    public Type(int index, Object arg) {
        this.index = index;
        this.arg = arg;
    }
}
