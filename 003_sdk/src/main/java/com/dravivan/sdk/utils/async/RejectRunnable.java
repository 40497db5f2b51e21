/*
 * Gives a task a second entry point for when it cannot run at all.
 */
package com.dravivan.sdk.utils.async;

/**
 * A task that learns when an SDK pool refuses it: {@link MatExecutor}'s rejection handlers call
 * {@link #rejected()} instead of {@link #run()}, so the task can still report an outcome.
 */
public interface RejectRunnable extends Runnable {

    void rejected();
}
