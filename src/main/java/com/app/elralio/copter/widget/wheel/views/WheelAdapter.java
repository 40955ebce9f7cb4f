/*
 * Text-based wheel data source giving item strings by index, the item count and a maximum length.
 */
package com.app.elralio.copter.widget.wheel.views;

public interface WheelAdapter {

	String getItem(int index);

	int getItemsCount();

	int getMaximumLength();

}
