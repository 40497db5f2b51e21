/*
 * Turns the SDK's Request into a synchronous OkHttp call and wraps the result in the SDK's
 * Response. intercept first sets Content-Type for POST bodies, then connect copies the headers,
 * adds a timestamp header and attaches a JSON body. It then picks a client by request kind with
 * per-request timeouts and stores the Call in mConnection so cancel can abort it. readResponse
 * turns status 400 and above into a ReadException and otherwise hands the still-open body on, with
 * this connection attached. Each connect replaces the stored call, so one instance tracks one call
 * at a time.
 */
package com.dravivan.sdk.utils.request.network.connect;

import android.os.Build;
import android.text.TextUtils;

import com.dravivan.sdk.utils.TimeUtils;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.request.network.ByteRequestBody;
import com.dravivan.sdk.utils.request.network.Headers;
import com.dravivan.sdk.utils.request.network.DravivanHttpClient;
import com.dravivan.sdk.utils.request.network.Request;
import com.dravivan.sdk.utils.request.network.RequestBody;
import com.dravivan.sdk.utils.request.network.Response;
import com.dravivan.sdk.utils.request.network.StringRequestBody;
import com.dravivan.sdk.utils.request.network.exception.ReadException;
import com.dravivan.sdk.utils.request.network.exception.WriteException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public final class OkhttpConnection {

    /**
     * The call most recently started by connect; cancel acts on it, and the built Response keeps a
     * reference back to this object.
     */
    private Call mConnection;

    /**
     * Does nothing before connect has run or once the call is already cancelled.
     */
    public void cancel() throws Exception {
        if (mConnection != null && !mConnection.isCanceled()) {
            mConnection.cancel();
        }
    }

    public Response intercept(Request request) throws Throwable {
        final Request.Method method = request.getRequestMethod();
        // Content-Type is written only for POST requests that have both a body and a header set.
        if (isAllowBody(method)) {
            Headers headers = request.getHeaders();
            final RequestBody requestBody = request.getRequestBody();
            if (requestBody != null && headers != null) {
                headers.set("Content-Type", requestBody.contentType());
            }
        }
        okhttp3.Response response = connect(request);
        return readResponse(request, response);
    }

    public okhttp3.Response connect(Request request) throws Throwable {
        // A per-request monitor callback is passed to DravivanHttpClient before any client is
        // chosen or call created.
        if (request != null && request.getmNetWorkMonitorCallBack() != null) {
            DravivanHttpClient.setNetworkMonitorCallback(request.getmNetWorkMonitorCallBack());
        }
        String reqUrl = request.getUrl();
        DeveloperLog.LogD("HttpsConnection", "url is : "+ reqUrl);
        Request.Method method = request.getRequestMethod();
        Headers headers = request.getHeaders();
        final okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        builder.url(reqUrl);

        if (headers != null) {
            // Above KITKAT, Connection is narrowed to its first value via set before the headers
            // are flattened to one string per name by getRequestHeaders.
            final List<String> connectionValues = headers.get("Connection");
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT
                && connectionValues != null && !connectionValues.isEmpty()) {
                headers.set("Connection", connectionValues.get(0));
            }
            Map<String, String> mapHeaders = Headers.getRequestHeaders(headers);
            for (Map.Entry<String, String> entry : mapHeaders.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        // Added after the caller's headers with addHeader, which appends, so a caller-supplied
        // Zm-Ts would be sent alongside this one.
        builder.addHeader("Zm-Ts", String.valueOf(TimeUtils.getTime()));

        // String and byte bodies both go out as UTF-8 JSON whatever contentType() reports; any
        // other body type, or none, leaves the builder at OkHttp's default GET.
        if (method == Request.Method.POST) {
            final RequestBody reqBody = request.getRequestBody();
            final okhttp3.RequestBody requestBody;
            MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");
            if (reqBody instanceof StringRequestBody) {
                requestBody = okhttp3.RequestBody.create( jsonMediaType, ((StringRequestBody) reqBody).getBody());
            } else if (reqBody instanceof ByteRequestBody) {
                byte[] body = ((ByteRequestBody) reqBody).getBody();
                requestBody = okhttp3.RequestBody.create( jsonMediaType, body);
            } else {
                requestBody = null;
            }
            if (requestBody != null) {
                builder.post(requestBody);
            }
        }

        okhttp3.Request req = builder.build();
        // The download flag wins over the tracker flag: a request marked as both uses the download
        // client.
        if (request.isDownloadFile()) {
            mConnection = withTimeouts(DravivanHttpClient.getDownloadOkHttpClient(), request).newCall(req);
        } else if (request.isTracker()) {
            mConnection = withTimeouts(DravivanHttpClient.getTrackerOkHttpClient(), request).newCall(req);
        } else {
            mConnection = withTimeouts(DravivanHttpClient.getOkHttpClient(), request).newCall(req);
        }

        // Blocks the calling thread until the response headers arrive or the call fails.
        return mConnection.execute();
    }

    /**
     * The client with the request's own connect and read timeouts where it set them; it shares the
     * shared client's pool.
     */
    private static OkHttpClient withTimeouts(OkHttpClient client, Request request) {
        // A timeout of zero or less keeps the client's own value; values are milliseconds, so 5000
        // means five seconds.
        OkHttpClient.Builder builder = client.newBuilder();
        if (request.getConnectTimeout() > 0) {
            builder.connectTimeout(request.getConnectTimeout(), TimeUnit.MILLISECONDS);
        }
        if (request.getReadTimeout() > 0) {
            builder.readTimeout(request.getReadTimeout(), TimeUnit.MILLISECONDS);
        }
        return builder.build();
    }

    boolean isAllowBody(final Request.Method method) {
        // POST is the only method treated as carrying a body.
        return method.equals(Request.Method.POST);
    }

    private void writeBody(final RequestBody requestBody) throws WriteException {
        try {
            if (requestBody == null) {
                return;
            }
        } catch (final Exception e) {
            throw new WriteException(e);
        }
    }

    private Response readResponse(Request request, okhttp3.Response response) throws ReadException {
        try {
            final int code = response.code();
            // For example, a 404 becomes "<url> RequestCode:404"; the body is closed, not passed on.
            if (code >= 400) {
                response.close();
                final String message = String.format("%s RequestCode:%d", request.getUrl(), code);
                throw new ReadException(message);
            }

            // The body is passed on unread and open, so the consumer of the Response must read or
            // close it.
            final Headers headers = parseResponseHeaders(response.headers());
            return Response.newBuilder()
                    .requestUrl(request.getUrl())
                    .isOkhttp(true)
                    .code(code)
                    .headers(headers)
                    .okHttpBody(response.body())
                    .okhttpConnection(this)
                    .build();
        } catch (final Throwable e) {
            if (e instanceof ReadException) {
                throw (ReadException) e;
            }

            String reqUrl = "";
            if(!TextUtils.isEmpty(request.getUrl())) {
                reqUrl = request.getUrl();
            }

            throw new ReadException(reqUrl + e.getMessage(), e);
        }
    }

    private Headers parseResponseHeaders(okhttp3.Headers responseHeaders) {
       Headers headers = new Headers();
       // Each name/value pair is added in order, so a header name repeated in the response keeps
       // every value.
       for (int i = 0; i < responseHeaders.size(); i++) {
           headers.add(responseHeaders.name(i), responseHeaders.value(i));
       }

        return headers;
    }

}
