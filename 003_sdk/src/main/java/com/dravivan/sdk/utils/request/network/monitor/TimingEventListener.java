/*
 * Turns OkHttp's call events into per-phase durations: a nanoTime stamp is stored when a phase
 * starts, and the elapsed milliseconds are reported when its end event arrives. Each start field
 * doubles as an open-phase flag, where 0 means nothing is open, so an end event without a matching
 * start reports nothing. Each report clears its field, so a repeated end event is not counted
 * twice. mRequestEnd links two phases: it is stamped when the request side finishes and consumed
 * when the response headers arrive.
 */
package com.dravivan.sdk.utils.request.network.monitor;

import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.request.network.Request;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;

/**
 * Measures the phases of one OkHttp call and hands each duration, in milliseconds, to the monitor
 * callback as the phase ends:
 * <ul>
 * <li>DNS: dnsStart to dnsEnd;</li>
 * <li>SSL: secureConnectStart to secureConnectEnd;</li>
 * <li>connect: connectStart to connectEnd, TLS included;</li>
 * <li>request header: requestHeadersStart to requestHeadersEnd;</li>
 * <li>response: end of the request (body, or headers when there is none) to the arrival of the
 * response headers, the server's waiting time;</li>
 * <li>read response: responseBodyStart to responseBodyEnd;</li>
 * <li>total: callStart to callEnd.</li>
 * </ul>
 * Phases that do not happen, such as DNS and connect on a pooled connection, are not reported. A
 * failed or cancelled call reports no total. One listener serves one call.
 */
public class TimingEventListener extends EventListener {

    private static final String TAG = "TimingEventListener";

    private final String mUrl;
    private final Request.NetWorkMonitorCallBack mCallback;

    /**
     * volatile so that a stamp written on one thread is visible to whichever thread handles the
     * matching end event.
     */
    private volatile long mCallStart;
    private volatile long mDnsStart;
    private volatile long mConnectStart;
    private volatile long mSecureConnectStart;
    private volatile long mRequestHeadersStart;
    private volatile long mRequestEnd;
    private volatile long mResponseBodyStart;

    public TimingEventListener(String url, Request.NetWorkMonitorCallBack callback) {
        this.mUrl = url;
        this.mCallback = callback;
    }

    private static long now() {
        return System.nanoTime();
    }

    /**
     * Integer division truncates: 1,999,999 ns reports 1 ms, and any phase under 1 ms reports 0.
     */
    private static long elapsedMs(long start) {
        return (System.nanoTime() - start) / 1_000_000L;
    }

    @Override
    public void callStart(Call call) {
        mCallStart = now();
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        mDnsStart = now();
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        if (mDnsStart == 0) {
            return;
        }
        long time = elapsedMs(mDnsStart);
        mDnsStart = 0;
        if (mCallback != null) {
            mCallback.netWorkDNSResolveTime(time);
        }
        log("dns", time);
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        mConnectStart = now();
    }

    @Override
    public void secureConnectStart(Call call) {
        mSecureConnectStart = now();
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        if (mSecureConnectStart == 0) {
            return;
        }
        long time = elapsedMs(mSecureConnectStart);
        mSecureConnectStart = 0;
        if (mCallback != null) {
            mCallback.netWorkSSLResolveTime(time);
        }
        log("ssl", time);
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        if (mConnectStart == 0) {
            return;
        }
        long time = elapsedMs(mConnectStart);
        mConnectStart = 0;
        if (mCallback != null) {
            mCallback.netWorkConnectTime(time);
        }
        log("connect", time);
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        // OkHttp may try another route; that attempt starts its own measurement.
        mConnectStart = 0;
        mSecureConnectStart = 0;
    }

    @Override
    public void requestHeadersStart(Call call) {
        mRequestHeadersStart = now();
    }

    @Override
    public void requestHeadersEnd(Call call, okhttp3.Request request) {
        // Stamped before the start check, so the wait for the server is measured even when no
        // header start was seen; for a request without a body this stamp is the final one.
        mRequestEnd = now();
        if (mRequestHeadersStart == 0) {
            return;
        }
        // Reuses mRequestEnd rather than reading the clock again, so the header phase ends at
        // exactly the instant the response phase may begin.
        long time = (mRequestEnd - mRequestHeadersStart) / 1_000_000L;
        mRequestHeadersStart = 0;
        if (mCallback != null) {
            mCallback.netWorkRequestHeaderTime(time);
        }
        log("requestHeader", time);
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        // Overwrites the stamp from requestHeadersEnd: for a POST with headers done at t1, body
        // done at t2 and response headers at t3, the response phase reports t3 - t2.
        mRequestEnd = now();
    }

    @Override
    public void responseHeadersStart(Call call) {
        // OkHttp signals this once the status line and headers have been read, so the time since
        // the end of the request is the wait for the server.
        if (mRequestEnd == 0) {
            return;
        }
        long time = elapsedMs(mRequestEnd);
        mRequestEnd = 0;
        if (mCallback != null) {
            mCallback.netWorkResponseTime(time);
        }
        log("response", time);
    }

    @Override
    public void responseBodyStart(Call call) {
        mResponseBodyStart = now();
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        if (mResponseBodyStart == 0) {
            return;
        }
        long time = elapsedMs(mResponseBodyStart);
        mResponseBodyStart = 0;
        if (mCallback != null) {
            mCallback.netWorkReadResponseTime(time);
        }
        log("readResponse", time);
    }

    @Override
    public void callEnd(Call call) {
        // callFailed zeroes mCallStart, which is what keeps a failed call from reporting a total
        // here.
        if (mCallStart == 0) {
            return;
        }
        long time = elapsedMs(mCallStart);
        mCallStart = 0;
        if (mCallback != null) {
            mCallback.netWorkTotalResponseTime(time);
        }
        log("total", time);
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        // Only the total is cancelled; phases already reported stay reported, and the other stamps
        // are left as they are.
        mCallStart = 0;
        DeveloperLog.LogD(TAG, "call failed, url = " + mUrl + ", error = " + ioe);
    }

    private void log(String phase, long time) {
        // Logs every reported phase whether or not a callback exists, with the URL so that
        // concurrent calls can be told apart.
        DeveloperLog.LogD(TAG, phase + " = " + time + "ms, callback = " + (mCallback != null) + ", url = " + mUrl);
    }
}
