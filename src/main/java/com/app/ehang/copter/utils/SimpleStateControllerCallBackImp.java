/*
 * Do-nothing StateControllerCallBack, so callers can pass it as is or subclass it and override
 * only the callbacks they need.
 */
package com.app.ehang.copter.utils;

/**
 * 简单的空实现类
 *
 */
public class SimpleStateControllerCallBackImp implements StateControllerCallBack {

    @Override
    public void notifyChanged() {

    }

    @Override
    public void showTipDialog(String title, String content, boolean cancelButton) {

    }

    @Override
    public void showProgressDialog(String message) {

    }

    @Override
    public void dismissProgressDialog() {

    }
}
