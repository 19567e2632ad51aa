package com.misaza.sdkbox.privacy;

/**
 * Answer of the privacy dialogs: true for agree (or the alert's button), false for disagree.
 */
public interface IPrivacyDialogResultListener {
    void onResult(boolean value);
}
