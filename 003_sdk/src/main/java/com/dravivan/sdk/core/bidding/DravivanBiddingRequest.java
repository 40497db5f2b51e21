/*
 * Requests a bid for one placement from the ad bidding endpoint and reports the outcome through a
 * DravivanBiddingCallback. startBidding hands a task to MatExecutor. The task stops early when
 * do-not-track is set. Otherwise it builds a JSON body from base fields, device info (only with
 * GDPR consent), language, os and bidding parameters, then posts it synchronously with a 5 s
 * connect and 12 s read timeout. BiddingRequestCallback turns the HTTP outcome into either a
 * DravivanBiddingResult with an empty message or a null result with an error text.
 */
package com.dravivan.sdk.core.bidding;

import android.text.TextUtils;

import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.core.DravivanManager;
import com.dravivan.sdk.utils.IOUtil;
import com.dravivan.sdk.utils.TimeUtils;
import com.dravivan.sdk.utils.async.MatExecutor;
import com.dravivan.sdk.utils.async.RejectRunnable;
import com.dravivan.sdk.utils.constant.CommonConstants;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.prefs.Preference;
import com.dravivan.sdk.utils.request.HeaderUtils;
import com.dravivan.sdk.utils.request.RequestBuilder;
import com.dravivan.sdk.utils.request.network.AdRequest;
import com.dravivan.sdk.utils.request.network.Headers;
import com.dravivan.sdk.utils.request.network.Request;
import com.dravivan.sdk.utils.request.network.Response;
import com.dravivan.sdk.utils.request.network.StringRequestBody;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DravivanBiddingRequest {
    /**
     * Sent unchanged as "adx_id" in every bid body built by this instance; set once at
     * construction.
     */
    private String adxId;

    public DravivanBiddingRequest(String adxId) {
        this.adxId = adxId;
    }

    /**
     * Returns without waiting; the result comes later through the callback, from whichever thread
     * runs rejected() or run().
     */
    public void startBidding(final String placementId, final DravivanBiddingCallback callback) {
        MatExecutor.executeCoreReq(new RejectRunnable() {

            @Override
            public void rejected() {
                // If the executor calls rejected() instead of run(), the caller still gets a null
                // result with a fixed message.
                callback.onBidding(null,"bidding_rejected_msg");
            }

            @Override
            public void run() {
                try {
                    // Checking do-not-track first means no body, token or request is produced for
                    // such a user.
                    if(DravivanManager.getInstance().isDoNotTrackStatus()) {
                        callback.onBidding(null,"Current user has not authorized data collection.");
                        return;
                    }
                    String url = CommonConstants.getAdBiddingUrl();
                    String body = buildBiddingBody(placementId);
                    StringRequestBody requestBody = new StringRequestBody(body);
                    Headers headers = HeaderUtils.getBaseHeaders();
                    // The synchronous call blocks this worker thread until the transport calls
                    // back into BiddingRequestCallback.
                    AdRequest.post().url(url).body(requestBody).headers(headers)
                            .connectTimeout(5000).readTimeout(12000)
                            .syncRequestWithCallback(new BiddingRequestCallback(callback));

                } catch (Exception e) {
                    // Reached for build failures such as a non-numeric placement id, and for
                    // anything the request call throws; all of them become a null result with the
                    // exception message.
                    DeveloperLog.LogE("Dravivan SDK startBidding Error: " + e.getMessage());
                    CrashUtil.getSingleton().reportSDKException(e, "PayloadHelper");
                    callback.onBidding(null,"Bidding failed: unknown exception occurred: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Static, so it keeps only the caller's callback and no reference to the outer request object.
     */
    private static class BiddingRequestCallback implements Request.OnRequestCallback {
        private DravivanBiddingCallback biddingCallback;

        public BiddingRequestCallback(DravivanBiddingCallback biddingCallback) {
            this.biddingCallback = biddingCallback;
        }

        @Override
        public void onRequestSuccess(Response response) {

            try {
                // A null response is reported as code 0 and any other non-200 response with its
                // own code; for example, 503 gives "server error, code = 503".
                if (response == null || response.code() != 200) {
                    int code = 0;
                    if(response != null) {
                        code = response.code();
                    }
                    biddingCallback.onBidding(null,"Bidding failed: server error, code = " + code);
                    return;
                }

                String body = response.getBodyString();
                DeveloperLog.LogD("Bidding Ad request body : " + body);
                // A body that is not valid JSON throws JSONException here, which the catch below
                // reports.
                JSONObject bodyJson = new JSONObject(body);
                // Only the "bid_result" object is read; a missing one is treated as no fill.
                JSONObject bidrespObject = bodyJson.optJSONObject("bid_result");
                if (null == bidrespObject) {
                    biddingCallback.onBidding(null,"Bidding failed: no ad return");
                    return;
                }
                DravivanBiddingResult bidResult = new DravivanBiddingResult();
                bidResult.setRequestId(bidrespObject.optString("request_id"));
                // A missing ecpm becomes 0; the double is narrowed to float, and missing string
                // keys come back from optString as empty strings.
                bidResult.setEcpm((float) bidrespObject.optDouble("ecpm", 0));
                bidResult.setNurl(bidrespObject.optString("nurl"));
                // An empty message alongside a non-null result is what marks success.
                biddingCallback.onBidding(bidResult,"");
            } catch (Exception e) {
                biddingCallback.onBidding(null,"Bidding failed: unknown exception occurred: " + e.getMessage());
            } finally {
                // The finally block closes the response on every path, including the early returns
                // above.
                IOUtil.closeQuietly(response);
            }
        }

        @Override
        public void onRequestFailed(String error) {
            // The transport's error text is passed on unchanged.
            biddingCallback.onBidding(null,error);
        }
    }

    /**
     * Any exception while building, such as a non-numeric placement id, is thrown on, so nothing
     * is posted and the caller gets its message.
     */
    private String buildBiddingBody(String pid) throws JSONException {

        try {
            JSONObject body = RequestBuilder.getRequestBodyBaseJson();
            addDeviceInfo(body);
            Locale locale = Locale.getDefault();
            body.put("language", locale.getLanguage());
            body.put("os", "android");
            addBiddingParams(body, pid);
            return body.toString();
        } catch (Exception e) {
            DeveloperLog.LogD("buildBiddingBody, e = " + e);
            throw e;
        }
    }

    /**
     * One timestamp feeds both the token and the "timestamp" field, so the two always match.
     */
    private void addBiddingParams(JSONObject body, String placementId) throws JSONException {
        long timeStamp = TimeUtils.getTime();
        String token = DravivanAds.getBiddingToken(placementId,timeStamp);
        body.put("adx_id",adxId);
        // Throws NumberFormatException for a non-numeric id, e.g. "abc"; buildBiddingBody throws
        // it on.
        body.put("placement_id", Integer.valueOf(placementId));
        // The floor is the same 0.1 for every request.
        body.put("bid_floor",0.1);
        body.put("sdk_token",token);
        body.put("timestamp",timeStamp);
    }

    /**
     * Without GDPR consent no device fields are added at all. With consent, device_id is the
     * stored GAID, or "" when it is empty or null. Any exception here is swallowed so that the
     * rest of the body is still built.
     */
    private static void addDeviceInfo(JSONObject body) {
        boolean isGdprConsent = DravivanManager.getInstance().isGDPRConsent();
        if (!isGdprConsent) {
            return;
        }
        try {
            String gaid = Preference.GAID.getValue();
            String did = "";
            if (!TextUtils.isEmpty(gaid)) {
                did = gaid;
            }
            body.put("device_id", did);
            body.put("device_type", 4);
        } catch (Exception ignored) {
        }
    }

}
