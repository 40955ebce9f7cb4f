/*
 * Result callback with no arguments, reporting success or failure.
 */
package com.elralio.gcs_amap.comms;

public interface OnSdkCallback {
    void onSuccess();

    void onFailure();
}
