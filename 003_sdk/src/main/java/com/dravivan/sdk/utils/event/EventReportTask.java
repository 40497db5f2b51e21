/*
 * Base of a single-event upload: the manager builds a task with its event and listener, an
 * executor calls it, and the subclass's upload sends the request with this task as its callback.
 * The outcome flows back through onRequestSuccess or onRequestFailed to the listener, which may
 * hand the same task to an executor again. The attempt counter lives on the task, so a resubmitted
 * task keeps its count across retries.
 */
package com.dravivan.sdk.utils.event;

import com.dravivan.sdk.utils.IOUtil;
import com.dravivan.sdk.utils.request.network.Request;
import com.dravivan.sdk.utils.request.network.Response;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Uploads one event; subclasses say where and how in {@link #upload()}. The task is its own
 * request callback: a 2xx response is a success, anything else a failure, and the listener hears
 * which. Calling the task runs {@link #upload()}, so it can go to an executor as a Callable.
 */
public abstract class EventReportTask implements Callable<Boolean>, Request.OnRequestCallback {

    protected final Event event;
    /**
     * A null listener makes both callbacks silent; the response is still closed either way.
     */
    protected final EventReportListener reportListener;
    /**
     * How many uploads of this event have been attempted; subclasses count each attempt.
     */
    protected final AtomicInteger uploadTimes = new AtomicInteger(0);

    public EventReportTask(Event event, EventReportListener reportListener) {
        this.event = event;
        this.reportListener = reportListener;
    }

    /**
     * Sends the event and returns whether an upload was attempted; the outcome of an attempt
     * arrives through the request callback.
     */
    public abstract boolean upload();

    @Override
    public Boolean call() {
        // The returned value only says whether an attempt was made. Success or failure arrives
        // later through the callback, so this value says nothing about the outcome.
        return upload();
    }

    public Event getEvent() {
        return event;
    }

    public int getUploadTimes() {
        return uploadTimes.get();
    }

    @Override
    public void onRequestSuccess(Response response) {
        try {
            // A null response counts as code 0 and is reported as the failure "report response
            // code 0". For example, 204 succeeds and 304 fails.
            int code = response == null ? 0 : response.code();
            if (code >= 200 && code < 300) {
                if (reportListener != null) {
                    reportListener.onReportSuccess(this);
                }
            } else if (reportListener != null) {
                reportListener.onReportFailed(this, "report response code " + code);
            }
        } finally {
            // Closed in finally, so the response is released even when a listener throws.
            IOUtil.closeQuietly(response);
        }
    }

    @Override
    public void onRequestFailed(String error) {
        if (reportListener != null) {
            reportListener.onReportFailed(this, error);
        }
    }

    @Override
    public String toString() {
        // Used in the manager's log lines; the counter is read at the moment of printing.
        return getClass().getSimpleName() + "{" + event + ", uploadTimes=" + uploadTimes.get() + "}";
    }
}
