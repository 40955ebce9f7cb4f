/*
 * Two named error kinds, with no data beyond the constant itself.
 */
package com.elralio.gcs_amap.comms;

public enum EhError {
    highGpsHdop, notBalance
}
