/*
 * Callback that receives a wheel and the index of the item clicked on it.
 */
package com.app.elralio.copter.widget.wheel.views;

import com.app.ehang.copter.widget.wheelview.WheelView;

public interface OnWheelClickedListener {

	void onItemClicked(WheelView wheel, int itemIndex);

}
