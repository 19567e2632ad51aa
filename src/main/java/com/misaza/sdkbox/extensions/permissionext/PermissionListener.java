package com.misaza.sdkbox.extensions.permissionext;

import java.util.List;

/**
 * Outcome of an AndPermissionHelper request; more than one method may fire for one request.
 */
public interface PermissionListener {
    void onAlwaysDenied(List<String> deniedPermissions);
    void onAlwaysSucceed(List<String> permittedPermissions);

    /**
     * the method will not called when a permission group does not include any permissions to request
     */
    void onPartialSucceed(List<String> permittedPermissions, List<String> deniedPermissions);

    void onNoPermissionSucceed(List<String> deniedPermissions);
}
