package com.app.elralio.copter.widget.wheel.views;

/**
 * Called with the wheel that changed and its old and new values.
 */
public interface OnWheelChangedListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);

}
