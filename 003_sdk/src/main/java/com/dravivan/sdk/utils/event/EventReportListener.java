/*
 * Callback through which an EventReportTask reports whether one upload attempt got a 2xx answer or
 * failed, with the reason.
 */
package com.dravivan.sdk.utils.event;

/**
 * Hears how the upload of one event ended. Called on the thread that ran the upload.
 */
public interface EventReportListener {

    void onReportSuccess(EventReportTask task);

    void onReportFailed(EventReportTask task, String error);
}
