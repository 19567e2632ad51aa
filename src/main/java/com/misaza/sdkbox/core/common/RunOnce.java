/*
 * Runs only the first Runnable passed to Call; compareAndSet lets exactly one of several racing
 * callers win, and later calls return at once.
 */
package com.misaza.sdkbox.core.common;

import java.util.concurrent.atomic.AtomicBoolean;

public final class RunOnce {
    AtomicBoolean started = new AtomicBoolean();

    public void Call(Runnable run) {
        if (started.get()) {
            return;
        }
        if (started.compareAndSet(false, true)) {
            run.run();
        }
    }
}
