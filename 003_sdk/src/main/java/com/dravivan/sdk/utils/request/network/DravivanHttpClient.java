/*
 * Holds three lazily built OkHttp clients in static fields: one for general requests, one for
 * tracking and one for downloads. initHttpClient builds all three, reading the request and
 * tracking timeouts from Preference in milliseconds. The request and tracking getters call it on
 * first use, which also rebuilds the download client, while getDownloadOkHttpClient builds only
 * its own. Every client hands calls whose URL NetworkEventListenerFactory selects to a monitoring
 * listener, and removes Accept-Encoding when the stored configuration has gzip off.
 * setNetworkMonitorCallback sets the callback on that same shared factory.
 */
package com.dravivan.sdk.utils.request.network;

import androidx.annotation.NonNull;

import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.model.Configurations;
import com.dravivan.sdk.utils.prefs.Preference;
import com.dravivan.sdk.utils.request.network.monitor.NetworkEventListenerFactory;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;

public class DravivanHttpClient {

    /**
     * Each field stays null until it is built and is replaced as a whole on every rebuild; callers
     * still holding an earlier instance keep using it.
     */
    private static OkHttpClient okHttpClient;
    private static OkHttpClient trackOkHttpClient;
    private static OkHttpClient downloadOkHttpClient;

    public static void initHttpClient() {
        // The request client takes its connect timeout from SSL_TIMEOUT and its read timeout from
        // NETWORK_READ_TIMEOUT. The tracking client uses FAIL_TIMEOUT as its total budget.
        initRequestHttpClient(Preference.SSL_TIMEOUT.getValue().intValue(), Preference.NETWORK_READ_TIMEOUT.getValue().intValue());
        initTrackHttpClient(Preference.FAIL_TIMEOUT.getValue().intValue());
        initDownloadHttpClient();
    }

    private static void initRequestHttpClient(int connectTimeout, int readTimeout) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().eventListenerFactory(new EventListener.Factory() {
            @NonNull
            @Override
            public EventListener create(@NonNull Call call) {
                // Exceptions while reading the URL or asking the factory are swallowed, and the
                // client falls back to EventListener.NONE so that monitoring cannot break creation
                // of the call.
                try {
                    String url = call.request().url().toString();
                    if (NetworkEventListenerFactory.getInstance().shouldMonitorUrl(url)) {
                        return NetworkEventListenerFactory.getInstance().create(url);
                    }
                } catch (Exception ignored) {
                }
                return EventListener.NONE;

            }
        });
        builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS).
                connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        DeveloperLog.LogD("initRequestHttpClient sslTimeout:" + connectTimeout + ", readTimeout:" + readTimeout);
        // Accept-Encoding is removed only when a configuration is stored and its gzip value is not
        // 1. With no stored configuration the request passes through unchanged.
        builder.addInterceptor(chain -> {
            okhttp3.Request.Builder request = chain.request().newBuilder();
            Configurations configurations = Preference.CONFIGURATION.getValue();
            if (configurations != null && configurations.getGzip() != 1) {
                request.removeHeader("Accept-Encoding");
            }
            return chain.proceed(request.build());
        });

        okHttpClient = builder.build();
    }

    private static void initTrackHttpClient(int timeout) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().eventListenerFactory(new EventListener.Factory() {
            @NonNull
            @Override
            public EventListener create(@NonNull Call call) {
                try {
                    String url = call.request().url().toString();
                    if (NetworkEventListenerFactory.getInstance().shouldMonitorUrl(url)) {
                        return NetworkEventListenerFactory.getInstance().create(url);
                    }
                } catch (Exception ignored) {
                }
                return EventListener.NONE;

            }
        });
        // 连接超时取总超时的三分之一，其余用于读取
        int connectTimeout = timeout / 3;
        // For example, a timeout of 10000 gives connect 3333 and read 6667 by integer division,
        // and the call timeout of 10000 caps the whole call. A timeout of 0 sets all three to 0,
        // which OkHttp treats as no limit.
        int readTimeout = timeout - connectTimeout;
        builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS).
                connectTimeout(connectTimeout, TimeUnit.MILLISECONDS).callTimeout(timeout, TimeUnit.MILLISECONDS);
        DeveloperLog.LogD("initTrackHttpClient sslTimeout:" + connectTimeout + ", readTimeout:" + readTimeout + ", timeout=" + timeout);
        builder.addInterceptor(chain -> {
            okhttp3.Request.Builder request = chain.request().newBuilder();
            Configurations configurations = Preference.CONFIGURATION.getValue();
            if (configurations != null && configurations.getGzip() != 1) {
                request.removeHeader("Accept-Encoding");
            }
            return chain.proceed(request.build());
        });
        trackOkHttpClient = builder.build();
    }

    private static void initDownloadHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().eventListenerFactory(new EventListener.Factory() {
            @NonNull
            @Override
            public EventListener create(@NonNull Call call) {
                String url = call.request().url().toString();
                if (NetworkEventListenerFactory.getInstance().shouldMonitorUrl(url)) {
                    return NetworkEventListenerFactory.getInstance().create(url);
                }
                return EventListener.NONE;

            }
        });
        // Fixed limits that do not depend on preferences: 5 s to connect and 120 s between reads.
        // There is no call timeout, so a long download is not cut off while data keeps arriving.
        builder.readTimeout(120000L, TimeUnit.MILLISECONDS).
                connectTimeout(5000L, TimeUnit.MILLISECONDS);
        builder.addInterceptor(chain -> {
            okhttp3.Request.Builder request = chain.request().newBuilder();
            Configurations configurations = Preference.CONFIGURATION.getValue();
            if (configurations != null && configurations.getGzip() != 1) {
                request.removeHeader("Accept-Encoding");
            }
            return chain.proceed(request.build());
        });
        downloadOkHttpClient = builder.build();
    }

    public static OkHttpClient getOkHttpClient() {
        // A null field triggers a full initHttpClient, which rebuilds all three clients, not just
        // this one.
        if (okHttpClient == null) {
            initHttpClient();
        }
        return okHttpClient;
    }

    public static OkHttpClient getTrackerOkHttpClient() {
        if (trackOkHttpClient == null) {
            initHttpClient();
        }
        return trackOkHttpClient;
    }

    /**
     * 获取下载专用的client
     */
    public static OkHttpClient getDownloadOkHttpClient() {
        // Builds only the download client and leaves the other two untouched.
        if (downloadOkHttpClient == null) {
            initDownloadHttpClient();
        }
        return downloadOkHttpClient;
    }

    public static void setNetworkMonitorCallback(Request.NetWorkMonitorCallBack callBack) {
        // The factory is a shared singleton, so this callback applies to monitored calls from all
        // three clients.
        NetworkEventListenerFactory.getInstance().setGlobalCallback(callBack);
    }

}
