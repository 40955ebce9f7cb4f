package com.app.ehang.copter;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;

/** The job tests' taps, as a user makes them: only on a view that is shown on the screen. */
public final class UserTaps {
    private UserTaps() {
    }

    /** Taps the view; fails if it is not shown (gone, hidden, in a hidden parent or off any window). */
    public static boolean tap(View view) {
        assertTrue(view + " is not shown", view.isShown());
        return view.performClick();
    }

    /** Taps the row of the list that shows the adapter's item at the position (scrolled to it first, as a user would). */
    public static void tapRow(AdapterView<?> list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    /** The row of the list that shows the adapter's item at the position, scrolled into view; fails if it is not shown. */
    public static View row(AdapterView<?> list, int position) {
        if (list.getFirstVisiblePosition() > position || list.getLastVisiblePosition() < position) {
            list.setSelection(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        }
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue("row " + position + " is not shown", row != null && row.isShown());
        return row;
    }
}
