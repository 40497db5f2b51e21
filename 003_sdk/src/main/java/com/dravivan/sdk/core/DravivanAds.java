/*
 * Static facade that apps and mediation adapters call. init copies the configuration's log switch
 * and stores the configuration before handing off to InitImp. The privacy setters forward to
 * DravivanManager, and the token and event helpers read stored preferences and privacy state at
 * the moment they are called. None of these methods waits for init to finish; the bidding token
 * carries an empty app key until Preference.APP_KEY holds a value.
 */
package com.dravivan.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.dravivan.sdk.InitConfiguration;
import com.dravivan.sdk.utils.event.Event;
import com.dravivan.sdk.utils.event.EventReportManager;
import com.dravivan.sdk.utils.lifecycle.ActLifecycle;
import com.dravivan.sdk.utils.log.AdLog;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.prefs.Preference;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The SDK's entry point for apps and mediation adapters: init, version, privacy settings, the
 * bidding token and adapter events.
 */
public final class DravivanAds {

    private static final String SDK_VERSION = "1.1.1";
    private static final String SDK_NAME = "Dravivan";

    private DravivanAds() {
    }

    /**
     * Starts init with the foreground activity when one is known. The callback hears the outcome
     * on the UI thread; a call made while an init is running is ignored and hears nothing.
     */
    public static void init(InitConfiguration configuration, InitCallback callback) {
        // A null configuration skips both steps, so DravivanManager keeps any configuration from
        // an earlier call for initInternal, while InitImp still receives the null.
        if (configuration != null) {
            AdLog.getSingleton().isDebug(configuration.isLogEnable());
            DravivanManager.getInstance().setInitConfiguration(configuration);
        }
        Activity activity = ActLifecycle.getInstance().getActivity();
        InitImp.init(activity, configuration, callback);
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static String getSDKName() {
        return SDK_NAME;
    }

    /**
     * Whether the user consents to the use of their data under GDPR (the default until set).
     */
    public static void setGDPRConsent(boolean consent) {
        DeveloperLog.LogD("DravivanAds setGDPRConsent: " + consent);
        DravivanManager.getInstance().setGDPRConsent(consent);
    }

    /**
     * Whether the user opted out of the sale of their data (CCPA). While true the SDK collects
     * nothing, and init fails.
     */
    public static void setDoNotSell(boolean doNotSell) {
        DeveloperLog.LogD("DravivanAds setDoNotSell: " + doNotSell);
        DravivanManager.getInstance().setDoNotSell(doNotSell);
    }

    /**
     * 1 when the app is child-directed (COPPA), 0 when not. The context is not needed; the setting
     * is kept for the process.
     */
    public static void setCoppa(Context context, int coppa) {
        DeveloperLog.LogD("DravivanAds setCoppa: " + coppa);
        DravivanManager.getInstance().setCoppa(coppa);
    }

    /**
     * The token a bidding request carries for the placement: URL-safe Base64 (no padding) of a
     * JSON object with "app_key", "placement_id", "timestamp" (the given time, ms), "sdkv", and
     * "device_id" (the locally generated id) only with GDPR consent.
     */
    public static String getBiddingToken(String placementId, long timeStamp) {
        try {
            // Null values become "" so the token always has these keys: placement "p1" with
            // timeStamp 1000 gives placement_id "p1" and timestamp 1000 inside the encoded JSON.
            JSONObject token = new JSONObject();
            String appKey = Preference.APP_KEY.getValue();
            token.put("app_key", appKey == null ? "" : appKey);
            token.put("placement_id", placementId == null ? "" : placementId);
            token.put("timestamp", timeStamp);
            token.put("sdkv", SDK_VERSION);
            // Consent is read at call time; without it the object lacks the device_id key
            // altogether rather than holding an empty value.
            if (DravivanManager.getInstance().isGDPRConsent()) {
                String deviceId = Preference.APP_SET_ID.getValue();
                token.put("device_id", deviceId == null ? "" : deviceId);
            }
            byte[] bytes = token.toString().getBytes(StandardCharsets.UTF_8);
            // URL_SAFE swaps + and / for - and _, NO_WRAP keeps the text on one line and
            // NO_PADDING drops the trailing =, so the token can go into a URL or header as is.
            return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            // Any failure gives "" rather than a partial token.
            DeveloperLog.LogD("getBiddingToken failed: " + e);
            return "";
        }
    }

    /**
     * Reports an adapter event (e.g. "adapter_load") to BI. {@code detail} is the adapter's JSON
     * text; its fields become the event's properties. Text that is not a JSON object is sent as
     * "msg".
     */
    public static void adapterEventReport(String eventName, String detail) {
        // An event without a name is dropped before anything is built.
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        JSONObject properties = null;
        if (!TextUtils.isEmpty(detail)) {
            try {
                // A JSON array or other non-object text throws here and falls through to the msg
                // wrapper; an empty detail leaves properties null.
                properties = new JSONObject(detail);
            } catch (Exception e) {
                properties = new JSONObject();
                try {
                    properties.put("msg", detail);
                } catch (Exception ignored) {
                }
            }
        }
        EventReportManager.getInstance().reportEvent(new Event(eventName, properties));
    }
}
