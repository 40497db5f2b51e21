/*
 * Creates the threads of a pool with names numbered from a per-factory counter. The thread group
 * is the one of the thread that built the factory, not of the thread asking for a new thread.
 */
package com.dravivan.sdk.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the threads of an SDK pool: named "prefix-1", "prefix-2", ..., non-daemon, normal
 * priority, in the creating thread's group.
 */
public class DefaultThreadFactory implements ThreadFactory {

    private final AtomicInteger mThreadNumber = new AtomicInteger(1);
    private final String mNamePrefix;
    private final ThreadGroup mGroup;

    public DefaultThreadFactory(String namePrefix) {
        // With a null prefix the threads are named "dravivan-1", "dravivan-2", and so on.
        this.mNamePrefix = namePrefix == null ? "dravivan" : namePrefix;
        this.mGroup = Thread.currentThread().getThreadGroup();
    }

    @Override
    public Thread newThread(Runnable r) {
        // getAndIncrement starts at 1, so the first thread is "prefix-1"; a stack size of 0 leaves
        // the VM's default.
        Thread thread = new Thread(mGroup, r, mNamePrefix + "-" + mThreadNumber.getAndIncrement(), 0);
        // A new thread takes daemon status and priority from the thread that creates it, so both
        // are reset here whatever the caller's thread has.
        if (thread.isDaemon()) {
            thread.setDaemon(false);
        }
        if (thread.getPriority() != Thread.NORM_PRIORITY) {
            thread.setPriority(Thread.NORM_PRIORITY);
        }
        return thread;
    }
}
