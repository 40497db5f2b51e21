/*
 * Turns an ad click URL into an activity start, chosen by the URL's form: intent: URLs, Play Store
 * links, web links, or any other scheme as a deep link. openUrl classifies the trimmed URL and
 * dispatches to openIntentUrl, openStore, startWithExternalBrowser or openUrlDirectly. Every path
 * ends in start, which adds FLAG_ACTIVITY_NEW_TASK when the context is not an Activity and turns
 * any launch exception into false. The fallback chains (store app, then web page; intent target,
 * then browser fallback, then store) move on when start returns that false. The class holds no
 * state.
 */
package com.dravivan.sdk.ad.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.bean.Bidresp;
import com.dravivan.sdk.utils.log.DeveloperLog;

import java.net.URISyntaxException;

/**
 * Opens what an ad click leads to: the Play Store page of an app, a web page in the browser, or
 * another app through a deep link or an {@code intent://} URL. Each method returns whether an
 * activity was started.
 */
public final class GpUtil {

    private static final String TAG = "GpUtil";
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";
    private static final String PLAY_HOST = "play.google.com";
    private static final String MARKET_DETAILS = "market://details?id=";
    private static final String PLAY_DETAILS = "https://play.google.com/store/apps/details?id=";

    private GpUtil() {
    }

    /**
     * Opens a click URL: store links in the Play Store app (its web page when the app is missing),
     * {@code intent://} URLs as the intent they describe (or their browser fallback), web pages in
     * the browser, and any other scheme as a deep link.
     */
    public static boolean openUrl(Context context, String url, AdBean adBean) {
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }
        // Every branch tests prefixes, so a store link with leading spaces would otherwise miss
        // all checks and take the deep-link path.
        String trimmed = url.trim();
        DeveloperLog.LogD(TAG + " openUrl: " + trimmed);
        try {
            // intent: URLs are tested first because they are not http and would otherwise reach
            // the deep-link branch, where their syntax is never parsed.
            if (trimmed.startsWith("intent://") || trimmed.startsWith("intent:#")) {
                return openIntentUrl(context, trimmed);
            }
            if (isStoreUrl(trimmed)) {
                return openStore(context, trimmed, adBean);
            }
            if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
                return startWithExternalBrowser(context, trimmed);
            }
            return openUrlDirectly(context, trimmed, adBean);
        } catch (Exception e) {
            DeveloperLog.LogD(TAG + " openUrl failed: " + e);
            return false;
        }
    }

    /**
     * Hands the URL as it is to whatever app handles it (the landing page fallback of a click).
     */
    public static boolean openUrlDirectly(Context context, String url, AdBean adBean) {
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
        // CATEGORY_BROWSABLE restricts matching to activities that declare they can be opened from
        // a link.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return start(context, intent);
    }

    /**
     * Opens a web page outside the app.
     */
    public static boolean startWithExternalBrowser(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return start(context, intent);
    }

    private static boolean isStoreUrl(String url) {
        if (url.startsWith("market://")) {
            return true;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        return PLAY_HOST.equalsIgnoreCase(uri.getHost()) && path != null && path.startsWith("/store/apps/details");
    }

    /**
     * Store links go to the Play Store app first; without it, to the web page of the same app.
     */
    private static boolean openStore(Context context, String url, AdBean adBean) {
        Uri uri = Uri.parse(url);
        String packageName = uri.getQueryParameter("id");
        if (TextUtils.isEmpty(packageName) && adBean != null) {
            Bidresp bid = adBean.getBidBean();
            if (bid != null) {
                packageName = bid.getBundleId();
            }
        }
        String marketUrl;
        if (url.startsWith("market://")) {
            marketUrl = url;
        } else {
            // The web link's query (id, referrer, ...) carries over to the market link.
            String query = uri.getEncodedQuery();
            marketUrl = "market://details" + (TextUtils.isEmpty(query) ? "" : "?" + query);
        }
        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        // Pinned to the Play Store app; when that app is absent, start returns false and the
        // fallbacks below run.
        storeIntent.setPackage(PLAY_STORE_PACKAGE);
        if (start(context, storeIntent)) {
            return true;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return startWithExternalBrowser(context, url);
        }
        if (!TextUtils.isEmpty(packageName)) {
            // The market link is retried without the package restriction so another handler may
            // take it, and then sent as the Play web page.
            if (start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_DETAILS + packageName)))) {
                return true;
            }
            return startWithExternalBrowser(context, PLAY_DETAILS + packageName);
        }
        return false;
    }

    /**
     * Starts the intent an {@code intent://} URL describes, limited to browsable targets; when no
     * app takes it, its {@code S.browser_fallback_url} is opened instead.
     */
    private static boolean openIntentUrl(Context context, String url) {
        Intent intent;
        try {
            // URI_INTENT_SCHEME parses the intent: form, including its package and its S.-prefixed
            // string extras.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            DeveloperLog.LogD(TAG + " bad intent url: " + e);
            return false;
        }
        // An S.browser_fallback_url part arrives as a plain string extra named
        // browser_fallback_url.
        String fallback = intent.getStringExtra("browser_fallback_url");
        // An ad must not reach the app's own or non-exported components.
        intent.setComponent(null);
        intent.setSelector(null);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        if (start(context, intent)) {
            return true;
        }
        if (!TextUtils.isEmpty(fallback)) {
            return startWithExternalBrowser(context, fallback);
        }
        // With no fallback, an intent naming a package leads to that app's store page. The package
        // is still set because only the component and selector were cleared.
        String packageName = intent.getPackage();
        if (!TextUtils.isEmpty(packageName)) {
            Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_DETAILS + packageName));
            storeIntent.setPackage(PLAY_STORE_PACKAGE);
            return start(context, storeIntent);
        }
        return false;
    }

    private static boolean start(Context context, Intent intent) {
        try {
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            DeveloperLog.LogD(TAG + " start failed: " + intent.getData() + ", " + e);
            return false;
        }
    }
}
