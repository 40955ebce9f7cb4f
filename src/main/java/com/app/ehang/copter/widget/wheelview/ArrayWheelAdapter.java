package com.app.ehang.copter.widget.wheelview;

import java.util.List;

/**
 * The items of a WheelView, shown as their String.valueOf text.
 */
public class ArrayWheelAdapter<T> {
    private final List<T> items;

    public ArrayWheelAdapter(List<T> items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items.size();
    }

    public String getItem(int index) {
        return String.valueOf(items.get(index));
    }
}
