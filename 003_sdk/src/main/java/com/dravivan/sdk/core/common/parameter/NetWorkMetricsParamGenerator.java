/*
 * Supplies network-state metrics to MetricsParamGenerator. Each generation queries NetworkChecker,
 * the USE_OKHTTP preference and TimeUtils at that moment, so a reused generator reports the state
 * at each report, not the state at construction.
 */
package com.dravivan.sdk.core.common.parameter;

import android.content.Context;

import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.TimeUtils;
import com.dravivan.sdk.utils.prefs.Preference;
import com.dravivan.sdk.utils.request.network.util.NetworkChecker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the device's network state to a report, measured when the parameters are generated, so
 * that request timings (DNS, connect, TLS, response, ...) can be read against the connection they
 * were taken on:
 * <ul>
 * <li>{@code network_type}: kind of connection ("wifi", "4g", "none", ...)</li>
 * <li>{@code network_available}: 1 when the device reports a connected network, else 0</li>
 * <li>{@code carrier}: MCC and MNC of the mobile network, "" when there is none</li>
 * <li>{@code okhttp}: 1 when requests go through OkHttp (configuration enh2)</li>
 * <li>{@code metrics_ts}: the SDK's (server-synced) clock in milliseconds</li>
 * </ul>
 */
public class NetWorkMetricsParamGenerator extends MetricsParamGenerator {

    private final Context mContext;

    public NetWorkMetricsParamGenerator() {
        // The application context is taken once here, so ApplicationUtil must already hold it when
        // the generator is created.
        mContext = ApplicationUtil.getInstance().getApplicationContext();
    }

    @Override
    protected void appendMetrics(JSONObject metrics) throws JSONException {
        // A put that throws stops the ones after it; the base class keeps those already made and
        // logs the failure.
        metrics.put("network_type", NetworkChecker.getConnectType(mContext).getLabel());
        metrics.put("network_available", NetworkChecker.isNetworkAvailable(mContext) ? 1 : 0);
        metrics.put("carrier", NetworkChecker.getNetworkOperator(mContext));
        // The preference can hold no value; null counts as 0 instead of failing on unboxing.
        Boolean useOkhttp = Preference.USE_OKHTTP.getValue();
        metrics.put("okhttp", useOkhttp != null && useOkhttp ? 1 : 0);
        metrics.put("metrics_ts", TimeUtils.getTime());
    }
}
