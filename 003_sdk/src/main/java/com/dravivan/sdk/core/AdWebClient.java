/*
 * Sits between an ad web view and its owner: each WebViewClient callback is logged and passed on
 * to the Handler, and events are dropped when the Handler is null. A page finish also starts
 * exposure tracking, which registers one attach listener per web view and reports only changes of
 * the shared mExposed flag. Resource requests are first offered to ResUtil and fall back to the
 * default handling. Every URL load is answered true, so BaseWebViewClient or handleUrlLoading
 * takes over the navigation, and a true result from handleUrlLoading is reported as a click.
 */
package com.dravivan.sdk.core;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.dravivan.sdk.ad.utils.webview.BaseWebViewClient;
import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.utils.ResUtil;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;

/**
 * Web client of the ad views (AdView and its video and hybrid subclasses). It turns the web
 * view's page events into calls on a {@link Handler}, serves cached resources, and keeps the web
 * view from navigating: a link the page opens is handled outside the page and counted as a click.
 */
public class AdWebClient extends BaseWebViewClient {

    private static final String TAG = "AdWebClient";

    /**
     * Receives the page events of one ad web view. Called on the UI thread.
     */
    public interface Handler {

        /** The main page started loading (again). */
        void webViewPageStarted(WebView webView);

        /** The main page finished loading. */
        void webViewPageFinished(WebView webView);

        /** The main page failed to load. */
        void webViewReceivedError(WebView webView, int errorCode, String description, String failingUrl);

        /** A resource of the page (an image, a video, a script) failed to load. */
        void webViewBigFailed(WebView webView, String url);

        /**
         * The loaded page came on screen (true: its web view was attached to a window) or left it
         * (false). Only changes are reported.
         */
        void webViewExposureChange(WebView webView, boolean visibility);

        /** A link of the page was opened outside it, which counts as a click on the ad. */
        void webViewOnClick(WebView view);
    }

    /**
     * May be null; every callback checks it before passing an event on.
     */
    private final Handler mHandler;
    /**
     * Passed unchanged to handleUrlLoading for each URL the page tries to open.
     */
    private final AdBean mAdBean;
    /**
     * The web view the exposure listener is registered on, so it is registered once.
     */
    private WebView mTrackedWebView;
    /**
     * A page starts off screen, so the first report is the change to visible.
     */
    private boolean mExposed = false;

    public AdWebClient(Handler handler, AdBean adBean) {
        mHandler = handler;
        mAdBean = adBean;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        DeveloperLog.LogD(TAG, "onPageStarted url=" + url);
        if (mHandler != null) {
            mHandler.webViewPageStarted(view);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        DeveloperLog.LogD(TAG, "onPageFinished url=" + url);
        if (mHandler != null) {
            mHandler.webViewPageFinished(view);
        }
        // Runs after the handler call, so the handler sees webViewPageFinished before the first
        // exposure change of that load.
        trackExposure(view);
    }

    /**
     * Main-frame failures only: the framework routes those here from the request-based callback.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        DeveloperLog.LogD(TAG, "onReceivedError code=" + errorCode + ", description=" + description + ", url=" + failingUrl);
        if (mHandler != null) {
            mHandler.webViewReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * A failed sub-resource is passed on as webViewBigFailed. The main frame goes through super,
     * which calls the older onReceivedError above.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Returning for the main frame keeps a single page failure from producing both
        // webViewReceivedError and webViewBigFailed.
        if (request == null || request.isForMainFrame()) {
            return;
        }
        // A request whose URL is null is still reported, with "" as its url.
        String url = request.getUrl() == null ? "" : request.getUrl().toString();
        DeveloperLog.LogD(TAG, "onReceivedError resource url=" + url
                + ", error=" + (error == null ? "" : error.getDescription()));
        if (mHandler != null) {
            mHandler.webViewBigFailed(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        DeveloperLog.LogD(TAG, "shouldOverrideUrlLoading url=" + url);
        // BaseWebViewClient gets the first chance at the URL. In every case the web view itself
        // does not navigate.
        if (super.shouldOverrideUrlLoading(view, url)) {
            return true;
        }
        // An exception from handleUrlLoading is logged and reported, and the method still returns
        // true, so a failing link never falls through to in-page navigation.
        try {
            boolean jumpOutSite = handleUrlLoading(view, url, mAdBean);
            // Only a true result counts as a click; when handleUrlLoading returns false, no
            // callback is made.
            if (jumpOutSite && mHandler != null) {
                mHandler.webViewOnClick(view);
            }
        } catch (Exception e) {
            DeveloperLog.LogE("AdWebClient shouldOverrideUrlLoading error: ", e);
            CrashUtil.getSingleton().reportSDKException(e, "AdWebClient");
        }
        return true;
    }

    @Nullable
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Cached ad resources are served from disk; anything else takes the default path.
        WebResourceResponse result = ResUtil.shouldInterceptRequest(view, url);
        // When ResUtil returns null, the request goes to super, which is the default WebViewClient
        // handling.
        return result == null ? super.shouldInterceptRequest(view, url) : result;
    }

    /**
     * Reports the current exposure of a loaded page and follows its web view's attach state from
     * then on.
     */
    private void trackExposure(final WebView view) {
        if (view == null) {
            return;
        }
        // Comparing with the last tracked view keeps repeated page finishes on the same web view,
        // as in a reload, from adding a second listener. A different web view gets a listener of
        // its own.
        if (mTrackedWebView != view) {
            mTrackedWebView = view;
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    reportExposure(view, true);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    reportExposure(view, false);
                }
            });
        }
        // The listener only hears later attach and detach events, so a view that is already
        // attached when the page finishes is reported here; a detached one waits for its attach
        // event.
        if (view.isAttachedToWindow()) {
            reportExposure(view, true);
        }
    }

    private void reportExposure(WebView view, boolean visible) {
        // mExposed is one flag for the whole client, so a second visible report in a row reports
        // nothing, for example when a reload finishes on a view that is still attached.
        if (mExposed == visible) {
            return;
        }
        mExposed = visible;
        if (mHandler != null) {
            mHandler.webViewExposureChange(view, visible);
        }
    }
}
