/*
 * Runs a supplier on a worker thread and hands its result to a consumer on the UI thread, both
 * through MatThreadUtil. Build it with doInBackground, optionally add onUiThread, then call
 * execute.
 */
package com.dravivan.sdk.utils;

import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;

/**
 * 在后台线程中执行任务，然后将结果传递到主线程中进行处理。
 */
public class ThreadSwitcher<T> {
    private final Supplier<T> backgroundTask;
    /**
     * Not final and read on the worker thread, so onUiThread must be called before execute to take
     * effect.
     */
    private Consumer<T> mainTask;

    private ThreadSwitcher(Supplier<T> backgroundTask) {
        this.backgroundTask = backgroundTask;
    }

    public static <T> ThreadSwitcher<T> doInBackground(Supplier<T> backgroundTask) {
        return new ThreadSwitcher<>(backgroundTask);
    }

    public ThreadSwitcher<T> onUiThread(Consumer<T> mainTask) {
        this.mainTask = mainTask;
        return this;
    }

    public void execute() {
        MatThreadUtil.getInstance().runOnWorkThread(() -> {
            DeveloperLog.LogD("execute");
            // A null backgroundTask leaves the result null, and the consumer still receives it.
            T result = null;
            if (backgroundTask != null) {
                result = backgroundTask.get();
            }

            // Copied into an effectively final local so the UI-thread lambda can capture it.
            T finalResult = result;
            if (mainTask != null) {
                MatThreadUtil.getInstance().runOnUiThread(() -> mainTask.accept(finalResult));
            }
        });
    }

    public interface Supplier<T> {
        T get();
    }

    public interface Consumer<T> {
        void accept(T t);
    }
}
