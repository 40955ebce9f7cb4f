/*
 * A ViewPager that stops paging by touch while the noScroll flag is set, leaving those touches to
 * its children.
 */
package com.app.ehang.copter.activitys.camera.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off; setCurrentItem still changes the page.
 */
public class NoScrollViewPager extends ViewPager {
    private boolean noScroll = false;

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !noScroll && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false keeps child views getting their touches; the && skips the pager's own
        // handling entirely while the flag is set.
        return !noScroll && super.onInterceptTouchEvent(event);
    }
}
