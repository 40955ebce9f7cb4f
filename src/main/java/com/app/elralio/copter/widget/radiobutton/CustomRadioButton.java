/*
 * Makes the right-side compound drawable of a radio button a separate tap target. A finger
 * released over that drawable calls the attached ClickListener. Every other touch goes through
 * normal RadioButton handling. The listener lives in one field set through the accessor pair.
 */
package com.app.elralio.copter.widget.radiobutton;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

public class CustomRadioButton extends RadioButton{
    /**
     * Index into the four-element array from getCompoundDrawables, which is ordered left, top,
     * right, bottom.
     */
    public static final int DRAWABLE_LEFT=0;

    public static final int DRAWABLE_TOP=1;

    public static final int DRAWABLE_RIGHT=2;

    public static final int DRAWABLE_BOTTOM=3;

    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ClickListener getClickListener()
    {
        return clickListener;
    }

    public void setClickListener(ClickListener clickListener)
    {
        this.clickListener=clickListener;
    }

    private ClickListener clickListener;

    public CustomRadioButton(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // With a listener set, the release is consumed here and never passed to the default handling
                if (clickListener != null) {
                    Drawable rightDrawable = getCompoundDrawables()[DRAWABLE_RIGHT];
                    // The hot zone starts at width minus right padding minus the drawable's bounds
                    // width. With width 300, padding 10 and a 40-wide drawable, a release at x 260
                    // fires the listener and one at x 200 does not.
                    if (rightDrawable != null && event.getX() >= (getWidth() - getPaddingRight() - rightDrawable.getBounds().width())) {
                        clickListener.onClick(this);
                    }
                    break;
                }
                // ACTION_UP falls through to here when no listener is set, so the release gets the
                // default RadioButton handling.
                default:
                    result = super.onTouchEvent(event);
        }
        return result  ;

    }

    public interface ClickListener
    {
        void onClick(View v);
    }

}
