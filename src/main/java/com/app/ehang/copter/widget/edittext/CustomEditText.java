/*
 * An EditText that gives a tap on its right compound drawable to the registered listener, instead
 * of the normal text handling.
 */
package com.app.ehang.copter.widget.edittext;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * An EditText that reports taps on its right-hand drawable.
 */
public class CustomEditText extends EditText {
    private DrawableRightListener drawableRightListener;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableRightListener(DrawableRightListener drawableRightListener) {
        this.drawableRightListener = drawableRightListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 is the right drawable; it is null when none is set.
        Drawable drawableRight = getCompoundDrawables()[2];
        // Only the release counts, and only when its x falls in the strip of the drawable's bounds
        // width left of the right padding. For example, width 500, padding 20 and drawable 40
        // accept x ≥ 440. Returning true keeps the text view from handling that release.
        if (event.getAction() == MotionEvent.ACTION_UP && drawableRightListener != null && drawableRight != null
                && event.getX() >= getWidth() - getPaddingRight() - drawableRight.getBounds().width()) {
            drawableRightListener.onDrawableRightClick(this);
            return true;
        }
        return super.onTouchEvent(event);
    }

    public interface DrawableRightListener {
        void onDrawableRightClick(View view);
    }
}
