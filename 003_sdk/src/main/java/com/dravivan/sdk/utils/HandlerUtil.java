/*
 * Runs work on the main thread through one Handler on the main looper. The Handler is created
 * lazily and shared by all methods, so remove cancels posts made by either runOnUiThread. Null
 * tasks are ignored everywhere.
 */
package com.dravivan.sdk.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main thread.
 */
public final class HandlerUtil {

    private static volatile Handler sHandler;

    private HandlerUtil() {
    }

    private static Handler handler() {
        // Reads the volatile field once into a local; the lock is taken only while the handler is
        // still missing, and the null check is repeated inside the lock.
        Handler handler = sHandler;
        if (handler == null) {
            synchronized (HandlerUtil.class) {
                if (sHandler == null) {
                    sHandler = new Handler(Looper.getMainLooper());
                }
                handler = sHandler;
            }
        }
        return handler;
    }

    /**
     * Runs the task at once when called on the main thread, otherwise posts it there.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Here the task runs synchronously before the call returns, so remove can never cancel
            // it.
            runnable.run();
        } else {
            handler().post(runnable);
        }
    }

    /**
     * Posts the task to the main thread to run after {@code delayMillis} milliseconds.
     */
    public static void runOnUiThread(Runnable runnable, long delayMillis) {
        if (runnable == null) {
            return;
        }
        // A negative delay is clamped to 0, and the task is still posted, not run inline, even on
        // the main thread.
        handler().postDelayed(runnable, Math.max(0, delayMillis));
    }

    /**
     * Removes pending posts of this task.
     */
    public static void remove(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        // removeCallbacks matches by instance, so only posts of this same Runnable object are
        // dropped.
        handler().removeCallbacks(runnable);
    }
}
