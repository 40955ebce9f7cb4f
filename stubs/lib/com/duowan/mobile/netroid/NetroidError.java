// Stands in for Netroid (com.duowan.mobile.netroid): why a download failed (getCause() holds the I/O error).
package com.duowan.mobile.netroid;

public class NetroidError extends Exception {

    public NetroidError(Throwable cause) {
        super(cause);
    }
}
