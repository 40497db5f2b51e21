/*
 * Builds and sends the init request that yields the server configuration, and turns its JSON
 * answer into a Configurations object. getConfiguration assembles the body from the shared base
 * JSON and posts it synchronously, with headers and with timeouts read from Preference. The
 * caller's callback receives the raw outcome, and a 200 body then goes to parseFormServerResponse.
 */
package com.dravivan.sdk.utils.helper;

import android.text.TextUtils;

import com.dravivan.sdk.core.DravivanManager;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.model.Configurations;
import com.dravivan.sdk.utils.prefs.Preference;
import com.dravivan.sdk.utils.request.HeaderUtils;
import com.dravivan.sdk.utils.request.RequestBuilder;
import com.dravivan.sdk.utils.request.network.AdRequest;
import com.dravivan.sdk.utils.request.network.Request;
import com.dravivan.sdk.utils.request.network.StringRequestBody;

import org.json.JSONObject;

/**
 * Fetches the SDK configuration from the server and parses the server's answer.
 */
public final class ConfigurationHelper {

    private ConfigurationHelper() {
    }

    /**
     * Posts the init request to {@code url} on the calling thread, which must not be the UI
     * thread, and reports the outcome to {@code callback} before returning. The body is the common
     * request body plus "mediation", the platform that started the SDK ("None" when the app did),
     * and "coppa" (1 child-directed, 0 not) once the app has set it.
     * A body that cannot be built fails the request without sending it.
     */
    public static void getConfiguration(String url, Request.OnRequestCallback callback, String mediation) {
        String body;
        try {
            // Building the body can throw, so it sits inside the try. Any Throwable, errors
            // included, becomes onRequestFailed instead of escaping to the caller.
            JSONObject json = RequestBuilder.getRequestBodyBaseJson();
            json.put("mediation", TextUtils.isEmpty(mediation) ? "None" : mediation);
            int coppa = DravivanManager.getInstance().getCoppa();
            // A negative value from getCoppa leaves the key out entirely, so an unset value is
            // never sent as, say, -1.
            if (coppa >= 0) {
                json.put("coppa", coppa);
            }
            body = json.toString();
        } catch (Throwable e) {
            DeveloperLog.LogE("ConfigurationHelper build init body error", e);
            // Without a callback the failure is only logged, and no request is sent.
            if (callback != null) {
                callback.onRequestFailed("build init request error: " + e.getMessage());
            }
            return;
        }
        DeveloperLog.LogD("ConfigurationHelper init request, url = " + url + ", body = " + body);
        // Connect and read timeouts come from Preference values, not from any Configurations
        // instance.
        AdRequest.post()
                .url(url)
                .headers(HeaderUtils.getBaseHeaders())
                .body(new StringRequestBody(body))
                .connectTimeout(Preference.SSL_TIMEOUT.getValue())
                .readTimeout(Preference.NETWORK_READ_TIMEOUT.getValue())
                .syncRequestWithCallback(callback);
    }

    /**
     * Parses the body of a 200 init response. Returns null when the text is empty or not a JSON
     * object.
     */
    public static Configurations parseFormServerResponse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // Any parse failure is logged and mapped to null, so callers check for null rather
            // than catch. This covers text that is a JSON array such as "[1]" and any exception
            // the Configurations constructor throws.
            return new Configurations(new JSONObject(json));
        } catch (Exception e) {
            DeveloperLog.LogE("ConfigurationHelper parse configuration error: " + e);
            return null;
        }
    }
}
