/*
 * Settings for a CommonWheel picker: the option strings, the listener to notify, the selected
 * index and an untyped type tag. Instances come only from build(), because the constructor is
 * private. The array and listener setters return this for chaining, but the index and type setters
 * return void, so they have to be called as separate statements.
 */
package com.app.ehang.copter.bean;

import com.app.ehang.copter.dialog.CommonWheel;

import java.util.ArrayList;

public class WheelViewBean {

    private ArrayList<String> array;
    private CommonWheel.OnCommonWheelListener onCommonWheelListener;
    private int index;
    /**
     * Held as Object, so callers cast it back to whatever type they stored.
     */
    private Object type;

    private WheelViewBean() {
    }

    public static WheelViewBean build() {
        return new WheelViewBean();
    }

    public ArrayList<String> getArray() {
        return array;
    }

    public WheelViewBean setArray(ArrayList<String> array) {
        this.array = array;
        return this;
    }

    public CommonWheel.OnCommonWheelListener getOnCommonWheelListener() {
        return onCommonWheelListener;
    }

    public WheelViewBean setOnCommonWheelListener(CommonWheel.OnCommonWheelListener onCommonWheelListener) {
        this.onCommonWheelListener = onCommonWheelListener;
        return this;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Object getType() {
        return type;
    }

    public void setType(Object type) {
        this.type = type;
    }
}
