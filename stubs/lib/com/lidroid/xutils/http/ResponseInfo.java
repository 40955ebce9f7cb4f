// Stands in for xUtils 2 (com.lidroid.xutils): a successful reply; result is the body text, or the File of a download.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
