/*
 * Describes the content of a dialog: title, message, up to three button captions, click listeners
 * for left, right, center, confirm and cancel buttons, and a few flags. Values come from the
 * seven-argument constructor or from setters, most of which return this so a whole message can be
 * built in one chained expression. The object only stores state and does nothing by itself.
 */
package com.app.ehang.copter.bean;

import android.view.View.OnClickListener;

public class DialogMessage {

    private String message;
    private String title;
    private String btnLeftTitle;
    private String btnRightTile;
    /**
     * Click handlers for the left and right buttons; both stay null unless given to the
     * constructor or a setter.
     */
    private OnClickListener btnLeftListener , btnRightListener;
    private OnClickListener btnConfirmListener;
    private OnClickListener btnCancelListener;
    private OnClickListener btnCenterListener;
    /**
     * Only isShowCancelBtn has an initializer, so a new message shows the cancel button by default
     * while canceledOnTouchOutside starts false.
     */
    private boolean canceledOnTouchOutside , isShowCancelBtn = true;
    private String btnCenterTitle;
    /**
     * Both flags start false and change only through setIsAutoConnectBt and setIsAutoSearchBt.
     */
    private boolean isAutoConnectBt = false , isAutoSearchBt = false;

    public DialogMessage() {}

    /**
     * Fills only the left/right button pair; the center, confirm and cancel fields stay null and
     * isShowCancelBtn keeps its default of true.
     */
    public DialogMessage(String message, String title, String btnLeftTile,
                         String btnRightTile, OnClickListener btnLeftListener,
                         OnClickListener btnRightListener, boolean canceledOnTouchOutside) {
        this.message = message;
        this.title = title;
        this.btnLeftTitle = btnLeftTile;
        this.btnRightTile = btnRightTile;
        this.btnLeftListener = btnLeftListener;
        this.btnRightListener = btnRightListener;
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns this so calls can be chained, e.g. new DialogMessage().setTitle(t).setMessage(m).
     */
    public DialogMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public DialogMessage setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getBtnRightTile() {
        return btnRightTile;
    }

    public DialogMessage setBtnRightTile(String btnRightTile) {
        this.btnRightTile = btnRightTile;
        return this;
    }

    public OnClickListener getBtnLeftListener() {
        return btnLeftListener;
    }

    public DialogMessage setBtnLeftListener(OnClickListener btnLeftListener) {
        this.btnLeftListener = btnLeftListener;
        return this;
    }

    public OnClickListener getBtnRightListener() {
        return btnRightListener;
    }

    public DialogMessage setBtnRightListener(OnClickListener btnRightListener) {
        this.btnRightListener = btnRightListener;
        return this;
    }

    public boolean isCanceledOnTouchOutside() {
        return canceledOnTouchOutside;
    }

    public DialogMessage setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    public String getBtnCenterTitle() {
        return btnCenterTitle;
    }

    public DialogMessage setBtnCenterTitle(String btnCenterTitle) {
        this.btnCenterTitle = btnCenterTitle;
        return this;
    }

    public OnClickListener getBtnCenterListener() {
        return btnCenterListener;
    }

    public DialogMessage setBtnCenterListener(OnClickListener btnCenterListener) {
        this.btnCenterListener = btnCenterListener;
        return this;
    }

    public String getBtnLeftTitle() {
        return btnLeftTitle;
    }

    public DialogMessage setBtnLeftTitle(String btnLeftTitle) {
        this.btnLeftTitle = btnLeftTitle;
        return this;
    }

    public boolean isAutoConnectBt() {
        return isAutoConnectBt;
    }

    public DialogMessage setIsAutoConnectBt(boolean isAutoConnectBt) {
        this.isAutoConnectBt = isAutoConnectBt;
        return this;
    }

    public boolean isAutoSearchBt() {
        return isAutoSearchBt;
    }

    public DialogMessage setIsAutoSearchBt(boolean isAutoSearchBt) {
        this.isAutoSearchBt = isAutoSearchBt;
        return this;
    }

    public boolean isShowCancelBtn() {
        return isShowCancelBtn;
    }

    /**
     * The parameter name differs from the field; this setter writes isShowCancelBtn.
     */
    public DialogMessage setShowCancelBtn(boolean showCancelBtn) {
        isShowCancelBtn = showCancelBtn;
        return this;
    }

    public OnClickListener getBtnCancelListener() {
        return btnCancelListener;
    }

    /**
     * Returns void, unlike most setters here, so it cannot take part in a chain and must be a
     * separate statement.
     */
    public void setBtnCancelListener(OnClickListener btnCancelListener) {
        this.btnCancelListener = btnCancelListener;
    }

    public OnClickListener getBtnConfirmListener() {
        return btnConfirmListener;
    }

    /**
     * Also returns void; call it after any chained setters.
     */
    public void setBtnConfirmListener(OnClickListener btnConfirmListener) {
        this.btnConfirmListener = btnConfirmListener;
    }
}
