/*
 * Carries every setting of one request as final fields set once in the package-private
 * constructor, which only code in this package, such as AdRequest.Builder, can call. A null method
 * and null headers are replaced with GET and an empty Headers, so getRequestMethod and getHeaders
 * never return null; the URL, body and both callbacks may still be null. The two nested interfaces
 * are what callers implement to hear the result and the phase timings.
 */
package com.dravivan.sdk.utils.request.network;

/**
 * Describes one HTTP request of the SDK: URL, method, headers, body, the client it goes through
 * (API, tracker or download) and the callbacks that hear about it. Built by {@link AdRequest}
 * and executed by {@link com.dravivan.sdk.utils.request.network.connect.OkhttpConnection}.
 */
public class Request {

    public enum Method {
        GET,
        POST
    }

    /**
     * Result of a request. Success means a response with a status below 400 arrived; the receiver
     * owns the response and closes it. Failure carries a readable reason.
     */
    public interface OnRequestCallback {
        void onRequestSuccess(Response response);

        void onRequestFailed(String error);
    }

    /**
     * Phase timings of a monitored call, in milliseconds. Only phases that happened are reported:
     * a call on a pooled connection has no DNS, connect or TLS phase.
     */
    public interface NetWorkMonitorCallBack {
        void netWorkDNSResolveTime(long time);

        void netWorkSSLResolveTime(long time);

        void netWorkConnectTime(long time);

        void netWorkRequestHeaderTime(long time);

        void netWorkResponseTime(long time);

        void netWorkReadResponseTime(long time);

        void netWorkTotalResponseTime(long time);
    }

    private final String mUrl;
    private final Method mRequestMethod;
    private final Headers mHeaders;
    private final RequestBody mRequestBody;
    /**
     * Timeouts the caller asked for, in ms; 0 keeps those of the shared OkHttp client the call
     * goes through (see DravivanHttpClient).
     */
    private final int mConnectTimeout;
    private final int mReadTimeout;
    /**
     * When both flags are set, AdRequest.performRequest tests mIsDownloadFile first and picks the
     * IO pool.
     */
    private final boolean mIsTracker;
    private final boolean mIsDownloadFile;
    private final NetWorkMonitorCallBack mNetWorkMonitorCallBack;
    private final OnRequestCallback mOnRequestCallback;

    Request(String url, Method method, Headers headers, RequestBody body, int connectTimeout,
            int readTimeout, boolean tracker, boolean downloadFile,
            NetWorkMonitorCallBack monitorCallBack, OnRequestCallback requestCallback) {
        this.mUrl = url;
        this.mRequestMethod = method == null ? Method.GET : method;
        // OkhttpConnection writes Content-Type and Connection into the headers, so a request
        // always has a header set of its own.
        this.mHeaders = headers == null ? new Headers() : headers;
        // Headers and body are kept by reference, not copied, so one Headers object passed to two
        // builders is shared by both requests and sees whatever is written into it.
        this.mRequestBody = body;
        // Negative values are stored as given; no range check happens here.
        this.mConnectTimeout = connectTimeout;
        this.mReadTimeout = readTimeout;
        this.mIsTracker = tracker;
        this.mIsDownloadFile = downloadFile;
        this.mNetWorkMonitorCallBack = monitorCallBack;
        this.mOnRequestCallback = requestCallback;
    }

    public String getUrl() {
        return mUrl;
    }

    public Method getRequestMethod() {
        return mRequestMethod;
    }

    public Headers getHeaders() {
        return mHeaders;
    }

    public RequestBody getRequestBody() {
        return mRequestBody;
    }

    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    public int getReadTimeout() {
        return mReadTimeout;
    }

    public boolean isTracker() {
        return mIsTracker;
    }

    public boolean isDownloadFile() {
        return mIsDownloadFile;
    }

    public NetWorkMonitorCallBack getmNetWorkMonitorCallBack() {
        return mNetWorkMonitorCallBack;
    }

    public OnRequestCallback getOnRequestCallback() {
        return mOnRequestCallback;
    }

    @Override
    public String toString() {
        // Leaves out headers, body and callbacks, so the failure log line in AdRequest shows only
        // method, URL, flags and timeouts.
        return "Request{" + mRequestMethod + " " + mUrl + ", tracker=" + mIsTracker
                + ", download=" + mIsDownloadFile + ", connectTimeout=" + mConnectTimeout
                + ", readTimeout=" + mReadTimeout + "}";
    }
}
