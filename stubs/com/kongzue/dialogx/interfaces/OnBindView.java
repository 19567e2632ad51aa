package com.kongzue.dialogx.interfaces;

import android.view.View;

/**
 * Stand-in for DialogX's custom view binder: the layout to inflate and the bind callback.
 */
public abstract class OnBindView<D> {
    private final int layoutId;

    public OnBindView(int layoutId) {
        this.layoutId = layoutId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public abstract void onBind(D dialog, View v);
}
