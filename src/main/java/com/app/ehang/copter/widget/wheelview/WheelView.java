package com.app.ehang.copter.widget.wheelview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * A scrolling wheel of text items, on the platform NumberPicker: the item index is the picker's
 * value. Cyclic wheels wrap from the last item to the first.
 */
public class WheelView extends NumberPicker {
    private ArrayWheelAdapter<?> adapter;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The items are chosen by scrolling only, never typed.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public void setCyclic(boolean isCyclic) {
        setWrapSelectorWheel(isCyclic);
    }

    /**
     * Replaces the items and selects the first.
     */
    public void setAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        String[] items = new String[Math.max(adapter.getItemsCount(), 1)];
        for (int i = 0; i < items.length; i++) {
            items[i] = i < adapter.getItemsCount() ? adapter.getItem(i) : "";
        }
        // The old texts must go before the range shrinks, and the new range must be set before
        // the new texts.
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(items.length - 1);
        setDisplayedValues(items);
        setValue(0);
    }

    public ArrayWheelAdapter<?> getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return getValue();
    }

    public void setCurrentItem(int index) {
        setValue(index);
    }

    /**
     * The text of the selected item.
     */
    public String getCurrentText() {
        return getValue() < adapter.getItemsCount() ? adapter.getItem(getValue()) : "";
    }
}
