package com.kongzue.dialogx.dialogs;

import android.app.AlertDialog;

import com.kongzue.dialogx.DialogX;

/**
 * Stand-in for DialogX's MessageDialog: an alert over the current activity.
 */
public class MessageDialog {
    public static MessageDialog show(String title, String message, String okText) {
        new AlertDialog.Builder(DialogX.getCurrentActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, null)
                .show();
        // Unlike DialogX, the object returned is not the alert shown.
        return new MessageDialog();
    }
}
