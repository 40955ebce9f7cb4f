/*
 * Result callback with no arguments: onSuccess or onFailure.
 */
package com.elralio.gcs_amap.comms;

public interface OnBluetoothConnectListener {
    void onSuccess();

    void onFailure();
}
