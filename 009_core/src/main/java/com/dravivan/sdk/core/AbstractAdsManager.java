/*
 * Runs the full lifecycle of one placement's ad: it requests a bid, downloads the creative's
 * resources, signals readiness, launches a full-screen page or tracks a view's impression, and
 * tears everything down. delayLoad runs its gate checks and then sends the request. The response
 * comes back through ReferenceRequestCallback into onRequestSuccess or onRequestFailed, then flows
 * through preLoadResImpl and DownloadResCallback to onAdsLoadSuccess or onAdsLoadFailed, and ends
 * in listener calls. Threads share adState, mAdBean and the lazily created report id. When
 * isAdPollLoad is set, most reporting and every listener callback are switched off, and the bean
 * is only stored for later reuse.
 */
package com.dravivan.sdk.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.MainThread;

import com.dravivan.sdk.ad.AdListener;
import com.dravivan.sdk.ad.nativead.NativeAd;
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.ad.utils.DownloadManager2;
import com.dravivan.sdk.ad.utils.GpUtil;
import com.dravivan.sdk.ad.utils.error.Error;
import com.dravivan.sdk.ad.utils.error.ErrorBuilder;
import com.dravivan.sdk.ad.utils.helper.PayloadHelper;
import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.bean.Bidresp;
import com.dravivan.sdk.bean.NativeBean;
import com.dravivan.sdk.bean.VideoResp;
import com.dravivan.sdk.core.common.parameter.MetricsParamGenerator;
import com.dravivan.sdk.core.common.parameter.NetWorkMetricsParamGenerator;
import com.dravivan.sdk.db.Campaign;
import com.dravivan.sdk.db.CampaignManager;
import com.dravivan.sdk.db.CampaignPollingManager;
import com.dravivan.sdk.om.OmEvent;
import com.dravivan.sdk.om.OmFriendlyViewBean;
import com.dravivan.sdk.om.OmHelper;
import com.dravivan.sdk.om.OmSession;
import com.dravivan.sdk.report.AdReport;
import com.dravivan.sdk.test.TestCallBackManager;
import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.HandlerUtil;
import com.dravivan.sdk.utils.IOUtil;
import com.dravivan.sdk.utils.NetworkMonitor;
import com.dravivan.sdk.utils.PlacementUtils;
import com.dravivan.sdk.utils.SdkUtil;
import com.dravivan.sdk.utils.TimeUtils;
import com.dravivan.sdk.utils.ViewImpressionTracker;
import com.dravivan.sdk.utils.ViewUtils;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.debug.DravivanDebugUtils;
import com.dravivan.sdk.utils.device.DeviceUtil;
import com.dravivan.sdk.utils.event.EventId;
import com.dravivan.sdk.utils.helper.AdTimeHelper;
import com.dravivan.sdk.utils.lifecycle.ActLifecycle;
import com.dravivan.sdk.utils.log.AdLog;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.model.Configurations;
import com.dravivan.sdk.utils.model.Placement;
import com.dravivan.sdk.utils.model.PlacementInfo;
import com.dravivan.sdk.utils.prefs.Preference;
import com.dravivan.sdk.utils.request.network.Request;
import com.dravivan.sdk.utils.request.network.Response;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses supply getAdType and setListener and may override onAdsPreloadView to render before
 * readiness. The request callbacks declared here are reached through ReferenceRequestCallback,
 * which filters out late responses first.
 */
public abstract class AbstractAdsManager implements Request.OnRequestCallback {
    private static final String TAG = "AbstractAdsManager";

    protected final Context mContext;
    protected String mPlacementId;

    /**
     * Holds the bidding id passed to the current load, or empty. After a valid 200 response it is
     * replaced by the bean's unique id, and it is preferred over that id as request_id in every
     * event map.
     */
    protected String mRequestId;
    /**
     * Keeps the previous non-empty mRequestId. When a type-1 load runs with loadType 1, it is sent
     * as last_request_id with "_1" appended.
     */
    protected String mLastRequestId;

    /* 当前正在播放的localReportRequestId*/
    private String localReportRequestId = "";

    protected final ListenerWrapper mListenerWrapper;

    /**
     * Both fields are volatile because network, download and UI-thread code all write and read
     * them. Readers copy mAdBean into a local before checking it for null.
     */
    protected volatile BaseAdView adView;
    protected volatile AdBean mAdBean;

    // avoid create omSession every time.
    protected OmSession omSession = new OmSession();
    /**
     * At most one of each timer is pending at a time. Each clean* helper removes the posted
     * runnable from the UI handler and nulls the field before a new one is created.
     */
    private volatile TimeoutRunnable mReqTimeoutRunnable;
    private volatile CheckShowRunnable checkShowRunnable;
    private volatile ViewCheckRunnable viewCheckRunnable;
    /**
     * Request timeout in seconds, taken from placement.getPt() in checkLoadAvailable. A value of
     * zero or below arms no timer, and cleanReqTimeOut then leaves remainReqTime alone.
     */
    private int mTimeout;//second
    /**
     * Set only in the test environment, where it keeps the raw id passed to the constructor while
     * mPlacementId holds the converted one; onLoadFinish fires idle callbacks for both.
     */
    private String testKey;

    /**
     * Replaced by setLocalExtra; it goes into every request's params and every event map as
     * "mediation".
     */
    protected String mediation = "None";

    /**
     * While true, checkLoadAvailable rejects loads with error 215 for every ad type except 1; this
     * class only reads it.
     */
    protected final AtomicBoolean isInShowingProgress = new AtomicBoolean(false);

    protected final AdStateMachine adState = new AdStateMachine();
    /**
     * Load origin: loadAds passes 0 and preLoad passes 2. delayLoad stores it only after all gate
     * checks, except when an in-flight preload is upgraded to the new type.
     */
    protected int loadType = 0;
    /**
     * TimeoutRunnable sets this and delayLoad clears it before each request. A type-1 bean that
     * finishes after its timeout is then saved to BANNER_CACHE rather than delivered.
     */
    protected final AtomicBoolean isRequestAdTimeout = new AtomicBoolean(false);
    /**
     * Time left on the load timeout when cleanReqTimeOut cancels it. A cached banner hit sets it
     * to the full timeout.
     */
    protected long remainReqTime = 0;
    /**
     * Merged into the request params after "mediation", so a "mediation" key in this map overrides
     * the value from the field.
     */
    protected volatile Map<String, Object> localExtra;
    protected final ViewImpressionTracker impressionTracker;

    //PlacementId, AdBean (only for banner)
    protected static final Map<String, AdBean> BANNER_CACHE = new ConcurrentHashMap<>();

    /**
     * Reset to false whenever startOmSession starts a non-hybrid video session.
     */
    private volatile boolean isHtmlVideoPlayComplete = false;

    public final AdTimeHelper timeHelper = new AdTimeHelper();

    /**
     * Holds a start timestamp in epoch milliseconds, not a duration; getTemplateRenderDuration
     * turns it into elapsed time.
     */
    private long templateRenderDuration = 0;

    /* 记录当前请求是否是队列来的 */
    private volatile boolean isAdPollLoad = false;

    /**
     * Makes reportLoadUrl fire once per manager instance; nothing in this class resets it.
     */
    protected boolean alreadyTrackLoad;

    public void setTemplateRenderStartTime() {
        this.templateRenderDuration = System.currentTimeMillis();
        DeveloperLog.LogD("templateRenderDuration=" + templateRenderDuration);
    }

    /**
     * Returns elapsed milliseconds since setTemplateRenderStartTime. If that was never called, the
     * field is 0 and the result is the current epoch time.
     */
    public long getTemplateRenderDuration() {
        return System.currentTimeMillis() - this.templateRenderDuration;
    }

    /**
     * Marks loads as coming from the polling queue. Most reports, listener callbacks, state
     * changes and id resets are then skipped, and successful beans only go into the campaign
     * database.
     */
    public void setAdPollLoad(boolean adPollLoad) {
        isAdPollLoad = adPollLoad;
    }

    /**
     * In the test environment the id is converted by TestCallBackManager and the raw value is kept
     * as testKey. The context is always the application context, so no Activity is retained.
     */
    public AbstractAdsManager(String placementId) {
        if (DravivanDebugUtils.testEnv) {
            mPlacementId = TestCallBackManager.deTestPlacementId(placementId);
            testKey = placementId;
        } else {
            mPlacementId = placementId;
        }
        mContext = ApplicationUtil.getInstance().getApplicationContext();
        impressionTracker = new ViewImpressionTracker();
        mListenerWrapper = new ListenerWrapper();
    }

    public AdBean getAdBean() {
        return mAdBean;
    }

    /**
     * Reads the volatile bean once, so a concurrent destroy cannot null it between the check and
     * getPrice; returns 0 with no bean.
     */
    public float getAdPrice() {
        AdBean adBean = mAdBean;
        if (adBean == null) {
            return 0;
        }
        return adBean.getPrice();
    }

    public BaseAdView getAdView() {
        return adView;
    }

    public void setAdView(BaseAdView adView) {
        this.adView = adView;
    }

    public ViewImpressionTracker getImpressionTracker() {
        return impressionTracker;
    }

    public abstract int getAdType();

    public abstract void setListener(AdListener listener);

    /**
     * A null map is ignored and leaves the previous extras and mediation in place.
     */
    public void setLocalExtra(final Map<String, Object> localExtra) {
        if (localExtra == null) {
            return;
        }

        mediation = PlacementUtils.getMediation(localExtra);
        this.localExtra = localExtra;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public boolean getHtmlVideoPlayComplete() {
        return isHtmlVideoPlayComplete;
    }

    public void setHtmlVideoPlayComplete(boolean complete) {
        this.isHtmlVideoPlayComplete = complete;
    }

    /**
     * Refines getAdType using the bid's ad type string, for example type 2 with
     * "interstitial-video" gives 8 and type 1 with "banner-video" gives 12. It returns -1 with no
     * bean or bid, and types outside 1, 2, 3 and 6 pass through unchanged.
     */
    public int getChildAdType() {
        try {
            AdBean adBean = mAdBean;
            if (adBean == null || adBean.getBidBean() == null) {
                return -1;
            }

            switch (getAdType()) {
                case 1:
                    if (TextUtils.equals(adBean.getBidBean().getAdType(), "banner-video")) {
                        return 12;
                    }
                    return 1;
                case 2:
                    if (TextUtils.equals(adBean.getBidBean().getAdType(), "interstitial-banner")) {
                        return 7;
                    } else if (TextUtils.equals(adBean.getBidBean().getAdType(), "interstitial-video")) {
                        return 8;
                    }
                    return -1;
                case 3:
                    if (TextUtils.equals(adBean.getBidBean().getAdType(), "rewarded-banner")) {
                        return 11;
                    } else if (TextUtils.equals(adBean.getBidBean().getAdType(), "video")) {
                        return 3;
                    }
                    // For type 3, any string other than "rewarded-banner", including "video", maps
                    // to 3.
                    return 3;

                case 6:
                    if (TextUtils.equals(adBean.getBidBean().getAdType(), "splash-banner")) {
                        return 9;
                    } else if (TextUtils.equals(adBean.getBidBean().getAdType(), "splash-video")) {
                        return 10;
                    }
                    return -1;
                default:
                    return getAdType();
            }
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "getChildAdType");
        }
        return -1;
    }

    /**
     * show Ad
     */
    public void showAds() {
        // Starts the display timer that impression and onAdsShowFailed later close, then sends
        // event 119 both locally and to the server.
        timeHelper.recordAdDisplayStart();
        AdsUtil.callActionReportSuccess(loadType, mAdBean, 119, getChildAdType(), getEventCommonParams());
        AdsUtil.reportToServerEvent(119, getEventCommonParams());
    }

    protected void onAdsPreloadView(AdBean adBean) {
    }

    /**
     * Posted 2 seconds after a show is started. It verifies that the SDK's AdPage for this exact
     * manager reached the foreground and reports error 311 otherwise, with a sub-code of 1, 2 or 3
     * for the failing check.
     */
    private class CheckShowRunnable implements Runnable {
        private static final String TAG = "CheckShowRunnable";

        @Override
        public void run() {
            Activity activity = ActLifecycle.getInstance().getActivity();
            // When no activity is known but ActLifecycle says the app runs in the background with
            // the SDK's own page on top, the show is not treated as failed.
            if (activity == null && ActLifecycle.isDravivan() && ActLifecycle.isBackgroundRun()) {
                DeveloperLog.LogD("CheckShowRunnable, in the background and at the top of the stack is dravivan");
                return;
            }
            if (activity == null) {
                DeveloperLog.LogD("CheckShowRunnable, open fail 1. hashCode=" + hashCode() + " ,parentHashCode=" + AbstractAdsManager.this.hashCode());
                onAdsShowFailed(ErrorBuilder.build(311, "CheckShowRunnable", 1));
                return;
            }
            DeveloperLog.LogD("CheckShowRunnable, activity=" + activity + ",placementId=" + mPlacementId);
            // Any foreground activity whose string form lacks the SDK package prefix means the ad
            // page never opened. A non-AdPage activity from the SDK package passes this check.
            if (!activity.toString().contains("com.dravivan.sdk")) {
                DeveloperLog.LogD("CheckShowRunnable, open fail 2. hashCode=" + hashCode() + " ,parentHashCode=" + AbstractAdsManager.this.hashCode());
                onAdsShowFailed(ErrorBuilder.build(311, "CheckShowRunnable", 2));
                return;
            }
            // An AdPage that belongs to another manager means a different placement took the
            // screen.
            if (activity instanceof AdPage) {
                AdPage adPage = (AdPage) activity;
                if (adPage.getAdsManager() != AbstractAdsManager.this) {
                    DeveloperLog.LogD("CheckShowRunnable, open fail 3=,placementId=" + mPlacementId);
                    onAdsShowFailed(ErrorBuilder.build(311, "CheckShowRunnable", 3));
                }
            }
        }
    }

    /**
     * show html5 interstitialAds or banner/video ads layout
     *
     * @param clazz for layout
     */
    protected synchronized void show(final Class<?> clazz) {
        // Synchronized so two show calls cannot both pass the state checks before adState.onShow
        // runs. Any exception becomes error 307 without changing state.
        try {
            showImpl(clazz);
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "AdShow");
            onAdsShowFailed(ErrorBuilder.build(307), false);
        }
    }

    /**
     * The checks run in this order: expiry (with type-2 cache recovery), already showing (408),
     * not ready (305), no network (207), an AdPage already in front (408), empty placement (306).
     * These failures pass false, so adState is left unchanged and a later show can be retried.
     */
    private void showImpl(final Class<?> clazz) {
        DeveloperLog.LogD("showAd, begin state = " + adState.getState() + ", placementId=" + mPlacementId + ", hashCode=" + this.hashCode());
        
        AdBean adBean = mAdBean;
        // An expired bean of type 2 may be swapped for a cached interstitial-banner. If that
        // fails, the failure and destroy run on the UI thread, and destroy then releases the
        // placement.
        if (SdkUtil.isExpire(adBean)) {
            DeveloperLog.LogD("showAd ad expire");

            // Recovery replaces mAdBean, so the later isReady check applies to the recovered bean.
            boolean recovered = tryRecoverExpiredAdFromCache();
            if (!recovered) {
                HandlerUtil.runOnUiThread(() -> {
                    onAdsShowFailed(ErrorBuilder.build(415), false);
                    destroy();
                });
                return;
            }
        }

        // Rejects the call if a show has already been started or is in progress.
        if (adState.isShowAndShowing()) {
            onAdsShowFailed(ErrorBuilder.build(408), false);
            return;
        }

        if (!isReady()) {
            onAdsShowFailed(ErrorBuilder.build(305), false);
            return;
        }

        if (!NetworkMonitor.getInstance().isNetworkAvailable()) {
            onAdsShowFailed(ErrorBuilder.build(207), false);
            return;
        }

        // The foreground activity is only an AdPage while some ad page is open, so a second
        // full-screen ad cannot stack on top.
        Activity activity = ActLifecycle.getInstance().getActivity();
        if (activity instanceof AdPage) {
            onAdsShowFailed(ErrorBuilder.build(408), false);
            return;
        }

        if (TextUtils.isEmpty(mPlacementId)) {
            onAdsShowFailed(ErrorBuilder.build(306, "mPlacementId is null"), false);
            return;
        }

        DeveloperLog.LogD("showAd, end state = " + adState.getState() + ", placementId=" + mPlacementId + ", hashCode=" + this.hashCode());

        // The state moves to show before posting. The posted block skips startActivity if the
        // state has already reached showing, and a second show call in the meantime fails on the
        // earlier check.
        adState.onShow();
        HandlerUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An impression on an earlier page can move the state to showing before this
                    // runs; launching again would open a duplicate page.
                    if (adState.isShowing()) {
                        // avoid re-entrancy
                        return;
                    }
                    Intent intent = new Intent(mContext, clazz);
                    intent.putExtra("placementId", mPlacementId);
                    intent.putExtra("adType", getAdType());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    CrashUtil.getSingleton().reportSDKException(e, "showAd");
                    // The single-argument overload passes true, so a launch exception moves the
                    // state to show-failed, unlike the pre-checks above.
                    onAdsShowFailed(ErrorBuilder.build(307, e.getMessage()));
                }

            }
        });


        // Cancels any check left from an earlier show, so only the newest show is verified.
        cleanCheckShowRunnable();
        checkShowRunnable = new CheckShowRunnable();

        // The check runs after a 2-second delay on the UI thread, which allows time for the new
        // activity to become the foreground one.
        HandlerUtil.runOnUiThread(checkShowRunnable, 2000);
    }

    /**
     * Returns true only after mAdBean has been replaced. Requires type 2, a bean with a non-empty
     * bid ad type, and a polling manager whose poll has started.
     */
    private boolean tryRecoverExpiredAdFromCache() {
        AdBean adBean = mAdBean;

        if (getAdType() != 2 ||
            adBean == null ||
            mContext == null ||
            adBean.getBidBean() == null ||
            TextUtils.isEmpty(adBean.getBidBean().getAdType())) {
            return false;
        }

        // 尝试从本地数据库获取缓存的插屏广告
        try {
            CampaignManager campaignManager = CampaignPollingManager.getOrCreateManager(this.mContext.getApplicationContext(), this.mPlacementId);
            if (campaignManager == null) {
                return false;
            }
    
            // Before polling has started, the database holds no usable campaign for this
            // placement.
            if (campaignManager.isPollNotStarted()){
                return false;
            }
    
            // Always asks for the interstitial-banner type, whatever type the expired bean had.
            String adType = "interstitial-banner";
            Campaign cacheCampaign = campaignManager.getCacheCampaignByType(this.mContext, adType);
            if (cacheCampaign == null || TextUtils.isEmpty(cacheCampaign.getCampaignData())){
                return false;
            }
    
            AdBean bufferAdbean = AdBean.toAdBean(cacheCampaign.getCampaignData());
            if (bufferAdbean == null){
                return false;
            }
            
            // Event 2 is reported through reportCacheByPoll; tryRecoverFromPollingCache reports 0
            // for its own recoveries.
            this.mAdBean = bufferAdbean;
            reportCacheByPoll(2);
            DeveloperLog.LogD("Successfully recovered expired ad from cache: " + bufferAdbean.getUniqueId());
            return true;
        }catch (Exception e){
            DeveloperLog.LogD("Failed to recover expired ad: " + e.getMessage());
            return false;
        }
    }

    /**
     * Saves the remaining budget before cancelling the timer. With mTimeout 5 and 1200 ms elapsed,
     * remainReqTime is 3800. With 6000 ms elapsed, it falls back to 1000. With mTimeout 0, it
     * keeps its old value.
     */
    private void cleanReqTimeOut() {
        try {
            TimeoutRunnable tempRunnable = mReqTimeoutRunnable;
            if (tempRunnable != null) {
                long reqTime = System.currentTimeMillis() - tempRunnable.startTime;
                long timeOut = mTimeout * 1000L;
                if (timeOut > 0) {
                    if (timeOut > reqTime) {
                        remainReqTime = timeOut - reqTime;
                    } else {
                        remainReqTime = 1000;
                    }
                }

                DeveloperLog.LogD("cleanReqTimeOut");
                HandlerUtil.remove(tempRunnable);
                mReqTimeoutRunnable = null;
            }
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "cleanReqTimeOut");
        }
    }

    private void cleanCheckShowRunnable() {
        try {
            CheckShowRunnable tempRunnable = checkShowRunnable;
            if (tempRunnable != null) {
                HandlerUtil.remove(tempRunnable);
                checkShowRunnable = null;
            }
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "cleanCheckShowRunnable");
        }
    }

    private void cleanViewCheckRunnable() {
        try {
            Runnable runnable = viewCheckRunnable;
            if (runnable != null) {
                HandlerUtil.remove(runnable);
                viewCheckRunnable = null;
            }
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "cleanViewCheckRunnable");
        }
    }

    public void destroy() {
        destroy(true);
    }

    /**
     * A full-screen ad that is being shown or is showing cannot be destroyed, and a second destroy
     * returns at once. With isDelListener false, a full-screen manager keeps its listener and
     * report id.
     */
    public void destroy(boolean isDelListener) {
        try {
            
            // The ad page still uses this manager while the ad is on screen, so teardown waits
            // until it is no longer shown.
            if (isFullScreenInShowing()) {
                return;
            }
            
            if (adState.isDestroy()) {
                return;
            }
           
            cleanReqTimeOut();
            cleanCheckShowRunnable();
         
            // Runs while the state still reads loading, so onAdsLoadFailed reaches
            // callbackAdsFailed and the caller receives error 220 before the state becomes
            // destroyed.
            if (adState.isLoading()) {
                onAdsLoadFailed(ErrorBuilder.build(220));
            }

            // The view must be destroyed on the UI thread. The posted block may run after mAdBean
            // has been cleared below.
            HandlerUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adView == null) {
                        return;
                    }

                    try {
                        adView.onDestroy();
                    } catch (Exception e) {
                        CrashUtil.getSingleton().reportSDKException(e, "AbstractAdsManager-destroy");
                    }

                    adView = null;
                }
            });

            if (omSession != null) {
                omSession.end();
            }

            adState.onDestroy();
            // A non-full-screen manager always drops its listener and id. A full-screen one drops
            // them only when asked to.
            if (!isFullScreen() || isDelListener) {
                setListener(null);
                resetAdRequestId();//销毁过程中resetid
            }
            // Unregisters the placement from the global manager, so later lookups by placement id
            // no longer return this instance.
            DravivanAdNetworkManager.getInstance().delAdsManager(mPlacementId);

            try{
                int adType = getAdType();
                // Only type 2 creates polling managers in the recovery and caching paths, so only
                // that type releases one.
                if (adType == 2){
                    CampaignPollingManager.releaseManager(mPlacementId);
                }
            }catch(Exception e){
                DeveloperLog.LogD(e.getMessage());
            }
            
            CallbackBridge.removeListenerFromMap(mPlacementId);
            impressionTracker.destroy();
            cleanViewCheckRunnable();
            // The second onDestroy after clearing the bean keeps the state destroyed even if a
            // callback above changed it in the meantime.
            mAdBean = null;

            adState.onDestroy();
            
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "destroy");
        }
    }

    /**
     * first get remote ad resource, then get the adPage and html and display it
     */
    public void loadAds() {
        loadAds(null);
    }

    /**
     * Loads with type 2. A normal load that arrives while this preload is in flight adopts it
     * instead of failing with 407.
     */
    public void preLoad() {
        delayLoad(null, null, 2);
    }

    public void loadAds(String biddingRequestId) {
        loadAds(biddingRequestId, null);
    }

    /**
     * Every public load entry funnels into delayLoad with type 0.
     */
    public void loadAds(String biddingRequestId, Map<String, Object> params) {
        delayLoad(biddingRequestId, params, 0);
    }

    /**
     * Counts the requests that pass every gate; it is only logged.
     */
    int requestCount = 0;
    /**
     * @description load ads from cache, if cache is expired, will load from net.
     */
    protected void delayLoad(String biddingRequestId, Map<String, Object> params, int loadType) {
        // Tries a series of gates before any network request: showing, fail-count cap, expanded
        // state, reusable full-screen bean, availability, banner cache, in-flight load and request
        // interval. Each gate either reports failure, reuses a bean or returns silently. Only
        // loads that pass all of them send a request and arm the timeout.
        DeveloperLog.LogD("delayLoad", String.format(Locale.getDefault(),
                "loadType:%d, state:%s, ThreadId:%d, hashCode:%d", loadType, adState.getState(), Thread.currentThread().getId(), hashCode()));

        // Chooses "hb" 1 or 2 in every event map built for this load.
        isBiddingRequest = !TextUtils.isEmpty(biddingRequestId);

        // Keeps the previous id before it is overwritten, so a type-1 load with loadType 1 can
        // reference it.
        if (!TextUtils.isEmpty(mRequestId)) {
            mLastRequestId = mRequestId;
        }
        if (!TextUtils.isEmpty(biddingRequestId)) {
            mRequestId = biddingRequestId;
        } else {
            mRequestId = "";
        }

        // 清空请求ID，下次获取时重新生成
        if (loadType == 1 && !isAdPollLoad) {
            // Clears the id here so the getLoadEventCommonParams call just below creates a fresh
            // one for this load.
            localReportRequestId = "";
        }

        // This map is built before the request and reused for event 102, so both events carry the
        // same pre-request values.
        Map<String, Object> eventCommonParams = getLoadEventCommonParams();
        if (!isAdPollLoad) {
            AdsUtil.reportToServerEvent(113, eventCommonParams);
            AdsUtil.reportAdLoad(loadType, eventCommonParams);
        }
        
         // A full-screen ad already on screen gets error 408 straight from the wrapper. This
         // bypasses onAdsLoadFailed, so adState and mAdBean are untouched.
         if (isFullScreenInShowing() && !isAdPollLoad) {
            AdsUtil.reportAdShowing(mAdBean, loadType, getEventCommonParams());
            if(mListenerWrapper != null) {
                mListenerWrapper.onAdsLoadFailed(mPlacementId, ErrorBuilder.build(408));
            }
            return;
        }

        // 拦截 1： 请求次数控制
        boolean checkRequestFailTimes = checkRequestFailTimes();
        // Once the stored fail count reaches the configured cap, every load fails with 223 until
        // the count resets.
        if (!checkRequestFailTimes) {
            DeveloperLog.LogD("delayLoad, checkRequestFailTimes, more than config, return");
            onAdsLoadFailed(ErrorBuilder.build(223));
            resetAdRequestId();
            return;
        }

        // 拦截 2
        if (adState.isExpand() && !isAdPollLoad) {
            // user processes cached ads.
            if (loadType != 1) {
                onAdsLoadFailed(ErrorBuilder.build(414));
                resetAdRequestId();
            }
            // An expanded ad blocks new loads. Loads of type 1 end silently, and the others get
            // 414 with the id reset.
            return;
        }

        // A full-screen bean that is still valid and unexpired is reported as cached and delivered
        // again through onRenderSuccess. callbackAdsReady still requires a loading or load-success
        // state.
        if (!isAdPollLoad && isReady() && isFullScreen() && !SdkUtil.isExpire(mAdBean)) {
            // 广告加载时，已经有可用的广告了，直接触发加载成功回调
            AdsUtil.callAdLoadCachedReport(mAdBean, getEventCommonParams());
            onRenderSuccess();
            return;
        }

        // Poll loads end silently on these errors, so no foreground listener hears about them.
        Error error = checkLoadAvailable();
        if (error != null) {
            // Poll loads skip onAdsLoadFailed here, so the foreground state and report id are left
            // alone.
            if(isAdPollLoad){
                return;
            }
            
            onAdsLoadFailed(error);
            resetAdRequestId();
            return;
        }

        // The cached banner is removed whether or not it is used, so a stale or invalid entry is
        // dropped after one attempt.
        if (getAdType() == 1) {
            // 这里是 banner 缓存机制
            AdBean adBean = BANNER_CACHE.remove(getPlacementId());
            boolean isAdBeanReady = isReady(adBean);
            // Uses a 2/3 threshold, which rejects a bean once two thirds of its lifetime has
            // passed rather than at full expiry.
            boolean isAdBeanExpire = SdkUtil.isExpire(adBean, 0.6666667f);
            DeveloperLog.LogD("delayLoad, isAdBeanReady = " + isAdBeanReady + "   isAdBeanExpire = " + isAdBeanExpire);
            // A hit moves the state to loading and delivers through onAdsLoadSuccess with isCache
            // true, so no request is sent.
            if (adBean != null && isAdBeanReady && !isAdBeanExpire) {
                remainReqTime = mTimeout * 1000L;
                // 检查 1： 有缓存， 且没有过期，不过期的时间阈值为 2/3
                DeveloperLog.LogD("delayLoad, use cached adBean, onAdsLoadSuccess, adBean = " + adBean);
                adState.onLoading();
                AdsUtil.callAdLoadCachedReport(adBean, getEventCommonParams());
                onAdsLoadSuccess(adBean, true);
                return;
            }
        }

        DeviceUtil.getUserAgentStr(mContext);

        // A second call during a load: type 1 simply returns and lets the pending load finish.
        if (adState.isLoading()) {
            if (getAdType() == 1) {
                // banner直接return
                return;
            }

            // Joining an in-flight preload means the finished load reports with the caller's type,
            // and the caller gets no error.
            if (this.loadType == 2) {
                this.loadType = loadType;
                return;
            }

            // Error 407 is handled in callbackAdsFailed so that it neither fails the in-flight
            // load nor resets its id.
            onAdsLoadFailed(ErrorBuilder.build(407));
            return;
        }

        // From here on a real request is attempted; poll loads leave adState unchanged.
        requestCount += 1;
        DeveloperLog.LogD("delayLoad", "requestCount=" + requestCount + ", lastRequestId=" + mLastRequestId);

        try {
            if (!isAdPollLoad){
                adState.onLoading();
            }
            // 检查请求间隔，banner 和 native 不能过快请求
            if (getAdType() == 1 || getAdType() == 4) {
                // Types 1 and 4 fail with 417 when less than 1000 ms have passed since the last
                // request for the placement. By then the state is already loading, so the failure
                // moves it to load-failed.
                long lastRequestTime = DravivanAdNetworkManager.getInstance().getLastRequestTime(mPlacementId);
                long requestIntervalTime = System.currentTimeMillis() - lastRequestTime;
                if (requestIntervalTime < 1000) {
                    DeveloperLog.LogD("ad is load too fast, return error 417");
                    onAdsLoadFailed(ErrorBuilder.build(417));
                    return;
                }
            }

            // Stored only now, so rejected calls never change the type used for reports of a load
            // already in progress.
            this.loadType = loadType;

            //time consumption
            timeHelper.recordAdLoadStart();
            timeHelper.recordAdRequestStart();

            if (params == null) {
                params = new HashMap<>();
            }

            if (!TextUtils.isEmpty(mediation)) {
                params.put("mediation", mediation);
            }

            // Reads the volatile field once, so a concurrent setLocalExtra cannot swap the map
            // while it is being merged.
            Map<String, Object> extra = localExtra;
            if (extra != null) {
                params.putAll(extra);
            }

            // Only a type-1 load with loadType 1 that follows an earlier request sends
            // last_request_id.
            if (loadType == 1) {
                if (getAdType() == 1 &&
                        !TextUtils.isEmpty(mLastRequestId)) {
                    params.put("last_request_id", mLastRequestId + "_1");
                }
            }

            // getAdRequestId creates the id if it is empty, so the request and all its events
            // share one sdk_request_id.
            params.put("sdk_request_id", getAdRequestId());
            params.put("polling", isAdPollLoad ? 1 : 0);
            
            if (!isAdPollLoad){
                AdsUtil.reportAdLoadRequest(loadType, getEventCommonParams());
                AdsUtil.reportToServerEvent(102, eventCommonParams);
            }
            

            AdLog.getSingleton().LogD("Ad_Load_Start", getPlacementStr());
            DravivanAdNetworkManager.getInstance().recordLastRequestTime(mPlacementId);
            // The response path holds the manager through ReferenceRequestCallback. The timing
            // path holds it weakly and keeps the id as it was at send time.
            PayloadHelper.payloadRequest(getPlacementInfo(), biddingRequestId, params, new ReferenceRequestCallback(this),
                    new WeakRequestCallback(this, getAdRequestId()));

            // Cleared before the timer is armed, so a timeout from an earlier load does not mark
            // this one.
            isRequestAdTimeout.set(false);
            DeveloperLog.LogD("load Ad, mTimeout = " + mTimeout);
            // Only foreground loads with a positive timeout get a timer, and any older timer is
            // cancelled first. The delay is mTimeout times 1000.
            if (mTimeout > 0 && !isAdPollLoad) {
                cleanReqTimeOut();
             
                mReqTimeoutRunnable = new TimeoutRunnable();
             
                HandlerUtil.runOnUiThread(mReqTimeoutRunnable, mTimeout * 1000L);
            }
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "delayLoad");
            onAdsLoadFailed(ErrorBuilder.build(217, e.getMessage()));
        }
    }

    /**
     * true moves to the expanded state, which makes delayLoad reject loads. false restores the
     * previous state through backState.
     */
    public void setExpandStatus(boolean noReload) {
        if (noReload) {
            adState.onExpand();
        } else {
            adState.backState();
        }
    }

    private String getPlacementStr() {
        String placementStr;
        try {
            placementStr = PlacementUtils.getPlacement(mPlacementId).toString();
        } catch (Exception e) {
            placementStr = "";
        }
        return placementStr;
    }

    /**
     * Response handling order: parse only on 200, blacklist, timing report, destroyed check, 204,
     * 200 valid or invalid, then other codes. A valid response leads to preLoadResImpl, and the
     * response is always closed.
     */
    @Override
    public void onRequestSuccess(Response response) {
        AdBean adBean = null;
        try {
            timeHelper.recordAdRequestCompleted();
            // Any other code leaves adBean null, so the later branches treat it as an empty or
            // failed response.
            if (response != null && response.code() == 200) {
                String body = response.getBodyString();
                DeveloperLog.LogD("Ad request body : " + body);
                
                adBean = AdBean.toAdBean(body);
            }

            // A blacklist flag fails the load with 224 and marks the device. checkLoadAvailable
            // then rejects every later load with 224 before any other check.
            if (adBean != null && adBean.getBlack() == 1) {
                Error error = ErrorBuilder.build(224);
                onAdsLoadFailed(error);
                resetAdRequestId();
                InitImp.setBlackDeviceStatus();
                return;
            }

            // The request-success timing is reported even if the manager has been destroyed since,
            // because the destroyed check comes after.
            if (!isAdPollLoad) {
                Map<String, Object> eventCommonParams = getEventCommonParams(adBean);
                if (adBean != null && adBean.getBidBean() != null) {
                    eventCommonParams.put("crid", adBean.getBidBean().getCrid());
                }
                AdsUtil.reportRequestSuccess(timeHelper.adRequestDuration, eventCommonParams);
                eventCommonParams.put("duration", timeHelper.adRequestDuration);
                AdsUtil.reportToServerEvent(120, eventCommonParams);
            }
            
            //标记请求 在销毁过程中中不触发回调
            if (adState.isDestroy()) {
                // A destroyed manager ignores the response, so no listener is called after
                // teardown.
                return;
            }

            // A 204 is a no-fill: it fails with 209, passes on the bean's interaction refresh
            // interval, and counts toward the fail cap.
            if (response != null && response.code() == 204) {
                Error error = ErrorBuilder.build(209);
                error.setInteractAdIntervalTime(AdBean.getInteractRefreshIntervalSecond(adBean));
                onAdsLoadFailed(error);
                increaseRequestFailTimes();
                resetAdRequestId();
                return;
            }

            if (response != null && response.code() == 200) {
                // A 200 is accepted only if AdBean.isValid passes for this ad type; otherwise it
                // is handled like a 204.
                if (AdBean.isValid(adBean, getAdType())) {
                    DeveloperLog.LogD("Ad request success, adBean = " + adBean);
                    // The server's unique id becomes mRequestId, so later events carry it instead
                    // of the bidding id.
                    String adRequestId = adBean != null ? adBean.getUniqueId() : null;
                    if (adRequestId != null) {
                        mRequestId = adRequestId;
                    }

                    DeveloperLog.LogD("Ad request success, mRequestId = " + mRequestId);
                    // A good response clears the stored fail count and restarts its 24-hour
                    // window.
                    resetRequestFailTimes();
                    preLoadResImpl(adBean);
                } else {
                    Error error = ErrorBuilder.build(209);
                    error.setInteractAdIntervalTime(AdBean.getInteractRefreshIntervalSecond(adBean));
                    onAdsLoadFailed(error);
                    increaseRequestFailTimes();
                    resetAdRequestId();
                }
            } else {
                // A non-200, non-204 response, or a null one, becomes error 208. The message holds
                // the code and the parsed response text, or is empty when there is no response.
                Error error = ErrorBuilder.build(208);
                String errorMsg = "";
                if (response != null) {
                    errorMsg = "" + response.code() + "  " + SdkUtil.parseResponseMsg(response);
                }
                dealRequestFailed(error, errorMsg);
                resetAdRequestId();
            }
        } catch (Throwable e) {
            CrashUtil.getSingleton().reportSDKException(e, "onRequestSuccess");
            DeveloperLog.LogD("Ad request Exception : " + e);
            onAdsLoadFailed(adBean, ErrorBuilder.build(212, e.getMessage()));
        } finally {
            // The response is closed on every path, including the early returns above.
            IOUtil.closeQuietly(response);
        }
    }

    /**
     * A rejected-payload message fails with 209; any other failure becomes 207. Both are counted
     * toward the fail cap when the network is available.
     */
    @Override
    public void onRequestFailed(String error) {
        DeveloperLog.LogD("onRequestFailed : " + error);
        timeHelper.recordAdRequestCompleted();

        Error e;
        if ("payload_rejected_msg".equals(error)) {
            e = ErrorBuilder.build(209, error, 0);
        } else {
            e = ErrorBuilder.build(207, error);
        }

        dealRequestFailed(e, error);
    }

    /**
     * Reports a load served from the polling cache: 2 when an expired ad is recovered at show
     * time, 0 when a failed load is recovered.
     */
    public void reportCacheByPoll(int cacheType){
        Map<String, Object> map = getEventCommonParams();
        map.put("cache_type", cacheType);
        MetricsParamGenerator metricsParamGenerator = getMetricsParamGenerator(map);
        // If the generator cannot be built, the raw map is reported instead of its formatted
        // string.
        AdsUtil.reportLoadByPollCache((metricsParamGenerator == null)? map :metricsParamGenerator.generateParamsString());
        DeveloperLog.LogD("http_test", "method name:netWorkTotalResolveTime:"+cacheType);
    }

    /**
     * Returns null instead of throwing, so every caller falls back to reporting the raw map.
     */
    private MetricsParamGenerator getMetricsParamGenerator(Map<String, Object> map) {
        MetricsParamGenerator metricsParamGenerator =null;
        try{
            metricsParamGenerator = new NetWorkMetricsParamGenerator();
            metricsParamGenerator.withTemporaryMap(map);
        }catch (Exception e){
            DeveloperLog.LogD("http_test", e.getMessage());
        }
        return metricsParamGenerator;
    }

    /**
     * Shared by both transport failures and non-200 responses: it notifies, reports the request
     * duration and counts the failure.
     */
    private void dealRequestFailed(Error error, String errMsg) {
        onAdsLoadFailed(error);
        AdsUtil.reportRequestFailed(errMsg, timeHelper.adRequestDuration, getEventCommonParams());
        increaseRequestFailTimes();
    }


    private final Random random = new Random();

    /**
     * Builds a bid for this placement with a random price in [0, 1000) and a random 15-character
     * request id.
     */
    private AdBean createRandomAdBean() {
        AdBean adBean = new AdBean();
        Bidresp bidBean = new Bidresp();

        // 过期时间  1分钟~5分钟
        int minExpireSeconds = (int) TimeUnit.MINUTES.toSeconds(1);
        int maxExpireSeconds = (int) TimeUnit.MINUTES.toSeconds(5);
        // The random value covers 0 to 239 seconds, so the expiry lands between 60 and 299
        // seconds.
        int randomExpireSeconds = minExpireSeconds + random.nextInt(maxExpireSeconds - minExpireSeconds);
        bidBean.setExpire(randomExpireSeconds);

        bidBean.setBundleId("com.example.testapp");

        bidBean.setPid(mPlacementId);

        // 广告类型
        bidBean.setAdType("interstitial");

        // 广告请求ID（生成一个随机字符串）
        bidBean.setAdRequestId(generateRandomString(15));

        // 随机价格 （价格范围在0到1000之间）
        float randomPrice = (float) (random.nextDouble() * 1000);
        // nextDouble is in [0, 1), so the price stays below 1000.
        bidBean.setPrice(randomPrice);

        adBean.setBidBean(bidBean);

        return adBean;
    }

    /**
     * Draws length characters from the 62 letters and digits; a length of 0 gives an empty string.
     */
    private String generateRandomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * Delivers a bean after its resources are ready. isCache is true when the bean came from a
     * cache rather than a fresh request.
     */
    protected void onAdsLoadSuccess(AdBean adBean, boolean isCache) {
        
        // Poll loads only store their bean in the campaign database and touch neither state nor
        // mAdBean.
        if(isAdPollLoad){
            tryCacheAdBeanToCampaignDB(adBean);
            return;
        }
        
        // A late success after timeout, failure or destroy is dropped, so the listener cannot
        // receive success after an error.
        if (!adState.isLoading() && !adState.isLoadSuccess()) {
            DeveloperLog.LogW("onAdsLoadSuccess error adState=" + adState.getState());
            return;
        }

        // The state check comes first, so a null bean is only ignored in valid states.
        if (adBean == null) {
            return;
        }

        DeveloperLog.LogD("onAdsLoadSuccess adBean: " + adBean.hashCode() + "   mPlacementId = " + mPlacementId
                + "  downTime = " + timeHelper.adResDownloadDuration + ", isCache = " + isCache);

        mAdBean = adBean;
        // A cached hybrid bean does not repeat the load-success log and cache report.
        if (!isCache || !isHybrid(adBean)) {
            // 非缓存回调 或者 非hybrid的缓存回调时 发送物料缓存成功标记
            AdLog.getSingleton().LogD("Ad_Load_Success", getPlacementStr() + " , AdRequestId = " + adBean.getUniqueId());

            if (timeHelper.adResDownloadDuration > 0) {
                AdsUtil.reportAdCacheSuccess(adBean, timeHelper.adResDownloadDuration, true, getEventCommonParams());
            }
        }

        // Stops the timeout before readiness, so it cannot fail a load that is already delivering.
        cleanReqTimeOut();

        // Types that need rendering go through onAdsPreloadView. The base version does nothing, so
        // such subclasses must later call callbackAdsReady or onRenderSuccess themselves.
        boolean renderAdView = isRenderAdView();
        DeveloperLog.LogD("preloadWebView=" + renderAdView);
        if (renderAdView) {
            onAdsPreloadView(adBean);
        } else {
            callbackAdsReady();
        }

        // Beans from the banner cache or the polling cache are not inserted again.
        if (!isCache) {
            // 尝试缓存到campaign数据库，用于重试机制
            tryCacheAdBeanToCampaignDB(adBean);
        }
    }

    /**
     * 将广告数据缓存到Campaign数据库中，用于重试机制
     */
    private void tryCacheAdBeanToCampaignDB(AdBean bean) {
        // Stores only type-2 interstitial-banner beans, and only after polling has started. A bean
        // without a bid throws inside the try and is only logged.
        try {
            if (bean == null) {
                return;
            }
            
            // The child type is derived from the bean passed in rather than from getChildAdType,
            // because during poll loads mAdBean is not this bean.
            int childAdType = 0;
            if (TextUtils.equals(bean.getBidBean().getAdType(), "interstitial-banner")) {
                childAdType = 7;
            } else if (TextUtils.equals(bean.getBidBean().getAdType(), "interstitial-video")) {
                childAdType = 8;
            }
            
            // 检查条件：插屏广告、interstitial-banner类型、数据库可用
            if (getAdType() != 2 ||
                mContext == null ||
                TextUtils.isEmpty(mPlacementId) ||
                childAdType != 7) {
                return;
            }
    
            // 获取CampaignManager
            CampaignManager campaignManager = CampaignPollingManager.getOrCreateManager(this.mContext.getApplicationContext(), this.mPlacementId);
            if (campaignManager == null) {
                return;
            }
            
            // Before polling starts, nothing is written.
            if (campaignManager.isPollNotStarted()){
                return;
            }
            
            // 将AdBean转换为Campaign
            Campaign campaign = campaignManager.adBeanToCampaign(bean);
            // The stored campaign is marked available so the recovery paths can pick it up;
            // updateCampaignStatusToInvalid marks it invalid once shown.
            if (campaign == null) {
                return;
            }
            
            // 设置为可用状态
            campaign.setStatus(Campaign.STATUS_AVAILABLE);  // 可用
            
            // 保存到数据库
            campaignManager.insertCampaign(campaign);
            
            DeveloperLog.LogD("Successfully cached ad to campaign database: " + bean.getUniqueId());
            
        } catch (Exception e) {
            DeveloperLog.LogD("Failed to cache ad to campaign database: " + e.getMessage());
        }
    }

    /**
     * Uses whatever bean is current, which may be null.
     */
    public void onAdsLoadFailed(Error error) {
        onAdsLoadFailed(mAdBean, error);
    }

    /**
     * 广告加载失败的回调逻辑， 可选的降级逻辑
     */
    public void onAdsLoadFailed(AdBean adBean, Error error) {
        // Adds diagnostics to the error, tries polling-cache recovery, sends failure reports, and
        // notifies the listener only if the load has not already succeeded or failed.
        try {
            
            // Poll-load failures are silent.
            if(isAdPollLoad){
                return;
            }
            
            // appendMessage adds to the error passed in, so a caller reusing an Error object sees
            // these details pile up.
            error.appendMessage("placementId:" + getPlacementId());
            if (adBean != null) {
                error.appendMessage("adRequestId:" + adBean.getUniqueId());
                if (adBean.getBidBean() != null) {
                    error.appendMessage("crid:" + adBean.getBidBean().getCrid());
                }
            }
            error.appendMessage("isReady:" + isReady());
            DeveloperLog.LogW("onAdsLoadFailed : " + mPlacementId + "  error msg : " + error.toString());

            // A hybrid type-1 bean whose load failed with 410 is still saved for the next banner
            // load; saveCachedAdBean ignores other types.
            if (adBean != null && error.getCode() == 410 && isHybrid(adBean)) {
                saveCachedAdBean(adBean);
            }

            // On success the listener gets a load success with the cached bean, and none of the
            // failure reports below are sent.
            boolean isRecoverSuccess = tryRecoverFromPollingCache(error, adBean);
            if (isRecoverSuccess) {
                return;
            }

            // A non-hybrid 410 on type 2 or 3 is also reported as a render failure.
            if (adBean != null && error.getCode() == 410 && !isHybrid(adBean)) {
                if (getAdType() == 2 || getAdType() == 3) {
                    AdsUtil.callReportRenderFailToServer(this, "Load failed: WebView load timeout");
                }
            }

            if (error.getCode() == 213 && isHybrid(adBean)) {
                //hybrid广告的预缓存 不应该回调上层 这时候延用缓存的请求id 所以不走resetRequestID逻辑
                onResDownloadCompleted(getAdRequestId());
                Map<String, Object> eventCommonParams = getEventCommonParams();
                AdsUtil.reportToServerEvent(213, false, eventCommonParams);
            }

            if (error.getCode() != 209) {
                // 外部请求成功空填不需要回调上报
                AdsUtil.reportAdLoadFailed(903, loadType, adBean, timeHelper, error, getEventCommonParams());
            }
            
            DeveloperLog.LogD("callback failed, adState is " + adState.getState());
            // If a success or failure was already delivered, only the reports above run and the
            // listener hears nothing more.
            if (adState.isLoadSuccess() || adState.isLoadFailed()) {
                DeveloperLog.LogD("load is callback, adState is " + adState.getState() + "  return");
            } else {
                callbackAdsFailed(error, adBean);
            }
    
            // Any non-zero download time is still reported, with the success flag set to false.
            if (timeHelper.adResDownloadDuration > 0) {
                AdsUtil.reportAdCacheSuccess(adBean, timeHelper.adResDownloadDuration, false, getEventCommonParams());
            }
            
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "onAdsLoadFailed");
        }
    }

        /**
     * 尝试从轮询缓存中恢复广告
     * @param error 错误信息
     * @param adBean 当前加载失败的广告
     * @return 是否成功恢复
     */
    private boolean tryRecoverFromPollingCache(Error error, AdBean adBean) {
        // Type 2 only, and only while the state is still loading. A failure from the fail-count
        // cap (223) never recovers, so the cap cannot be bypassed.
        try {
            // 检查条件
            if (getAdType() != 2 || 
                mContext == null || 
                TextUtils.isEmpty(mPlacementId)) {
                return false;
            }
            
            // 错误码 223 是请求失败次数超限，不触发降级逻辑
            if (error.getCode() == 223) {
                return false;
            }
    
            // 检查当前状态
            if (!adState.isLoading()) {
                return false;
            }
    
            // Creates the polling manager if needed; destroy releases it again for this type.
            CampaignManager campaignManager = CampaignPollingManager.getOrCreateManager(this.mContext.getApplicationContext(), this.mPlacementId);
            if (campaignManager == null) {
                return false;
            }
            
            // Before polling has started, the cache holds no usable campaign.
            if (campaignManager.isPollNotStarted()){
                return false;
            }
            
            // Prefers a cached campaign of the failed bean's own ad type and falls back to
            // interstitial-banner.
            Campaign campaign;
    
            // 优先取与当前失败广告同类型的缓存
            if (adBean != null && adBean.getBidBean() != null) {
                campaign = campaignManager.getCacheCampaignByType(this.mContext, adBean.getBidBean().getAdType());
            }else{
                campaign = campaignManager.getCacheCampaignByType(this.mContext, "interstitial-banner");
            }
            
            if (campaign == null) {
                return false;
            }
           
            AdBean cacheAdBean = AdBean.toAdBean(campaign.getCampaignData());
            if(cacheAdBean == null){
                return false;
            }
            
            this.mAdBean = cacheAdBean;
            
            // 模拟加载成功
            onAdsLoadSuccess(this.mAdBean, true);
            // Reported after delivery, so the report's map already holds the recovered bean's
            // fields.
            reportCacheByPoll(0);
            
            return true;
        } catch (Exception exception) {
            DeveloperLog.LogD("Error recovering from polling cache: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Can be called from any thread, because the work is posted to the UI thread. Full-screen ads,
     * and banners that already had their impression, go straight to impression; other banners
     * first wait for visibility.
     */
    @MainThread
    public void onAdsShowed(View view) {
        HandlerUtil.runOnUiThread(() -> {
            try {
                DeveloperLog.LogD("onAdsShowed start id: " + mPlacementId + ", adState:" + adState.getState());
                // Only after a load success, a started show or an impression; calls in any other
                // state are ignored.
                if (!adState.isLoadSuccess() && !adState.isShow() && !adState.isImpression()) {
                    return;
                }

                DeveloperLog.LogD("start try check view onImpression, view = " + view);

                // 在banner检测曝光的时候置位状态
                if (!isFullScreen() && !adState.isImpression()) {
                    // startVisibilityCheck requires the load-success state and moves banners to
                    // show, so only the first call registers the view.
                    startVisibilityCheck(view);
                } else {
                    // impression returns early once the state is showing, so repeated calls send
                    // at most one impression per show.
                    impression(view);
                }
            }catch(Exception e){
                CrashUtil.getSingleton().reportSDKException(e, "onAdsShowed");
            }
        });
        
        // Runs on the calling thread right away, without waiting for the posted impression logic.
        updateCampaignStatusToInvalid();

    }

    /**
     * 更新camapign的状态
     */
    private void updateCampaignStatusToInvalid() {
        // Only for child type 7. It converts the shown bean back into a campaign to find its id,
        // then marks that row invalid.
        try {
            AdBean adBean = mAdBean;

            // 检查条件：interstitial-banner类型、数据库可用
            if (mContext == null || TextUtils.isEmpty(mPlacementId) || adBean == null || getChildAdType() != 7) {
                return;
            }

            // 获取CampaignManager
            CampaignManager campaignManager = CampaignPollingManager.getOrCreateManager(this.mContext.getApplicationContext(), this.mPlacementId);
            if (campaignManager == null) {
                return;
            }
            
            // 将AdBean转换为Campaign
            Campaign campaign = campaignManager.adBeanToCampaign(adBean);
            if (campaign == null) {
                return;
            }
            
            // Counterpart of the available mark set when the bean was cached.
            campaignManager.updateCampaignStatus(campaign.getId(), Campaign.STATUS_INVALID);

            DeveloperLog.LogD("Successfully updated campaign status to invalid: " + campaign.getId());

        } catch (Exception e) {
            DeveloperLog.LogD("Failed to update campaign status: " + e.getMessage());
        }
    }

    /**
     * Registers the view with the impression tracker; its callback later sets the impression state
     * and runs impression.
     */
    @MainThread
    public void startVisibilityCheck(View view) {
        DeveloperLog.LogD("startVisibilityCheck start id: " + mPlacementId + ", adState:" + adState.getState());
        // After the first call a banner is in the show state, so later calls return here and the
        // view is not registered twice.
        if (!adState.isLoadSuccess()) {
            return;
        }

        // Full-screen ads reached the show state in showImpl, so only banners switch here.
        if (!isFullScreen()) {
            adState.onShow();
        }

        // The tracker decides when the view counts as seen; the state then becomes impression
        // before impression runs.
        impressionTracker.addView(view, new ViewImpressionTracker.ImpressionListener() {
            @Override
            public void onImpression(View view) {
                DeveloperLog.LogD("startVisibilityCheck check finished");
                adState.onImpression();
                impression(view);
            }
        });
    }

    /**
     * Sends every impression report, impression trackers and the coverage report, then the
     * listener's opened callback. The order matters because callbackAdsShowed skips when the state
     * is already showing, so it must run before onShowing.
     */
    @MainThread
    protected void impression(View view) {
        try {
            // Makes impression one-shot per show.
            if (adState.isShowing()) {
                return;
            }

            // true means the view is covered; this only adds an extra covered report and does not
            // block the impression.
            boolean isViewCovered = ViewUtils.isViewCovered(view);//false可见 true遮挡

            DeveloperLog.LogD("view onImpression ");
            DeveloperLog.LogD("onAdsShowed : " + mPlacementId + "   isViewCovered = " + isViewCovered);

            timeHelper.recordAdDisplayCompleted();
            AdsUtil.callActionReportShowSuccess(loadType, mAdBean, getChildAdType(), timeHelper, getEventCommonParams());
            AdsUtil.callActionReportShowSuccessToServer(loadType, timeHelper, getEventCommonParams());
            reportImpl();

            // 广告遮挡上报
            if (isViewCovered) {
                AdsUtil.reportAdCovered(mAdBean, getEventCommonParams());
            }

            // Called while the state is not yet showing, so its own guard lets the callback
            // through.
            callbackAdsShowed();

            // Puts the state into showing, which blocks any second impression, show or launch.
            adState.onShowing();

            // Schedules a single visibility sample after the bid's check interval.
            startCheckView(view);

            if (omSession != null) {
                omSession.sendEvent(new OmEvent("ad_impression"));
            }
        }catch (Exception e){
            CrashUtil.getSingleton().reportSDKException(e, "impression");
        }
    }

    /**
     * 可见性监测
     */
    @MainThread
    private void startCheckView(View checkView) {
        // Needs a bean with a bid. A negative interval turns the check off, and any pending check
        // is replaced by the new one.
        try {
            AdBean adBean = mAdBean;
            if (adBean == null) {
                return;
            }

            Bidresp bidresp = adBean.getBidBean();
            if (bidresp == null) {
                return;
            }

            int checkInterval = bidresp.getVisibleCheckInterval();
            // Zero or positive intervals are scheduled.
            if (checkInterval < 0) {
                DeveloperLog.LogD("startCheckView, checkInterval < 0, return");
                return;
            }

            // Only one sample may be pending, so a second impression replaces the earlier one.
            if (viewCheckRunnable != null) {
                HandlerUtil.remove(viewCheckRunnable);
            }

            viewCheckRunnable = new ViewCheckRunnable(checkView);
            // The interval is passed unchanged as the handler delay.
            HandlerUtil.runOnUiThread(viewCheckRunnable, checkInterval);
            DeveloperLog.LogD("startCheckView, check after " + checkInterval);
        }catch (Exception e){
            CrashUtil.getSingleton().reportSDKException(e, "startCheckView");
        }
    }

    /**
     * Sends the load report once per instance; failures are caught and sent to the crash reporter.
     */
    public void reportLoadUrl() {
        try {
            if (alreadyTrackLoad) {
                return;
            }

            AdReport.loadReport(mAdBean, loadType);
            alreadyTrackLoad = true;
        }catch (Exception e){
            CrashUtil.getSingleton().reportSDKException(e, "reportLoadUrl");
        }
    }

    /**
     * Fires the main impression report first, then every video impression tracker, then every
     * native one; beans without a bid or tracker lists stop early.
     */
    private void reportImpl() {
        try {
            AdBean currntAdBean = mAdBean;
            if (currntAdBean == null) {
                return;
            }

            // Sent before the bid checks, so it goes out even for beans that have no bid.
            AdReport.impReport(mContext, currntAdBean, loadType);

            Bidresp bidresp = currntAdBean.getBidBean();
            if (bidresp == null) {
                return;
            }

            // Both video and native tracker lists are sent when present, each through
            // reportClickTrack.
            VideoResp videoResp = bidresp.getVideoResp();
            if (videoResp != null) {
                String impTracks[] = videoResp.getImpTrackers();
                if (impTracks != null) {
                    for (String impTrackUrl : impTracks) {
                        DeveloperLog.LogD("trackImp hybrid-video, impTrackUrl = " + impTrackUrl);
                        AdReport.reportClickTrack(impTrackUrl);
                    }
                }
            }

            // The native list is the last step, so a missing native response ends the method
            // without losing anything earlier.
            NativeBean nativeBean = bidresp.getNativeResp();
            if (nativeBean == null) {
                return;
            }

            List<String> impTracks = nativeBean.getImpTrackers();
            if (impTracks == null || impTracks.isEmpty()) {
                return;
            }

            for (String impTrackUrl : impTracks) {
                DeveloperLog.LogD("trackImp native, impTrackUrl = " + impTrackUrl);
                AdReport.reportClickTrack(impTrackUrl);
            }
        }catch (Exception e){
            CrashUtil.getSingleton().reportSDKException(e, "reportImpl");
        }
    }

    /**
     * Sends event 122 with the current child type; it has no effect on state.
     */
    public void tempShowLayout() {
        AdsUtil.callActionReportSuccess(loadType, mAdBean, 122, getChildAdType(), getEventCommonParams());
    }

    /**
     * The public path always moves the state to show-failed.
     */
    public void onAdsShowFailed(Error error) {
        onAdsShowFailed(error, true);
    }

    /**
     * Notifies the listener only when the state is neither showing nor show-failed, so a later
     * CheckShowRunnable failure after an earlier one is not delivered twice. The 904 report is
     * sent every time.
     */
    private void onAdsShowFailed(Error error, boolean isModifyState) {
        try {
            AdBean adBean = mAdBean;

            error.appendMessage("placementId:" + getPlacementId());
            if (adBean != null) {
                error.appendMessage("adRequestId:" + adBean.getUniqueId());
                Bidresp bidresp = adBean.getBidBean();
                if (bidresp != null) {
                    error.appendMessage("crid:" + bidresp.getCrid());
                }
            }
            error.appendMessage("isReady:" + isReady());
            DeveloperLog.LogW("onAdsShowFailed : " + mPlacementId + ", error :" + error.toString() + ", isModifyState:" + isModifyState);

            timeHelper.recordAdDisplayCompleted();
            AdsUtil.callActionReportFailed(loadType, adBean, 904, getChildAdType(), timeHelper, error, getEventCommonParams());

            // A show failure after the ad is already on screen is reported but not delivered.
            if (!adState.isShowing() && !adState.isShowFailed()) {
                callbackAdsShowFailed(error);
            }

            // The showImpl pre-checks pass false, so a rejected show leaves the state free for a
            // retry.
            if (isModifyState) {
                adState.onShowFailed();
            }
        }catch (Exception e){
            CrashUtil.getSingleton().reportSDKException(e, "onAdsShowFailed");
        }
    }

    public void onAdsStartClicked() {
        DeveloperLog.LogD("onAdsStartClicked : " + mPlacementId);
    }

    /**
     * Sends the click report before the listener runs, then updates the OM last-activity time.
     */
    public void onAdsClicked() {
        DeveloperLog.LogD("onAdsClicked : " + mPlacementId);
        AdReport.CLKReport(mAdBean);

        callbackAdsClicked();
        OmHelper.updateLastActivity();
    }


    public void onResDownloadCompleted() {
        onResDownloadCompleted(null);
    }

    /**
     * Closes the resource download timer. Event 220 is sent only when that duration is positive,
     * and a non-empty adRequestId replaces the map's ad_request_id.
     */
    public void onResDownloadCompleted(String adRequestId) {
        timeHelper.recordAdResDownloadCompleted();
        DeveloperLog.LogD("onResDownloadCompleted : " + mPlacementId + ", duration:" + timeHelper.adResDownloadDuration);


        Long adResDownloadDuration = timeHelper.getAdResDownloadDuration();
        // A zero duration means no download was timed, so no event is sent.
        if (adResDownloadDuration > 0) {
            Map<String, Object> eventCommonParams = getEventCommonParams();
            // DownloadResCallback passes the id captured when the downloads began, which may
            // differ from the current one.
            if (adRequestId != null && !TextUtils.isEmpty(adRequestId)) {
                // 如果参数有传 adRequestId 以传入的为准
                eventCommonParams.put("ad_request_id", adRequestId);
            }
            // 补充 duration 数据
            eventCommonParams.put("duration", adResDownloadDuration);
            AdsUtil.reportToServerEvent(220, true, eventCommonParams);
        }
    }

    /**
     * Sends logo-click report 1 and opens an external browser. If it opened, BackgroundRunnable
     * checks a second later and sends report 2 only if the app is still in the foreground.
     */
    public void clickLogo() {
        AdsUtil.reportLogoClick(mAdBean, 1, getEventCommonParams());
        boolean result = GpUtil.startWithExternalBrowser(mContext, "https://www.sdk-vendor.example/");
        if (!result) {
            return;
        }
        // The bean, id and type are snapshotted now, so a later close or reload cannot change the
        // report.
        HandlerUtil.runOnUiThread(new BackgroundRunnable(mAdBean, mPlacementId, getAdType(), mRequestId), 1000);
    }

    /**
     * Static with copied values, so the posted delay holds no reference to the manager.
     */
    private static class BackgroundRunnable implements Runnable {
        private final String mPlacementId;
        private final int mAdType;
        private final String mRequestId;
        private final AdBean mAdBean;

        BackgroundRunnable(AdBean adBean, String placementId, int adType, String requestId) {
            this.mPlacementId = placementId;
            this.mAdType = adType;
            this.mRequestId = requestId;
            this.mAdBean = adBean;
        }

        @Override
        public void run() {
            // If the app went to the background, the browser took over, and only report 1 stands.
            if (ActLifecycle.isBackgroundRun()) {
                return;
            }

            Map<String, Object> map = new HashMap<>();
            map.put("pid", mPlacementId);
            map.put("ad_type", mAdType);
            if (!TextUtils.isEmpty(mRequestId)) {
                map.put("request_id", mRequestId);

            }
            AdsUtil.reportLogoClick(mAdBean, 2, map);
        }
    }

    /**
     * Runs only once per close: the CLOSE state makes repeat calls do nothing.
     */
    public void onAdsClosed() {
        if (adState.getState() == AdStateMachine.State.CLOSE) {
            // 标记为关闭后  不再走逻辑
            return;
        }

        DeveloperLog.LogD("onAdsClosed : " + mPlacementId);
        // The bean is cleared before the listener hears of the close, so isReady is already false
        // inside that callback.
        mAdBean = null;
        adState.onClose();
        callbackAdsClosed();

        // 关闭时重置上报请求id
        localReportRequestId = "";
    }

    /**
     * Event 218 carries the display stay time and event 219 the load-to-close time, so each gets
     * its own map with its own "duration".
     */
    public void reportDisplayEvent() {
        timeHelper.recordAdDisplayStayDuration();
        Map<String, Object> eventCommonParamsOne = getEventCommonParams();
        eventCommonParamsOne.put("duration", timeHelper.getAdDisplayStayDuration());
        AdsUtil.reportToServerEvent(218, eventCommonParamsOne);

        // recordAdLoadToCloseDuration both records and returns the value put into the map.
        Map<String, Object> eventCommonParams = getEventCommonParams();
        eventCommonParams.put("duration", timeHelper.recordAdLoadToCloseDuration());
        AdsUtil.reportToServerEvent(219, eventCommonParams);
    }

    /**
     * 忽略后续的回调
     */
    public void onAdsClosedNotCallback() {
        // A fake close state makes later callbacks skip their work without telling the listener.
        DeveloperLog.LogD("onAdsClosedNotCallback : " + mPlacementId);
        //修改成close状态，忽略后续的回调
        adState.onCloseFake();
    }

    public void callbackAdsReady() {
        callbackAdsReady(null);
    }

    /**
     * Requires a loading or load-success state, records render completion, reports, and moves to
     * load-success. The listener gets a NativeAd, a View or a plain success depending on obj.
     */
    public void callbackAdsReady(Object obj) {
        try {
            DeveloperLog.LogD("callbackAdsReady : " + mPlacementId);
            if (mListenerWrapper == null) {
                return;
            }

            //destroy时，上报load回调，因此这里需判断
            if (!adState.isLoading() && !adState.isLoadSuccess()) {
                DeveloperLog.LogW("status wrong state=" + adState.getState());
                return;
            }

            // Render timing is recorded before the state change, so the reports carry the state
            // from before success.
            timeHelper.recordAdRenderCompleted();
            AdsUtil.reportAdLoadSucceed(loadType, timeHelper, getEventCommonParams(), adState);
            AdsUtil.reportAdLoadSucceedToServer(loadType, timeHelper, getEventCommonParams(), adState);
            // The state is set even for type-1 preloads, so a later show can use the bean without
            // any callback.
            adState.onLoadSuccess();
            
            // banner 预加载不回调上层
            if (loadType == 1 && getAdType() == 1) {
                return;
            }

            // Subclasses pass a NativeAd or View; anything else, including null, becomes a plain
            // load success.
            if (obj instanceof NativeAd) {
                mListenerWrapper.onNativeAdReady(mPlacementId, (NativeAd) obj);
            } else if (obj instanceof View) {
                mListenerWrapper.onAdsReady(mPlacementId, (View) obj);
            } else {
                mListenerWrapper.onAdsLoadSuccess(mPlacementId);
            }

            // Test idle callbacks fire first, then the OM session starts on the delivered bean.
            onLoadFinish();
            startOmSession();
            
        }catch (Exception e){
            CrashUtil.getSingleton().reportSDKException(e, "callbackAdsReady");
        }
    }

    public void addOmidFriendlyObstructionView(OmFriendlyViewBean data) {
        if (omSession != null && data != null) {
            omSession.addOmidFriendlyObstructionView(data);
        }
    }

    /**
     * Hybrid beans register adView's OM view before starting. Non-hybrid video only starts the
     * session. Other beans get no session, and any exception is printed only.
     */
    private void startOmSession() {
        try {
            AdBean adBean = mAdBean;
            if (adBean == null || adBean.getBidBean() == null) {
                return;
            }

            if (omSession == null) {
                return;
            }

            // Hybrid beans need adView to exist by now; a null view throws, and the catch below
            // handles it.
            if (isHybrid(adBean)) {
                //对于hybrid广告来说 需要手动设置一下adView
                DeveloperLog.LogD("om session start register view =" + adView.getOmRegisterView());
                omSession.adRootView = adView.getOmRegisterView();
                omSession.start(adBean);
                int skipSecond = adBean.getBidBean().getCountdown();
                // Ads of type "reward" do not get the automatic ad_load event here.
                if (!adBean.getBidBean().getAdType().equals("reward")) {
                    // 广告初始化之后 自动调用 loaded事件
                    omSession.sendEvent(new OmEvent("ad_load", true, skipSecond));
                }
            } else if (isVideo()) {
                // A fresh video session starts with play-complete cleared.
                isHtmlVideoPlayComplete = false;
                int skipSecond = adBean.getBidBean().getCountdown();
                omSession.start(adBean);
                if (!adBean.getBidBean().getAdType().equals("reward")) {
                    // 广告初始化之后 自动调用 loaded事件
                    omSession.sendEvent(new OmEvent("ad_load", true, skipSecond));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A successful render leads straight into the ready callback, with its state checks.
     */
    public void onRenderSuccess() {
        callbackAdsReady();
    }

    /**
     * In the test environment, idle callbacks fire for both the raw and the converted placement
     * id.
     */
    @SuppressLint("VisibleForTests")
    protected void onLoadFinish() {
        DeveloperLog.LogD("onLoadFinish state:" + adState.getState());
        // Runs only when testKey was set at construction, which happens only in the test
        // environment.
        if (testKey != null && DravivanDebugUtils.testEnv) {
            TestCallBackManager.getAndCreate(testKey).executeIdleCallBack();
            TestCallBackManager.getAndCreate(mPlacementId).executeIdleCallBack();
        }
    }

    /**
     * Finishes a failed load: state, reports, id reset and listener. A type-1 preload sends its
     * reports but stops before the listener is called.
     */
    protected void callbackAdsFailed(Error error, AdBean adBean) {
        if (mListenerWrapper == null) {
            return;
        }

        // Error 407 comes from a load rejected while another was in flight. Skipping it keeps that
        // load's state, timer, bean and id intact.
        if (error.getCode() != 407 && adState.isLoading()) {
            cleanReqTimeOut();
            adState.onLoadFailed();
            mAdBean = null;
        }

        AdLog.getSingleton().LogE("Ad_Load_Failed", getPlacementStr() + ", error = " + error);

        Map<String, Object> eventCommonParams = getEventCommonParams();

        // A 411 also sends a video download timeout report to the server.
        if (error.getCode() == 411) {
            AdsUtil.reportDownloadFailedToServer(ErrorBuilder.build(411, "Load failed: Video download timeout"), timeHelper, eventCommonParams);
        }

        if (error.getCode() != 209) {
            //外部请求成功空填不需要回调上报
            AdsUtil.reportAdLoadFailed(106, loadType, adBean, timeHelper, error, eventCommonParams);
            AdsUtil.reportAdLoadFailedToServer(106, loadType, timeHelper, error, eventCommonParams);
        }

        if (loadType == 1 && getAdType() == 1) {
            // banner 预加载不回调上层
            return;
        }

        // Error 407 keeps the id, which the in-flight request still uses.
        if (error.getCode() != 407) {
            resetAdRequestId();
        }

        // Reached for every error apart from a type-1 preload, so callers always hear of a
        // failure.
        mListenerWrapper.onAdsLoadFailed(mPlacementId, error);

    }

    /**
     * Sends the opened callback only if the state is not yet showing; impression relies on that
     * order.
     */
    protected void callbackAdsShowed() {
        if (mListenerWrapper == null) {
            return;
        }

        if (adState.getState() == AdStateMachine.State.SHOWING) {
            DeveloperLog.LogD("callbackAdsShowed, display is callback, return");
            return;
        }

        DeveloperLog.LogD("callbackAdsShowed, start Callback");
        mListenerWrapper.onAdOpened(mPlacementId);
    }

    /**
     * Reports event 107 locally and to the server before notifying the listener.
     */
    protected void callbackAdsShowFailed(Error error) {
        if (mListenerWrapper == null) {
            return;
        }
        AdsUtil.callActionReportFailed(loadType, mAdBean, 107, getChildAdType(), timeHelper, error, getEventCommonParams());
        AdsUtil.callActionReportFailedToServer(loadType, 107, timeHelper, error, getEventCommonParams());

        mListenerWrapper.onAdOpenFailed(mPlacementId, error);
    }

    private void callbackAdsClicked() {
        if (mListenerWrapper == null) {
            return;
        }
        mListenerWrapper.onAdClicked(mPlacementId);
    }

    private void callbackAdsClosed() {
        if (mListenerWrapper == null) {
            return;
        }
        mListenerWrapper.onAdClosed(mPlacementId);
    }

    /**
     * MRAID beans always render first. Child types 1, 3, 4, 5, 8, 10 and 12 render too, while 7,
     * 9, 11 and -1 go straight to callbackAdsReady.
     */
    private boolean isRenderAdView() {
        if (isMraid()) {
            return true;
        }

        switch (getChildAdType()) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 8:
            case 10:
            case 12:
                return true;
        }
        return false;
    }

    public boolean isInShowing() {
        return adState.isShowing();
    }

    public AdStateMachine.State getAdState() {
        return adState.getState();
    }

    /**
     * True only for types 2, 3 and 6 in a show or showing state; it blocks destroy and new loads.
     */
    public boolean isFullScreenInShowing() {
        return adState.isShowAndShowing() && isFullScreen();
    }

    public boolean isReady() {
        return isReady(mAdBean);
    }

    /**
     * A null bean is never ready.
     */
    public boolean isReady(AdBean adBean) {
        // The bean must pass AdBean.isValid for this manager's type, so a bean fetched for another
        // type is never ready.
        if (adBean == null) {
            return false;
        }

        return AdBean.isValid(adBean, getAdType());
    }

    /**
     * Matches child types 3, 8, 10 and 12, so a type-3 "rewarded-banner" (11) does not count as
     * video.
     */
    public boolean isVideo() {
        int childType = getChildAdType();
        return childType == 10
                || childType == 8
                || childType == 3
                || childType == 12;
    }

    /**
     * Types 2, 3 and 6 launch their own page and skip the banner visibility path in onAdsShowed.
     */
    public boolean isFullScreen() {
        return getAdType() == 2
                || getAdType() == 3
                || getAdType() == 6;
    }

    protected boolean isMraid() {
        return isMraid(mAdBean);
    }

    /**
     * Requires a bid whose mraid field equals 1.
     */
    protected boolean isMraid(AdBean adBean) {
        return adBean != null && adBean.getBidBean() != null && adBean.getBidBean().getMraid() == 1;
    }

    /**
     * A null bean is never hybrid.
     */
    public boolean isHybrid(AdBean adBean) {
        return adBean != null && adBean.isHybrid();
    }

    /**
     * 预加载图片资源
     */
    protected void preLoadResImpl(AdBean adBean) {
        // Stops on an invalid bean without notifying anyone; only foreground loads reset the id.
        if (!AdBean.isValid(adBean, getAdType())) {
            if(!isAdPollLoad){
                resetAdRequestId();
            }
            return;
        }

        // Its size is logged before the null check below, so this list is expected to be non-null.
        List<String> preloadResources = adBean.getPreloadResources();
        DeveloperLog.LogD("preloadResources size =" + preloadResources.size());
        // With resource preloading turned off in debug settings, the list is cleared and the bean
        // is delivered at once.
        if (!DravivanDebugUtils.isPreloadResource()) {
            preloadResources.clear();
        }

        List<String> asyncResources = adBean.getPreloadAsyncResources();
        DeveloperLog.LogD("asyncResources size =" + asyncResources.size());

        // The bean's shared counters start at zero before any callback can run, so
        // DownloadResCallback's totals refer to this load only.
        adBean.getSuccess().set(0);
        adBean.getFailed().set(0);
        try {
            // With nothing to download, success is immediate. A type-1 non-MRAID bean that has
            // already timed out is also saved to the banner cache.
            if (preloadResources == null || preloadResources.isEmpty()) {
                //资源没有时，直接回调 onAdsLoadSuccess
                onAdsLoadSuccess(adBean, false);
                // After a timeout, onAdsLoadSuccess finds no loading state and drops the bean, so
                // caching is what keeps it.
                if (isRequestAdTimeout.get() && getAdType() == 1 && !isMraid(adBean)) {
                    // 超时的非mraid banner 广告进行缓存
                    DeveloperLog.LogD("Dravivan AbstractAdsManager, MediaFile is Empty, and banner is timeout, cache");
                    saveCachedAdBean(adBean);
                }
                return;
            }

            // Non-hybrid beans wait for every download through one shared callback sized to the
            // list. Hybrid beans are delivered at once without waiting.
            if (!isHybrid(adBean)) {
                int size = preloadResources.size();
                DownloadResCallback resCallback = new DownloadResCallback(size, adBean);
                for (String resUrl : preloadResources) {
                    if(!TextUtils.isEmpty(resUrl)){
                        DownloadManager2.downloadFile(resUrl, resCallback);
                    }
                }
            } else {
                //如果是hybrid的 直接回调加载成功
                onAdsLoadSuccess(adBean, false);
            }

            // Async resources are fetched without a callback and never hold up readiness.
            for (String resUrl : asyncResources) {
                if(!TextUtils.isEmpty(resUrl)){
                    DownloadManager2.downloadFile(resUrl, null);
                }
            }
        } catch (Exception e) {
            DeveloperLog.LogD("AdManager loadAd res exception : ", e);
            CrashUtil.getSingleton().reportSDKException(e, "preLoadResImpl");
            onAdsLoadFailed(ErrorBuilder.build(214, e.getMessage()));
        }
    }

    /**
     * 异步资源预加载
     */
    private void preloadAsyncResource() {
        // Same background fetch as the async part of preLoadResImpl, for the current bean.
        AdBean adBean = mAdBean;
        if (adBean == null) {
            return;
        }

        try {
            List<String> asyncResources = adBean.getPreloadAsyncResources();
            for (String resUrl : asyncResources) {
                if(!TextUtils.isEmpty(resUrl)){
                    DownloadManager2.downloadFile(resUrl, null);
                }
            }
        } catch (Exception e) {

            DeveloperLog.LogD("preloadAsyncResource, exception : ", e);
            CrashUtil.getSingleton().reportSDKException(e, "preloadAsyncResource");
        }
    }

    /**
     * Builds a fresh PlacementInfo on each call.
     */
    protected PlacementInfo getPlacementInfo() {
        return new PlacementInfo(mPlacementId)
                .getPlacementInfo(getAdType());
    }

    /**
     * Returns the first blocking error or null. The order is: blacklisted device (224), not
     * initialized (201), empty placement (203), load during show progress (215), placement lookup
     * error (204), wrong type (205). Any exception becomes 212.
     */
    private Error checkLoadAvailable() {
        try {
            if (InitImp.isBlackDevice()) {
                // 黑名单设备
                Error error = ErrorBuilder.build(224);
                DeveloperLog.LogE("Load failed: SDK not initialized because black device");
                return error;
            }
            // The failed load also starts initialization, so a later load can pass.
            if (!InitImp.isInit()) {
                Error error = ErrorBuilder.build(201);
                DeveloperLog.LogE("Load failed: SDK not initialized");
                DravivanManager.getInstance().initInternal();

                return error;
            }


            if (TextUtils.isEmpty(mPlacementId)) {
                Error error = ErrorBuilder.build(203);
                DeveloperLog.LogE("loadAd ad placement is null");
                return error;
            }

            // Type 1 may reload while showing; other types are blocked.
            if (isInShowingProgress.get() && getAdType() != 1){
                //显示过程中不允许再次load
                Error error = ErrorBuilder.build(215);
                DeveloperLog.LogD("loadAdWithAction: " + mPlacementId + " cause current is in loading/showing progress");
                return error;
            }

            // Element 0 is a status code where 0 means success, and element 1 is the Placement; a
            // non-zero code is passed into error 204.
            Object[] result = PlacementUtils.getPlacement2(mPlacementId);
            int placementError = (int) result[0];
            // 配置表意外
            if (placementError != 0) {
                Error error = ErrorBuilder.build(204, placementError);
                DeveloperLog.LogE(error.toString() + ", placement not found");
                return error;
            }
            Placement placement = (Placement) result[1];
            // The timeout is stored before the type check, so even a type-mismatched placement
            // updates mTimeout.
            mTimeout = placement.getPt();
            // Ad ad type not match
            if (placement.getT() != getAdType()) {
                Error error = ErrorBuilder.build(205);
                DeveloperLog.LogE("placement wrong type, Placement :" + mPlacementId);
                return error;
            }


            return null;
        }catch (Exception e){
            Error error = ErrorBuilder.build(212);
            CrashUtil.getSingleton().reportSDKException(e, "checkLoadAvailable");
            return error;
        }
    }

    /**
     * Fails the load with 210 when the timeout passes. cleanReqTimeOut uses startTime to compute
     * remainReqTime when the timer is cancelled early.
     */
    private class TimeoutRunnable implements Runnable {
        private final long startTime;

        /**
         * Each new timer starts with no remaining budget until it is cancelled.
         */
        public TimeoutRunnable() {
            startTime = System.currentTimeMillis();
            remainReqTime = 0;
        }

        /**
         * The failure is sent before the timeout flag is set, so code running inside that failure
         * still sees false.
         */
        @Override
        public void run() {
            DeveloperLog.LogD(" ad load timeout, " + getPlacementId());
            Error error = ErrorBuilder.build(210);
            onAdsLoadFailed(error);
            isRequestAdTimeout.set(true);
            resetAdRequestId();
        }
    }

    /**
     * Counts finished downloads on the bean's success and failed counters. It ends the load once
     * all total downloads are done, and swaps each downloaded URL for its local file path.
     */
    private class DownloadResCallback implements DownloadManager2.OnResDownloaded {
        private final int total;
        private final AdBean adBean;

        private final String adRequestId;

        DownloadResCallback(int total, AdBean adBean) {
            this.total = total;
            this.adBean = adBean;
            // Captures the report id at creation, so completion events carry the id of the load
            // that started the downloads even after a reset.
            this.adRequestId = localReportRequestId;
        }

        @Override
        public void onCompleted(String url, File file) {
            try {
                // A null file counts as a failure; any other result is a success whose URL is
                // replaced by a file path.
                if (file == null) {
                    DeveloperLog.LogE("Dravivan AbstractAdsManager DownloadRes error, url: " + url);
                    adBean.getFailed().incrementAndGet();
                } else {
                    adBean.getSuccess().incrementAndGet();
                    adBean.replaceOnlineResToLocal(url, "file://" + file.getPath());
                }

                int failedCount = adBean.getFailed().get();
                DeveloperLog.LogD("Dravivan AbstractAdsManager DownloadRes total: " + total
                        + "   success = " + adBean.getSuccess().get() + "   failed = " + failedCount);

                // With total 3: after two successes and one failure, the sum is 3 and the load
                // fails with 213. If the failure comes first, the sum is 1 and the callback waits.
                // Three successes end in success.
                if (failedCount > 0 && total == adBean.getSuccess().get() + failedCount) {
                    onResDownloadCompleted(adRequestId);
                    onAdsLoadFailed(adBean, ErrorBuilder.build(213, "cache resource fail.url = " + url));
                    Map<String, Object> eventCommonParams = getEventCommonParams();
                    eventCommonParams.put("resource_type", EventId.getResourceType(url));
                    AdsUtil.reportToServerEvent(213, false, eventCommonParams);
                    //finish
                } else if (total == adBean.getSuccess().get()) {
                    // Success is reached only when every download succeeded, which can only happen
                    // with zero failures.
                    onResDownloadCompleted(adRequestId);
                    DeveloperLog.LogD("Dravivan AbstractAdsManager DownloadRes, Preload Finished");
                    onAdsLoadSuccess(adBean, false);
                    // A type-1 bean whose resources finish after the timeout is kept in the banner
                    // cache.
                    if (isRequestAdTimeout.get() && getAdType() == 1) {
                        // cache
                        saveCachedAdBean(adBean);
                    }
                }
            } catch (Throwable e) {
                // Any throwable closes the download timer, fails with 214 and clears the report
                // id.
                DeveloperLog.LogE("Dravivan AbstractAdsManager DownloadRes error: " + e.toString());
                CrashUtil.getSingleton().reportSDKException(e, "PreDownloadFile");
                onResDownloadCompleted(adRequestId);
                onAdsLoadFailed(adBean, ErrorBuilder.build(214, e.getMessage()));
                resetAdRequestId();
            }
        }
    }

    /**
     * Takes one visibility sample and reports 1 for fully visible, 2 for visible enough, or 0 for
     * not visible.
     */
    private class ViewCheckRunnable implements Runnable {
        private View checkView;
        /**
         * The configuration's visible rate replaces this default whenever a configuration exists.
         */
        private double minImpressionPercent = 0.7; //0.70 is default.

        public ViewCheckRunnable(View checkView) {
            this.checkView = checkView;

            // The threshold is fixed when the check is created, not when it runs.
            Configurations configurations = Preference.CONFIGURATION.getValue();
            if (configurations != null) {
                minImpressionPercent = configurations.getVisibleRate();
            }
        }

        @Override
        public void run() {
            try {
                boolean isStarted = ActLifecycle.getInstance().isViewInForeground(checkView);
                float visiblePercent = ViewUtils.calViewVisiblePercent(checkView);//是否处于屏幕可见
                float noCoveredPercent = 1 - ViewUtils.calViewCoveredRate(checkView);//是否被遮挡
                DeveloperLog.LogD("startCheckView, isStarted = " + isStarted + "   visiblePercent = " + visiblePercent + "   noCoveredPercent = " + noCoveredPercent);
                int finalVisible;
                // Result 1 needs the view in the foreground with 100% visible and 0% covered.
                if (isStarted && visiblePercent >= 1f && noCoveredPercent >= 1f) {
                    finalVisible = 1;
                } else if (isStarted && visiblePercent != 0 && noCoveredPercent != 0) {
                    // With threshold 0.7: 0.8 visible and 0.9 uncovered gives 2, but 0.7 visible
                    // and 1.0 uncovered gives 0 because visibility must be strictly greater.
                    if (visiblePercent > minImpressionPercent && noCoveredPercent >= minImpressionPercent) {
                        finalVisible = 2;
                    } else {
                        finalVisible = 0;
                    }
                } else {
                    finalVisible = 0;
                }
                // A threshold of zero or below reports every sample as fully visible.
                if (minImpressionPercent <= 0) {
                    finalVisible = 1;
                }
                DeveloperLog.LogD("startCheckView, result finalVisible = " + finalVisible);
                // Reports using the bean that is current when the check runs.
                AdsUtil.callViewCheck(mAdBean, finalVisible, getEventCommonParams());
            }catch(Exception e){
                CrashUtil.getSingleton().reportSDKException(e, "ViewCheckRunnable");
            }
        }
    }

    /**
     * Built before a bean exists, so it has no bid, crid or hybrid fields; its getAdRequestId call
     * may create the id.
     */
    public Map<String, Object> getLoadEventCommonParams() {
        Map<String, Object> map = new HashMap<>();
        map.put("pid", mPlacementId);
        map.put("ad_type", getAdType());
        map.put("ad_child_type", getChildAdType());
        map.put("sdk", Build.VERSION.SDK_INT);
        if (adState != null) {
            map.put("ad_state", adState.getState());
        }

        if (isBiddingRequest) {
            map.put("hb", "1");
        } else {
            map.put("hb", "2");
        }

        map.put("mediation", mediation);
        // Calling getAdRequestId here also stamps the id onto the current bean.
        map.put("ad_request_id", getAdRequestId());

        return map;
    }

    /**
     * Event maps are built in layers: placement, type and child type, then the bid's crid and dsp,
     * request_id, hybrid player, and the bean's stored event values. sdk, ad_state, hb, mediation
     * and ad_request_id are written last and override any event value with the same key.
     */
    public Map<String, Object> getEventCommonParams(AdBean adBean) {
        Map<String, Object> map = new HashMap<>();
        map.put("pid", mPlacementId);
        map.put("ad_type", getAdType());
        map.put("ad_child_type", getChildAdType());

        if (adBean != null && adBean.getBidBean() != null) {
            //Crid和dsp可以随着requestId走
            map.put("crid", adBean.getBidBean().getCrid());
            map.put("dsp", adBean.getBidBean().getDsp());
        }

        // mRequestId comes first; the bean's unique id is used only when it is empty.
        if (!TextUtils.isEmpty(mRequestId)) {
            map.put("request_id", mRequestId);
        } else if (adBean != null && !TextUtils.isEmpty(adBean.getUniqueId())) {
            map.put("request_id", adBean.getUniqueId());
        }

        //player
        boolean isHybrid = isHybrid(adBean);
        Configurations configurations = Preference.CONFIGURATION.getValue();
        // Hybrid and player fields are added only for hybrid beans and only when a configuration
        // exists.
        if (configurations != null && isHybrid) {
            map.put("hybrid", 1);
            int videoPlay = configurations.getVideoPlayer();
            map.put("player", videoPlay);//播放器类型
        }

        if (adBean != null) {
            // Stored event values overwrite the earlier entries with the same key, such as crid or
            // request_id.
            Map<String, Object> eventMap = adBean.getEventMap();
            if (eventMap != null) {
                //事件暂存
                for (String key : eventMap.keySet()) {
                    Object value = eventMap.get(key);
                    map.put(key, value);
                }
            }
        }

        //value
        map.put("sdk", Build.VERSION.SDK_INT);
        if (adState != null) {
            map.put("ad_state", adState.getState());
        }

        if (isBiddingRequest) {
            map.put("hb", "1");
        } else {
            map.put("hb", "2");
        }

        // Written after the event map, so these keys always reflect the manager.
        map.put("mediation", mediation);
        map.put("ad_request_id", getAdRequestId());

        return map;
    }

    /**
     * Reads the volatile bean once so every field in the map comes from the same bean.
     */
    public Map<String, Object> getEventCommonParams() {
        AdBean adBean = mAdBean;
        return getEventCommonParams(adBean);
    }

    public OmSession getOmSession() {
        return omSession;
    }

    /**
     * A slimmer map for network timing events, without child type, bid or state fields.
     */
    public Map<String, Object> getDurationEventCommonParams() {
        Map<String, Object> map = new HashMap<>();
        map.put("pid", mPlacementId);
        map.put("ad_type", getAdType());

        if (!TextUtils.isEmpty(mRequestId)) {
            map.put("request_id", mRequestId);
        }
        if (isBiddingRequest) {
            map.put("hb", "1");
        } else {
            map.put("hb", "2");
        }

        map.put("mediation", mediation);

        map.put("ad_request_id", getAdRequestId());

        return map;
    }


    /**
     * 获取adrequestId，为空时生成新的id
     */
    public String getAdRequestId() {
        // Creates the id the first time it is needed after a reset, so the first event map built
        // after a reset fixes the id for the whole load.
        if (TextUtils.isEmpty(localReportRequestId)) {
            localReportRequestId = DeviceUtil.generateUid();
            DeveloperLog.LogD("generate_localReportRequestId=" + localReportRequestId);
        }

        // Each call stamps the id onto the current bean, so the bean always carries the latest id.
        if (mAdBean != null) {
            mAdBean.setLocalAdRequestId(localReportRequestId);
        }

        return localReportRequestId;
    }

    /**
     * Clears the report id so the next load gets a fresh one; poll loads never clear it, so the
     * foreground id stays in place.
     */
    private void resetAdRequestId() {
        if(isAdPollLoad){
            return;
        }
        
        DeveloperLog.LogD("resetAdRequestId");
        //重置id
        localReportRequestId = "";
        if (mAdBean != null) {
            mAdBean.setLocalAdRequestId("");
        }
    }

    /**
     * @return if true的话，继续拉广告
     */
    private boolean checkRequestFailTimes() {
        // Returns false once the stored fail count reaches noFillCount. Failures in the check let
        // the load go ahead.
        try {
            Configurations configurations = Preference.CONFIGURATION.getValue();
            if (configurations == null) {
                return true;
            }

            // With noFillCount 3, three counted failures block loads until a valid response clears
            // the count or 24 hours pass since the last update.
            int noFillCount = configurations.getNoFillCount();
            DeveloperLog.LogD("checkRequestFailTimes, check noFillCount = " + noFillCount);
            if (noFillCount <= 0) {
                DeveloperLog.LogD("checkRequestFailTimes, check noFillCount less 0, return true");
                return true;
            }

            // The stored time comes from the last increase or reset, so every new failure moves
            // the 24-hour window forward.
            long lastUpdateTime = Preference.LAST_UPDATE_FAIL_REQUEST_AD.getValue();
            if (TimeUtils.moreThenHours(lastUpdateTime, 24)) {
                resetRequestFailTimes();
            }

            int currentRequestAdFailTimes = Preference.CURRENT_FAIL_REQUEST_AD_TIMES.getValue();
            DeveloperLog.LogD("checkRequestFailTimes, check currentRequestAdFailTimes = " + currentRequestAdFailTimes);
            // With a count of 2 and a cap of 3, the load is allowed.
            if (currentRequestAdFailTimes < noFillCount) {
                return true;
            }

            return false;
        }catch(Exception e){
            CrashUtil.getSingleton().reportSDKException(e, "checkRequestFailTimes");
            return true;
        }
    }

    /**
     * Counts one failure, but only with a configured positive cap and an available network, so
     * offline failures never count toward the cap.
     */
    private void increaseRequestFailTimes() {
        try {
            Configurations configurations = Preference.CONFIGURATION.getValue();
            if (configurations == null) {
                return;
            }
            int noFillCount = configurations.getNoFillCount();
            if (noFillCount <= 0) {
                return;
            }
    
            // Reads, increments and writes the preference without a lock.
            if (NetworkMonitor.getInstance().isNetworkAvailable()) {
                int currentRequestAdFailTimes = Preference.CURRENT_FAIL_REQUEST_AD_TIMES.getValue();
                int newRequestAdFailTimes = currentRequestAdFailTimes + 1;
                DeveloperLog.LogD("checkRequestFailTimes, increase newRequestAdFailTimes = " + newRequestAdFailTimes);
                Preference.CURRENT_FAIL_REQUEST_AD_TIMES.setValue(newRequestAdFailTimes);
                Preference.LAST_UPDATE_FAIL_REQUEST_AD.setValue(System.currentTimeMillis());
            } else {
                DeveloperLog.LogD("checkRequestFailTimes, increase no network");
            }
        }catch (Exception e){
            CrashUtil.getSingleton().reportSDKException(e, "increaseRequestFailTimes");
        }
    }

    /**
     * Clears the count and restarts the 24-hour window with the current time.
     */
    private void resetRequestFailTimes() {
        DeveloperLog.LogD("checkRequestFailTimes, reset request fail times");
        Preference.CURRENT_FAIL_REQUEST_AD_TIMES.setValue(0);
        Preference.LAST_UPDATE_FAIL_REQUEST_AD.setValue(System.currentTimeMillis());
    }

    /**
     * Keeps at most one bean per placement for type 1 and only accepts ready beans. A fresh cached
     * bean with a higher price is kept over the new one.
     */
    protected void saveCachedAdBean(AdBean adBean) {
        if (adBean == null) {
            return;
        }

        if (getAdType() != 1) {
            //只有banner广告才有缓存机制
            return;
        }

        if (!isReady(adBean)) {
            // 无效广告不缓存
            return;
        }

        // Locks the shared map so the read, compare and write run as one step across every
        // manager.
        synchronized (BANNER_CACHE) {
            try {
                AdBean oldAdBean = BANNER_CACHE.get(getPlacementId());
                boolean isOldAdBeanReady = isReady(oldAdBean);
                boolean isOldAdBeanExpire = SdkUtil.isExpire(oldAdBean, 0.6666667f);
                // With a fresh old bean at 2.0, a new bean at 1.5 is dropped, while one at 2.0 or
                // more replaces it. An old bean that is stale by the 2/3 threshold is always
                // replaced.
                if (oldAdBean != null && isOldAdBeanReady && !isOldAdBeanExpire) {
                    // 如果已经存在一个未到期的高价广告，不进行缓存
                    if (oldAdBean.getPrice() > adBean.getPrice()) {
                        DeveloperLog.LogD("saveCachedAdBean, old bean price is more than new bean, return");
                        return;
                    }
                }
    
                // A bean that has ever been cached is never stored again, even after delayLoad has
                // removed it.
                if (!adBean.isCachedAd()) {
                    DeveloperLog.LogD("saveCachedAdBean, save ad Bean" + adBean);
                    BANNER_CACHE.put(getPlacementId(), adBean);
                    adBean.setCachedAd(true);
                }
            }catch (Exception e){
                CrashUtil.getSingleton().reportSDKException(e, "saveCachedAdBean");
            }
        }

    }

    /**
     * Set at the start of each delayLoad; it decides the "hb" value in every map.
     */
    private boolean isBiddingRequest = false;

    /**
     * Receives HTTP phase timings for one request. Once the manager is gone, only the duration and
     * the id captured at send time are reported.
     */
    private static class WeakRequestCallback implements Request.NetWorkMonitorCallBack {
        private final WeakReference<AbstractAdsManager> managerRef;
        private final String requestId;

        /**
         * The weak reference lets the manager be collected during a slow request; the id is
         * captured so late timings can still be matched.
         */
        WeakRequestCallback(AbstractAdsManager manager, String requestId) {
            this.managerRef = new WeakReference<>(manager);
            this.requestId = requestId;
        }

        @Override
        public void netWorkDNSResolveTime(long netWorkDNSResolveTime) {
            AbstractAdsManager abstractAdsManager = managerRef.get();

            Map<String, Object> map = new HashMap<>();
            map.put("duration", netWorkDNSResolveTime);

            // Without a manager, the report carries only the duration and the captured id.
            if (abstractAdsManager == null) {
                map.put("ad_request_id", this.requestId);
                AdsUtil.reportAdLoadHttpDNSConnect(map);

                DeveloperLog.LogD("http_test", "method name:netWorkDNSResolveTime:" + netWorkDNSResolveTime+", not ref");
                return;
            }

            // Poll requests produce no timing reports.
            if(abstractAdsManager.isAdPollLoad){
                return;
            }
            
            // The manager's current ad_request_id overwrites the captured one, so a reset during
            // the request changes which id is reported.
            map.putAll(abstractAdsManager.getDurationEventCommonParams());
            MetricsParamGenerator metricsParamGenerator = abstractAdsManager.getMetricsParamGenerator(map);
            AdsUtil.reportAdLoadHttpDNSConnect((metricsParamGenerator == null)? map :metricsParamGenerator.generateParamsString());
            DeveloperLog.LogD("http_test", "method name:netWorkDNSResolveTime:" + netWorkDNSResolveTime);

        }

        /**
         * Same flow as the DNS timing: collected manager, poll check, then merged report.
         */
        @Override
        public void netWorkSSLResolveTime(long netWorkSSLResolveTime) {
            AbstractAdsManager abstractAdsManager = managerRef.get();

            Map<String, Object> map = new HashMap<>();
            map.put("duration", netWorkSSLResolveTime);

            if (abstractAdsManager == null) {
                map.put("ad_request_id", this.requestId);
                AdsUtil.reportAdLoadHttpSSLConnect(map);

                DeveloperLog.LogD("http_test", "method name:netWorkSSLResolveTime:" + netWorkSSLResolveTime+", not ref");
                return;
            }

            if(abstractAdsManager.isAdPollLoad){
                return;
            }
            
            map.putAll(abstractAdsManager.getDurationEventCommonParams());
            MetricsParamGenerator metricsParamGenerator = abstractAdsManager.getMetricsParamGenerator(map);
            AdsUtil.reportAdLoadHttpSSLConnect((metricsParamGenerator == null)? map :metricsParamGenerator.generateParamsString());
            DeveloperLog.LogD("http_test", "method name:netWorkSSLResolveTime:" + netWorkSSLResolveTime);

        }

        /**
         * Connection time follows the same three-way flow.
         */
        @Override
        public void netWorkConnectTime(long netWorkConnectTime) {
            AbstractAdsManager abstractAdsManager = managerRef.get();

            Map<String, Object> map = new HashMap<>();
            map.put("duration", netWorkConnectTime);

            if (abstractAdsManager == null) {
                map.put("ad_request_id", this.requestId);
                AdsUtil.reportAdLoadHttpConnect(map);

                DeveloperLog.LogD("http_test", "method name:netWorkConnectTime:" + netWorkConnectTime+", not ref");
                return;
            }

            if(abstractAdsManager.isAdPollLoad){
                return;
            }
            
            map.putAll(abstractAdsManager.getDurationEventCommonParams());
            MetricsParamGenerator metricsParamGenerator = abstractAdsManager.getMetricsParamGenerator(map);
            AdsUtil.reportAdLoadHttpConnect((metricsParamGenerator == null)? map :metricsParamGenerator.generateParamsString());
            DeveloperLog.LogD("http_test", "method name:netWorkConnectTime:" + netWorkConnectTime);

        }

        /**
         * Request-header time follows the same three-way flow.
         */
        @Override
        public void netWorkRequestHeaderTime(long netWorkRequestHeaderTime) {
            AbstractAdsManager abstractAdsManager = managerRef.get();

            Map<String, Object> map = new HashMap<>();
            map.put("duration", netWorkRequestHeaderTime);

            if (abstractAdsManager == null) {
                map.put("ad_request_id", this.requestId);
                AdsUtil.reportAdLoadHttpRequestHeader(map);

                DeveloperLog.LogD("http_test", "method name:netWorkRequestHeaderTime:" + netWorkRequestHeaderTime+", not ref");
                return;
            }

            if(abstractAdsManager.isAdPollLoad){
                return;
            }
            
            map.putAll(abstractAdsManager.getDurationEventCommonParams());
            MetricsParamGenerator metricsParamGenerator = abstractAdsManager.getMetricsParamGenerator(map);
            AdsUtil.reportAdLoadHttpRequestHeader((metricsParamGenerator == null)? map :metricsParamGenerator.generateParamsString());
            DeveloperLog.LogD("http_test", "method name:netWorkRequestHeaderTime:" + netWorkRequestHeaderTime);

        }

        /**
         * Response time follows the same three-way flow.
         */
        @Override
        public void netWorkResponseTime(long netWorkResponseTime) {
            AbstractAdsManager abstractAdsManager = managerRef.get();

            Map<String, Object> map = new HashMap<>();
            map.put("duration", netWorkResponseTime);

            if (abstractAdsManager == null) {
                map.put("ad_request_id", this.requestId);
                AdsUtil.reportAdLoadHttpResponse(map);

                DeveloperLog.LogD("http_test", "method name:netWorkResponseTime:" + netWorkResponseTime+", not ref");
                return;
            }

            if(abstractAdsManager.isAdPollLoad){
                return;
            }
            
            map.putAll(abstractAdsManager.getDurationEventCommonParams());
            MetricsParamGenerator metricsParamGenerator = abstractAdsManager.getMetricsParamGenerator(map);
            AdsUtil.reportAdLoadHttpResponse((metricsParamGenerator == null)? map :metricsParamGenerator.generateParamsString());
            DeveloperLog.LogD("http_test", "method name:netWorkResponseTime:" + netWorkResponseTime);

        }

        /**
         * Response-read time follows the same three-way flow.
         */
        @Override
        public void netWorkReadResponseTime(long netWorkReadResponseTime) {
            AbstractAdsManager abstractAdsManager = managerRef.get();

            Map<String, Object> map = new HashMap<>();
            map.put("duration", netWorkReadResponseTime);

            if (abstractAdsManager == null) {
                map.put("ad_request_id", this.requestId);
                AdsUtil.reportAdLoadHttpReadResponse(map);

                DeveloperLog.LogD("http_test", "method name:netWorkReadResponseTime:" + netWorkReadResponseTime+", not ref");
                return;
            }

            if(abstractAdsManager.isAdPollLoad){
                return;
            }
            
            map.putAll(abstractAdsManager.getDurationEventCommonParams());
            MetricsParamGenerator metricsParamGenerator = abstractAdsManager.getMetricsParamGenerator(map);
            AdsUtil.reportAdLoadHttpReadResponse((metricsParamGenerator == null)? map :metricsParamGenerator.generateParamsString());
            DeveloperLog.LogD("http_test", "method name:netWorkReadResponseTime:" + netWorkReadResponseTime);

        }

        /**
         * Total response time follows the same three-way flow.
         */
        @Override
        public void netWorkTotalResponseTime(long netWorkTotalResponseTime) {
            AbstractAdsManager abstractAdsManager = managerRef.get();

            Map<String, Object> map = new HashMap<>();
            map.put("duration", netWorkTotalResponseTime);

            if (abstractAdsManager == null) {
                map.put("ad_request_id", this.requestId);
                AdsUtil.reportAdLoadHttpTotalResponse(map);

                DeveloperLog.LogD("http_test", "method name:netWorkTotalResponseTime:" + netWorkTotalResponseTime+", not ref");
                return;
            }

            if(abstractAdsManager.isAdPollLoad){
                return;
            }
            
            map.putAll(abstractAdsManager.getDurationEventCommonParams());
            MetricsParamGenerator metricsParamGenerator = abstractAdsManager.getMetricsParamGenerator(map);
            AdsUtil.reportAdLoadHttpTotalResponse((metricsParamGenerator == null)? map :metricsParamGenerator.generateParamsString());
            DeveloperLog.LogD("http_test", "method name:netWorkTotalResponseTime:" + netWorkTotalResponseTime);

        }
    }

    /**
     * Forwards request results to the manager unless it is gone or its state has reached
     * LOAD_FAILED or an enum value declared after it. Dropped responses are closed here.
     */
    private static class ReferenceRequestCallback implements Request.OnRequestCallback {
        private final SoftReference<AbstractAdsManager> managerRef;
        private final AbstractAdsManager manager;

        /**
         * Exactly one of the two fields is set, depending on the configuration.
         */
        ReferenceRequestCallback(AbstractAdsManager manager) {
            Configurations config = Preference.CONFIGURATION.getValue();
            // With reqSoft equal to 1, the manager is held softly and may be collected during the
            // request. Otherwise the strong reference keeps it alive until the callback.
            if (config != null && config.getReqSoft() == 1) {
                this.managerRef = new SoftReference<>(manager);
                this.manager = null;
            } else {
                this.manager = manager;
                this.managerRef = null;
            }
        }

        @Override
        public void onRequestSuccess(Response response) {
            AbstractAdsManager abstractAdsManager = null;
            if (managerRef != null) {
                abstractAdsManager = managerRef.get();
            }

            // Falls back to the strong field, which is null in soft mode.
            if (abstractAdsManager == null) {
                abstractAdsManager = manager;
            }
            // A collected manager means the response body is discarded and closed.
            if (abstractAdsManager == null) {
                DeveloperLog.LogE("ReferenceRequestCallback onRequestSuccess, adsManager=null");
                IOUtil.closeQuietly(response);
                return;
            }

            AdStateMachine.State state = abstractAdsManager.getAdState();
            DeveloperLog.LogE("ReferenceRequestCallback onRequestSuccess, state=" + state);
            // Depends on the declaration order of AdStateMachine.State: a timed-out, failed or
            // later-state manager never sees this response.
            if (state.ordinal() >= AdStateMachine.State.LOAD_FAILED.ordinal()) {
                IOUtil.closeQuietly(response);
                return;
            }

            abstractAdsManager.onRequestSuccess(response);
        }

        @Override
        public void onRequestFailed(String error) {
            AbstractAdsManager abstractAdsManager = null;
            if (managerRef != null) {
                abstractAdsManager = managerRef.get();
            }

            if (abstractAdsManager == null) {
                abstractAdsManager = manager;
            }
            if (abstractAdsManager == null) {
                DeveloperLog.LogE("ReferenceRequestCallback onRequestFailed, adsManager=null");
                return;
            }

            AdStateMachine.State state = abstractAdsManager.getAdState();
            DeveloperLog.LogE("ReferenceRequestCallback onRequestFailed, state=" + state);
            // Failures for a manager past LOAD_FAILED are dropped, so no second failure reaches
            // the listener.
            if (state.ordinal() >= AdStateMachine.State.LOAD_FAILED.ordinal()) {
                return;
            }

            abstractAdsManager.onRequestFailed(error);
        }
    }
}
