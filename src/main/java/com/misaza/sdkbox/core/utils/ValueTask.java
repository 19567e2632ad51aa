/*
 * Callback delivering a typed success value, or an error code with detail.
 */
package com.misaza.sdkbox.core.utils;

public interface ValueTask<T> {
    void onSuccess(T val);
    void onFail(int errCode, String errorDetail);
}
