/*
 * Shows one ad full screen in a web view for the placement id passed in the launching intent,
 * reporting each outcome to the ads manager registered for that placement. onCreate resolves the
 * manager, checks the ad data and stored configuration, and requests an orientation. It then
 * builds the views right away, or waits for the rotation: either onConfigurationChanged or a
 * 1.6-second timer builds them, whichever runs first. initView adds a logo, the web view with its
 * JS bridge and client, and an optional click-blocking overlay. Show, click, close and failure
 * results are posted to the manager on the UI thread. onDestroy tears down the timer, bridge,
 * measurement session and, a second later, the web view, then closes and destroys the manager.
 */
package com.dravivan.sdk.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.iab.omid.library.zmaticoo.adsession.FriendlyObstructionPurpose;
import com.dravivan.sdk.R;
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.ad.utils.OrientationUtils;
import com.dravivan.sdk.ad.utils.error.ErrorBuilder;
import com.dravivan.sdk.ad.utils.webview.BaseWebView;
import com.dravivan.sdk.ad.utils.webview.BaseWebViewClient;
import com.dravivan.sdk.ad.utils.webview.JsBridge;
import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.om.OmEvent;
import com.dravivan.sdk.om.OmFriendlyViewBean;
import com.dravivan.sdk.utils.DensityUtil;
import com.dravivan.sdk.utils.IdentifierGetter;
import com.dravivan.sdk.utils.ResUtil;
import com.dravivan.sdk.utils.SdkUtil;
import com.dravivan.sdk.utils.ViewUtils;
import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.error.WebViewLoadError;
import com.dravivan.sdk.utils.lifecycle.ActLifecycle;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.model.Configurations;
import com.dravivan.sdk.utils.prefs.Preference;
import com.dravivan.sdk.view.ClickBlockView;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Implements JsBridge.MessageListener so the page's "image_imp" message can trigger the show
 * callback, and AdPage so callers can reach the manager through getAdsManager.
 */
public class AdActivity extends Activity implements JsBridge.MessageListener, AdPage {

    protected FrameLayout mAdRootView;
    protected FrameLayout mAdWebViewContainer;
    protected BaseWebView mAdWebView;
    protected JsBridge mJsBridge;
    protected String mPlacementId;
    /**
     * Looked up through CallbackBridge by placement id and set to null at the end of onDestroy,
     * which is why every callback and posted runnable checks it for null again.
     */
    protected AbstractAdsManager mAdsManager;
    protected AdBean mAdBean;
    private Configurations configurations;
    // is close callbacked or not
    protected boolean isCloseCallbacked = false;
    /**
     * Stays -1 when the intent has no "adType" extra; getJsScriptName falls back to it once the
     * manager has been cleared.
     */
    protected int adType = -1;
    /**
     * compareAndSet on this flag lets the web client report error 413 at most once for this
     * activity, however many errors arrive; it is never reset.
     */
    private final AtomicBoolean webViewFailed = new AtomicBoolean(false);

    /**
     * Kept so the measurement session can receive the ad's root layout when the page finishes.
     */
    private ViewGroup rootView;
    /**
     * Set in onCreate and cleared by whichever of onConfigurationChanged and the timer's onFinish
     * runs first; the later one then sees false and skips initView, so the views are built once
     * for each wait.
     */
    private volatile boolean orientationChange = false;// waiting for the requested orientation

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The placement id extra is required; "adType" is optional.
        Intent intent = getIntent();
        // full screen display
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // With no placement id no manager can be found, so the activity finishes without reporting
        // anything.
        mPlacementId = intent.getStringExtra("placementId");
        if(TextUtils.isEmpty(mPlacementId)) {
            // placement id error
            finish();
            return;
        }
        mAdsManager = CallbackBridge.getListener(mPlacementId);
        if (mAdsManager == null) {
            finish();
            return;
        }
        adType = intent.getIntExtra("adType", -1);
        // From here failures go through callbackAdShowFailedOnUIThread, which already calls finish
        // itself.
        mAdBean = mAdsManager.getAdBean();
        if (mAdBean == null) {
            callbackAdShowFailedOnUIThread(ErrorBuilder.build(306, "Show failed: mAdBean is null"));
            finish();
            return;
        }
        configurations = Preference.CONFIGURATION.getValue();
        if(configurations == null) {
            CrashUtil.getSingleton().reportSDKException("configurations is null", "AdActivity-onCreate");
            callbackAdShowFailedOnUIThread(ErrorBuilder.build(306, "Show failed: configurations is null"));
            finish();
            return;
        }
        try {
            int currentOrientation = getResources().getConfiguration().orientation;
            int requestOrientation;

            // with configuration orientation 3, the ad's own orientation takes precedence when set
            if (configurations.getOrt() == 3 && mAdBean.getOrt() > 0) {
                // For example, configuration orientation 3 with ad orientation 2 requests
                // orientation 2; with ad orientation 0 the configuration value 3 is passed
                // instead.
                requestOrientation = OrientationUtils.getRequestedOrientationType(this, mAdBean.getOrt());
            } else {
                requestOrientation = OrientationUtils.getRequestedOrientationType(this, configurations.getOrt());
            }

            setRequestedOrientation(requestOrientation);
            // Views are built at once when the mapped value is not positive or already equals the
            // current orientation, since no configuration change is then expected.
            int orientation = OrientationUtils.getOrientationType(requestOrientation);
            if (orientation > 0 && currentOrientation != orientation) {
                orientationChange = true;
                // The timer runs for 1600 ms and ticks every 200 ms. Each tick stops it once
                // onConfigurationChanged has cleared the flag. If no change arrives within 1.6 s,
                // onFinish builds the views anyway.
                countDown = new CountDownTimer(1600, 200) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (!orientationChange) {
                            countDown.cancel();
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Checking the flag here stops the views from being built a second time
                        // when onConfigurationChanged has already built them.
                        if (orientationChange) {
                            orientationChange = false;
                            initView();
                        }

                        DeveloperLog.LogE("countdown end " + System.currentTimeMillis());
                    }
                };
                countDown.start();
                DeveloperLog.LogE("countdown start " + System.currentTimeMillis());
            } else {
                initView();
            }
            // Customize activity switch animation
            createAndCloseAnim();
        } catch (Throwable e) {
            DeveloperLog.LogD("BaseActivity", e);
            CrashUtil.getSingleton().reportSDKException(e, "AdsActivity_onCreate");
            callbackAdShowFailedOnUIThread(ErrorBuilder.build(307, e.getMessage()));
            finish();
        }
    }

    /**
     * The layout is looked up by name with the bundled R id as fallback; subclasses can override
     * this to use another layout.
     */
    protected int layoutId() {
        return IdentifierGetter.getLayoutId(this, "zmaticoo_activity_ads", R.layout.zmaticoo_activity_ads);
    }

    public void initView() {
        // Each call inflates a new layout and replaces the content, so the root, container and web
        // view fields all point at the latest views.
        rootView = (ViewGroup) LayoutInflater.from(this).inflate(layoutId(), null, false);
        setContentView(rootView);
        mAdRootView =  rootView.findViewById(IdentifierGetter.getId(this, "layout_ad_root", R.id.layout_ad_root));

        View logoView = ViewUtils.createLargeLogoView(this);

        // Margins are set only when the logo already carries FrameLayout params; otherwise addView
        // gives it the container's default params.
        if (logoView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) logoView.getLayoutParams();
            lp.leftMargin = DensityUtil.dip2px(this, 12);
            lp.bottomMargin = DensityUtil.dip2px(this, 8);
        }
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdsManager != null) {
                    mAdsManager.clickLogo();
                }
            }
        });
        mAdRootView.addView(logoView);
        // Registering the logo as a friendly obstruction tells the measurement session that it is
        // not covering the ad.
        addOmidFriendlyObstructionView(new OmFriendlyViewBean(logoView, FriendlyObstructionPurpose.OTHER));

        mAdWebViewContainer = rootView.findViewById(IdentifierGetter.getId(this, "layout_webview_container", R.id.layout_webview_container));
        // Reset so the close callback can be sent for the views being built now.
        isCloseCallbacked = false;
        String impUrl = mAdBean.getAdUrl(mAdsManager.getAdType());
        // An empty URL reports error 306, and the activity finishes before any web view is
        // created.
        if(TextUtils.isEmpty(impUrl)) {
            callbackAdShowFailedOnUIThread(ErrorBuilder.build(306, "Show failed: impUrl is empty"));
            return;
        }
        // The ad's own orientation wins when positive. For example, ad orientation 0 with
        // configuration orientation 1 passes 1 to handleAdUrl.
        int ort = mAdBean.getOrt();
        if (ort <= 0) ort = configurations.getOrt();
        impUrl = SdkUtil.handleAdUrl(this,impUrl,ort);
        DeveloperLog.LogD("impUrl  = " + impUrl);
        initViewAndLoad(impUrl);
        // Added after the web view, so the FrameLayout container draws the blocker above it.
        addClickBlockView();
    }

    /**
     * Ignores null data or a null view, and does nothing once the manager is gone. Otherwise it
     * passes the manager a new bean built from the same view and purpose.
     */
    private void addOmidFriendlyObstructionView(OmFriendlyViewBean data) {
        if (mAdsManager != null) {
            if (data != null && data.view != null) {
                mAdsManager.addOmidFriendlyObstructionView(new OmFriendlyViewBean(data.view, data.purpose));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        DeveloperLog.LogD("onConfigurationChanged orientation=" + getResources().getConfiguration().orientation + ",orientationChange=" + orientationChange);
        // The first configuration change during an orientation wait builds the views. Clearing the
        // flag makes the timer's onFinish skip its own initView.
        if (orientationChange) {
            orientationChange = false;
            initView();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public AbstractAdsManager getAdsManager() {
        return mAdsManager;
    }

    protected void initViewAndLoad(String impUrl) {
        // A new web view fills the container with a black background until the page draws.
        mAdWebView = new BaseWebView(this);
        if(mAdWebView.getParent() != null) {
            ViewGroup group = (ViewGroup) mAdWebView.getParent();
            group.removeView(mAdWebView);
        }
        mAdWebView.setBackgroundColor(Color.BLACK);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mAdWebViewContainer.addView(mAdWebView, params);
        mAdWebView.setWebViewClient(new AdWebClient(mAdBean) {

            @Override
            public void onPageFinished(WebView webview, String url) {
                super.onPageFinished(webview, url);
                // On page finish, the session gets the web view and root layout, is started with
                // the ad bean, and is sent "ad_load" followed by "ad_impression".
                if (mAdsManager != null) {
                    mAdsManager.getOmSession().webView = mAdWebView;
                    mAdsManager.getOmSession().adRootView = rootView;
                    mAdsManager.getOmSession().start(mAdsManager.getAdBean());
                    mAdsManager.getOmSession().sendEvent(new OmEvent("ad_load", false));
                    mAdsManager.getOmSession().sendEvent(new OmEvent("ad_impression"));
                }
            }

            @Override
            public void onReceivedError(WebView webview, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(webview, errorCode, description, failingUrl);
                DeveloperLog.LogD("onReceivedError, errorCode = " + errorCode + "   description = " + description + "   failingUrl = " + failingUrl);
                // Only the first error reaches the show-failed path, which finishes the activity.
                if(webViewFailed.compareAndSet(false, true)) {
                    callbackAdShowFailedOnUIThread(ErrorBuilder.build(413));
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The lost render process is reported locally and to the server, then surfaced as
                // error 312; the base client's return value is passed through.
                boolean rst = super.onRenderProcessGone(view, detail);
                AdsUtil.callReportRenderGone(mAdsManager, detail);
                AdsUtil.callReportRenderGoneToServer(mAdsManager, detail);
                callbackAdShowFailedOnUIThread(ErrorBuilder.build(312));
                return rst;
            }
        });
        // The bridge is reused if one exists; the injected script name comes from getJsScriptName.
        if (mJsBridge == null) {
            mJsBridge = new JsBridge();
        }
        mJsBridge.setMessageListener(this);
        mJsBridge.injectJavaScript(mAdWebView, getJsScriptName());
        mJsBridge.setPlacementId(mPlacementId);
        mJsBridge.setAdType(adType);
        mAdWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // A click on the web view itself only notifies the manager that a click started.
        mAdWebView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mAdsManager != null) {
                    mAdsManager.onAdsStartClicked();
                }
            }
        });
    }

    /**
     * Records a render start time, which onReceiveMessage later reads as the template render
     * duration. Sends event 214 before loading, and reports any result other than NORMAL as error
     * 306 with that result's message.
     */
    protected void loadAdUrl(String impUrl) throws Exception{
        if (mAdsManager == null) return;
        mAdsManager.reportLoadUrl();
        mAdsManager.setTemplateRenderStartTime();
        AdsUtil.reportToServerEvent(214, false, mAdsManager.getEventCommonParams());
        WebViewLoadError rst = SdkUtil.loadWebView(mAdWebView, impUrl, mAdBean, mAdsManager.getAdType());
        if (rst != WebViewLoadError.NORMAL) {
            callbackAdShowFailedOnUIThread(ErrorBuilder.build(306, rst.getMessage()));
        }
    }

    @Override
    public void onReceiveMessage(String method, JSONObject json) {
        DeveloperLog.LogD("onReceiveMessage method=" + method);
        if ("image_imp".equals(method)) {
            callbackAdShowOnUIThread();
            if (mAdsManager != null) {
                Map<String, Object> rpMap = mAdsManager.getEventCommonParams();
                AdsUtil.reportToServerEvent(215, false,mAdsManager.getEventCommonParams());
                long renderTime = mAdsManager.getTemplateRenderDuration();
                DeveloperLog.LogD("templateRenderDuration=" + renderTime);
                // The render duration is added to the parameters sent with event 217, after event
                // 215 has been sent.
                rpMap.put("duration", renderTime);
                AdsUtil.reportToServerEvent(217, rpMap);
            }
        }
    }

    // -------------------callback to developer-------------------

    protected void callbackAdShowOnUIThread() {
        // Checked before posting to skip needless work, and again inside run because onDestroy may
        // clear the manager before the runnable executes.
        if(mAdsManager == null) {
            return;
        }
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mAdsManager != null) {
                    mAdsManager.onAdsShowed(mAdRootView);
                }
            }
        });
    }
    protected void callbackTempShowLayout() {
        if(mAdsManager == null) {
            return;
        }
        mAdsManager.tempShowLayout();
    }
    protected void callbackAdCloseOnUIThread() {
        // The flag lets this path call onAdsClosed at most once, and it is set only when a manager
        // is present to receive the call.
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isCloseCallbacked) {
                    return;
                }
                if(mAdsManager != null) {
                    isCloseCallbacked = true;
                    mAdsManager.onAdsClosed();
                }
            }
        });
    }
    protected void callbackAdClickOnUIThread() {
        if(mAdsManager == null) {
            return;
        }
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mAdsManager != null) {
                    mAdsManager.onAdsClicked();
                }
            }
        });
    }
    protected void callbackAdShowFailedOnUIThread(final com.dravivan.sdk.ad.utils.error.Error error) {
        // finish runs first and regardless of the manager, so a show failure always closes the
        // activity; the error is delivered later on the UI thread.
        finish();
        if(mAdsManager == null) {
            return;
        }
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mAdsManager != null) {
                    mAdsManager.onAdsShowFailed(error);
                }
            }
        });
    }

    // webviewclient
    protected static class AdWebClient extends BaseWebViewClient {
        private static final String TAG = "AdActivity-AdWebClient";
        /**
         * Held so handleUrlLoading can use the ad's data when deciding how to open a link.
         */
        private final AdBean adBean;

        public AdWebClient(AdBean adBean) {
            this.adBean = adBean;
        }

        @Override
        public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webview, errorCode, description, failingUrl);
            DeveloperLog.LogD(TAG, "onReceivedError " + " description=" + description);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            DeveloperLog.LogD(TAG, "onReceivedHttpError, errorResponse = " + errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            String errorStr = "";
            if (error != null) {
                errorStr = error.toString();
            }
            DeveloperLog.LogD("onReceivedSslError error" + errorStr);
        }

        /**
         * Always returns true, so the web view never follows a link on its own. The base client
         * gets the first chance to handle it. A click is reported only when handleUrlLoading says
         * the link left the page, and exceptions are logged without changing the result.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            DeveloperLog.LogE("shouldOverrideUrlLoading url = " + url);
            if(super.shouldOverrideUrlLoading(view, url)) {
                return true;
            }
            try {
                boolean jumpOutSite = handleUrlLoading(view, url, adBean);
                if(jumpOutSite) {
                    callbackH5Click();
                }
            } catch (Exception e) {
                DeveloperLog.LogE("shouldOverrideUrlLoading error: ", e);
                CrashUtil.getSingleton().reportSDKException(e, "AdsActivity_AdWebClient");
            }
            return true;
        }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            long startTime = System.currentTimeMillis();
            DeveloperLog.LogD("1shouldInterceptRequest start url:" + url);
            // Locally served resources are tried first; when ResUtil returns null the base client
            // handles the request. Timing is logged only for local hits.
            WebResourceResponse result = ResUtil.shouldInterceptRequest(view, url);
            if (result != null) {
                DeveloperLog.LogD("1shouldInterceptRequest result url:" + url + " cost " + (System.currentTimeMillis() - startTime) + "   response = " + result);
            }
            return result == null ? super.shouldInterceptRequest(view, url) : result;
        }

        private void callbackH5Click() {
            // The static client holds no activity, so it looks up the current activity from
            // ActLifecycle; if that is not an AdActivity the click goes unreported.
            try {
                Activity aliveActivity = ActLifecycle.getInstance().getActivity();
                if(aliveActivity instanceof AdActivity) {
                    ((AdActivity) aliveActivity).onH5Clicked();
                }
            } catch(Exception e) {
                CrashUtil.getSingleton().reportSDKException(e, "callbackH5Click");
            }

        }
    }

    protected void onH5Clicked() {
        // Reports the click with source "picture", using the manager's child ad type and common
        // event parameters.
        AdsUtil.callAdClickReport(mAdBean, mAdsManager.getChildAdType(), "picture", mAdsManager.getEventCommonParams());
    }

    /**
     * Lets onDestroy tell a destroy caused by finish from one that happens while an orientation
     * wait is still open.
     */
    private boolean isCallFinish = false;

    @Override
    public void finish() {
        isCallFinish = true;
        super.finish();
        // The same slide animation pair is applied after super.finish as on opening.
        createAndCloseAnim();
    }

    public void createAndCloseAnim() {
        overridePendingTransition(
                IdentifierGetter.getAnimId(this, "zmaticoo_slide_in_left", R.anim.zmaticoo_slide_in_left),
                IdentifierGetter.getAnimId(this, "zmaticoo_slide_out_right", R.anim.zmaticoo_slide_out_right));
    }

    /**
     *  get a js method name
     * @return
     *      adBridge for ad type 5, sdk otherwise
     */
    private String getJsScriptName() {
        if(mAdsManager != null) {
            if(mAdsManager.getAdType() == DravivanAdNetworkManager.AD_TYPE_INTERACT) {
                return "adBridge";
            }
        }
        // After the manager is cleared (teardown), the ad type that the intent took from it.
        return adType == DravivanAdNetworkManager.AD_TYPE_INTERACT ? "adBridge" : "sdk";
    }
    /**
     * Stays null unless onCreate started an orientation wait; onDestroy cancels it if present.
     */
    private CountDownTimer countDown;
    /**
     * Adds a view over the web view that blocks clicks outside the configured range (child ad type 7)
     */
    private void addClickBlockView(){
        // The overlay is added only for child ad type 7, when a bid bean exists and its range
        // ratio is below 1. For example, ratio 0.6 adds the overlay and ratio 1.0 returns early.
        if (mAdsManager == null) return;
        int childType = mAdsManager.getChildAdType();
        DeveloperLog.LogD("addClickBlockView, childType = " + childType);
        if (childType != 7) return;
        if(mAdBean == null) {
            return;
        }
        if(mAdBean.getBidBean() == null) {
            return;
        }
        if(mAdBean.getBidBean().getRangeRatio() >= 1) { // no block
            return;
        }
        ClickBlockView clickBlockView = new ClickBlockView(this);
        clickBlockView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mAdWebViewContainer.addView(clickBlockView);
        // blank area belongs to other
        addOmidFriendlyObstructionView(new OmFriendlyViewBean(clickBlockView, FriendlyObstructionPurpose.NOT_VISIBLE));
        clickBlockView.updateConfig(mAdBean.getBidBean().getRange(), mAdBean.getBidBean().getRangeRatio());
    }

    @Override
    protected void onDestroy() {
        // Every throwable is swallowed here so that super.onDestroy and the manager teardown below
        // still run.
        try {
            if (countDown != null) {
                countDown.cancel();
            }
            if (mAdWebViewContainer != null) {
                mAdWebViewContainer.removeAllViews();
            }
            if (mJsBridge != null) {
                mJsBridge.release();
                mJsBridge = null;
            }
            if (mAdsManager != null && mAdsManager.getOmSession() != null) {
                mAdsManager.getOmSession().end();
            }
            if (mAdWebView != null) {
                // The web view is stopped and destroyed one second later on the main looper. The
                // lambda reads the field when it runs, and getJsScriptName falls back to adType by
                // then because the manager has been cleared.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.postDelayed(() -> {
                    if (mAdWebView != null) {
                        mAdWebView.stopLoading();
                        mAdWebView.removeJavascriptInterface("playin");
                        mAdWebView.destroy(getJsScriptName());
                    }
                }, 1000);
            }
        } catch (Throwable e) {

        }
        super.onDestroy();
        // still waiting for an orientation change and not finished: skip close handling
        if (orientationChange && !isCallFinish) {
            return;
        }

        // Teardown order: close without callback, destroy without the flag, send onAdsClosed, then
        // drop the reference so later callbacks do nothing.
        if (mAdsManager != null) {
            mAdsManager.onAdsClosedNotCallback();
            mAdsManager.destroy(false);
            mAdsManager.onAdsClosed();
        }
        mAdsManager = null;
    }
}
