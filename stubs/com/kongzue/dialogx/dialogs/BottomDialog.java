package com.kongzue.dialogx.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.kongzue.dialogx.DialogX;
import com.kongzue.dialogx.interfaces.OnBindView;

/**
 * Stand-in for DialogX's BottomDialog: the custom layout in a dialog at the bottom of the current
 * activity.
 */
public class BottomDialog {
    private OnBindView<BottomDialog> onBindView;
    private boolean cancelable = true;
    private Dialog dialog;

    public static BottomDialog build() {
        return new BottomDialog();
    }

    public BottomDialog setCustomView(OnBindView<BottomDialog> onBindView) {
        this.onBindView = onBindView;
        return this;
    }

    /**
     * The theme is ignored in this stub, unlike DialogX, which applies it to the dialog.
     */
    public BottomDialog setTheme(DialogX.THEME theme) {
        return this;
    }

    public BottomDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public BottomDialog setAllowInterceptTouch(boolean allowInterceptTouch) {
        return this;
    }

    /**
     * Shows a plain platform dialog pinned to the bottom, without the animations and styling of
     * DialogX.
     */
    public BottomDialog show() {
        Activity activity = DialogX.getCurrentActivity();
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = activity.getLayoutInflater().inflate(onBindView.getLayoutId(), null);
        dialog.setContentView(view);
        dialog.setCancelable(cancelable);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        onBindView.onBind(this, view);
        dialog.show();
        return this;
    }

    public boolean isShow() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
