/*
 * A lazily created, process-wide singleton that supplies OkHttp with a per-call event listener for
 * network timing. create consults an optional sampling strategy and, when the call is sampled,
 * builds a TimingEventListener for the URL with the globally set callback. shouldMonitorUrl
 * decides by URL prefix whether a URL is of interest. The strategy and the callback are plain
 * fields set through their setters.
 */
package com.dravivan.sdk.utils.request.network.monitor;

import android.text.TextUtils;

import com.dravivan.sdk.utils.constant.CommonConstants;
import com.dravivan.sdk.utils.request.network.Request;
import com.dravivan.sdk.utils.request.network.monitor.sample.SamplingStrategy;

import java.lang.ref.WeakReference;

import okhttp3.EventListener;

public class NetworkEventListenerFactory {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile NetworkEventListenerFactory instance;
    /**
     * Held weakly, so the factory does not keep the callback alive; once it is collected, create
     * passes null.
     */
    private WeakReference<Request.NetWorkMonitorCallBack> globalCallbackRef;
    private SamplingStrategy samplingStrategy;

    public void setSamplingStrategy(SamplingStrategy samplingStrategy) {
        this.samplingStrategy = samplingStrategy;
    }


    private NetworkEventListenerFactory() {}

    public static NetworkEventListenerFactory getInstance() {
        if (instance == null) {
            synchronized (NetworkEventListenerFactory.class) {
                if (instance == null) {
                    instance = new NetworkEventListenerFactory();
                }
            }
        }
        return instance;
    }

    public void setGlobalCallback(Request.NetWorkMonitorCallBack callback) {
        this.globalCallbackRef = new WeakReference<>(callback);
    }

    public EventListener create(String url) {
        // With no strategy every call is timed; a rejected sample gets EventListener.NONE.
        if (samplingStrategy != null && !samplingStrategy.shouldSample()) {
            return EventListener.NONE;
        }
        Request.NetWorkMonitorCallBack callback = globalCallbackRef != null ? globalCallbackRef.get() : null;
        return new TimingEventListener(url, callback);
    }

    public boolean shouldMonitorUrl(String url) {
        if(TextUtils.isEmpty(url)) {
            return false;
        }

        // A match needs the ad load or bidding-result URL followed by "?"; the bare URL with no
        // query returns false.
        if(url.startsWith(CommonConstants.getAdLoadUrl() + "?") ||
                url.startsWith(CommonConstants.getAdBiddingResultUrl(null) + "?")) {
            return true;
        }

        return false;
    }
}
