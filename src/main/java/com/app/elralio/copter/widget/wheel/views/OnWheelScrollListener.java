package com.app.elralio.copter.widget.wheel.views;

/**
 * The two calls mark the start and the end of one scroll.
 */
public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);

}
