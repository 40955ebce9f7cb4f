/*
 * Callback that receives the path of the file currently being uploaded.
 */
package com.elralio.gcs_amap.comms;

public interface OnFileUploadListener {

    public void onUpload(String currentUploadFilePath);

}
