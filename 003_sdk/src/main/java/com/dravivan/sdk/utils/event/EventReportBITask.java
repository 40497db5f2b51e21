/*
 * Uploads one event to a report endpoint and passes the outcome to the listener-backed callbacks
 * of EventReportTask. It skips the upload while do-not-track is set. Otherwise it builds a gzip
 * request body and picks the URL from the stored BI_URL preference, falling back to a US time-zone
 * guess. It then posts the request with this task as the callback.
 */
package com.dravivan.sdk.utils.event;

import android.text.TextUtils;

import com.dravivan.sdk.core.DravivanManager;
import com.dravivan.sdk.utils.USTimeZoneUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.prefs.Preference;
import com.dravivan.sdk.utils.request.HeaderUtils;
import com.dravivan.sdk.utils.request.RequestBuilder;
import com.dravivan.sdk.utils.request.network.AdRequest;
import com.dravivan.sdk.utils.request.network.ByteRequestBody;
import com.dravivan.sdk.utils.request.network.Headers;

import java.nio.charset.StandardCharsets;

public class EventReportBITask extends EventReportTask {

    public EventReportBITask(Event event, EventReportListener reportListener) {
        super(event, reportListener);
    }

    @Override
    public boolean upload() {

        //if doNotTrackStatus is true, don't upload
        if (DravivanManager.getInstance().isDoNotTrackStatus()) {
            // Returning here happens before uploadTimes is incremented, so a do-not-track skip
            // does not count as an attempt.
            return false;
        }

        // The counter is bumped before the body is built, so attempts that fail to build or
        // resolve a URL still count.
        uploadTimes.incrementAndGet();

        try {
            //build request data
            byte[] requestData = RequestBuilder.buildEventForBIRequestBody(event);
            if (requestData == null) {
                onRequestFailed("build events request data error");
                return false;
            }


            // A non-empty stored BI_URL always wins; the time-zone check only runs when no URL has
            // been saved.
            String url_report = "";
            String preBiUrl = Preference.BI_URL.getValue();
            if (!TextUtils.isEmpty(preBiUrl)) {
                url_report = preBiUrl;
            }else {
                //check us
                if (USTimeZoneUtil.isLikelyInUS()) {
                    DeveloperLog.LogD("currently possibly in the us");
                    url_report = "https://event-us.example/v1/report";
                }else {
                    DeveloperLog.LogD("currently not in the us");
                    url_report = "https://event.example/v1/report";
                }
            }

            // The chosen base address is passed through buildEventUrl, and an empty result aborts
            // the upload as a failure.
            String url = RequestBuilder.buildEventUrl(url_report);
            if (TextUtils.isEmpty(url)) {
                onRequestFailed("report url is empty");
                return false;
            }
            ByteRequestBody body = new ByteRequestBody(requestData, StandardCharsets.UTF_8, "application/gzip");

            //get header
            Headers headers = HeaderUtils.getBiHeaders();

            //send request
            AdRequest.post()
                    .url(url)
                    .body(body)
                    .headers(headers)
                    .connectTimeout(5000)
                    .readTimeout(12000)
                    .syncRequestWithCallback(this);
            // Returning true means the request was handed off; success or failure arrives later
            // through this task's callback methods.
            return true;
        } catch (Throwable e) {
            onRequestFailed("report Throwable, e = " + e);
        }
        return true;
    }
}
