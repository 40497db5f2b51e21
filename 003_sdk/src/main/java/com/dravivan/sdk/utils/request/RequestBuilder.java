/*
 * Static helpers that turn stored settings and device facts into what the ad server receives: the
 * init URL, the common JSON body fields, the BI report URL and the compressed BI event body.
 * Several of them read the app key from Preference.APP_KEY and the context from ApplicationUtil.
 * When either is missing they use "", so a missing key or context gives empty values rather than
 * an exception.
 */
package com.dravivan.sdk.utils.request;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.core.DravivanManager;
import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.IOUtil;
import com.dravivan.sdk.utils.TimeUtils;
import com.dravivan.sdk.utils.device.DeviceUtil;
import com.dravivan.sdk.utils.event.Event;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.log.InteractLogHelper;
import com.dravivan.sdk.utils.prefs.Preference;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the URLs and bodies of the SDK's requests to the ad server.
 */
public final class RequestBuilder {

    /**
     * Sent as the os query parameter of the init URL.
     */
    private static final String OS = "android";
    /**
     * "#type" of the events the SDK sends to BI.
     */
    private static final String BI_EVENT_TYPE = "track";

    private RequestBuilder() {
    }

    /**
     * The init URL: {@code host?app_key=..&sdkv=..&os=android&osv=..&bundle=..}. The app key is
     * sent as given, "" when null.
     */
    public static String buildInitUrl(String host, String appKey) {
        HttpUrl url = HttpUrl.parse(host);
        if (url == null) {
            // Unlike buildEventUrl, which returns "", an unusable init host throws, so the caller
            // sees the failure.
            throw new IllegalArgumentException("invalid init url: " + host);
        }
        Context context = ApplicationUtil.getInstance().getApplicationContext();
        return url.newBuilder()
                .addQueryParameter("app_key", appKey == null ? "" : appKey)
                .addQueryParameter("sdkv", DravivanAds.getSDKVersion())
                .addQueryParameter("os", OS)
                .addQueryParameter("osv", Build.VERSION.RELEASE)
                .addQueryParameter("bundle", context != null ? context.getPackageName() : "")
                .build()
                .toString();
    }

    /**
     * The fields every JSON request body starts with: app and SDK identity, device make and
     * model, OS version, GDPR consent and the (server-synced) time. Device identifiers are not
     * part of it; callers add them when consent allows.
     */
    public static JSONObject getRequestBodyBaseJson() throws JSONException {
        JSONObject body = new JSONObject();
        Context context = ApplicationUtil.getInstance().getApplicationContext();
        // Read from Preference.APP_KEY rather than passed in, so it is the key the app last
        // stored, or "" before that.
        String appKey = Preference.APP_KEY.getValue();
        body.put("app_key", appKey == null ? "" : appKey);
        body.put("sdkv", DravivanAds.getSDKVersion());
        body.put("bundle", context != null ? context.getPackageName() : "");
        body.put("app_version", DeviceUtil.getAppVersion());
        body.put("osv", Build.VERSION.RELEASE);
        // The numeric SDK_INT is sent beside the release string osv, for example 34 alongside
        // "14".
        body.put("api_level", Build.VERSION.SDK_INT);
        body.put("make", Build.MANUFACTURER);
        body.put("model", Build.MODEL);
        // Consent is sent as 1 or 0 rather than as a JSON boolean.
        body.put("gdpr_consent", DravivanManager.getInstance().isGDPRConsent() ? 1 : 0);
        body.put("ts", TimeUtils.getTime());
        return body;
    }

    /**
     * The BI report URL with the SDK version and app key added as query parameters, or "" when
     * the given URL is empty or not an http(s) URL.
     */
    public static String buildEventUrl(String reportUrl) {
        // Null or empty input returns "" without logging, unlike a malformed URL.
        if (TextUtils.isEmpty(reportUrl)) {
            return "";
        }
        HttpUrl url = HttpUrl.parse(reportUrl);
        if (url == null) {
            DeveloperLog.LogD("buildEventUrl, invalid url: " + reportUrl);
            return "";
        }
        String appKey = Preference.APP_KEY.getValue();
        return url.newBuilder()
                .addQueryParameter("sdkv", DravivanAds.getSDKVersion())
                .addQueryParameter("app_key", appKey == null ? "" : appKey)
                .build()
                .toString();
    }

    /**
     * The BI upload body: the interaction log of the event (see InteractLogHelper.produceLog,
     * with the app key as its token) as gzip-compressed UTF-8 JSON; null when it cannot be built.
     */
    public static byte[] buildEventForBIRequestBody(Event event) {
        // A null event gives null, the same result as a failed build, so callers need only one
        // null check.
        if (event == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            String appKey = Preference.APP_KEY.getValue();
            JSONObject log = InteractLogHelper.produceLog(appKey == null ? "" : appKey,
                    BI_EVENT_TYPE, event.getEventName(), event.getProperties());
            // Compresses into an in-memory buffer, so no file or network IO happens here.
            gzip = new GZIPOutputStream(bytes);
            gzip.write(log.toString().getBytes(StandardCharsets.UTF_8));
            // finish writes the gzip trailer; without it, toByteArray would return a truncated
            // stream that could not be decompressed.
            gzip.finish();
            return bytes.toByteArray();
        } catch (Throwable e) {
            DeveloperLog.LogD("buildEventForBIRequestBody, e = " + e);
            return null;
        } finally {
            // Closing after finish releases the deflater. This also runs on the failure path, when
            // gzip may not have been created.
            IOUtil.closeQuietly(gzip);
        }
    }
}
