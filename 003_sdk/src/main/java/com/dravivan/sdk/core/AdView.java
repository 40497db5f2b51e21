/*
 * Hosts an ad's HTML page in a WebView and turns WebView and JavaScript-bridge events into load,
 * show, click and close callbacks on the AbstractAdsManager. The constructor runs init, which
 * builds the page URL from the manager's ad bean and an orientation value, and a later loadPage
 * call creates the WebView, wires the client and bridge, and loads that URL. Readiness is tracked
 * in safeState, and for video ads a timeout runnable is posted that fails the load or show if
 * rendering does not finish in time. isError makes failure callbacks one-shot, and webViewFailed
 * decides which of the timeout or a WebView error reports first. onDestroy tears everything down
 * and clears the manager, after which every callback returns early.
 */
package com.dravivan.sdk.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.dravivan.sdk.R;
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.ad.utils.error.ErrorBuilder;
import com.dravivan.sdk.ad.utils.webview.BaseWebView;
import com.dravivan.sdk.ad.utils.webview.JsBridge;
import com.dravivan.sdk.ad.utils.webview.WebUtil;
import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.bean.Bidresp;
import com.dravivan.sdk.om.OmEvent;
import com.dravivan.sdk.om.OmFriendlyViewBean;
import com.dravivan.sdk.report.VastErrorReport;
import com.dravivan.sdk.utils.IdentifierGetter;
import com.dravivan.sdk.utils.SdkUtil;
import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.helper.AdsClickHelper;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.model.Configurations;
import com.dravivan.sdk.utils.prefs.Preference;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * The view has no (Context, AttributeSet) constructor, so it can only be built in code with a
 * manager.
 */
@SuppressLint("ViewConstructor")
public class AdView extends FrameLayout implements BaseAdView, JsBridge.MessageListener {

    protected static final String TAG = "AdView";

    /**
     * Wall-clock milliseconds recorded just before the page URL is handed to the WebView.
     */
    protected long adStartTime = 0;
    protected AdWebClient mWebClient = null;
    protected AdBean mAdBean;
    /**
     * Stays -1 until init copies the manager's type; it is kept after onDestroy so getJsScriptName
     * still gives the same name.
     */
    protected int adType = -1;
    protected AbstractAdsManager mAdsManager;
    protected FrameLayout mWebViewContainer;
    protected boolean isCloseCallBacked = false;
    /**
     * Set only by the "close_visible" bridge message and reset in onDestroy.
     */
    private boolean isBackEnable = false;
    protected JsBridge mJsBridge;
    protected String mPlacementId;
    protected BaseWebView mAdWebView;
    protected AdWebClient.Handler mWebViewHandler;
    protected ActivityHandler mActivityHandler = null;
    /**
     * Set by callbackAdLoad once the page is ready, so its render-success work runs at most once.
     */
    protected boolean isLoaded = false;
    protected String pageUrl;

    /**
     * Shared by the load-failure and show-failure callbacks: the first failure of either kind is
     * reported and later ones are dropped; it also stops loadPage from loading.
     */
    protected boolean isError = false;
    protected boolean isShowing = false;

    protected static final long RENDER_TIMEOUT = 20 * 1000; // 20s
    /**
     * Compared-and-set by both timeoutRun and webViewReceivedError, so only the first of those two
     * reports a failure.
     */
    protected final AtomicBoolean webViewFailed = new AtomicBoolean(false);
    /**
     * Holds the onLoad and page-finished flags; isReady reads its isWebViewLoaded result.
     */
    protected final AdCacheSafeBoolean safeState = new AdCacheSafeBoolean();

    protected long startLoadTime = 0;
    /**
     * Default render timeout for video ads; the constructor replaces it only with a positive
     * value, so 0 or -5 keep 20000 ms.
     */
    protected long mCacheTimeOut = RENDER_TIMEOUT;


    public AdView(@NonNull Context context, @NonNull AbstractAdsManager adsManager, long cacheTimeOut) {
        super(context);
        mAdsManager = adsManager;
        startLoadTime = System.currentTimeMillis();
        if (cacheTimeOut > 0) {
            mCacheTimeOut = cacheTimeOut;
        }
        // init may call callbackAdLoadFailed from inside the constructor; that sets isError, so a
        // later loadPage does nothing.
        init();
    }

    public WebView getWebview() {
        return mAdWebView;
    }

    public boolean isBackEnable() {
        return isBackEnable;
    }

    @Override
    public boolean isReady() {
        return safeState.isWebViewLoaded();
    }

    public JsBridge getJsBridge() {
        return mJsBridge;
    }

    public void setActivityHandler(ActivityHandler activityHandler) {
        mActivityHandler = activityHandler;
    }

    /**
     * Posted only for video ads in loadAdUrl; if it fires first it fails the show with 309 while
     * the ad is showing, otherwise the load with 410.
     */
    private final Runnable timeoutRun = new Runnable() {
        @Override
        public void run() {
            if (webViewFailed.compareAndSet(false, true)) {
                if (isShowing()) {
                    callbackAdShowFailed(ErrorBuilder.build(309));
                } else {
                    callbackAdLoadFailed(ErrorBuilder.build(410, 1));
                }
            }
        }
    };

    @SuppressLint("InflateParams")
    private void init() {

        mPlacementId = mAdsManager.mPlacementId;
        mWebViewHandler = new WebViewHandler();
        isCloseCallBacked = false;
        Configurations configurations = Preference.CONFIGURATION.getValue();
        if (configurations == null) {
            CrashUtil.getSingleton().reportSDKException("configurations is null", TAG + "-init");
        }
        // Missing configuration fails the load with 216 and returns, leaving pageUrl unset.
        if (mAdsManager == null || configurations == null) {
            callbackAdLoadFailed(ErrorBuilder.build(216, "AdView", 1));
            return;
        }
        adType = mAdsManager.getAdType();
        // Inflating with a null root drops the layout's own root params, so the root is added with
        // explicit MATCH_PARENT params.
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(getContext()).inflate(layoutId(), null, false);
        this.addView(rootView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mWebViewContainer = rootView.findViewById(IdentifierGetter.getId(getContext(), "layout_webview_container", R.id.layout_webview_container));
        mAdBean = mAdsManager.getAdBean();
        if (mAdBean == null) {
            callbackAdLoadFailed(ErrorBuilder.build(216, "AdView", 2));
            return;
        }
        // The page URL depends on the ad type; an empty result fails the load with 216 before any
        // WebView exists.
        pageUrl = mAdBean.getAdUrl(mAdsManager.getAdType());
        if (TextUtils.isEmpty(pageUrl)) {
            callbackAdLoadFailed(ErrorBuilder.build(216, "AdView", 3));
            return;
        }
        // The ad's own orientation wins when positive; otherwise the configuration's is used, so
        // ad 0 with config 2 gives 2.
        int ort = mAdBean.getOrt();
        if (ort <= 0) {
            ort = configurations.getOrt();
        }
        pageUrl = SdkUtil.handleAdUrl(getContext(), pageUrl, ort);
        DeveloperLog.LogD("pageUrl  = " + pageUrl);
    }

    @Override
    public void loadPage() {
        // If error, don't load page
        if (isError) {
            return;
        }
        initViewAndLoad(pageUrl);
    }

    @Override
    public View getAdView() {
        return this;
    }

    @Override
    public View getOmRegisterView() {
        return mAdWebView;
    }

    /**
     * Builds a fresh WebView on each call; any exception while wiring or loading fails the load
     * with 221 and is sent to the crash reporter.
     */
    protected void initViewAndLoad(String impUrl) {
        try {
            mAdWebView = new BaseWebView(getContext());
            if (mAdWebView.getParent() != null) {
                ((ViewGroup) mAdWebView.getParent()).removeView(mAdWebView);
            }
            mAdWebView.setBackgroundColor(Color.BLACK);
            mWebViewContainer.addView(mAdWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // For non-video ads, page finish is where the OM session gets this view and the
            // WebView, starts, and sends "ad_load" and "ad_impression".
            mWebClient = new AdWebClient(mWebViewHandler, mAdBean) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (!isVideo() && mAdsManager != null && mAdsManager.getOmSession() != null) {
                        mAdsManager.getOmSession().adRootView = getAdView();
                        mAdsManager.getOmSession().webView = mAdWebView;
                        mAdsManager.getOmSession().start(mAdsManager.getAdBean());
                        mAdsManager.getOmSession().sendEvent(new OmEvent("ad_load", false));
                        mAdsManager.getOmSession().sendEvent(new OmEvent("ad_impression"));
                    }
                }

                // After reporting the lost renderer locally and to the server, fails the show with
                // 312 while showing, otherwise the load with 418, and returns the superclass's
                // result.
                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    boolean result = super.onRenderProcessGone(view, detail);
                    AdsUtil.callReportRenderGone(mAdsManager, detail);
                    AdsUtil.callReportRenderGoneToServer(mAdsManager, detail);
                    if (isShowing()) {
                        callbackAdShowFailed(ErrorBuilder.build(312));
                    } else {
                        callbackAdLoadFailed(ErrorBuilder.build(418));
                    }
                    return result;
                }
            };
            mAdWebView.setWebViewClient(mWebClient);
            mAdWebView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAdsManager != null) {
                        mAdsManager.onAdsStartClicked();
                    }
                }
            });
            // The bridge is reused if it already exists; its listener is this view, so page
            // messages arrive in onReceiveMessage.
            if (mJsBridge == null) {
                mJsBridge = new JsBridge();
            }
            mJsBridge.setMessageListener(this);
            mJsBridge.injectJavaScript(mAdWebView, getJsScriptName());
            mJsBridge.setPlacementId(mPlacementId);
            mJsBridge.setAdType(adType);
            WebSettings webSettings = mAdWebView.getSettings();
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            // For video the flag is appended with '&', so "page?id=1" becomes
            // "page?id=1&preload=1"; other types keep the URL unchanged.
            impUrl = preloadSetForUrl(impUrl);
            adStartTime = System.currentTimeMillis();
            loadAdUrl(impUrl);
        } catch (Exception e) {
            DeveloperLog.LogE(e.getMessage());
            callbackAdLoadFailed(ErrorBuilder.build(221, e.getMessage()));
            CrashUtil.getSingleton().reportSDKException(e);
        }
    }

    private String preloadSetForUrl(String impUrl){
        if(isVideo()){
            impUrl += "&preload=1";
        }
        return impUrl;
    }

    /**
     * Returns false once onDestroy has cleared the manager.
     */
    protected boolean isVideo() {
        if (mAdsManager == null) {
            return false;
        }
        return mAdsManager.isVideo();
    }

    /**
     * Loads the URL, posts the video timeout on the UI thread, records the render start for the
     * duration report, sends event 214, and adds a page 'load' listener that calls
     * window.sdk.callOnLoad.
     */
    protected void loadAdUrl(String impUrl) throws Exception {
        mAdWebView.loadUrl(impUrl);
        DeveloperLog.LogD("AdView loadAdUrl:" + impUrl);
        if (isVideo() && mAdsManager != null) {
            // Re-defaults a non-positive timeout to 20 s before posting.
            if (mCacheTimeOut <= 0) {
                mCacheTimeOut = RENDER_TIMEOUT;
            }
            DeveloperLog.LogD("AdView loadAdUrl, mCacheTimeOut:" + mCacheTimeOut + "");
            MatThreadUtil.getInstance().runOnUiThread(timeoutRun, mCacheTimeOut);
        }
        if (mAdsManager != null) {
            // The start time set here is what getTemplateRenderDuration measures in
            // reportRenderSuccessEvent.
            mAdsManager.setTemplateRenderStartTime();
            AdsUtil.reportToServerEvent(214, false, mAdsManager.getEventCommonParams());
        }
        DeveloperLog.LogD("loadAdUrl called isVideo:" + isVideo());
        String onloadJsCode = "javascript:window.addEventListener('load', function(){window.sdk.callOnLoad()})";
        WebUtil.loadJsCode(onloadJsCode, mAdWebView);
    }

    /**
     * Dispatches bridge messages by event name; unknown names are ignored.
     */
    @Override
    public void onReceiveMessage(String event, JSONObject data) {
        if ("close".equals(event)) {
            String position = "click";
            // Without data the close position is "click"; with data, a missing "position" key
            // gives an empty string.
            if (data != null) {
                position = data.optString("position");
            }
            close(position, true);
        } else if ("close_visible".equals(event)) {
            // Here data must be non-null; visible equal to 1 enables back, any other or missing
            // value disables it.
            isBackEnable = data.optInt("visible", 0) == 1;
        } else if ("click".equals(event)) {
            String position = data.optString("position");
            String clickUrl = data.optString("url");
            click(position, clickUrl);
        } else if ("js_load_success".equals(event)) {
            // no need to do anything
        } else if ("js_load_failed".equals(event)) {
            String errorMsg = "";
            if (data != null) {
                errorMsg = data.optString("message");
            }
            DeveloperLog.LogD(TAG, "js_load_failed errorMsg=" + errorMsg);
            // Reports the failure to the server, then fails the show with 306 while showing,
            // otherwise the load with 216, carrying the page's message.
            AdsUtil.callReportRenderFailToServer(mAdsManager, "js_load_failed");
            if (isShowing()) {
                callbackAdShowFailed(ErrorBuilder.build(306, errorMsg));
            } else {
                callbackAdLoadFailed(ErrorBuilder.build(216, errorMsg));
            }
        } else if ("onLoad".equals(event)) {
            // Marks onLoad, then callbackAdLoad proceeds only if isReady is now true.
            safeState.setOnLoad(true);
            callbackAdLoad();
        }
    }

    /**
     * The closed flag only decides whether the host page is closed; the close report is sent
     * whenever a manager is present.
     */
    public void close(String position, boolean closed) {
        if (mActivityHandler != null && closed) {
            mActivityHandler.closePage();
        }
        if (mAdsManager == null) {
            return;
        }
        AdsUtil.callAdCloseReport(mAdBean, position, null, mAdsManager.getEventCommonParams());
    }

    protected void click(String position, String clickUrl) {
        click(position, clickUrl, true);
    }

    /**
     * When checkRedirectAndReport returns true the click stops here; otherwise it is handled and,
     * if callback is set, reported and passed to the manager.
     */
    protected void click(String position, String clickUrl, boolean callback) {
        if (WebUtil.checkRedirectAndReport(mAdWebView, mAdBean, clickUrl)) {
            DeveloperLog.LogD("click, but not click Redirect, return");
            return;
        }
        AdsClickHelper.getInstance().handleAdsClick(getContext(), clickUrl, mAdBean, mAdsManager.getAdType());
        if (callback) {
            AdsUtil.callAdClickReport(mAdBean, mAdsManager.getChildAdType(), position, mAdsManager.getEventCommonParams());
            callbackAdClick();
        }
    }

    /**
     * "adBridge" for interactive ads and "sdk" otherwise; the same name is used to inject the
     * bridge and later to destroy the WebView.
     */
    private String getJsScriptName() {
        if (mAdsManager != null && mAdsManager.getAdType() == DravivanAdNetworkManager.AD_TYPE_INTERACT) {
            return "adBridge";
        }
        // Once onDestroy has cleared the manager, the ad type kept from it.
        return adType == DravivanAdNetworkManager.AD_TYPE_INTERACT ? "adBridge" : "sdk";
    }

    protected int layoutId() {
        return IdentifierGetter.getLayoutId(getContext(), "zmaticoo_activity_ads", R.layout.zmaticoo_activity_ads);
    }

    /**
     * onResumed and onPaused forward lifecycle to the page as "resumeAd" and "pauseAd"; both do
     * nothing after onDestroy has released the bridge.
     */
    public void onResumed() {

        if (mJsBridge != null) {
            mJsBridge.reportEvent("resumeAd");
        }
    }

    public void onPaused() {

        if (mJsBridge != null) {
            mJsBridge.reportEvent("pauseAd");
        }
    }

    /**
     * Clicks reported by the WebView client are always recorded with position "picture".
     */
    protected void onH5Clicked() {
        AdsUtil.callAdClickReport(mAdBean, mAdsManager.getChildAdType(), "picture", mAdsManager.getEventCommonParams());
        callbackAdClick();
    }

    /**
     * Forwards only when the bean has a view, wrapping view and purpose in a new bean.
     */
    protected void addOmidFriendlyObstructionView(OmFriendlyViewBean info) {
        if (mAdsManager != null) {
            if (info.view != null) {
                mAdsManager.addOmidFriendlyObstructionView(new OmFriendlyViewBean(info.view, info.purpose));
            }
        }
    }

    /**
     * Implemented by the hosting screen; closePage is called on a close message and on show
     * failure.
     */
    public interface ActivityHandler {

        void closePage();
    }

    /**
     * Receives AdWebClient events and turns them into safeState updates and callbacks.
     */
    private class WebViewHandler implements AdWebClient.Handler {

        @Override
        public void webViewPageStarted(WebView webView) {

            DeveloperLog.LogD(TAG, "webViewPageStarted");
            // Clearing the flag on each page start means a reload needs a fresh finish before
            // isReady can hold again.
            safeState.setLoadFinish(false);
        }

        @Override
        public void webViewPageFinished(WebView webView) {

            DeveloperLog.LogD(TAG, "webViewPageFinished ");
            safeState.setLoadFinish(true);
            callbackAdLoad();
        }

        @Override
        public void webViewReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            DeveloperLog.LogE("webViewReceivedError :" + errorCode + " Description:" + description + ", failingUrl:" + failingUrl);
            // If timeoutRun has already fired, this error is logged but not reported.
            if (webViewFailed.compareAndSet(false, true)) {
                if (!isShowing()) {
                    callbackAdLoadFailed(ErrorBuilder.build(216, "AdView", 4));
                } else {
                    callbackAdShowFailed(ErrorBuilder.build(413, "AdView", 1));
                }
            }
        }

        /**
         * error when load big url
         */
        @Override
        public void webViewBigFailed(WebView webView, String url) {
            // The bid bean is passed as null when the ad bean is missing.
            Bidresp bidBean = null;
            if (mAdBean != null) {
                bidBean = mAdBean.getBidBean();
            }
            VastErrorReport.reportErrorForBig(bidBean, url);
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void webViewExposureChange(WebView webView, boolean visibility) {
            DeveloperLog.LogD(TAG, String.format("webViewExposureChange visible:%b", visibility));
            // Each time the WebView becomes visible, "sdkStartAd" is sent to the page.
            if (visibility && mJsBridge != null) {
                mJsBridge.reportEvent2("sdkStartAd");
            }
        }

        @Override
        public void webViewOnClick(WebView view) {
            onH5Clicked();
        }
    }

    /**
     * True if the own flag is set or the manager is in either showing state; false after onDestroy
     * unless the own flag is set.
     */
    protected boolean isShowing() {
        if (isShowing) {
            return true;
        }
        AbstractAdsManager manager = mAdsManager;
        return manager != null && (manager.isFullScreenInShowing() || manager.isInShowing());
    }

    /**
     * Sends event 215, then adds "duration" to the same params map and sends event 217.
     */
    public void reportRenderSuccessEvent() {
        if (mAdsManager == null || mAdBean == null) {
            return;
        }
        Map<String, Object> params = mAdsManager.getEventCommonParams();
        // render success
        AdsUtil.reportToServerEvent(215, false, params);

        params.put("duration", mAdsManager.getTemplateRenderDuration());
        // render suc duration
        AdsUtil.reportToServerEvent(217, params);
    }

    /**
     * Called from both page finish and the onLoad message; the first call that finds isReady true
     * does the work and later ones stop at isLoaded. Only video ads clear the timeout and report
     * render success; other types just set isLoaded.
     */
    protected void callbackAdLoad() {
        if (mAdsManager == null) {
            return;
        }
        if (!isReady()) {
            return;
        }
        if (isLoaded) {
            return;
        }
        if (isVideo()) {
            clearTimeOut();
            reportRenderSuccessEvent();
            mAdsManager.onRenderSuccess();
        }
        isLoaded = true;
    }

    /**
     * Sets isError before notifying, so a second load or show failure is dropped.
     */
    protected void callbackAdLoadFailed(com.dravivan.sdk.ad.utils.error.Error error) {
        if (mAdsManager == null) {
            return;
        }
        if (isError) {
            return;
        }
        isError = true;
        mAdsManager.onAdsLoadFailed(error);
    }

    /**
     * Skips the show callback while the manager is already showing.
     */
    protected void callbackAdShow() {
        if (mAdsManager == null) {
            return;
        }
        if (mAdsManager.isInShowing()) {
            return;
        }
        mAdsManager.onAdsShowed(this);
    }

    /**
     * Besides notifying the manager, closes the hosting page.
     */
    protected void callbackAdShowFailed(com.dravivan.sdk.ad.utils.error.Error error) {
        if (mAdsManager == null) {
            return;
        }
        if (isError) {
            return;
        }
        isError = true;
        mAdsManager.onAdsShowFailed(error);
        if (mActivityHandler != null) {
            mActivityHandler.closePage();
        }
    }

    protected void callbackAdClick() {
        if (mAdsManager == null) {
            return;
        }
        mAdsManager.onAdsClicked();
    }

    public void clearTimeOut() {
        MatThreadUtil.getInstance().removeFromUIThread(timeoutRun);
    }

    /**
     * Resets the load flags first so isReady is false during teardown.
     */
    @Override
    public void onDestroy() {

        safeState.setOnLoad(false);
        safeState.setLoadFinish(false);
        if (mWebViewContainer != null) {
            mWebViewContainer.removeAllViews();
        }
        ViewParent parent = getParent();
        // This removes every child of the parent, not just this view.
        if (getParent() != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeAllViews();
        }
        if (mJsBridge != null) {
            mJsBridge.release();
            mJsBridge = null;
        }
        clearTimeOut();

        if (mAdsManager != null && mAdsManager.getOmSession() != null) {
            mAdsManager.getOmSession().end();
        }

        // The WebView is destroyed one second later on the main looper; by then the manager is
        // null, so getJsScriptName falls back to the stored adType.
        if (mAdWebView != null) {
            android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                if (mAdWebView != null) {
                    mAdWebView.destroy(getJsScriptName());
                }
                mAdWebView = null;
            }, 1000);
        }
        // With the manager cleared, every callback method returns early.
        mAdsManager = null;
        mWebClient = null;
        mActivityHandler = null;
        mWebViewHandler = null;
        isBackEnable = false;
    }
}
