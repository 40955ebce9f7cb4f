/*
 * Supplies a wheel's item views by index, plus a view for empty slots, and lets observers
 * subscribe to data-set changes. The view methods take a convertView and parent in the style of
 * Android adapters.
 */
package com.app.elralio.copter.widget.wheel.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {

	int getItemsCount();

	View getItem(int index, View convertView, ViewGroup parent);

	void registerDataSetObserver(DataSetObserver observer);

	void unregisterDataSetObserver(DataSetObserver observer);

	View getEmptyItem(View convertView, ViewGroup parent);

}
