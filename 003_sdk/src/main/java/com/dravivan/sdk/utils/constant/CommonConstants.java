/*
 * Builds every endpoint by appending a fixed path to one base URL, which getServerUrl reads fresh
 * from the system property, trims and strips of trailing slashes. Because each path starts with a
 * slash, the result has exactly one separator. Only the bidding-result URL takes a parameter,
 * form-encoded as UTF-8.
 */
package com.dravivan.sdk.utils.constant;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Server URLs of the SDK, all built from one base URL taken from the system property
 * {@value #SERVER_URL_PROPERTY} (for example {@code http://127.0.0.1:8080}). The property is read
 * on every call, so a change applies to the next request.
 */
public final class CommonConstants {

    /**
     * Read through System.getProperty, so it can be set in-process with System.setProperty before
     * requests are built.
     */
    private static final String SERVER_URL_PROPERTY = "dravivan.server.url";
    /**
     * Used when the property is not set: a server on this device.
     */
    private static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080";

    private static final String PATH_INIT = "/init";
    private static final String PATH_AD_LOAD = "/ad/load";
    private static final String PATH_BIDDING = "/bidding";
    private static final String PATH_BIDDING_RESULT = "/bidding/result";
    private static final String PATH_VAST_ERROR = "/vast/error";
    private static final String PATH_CRASH = "/crash";
    private static final String PATH_SERVER_EVENT = "/event";

    private CommonConstants() {
    }

    /**
     * The base URL without a trailing slash.
     */
    public static String getServerUrl() {
        String url = System.getProperty(SERVER_URL_PROPERTY);
        // A blank property counts as unset, so whitespace alone never becomes the base URL.
        if (url == null || url.trim().isEmpty()) {
            url = DEFAULT_SERVER_URL;
        }
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public static String getInitUrl() {
        return getServerUrl() + PATH_INIT;
    }

    public static String getAdLoadUrl() {
        return getServerUrl() + PATH_AD_LOAD;
    }

    public static String getAdBiddingUrl() {
        return getServerUrl() + PATH_BIDDING;
    }

    /**
     * URL that loads the ad of a won bid. With a bid request id, it is added as the query
     * parameter {@code request_id}; with null or "" the bare URL is returned, without "?".
     */
    public static String getAdBiddingResultUrl(String bidRequestId) {
        String url = getServerUrl() + PATH_BIDDING_RESULT;
        if (TextUtils.isEmpty(bidRequestId)) {
            return url;
        }
        // Example: the id "a b&c" gives "/bidding/result?request_id=a+b%26c", since form encoding
        // turns spaces into + and escapes &.
        return url + "?request_id=" + encode(bidRequestId);
    }

    public static String getVastErrorUrl() {
        return getServerUrl() + PATH_VAST_ERROR;
    }

    /**
     * The built-in URL of the server events, used while the configuration names no event URL.
     */
    public static String getServerEventUrl() {
        return getServerUrl() + PATH_SERVER_EVENT;
    }

    /**
     * Where {@link com.dravivan.sdk.utils.crash.CrashUtil} posts collected SDK exceptions.
     */
    public static String getCrashUrl() {
        return getServerUrl() + PATH_CRASH;
    }

    private static String encode(String value) {
        try {
            // UTF-8 is a charset every Java platform must support, so the raw-value fallback is
            // not expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
