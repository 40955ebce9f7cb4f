/*
 * Callback set for reporting state changes and for showing or dismissing tip and progress dialogs.
 */
package com.app.ehang.copter.utils;

public interface StateControllerCallBack {
    void notifyChanged();

    void showTipDialog(String title, String content, boolean cancelButton);

    void showProgressDialog(String message);

    void dismissProgressDialog();
}
