/*
 * Builds SDK HTTP requests fluently and runs each through a new OkhttpConnection, either on the
 * calling thread or on one of the SDK executor pools. Builder collects the settings and turns them
 * into a Request at each terminal call. syncRequest hands back the raw Response and lets errors
 * propagate. syncRequestWithCallback and performRequest both end in execute, which turns an empty
 * URL or a thrown error into a failure string and passes a delivered response to the callback, or
 * closes it when there is none.
 */
package com.dravivan.sdk.utils.request.network;

import android.content.Context;
import android.text.TextUtils;

import com.dravivan.sdk.utils.IOUtil;
import com.dravivan.sdk.utils.async.MatExecutor;
import com.dravivan.sdk.utils.async.RejectRunnable;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.request.network.connect.OkhttpConnection;
import com.dravivan.sdk.utils.request.network.util.NetworkChecker;

/**
 * Entry point for the SDK's HTTP requests:
 * <pre>
 * AdRequest.post().url(url).headers(headers).body(body)
 *         .connectTimeout(5000).readTimeout(12000)
 *         .syncRequestWithCallback(callback);   // runs on the calling thread
 * AdRequest.get().url(url).tracker(true).callback(callback)
 *         .performRequest(context);              // runs on an SDK executor
 * </pre>
 * Every request goes through {@link OkhttpConnection} on the shared OkHttp clients. Exactly one
 * callback method is called per request: {@code onRequestSuccess} with a response of status below
 * 400, which the callback must close, or {@code onRequestFailed} with the reason.
 */
public final class AdRequest {

    private AdRequest() {
    }

    public static Builder get() {
        return new Builder(Request.Method.GET);
    }

    public static Builder post() {
        return new Builder(Request.Method.POST);
    }

    public static final class Builder {
        /**
         * Fixed by get() or post(); every other field stays null, 0 or false until its setter
         * runs, and build() passes them on unchanged.
         */
        private final Request.Method mMethod;
        private String mUrl;
        private Headers mHeaders;
        private RequestBody mBody;
        private int mConnectTimeout;
        private int mReadTimeout;
        private boolean mTracker;
        private boolean mDownloadFile;
        private Request.NetWorkMonitorCallBack mMonitorCallBack;
        private Request.OnRequestCallback mCallback;

        private Builder(Request.Method method) {
            this.mMethod = method;
        }

        public Builder url(String url) {
            this.mUrl = url;
            return this;
        }

        public Builder headers(Headers headers) {
            this.mHeaders = headers;
            return this;
        }

        /**
         * Body of a POST request; ignored for GET.
         */
        public Builder body(RequestBody body) {
            this.mBody = body;
            return this;
        }

        /**
         * Connect timeout of this call in milliseconds, in place of the shared client's.
         */
        public Builder connectTimeout(int timeout) {
            this.mConnectTimeout = timeout;
            return this;
        }

        /**
         * Read timeout of this call in milliseconds, in place of the shared client's.
         */
        public Builder readTimeout(int timeout) {
            this.mReadTimeout = timeout;
            return this;
        }

        /**
         * Sends the request through the tracker client (short overall limit) and, for
         * {@link #performRequest(Context)}, on the tracker pool.
         */
        public Builder tracker(boolean tracker) {
            this.mTracker = tracker;
            return this;
        }

        /**
         * Sends the request through the download client (long read limit) and, for
         * {@link #performRequest(Context)}, on the IO pool.
         */
        public Builder downloadFile(boolean downloadFile) {
            this.mDownloadFile = downloadFile;
            return this;
        }

        /**
         * Receives the phase timings when the URL is one the monitor samples.
         */
        public Builder networkMonitorCallback(Request.NetWorkMonitorCallBack callBack) {
            this.mMonitorCallBack = callBack;
            return this;
        }

        /**
         * The callback {@link #performRequest(Context)} reports to. Without one the response is
         * closed unread.
         */
        public Builder callback(Request.OnRequestCallback callback) {
            this.mCallback = callback;
            return this;
        }

        /**
         * Creates a fresh Request on each call, so one Builder can be run more than once, though
         * the Headers and body objects are handed over by reference and shared.
         */
        private Request build() {
            return new Request(mUrl, mMethod, mHeaders, mBody, mConnectTimeout, mReadTimeout,
                    mTracker, mDownloadFile, mMonitorCallBack, mCallback);
        }

        /**
         * Runs the request on the calling thread and returns the response, which the caller must
         * close. Statuses of 400 and above throw a ReadException.
         */
        public Response syncRequest() throws Throwable {
            Request request = build();
            // Unlike the callback paths, an empty or null URL is thrown here as
            // IllegalArgumentException instead of being reported as a failure string.
            if (TextUtils.isEmpty(request.getUrl())) {
                throw new IllegalArgumentException("request url is empty");
            }
            return new OkhttpConnection().intercept(request);
        }

        /**
         * Runs the request on the calling thread, which must not be the main thread, and reports
         * the outcome to the callback before returning.
         */
        public void syncRequestWithCallback(Request.OnRequestCallback callback) {
            // Reports to the argument; a callback set earlier with callback() is carried inside
            // the Request, but execute never reads it on this path.
            execute(build(), callback);
        }

        /**
         * Runs the request on an SDK pool (IO for downloads, tracker for trackers, the core request
         * pool otherwise) and reports to the callback set with {@link #callback}. With a context,
         * a device without network fails at once.
         */
        public void performRequest(Context context) {
            final Request request = build();
            // Read back from the built Request so that the pool task and the rejection path report
            // to the same callback object.
            final Request.OnRequestCallback callback = request.getOnRequestCallback();
            // A null context skips the check and goes straight to a pool; a failed check is
            // reported synchronously on the calling thread, before any task is queued.
            if (context != null && !NetworkChecker.isNetworkAvailable(context)) {
                DeveloperLog.LogD("AdRequest", "network unavailable, url = " + request.getUrl());
                fail(callback, "network is not available");
                return;
            }
            // If the executor calls rejected() instead of run(), the callback still gets one
            // failure, with the URL in the text.
            RejectRunnable task = new RejectRunnable() {
                @Override
                public void rejected() {
                    fail(callback, "request rejected: " + request.getUrl());
                }

                @Override
                public void run() {
                    execute(request, callback);
                }
            };
            // Download is tested first, so a request with both downloadFile(true) and
            // tracker(true) goes to the IO pool, not the tracker pool.
            if (request.isDownloadFile()) {
                MatExecutor.executeIO(task);
            } else if (request.isTracker()) {
                MatExecutor.executeTracker(task);
            } else {
                MatExecutor.executeCoreReq(task);
            }
        }
    }

    private static void execute(Request request, Request.OnRequestCallback callback) {
        // Checked here because neither callback path passes through the check in syncRequest; an
        // empty URL becomes a failure, never a thrown exception.
        if (TextUtils.isEmpty(request.getUrl())) {
            fail(callback, "request url is empty");
            return;
        }
        Response response;
        try {
            // Catching Throwable turns even an Error from the call into a failure report instead
            // of letting it escape to the caller or the pool thread.
            response = new OkhttpConnection().intercept(request);
        } catch (Throwable e) {
            String error = errorMessage(e);
            DeveloperLog.LogD("AdRequest", "request failed, " + request + ", error = " + error);
            fail(callback, error);
            return;
        }
        // With nobody to take ownership, the response is closed here so its connection is not held
        // open.
        if (callback == null) {
            IOUtil.closeQuietly(response);
            return;
        }
        // Outside the try above: an exception thrown by the callback must not turn a delivered
        // response into a second, failed outcome.
        callback.onRequestSuccess(response);
    }

    private static void fail(Request.OnRequestCallback callback, String error) {
        // With a null callback the failure is dropped; only the exception path in execute logs it
        // first.
        if (callback != null) {
            callback.onRequestFailed(error);
        }
    }

    private static String errorMessage(Throwable e) {
        // Falls back to the class name when there is no message, e.g. a SocketTimeoutException
        // with a null message yields "java.net.SocketTimeoutException", so the callback never
        // receives an empty reason.
        String message = e.getMessage();
        return TextUtils.isEmpty(message) ? e.getClass().getName() : message;
    }
}
