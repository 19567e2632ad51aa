/*
 * Plain JUnit tests of AsyncSemaphoreEx and RunOnce. As these tests use it, AsyncSemaphoreEx takes
 * a permit count and an optional cap on queued waiters, and acquire returns a future of a Permit.
 * release hands the permit to the oldest waiter. fail completes the waiters and later acquires
 * exceptionally. acquireAndRun holds a permit until the task's future settles.
 */
package com.misaza.sdkbox.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class AsyncSemaphoreExTest {

    /**
     * Returns the cause of a failed future, any other exception from get such as a cancellation,
     * or null on success. get blocks, so this is called only on futures expected to be complete.
     */
    private static Throwable failure(CompletableFuture<?> future) {
        try {
            future.get();
            return null;
        } catch (ExecutionException e) {
            return e.getCause();
        } catch (Exception e) {
            return e;
        }
    }

    @Test
    public void permitsThenWaitersInOrderUpToTheCap() {
        // One permit and room for two waiters: first gets the permit, and second and third queue.
        // A fourth acquire fails at once with RejectedExecutionException.
        AsyncSemaphoreEx semaphore = new AsyncSemaphoreEx(1, Optional.of(2));
        CompletableFuture<AsyncSemaphoreEx.Permit> first = semaphore.acquire();
        CompletableFuture<AsyncSemaphoreEx.Permit> second = semaphore.acquire();
        CompletableFuture<AsyncSemaphoreEx.Permit> third = semaphore.acquire();
        assertTrue(first.isDone());
        assertFalse(second.isDone() || third.isDone());
        assertTrue(failure(semaphore.acquire()) instanceof RejectedExecutionException);

        // Each release passes the permit only to the oldest waiter; after the last release the
        // permit is free again.
        first.join().release();
        assertTrue(second.isDone());
        assertFalse(third.isDone());
        second.join().release();
        assertTrue(third.isDone());
        third.join().release();
        assertTrue(semaphore.acquire().isDone());
    }

    @Test
    public void failFailsWaitersAndLaterAcquiresWithTheThrowable() {
        // With no permits, both acquires queue.
        AsyncSemaphoreEx semaphore = new AsyncSemaphoreEx(0, Optional.empty());
        CompletableFuture<AsyncSemaphoreEx.Permit> first = semaphore.acquire();
        CompletableFuture<AsyncSemaphoreEx.Permit> second = semaphore.acquire();
        IllegalStateException closed = new IllegalStateException("closed");

        semaphore.fail(closed);

        assertSame(closed, failure(first));
        assertSame(closed, failure(second));
        // An acquire after fail gets the same throwable instead of queuing.
        assertSame(closed, failure(semaphore.acquire()));
    }

    @Test
    public void permitReleasedAsAWaiterCancelsIsNotLost() throws Exception {
        AsyncSemaphoreEx semaphore = new AsyncSemaphoreEx(1, Optional.empty());
        CompletableFuture<AsyncSemaphoreEx.Permit> first = semaphore.acquire();
        CompletableFuture<AsyncSemaphoreEx.Permit> waiter = semaphore.acquire();
        Thread canceller;
        // Holding the semaphore's monitor delays the cancel's queue cleanup. The release therefore
        // meets a waiter that is cancelled but still queued, and the permit must go back to the
        // semaphore rather than to that waiter.
        synchronized (semaphore) {
            // The waiter is cancelled, but its removal from the queue waits for the lock.
            canceller = new Thread(() -> waiter.cancel(true));
            canceller.start();
            // Spins until the other thread has cancelled the future.
            while (!waiter.isCancelled()) {
                Thread.yield();
            }
            first.join().release();
        }
        canceller.join();

        // The permit was not lost, so a new acquire completes at once.
        assertTrue(semaphore.acquire().isDone());
    }

    @Test
    public void acquireAndRunReleasesWhenTheTaskFails() {
        // A cap of zero waiters makes any acquire fail immediately while the permit is held.
        AsyncSemaphoreEx semaphore = new AsyncSemaphoreEx(1, Optional.of(0));
        // The task throws before returning a future, and the permit must still come back.
        CompletableFuture<String> failed = semaphore.acquireAndRun(() -> {
            throw new IllegalArgumentException("boom");
        });
        assertTrue(failure(failed) instanceof IllegalArgumentException);

        CompletableFuture<String> pending = new CompletableFuture<>();
        CompletableFuture<String> running = semaphore.acquireAndRun(() -> pending);
        // The permit stays held while the returned future is pending.
        assertTrue(failure(semaphore.acquire()) instanceof RejectedExecutionException);
        // Failing that future releases the permit and passes its exception through.
        pending.completeExceptionally(new IllegalStateException("later"));
        assertTrue(failure(running) instanceof IllegalStateException);
        assertTrue(semaphore.acquire().isDone());
    }

    @Test
    public void runOnceRunsOnce() throws Exception {
        RunOnce once = new RunOnce();
        AtomicInteger runs = new AtomicInteger();
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Four threads race on Call, and a fifth call follows on this thread; the count must
            // stay at 1.
            Thread thread = new Thread(() -> once.Call(runs::incrementAndGet));
            threads.add(thread);
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        once.Call(runs::incrementAndGet);
        assertEquals(1, runs.get());
    }
}
