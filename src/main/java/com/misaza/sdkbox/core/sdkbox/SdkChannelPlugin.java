/*
 * Base for a channel integration: it keeps a weak reference to the host Activity, lazily creates
 * one SdkStorageProvider per plugin, and on initialize posts the subclass's onCreate to the UI
 * thread. Subclasses supply the channel name and onCreate.
 */
package com.misaza.sdkbox.core.sdkbox;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SdkChannelPlugin {
    private WeakReference<Activity> m_Activity;

    private volatile SdkStorageProvider m_StorageProvider;

    public abstract String getChannelName();

    public synchronized void bind(Activity activity) {
        m_Activity = new WeakReference<>(activity);
    }

    protected Activity getActivity() {
        // Returns null once the Activity has been garbage collected, since only a weak reference
        // is kept.
        return m_Activity.get();
    }

    /**
     * Double-checked creation: the volatile field lets the unlocked first check see a provider
     * built by another thread. The lock is a class-wide monitor shared by all plugins.
     */
    public SdkStorageProvider getStorageProvider() {
        if (m_StorageProvider == null) {
            synchronized (ChannelPluginFactory.class) {
                if (m_StorageProvider == null) {
                    m_StorageProvider = new SdkStorageProvider();
                }
            }
        }

        return m_StorageProvider;
    }

    public synchronized void initialize(Activity activity) {
        m_Activity = new WeakReference<>(activity);
        // Each call builds a fresh FutureOnce, so onCreate runs once per initialize call, posted
        // to the UI thread rather than run inline.
        new FutureOnce(activity).Call(this::onCreate);
    }

    public abstract void onCreate();

    public static final class FutureOnce {
        AtomicBoolean invoked = new AtomicBoolean();
        private final WeakReference<Activity> _activityRef;
        FutureOnce(Activity activity) {
            _activityRef = new WeakReference<>(activity);
        }
        public void Call(Runnable runnable) {
            if (invoked.get()) {
                return;
            }
            // compareAndSet lets only the first caller on this instance post the runnable, even if
            // two threads pass the get check together.
            if (invoked.compareAndSet(false, true)) {
                _activityRef.get().runOnUiThread(runnable);
            }
        }
    }
}
