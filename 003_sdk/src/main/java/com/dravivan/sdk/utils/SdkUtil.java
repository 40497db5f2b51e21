/*
 * Holds stateless ad rules shared by the managers and pages. At init it checks that an app key
 * exists and can read one from manifest meta-data. For a loaded ad it derives the child creative
 * type from the manager's ad type and the bid's type string, and the video check and the load log
 * reuse that mapping. Expiry compares the time since the ad's load time with a share of the bid's
 * expire seconds. The rest prepares and loads creative pages and reads error text and the signing
 * digest. Failures are logged and returned as null, "", -1 or an error value rather than thrown.
 */
package com.dravivan.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.bean.Bidresp;
import com.dravivan.sdk.utils.error.InternalError;
import com.dravivan.sdk.utils.error.WebViewLoadError;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.request.network.Response;

import org.json.JSONObject;

import java.security.MessageDigest;

/**
 * Rules and helpers around ads shared by the managers and pages: the child ad type, expiry, the
 * MRAID and video checks, loading a creative page, and reading the app key and signature.
 */
public final class SdkUtil {

    private static final String TAG = "SdkUtil";
    /**
     * Name of the application meta-data entry that holds the app key, for mediation adapters that
     * are given none.
     */
    private static final String META_APP_KEY = "dravivan_app_key";
    /**
     * Init error for a missing app key.
     */
    private static final int ERROR_APP_KEY_EMPTY = 134;
    /**
     * Longest body text, in characters, that parseResponseMsg returns as a message.
     */
    private static final int MAX_MSG_LENGTH = 200;

    private SdkUtil() {
    }

    /**
     * Refuses to start the SDK without an app key: an InternalError (134) for a null or blank key,
     * null when init may go on.
     */
    public static InternalError banRun(String appKey) {
        // The trim makes a key of only spaces count as empty.
        if (appKey == null || appKey.trim().isEmpty()) {
            return new InternalError(ERROR_APP_KEY_EMPTY, "Init Error: app key is empty");
        }
        return null;
    }

    /**
     * The app key in the application meta-data entry "dravivan_app_key"; null when there is none.
     */
    public static String retrieveAppKeyFromMetadata(Context context) {
        if (context == null) {
            return null;
        }
        try {
            PackageManager pm = context.getPackageManager();
            // A missing package or any other lookup failure throws, and the catch below turns that
            // into null.
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                return null;
            }
            Object value = info.metaData.get(META_APP_KEY);
            // A numeric key written without quotes in the manifest arrives as a number.
            return value == null ? null : String.valueOf(value);
        } catch (Exception e) {
            DeveloperLog.LogD(TAG + " retrieveAppKeyFromMetadata failed: " + e);
            return null;
        }
    }

    /**
     * The kind of creative within the manager's ad type, from the bid's ad type: banner 1 (video
     * banner 12), interstitial 7 ("interstitial-banner") or 8 ("interstitial-video") else -1,
     * rewarded 3 (11 for "rewarded-banner"), splash 9 ("splash-banner") or 10 ("splash-video")
     * else -1, and the ad type itself for the other types. -1 without a bid.
     */
    public static int getChildAdType(AdBean adBean, int adType) {
        // Without a bid every caller gets -1, so isVideo is false for such a bean.
        if (adBean == null || adBean.getBidBean() == null) {
            return -1;
        }
        // bidType may be null; every comparison below calls equals on the constant, so a null type
        // simply matches nothing.
        String bidType = adBean.getBidBean().getAdType();
        switch (adType) {
            case 1:
                return "banner-video".equals(bidType) ? 12 : 1;
            case 2:
                if ("interstitial-banner".equals(bidType)) {
                    return 7;
                } else if ("interstitial-video".equals(bidType)) {
                    return 8;
                }
                // For example adType 2 with bid type "interstitial" or null gives -1, and so does
                // adType 6 with an unknown type.
                return -1;
            case 3:
                return "rewarded-banner".equals(bidType) ? 11 : 3;
            case 6:
                if ("splash-banner".equals(bidType)) {
                    return 9;
                } else if ("splash-video".equals(bidType)) {
                    return 10;
                }
                return -1;
            default:
                // Ad types other than 1, 2, 3 and 6 pass through unchanged, e.g. 4 gives 4,
                // whatever the bid's type.
                return adType;
        }
    }

    /**
     * Video creatives: rewarded video (3), interstitial video (8), splash video (10) and video
     * banner (12).
     */
    public static boolean isVideo(AdBean adBean, int adType) {
        int childType = getChildAdType(adBean, adType);
        // A rewarded ad counts as video unless its bid type is "rewarded-banner", because only
        // that type maps away from 3, to 11.
        return childType == 3 || childType == 8 || childType == 10 || childType == 12;
    }

    public static boolean isMraid(AdBean adBean) {
        // Only a value of exactly 1 marks the ad as MRAID.
        return adBean != null && adBean.getBidBean() != null && adBean.getBidBean().getMraid() == 1;
    }

    /**
     * Whether the ad's lifetime (the bid's expire seconds, counted from when it was received) is
     * over. A null bean is not expired.
     */
    public static boolean isExpire(AdBean adBean) {
        return isExpire(adBean, 1f);
    }

    /**
     * Whether the given share of the ad's lifetime is over, e.g. 0.6666667 for two thirds: with
     * expire 1800 s that is 1200 s after the ad was received. A null bean is not expired.
     */
    public static boolean isExpire(AdBean adBean, float ratio) {
        if (adBean == null) {
            return false;
        }
        Bidresp bid = adBean.getBidBean();
        if (bid == null) {
            // Without a bid there is no lifetime; such a bean is never ready anyway.
            return false;
        }
        // The arithmetic is done in double and then truncated: expire 1800 with ratio 0.6666667
        // gives about 1200000.04, so lifetimeMs is 1200000.
        long lifetimeMs = (long) (bid.getExpire() * 1000L * (double) ratio);
        long age = System.currentTimeMillis() - adBean.getLoadTime();
        // An expire of 0 makes the lifetime 0, so any non-negative age counts as expired at once.
        boolean expired = age >= lifetimeMs;
        if (expired) {
            DeveloperLog.LogD(TAG + " isExpire, age = " + age + " ms, lifetime = " + lifetimeMs + " ms");
        }
        return expired;
    }

    /**
     * Adds the orientation the page is shown in ({@code ort}: 0 as the app, 1 portrait, 2
     * landscape) to the ad URL's query, before any fragment. A URL that already names it, or one
     * that is not a page URL, is returned unchanged.
     */
    public static String handleAdUrl(Context context, String url, int ort) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
            return url;
        }
        String base = url;
        String fragment = "";
        int hash = url.indexOf('#');
        if (hash >= 0) {
            base = url.substring(0, hash);
            fragment = url.substring(hash);
        }
        int query = base.indexOf('?');
        if (query >= 0) {
            // The leading "&" lets the first parameter match as well, and it keeps a name such as
            // "sort=" from being mistaken for "ort=".
            String existing = "&" + base.substring(query + 1);
            if (existing.contains("&ort=")) {
                return url;
            }
        }
        String separator = query < 0 ? "?" : (base.endsWith("?") || base.endsWith("&") ? "" : "&");
        // A negative orientation is sent as 0.
        return base + separator + "ort=" + Math.max(0, ort) + fragment;
    }

    /**
     * Loads the creative page into the web view. A local (file://) page, such as a cached
     * template, gets file access first.
     */
    public static WebViewLoadError loadWebView(WebView webView, String url, AdBean adBean, int adType) {
        if (webView == null) {
            return WebViewLoadError.WEBVIEW_NULL;
        }
        if (TextUtils.isEmpty(url)) {
            return WebViewLoadError.URL_EMPTY;
        }
        try {
            if (url.startsWith("file://")) {
                webView.getSettings().setAllowFileAccess(true);
            }
            // The child type is computed here only for the log line.
            DeveloperLog.LogD(TAG + " loadWebView, adType = " + adType + ", childType = "
                    + getChildAdType(adBean, adType) + ", url = " + url);
            webView.loadUrl(url);
            return WebViewLoadError.NORMAL;
        } catch (Throwable e) {
            DeveloperLog.LogE(TAG + " loadWebView failed: " + e);
            return WebViewLoadError.LOAD_EXCEPTION;
        }
    }

    /**
     * The reason an unexpected ad response gives: its JSON "msg", else its body text (cut to 200
     * characters); "" when there is none.
     */
    public static String parseResponseMsg(Response response) {
        if (response == null) {
            return "";
        }
        try {
            // A failure while reading the body is caught by the outer handler and gives "".
            String body = response.getBodyString();
            if (TextUtils.isEmpty(body)) {
                return "";
            }
            try {
                JSONObject json = new JSONObject(body);
                // For example the body {"msg":"no fill"} gives "no fill", while {"code":1} has no
                // msg and returns its whole text.
                String msg = json.optString("msg", "");
                if (!TextUtils.isEmpty(msg)) {
                    return msg;
                }
            } catch (Exception ignored) {
                // Not JSON: the text itself is the message.
            }
            // A 500-character non-JSON body returns its first 200 characters.
            return body.length() > MAX_MSG_LENGTH ? body.substring(0, MAX_MSG_LENGTH) : body;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * SHA-1 of the app's signing certificate as colon-separated uppercase hex, e.g.
     * "AB:CD:...". "" when it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static String getSHA1(Context context) {
        if (context == null) {
            return "";
        }
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] signatures;
            // SigningInfo exists from API 28 on; older versions use the deprecated signatures
            // field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (info.signingInfo == null) {
                    return "";
                }
                // The certificates the APK is signed with now (not earlier ones of a rotation).
                signatures = info.signingInfo.getApkContentsSigners();
            } else {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                signatures = info.signatures;
            }
            // Only the first signer is digested, even when several are present.
            if (signatures == null || signatures.length == 0 || signatures[0] == null) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray());
            // Each of the 20 digest bytes takes two hex digits plus a colon, less the first colon,
            // so the result is 59 characters.
            StringBuilder builder = new StringBuilder(digest.length * 3);
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) {
                    builder.append(':');
                }
                // Masking with 0xff turns a negative byte into 0..255, so -1 prints as "FF" and
                // not as a sign-extended value.
                builder.append(String.format("%02X", digest[i] & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            DeveloperLog.LogD(TAG + " getSHA1 failed: " + e);
            return "";
        }
    }
}
