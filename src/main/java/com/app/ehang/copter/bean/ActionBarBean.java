/*
 * Carries the settings for a custom action bar: a title, left and right button int values, an
 * optional right View, a right text button and a click listener for each button. Instances are
 * made only through build(), and all setters except setmRightView return this, so a bar can be
 * configured in one chained expression.
 */
package com.app.ehang.copter.bean;

import android.view.View;

/**
 * Description:    自定义 actionbar bean
 */
public class ActionBarBean {
    private String title;
    private int leftButton;
    private int rightButton;
    private View mRightView;
    private View.OnClickListener leftButtonClickListener;
    private View.OnClickListener rightButtonClickListener;
    /**
     * Separate from rightButtonClickListener, so each right-side control has its own listener.
     */
    private View.OnClickListener rightTextBtnClickListener;
    private String rightTextBtn;

    /**
     * Private, so every instance starts from build(); unset fields stay null, or 0 for the two int
     * button fields.
     */
    private ActionBarBean() {
    }

    public static ActionBarBean build() {
        return new ActionBarBean();
    }

    public String getTitle() {
        return title;
    }

    public ActionBarBean setTitle(String title) {
        this.title = title;
        return this;
    }

    public int getLeftButton() {
        return leftButton;
    }

    public ActionBarBean setLeftButton(int leftButton) {
        this.leftButton = leftButton;
        return this;
    }

    public int getRightButton() {
        return rightButton;
    }

    public ActionBarBean setRightButton(int rightButton) {
        this.rightButton = rightButton;
        return this;
    }

    public View.OnClickListener getLeftButtonClickListener() {
        return leftButtonClickListener;
    }

    public ActionBarBean setLeftButtonClickListener(View.OnClickListener leftButtonClickListener) {
        this.leftButtonClickListener = leftButtonClickListener;
        return this;
    }

    public View.OnClickListener getRightButtonClickListener() {
        return rightButtonClickListener;
    }

    public ActionBarBean setRightButtonClickListener(View.OnClickListener rightButtonClickListener) {
        this.rightButtonClickListener = rightButtonClickListener;
        return this;
    }

    public String getRightTextBtn() {
        return rightTextBtn;
    }

    public ActionBarBean setRightTextBtn(String rightTextBtn) {
        this.rightTextBtn = rightTextBtn;
        return this;
    }

    public View.OnClickListener getRightTextBtnClickListener() {
        return rightTextBtnClickListener;
    }

    public ActionBarBean setRightTextBtnClickListener(View.OnClickListener rightTextBtnClickListener) {
        this.rightTextBtnClickListener = rightTextBtnClickListener;
        return this;
    }

    public View getmRightView() {
        return mRightView;
    }

    /**
     * Unlike the other setters this returns void, so it ends a chain and cannot be followed by
     * another setter in the same expression.
     */
    public void setmRightView(View mRightView) {
        this.mRightView = mRightView;
    }
}
