/*
 * Renders a banner ad inside a caller-supplied FrameLayout. For each preloaded ad it chooses one
 * of three paths: an MRAID ad view, a hybrid video view that is built off-screen and swapped in
 * once rendered, or a plain WebView that loads the bid's ad URL. Each path places its creative in
 * mContentLayout, which is sized from the placement's banner dimensions and centered; the hybrid
 * and plain paths also add a logo and an optional close button, registered as OM friendly
 * obstructions. Attach-state callbacks, JavaScript bridge messages and WebView client events feed
 * show, click, failure and OM session events back to the superclass. After each show a RefreshTask
 * re-requests the banner at the placement's interval, but only while the banner is on screen and
 * at most eight times.
 */
package com.dravivan.sdk.core.imp.banner;

import android.content.Context;
import android.graphics.Color;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.iab.omid.library.zmaticoo.adsession.FriendlyObstructionPurpose;
import com.dravivan.sdk.R;
import com.dravivan.sdk.ad.AdListener;
import com.dravivan.sdk.ad.banner.BannerAdListener;
import com.dravivan.sdk.ad.banner.BannerAdOptions;
import com.dravivan.sdk.ad.utils.AdSize;
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.ad.utils.CloseReason;
import com.dravivan.sdk.ad.utils.Visibility;
import com.dravivan.sdk.ad.utils.error.ErrorBuilder;
import com.dravivan.sdk.ad.utils.webview.BaseWebView;
import com.dravivan.sdk.ad.utils.webview.BaseWebViewClient;
import com.dravivan.sdk.ad.utils.webview.JsBridge;
import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.bean.Bidresp;
import com.dravivan.sdk.core.AbstractAdsManager;
import com.dravivan.sdk.core.AdViewHelper;
import com.dravivan.sdk.core.BaseAdView;
import com.dravivan.sdk.core.DravivanAdNetworkManager;
import com.dravivan.sdk.core.imp.video.BHybridAdView;
import com.dravivan.sdk.core.imp.video.BHybridAdView2;
import com.dravivan.sdk.core.imp.video.HybridAdView;
import com.dravivan.sdk.core.imp.video.HybridAdView2;
import com.dravivan.sdk.om.OmEvent;
import com.dravivan.sdk.om.OmFriendlyViewBean;
import com.dravivan.sdk.om.OmSession;
import com.dravivan.sdk.report.VastErrorReport;
import com.dravivan.sdk.utils.DensityUtil;
import com.dravivan.sdk.utils.IdentifierGetter;
import com.dravivan.sdk.utils.PlacementUtils;
import com.dravivan.sdk.utils.SdkUtil;
import com.dravivan.sdk.utils.ViewUtils;
import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.error.WebViewLoadError;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.model.BannerInfo;
import com.dravivan.sdk.utils.model.Configurations;
import com.dravivan.sdk.utils.model.Placement;
import com.dravivan.sdk.utils.model.PlacementInfo;
import com.dravivan.sdk.utils.prefs.Preference;
import com.dravivan.sdk.view.close.AdCloseListener;
import com.dravivan.sdk.view.close.AdCloseView;

import java.util.Map;

import org.json.JSONObject;

/**
 * Serves as both the JS bridge message listener for the WebView path and the attach-state listener
 * for whichever creative view is current. Each draw path removes this listener before adding it,
 * so a reused view never holds two registrations.
 */
public final class BannerImp extends AbstractAdsManager implements JsBridge.MessageListener, View.OnAttachStateChangeListener
{
    /**
     * These are thresholds in dp for picking the option layout, and both must be met. A 300x250
     * banner gets the normal logo and close button, while a 320x50 banner gets the small row.
     */
    private static final int SMALL_BANNER_WIDTH = 300;
    private static final int SMALL_BANNER_HEIGHT = 200;
    /**
     * The caller's container. The constructor forces it to full width and wrapped height, and
     * destroy() empties it.
     */
    private final FrameLayout mLytBanner;
    /**
     * An inner layout sized to the banner in pixels and centered in mLytBanner. It holds the
     * creative view at index 0, with the logo, close button and close-reason overlay above it.
     */
    private final FrameLayout mContentLayout;
    /**
     * Used only on the plain (non-MRAID, non-hybrid) path. MRAID and hybrid creatives live in the
     * superclass adView instead.
     */
    private BaseWebView mBannerView;
    private BannerWebClient mBannerWebClient;
    private JsBridge mJsBridge;
    private BannerAdOptions adOptions;
    private RefreshTask mRefreshTask;
    private AdSize mAdSize;

    /**
     * True when the cached configuration's layout value is 1. In that case the plain WebView is
     * created unloaded and loads its URL at the first impression() call, and a JS load failure is
     * reported as a show failure rather than a load failure.
     */
    private boolean isLayout = false;
    /**
     * Makes the deferred layout-mode load happen once per drawn WebView; drawBanner resets it for
     * each new WebView.
     */
    private boolean isImpLoad = false;
    /**
     * Counts the auto refresh requests started. It is private and only startAutoRefreshRequest
     * increments it, so together with MAX_AUTO_REFRESH_TIME it caps this instance at eight
     * refreshes.
     */
    private int autoRefreshTime = 0;
    private static final int MAX_AUTO_REFRESH_TIME = 8;

    /**
     * Builds the fixed container hierarchy once. getSize returns the banner size in dp, which
     * DensityUtil.dip2px converts to pixels for the content layout; for example, a 320x50
     * placement sizes it from 320 and 50 dp.
     */
    public BannerImp(BannerAdOptions options, FrameLayout lytBanner) {
        super(options.getPlacementId());
        adOptions = options;
        mLytBanner = lytBanner;
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        mLytBanner.setLayoutParams(layoutParams);

        // Created once and kept for the life of this object; each draw path only swaps its
        // children.
        mContentLayout = new FrameLayout(mContext);
        int[] sz = getSize(mContext);
        FrameLayout.LayoutParams webViewParams =
                new FrameLayout.LayoutParams(
                        DensityUtil.dip2px(mContext, sz[0]),
                        DensityUtil.dip2px(mContext, sz[1]));
        webViewParams.gravity = Gravity.CENTER;
        mContentLayout.setLayoutParams(webViewParams);
        mLytBanner.addView(mContentLayout);

        // The refresh interval comes from the placement's banner info. With no placement or no
        // banner info, autoRefreshSecond stays 0, which scheduleRefreshAd treats as no refresh.
        Placement placement = PlacementUtils.getPlacement(mPlacementId);
        if (placement != null && placement.getBannerInfo() != null) {
            //update ad auto refresh second
            BannerInfo bannerInfo = placement.getBannerInfo();
            autoRefreshSecond = bannerInfo.getInterval();
        }

    }

    @Override
    public void setListener(AdListener listener) {
        // The cast assumes callers pass a BannerAdListener; any other AdListener throws
        // ClassCastException here.
        mListenerWrapper.setBannerListener((BannerAdListener) listener);
    }

    @Override
    public int getAdType() {
        return DravivanAdNetworkManager.AD_TYPE_BANNER;
    }

    /**
     * Although declared after the constructor, Java runs field initializers before the constructor
     * body, so the interval set there is not overwritten by this = 0.
     */
    private int autoRefreshSecond = 0;

    /**
     * Set by setAdVisibility and cleared on detach. RefreshTask only starts a refresh while this
     * is true.
     */
    private boolean isBannerAdVisible = false;
    /**
     * Set when a refresh came due while the banner was hidden, so the next screen-visible
     * setAdVisibility call starts that refresh at once.
     */
    private boolean needShowNextBannerAd = false;

    /**
     * Cancels any pending refresh first so RefreshTask cannot start a new request during teardown.
     * View cleanup is handed to runOnUiThread because it touches views, while super.destroy() is
     * called on the calling thread.
     */
    @Override
    public void destroy() {
        if (mRefreshTask != null) {
            MatThreadUtil.getInstance().removeFromMatThread(mRefreshTask);
        }
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adView != null) {
                        View adContentView = adView.getAdView();
                        if (adContentView != null) {
                            adContentView.removeOnAttachStateChangeListener(BannerImp.this);
                        }
                    }
                    if (mBannerView != null) {
                        mBannerView.removeOnAttachStateChangeListener(BannerImp.this);
                    }

                    // The listeners were removed above, so detaching the views here does not reach
                    // onViewDetachedFromWindow.
                    mLytBanner.removeAllViews();
                    destroyNextView();
                    // With a null callback this only tears down adView and the WebView.
                    destroyViewDelay(null);
                } catch (Exception e) {
                    CrashUtil.getSingleton().reportSDKException(e, "BannerAdDestroy");
                }
            }
        });
        super.destroy();
    }

    /**
     * Tears down the current creative, defers the WebView's destruction and then runs callback.
     * drawBanner relies on this to build its new WebView only after the old one and the content
     * layout's children are gone. With no WebView present, the callback is posted straight away.
     */
    @MainThread
    public void destroyViewDelay(Runnable callback) {
        try {
            if (adView != null) {
                View adContentView = adView.getAdView();
                if (adContentView != null) {
                    adContentView.removeOnAttachStateChangeListener(this);
                }
                adView.onDestroy();
            }
            if (mBannerView != null) {
                //send video skip om event
                if (isVideo() && !getHtmlVideoPlayComplete() && getOmSession() != null) {
                    getOmSession().sendEvent(new OmEvent("ad_video_skip"));
                }
                // The OM session is ended synchronously, before the WebView it measured is
                // destroyed.
                if (getOmSession() != null) {
                    getOmSession().end();
                }
                // A local copy is captured because mBannerView is nulled right after scheduling,
                // while the deferred runnable still needs the old instance.
                BaseWebView webView = mBannerView;
                // Posted with a delay argument of 1 * 1000. The JS bridge is released inside this
                // block, so it stays attached to the old page until the block runs.
                MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mJsBridge != null) {
                            mJsBridge.release();
                            mJsBridge = null;
                        }
                        if (webView != null) {
                            // "sdk" is the interface name that setUpJsInterface injects.
                            webView.removeJavascriptInterface("sdk");
                            webView.removeOnAttachStateChangeListener(BannerImp.this);
                            webView.removeAllViews();
                            webView.setWebViewClient(null);
                            webView.stopLoading();
                            webView.clearHistory();
                            webView.freeMemory();
                            webView.destroy();
                        }
                        DeveloperLog.LogD("destroy, removeAllViews");
                        // Clearing the layout also removes the logo and close views that
                        // addOptionView added, so the next draw adds them again.
                        if (mContentLayout != null) {
                            mContentLayout.removeAllViews();
                        }
                        // The callback is posted after the layout is cleared, so it starts from an
                        // empty mContentLayout.
                        if (callback != null) {
                            MatThreadUtil.getInstance().runOnUiThread(callback);
                        }
                    }
                }, 1 * 1000);

                // These fields are cleared now rather than in the deferred block, so the next
                // draw's setUpWebClient builds a new client for the new WebView.
                mBannerWebClient = null;
                mBannerView = null;
            }else {
                if (callback != null) {
                    MatThreadUtil.getInstance().runOnUiThread(callback);
                }
            }
        } catch (Throwable t) {
            CrashUtil.getSingleton().reportSDKException(t, "destroyView");
        }
    }

    /**
     * Synchronous teardown, used before an MRAID view is created and before a rendered hybrid view
     * is swapped in. Unlike destroyViewDelay, it releases the JS bridge and destroys the WebView
     * at once, sends no video skip event, and resets alreadyTrackLoad for the next ad.
     */
    @MainThread
    public void destroyView() {
        try {
            if (adView != null) {
                View adContentView = adView.getAdView();
                if (adContentView != null) {
                    adContentView.removeOnAttachStateChangeListener(this);
                }
                adView.onDestroy();
            }
            if (mJsBridge != null) {
                mJsBridge.release();
                mJsBridge = null;
            }
            if (mBannerView != null) {
                if (getOmSession() != null) {
                    getOmSession().end();
                }
                mBannerView.removeJavascriptInterface("sdk");
                mBannerView.removeOnAttachStateChangeListener(this);
                mBannerView.removeAllViews();
                mBannerView.setWebViewClient(null);
                mBannerView.stopLoading();
                mBannerView.clearHistory();
                mBannerView.freeMemory();
                mBannerView.destroy();
            }
            mBannerWebClient = null;
            mBannerView = null;
            DeveloperLog.LogD("destroy, removeAllViews");
            if (mContentLayout != null) {
                mContentLayout.removeAllViews();
            }
            alreadyTrackLoad = false;

        } catch (Throwable t) {
            CrashUtil.getSingleton().reportSDKException(t, "destroyView");
        }
    }

    /**
     * Holds the hybrid view that drawHybridBanner builds off-screen. It only replaces adView in
     * onRenderSuccess, and it is discarded on load or show failure.
     */
    private BaseAdView nextAdView;

    /**
     * Does nothing when no hybrid view is pending.
     */
    @MainThread
    public void destroyNextView() {
        try {
            if (nextAdView != null) {
                View adContentView = nextAdView.getAdView();
                if (adContentView != null) {
                    adContentView.removeOnAttachStateChangeListener(this);
                }
                nextAdView.onDestroy();
                nextAdView = null;
            }
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "destroyNextView");
        }
    }

    /**
     * Picks the render path for the preloaded ad: MRAID takes precedence over hybrid, and anything
     * else uses the plain WebView. isLayout is re-read from the cached configuration on every
     * preload, so a configuration change applies from the next ad.
     */
    @Override
    protected void onAdsPreloadView(AdBean adBean) {
        super.onAdsPreloadView(adBean);
        Configurations configurations = Preference.CONFIGURATION.getValue();
        isLayout = configurations != null && configurations.getLayout() == 1;
        isFirstAttached = true; //重置为初始化状态
        if (isMraid()) {
            DeveloperLog.LogD("drawMraidBanner");
            drawMraidBanner();
        } else if (isHybrid(adBean)) {
            DeveloperLog.LogD("DrawHybridBanner");
            drawHybridBanner();
        } else {
            DeveloperLog.LogD("drawBanner");
            drawBanner();
        }
    }

    @Override
    public void onAdsLoadFailed(AdBean adBean, com.dravivan.sdk.ad.utils.error.Error error) {
        super.onAdsLoadFailed(adBean, error);
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                destroyNextView();
            }
        });
    }

    @Override
    public void onAdsShowFailed(com.dravivan.sdk.ad.utils.error.Error error) {
        // Applies the same pending-view cleanup to failures while showing.
        super.onAdsShowFailed(error);
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                destroyNextView();
            }
        });
    }

    @Override
    public void onRenderSuccess() {
        DeveloperLog.LogD("Ad Ready: " + mPlacementId);
        MatThreadUtil.getInstance().runOnUiThread(() -> {
            try {
                if (isHybrid(mAdBean)) {
                    BaseAdView tempAdView = nextAdView;
                    if (tempAdView == null) return;
                    View adContentView = tempAdView.getAdView();
                    if (adContentView == null) return;
                    destroyView();
                    adView = tempAdView;
                    nextAdView = null;
                    mContentLayout.addView(adContentView, 0);
                    addOptionView();
                }
                // The MRAID and plain paths report ready here without changing any views.
                callbackAdsReady(mLytBanner);
            } catch (Throwable t) {
                CrashUtil.getSingleton().reportSDKException(t, "destroyNextView");
            }
        });
    }

    /**
     * Reset to true by each onAdsPreloadView, so the attach handling runs once per ad even if the
     * view is detached and reattached.
     */
    private boolean isFirstAttached = true;

    /**
     * MRAID ads count as shown on first attach. Plain WebView ads start the visibility check only
     * in layout mode; otherwise their show comes from the image_imp or video_imp bridge messages.
     * Hybrid ads get neither here.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull View v) {
        // only the first attach after a preload counts as the display start
        DeveloperLog.LogD("BannerImp: onViewAttachedToWindow isFirstAttached:" + isFirstAttached);
        if (!isFirstAttached) return;
        isFirstAttached = false;
        timeHelper.recordAdDisplayStart();
        tempShowLayout();
        try {
            if (isMraid()) {
                onAdsShowed(mContentLayout);
            } else if (!isHybrid(mAdBean)) {
                if (isLayout) {
                    startVisibilityCheck(mLytBanner);
                }
            }
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "destroyNextView");
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull View v) {
        DeveloperLog.LogD("BannerImp: onViewDetachedFromWindow isFirstAttached:" + isFirstAttached);
        // Marks the banner hidden, so a refresh that comes due while it is detached is deferred
        // through needShowNextBannerAd.
        isBannerAdVisible = false;
    }

    /**
     * A single instance is reused for every schedule. count only feeds the log lines and records
     * how many times the task has been scheduled.
     */
    private class RefreshTask implements Runnable {
        public int count = 0;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        @Override
        public void run() {
            try {
                // A closed ad never refreshes again from this task.
                if (adState.isClose()) {
                    DeveloperLog.LogD("BannerAd, closed, not refresh, return");
                    return;
                }
                // A container not set to VISIBLE drops this run without setting
                // needShowNextBannerAd, so nothing follows until the task is scheduled again.
                if (mLytBanner.getVisibility() != View.VISIBLE) {
                    return;
                }
                if (!isBannerAdVisible) {
                    DeveloperLog.LogD("BannerAd, not visible, show next visible hashCode=" + this.hashCode());
                    needShowNextBannerAd = true;
                    return;
                }
                DeveloperLog.LogD("BannerAd, start refresh banner when task count=" + count + ", hashCode=" + this.hashCode());
                needShowNextBannerAd = false;
                startAutoRefreshRequest();
            } catch (Exception e) {
                CrashUtil.getSingleton().reportSDKException(e);
            }
        }
    }

    /**
     * Called only when handleUrlLoading handled a navigation. It reports the click with the
     * "picture" label and then notifies the superclass.
     */
    private void clickBanner() {
        MatThreadUtil.getInstance().runOnUiThread(() -> {
            AdsUtil.callAdClickReport(mAdBean, getChildAdType(), "picture", getEventCommonParams());
            onAdsClicked();
        });
    }

    /**
     * The delay is in seconds: it is multiplied by 1000 before posting, so an interval of 30 posts
     * the task with 30000.
     */
    private void scheduleRefreshAd(long delay) {
        scheduleRefreshAd(delay, true);
    }

    /**
     * A delay of 0 or less means no refresh, which is how a placement without an interval disables
     * it. Any pending run is removed before reposting, so a reschedule replaces the earlier run
     * instead of adding another. isDelay false runs the task without waiting; setAdVisibility
     * passes (1, false) so the positive-delay check still passes.
     */
    private void scheduleRefreshAd(long delay, boolean isDelay) {
        DeveloperLog.LogD("start delay refresh banner, delay = " + delay);
        try {
            if (delay <= 0) {
                DeveloperLog.LogD("BannerAd, delay is less or equal 0, return");
                return;
            }
            // The cap is checked here as well as in startAutoRefreshRequest, so no task is posted
            // once it is reached.
            if (autoRefreshTime >= MAX_AUTO_REFRESH_TIME) {
                DeveloperLog.LogD("BannerAd, try auto refresh, but more than " + MAX_AUTO_REFRESH_TIME + ", return");
                return;
            }
            if (mRefreshTask == null) {
                mRefreshTask = new RefreshTask();
            }
            MatThreadUtil.getInstance().removeFromMatThread(mRefreshTask);
            mRefreshTask.setCount(mRefreshTask.getCount() + 1);
            if (isDelay) {
                MatThreadUtil.getInstance().runOnMatThread(mRefreshTask, delay * 1000L);
            } else {
                MatThreadUtil.getInstance().runOnMatThread(mRefreshTask);
            }
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e);
        }
    }

    /**
     * Counts the refresh before requesting, so with the cap at 8 the ninth due refresh returns
     * here. delayLoad receives null, null and 1.
     */
    private void startAutoRefreshRequest() {
        if (autoRefreshTime >= MAX_AUTO_REFRESH_TIME) {
            DeveloperLog.LogD("BannerAd, try auto refresh, but more than " + MAX_AUTO_REFRESH_TIME + ", return");
            return;
        }
        autoRefreshTime++;
        delayLoad(null, null, 1);
    }

    /**
     * The WebViewClient for the plain path. It turns navigations into clicks, starts OM
     * measurement for non-video pages, and reports render crashes and load errors.
     */
    private class BannerWebClient extends BaseWebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            DeveloperLog.LogD("BannerWebClient， shouldOverrideUrlLoading ， url = " + url);
            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            }

            try {
                boolean handleRet = handleUrlLoading(view, url, mAdBean);
                if (handleRet) {
                    clickBanner();
                }
            } catch (Exception e) {
                DeveloperLog.LogD("shouldOverrideUrlLoading error", e);
                CrashUtil.getSingleton().reportSDKException(e);
            }
            return true;
        }



        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            // Removes the browser's default body margin so the creative fills the sized WebView
            // edge to edge.
            view.loadUrl("javascript:(function(){document.body.style.margin = '0';})()");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Non-video creatives start the OM session and send load and impression events here.
            // Video creatives instead send their OM events from bridge messages through
            // sendOmEvent.
            super.onPageFinished(view, url);
            DeveloperLog.LogD("onPageFinished : " + url);
            if (!isVideo()) {
                if (getOmSession() != null) {
                    getOmSession().start(getAdBean());
                    getOmSession().sendEvent(new OmEvent("ad_load", false));
                    getOmSession().sendEvent(new OmEvent("ad_impression"));
                }
            }
        }


        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            boolean result = super.onRenderProcessGone(view, detail);
            handleWebViewRenderGone(detail);
            if (isInShowing()) {
                onAdsShowFailed(ErrorBuilder.build(312));
            } else {
                onAdsLoadFailed(ErrorBuilder.build(418));
            }
            return result;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            VastErrorReport.reportErrorForWebViewSslError(mAdBean, error);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            VastErrorReport.reportErrorForWebViewError(mAdBean, request, error);
        }
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            VastErrorReport.reportErrorForWebViewHttpError(mAdBean, request, errorResponse);
        }
    }

    @Override
    public void onReceiveMessage(String method, JSONObject params) {
        try {
            DeveloperLog.LogD("onReceiveMessage, method = " + method + "  data = " + params);
            if (method == null) {
                return;
            }
            switch (method) {
                case "click_event":
                    sendOmEvent(method, params);
                    break;
                // Both impression messages mark the ad shown on mContentLayout and report render
                // timing.
                case "video_imp":
                    onAdsShowed(mContentLayout);
                    sendRenderEvent();
                    break;
                case "image_imp":
                    onAdsShowed(mContentLayout);
                    sendRenderEvent();
                    break;
                // In layout mode the URL is loaded at impression, so a script failure counts as a
                // show failure (306); otherwise it happened during load (216). A missing message
                // defaults to empty.
                case "js_load_failed":
                    String message = "";
                    if (params != null) {
                        message = params.optString("message", "");
                    }
                    DeveloperLog.LogD("BannerAd js_load_failed errorMsg=" + message);
                    if (isLayout) {
                        onAdsShowFailed(ErrorBuilder.build(306, message));
                    } else {
                        onAdsLoadFailed(ErrorBuilder.build(216, message));
                    }
                    break;
                case "video_first_quartile":
                case "video_mid_point":
                case "video_third_quartile":
                case "video_paused":
                case "video_resume":
                case "video_skip":
                case "loaded_meta_data":
                case "video_waiting":
                case "video_buffering_ended":
                    sendOmEvent(method, params);
                    break;
                case "trumpet":
                    sendOmEvent(method, params);
                    break;
                // Marking completion first keeps destroyViewDelay from sending a skip event and
                // stops the visibility-driven pause and resume events.
                case "video_completed":
                    setHtmlVideoPlayComplete(true);
                    sendOmEvent(method, params);
                    break;
            }
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e);
        }
    }

    private void handleWebViewRenderGone(RenderProcessGoneDetail detail) {
        AdsUtil.callReportRenderGone(this, detail);
    }

    /**
     * A screen-visible value marks the banner visible and, if a refresh was deferred, runs it now
     * with no wait; any other value marks it hidden. Every call also mirrors the visibility to the
     * OM session for eligible video.
     */
    public void setAdVisibility(int visibility) {
        DeveloperLog.LogD("BannerAd, setAdVisibility visibility = " + visibility);
        if (Visibility.isScreenVisible(visibility)) {
            isBannerAdVisible = true;
            if (needShowNextBannerAd) {
                needShowNextBannerAd = false;
                scheduleRefreshAd(1, false);
            }
        } else {
            isBannerAdVisible = false;
        }
        reportVideoVisibilityOmEvent();
    }

    private void reportVideoVisibilityOmEvent() {
        // Only non-hybrid video that has not finished gets these events, so a completed or hybrid
        // video sends no pause or resume on visibility changes.
        if (mAdBean != null && omSession != null && isVideo() && !isHybrid(mAdBean) && !getHtmlVideoPlayComplete()) {
            if (isBannerAdVisible) {
                omSession.sendEvent(new OmEvent("ad_video_resume"));
            } else {
                omSession.sendEvent(new OmEvent("ad_video_pause"));
            }
        }
    }

    /**
     * Builds the plain WebView path inside a runnable that destroyViewDelay runs once the previous
     * WebView is gone.
     */
    private void drawBanner() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AdBean adBean = mAdBean;
                // An invalid ad fails with 220 before any view is built.
                if (!AdBean.isValid(adBean, getAdType())) {
                    onAdsLoadFailed(ErrorBuilder.build(220));
                    return;
                }
                try {
                    // Cleared so the deferred layout-mode load in impression() runs for this new
                    // WebView.
                    isImpLoad = false;
                    mBannerView = new BaseWebView(mContext);
                    int[] sz = getSize(mContext);
                    FrameLayout.LayoutParams webViewParams =
                            new FrameLayout.LayoutParams(
                                    DensityUtil.dip2px(mContext, sz[0]),
                                    DensityUtil.dip2px(mContext, sz[1]));
                    webViewParams.gravity = Gravity.CENTER;
                    mBannerView.setLayoutParams(webViewParams);
                    // Option views are added before the WebView, which is later inserted at index
                    // 0 so it stays beneath them.
                    addOptionView();
                    setUpJsInterface();
                    setUpWebClient();
                    // Removing before adding keeps the listener registered only once.
                    mBannerView.removeOnAttachStateChangeListener(BannerImp.this);
                    mBannerView.addOnAttachStateChangeListener(BannerImp.this);
                    mBannerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view){
                            DeveloperLog.LogD("banner click");
                            onAdsStartClicked();

                        }
                    });

                    // A missing bid or an empty ad URL fails the load with 206.
                    String adUrl = "";
                    if (adBean != null && adBean.getBidBean() != null) {
                        adUrl = adBean.getBidBean().getAdurl();
                    }
                    if (TextUtils.isEmpty(adUrl)) {
                        onAdsLoadFailed(ErrorBuilder.build(206));
                        return;
                    }
                    // In layout mode, loading waits for impression().
                    if (!isLayout) {
                        loadUrl(mBannerView);
                    }

                    // Both kinds of ad use the WebView as the OM root view, but only non-video ads
                    // also hand it to the session as its web view.
                    if (!isVideo()) {
                        omSession.adRootView = mBannerView;
                        omSession.webView = mBannerView;
                    } else {
                        omSession.adRootView = mBannerView;
                    }

                    onRenderSuccess();
                    //add banner view
                    mContentLayout.addView(mBannerView, 0);
                } catch (Exception e) {
                    onAdsLoadFailed(ErrorBuilder.build(221, e.getMessage()));
                    DeveloperLog.LogE("BannerImp drawBanner error : " + e.getMessage());
                    CrashUtil.getSingleton().reportSDKException(e);
                }
            }
        };
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                destroyViewDelay(runnable);
            }
        });
    }

    /**
     * Builds the next hybrid view off-screen. It stays in nextAdView, outside any layout, until
     * onRenderSuccess swaps it in, so the current banner keeps showing in the meantime.
     */
    private void drawHybridBanner() {
        final Runnable runnable = () -> {
            AdBean adBean = mAdBean;
            if (!AdBean.isValid(adBean, getAdType())) {
                onAdsLoadFailed(ErrorBuilder.build(220));
                return;
            }
            try {
                // Discards any earlier pending view so only the latest load can be swapped in.
                destroyNextView();
                Configurations configurations = Preference.CONFIGURATION.getValue();
                int playerType = 0;
                if (configurations != null) {
                    playerType = configurations.getVideoPlayer();
                }
                DeveloperLog.LogD("video_play=" + playerType);
                // Player type 0 picks HybridAdView and type 1 picks HybridAdView2, each in its B
                // variant when the ad's preload flag is 0. A missing configuration counts as 0;
                // any other type returns with no view built.
                if (playerType == 0) {
                    if (adBean.getPreloadWebView() == 0) {
                        nextAdView = new BHybridAdView(mContext, this, false, this.remainReqTime);
                    } else {
                        nextAdView = new HybridAdView(mContext, this, false, this.remainReqTime);
                    }
                } else if (playerType == 1) {
                    try {
                        if (adBean.getPreloadWebView() == 0) {
                            nextAdView = new BHybridAdView2(mContext, this, false, this.remainReqTime);
                        } else {
                            nextAdView = new HybridAdView2(mContext, this, false, this.remainReqTime);
                        }
                    } catch (ReflectiveOperationException e) {
                        DeveloperLog.LogW("BannerImp drawBanner HybridAdView2 error, message: " + e.getMessage());
                        nextAdView = new HybridAdView(mContext, this, false,this.remainReqTime);
                    }
                } else {
                    return;
                }
                int[] sz = getSize(mContext);
                FrameLayout.LayoutParams webViewParams =
                        new FrameLayout.LayoutParams(
                                DensityUtil.dip2px(mContext, sz[0]),
                                DensityUtil.dip2px(mContext, sz[1]));
                webViewParams.gravity = Gravity.CENTER;
                // The listener, size, white background and click handler are set before loading,
                // because the view is added to a layout only later.
                nextAdView.getAdView().removeOnAttachStateChangeListener(BannerImp.this);
                nextAdView.getAdView().addOnAttachStateChangeListener(BannerImp.this);
                nextAdView.getAdView().setLayoutParams(webViewParams);
                nextAdView.getAdView().setBackgroundColor(Color.WHITE);
                nextAdView.getAdView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onAdsStartClicked();
                    }
                });
                nextAdView.loadPage();
            } catch (Exception e) {
                onAdsLoadFailed(ErrorBuilder.build(221, e.getMessage()));
                DeveloperLog.LogE("BannerImp drawBanner error : " + e.getMessage());
                CrashUtil.getSingleton().reportSDKException(e);
            }
        };
        MatThreadUtil.getInstance().runOnUiThread(runnable);
    }

    /**
     * Replaces the creative synchronously on the UI thread: destroyView empties mContentLayout,
     * and the new MRAID view is appended with no option views. A null content view returns
     * silently, and any Throwable is only reported, with no load failure callback.
     */
    private void drawMraidBanner() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    //先销毁，再创建
                    destroyView();
                    adView = AdViewHelper.createAdView(mContext, BannerImp.this,remainReqTime);
                    View adContentView = adView.getAdView();
                    if (adContentView == null) return;
                    adContentView.removeOnAttachStateChangeListener(BannerImp.this);
                    adContentView.addOnAttachStateChangeListener(BannerImp.this);
                    mContentLayout.addView(adContentView);
                    adView.loadPage();
                } catch (Throwable t) {
                    CrashUtil.getSingleton().reportSDKException(t);
                }
            }
        };
        MatThreadUtil.getInstance().runOnUiThread(runnable);
    }

    @MainThread
    private void setUpJsInterface() {
        if (mJsBridge == null) {
            mJsBridge = new JsBridge();
        }
        mJsBridge.injectJavaScript(mBannerView, "sdk");
        mJsBridge.setMessageListener(this);
        mJsBridge.setPlacementId(mPlacementId);
        mJsBridge.setAdType(getAdType());
    }

    @MainThread
    private void setUpWebClient() {
        if (mBannerWebClient == null) {
            mBannerWebClient = new BannerWebClient();
        }
        mBannerView.setWebViewClient(mBannerWebClient);
    }

    @MainThread
    private void addOptionView() {
        try {
            Context context = mContext;

            if (context == null) {
                return;
            }

            int[] sz = getSize(context);
            if (sz.length < 2) {
                return;
            }
            int width = sz[0];
            int height = sz[1];

            if (width >= SMALL_BANNER_WIDTH && height >= SMALL_BANNER_HEIGHT) {
                addOptionViewForNormal(context);
            } else {
                addOptionViewForSmall(context);
            }
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e);
        }
    }

    @MainThread
    private void addOptionViewForSmall(Context context) {
        try {
            LinearLayout layout = new LinearLayout(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.END;
            layout.setLayoutParams(params);
            mContentLayout.addView(layout);

            ImageView logo = ViewUtils.createSmallLogoView(context);
            logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view){
                    clickLogo();
                }
            });

            layout.addView(logo);
            OmFriendlyViewBean logoViewBean = new OmFriendlyViewBean(logo, FriendlyObstructionPurpose.OTHER);
            addOmidFriendlyObstructionView(logoViewBean);

            if (adOptions.isCanCloseAd()) {
                ImageView close = new ImageView(context);
                int bound = DensityUtil.dip2px(context, 14);
                LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(bound, bound);
                closeParams.leftMargin = DensityUtil.dip2px(context, 2);
                close.setLayoutParams(closeParams);
                close.setImageResource(IdentifierGetter.getDrawableId(context, "zmaticoo_ic_close_small", R.drawable.zmaticoo_ic_close_small));
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCloseReasonView(mContentLayout, true);
                    }
                });
                layout.addView(close);
                OmFriendlyViewBean closeViewBean = new OmFriendlyViewBean(close, FriendlyObstructionPurpose.CLOSE_AD);
                addOmidFriendlyObstructionView(closeViewBean);
            }
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e);
        }
    }

    @MainThread
    private void showCloseReasonView(ViewGroup container, boolean isSmall) {
        AdCloseView view = new AdCloseView(container.getContext(), isSmall);
        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        view.setCloseListener(new AdCloseListener() {
            @Override
            public void onClosed(CloseReason closeReason) {
                AdsUtil.callAdCloseReport(mAdBean, "close_template", closeReason.getReason(), getEventCommonParams());
                onAdsClosed();
            }

            @Override
            public void onCloseCancel() {
                container.removeView(view);
            }
        });
        container.addView(view);
        OmFriendlyViewBean closeViewBean = new OmFriendlyViewBean(view, FriendlyObstructionPurpose.CLOSE_AD);
        addOmidFriendlyObstructionView(closeViewBean);
    }

    @MainThread
    private void addOptionViewForNormal(Context context) {
        try {
            ImageView logo = ViewUtils.createLargeLogoView(context);
            logo.setOnClickListener(v -> clickLogo());
            mContentLayout.addView(logo);
            OmFriendlyViewBean logoViewBean = new OmFriendlyViewBean(logo, FriendlyObstructionPurpose.OTHER);
            addOmidFriendlyObstructionView(logoViewBean);

            if (adOptions.isCanCloseAd()) {
                ImageView close = new ImageView(context);

                int bound = DensityUtil.dip2px(context, 21);
                FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(bound, bound);
                closeParams.gravity = Gravity.END;
                close.setLayoutParams(closeParams);
                close.setImageResource(IdentifierGetter.getDrawableId(context, "zmaticoo_ic_native_close", R.drawable.zmaticoo_ic_native_close));
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCloseReasonView(mContentLayout, false);
                    }
                });

                mContentLayout.addView(close);
                OmFriendlyViewBean closeViewBean = new OmFriendlyViewBean(close, FriendlyObstructionPurpose.CLOSE_AD);
                addOmidFriendlyObstructionView(closeViewBean);
            }
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e);
        }
    }

    /**
     * Returns {width, height} in dp and overwrites mAdSize on every call. For example, banner info
     * of 300x250 gives {300, 250}, while a width of 0 or no placement gives AdSize.BANNER's size.
     */
    private int[] getSize(Context context) {
        Placement placement = PlacementUtils.getPlacement(mPlacementId);
        mAdSize = new AdSize(AdSize.BANNER.getWidth(), AdSize.BANNER.getHeight());
        if (placement != null) {
            BannerInfo bannerInfo = placement.getBannerInfo();
            // Placement dimensions are used only when both are nonzero. Otherwise the size keeps
            // AdSize.BANNER's values; the copy leaves the shared default unchanged.
            if (bannerInfo != null && bannerInfo.getWidth() != 0 && bannerInfo.getHeight() != 0) {
                mAdSize.setWidth(bannerInfo.getWidth());
                mAdSize.setHeight(bannerInfo.getHeight());
            }
        }
        return new int[]{mAdSize.getWidth(), mAdSize.getHeight()};
    }

    @Override
    protected PlacementInfo getPlacementInfo() {
        return new PlacementInfo(mPlacementId);
    }

    /**
     * Reports event 215, then event 217 with the template render duration added to the same map.
     */
    private void sendRenderEvent() {
        Map<String, Object> map = getEventCommonParams();
        AdsUtil.reportToServerEvent(215, false,map);
        map.put("duration", getTemplateRenderDuration());
        AdsUtil.reportToServerEvent(217, map);
    }

    /**
     * Translates bridge messages into OM session events. It does nothing without a session, and
     * unmatched methods fall through silently.
     */
    public void sendOmEvent(String method, JSONObject params) {
        OmSession omSession = getOmSession();
        if (null == omSession) return;
        switch (method) {
            case "click_event":
                omSession.sendEvent(new OmEvent("ad_video_click"));
                break;
            case "loaded_meta_data":
                if (isVideo() && params != null) {
                    // The duration arrives in seconds and optLong truncates it, so 15.5 becomes 15
                    // and is sent as 15000; a missing duration gives 0. The mute flag is passed as
                    // a float.
                    long duration = params.optLong("duration");
                    int mute = params.optInt("mute", 0);
                    omSession.sendEvent(new OmEvent("ad_video_start", (int) (duration * 1000), (float) mute));
                }
                break;
            case "video_first_quartile":
                omSession.sendEvent(new OmEvent("ad_video_first_quartile"));
                break;
            case "video_mid_point":
                omSession.sendEvent(new OmEvent("ad_video_mid_point"));
                break;
            case "video_third_quartile":
                omSession.sendEvent(new OmEvent("ad_video_third_quartile"));
                break;
            case "video_completed":
                omSession.sendEvent(new OmEvent("ad_video_complete"));
                break;
            case "video_skip":
                omSession.sendEvent(new OmEvent("ad_video_skip"));
                break;
            case "video_paused":
                omSession.sendEvent(new OmEvent("ad_video_pause"));
                break;
            case "video_resume":
                omSession.sendEvent(new OmEvent("ad_video_resume"));
                break;
            case "video_waiting":
                omSession.sendEvent(new OmEvent("ad_video_buffer_start"));
                break;
            case "video_buffering_ended":
                omSession.sendEvent(new OmEvent("ad_video_buffer_end"));
                break;
            case "trumpet":
                // An isMute of "0" maps to volume 1, and any other number maps to 0.
                float mute = Float.parseFloat(params.optString("isMute", "0"));
                omSession.sendEvent(new OmEvent("ad_video_volume", mute == 0 ? 1f : 0f));
                break;
        }
    }

    @Override
    public void onAdsShowed(View view) {
        if (SdkUtil.isExpire(mAdBean)) {
            onAdsShowFailed(ErrorBuilder.build(415));
        } else {
            super.onAdsShowed(mContentLayout);
        }
    }

    /**
     * Marks the render start and reports event 214 before loading. A missing bid returns without
     * any callback.
     */
    @MainThread
    public void loadUrl(WebView webView) {
        AdBean adBean = mAdBean;
        if (adBean == null || adBean.getBidBean() == null) {
            return;
        }
        setTemplateRenderStartTime();
        AdsUtil.reportToServerEvent(214, false, getEventCommonParams());
        Bidresp resp = adBean.getBidBean();
        String url = resp.getAdurl();
        DeveloperLog.LogD("start loadBannerUrl : " + url);

        reportLoadUrl();
        // Only the returned error decides failure: anything other than NORMAL fails the load with
        // 306.
        WebViewLoadError loadError = SdkUtil.loadWebView(webView, url, mAdBean, getAdType());
        if (loadError != WebViewLoadError.NORMAL) {
            onAdsLoadFailed(ErrorBuilder.build(306, loadError.getMessage()));
            return;
        }
    }


    @Override
    protected void callbackAdsShowed() {
        if (loadType != 1) {
            super.callbackAdsShowed();
        }
        if (!isBiddingRequest) {
            scheduleRefreshAd(autoRefreshSecond);
        }
    }

    @Override
    protected void callbackAdsShowFailed(com.dravivan.sdk.ad.utils.error.Error error) {
        if (loadType != 1) {
            super.callbackAdsShowFailed(error);
        }
    }

    @Override
    protected void impression(View view) {
        boolean isLoadUrl = isLayout && !isImpLoad && !isMraid() && !isHybrid(mAdBean);
        if (isLoadUrl && mBannerView != null) {
            isImpLoad = true;
            loadUrl(mBannerView);
        } else {
            reportLoadUrl();
            super.impression(view);
        }
    }
}
