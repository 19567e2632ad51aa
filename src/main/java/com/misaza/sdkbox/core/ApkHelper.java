/*
 * Bridges to native code that returns a signature string for a Context, which AppUtils caches.
 */
package com.misaza.sdkbox.core;

import android.content.Context;

class ApkHelper {
    public static native String getSignature(Context context);
}
