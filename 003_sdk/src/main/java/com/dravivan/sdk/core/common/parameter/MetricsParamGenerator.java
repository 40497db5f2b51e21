/*
 * Merges report fields supplied by a caller with metrics that a subclass measures, and returns
 * them as one JSON text. The caller hands its fields over with withTemporaryMap, which stores them
 * as a JSONObject under the instance lock. It then calls generateParamsString, which takes and
 * clears that object, asks appendMetrics for a fresh set of metrics and copies in each metric
 * whose key the caller did not already use. The calls must come in that order for the fields to be
 * included; generating without a handover yields the metrics alone.
 */
package com.dravivan.sdk.core.common.parameter;

import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * Builds the parameters of one metrics report: the fields the caller hands over with
 * {@link #withTemporaryMap(Map)} plus the metrics a subclass measures at generation time. The
 * result is a JSON object as text, which the AdsUtil metrics reports accept in place of a map.
 * <p>
 * The caller's map is used for one generation only: it is copied when handed over (later changes
 * to it are not seen) and dropped once {@link #generateParamsString()} has run, so the generator
 * can be reused with another map.
 */
public abstract class MetricsParamGenerator {

    private static final String TAG = "MetricsParamGenerator";

    private JSONObject mTemporaryParams;

    /**
     * Hands over the caller's fields for the next generation. A null map stands for no fields.
     */
    public MetricsParamGenerator withTemporaryMap(Map<String, Object> map) {
        synchronized (this) {
            mTemporaryParams = AdsUtil.toJsonObject(map);
        }
        return this;
    }

    /**
     * The caller's fields plus this generator's metrics, as JSON text. A metric never replaces a
     * field of the same name that the caller gave. A metric that cannot be measured is left out;
     * the caller's fields are always there.
     */
    public String generateParamsString() {
        JSONObject params;
        // The take and the clear share a lock with the handover, so a handed-over map is used by
        // exactly one generation even across threads; a second concurrent generation gets an empty
        // object.
        synchronized (this) {
            params = mTemporaryParams != null ? mTemporaryParams : new JSONObject();
            mTemporaryParams = null;
        }
        JSONObject metrics = new JSONObject();
        // Metrics put before a failure are kept: if the third put throws, the first two are still
        // merged.
        try {
            appendMetrics(metrics);
        } catch (Exception e) {
            DeveloperLog.LogD(TAG, "appendMetrics failed: " + e);
        }
        Iterator<String> keys = metrics.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (params.has(key)) {
                continue;
            }
            try {
                params.put(key, metrics.opt(key));
            } catch (JSONException e) {
                DeveloperLog.LogD(TAG, "metric " + key + " dropped: " + e);
            }
        }
        return params.toString();
    }

    /**
     * Puts this generator's metrics into {@code metrics}; called once per generation.
     */
    protected abstract void appendMetrics(JSONObject metrics) throws JSONException;
}
