/*
 * SDK callback with a single onFinish notification that takes no arguments.
 */
package com.elralio.gcs_amap.comms;

public interface OnSendResultListener extends OnSdkCallback {
    public void onFinish();
}
