package com.elralio.gcs_amap.comms;

/**
 * onFinish comes after onSuccess, once the climb is done.
 */
public interface OnTakeOffFinish {
    void onSuccess();

    void onFailure();

    void onFinish();
}
