/*
 * Describes one row of a settings-style list: a type code from the ITEM_ constants, left and right
 * texts, an image url, a right arrow, a switch state, a red-sign flag, and click or check
 * listeners for each part. Most setters return this for chaining, but the switch listener, switch
 * state and red-sign setters return void. The object only stores values for whatever renders the
 * row.
 */
package com.app.ehang.copter.bean;

import android.view.View;
import android.widget.CompoundButton;

public class ListItem {

    /**
     * Row type codes 0 to 7 for setType; a row never given one is ITEM_INTRODUCE.
     */
    public static final int ITEM_TITLE = 0;

    public static final int ITEM_INTRODUCE = 1;

    public static final int ITEM_SWITCHBUTTON = 2;

    public static final int ITEM_RADIO = 3;

    public static final int ITEM_EMPTY_SPACE = 4;

    public static final int ITEM_DIVIVER = 5;

    public static final int ITEM_DIVIVER_COMPLETE = 6;

    public static final int ITEM_DESC = 7;
    

    private CharSequence leftText;
    private CharSequence rightText;
    private CharSequence rightImageUrl;
    private View.OnClickListener leftTextOnClickListener;
    private View.OnClickListener rightTextOnClickListener;
    private View.OnClickListener rightArrowOnClickListener;
    private View.OnClickListener rightImageOnClickListener;
    private CompoundButton.OnCheckedChangeListener onSwitchButtonChangeListener;
    private boolean showRightArrow;
    /**
     * Defaults to ITEM_INTRODUCE, so an item built without setType is treated as an introduce row.
     */
    private int type = ITEM_INTRODUCE;
    private boolean isSwitchButtonCheck;
    private int rightBigImage;
    /**
     * Starts false and changes only through setShowingRedSIgn.
     */
    private boolean isShowingRedSIgn = false;
    

    public CharSequence getLeftText() {
        return leftText;
    }

    /**
     * Calls toString on the argument, so it must not be null. When the text contains a newline it
     * is stored as a plain String with every newline removed, which drops any styling spans, e.g.
     * "Flight", newline, "mode" becomes "Flightmode"; otherwise the original CharSequence is kept
     * unchanged.
     */
    public ListItem setLeftText(CharSequence leftText) {
        this.leftText = leftText.toString().contains("\n") ?
                leftText.toString().replace("\n" , "") : leftText;
        return this;
    }

    public View.OnClickListener getLeftTextOnClickListener() {
        return leftTextOnClickListener;
    }

    public ListItem setLeftTextOnClickListener(View.OnClickListener leftTextOnClickListener) {
        this.leftTextOnClickListener = leftTextOnClickListener;
        return this;
    }

    public CharSequence getRightText() {
        return rightText;
    }

    public ListItem setRightText(CharSequence rightText) {
        this.rightText = rightText;
        return this;
    }

    public View.OnClickListener getRightTextOnClickListener() {
        return rightTextOnClickListener;
    }

    public ListItem setRightTextOnClickListener(View.OnClickListener rightTextOnClickListener) {
        this.rightTextOnClickListener = rightTextOnClickListener;
        return this;
    }

    public View.OnClickListener getRightArrowOnClickListener() {
        return rightArrowOnClickListener;
    }

    public ListItem setRightArrowOnClickListener(View.OnClickListener rightArrowOnClickListener) {
        this.rightArrowOnClickListener = rightArrowOnClickListener;
        return this;
    }

    public View.OnClickListener getRightImageOnClickListener() {
        return rightImageOnClickListener;
    }

    public ListItem setRightImageOnClickListener(View.OnClickListener rightImageOnClickListener) {
        this.rightImageOnClickListener = rightImageOnClickListener;
        return this;
    }

    public CharSequence getRightImageUrl() {
        return rightImageUrl;
    }

    public ListItem setRightImageUrl(CharSequence rightImageUrl) {
        this.rightImageUrl = rightImageUrl;
        return this;
    }

    public boolean isShowRightArrow() {
        return showRightArrow;
    }

    public ListItem setShowRightArrow(boolean showRightArrow) {
        this.showRightArrow = showRightArrow;
        return this;
    }

    public int getType() {
        return type;
    }

    public ListItem setType(int type) {
        this.type = type;
        return this;
    }

    public CompoundButton.OnCheckedChangeListener getOnSwitchButtonChangeListener() {
        return onSwitchButtonChangeListener;
    }

    /**
     * Returns void, so it cannot be chained after the fluent setters.
     */
    public void setOnSwitchButtonChangeListener(CompoundButton.OnCheckedChangeListener onSwitchButtonChangeListener) {
        this.onSwitchButtonChangeListener = onSwitchButtonChangeListener;
    }

    public boolean isSwitchButtonCheck() {
        return isSwitchButtonCheck;
    }

    /**
     * Only stores the state; the change listener is not called from here.
     */
    public void setSwitchButtonCheck(boolean switchButtonCheck) {
        isSwitchButtonCheck = switchButtonCheck;
    }

    public int getRightBigImage() {
        return rightBigImage;
    }

    public ListItem setRightBigImage(int rightBigImage) {
        this.rightBigImage = rightBigImage;
        return this;
    }

    public boolean isShowingRedSIgn() {
        return isShowingRedSIgn;
    }

    /**
     * Returns void like the switch setters, so it must be a separate statement.
     */
    public void setShowingRedSIgn(boolean showingRedSIgn) {
        isShowingRedSIgn = showingRedSIgn;
    }
}
