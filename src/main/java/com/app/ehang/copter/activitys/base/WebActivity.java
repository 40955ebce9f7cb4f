package com.app.ehang.copter.activitys.base;

import org.xwalk.core.XWalkView;

/**
 * Base for screens that show a page in a Crosswalk view. The subclass sets mXWalkView; this class
 * pauses, resumes and destroys it with the activity.
 */
public class WebActivity extends BaseActivity {
    protected XWalkView mXWalkView;

    @Override
    protected void onResume() {
        super.onResume();
        if (mXWalkView != null) {
            mXWalkView.onShow();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mXWalkView != null) {
            mXWalkView.onHide();
        }
    }

    @Override
    protected void onDestroy() {
        if (mXWalkView != null) {
            mXWalkView.onDestroy();
            mXWalkView = null;
        }
        super.onDestroy();
    }
}
