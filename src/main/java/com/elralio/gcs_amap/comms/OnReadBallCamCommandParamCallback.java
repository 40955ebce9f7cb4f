/*
 * Generic SDK callback that delivers one result of type T through onResult.
 */
package com.elralio.gcs_amap.comms;

public interface OnReadBallCamCommandParamCallback<T> extends OnSdkCallback {

    public void onResult(T value);
}
