package com.misaza.sdkbox.permission;

import java.util.List;

/**
 * Answer of a PermissionManager request. Denied ones are reported before granted ones.
 */
public interface PermissionCallback {
    void onGranted(List<String> granted, boolean allGranted);

    void onDenied(List<String> denied, boolean alwaysDenied);
}
