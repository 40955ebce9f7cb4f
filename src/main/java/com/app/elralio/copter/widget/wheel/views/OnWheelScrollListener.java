/*
 * Callback pair around a wheel's scrolling, with one call when it starts and one when it finishes.
 */
package com.app.elralio.copter.widget.wheel.views;

import com.app.ehang.copter.widget.wheelview.WheelView;

public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);

}
