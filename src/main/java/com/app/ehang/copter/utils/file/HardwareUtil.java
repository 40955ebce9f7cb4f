package com.app.ehang.copter.utils.file;

import android.os.Build;

/**
 * Facts about the phone's hardware.
 */
public class HardwareUtil {

    /** the CPU's preferred instruction set, e.g. "arm64-v8a" */
    public static String getCpuArch() {
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }
}
