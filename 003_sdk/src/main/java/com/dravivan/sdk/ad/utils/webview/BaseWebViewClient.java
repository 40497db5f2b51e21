/*
 * Holds the URL and page-event handling shared by the SDK's web clients. A navigation first meets
 * the request overload of shouldOverrideUrlLoading, which lets frames and redirects load and sends
 * main-page navigations to the string overload. A false from that overload tells the subclass it
 * may call handleUrlLoading. handleUrlLoading asks WebUtil about the view's last touch before
 * passing the link on to AdsClickHelper. Page start and finish both drain the BaseWebView script
 * queue, and SSL errors and renderer loss are settled here the same way for every subclass.
 */
package com.dravivan.sdk.ad.utils.webview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.utils.helper.AdsClickHelper;
import com.dravivan.sdk.utils.log.DeveloperLog;

/**
 * Base of the SDK's web clients (AdActivity's, BannerImp's, AdWebClient and the MRAID view's).
 * <ul>
 * <li>{@link #shouldOverrideUrlLoading(WebView, String)} takes the URLs that have nothing to open
 * (empty, about:blank, javascript:), so a subclass that gets false has a real link in hand;
 * subclasses call it first and then {@link #handleUrlLoading(WebView, String, AdBean)}.</li>
 * <li>Sub-frame navigations and server redirects of the page itself stay in the web view: only a
 * navigation of the main page is a link the user opens.</li>
 * <li>A renderer crash is reported as handled so the app survives it; the subclass reports the
 * failure.</li>
 * <li>Scripts that WebUtil.loadJsCode held for the next page run when that page starts.</li>
 * </ul>
 */
public class BaseWebViewClient extends WebViewClient {

    private static final String TAG = "BaseWebViewClient";

    public BaseWebViewClient() {
    }

    /**
     * @return true when the URL has nothing to open and needs no further handling (null or empty,
     * about:blank, or a javascript: URL); false for a link the subclass should handle
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // True here means the web view does not load the URL, so an empty link is simply dropped.
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        // Trimmed and lower-cased, so " JavaScript:void(0)" is caught as well as
        // "javascript:void(0)".
        String lower = url.trim().toLowerCase();
        if (lower.startsWith("about:") || lower.startsWith("javascript:")) {
            DeveloperLog.LogD(TAG, "shouldOverrideUrlLoading ignored: " + url);
            return true;
        }
        return false;
    }

    /**
     * Frames inside the page and server redirects of a navigation the web view is already
     * allowed to make load normally; every other navigation goes through
     * {@link #shouldOverrideUrlLoading(WebView, String)}.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A request without a URL is blocked, just like an empty string URL.
        if (request == null || request.getUrl() == null) {
            return true;
        }
        if (!request.isForMainFrame()) {
            return false;
        }
        // isRedirect exists only from API 24. Below it, redirects of the main page go through the
        // string check like any other navigation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && request.isRedirect()) {
            return false;
        }
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    /**
     * Opens a link of the ad page outside it (store, browser or deep link, through
     * AdsClickHelper). A page that opens a link without the user having touched it is not
     * followed: WebUtil.checkRedirectAndReport reports it.
     *
     * @return true when the link was handed on to be opened outside the page, which the caller
     * counts as a click
     */
    protected boolean handleUrlLoading(WebView view, String url, AdBean adBean) {
        // A missing view or URL returns false, so it is never counted as a click.
        if (view == null || TextUtils.isEmpty(url)) {
            return false;
        }
        if (url.startsWith("file:")) {
            // Local template files are never opened outside the page.
            DeveloperLog.LogD(TAG, "handleUrlLoading, local file not opened: " + url);
            return false;
        }
        // Stays -1 when the view is not a BaseWebView; the touch check is then skipped and the
        // click carries no ad type.
        int adType = -1;
        if (view instanceof BaseWebView) {
            BaseWebView webView = (BaseWebView) view;
            // Checked before anything is opened. A link opened without a recent touch is reported
            // by WebUtil and then not opened here.
            if (WebUtil.checkRedirectAndReport(webView, adBean, url)) {
                DeveloperLog.LogD(TAG, "handleUrlLoading, page opened a link without a touch: " + url);
                return false;
            }
            // The type the view got from JsBridge.setAdType, so the click report matches the
            // bridge of this page.
            adType = webView.getAdType();
        }
        DeveloperLog.LogD(TAG, "handleUrlLoading, open " + url);
        AdsClickHelper.getInstance().handleAdsClick(view.getContext(), url, adBean, adType);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // super runs first; the held scripts then run in the page that has just started.
        super.onPageStarted(view, url, favicon);
        if (view instanceof BaseWebView) {
            ((BaseWebView) view).onPageStarted();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Calling onPageStarted again is harmless: the first call emptied the queue, so a page
        // whose start was seen runs no script twice.
        super.onPageFinished(view, url);
        // Fallback for pages whose start was not seen: scripts still held run now.
        if (view instanceof BaseWebView) {
            ((BaseWebView) view).onPageStarted();
        }
    }

    /**
     * Certificate errors are never let through: the load is cancelled, as a plain WebView does.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        DeveloperLog.LogD(TAG, "onReceivedSslError " + error);
        if (handler != null) {
            // Cancels and never proceeds, so the resource is not loaded and the page sees a failed
            // load.
            handler.cancel();
        }
    }

    /**
     * The renderer of the page died or was killed. Returning true keeps the app alive; the web
     * view cannot be used any more, so the subclass reports the failure and the owner drops it.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // didCrash exists only from API 26, so older devices always log crash=false.
        DeveloperLog.LogE(TAG + " onRenderProcessGone, crash="
                + (detail != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail.didCrash()));
        // Returning false would let the platform end the app's process; subclasses still have to
        // stop using this view.
        return true;
    }
}
