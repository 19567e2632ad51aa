/*
 * Base class for the per-method payment providers such as AlipayProvider. It holds the host
 * activity through a weak reference, keeps one PayListener, and reads the sandbox flag from
 * GameSdkServiceImpl. Subclasses start a payment in run(Bundle) and report the outcome through
 * getListener().
 */
package com.misaza.sdk.billings.api;

import android.app.Activity;
import android.os.Bundle;

import com.misaza.sdkbox.core.sdkbox.GameSdkServiceImpl;

import java.lang.ref.WeakReference;

public abstract class BasePayProvider {

    private final WeakReference<Activity> _activity;
    private PayListener listener;

    public PayListener getListener() {
        return listener;
    }

    public BasePayProvider(Activity activity) {
        this._activity = new WeakReference<Activity>(activity);
    }

    public abstract void onActivityCreate();

    /**
     * Returns null once the activity has been garbage collected, because only a weak reference is
     * held.
     */
    public Activity getActivity() {
        return _activity.get();
    }

    public abstract String getPayMethodName();

    /**
     * The flag is read on every call, so a change to the global setting takes effect on the next
     * payment.
     */
    public boolean isSandbox() {
        return GameSdkServiceImpl.getInstance().isSandbox();
    }

    public void setListener(PayListener listener) {
        this.listener = listener;
    }

    public abstract void run(Bundle bundle);

    public interface PayListener {
        void onError(int errorCode, String data);

        void onSuccess();
    }
}
