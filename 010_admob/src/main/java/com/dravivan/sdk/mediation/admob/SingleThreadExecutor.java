/*
 * Runs submitted tasks one at a time on a single daemon thread that is created lazily and shared
 * across the process, and exposes a Handler bound to the main looper. The pool is rebuilt on the
 * next execute if it has been shut down, and its only thread ends after ten idle seconds.
 */
package com.dravivan.sdk.mediation.admob;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SingleThreadExecutor {

    private static volatile SingleThreadExecutor instance;

    private volatile ThreadPoolExecutor executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Double-checked locking; the volatile field makes sure other threads see a fully built
     * instance.
     */
    public static SingleThreadExecutor getInstance() {
        if (instance == null) {
            synchronized (SingleThreadExecutor.class) {
                if (instance == null) {
                    instance = new SingleThreadExecutor();
                }
            }
        }
        return instance;
    }

    private ThreadPoolExecutor getExecutor() {

        // The isShutdown check means a shut-down pool is replaced rather than rejecting every
        // later task.
        if (executor == null || executor.isShutdown()) {
            synchronized (this) {
                if (executor == null || executor.isShutdown()) {
                    // One core thread and one maximum thread with a queue of 100. A task submitted
                    // while 100 are waiting is refused by the default abort policy, which throws
                    // RejectedExecutionException from execute.
                    executor = new ThreadPoolExecutor(
                            1, 1, 10L, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>(100),
                            new ThreadFactory() {
                                @Override
                                public Thread newThread(Runnable r) {
                                    Thread t = new Thread(r, "AutoDestroy-SingleThread");
                                    // A daemon thread does not keep the process's JVM alive.
                                    t.setDaemon(true);
                                    return t;
                                }
                            }
                    );
                    // Lets even the core thread end after ten idle seconds; the next task starts a
                    // new thread.
                    executor.allowCoreThreadTimeOut(true);
                }
            }
        }
        return executor;
    }

    public void execute(Runnable task) {
        getExecutor().execute(task);
    }

    public Handler getMainHandler() {
        return mainHandler;
    }
}
