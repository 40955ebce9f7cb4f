package com.elralio.gcs_amap.comms;

/**
 * Why a mode change was refused: a low-battery landing or return is under way.
 */
public enum RequestError {
    forbiddenChangeModeInLBLand, forbiddenChangeModeInLBRTL
}
