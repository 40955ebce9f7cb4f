package com.app.ehang.copter.utils;

/**
 * Result of an asynchronous helper call.
 */
public interface EhCallback {
    void onSuccess(Object obj);

    void onFailure();
}
