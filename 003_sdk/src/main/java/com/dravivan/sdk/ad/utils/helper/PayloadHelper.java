/*
 * Builds and sends the ad load request for one placement away from the calling thread.
 * payloadRequest queues a task on the core request pool. That task checks do-not-track and the
 * placement, then calls buildUrl and buildBody. buildUrl chooses the endpoint from whether a bid
 * request id is present. buildBody gathers consent-dependent device ids, screen and network facts,
 * the placement fields and the caller's options into one JSON object. Every early exit, a pool
 * rejection included, is reported through the same callback as the network answer.
 */
package com.dravivan.sdk.ad.utils.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.dravivan.sdk.core.DravivanManager;
import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.async.MatExecutor;
import com.dravivan.sdk.utils.async.RejectRunnable;
import com.dravivan.sdk.utils.constant.CommonConstants;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.device.DeviceUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.model.PlacementInfo;
import com.dravivan.sdk.utils.prefs.Preference;
import com.dravivan.sdk.utils.request.HeaderUtils;
import com.dravivan.sdk.utils.request.RequestBuilder;
import com.dravivan.sdk.utils.request.network.AdRequest;
import com.dravivan.sdk.utils.request.network.Request;
import com.dravivan.sdk.utils.request.network.StringRequestBody;
import com.dravivan.sdk.utils.request.network.util.NetworkChecker;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * Sends the ad load request of a placement: a POST of the
 * placement, slot, device and load options to {@code BASE/ad/load}, or for a won bid to
 * {@code BASE/bidding/result?request_id=<bid request id>}, on the SDK's core request pool. The
 * answer goes to the callback, the phase timings to the monitor callback.
 */
public final class PayloadHelper {

    private static final String TAG = "PayloadHelper";
    /**
     * Failure message when the request pool refuses the task; the manager maps it to no-fill
     * (209).
     */
    private static final String REJECTED_MSG = "payload_rejected_msg";

    private PayloadHelper() {
    }

    /**
     * Returns at once; all work happens in the pool task. callback may be null, because each
     * failure path checks it before use. monitorCallback is passed on unchanged.
     */
    public static void payloadRequest(final PlacementInfo placementInfo, final String runTimeBidRequestId,
                                      final Map<String, Object> params, final Request.OnRequestCallback callback,
                                      final Request.NetWorkMonitorCallBack monitorCallback) {
        // A RejectRunnable lets a refused task still report through rejected(), instead of the
        // load silently never answering.
        MatExecutor.executeCoreReq(new RejectRunnable() {
            @Override
            public void rejected() {
                DeveloperLog.LogD(TAG + " request rejected");
                if (callback != null) {
                    callback.onRequestFailed(REJECTED_MSG);
                }
            }

            @Override
            public void run() {
                String url;
                String body;
                try {
                    // Checked before any device data is read, so under do-not-track no URL or body
                    // is built and nothing is sent.
                    if (DravivanManager.getInstance().isDoNotTrackStatus()) {
                        if (callback != null) {
                            callback.onRequestFailed("Current user has not authorized data collection.");
                        }
                        return;
                    }
                    // A null placement, or one without an id, could form neither the pid query nor
                    // the body, so it fails here before the builders run.
                    if (placementInfo == null || TextUtils.isEmpty(placementInfo.getPlacementId())) {
                        if (callback != null) {
                            callback.onRequestFailed("Load failed: placement is empty");
                        }
                        return;
                    }
                    url = buildUrl(placementInfo, runTimeBidRequestId);
                    body = buildBody(placementInfo, runTimeBidRequestId, params);
                } catch (Exception e) {
                    DeveloperLog.LogE(TAG + " build request failed: " + e);
                    CrashUtil.getSingleton().reportSDKException(e, "PayloadHelper");
                    if (callback != null) {
                        callback.onRequestFailed("Load failed: request build error: " + e.getMessage());
                    }
                    return;
                }
                DeveloperLog.LogD(TAG + " url = " + url + ", body = " + body);
                // The request is sent from within this pool task. The connect and read timeouts
                // are read from preferences on every call, so a changed preference applies to the
                // next load.
                AdRequest.post()
                        .url(url)
                        .headers(HeaderUtils.getBaseHeaders())
                        .body(new StringRequestBody(body))
                        .connectTimeout(Preference.SSL_TIMEOUT.getValue())
                        .readTimeout(Preference.NETWORK_READ_TIMEOUT.getValue())
                        .networkMonitorCallback(monitorCallback)
                        .syncRequestWithCallback(callback);
            }
        });
    }

    /**
     * {@code BASE/ad/load?pid=<id>}, or {@code BASE/bidding/result?request_id=<bid>&pid=<id>}
     * for a won bid.
     */
    private static String buildUrl(PlacementInfo placementInfo, String bidRequestId) {
        // A null or empty bid id selects the plain load URL. Any non-empty id selects the bidding
        // result URL built around that id.
        String base = TextUtils.isEmpty(bidRequestId)
                ? CommonConstants.getAdLoadUrl()
                : CommonConstants.getAdBiddingResultUrl(bidRequestId);
        // HttpUrl.parse returns null for text that is not a valid http or https URL. That case is
        // turned into an exception, which payloadRequest catches.
        HttpUrl url = HttpUrl.parse(base);
        if (url == null) {
            throw new IllegalArgumentException("invalid ad load url: " + base);
        }
        // addQueryParameter percent-encodes the id and keeps any query already present. With a
        // bid, request_id stays and pid is appended after it.
        return url.newBuilder()
                .addQueryParameter("pid", placementInfo.getPlacementId())
                .build()
                .toString();
    }

    private static String buildBody(PlacementInfo placementInfo, String bidRequestId,
                                    Map<String, Object> params) throws JSONException {
        // Starts from the SDK's common body fields, and everything below is added on top. Caller
        // params come last, so none of these fields can be displaced by them.
        JSONObject body = RequestBuilder.getRequestBodyBaseJson();
        Context context = ApplicationUtil.getInstance().getApplicationContext();

        // Device identifiers are sent only with GDPR consent. Without it, device_id, device_type
        // and app_set_id are all absent from the body.
        if (DravivanManager.getInstance().isGDPRConsent()) {
            String gaid = Preference.GAID.getValue();
            // A missing advertising id is still sent, as an empty string, so the field is present
            // whenever consent is given.
            body.put("device_id", gaid == null ? "" : gaid);
            body.put("device_type", 4);
            String appSetId = Preference.APP_SET_ID.getValue();
            if (!TextUtils.isEmpty(appSetId)) {
                body.put("app_set_id", appSetId);
            }
        }
        int coppa = DravivanManager.getInstance().getCoppa();
        // A negative value means unset and leaves coppa out; 0 and above are sent as they are.
        if (coppa >= 0) {
            body.put("coppa", coppa);
        }
        body.put("language", Locale.getDefault().getLanguage());
        body.put("os", "android");

        body.put("placement_id", placementInfo.getPlacementId());
        body.put("ad_type", placementInfo.getAdType());
        body.put("width", placementInfo.getWidth());
        body.put("height", placementInfo.getHeight());
        if (!TextUtils.isEmpty(bidRequestId)) {
            body.put("bid_request_id", bidRequestId);
        }

        // Without an application context, the screen, density, orientation, network and carrier
        // fields are all omitted rather than sent with defaults.
        if (context != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // A density of 0 or less is taken as 1 so the divisions below are always valid. Pixels
            // become density-independent units: 1080 x 2340 px at density 2.75 gives 393 x 851.
            float density = metrics.density > 0 ? metrics.density : 1f;
            body.put("screen_width", Math.round(metrics.widthPixels / density));
            body.put("screen_height", Math.round(metrics.heightPixels / density));
            body.put("density", (double) density);
            int orientation = context.getResources().getConfiguration().orientation;
            // Only landscape maps to 2; portrait, square and undefined orientations all send 1.
            body.put("orientation", orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1);
            body.put("network", NetworkChecker.getConnectType(context).getLabel());
            body.put("carrier", NetworkChecker.getNetworkOperator(context));
        }
        String ua = DeviceUtil.getUa();
        if (!TextUtils.isEmpty(ua)) {
            body.put("ua", ua);
        }

        // The load options (mediation, sdk_request_id, polling, last_request_id, the app's local
        // extras) go at the top level, but never replace a field set above.
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                // Null or empty keys are skipped, so a JSON key can never be "" or missing.
                if (TextUtils.isEmpty(key) || body.has(key)) {
                    continue;
                }
                // JSONObject.wrap turns maps, collections and arrays into JSON types and returns
                // null for a value it cannot convert. Such an entry is left out instead of failing
                // the whole body.
                Object value = JSONObject.wrap(entry.getValue());
                if (value != null) {
                    body.put(key, value);
                }
            }
        }
        return body.toString();
    }
}
