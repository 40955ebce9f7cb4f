package com.app.ehang.copter.animation;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * Spinning animations for loading indicators and the login screen's earth.
 */
public class AnimationUtil {

    /** one turn about the view's centre every second, without end */
    public static Animation getCircleAnimation() {
        return rotation(1000, Animation.INFINITE);
    }

    /** turns about the view's centre once every durationMillis, repeated repeatCount more times */
    public static Animation rotation(int durationMillis, int repeatCount) {
        RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(durationMillis);
        animation.setRepeatCount(repeatCount);
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }
}
