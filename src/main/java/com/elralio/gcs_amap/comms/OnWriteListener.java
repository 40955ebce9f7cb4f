/*
 * Reports progress as current out of total, and a success or failure result.
 */
package com.elralio.gcs_amap.comms;

public interface OnWriteListener {
    void onProgress(long current, long total);

    void onSuccess();

    void onFailure();
}
