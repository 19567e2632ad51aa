/*
 * Callback pair reporting whether a login succeeded or failed.
 */
package com.misaza.sdkbox.core.sdkbox.login;

public interface ILoginResultCallback {
    void onLoginSuccess();
    void onLoginError(LoginError error);
}
