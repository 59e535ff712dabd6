/*
 * Runs a Callable on the main thread and blocks the caller until it returns, wrapping it in a
 * FutureTask so the result or failure can be collected in either case.
 */
package com.talnemex.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public final class ThreadUtils {

    private ThreadUtils() {}

    /**
     * Runs c on the UI thread and waits for its result. On the UI thread itself it runs at once.
     * A checked exception from c, or an interrupt while waiting, comes out as a RuntimeException.
     */
    public static <T> T runOnUiThreadBlockingNoException(final Callable<T> c) {
        final FutureTask<T> task = new FutureTask<T>(c);
        // On the main thread the task runs inline, because posting it and then waiting would block
        // forever.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
        try {
            // Blocks until the main thread has run the task; a task that already ran inline
            // returns at once.
            return task.get();
        } catch (ExecutionException e) {
            throw new RuntimeException("Error occurred waiting for callable", e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that was cleared when InterruptedException was thrown,
            // so callers can still see it.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted waiting for callable", e);
        }
    }
}
