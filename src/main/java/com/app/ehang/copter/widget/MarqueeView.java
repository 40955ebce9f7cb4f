package com.app.ehang.copter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;
import android.widget.ViewFlipper;

/**
 * Flips through its TextView children one after another.
 */
public class MarqueeView extends ViewFlipper {

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The TextView on screen now, or null when there is none.
     */
    public TextView getCurrentTextView() {
        return getCurrentView() instanceof TextView ? (TextView) getCurrentView() : null;
    }
}
