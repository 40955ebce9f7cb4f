/*
 * Callback that receives the wheel whose value changed, with its previous and new values.
 */
package com.app.elralio.copter.widget.wheel.views;

import com.app.ehang.copter.widget.wheelview.WheelView;

public interface OnWheelChangedListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);

}
