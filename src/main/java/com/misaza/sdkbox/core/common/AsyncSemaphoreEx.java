/*
 * Limits how many asynchronous tasks run at once by handing out permits as CompletableFutures.
 * acquire completes at once while the count is positive; otherwise it queues a pending future in
 * FIFO order, optionally capped by maxWaiters. Releasing a permit passes it to the next pending
 * future or raises the count. acquireAndRun ties a permit to a task's future, and fail closes the
 * semaphore so every queued and later acquire fails. The instance monitor guards all of this
 * state.
 */
package com.misaza.sdkbox.core.common;

import java.util.LinkedList;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

public class AsyncSemaphoreEx {
    interface Permit {
        void release();
    }

    /**
     * Every acquirer receives this one Permit object, and each release on it goes back through
     * releasePermit, so permits carry no identity of their own.
     */
    private final Permit semaphorePermit = new Permit() {
        public void release() {
            releasePermit(this);
        }
    };
    private Optional<Throwable> closed = Optional.empty();
    private int availablePermits;
    private final LinkedList<CompletableFuture<Permit>> waitq;
    /**
     * Empty means there is no cap on queued waiters.
     */
    private final Optional<Integer> maxWaiters;

    public AsyncSemaphoreEx(int initialPermits, Optional<Integer> maxWaiters) {
        this.availablePermits = initialPermits;
        this.waitq = new LinkedList<>();
        this.maxWaiters = maxWaiters;
    }

    private static <T> CompletableFuture<T> exception(Throwable e) {
        CompletableFuture<T> failedFuture = new CompletableFuture<T>();
        failedFuture.completeExceptionally(e);
        return failedFuture;
    }

    private CompletableFuture<Permit> newFuturePermit() {
        return CompletableFuture.completedFuture(semaphorePermit);
    }

    private synchronized void releasePermit(Permit permit) {
        // A freed permit goes straight to the oldest waiter still pending, so the count only rises
        // when nobody is waiting.
        CompletableFuture<Permit> next = waitq.pollFirst();

        if (next != null) {
            if (!next.complete(permit)) {
                // That waiter was cancelled before it could remove itself.
                releasePermit(permit);
            }
        } else {
            availablePermits += 1;
        }
    }

    public synchronized CompletableFuture<Permit> acquire() {
        if (closed.isPresent()) {
            return exception(closed.get());
        }

        final int available = availablePermits;
        if (available > 0) {
            availablePermits = available - 1;
            return newFuturePermit();
        } else if (maxWaiters.isPresent() && waitq.size() >= maxWaiters.get()) {
            return exception(new RejectedExecutionException("Max waiters exceeded"));
        } else {
            CompletableFuture<Permit> future = new CompletableFuture<Permit>();
            // Removes the waiter on any completion, cancellation included; when releasePermit
            // completes it, the future was already polled and the removal does nothing.
            future.whenComplete((permit, ex) -> {
                synchronized (this) {
                    waitq.remove(future);
                }
            });
            waitq.addLast(future);
            return future;
        }
    }

    /**
     * If the supplier throws, the permit is freed at once and the throw fails the returned future;
     * otherwise the permit is freed when the task's future completes, whether it succeeds or
     * fails.
     */
    public <T> CompletableFuture<T> acquireAndRun(Supplier<CompletableFuture<T>> callback) {
        return acquire().thenCompose(permit -> {
            try {
                CompletableFuture<T> future = callback.get();
                future.whenComplete((v, ex) -> permit.release());
                return future;
            } catch (Throwable t) {
                permit.release();
                throw t;
            }
        });
    }

    public synchronized void fail(Throwable e) {
        closed = Optional.of(e);

        // Pending waiters fail with e. A copy is walked, since each completed waiter removes itself
        // from waitq.
        for (CompletableFuture<Permit> permit : new LinkedList<>(waitq)) {
            permit.completeExceptionally(e);
        }

        waitq.clear();
    }
}
