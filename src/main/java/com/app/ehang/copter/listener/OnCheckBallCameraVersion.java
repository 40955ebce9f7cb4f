/*
 * Callbacks for a camera version check: an update found with its details, no update, or an error
 * text.
 */
package com.app.ehang.copter.listener;

import com.app.ehang.copter.bean.CameraVersionBean;

public interface OnCheckBallCameraVersion {
    void onSuccess(CameraVersionBean cameraVersionBean);

    void onNoneUpdate();

    void onFailure(String error);
}
