/*
 * Tracks one purchase request for a SKU. run adds the task to a shared queue. The first of
 * setTaskComplete or setTaskError delivers its result to the callback, and later completions are
 * dropped. Either completion removes the task from the queue.
 */
package com.misaza.sdkbox.plugin.taptap;

import com.misaza.sdk.billings.api.BillingPurchaseInfo;
import com.misaza.sdkbox.core.utils.ValueTask;

import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public class PurchaseTask {
    private final String sku;
    private final ValueTask<BillingPurchaseInfo> callback;
    private final AtomicBoolean m_TaskEnd = new AtomicBoolean();
    private final Queue<PurchaseTask> taskQueue;

    public PurchaseTask(Queue<PurchaseTask> taskQueue, String sku, ValueTask<BillingPurchaseInfo> callback) {
        this.sku = sku;
        this.callback = callback;
        this.taskQueue = taskQueue;
    }

    public String getSku() {
        return sku;
    }

    /**
     * True until a result is delivered, including before run is called.
     */
    public boolean isRunning() {
        return !m_TaskEnd.get();
    }

    public void run() {
        if (this.taskQueue != null) this.taskQueue.add(this);
    }

    private void onTaskEnd() {
        if (this.taskQueue != null) this.taskQueue.remove(this);
    }

    public void setTaskComplete(BillingPurchaseInfo info) {
        if (!m_TaskEnd.get()) {
            call(() -> {
                if (callback != null)
                    callback.onSuccess(info);
            });
        }
        // Removal happens even when the result was already delivered; removing an absent task
        // leaves the queue unchanged.
        onTaskEnd();
    }

    public void setTaskError(int errCode, String errorSummary) {
        if (!m_TaskEnd.get()) {
            call(() -> {
                if (callback != null)
                    callback.onFail(errCode, errorSummary);
            });
        }
        onTaskEnd();
    }

    private void call(Runnable runnable) {
        if (m_TaskEnd.get()) return;
        // compareAndSet lets only one caller flip the flag, so concurrent completions invoke the
        // callback at most once.
        if (m_TaskEnd.compareAndSet(false, true)) {
            runnable.run();
        }
    }
}
