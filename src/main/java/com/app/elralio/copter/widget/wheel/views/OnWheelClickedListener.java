package com.app.elralio.copter.widget.wheel.views;

/**
 * Reports which item index was clicked on the given wheel.
 */
public interface OnWheelClickedListener {

	void onItemClicked(WheelView wheel, int itemIndex);

}
