/*
 * Each show first dismisses the open dialog, so at most one stays open; dismiss clears it.
 */
package com.kongzue.dialogx.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;

import com.kongzue.dialogx.DialogX;

/**
 * Stand-in for DialogX's WaitDialog: one modal progress dialog over the current activity.
 */
public class WaitDialog {
    private static WaitDialog current;
    private final ProgressDialog dialog;

    private WaitDialog(Activity activity, String message) {
        dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    public static WaitDialog show(String message) {
        dismiss();
        current = new WaitDialog(DialogX.getCurrentActivity(), message);
        return current;
    }

    public WaitDialog setMaskColor(int color) {
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));
        return this;
    }

    public static void dismiss() {
        if (current != null) {
            current.dialog.dismiss();
            current = null;
        }
    }
}
