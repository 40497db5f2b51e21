/*
 * Builds the two header sets the SDK's HTTP requests use: getBaseHeaders for JSON API calls and
 * getBiHeaders for the compressed event upload. Both get the SDK version, and the user agent when
 * it can be read, through addCommon. Every value taken from outside this class passes through
 * headerSafe before it is set.
 */
package com.dravivan.sdk.utils.request;

import android.content.Context;
import android.text.TextUtils;

import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.device.DeviceUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.prefs.Preference;
import com.dravivan.sdk.utils.request.network.Headers;

/**
 * The SDK's common request headers. Each call returns a new set, so a request may change its own.
 */
public final class HeaderUtils {

    /** SDK version of the sender. */
    private static final String HEADER_SDK_VERSION = "Zm-Sdkv";
    /** App key the app initialised the SDK with. */
    private static final String HEADER_APP_KEY = "Zm-AppKey";

    private HeaderUtils() {
    }

    /**
     * Headers of the API requests (init, ad load, bidding, reports): JSON content, gzip
     * accepted (DravivanHttpClient drops Accept-Encoding when the configuration turns gzip off),
     * keep-alive, the WebView user agent, the SDK version and the app key.
     */
    public static Headers getBaseHeaders() {
        Headers headers = new Headers();
        headers.set("Content-Type", "application/json; charset=utf-8");
        headers.set("Accept", "application/json");
        headers.set("Accept-Encoding", "gzip");
        headers.set("Connection", "keep-alive");
        // Only API requests carry the app key; the BI upload gets the common headers alone.
        addCommon(headers);
        String appKey = Preference.APP_KEY.getValue();
        // An empty key, as before init has stored one, leaves the header out rather than sending
        // an empty value.
        if (!TextUtils.isEmpty(appKey)) {
            headers.set(HEADER_APP_KEY, headerSafe(appKey));
        }
        return headers;
    }

    /**
     * Headers of the BI event upload, whose body is gzip-compressed JSON.
     */
    public static Headers getBiHeaders() {
        Headers headers = new Headers();
        headers.set("Content-Type", "application/gzip");
        // Content-Encoding tells the server to decompress the body that
        // RequestBuilder.buildEventForBIRequestBody gzipped.
        headers.set("Content-Encoding", "gzip");
        headers.set("Connection", "keep-alive");
        addCommon(headers);
        return headers;
    }

    private static void addCommon(Headers headers) {
        headers.set(HEADER_SDK_VERSION, headerSafe(DravivanAds.getSDKVersion()));
        // Any failure while reading the user agent is only logged, so the request still goes out,
        // just without a User-Agent header.
        try {
            Context context = ApplicationUtil.getInstance().getApplicationContext();
            if (context != null) {
                String ua = DeviceUtil.getUserAgentStr(context);
                if (!TextUtils.isEmpty(ua)) {
                    headers.set("User-Agent", headerSafe(ua));
                }
            }
        } catch (Throwable e) {
            DeveloperLog.LogD("HeaderUtils user agent failed: " + e);
        }
    }

    /**
     * OkHttp refuses header values with characters outside printable ASCII (a device name may have
     * some); those become '?'.
     */
    private static String headerSafe(String value) {
        // Null gives an empty value instead of an exception.
        if (value == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Tab and 0x20 to 0x7e are kept. Any other char, including DEL and non-ASCII letters,
            // becomes exactly one '?', so the length never changes; a surrogate pair becomes "??".
            builder.append((c == '\t' || (c >= 0x20 && c < 0x7f)) ? c : '?');
        }
        return builder.toString();
    }
}
