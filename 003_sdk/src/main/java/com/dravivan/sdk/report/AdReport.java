/*
 * Turns tracker URLs into fire-and-forget GET requests. The three bid methods pick a tracker list
 * and its type, take a JSON snapshot of the caller's params, and create one TrackPing per
 * non-empty URL. A TrackPing fills in the macros, checks the URL, and sends it with its own
 * callback. On failure it posts itself to the work thread with a growing delay, or builds the
 * failure event. Each TrackPing keeps its own attempt count; only the Random is shared across
 * pings.
 */
package com.dravivan.sdk.report;

import android.content.Context;
import android.text.TextUtils;

import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.bean.Bidresp;
import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.IOUtil;
import com.dravivan.sdk.utils.TimeUtils;
import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.event.Event;
import com.dravivan.sdk.utils.event.EventReportManager;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.request.HeaderUtils;
import com.dravivan.sdk.utils.request.network.AdRequest;
import com.dravivan.sdk.utils.request.network.Headers;
import com.dravivan.sdk.utils.request.network.Request;
import com.dravivan.sdk.utils.request.network.Response;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import okhttp3.HttpUrl;

/**
 * Fires the tracking URLs of an ad: its load, impression and click trackers, and the VAST
 * trackers the video views hand over. Each URL is one GET request on the tracker client (see
 * {@link AdRequest.Builder#tracker(boolean)}); the response body is not read.
 * <p>
 * Trackers of a {@link TrackType} count the ad's load, impressions and clicks, so a failed request
 * is tried again, up to {@value #MAX_TRACK_ATTEMPTS} attempts in all, after 5 s and then 10 s.
 * Untyped trackers (the VAST progress and error events) are sent once. A tracker that finally
 * fails is reported as the BI event {@code ad_track_failed} with the caller's parameters.
 * <p>
 * Before a request the VAST macros {@code [TIMESTAMP]} (ISO 8601 time in UTC) and
 * {@code [CACHEBUSTING]} (8 random digits) are filled in, anew for each attempt.
 */
public final class AdReport {

    private static final String TAG = "AdReport";

    /**
     * Attempts in all for a typed tracker: the first request and two retries.
     */
    static final int MAX_TRACK_ATTEMPTS = 3;
    /**
     * The n-th retry waits n times this long.
     */
    private static final long RETRY_DELAY_MILLIS = 5000L;

    private static final String MACRO_TIMESTAMP = "[TIMESTAMP]";
    private static final String MACRO_CACHEBUSTING = "[CACHEBUSTING]";

    private static final Random RANDOM = new Random();

    /**
     * What a tracker counts. Typed trackers are retried when they fail.
     */
    public enum TrackType {
        /** The creative page started loading. */
        load,
        /** The ad was seen. */
        imp,
        /** The ad was clicked. */
        click
    }

    private AdReport() {
    }

    /**
     * Fires the bid's load trackers; called when the creative page starts loading.
     */
    public static void loadReport(AdBean adBean, Map<String, Object> params) {
        // A null ad or an ad without a bid fires nothing and reports nothing.
        Bidresp bidresp = adBean == null ? null : adBean.getBidBean();
        if (bidresp == null) {
            return;
        }
        // The event name, like "LoadReport" here, becomes track_name in a failure report.
        reportTrackList(bidresp.getLoadTrackers(), "LoadReport", params, TrackType.load);
    }

    /**
     * Fires the bid's impression trackers; called once per impression.
     */
    public static void impReport(AdBean adBean, Map<String, Object> params) {
        Bidresp bidresp = adBean == null ? null : adBean.getBidBean();
        if (bidresp == null) {
            return;
        }
        reportTrackList(bidresp.getImpTrackers(), "ImpReport", params, TrackType.imp);
    }

    /**
     * Fires the bid's click trackers; called on every click.
     */
    public static void CLKReport(AdBean adBean, Map<String, Object> params) {
        Bidresp bidresp = adBean == null ? null : adBean.getBidBean();
        if (bidresp == null) {
            return;
        }
        reportTrackList(bidresp.getClickTrackers(), "ClickReport", params, TrackType.click);
    }

    /**
     * Fires one untyped tracker (sent once, not retried). {@code eventName} names the tracker in
     * logs and in the failure report.
     */
    public static void reportTrack(String url, String eventName, Map<String, Object> params) {
        reportTrack(url, eventName, params, null);
    }

    /**
     * Fires one tracker. An empty URL is ignored. {@code params} (may be null) are read now, so
     * later changes to the map do not reach the failure report.
     */
    public static void reportTrack(String url, String eventName, Map<String, Object> params, TrackType type) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        new TrackPing(url, eventName, AdsUtil.toJsonObject(params), type).send();
    }

    /**
     * Fires each non-empty URL of {@code urls} as {@link #reportTrack(String, String, Map, TrackType)}
     * does; a null array is ignored.
     */
    public static void reportTracks(String[] urls, String eventName, Map<String, Object> params, TrackType type) {
        if (urls == null || urls.length == 0) {
            return;
        }
        // One snapshot is shared by every ping of this call; reportFailure copies it rather than
        // adding to it, so the pings never see each other's keys.
        JSONObject snapshot = AdsUtil.toJsonObject(params);
        for (String url : urls) {
            if (!TextUtils.isEmpty(url)) {
                new TrackPing(url, eventName, snapshot, type).send();
            }
        }
    }

    private static void reportTrackList(List<String> urls, String eventName, Map<String, Object> params, TrackType type) {
        if (urls == null || urls.isEmpty()) {
            DeveloperLog.LogD(TAG, eventName + ": no trackers");
            return;
        }
        JSONObject snapshot = AdsUtil.toJsonObject(params);
        for (String url : urls) {
            if (!TextUtils.isEmpty(url)) {
                DeveloperLog.LogD(TAG, eventName + ", url = " + url);
                new TrackPing(url, eventName, snapshot, type).send();
            }
        }
    }

    /**
     * The URL with the VAST macros filled in.
     */
    static String expandMacros(String url) {
        String result = url;
        if (result.contains(MACRO_TIMESTAMP)) {
            // The timestamp is URL-encoded before it replaces the macro, so its colons arrive as
            // %3A and do not break the URL.
            result = result.replace(MACRO_TIMESTAMP, encode(formatIsoTime(TimeUtils.getTime())));
        }
        if (result.contains(MACRO_CACHEBUSTING)) {
            // nextInt(90_000_000) gives 0 to 89,999,999; adding 10,000,000 gives 10,000,000 to
            // 99,999,999, always eight digits with no leading zero.
            int value = 10_000_000 + RANDOM.nextInt(90_000_000);
            result = result.replace(MACRO_CACHEBUSTING, String.valueOf(value));
        }
        return result;
    }

    private static String formatIsoTime(long time) {
        // A new formatter on every call, since SimpleDateFormat is not safe to share between
        // threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Only the user agent goes with a tracker request: third-party trackers get neither the app
     * key nor the SDK's API headers.
     */
    private static Headers trackHeaders() {
        Headers headers = new Headers();
        try {
            String ua = HeaderUtils.getBaseHeaders().getFirst("User-Agent");
            if (!TextUtils.isEmpty(ua)) {
                headers.set("User-Agent", ua);
            }
        } catch (Throwable e) {
            DeveloperLog.LogD(TAG, "user agent failed: " + e);
        }
        // Set outside the try, so it is sent even when the user agent cannot be read.
        headers.set("Connection", "keep-alive");
        return headers;
    }

    /**
     * One tracker URL and its attempts. It is its own request callback and, for a retry, the
     * runnable posted to the work thread.
     */
    private static final class TrackPing implements Request.OnRequestCallback, Runnable {

        private final String mUrl;
        private final String mEventName;
        private final JSONObject mParams;
        private final TrackType mType;
        private int mAttempts;

        TrackPing(String url, String eventName, JSONObject params, TrackType type) {
            // The URL is trimmed once; every attempt expands the macros of this trimmed string
            // again.
            mUrl = url.trim();
            mEventName = eventName == null ? "" : eventName;
            // A null snapshot becomes an empty object, so reportFailure can always iterate it.
            mParams = params == null ? new JSONObject() : params;
            mType = type;
        }

        void send() {
            // The count rises before any check, so an invalid URL is reported with attempts 1.
            mAttempts++;
            String url = expandMacros(mUrl);
            // HttpUrl.parse returns null for anything that is not a well-formed http or https URL,
            // such as a relative path or another scheme.
            if (HttpUrl.parse(url) == null) {
                // Not an http(s) URL: no attempt can succeed, so it is reported at once.
                DeveloperLog.LogD(TAG, mEventName + ", invalid tracker url: " + url);
                reportFailure("invalid url");
                return;
            }
            Context context = ApplicationUtil.getInstance().getApplicationContext();
            try {
                AdRequest.get()
                        .url(url)
                        .headers(trackHeaders())
                        .tracker(true)
                        .callback(this)
                        .performRequest(context);
            } catch (Throwable e) {
                // A throw while building or starting the request counts as a failed attempt, so
                // the same retry rules apply.
                onRequestFailed("send failed: " + e);
            }
        }

        @Override
        public void run() {
            send();
        }

        @Override
        public void onRequestSuccess(Response response) {
            // A null response is logged with code 0.
            int code = response == null ? 0 : response.code();
            // The body is never read, so the response is closed here to free its connection.
            IOUtil.closeQuietly(response);
            DeveloperLog.LogD(TAG, mEventName + " tracked, code = " + code + ", url = " + mUrl);
        }

        @Override
        public void onRequestFailed(String error) {
            DeveloperLog.LogD(TAG, mEventName + " track failed (attempt " + mAttempts + "): " + error + ", url = " + mUrl);
            // Only typed trackers retry. A click tracker fails on attempt 1 and is retried after
            // 5000 × 1 = 5 s; it fails on attempt 2 and is retried after 10 s; it fails on attempt
            // 3, and since 3 < 3 is false, it is reported. An untyped tracker is reported after
            // its first failure.
            if (mType != null && mAttempts < MAX_TRACK_ATTEMPTS) {
                MatThreadUtil.getInstance().runOnWorkThread(this, RETRY_DELAY_MILLIS * mAttempts);
                return;
            }
            reportFailure(error);
        }

        private void reportFailure(String error) {
            try {
                // The caller's keys are copied first, so the fixed keys that follow replace any
                // caller key of the same name.
                JSONObject properties = new JSONObject();
                Iterator<String> keys = mParams.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    properties.put(key, mParams.opt(key));
                }
                properties.put("url", mUrl);
                properties.put("track_name", mEventName);
                // The enum constant's name is sent as is ("load", "imp" or "click"); an untyped
                // tracker sends an empty string.
                properties.put("track_type", mType == null ? "" : mType.name());
                properties.put("attempts", mAttempts);
                properties.put("error_msg", error == null ? "" : error);
                EventReportManager.getInstance().reportEvent(new Event("ad_track_failed", properties));
            } catch (Exception e) {
                DeveloperLog.LogD(TAG, "report track failure failed: " + e);
            }
        }
    }
}
