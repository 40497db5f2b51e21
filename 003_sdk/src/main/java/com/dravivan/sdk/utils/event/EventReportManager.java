/*
 * Routes each event from reportEvent either into a bounded waiting queue or, once a configuration
 * exists, into a new upload task. That task goes to the report executor, or to the work thread as
 * a fallback. The task calls back into this singleton, which logs successes and schedules failures
 * for a delayed resubmission of the same task object, so the attempt count carries over. The
 * waiting queue and the configuration are shared state guarded by the instance monitor. Every
 * submitting path reads the configuration under that lock but submits outside it.
 */
package com.dravivan.sdk.utils.event;

import com.dravivan.sdk.utils.async.MatExecutor;
import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.model.Configurations;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Sends analytics events to the BI endpoint, each as an {@link EventReportBITask} on the report
 * pool. Uploads need the server configuration (it names the endpoint): events reported while
 * there is none wait, up to {@link #MAX_PENDING} of them (the oldest are dropped first), and go
 * out when a configuration is set. A failed upload is retried after a delay that grows with each
 * attempt, up to {@link #MAX_UPLOAD_TIMES} attempts in all.
 */
public final class EventReportManager implements EventReportListener {

    private static final String TAG = "EventReportManager";
    static final int MAX_PENDING = 200;
    static final int MAX_UPLOAD_TIMES = 3;
    private static final long RETRY_DELAY_MILLIS = 10_000L;

    /**
     * Events waiting for a configuration, oldest first. They are read and written only while the
     * instance monitor is held.
     */
    private final Deque<Event> mPending = new ArrayDeque<>();
    private Configurations mConfigurations;

    private EventReportManager() {
    }

    private static final class Holder {
        private static final EventReportManager INSTANCE = new EventReportManager();
    }

    public static EventReportManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Sets the configuration uploads depend on and sends the events that were waiting for one.
     * Null stops uploads until a configuration is set again.
     */
    public void setConfigurations(Configurations configurations) {
        // The waiting events are moved out under the lock and submitted after it is released, so
        // executor calls never run while the monitor is held. A null configuration leaves the
        // queue untouched.
        List<Event> ready = new ArrayList<>();
        synchronized (this) {
            mConfigurations = configurations;
            if (configurations != null) {
                ready.addAll(mPending);
                mPending.clear();
            }
        }
        for (Event event : ready) {
            submit(new EventReportBITask(event, this));
        }
    }

    /**
     * Queues the event for upload; null is ignored.
     */
    public void reportEvent(Event event) {
        if (event == null) {
            return;
        }
        synchronized (this) {
            // The check and the hold share the monitor with setConfigurations. An event either
            // sees the new configuration or lands in the queue before that method drains it, so
            // none is lost between the two.
            if (mConfigurations == null) {
                hold(event);
                return;
            }
        }
        submit(new EventReportBITask(event, this));
    }

    @Override
    public void onReportSuccess(EventReportTask task) {
        DeveloperLog.LogD(TAG, "report success: " + task);
    }

    @Override
    public void onReportFailed(EventReportTask task, String error) {
        DeveloperLog.LogD(TAG, "report failed: " + task + ", error: " + error);
        int times = task.getUploadTimes();
        // Only attempts 1 and 2 are retried. With RETRY_DELAY_MILLIS at 10,000, a failure after
        // attempt 1 resubmits in 10 s and one after attempt 2 in 20 s. A count of 3, or of 0, ends
        // here.
        if (times <= 0 || times >= MAX_UPLOAD_TIMES) {
            return;
        }
        MatThreadUtil.getInstance().runOnWorkThread(() -> {
            // The configuration is read again when the delay ends. If it was cleared meanwhile,
            // only the event goes back to the waiting queue, so its later upload starts in a fresh
            // task with a new count.
            synchronized (EventReportManager.this) {
                if (mConfigurations == null) {
                    hold(task.getEvent());
                    return;
                }
            }
            submit(task);
        }, RETRY_DELAY_MILLIS * times);
    }

    /**
     * Callers must hold the instance monitor. When 200 events are already waiting, the oldest is
     * dropped before the new one is appended, so the queue never grows beyond MAX_PENDING.
     */
    private void hold(Event event) {
        if (mPending.size() >= MAX_PENDING) {
            mPending.pollFirst();
        }
        mPending.addLast(event);
    }

    /**
     * A submit that throws is handled like one that returns no future: in both cases the task's
     * upload runs directly on the work thread.
     */
    private void submit(EventReportTask task) {
        Future<Boolean> future;
        try {
            future = MatExecutor.submitReport(task);
        } catch (RuntimeException e) {
            DeveloperLog.LogD(TAG, "submit failed: " + e);
            future = null;
        }
        if (future == null) {
            // No report pool: upload on the work thread instead.
            MatThreadUtil.getInstance().runOnWorkThread(task::upload);
        }
    }
}
