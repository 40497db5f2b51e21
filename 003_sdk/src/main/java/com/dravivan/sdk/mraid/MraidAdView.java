/*
 * Hosts a web view that loads an MRAID creative and turns the page's lifecycle into ad events on
 * an AbstractAdsManager. loadPage arms a timeout on the UI thread and starts the load. The inner
 * web client's onPageFinished leads to onPageLoaded, which cancels the timeout and marks the view
 * rendered. Page errors, a dead renderer and the timeout all go through callbackFailed, which
 * reports only once. MraidAdViewDelegate runs the bridge and calls the CommandListener methods for
 * open, close, custom close and orientation. An interstitial's activity must build the layout
 * through getInterstitialLayout and forward resume and pause; a banner follows window attach and
 * detach, and onDestroy silences every later callback.
 */
package com.dravivan.sdk.mraid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dravivan.sdk.R;
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.ad.utils.OrientationUtils;
import com.dravivan.sdk.ad.utils.error.Error;
import com.dravivan.sdk.ad.utils.error.ErrorBuilder;
import com.dravivan.sdk.ad.utils.webview.BaseWebView;
import com.dravivan.sdk.ad.utils.webview.BaseWebViewClient;
import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.core.AbstractAdsManager;
import com.dravivan.sdk.core.AdView;
import com.dravivan.sdk.core.BaseAdView;
import com.dravivan.sdk.om.OmEvent;
import com.dravivan.sdk.om.OmFriendlyViewBean;
import com.dravivan.sdk.om.OmSession;
import com.dravivan.sdk.utils.DensityUtil;
import com.dravivan.sdk.utils.IdentifierGetter;
import com.dravivan.sdk.utils.PlacementUtils;
import com.dravivan.sdk.utils.ResUtil;
import com.dravivan.sdk.utils.SdkUtil;
import com.dravivan.sdk.utils.ViewUtils;
import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.countdown.Countdown;
import com.dravivan.sdk.utils.countdown.CountdownListener;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.error.WebViewLoadError;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.model.Configurations;
import com.dravivan.sdk.utils.model.InterstitialInfo;
import com.dravivan.sdk.utils.model.Placement;
import com.dravivan.sdk.utils.prefs.Preference;
import com.iab.omid.library.zmaticoo.adsession.FriendlyObstructionPurpose;

import java.util.Map;

/**
 * Renders an MRAID creative, as a banner (inline, laid out by BannerImp) or as an interstitial
 * (shown full screen by InterstitialMActivity through {@link #getInterstitialLayout()}).
 * <p>
 * The creative is loaded by {@link #loadPage()}; once the page has loaded and MRAID is ready, the
 * view counts as rendered and tells its manager through the {@link RequestHolder}
 * (MSG_ID_RENDER_SUCCESSFUL). A page that fails, a renderer that dies and a page that has not
 * loaded within the cache timeout (20 s by default) are reported as load failures, or as show
 * failures once the ad is on screen.
 * <p>
 * Links the creative opens (mraid.open or a link of the page) are clicks, unless the page opens
 * them without the user having touched it. The interstitial shows a close button after the
 * placement's countdown (5 s by default); a creative may draw its own close button
 * (useCustomClose), the tap area of the native one stays. mraid.close() closes the interstitial's
 * page, or hides a banner and tells the manager (MSG_ID_AD_CLICK_CLOSED).
 */
@SuppressLint("ViewConstructor")
public class MraidAdView extends FrameLayout implements BaseAdView, MraidAdViewDelegate.CommandListener {

    private static final String TAG = "MraidAdView";
    /**
     * This is the fallback for mCacheTimeOut when the constructor receives 0 or less.
     */
    private static final long RENDER_TIMEOUT = 20 * 1000;
    private static final int DEFAULT_CLOSE_COUNTDOWN_SECONDS = 5;
    private static final int CLOSE_SIZE_DP = 30;
    private static final int CLOSE_MARGIN_DP = 30;
    /**
     * The position label sent with every click report from this view, whether the click came from
     * mraid.open or from a link.
     */
    private static final String CLICK_POSITION = "picture";

    /**
     * Set to null in onDestroy. Methods copy it into a local before use, so a destroy in between
     * cannot cause a null dereference halfway through a method.
     */
    private AbstractAdsManager mAdsManager;
    private final RequestHolder mHolder;
    private final boolean mIsInterstitial;
    /**
     * The load timeout in milliseconds. The timeout runnable is posted with this delay and never
     * rescheduled.
     */
    private final long mCacheTimeOut;

    private BaseWebView mWebView;
    private MraidWebClient mWebClient;
    private MraidAdViewDelegate mDelegate;

    private AdView.ActivityHandler mActivityHandler;
    private MraidAdViewDelegate.ActivityListener mActivityListener;
    private Activity mActivity;

    private FrameLayout mInterstitialLayout;
    private FrameLayout mCloseLayout;
    private ImageView mCloseImage;
    private TextView mCloseCountdownText;
    private Countdown mCloseCountdown;
    /**
     * Becomes true once the countdown ends and never returns to false. Close taps are ignored
     * until then, and afterwards countdown text can no longer reappear.
     */
    private boolean mCloseable = false;
    private boolean mUseCustomClose = false;

    /**
     * These lifecycle flags are each set once and never cleared. That makes loading, rendering,
     * failure reporting, the show report and destroy each happen at most once per view.
     */
    private boolean mLoadStarted = false;
    private boolean mRendered = false;
    private boolean mFailed = false;
    private boolean mShown = false;
    private boolean mDestroyed = false;

    /**
     * loadPage posts this, and onPageLoaded, callbackFailed and onDestroy remove it. If it still
     * runs, the page never finished. It reports 410 as a load failure, or 309 as a show failure
     * when the ad is already showing.
     */
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mRendered) {
                DeveloperLog.LogD(TAG, "render timeout after " + mCacheTimeOut + " ms");
                callbackFailed(ErrorBuilder.build(410, TAG, 1), ErrorBuilder.build(309));
            }
        }
    };

    /**
     * @param adsManager     the manager whose ad (getAdBean) the view renders
     * @param holder         carries render success and the creative's close back to the manager
     * @param isInterstitial true for the full-screen layout, false for a banner
     * @param cacheTimeOut   ms the page may take to load; 0 or less keeps 20 s
     */
    public MraidAdView(@NonNull Context context, AbstractAdsManager adsManager, RequestHolder holder,
                       boolean isInterstitial, long cacheTimeOut) {
        super(context);
        mAdsManager = adsManager;
        mHolder = holder;
        mIsInterstitial = isInterstitial;
        // For example, 8000 stays 8000 ms, while 0 or -1 becomes 20000 ms.
        mCacheTimeOut = cacheTimeOut > 0 ? cacheTimeOut : RENDER_TIMEOUT;
        try {
            mWebView = new BaseWebView(context);
            // Black fills the screen behind a full-screen creative; transparent lets a banner's
            // host layout show through.
            mWebView.setBackgroundColor(isInterstitial ? Color.BLACK : Color.TRANSPARENT);
            addView(mWebView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mDelegate = new MraidAdViewDelegate(mWebView, isInterstitial, this);
            mWebClient = new MraidWebClient();
            mWebView.setWebViewClient(mWebClient);
            // A tap on the web view only tells the manager that a click has started. The click
            // report itself is sent by reportClick when a link actually opens.
            mWebView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAdsManager != null) {
                        mAdsManager.onAdsStartClicked();
                    }
                }
            });
        } catch (Throwable e) {
            // Without a web view nothing can render; loadPage reports the failure.
            DeveloperLog.LogE(TAG + " create web view error", e);
            CrashUtil.getSingleton().reportSDKException(e, "MraidAdView-init");
            // A null web view is what loadPage, onShown, onDestroy and the web client check before
            // touching it.
            mWebView = null;
        }
    }

    // ---------------------------- BaseAdView ----------------------------

    /**
     * Loads the creative of the manager's current ad. Runs once; on the UI thread.
     */
    @Override
    public void loadPage() {
        // mLoadStarted is set before any other check, so even an attempt that fails at once is
        // never retried by a second call.
        if (mDestroyed || mFailed || mLoadStarted) {
            return;
        }
        mLoadStarted = true;
        if (mAdsManager == null || mWebView == null) {
            // Reported as 221 with detail 1 when there is nothing to render with: no manager, or
            // no web view was created.
            callbackLoadFailed(ErrorBuilder.build(221, TAG, 1));
            return;
        }
        AdBean adBean = mAdsManager.getAdBean();
        if (adBean == null) {
            // 216 covers both a missing ad (2) and an ad with no URL for this ad type (3). The
            // last number tells the cases apart, and 4 marks a page error.
            callbackLoadFailed(ErrorBuilder.build(216, TAG, 2));
            return;
        }
        int adType = mAdsManager.getAdType();
        String url = adBean.getAdUrl(adType);
        if (TextUtils.isEmpty(url)) {
            callbackLoadFailed(ErrorBuilder.build(216, TAG, 3));
            return;
        }
        Configurations configurations = Preference.CONFIGURATION.getValue();
        // The ad's orientation wins here, and the configuration's is used only when the ad's is 0
        // or less. For example, ad 0 with configuration 2 passes 2. getRequestedOrientation uses
        // the opposite priority.
        int ort = adBean.getOrt();
        if (ort <= 0 && configurations != null) {
            ort = configurations.getOrt();
        }
        try {
            url = SdkUtil.handleAdUrl(getContext(), url, ort);
            // The render start is stamped before loading, so the duration reported in onPageLoaded
            // covers the whole page load.
            mAdsManager.setTemplateRenderStartTime();
            AdsUtil.reportToServerEvent(214, false, mAdsManager.getEventCommonParams());
            DeveloperLog.LogD(TAG, "loadPage " + url);
            // The timeout is armed before the load starts, so a load that never calls back still
            // fails after mCacheTimeOut.
            MatThreadUtil.getInstance().runOnUiThread(mTimeoutRunnable, mCacheTimeOut);
            WebViewLoadError result = SdkUtil.loadWebView(mWebView, url, adBean, adType);
            // A problem detected while starting the load is reported at once as 306 with its
            // message. callbackFailed also removes the timeout just posted.
            if (result != WebViewLoadError.NORMAL) {
                callbackLoadFailed(ErrorBuilder.build(306, result.getMessage()));
            }
        } catch (Throwable e) {
            DeveloperLog.LogE(TAG + " loadPage error", e);
            CrashUtil.getSingleton().reportSDKException(e, "MraidAdView-loadPage");
            // Any exception while preparing or starting the load becomes a 221 load failure
            // carrying the exception's message.
            callbackLoadFailed(ErrorBuilder.build(221, e.getMessage()));
        }
    }

    /**
     * True once the creative has loaded and MRAID is ready, until a failure or destroy.
     */
    @Override
    public boolean isReady() {
        return mRendered && !mFailed && !mDestroyed;
    }

    @Override
    public View getAdView() {
        return this;
    }

    @Override
    public View getOmRegisterView() {
        // OM measurement registers the web view, not this frame. The result is null after destroy
        // or when the web view could not be created.
        return mWebView;
    }

    @Override
    public void onDestroy() {
        if (mDestroyed) {
            return;
        }
        // Set first so that callbacks arriving during teardown, such as a page finish, an error or
        // a countdown tick, return early.
        mDestroyed = true;
        MatThreadUtil.getInstance().removeFromUIThread(mTimeoutRunnable);
        if (mCloseCountdown != null) {
            mCloseCountdown.stopCountDown();
            mCloseCountdown = null;
        }
        if (mDelegate != null) {
            mDelegate.release();
        }
        // The OM session is ended only if onShown started it, which is what mShown records.
        if (mAdsManager != null && mAdsManager.getOmSession() != null && mShown) {
            mAdsManager.getOmSession().end();
        }
        // This view is removed from whichever parent holds it, the banner host or the interstitial
        // root, before that root is detached and emptied.
        detach(this);
        if (mInterstitialLayout != null) {
            detach(mInterstitialLayout);
            mInterstitialLayout.removeAllViews();
        }
        final BaseWebView webView = mWebView;
        if (webView != null) {
            webView.stopLoading();
            // Like the other ad views, the web view is destroyed a second later, after the
            // activity's transition has ended.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The local copy keeps the web view reachable for the delayed destroy, even
                    // though the field is set to null right after.
                    webView.destroy(MraidAdViewDelegate.BRIDGE_NAME);
                }
            }, 1000);
        }
        // Clearing these fields at once means any later callback finds no manager, web view,
        // activity or listener.
        mWebView = null;
        mAdsManager = null;
        mActivityHandler = null;
        mActivityListener = null;
        mActivity = null;
    }

    // ---------------------------- interstitial ----------------------------

    public void setActivityHandler(AdView.ActivityHandler activityHandler) {
        // Used for page closes: mraid.close() and a show failure call closePage. A close-button
        // tap uses it only when no listener is set.
        mActivityHandler = activityHandler;
    }

    public void setListener(MraidAdViewDelegate.ActivityListener listener) {
        mActivityListener = listener;
    }

    /**
     * The activity that shows the view: links open from it and orientation changes the creative
     * asks for apply to it.
     */
    public void setContext(Context context) {
        if (context instanceof Activity) {
            // A non-Activity context is ignored, leaving any activity recorded earlier.
            mActivity = (Activity) context;
        }
    }

    /**
     * The orientation the showing activity should request: the one the creative forces (MRAID
     * orientation properties), else the ad's or the configuration's (ort: 1 portrait, 2
     * landscape), else unspecified.
     */
    public int getRequestedOrientation() {
        if (mDelegate != null) {
            // A non-null orientation forced by the creative wins over every other source.
            Integer wanted = mDelegate.getRequestedOrientation();
            if (wanted != null) {
                return wanted;
            }
        }
        AbstractAdsManager manager = mAdsManager;
        AdBean adBean = manager == null ? null : manager.getAdBean();
        Configurations configurations = Preference.CONFIGURATION.getValue();
        // With a configuration, its ort is used, and the ad's ort only when the configuration's is
        // 3 and the ad's is positive. For example, configuration 3 with ad 2 gives 2, while
        // configuration 1 with ad 2 gives 1. Without a configuration the ad's ort is used. With
        // neither, the value stays 0.
        int ort = 0;
        if (configurations != null) {
            ort = configurations.getOrt();
            if (ort == 3 && adBean != null && adBean.getOrt() > 0) {
                ort = adBean.getOrt();
            }
        } else if (adBean != null) {
            ort = adBean.getOrt();
        }
        // mActivity may still be null here when no activity has been recorded yet.
        return OrientationUtils.getRequestedOrientationType(mActivity, ort);
    }

    /**
     * The full-screen layout for InterstitialMActivity: this view with the close button (behind
     * a countdown) and the logo. Null for a banner or a destroyed view.
     */
    public View getInterstitialLayout() {
        if (!mIsInterstitial || mDestroyed) {
            return null;
        }
        // The layout is built once and cached, so repeated calls return the same root with this
        // view already inside it.
        if (mInterstitialLayout == null) {
            mInterstitialLayout = buildInterstitialLayout(getContext());
        }
        return mInterstitialLayout;
    }

    private FrameLayout buildInterstitialLayout(Context context) {
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.BLACK);
        // A View can have only one parent, so this view is removed from any earlier one before
        // being added, or addView would throw.
        detach(this);
        root.addView(this, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView logo = ViewUtils.createLargeLogoView(context);
        // Margins are applied only if the logo already carries FrameLayout parameters; otherwise
        // it keeps the layout ViewUtils gave it.
        if (logo.getLayoutParams() instanceof LayoutParams) {
            LayoutParams lp = (LayoutParams) logo.getLayoutParams();
            lp.leftMargin = DensityUtil.dip2px(context, 12);
            lp.bottomMargin = DensityUtil.dip2px(context, 8);
        }
        logo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdsManager != null) {
                    mAdsManager.clickLogo();
                }
            }
        });
        root.addView(logo);

        // The close target is a square 30 dp on each side, inset 30 dp from the top and end edges.
        // On a 3x density screen both come to 90 px.
        int size = DensityUtil.dip2px(context, CLOSE_SIZE_DP);
        int margin = DensityUtil.dip2px(context, CLOSE_MARGIN_DP);
        mCloseLayout = new FrameLayout(context);
        LayoutParams closeParams = new LayoutParams(size, size);
        closeParams.gravity = Gravity.TOP | Gravity.END;
        closeParams.topMargin = margin;
        closeParams.rightMargin = margin;
        // Both the right and the end margin are set, so the inset holds whether or not layout
        // direction is resolved as RTL.
        closeParams.setMarginEnd(margin);
        mCloseLayout.setLayoutParams(closeParams);
        mCloseImage = new ImageView(context);
        mCloseImage.setImageResource(IdentifierGetter.getDrawableId(context, "zmaticoo_ic_close_small", R.drawable.zmaticoo_ic_close_small));
        // The icon starts hidden and only updateCloseImage shows it, once closing is allowed and
        // the creative has no custom close.
        mCloseImage.setVisibility(GONE);
        mCloseLayout.addView(mCloseImage, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mCloseCountdownText = new TextView(context);
        mCloseCountdownText.setBackgroundColor(0x99000000);
        mCloseCountdownText.setGravity(Gravity.CENTER);
        mCloseCountdownText.setTextColor(Color.WHITE);
        mCloseCountdownText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mCloseLayout.addView(mCloseCountdownText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The tap area is clickable from the start; onCloseButtonClicked ignores taps until
        // mCloseable is true.
        mCloseLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseButtonClicked();
            }
        });
        root.addView(mCloseLayout);

        if (mAdsManager != null) {
            // The logo and close button are registered as friendly obstructions so measurement
            // does not count them as covering the creative.
            mAdsManager.addOmidFriendlyObstructionView(new OmFriendlyViewBean(logo, FriendlyObstructionPurpose.OTHER));
            mAdsManager.addOmidFriendlyObstructionView(new OmFriendlyViewBean(mCloseLayout, FriendlyObstructionPurpose.CLOSE_AD));
        }
        // Shows the full starting number before the timer runs, for example 5 with the default.
        updateCloseCountdown(getCloseCountdownSeconds());
        return root;
    }

    /**
     * The showing activity came to the front (or turned): the ad is viewable. The first time, it
     * counts as shown and the close countdown starts.
     */
    public void onActivityResumed(Activity activity) {
        if (mDestroyed) {
            return;
        }
        // The first activity seen is kept; setContext can still replace it.
        if (activity != null && mActivity == null) {
            mActivity = activity;
        }
        if (mDelegate != null) {
            mDelegate.setViewable(true);
            mDelegate.updateGeometry();
        }
        // On the first resume the show is reported and then the countdown starts. Later resumes
        // only continue a countdown that onActivityPaused held.
        if (!mShown) {
            onShown();
            startCloseCountdown();
        } else if (mCloseCountdown != null) {
            mCloseCountdown.resumeCountDown();
        }
    }

    /**
     * The showing activity went to the back: the ad is not viewable and the countdown holds.
     */
    public void onActivityPaused(Activity activity) {
        if (mDestroyed) {
            return;
        }
        if (mDelegate != null) {
            mDelegate.setViewable(false);
        }
        if (mCloseCountdown != null) {
            mCloseCountdown.pauseCountDown();
        }
    }

    private int getCloseCountdownSeconds() {
        AbstractAdsManager manager = mAdsManager;
        if (manager == null) {
            return DEFAULT_CLOSE_COUNTDOWN_SECONDS;
        }
        // The countdown comes from the placement's interstitial settings. Without a manager,
        // placement or settings it is 5 seconds.
        Placement placement = PlacementUtils.getPlacement(manager.getPlacementId());
        InterstitialInfo info = placement == null ? null : placement.getInterstitialInfo();
        if (info == null) {
            return DEFAULT_CLOSE_COUNTDOWN_SECONDS;
        }
        // Rounded and clamped so negative values give 0. A result of 0 makes the close button
        // available at once.
        return Math.max(0, Math.round(info.getCountdown()));
    }

    private void startCloseCountdown() {
        // Banners have no close button, and a countdown that has already finished is not started
        // again.
        if (!mIsInterstitial || mCloseable) {
            return;
        }
        int seconds = getCloseCountdownSeconds();
        // With 0 seconds no timer is created and closing is allowed immediately.
        if (seconds < 1) {
            onCloseCountdownFinished();
            return;
        }
        mCloseCountdown = new Countdown();
        mCloseCountdown.setListener(new CountdownListener() {
            @Override
            public void onCountdown(int type, long time) {
                if (type == CountdownListener.TYPE_FINISH) {
                    onCloseCountdownFinished();
                } else {
                    // Ticks carry the remaining milliseconds, rounded to whole seconds: 4400 shows
                    // 4 and 4600 shows 5.
                    updateCloseCountdown(Math.round(time / 1000f));
                }
            }
        });
        // The long multiplier keeps the millisecond value from overflowing int for large
        // countdowns.
        mCloseCountdown.startCountDown(seconds * 1000L);
    }

    private void updateCloseCountdown(int seconds) {
        // Once closable, the text stays hidden, so a late tick cannot bring the number back.
        if (mCloseCountdownText != null && !mCloseable) {
            mCloseCountdownText.setText(String.valueOf(Math.max(0, seconds)));
            mCloseCountdownText.setVisibility(VISIBLE);
        }
    }

    private void onCloseCountdownFinished() {
        // A finish after destroy is ignored, and a second finish does nothing.
        if (mCloseable || mDestroyed) {
            return;
        }
        mCloseable = true;
        if (mCloseCountdownText != null) {
            mCloseCountdownText.setVisibility(GONE);
        }
        updateCloseImage();
        if (mActivityListener != null) {
            // The listener hears about the finish only after the icon has been updated.
            mActivityListener.countDownFinish(this);
        }
    }

    private void updateCloseImage() {
        if (mCloseImage != null) {
            // A creative with its own close button hides the icon; the tap area stays.
            mCloseImage.setVisibility(mCloseable && !mUseCustomClose ? VISIBLE : GONE);
        }
    }

    private void onCloseButtonClicked() {
        if (!mCloseable || mDestroyed) {
            return;
        }
        AbstractAdsManager manager = mAdsManager;
        if (manager != null) {
            // The display event and a close report tagged close_btn go out before the page closes,
            // while the manager is still set.
            manager.reportDisplayEvent();
            AdsUtil.callAdCloseReport(manager.getAdBean(), "close_btn", null, manager.getEventCommonParams());
        }
        // The listener is tried first and the handler is the fallback. onMraidClose uses the
        // reverse order.
        if (mActivityListener != null) {
            mActivityListener.onCloseButtonClick(this);
        } else if (mActivityHandler != null) {
            mActivityHandler.closePage();
        }
    }

    // ---------------------------- banner ----------------------------

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Interstitials are skipped here; their viewability and show follow the activity's resume
        // and pause.
        if (!mIsInterstitial && !mDestroyed) {
            // BannerImp reports the show itself when the banner attaches.
            if (mDelegate != null) {
                mDelegate.setViewable(true);
            }
            // Only a banner that has already rendered counts as shown on attach. One still loading
            // gets its show from onPageLoaded.
            if (!mShown && mRendered) {
                onShown();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only banners turn non-viewable on detach. An interstitial's viewability is set by
        // onActivityPaused.
        if (!mIsInterstitial && mDelegate != null) {
            mDelegate.setViewable(false);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mDelegate != null && !mDestroyed) {
            // Resizes and rotations pass the new geometry to the creative through the delegate.
            mDelegate.updateGeometry();
        }
    }

    // ---------------------------- rendering ----------------------------

    private void onPageLoaded() {
        // onPageFinished can fire again for later navigations, but mRendered lets only the first
        // count. A page that already failed or timed out is never turned into a rendered one.
        if (mDestroyed || mFailed || mRendered || mDelegate == null) {
            return;
        }
        mDelegate.onPageFinished();
        mRendered = true;
        // The timeout is removed only after mRendered is set, so even a timeout runnable already
        // queued sees the render and does nothing.
        MatThreadUtil.getInstance().removeFromUIThread(mTimeoutRunnable);
        DeveloperLog.LogD(TAG, "rendered");
        AbstractAdsManager manager = mAdsManager;
        if (manager != null) {
            Map<String, Object> params = manager.getEventCommonParams();
            AdsUtil.reportToServerEvent(215, false, params);
            // The same params map is passed to the 215 report, then gets the render duration added
            // for the 217 report.
            params.put("duration", manager.getTemplateRenderDuration());
            AdsUtil.reportToServerEvent(217, params);
        }
        if (mHolder != null) {
            // The manager learns of the render through the holder's message, not by a direct call.
            mHolder.sendAdMsg(MsgEnum.MSG_ID_RENDER_SUCCESSFUL);
        }
        // A banner already attached counts as shown now; one not yet attached waits for
        // onAttachedToWindow.
        if (!mIsInterstitial && !mShown && isAttachedToWindow()) {
            onShown();
        }
    }

    /**
     * The ad is on screen for the first time: it reports its show, and OM measurement starts on
     * the web view. A banner that attached before it rendered (already in the app's layout, or a
     * refresh) gets its show only here: BannerImp's report at attach came while it was loading.
     * One that attached after rendering is reported twice, and the manager drops the second.
     */
    private void onShown() {
        if (mShown) {
            return;
        }
        // Set before the manager check, so a show without a manager is still never attempted
        // again.
        mShown = true;
        AbstractAdsManager manager = mAdsManager;
        if (manager == null) {
            return;
        }
        manager.onAdsShowed(this);
        OmSession omSession = manager.getOmSession();
        if (omSession != null && mWebView != null) {
            // The OM root is the full-screen layout for an interstitial that has built one, and
            // this view otherwise.
            omSession.adRootView = mIsInterstitial && mInterstitialLayout != null ? mInterstitialLayout : this;
            omSession.webView = mWebView;
            omSession.start(manager.getAdBean());
            // After start, ad_load and then ad_impression are sent, in that order.
            omSession.sendEvent(new OmEvent("ad_load", false));
            omSession.sendEvent(new OmEvent("ad_impression"));
        }
    }

    private boolean isShowing() {
        AbstractAdsManager manager = mAdsManager;
        // Also true when the manager reports a showing state before onShown has run, so a failure
        // then counts as a show failure.
        return mShown || (manager != null && (manager.isFullScreenInShowing() || manager.isInShowing()));
    }

    private void callbackLoadFailed(Error error) {
        callbackFailed(error, null);
    }

    /**
     * Reports the first failure only: as a show failure (closing the interstitial's page) once the
     * ad is showing and a show error is given, as a load failure otherwise.
     */
    private void callbackFailed(Error loadError, Error showError) {
        if (mFailed || mDestroyed) {
            return;
        }
        // mFailed is set and the timeout removed even without a manager, so no later failure is
        // reported.
        mFailed = true;
        MatThreadUtil.getInstance().removeFromUIThread(mTimeoutRunnable);
        AbstractAdsManager manager = mAdsManager;
        if (manager == null) {
            return;
        }
        // For example, a timeout while showing sends 309 and closes the page, while before showing
        // it sends 410. A call without a show error, such as callbackLoadFailed, always takes the
        // load path.
        if (showError != null && isShowing()) {
            manager.onAdsShowFailed(showError);
            if (mActivityHandler != null) {
                mActivityHandler.closePage();
            }
        } else {
            manager.onAdsLoadFailed(loadError);
        }
    }

    private void reportClick() {
        AbstractAdsManager manager = mAdsManager;
        if (manager == null) {
            return;
        }
        // The click report is sent with the child ad type and the picture position before the
        // manager is told of the click.
        AdsUtil.callAdClickReport(manager.getAdBean(), manager.getChildAdType(), CLICK_POSITION, manager.getEventCommonParams());
        manager.onAdsClicked();
    }

    // ---------------------------- MRAID commands ----------------------------

    @Override
    public void onMraidOpen(String url) {
        if (mDestroyed || mWebClient == null) {
            return;
        }
        // mraid.open counts as a click only when the web client's open returns true.
        if (mWebClient.open(url)) {
            reportClick();
        }
    }

    @Override
    public void onMraidClose() {
        if (mDestroyed) {
            return;
        }
        AbstractAdsManager manager = mAdsManager;
        if (manager != null) {
            // The close report is tagged click, unlike the close_btn tag of the native button.
            AdsUtil.callAdCloseReport(manager.getAdBean(), "click", null, manager.getEventCommonParams());
        }
        if (mIsInterstitial) {
            // For an interstitial the handler closes the page first, and the listener is used only
            // when no handler is set.
            if (mActivityHandler != null) {
                mActivityHandler.closePage();
            } else if (mActivityListener != null) {
                mActivityListener.onCloseButtonClick(this);
            }
        } else {
            if (mDelegate != null) {
                // A banner cannot remove itself from its host. It tells the creative it is hidden,
                // goes GONE, and leaves the rest to the manager through MSG_ID_AD_CLICK_CLOSED.
                mDelegate.setHidden();
            }
            setVisibility(GONE);
            if (mHolder != null) {
                mHolder.sendAdMsg(MsgEnum.MSG_ID_AD_CLICK_CLOSED);
            }
        }
    }

    @Override
    public void onMraidUseCustomClose(boolean useCustomClose) {
        mUseCustomClose = useCustomClose;
        // This can arrive before or after the countdown. The icon shows only when the ad is
        // closable and the creative has no custom close.
        updateCloseImage();
    }

    @Override
    public void onMraidOrientationChanged() {
        // Applied only to an interstitial that is showing, has an activity and is not destroyed.
        if (mIsInterstitial && mShown && mActivity != null && !mDestroyed) {
            int orientation = getRequestedOrientation();
            // UNSPECIFIED is skipped, so a creative with no preference never resets the activity's
            // current orientation.
            if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                mActivity.setRequestedOrientation(orientation);
            }
        }
    }

    private static void detach(View view) {
        // Does nothing for a view that has no parent or whose parent is not a ViewGroup.
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /**
     * Web client of the MRAID page: serves mraid.js and cached resources, and turns page
     * loading, errors and links into the view's events.
     */
    private class MraidWebClient extends BaseWebViewClient {

        /** Opens a link of the creative outside it; true when it counts as a click. */
        boolean open(String url) {
            AbstractAdsManager manager = mAdsManager;
            WebView view = mWebView;
            // Without a manager or web view nothing opens and no click is counted.
            if (manager == null || view == null) {
                return false;
            }
            // BaseWebViewClient.handleUrlLoading gets the URL and the current ad, and its result
            // is what decides the click.
            return handleUrlLoading(view, url, manager.getAdBean());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (mDelegate != null) {
                // The bridge is injected on every page start, not only the first.
                mDelegate.injectMraidJs();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            DeveloperLog.LogD(TAG, "onPageFinished " + url);
            onPageLoaded();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            DeveloperLog.LogD(TAG, "onReceivedError " + errorCode + " " + description + " " + failingUrl);
            // Every error this callback receives fails the ad: 216 before it shows, 413 once it is
            // showing.
            callbackFailed(ErrorBuilder.build(216, TAG, 4), ErrorBuilder.build(413, TAG, 1));
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // super's result is returned unchanged, while the failure is reported regardless: 418
            // before the ad shows, 312 once it is showing.
            boolean result = super.onRenderProcessGone(view, detail);
            AbstractAdsManager manager = mAdsManager;
            if (manager != null) {
                AdsUtil.callReportRenderGone(manager, detail);
                AdsUtil.callReportRenderGoneToServer(manager, detail);
            }
            callbackFailed(ErrorBuilder.build(418), ErrorBuilder.build(312));
            return result;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Base handling gets the first chance at every URL.
            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            }
            if (url.startsWith("mraid:")) {
                // Some creatives signal through mraid:// URLs; the bridge carries the commands.
                return true;
            }
            // Every other URL is handed to open instead of loading here, and counts as a click
            // only if open says so.
            if (open(url)) {
                reportClick();
            }
            // Always true, so the web view never navigates itself to a clicked link.
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            MraidAdViewDelegate delegate = mDelegate;
            if (delegate != null) {
                // A request is answered first with mraid.js from the delegate, then from cached
                // resources, then by the default handling.
                WebResourceResponse mraidJs = delegate.interceptMraidJs(url);
                if (mraidJs != null) {
                    return mraidJs;
                }
            }
            WebResourceResponse cached = ResUtil.shouldInterceptRequest(view, url);
            return cached != null ? cached : super.shouldInterceptRequest(view, url);
        }
    }
}
