/*
 * Callback reporting a completion result as an error code and detail text.
 */
package com.misaza.sdkbox.core.utils;

public interface TaskCallback {
    void onCallback(int errCode, String errorDetail);
}
