/*
 * Runs the life cycle of one ad placement: loading, resource preloading, showing, impression,
 * click, close and destroy, with event reporting at each step. A load starts in delayLoad, which
 * checks state, limits and configuration and then sends a payload request. The response comes back
 * through ReferenceRequestCallback into onRequestSuccess or onRequestFailed, then goes through
 * preLoadResImpl and DownloadResCallback, and ends in onAdsLoadSuccess and callbackAdsReady or in
 * onAdsLoadFailed and callbackAdsFailed. The steps share mAdBean, the adState machine, loadType,
 * timeHelper and the lazily generated local request id. Banner ads can be kept in the static
 * BANNER_CACHE, and interstitial ads can be stored in and recovered from a campaign poll cache.
 * Subclasses supply getAdType and setListener and may override onAdsPreloadView.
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
import com.dravivan.sdk.test.TestLoadCounter;
import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.IOUtil;
import com.dravivan.sdk.utils.PlacementUtils;
import com.dravivan.sdk.utils.SdkUtil;
import com.dravivan.sdk.utils.TimeUtils;
import com.dravivan.sdk.utils.ViewImpressionTracker;
import com.dravivan.sdk.utils.ViewUtils;
import com.dravivan.sdk.utils.async.MatThreadUtil;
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
import com.dravivan.sdk.utils.request.network.util.NetworkChecker;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractAdsManager implements Request.OnRequestCallback {

    private static final String TAG = "AbstractAdsManager";
    /**
     * Static, so it is shared by every manager instance and keyed by placement id.
     * saveCachedAdBean fills it, and delayLoad removes the entry before using it, so a cached
     * banner is taken out at most once per put.
     */
    protected static final Map<String, AdBean> BANNER_CACHE = new ConcurrentHashMap<>();
    protected final Context mContext;
    protected final ListenerWrapper mListenerWrapper;
    /**
     * Starts as the bid request id passed to delayLoad, or empty. It is replaced by the ad's
     * unique id on a valid 200 response, and the event maps send it as request_id.
     */
    protected String mRequestId;
    /**
     * Written by network, download and UI-thread code. Readers copy it to a local before null
     * checks, because another thread may clear it (destroy, onAdsClosed, callbackAdsFailed) in
     * between.
     */
    protected volatile AdBean mAdBean;
    protected volatile BaseAdView adView;
    protected String mediation = "None";
    /**
     * Read in this class only by checkLoadAvailable, which rejects non-banner loads with 215 while
     * it is true.
     */
    protected final AtomicBoolean isInShowingProgress = new AtomicBoolean(false);
    private volatile CheckShowRunnable checkShowRunnable;
    private volatile ViewCheckRunnable viewCheckRunnable;
    public final AdTimeHelper timeHelper = new AdTimeHelper();
    protected final AdStateMachine adState = new AdStateMachine();
    protected String mPlacementId;
    /**
     * Request timeout in seconds, taken from the placement in checkLoadAvailable. A value of 0 or
     * less means delayLoad schedules no TimeoutRunnable.
     */
    private int mTimeout;
    /**
     * Set by TimeoutRunnable and cleared right after each request is sent. A banner ad that
     * finishes loading while it is true is also put into BANNER_CACHE.
     */
    protected final AtomicBoolean isRequestAdTimeout = new AtomicBoolean(false);
    /**
     * Milliseconds of the timeout still left when the timeout was cancelled, as computed in
     * cleanReqTimeOut. It is zeroed when a TimeoutRunnable is created and set to the full timeout
     * when a cached banner is served.
     */
    protected long remainReqTime = 0;
    /**
     * The placement id exactly as passed in under the test environment, before deTestPlacementId
     * rewrites it. onLoadFinish uses it to fire test callbacks.
     */
    private String testKey;
    protected final ViewImpressionTracker impressionTracker;
    /**
     * Kind of the current load: loadAds passes 0, preLoad passes 2, and callers passing 1 get
     * banner listener callbacks suppressed in callbackAdsReady and callbackAdsFailed.
     */
    protected int loadType = 0;
    /**
     * Keeps the previous non-empty mRequestId. A banner load with loadType 1 sends it as
     * last_request_id.
     */
    protected String mLastRequestId;
    /**
     * Empty means no id yet; getAdRequestId then generates one. resetAdRequestId, onAdsClosed and
     * non-poll loads with loadType 1 clear it, so the next load gets a fresh id.
     */
    private String localReportRequestId = "";
    private volatile TimeoutRunnable mReqTimeoutRunnable;
    /**
     * Stays 0 until setTemplateRenderStartTime is called; getTemplateRenderDuration subtracts this
     * value from the current time.
     */
    private long templateRenderStartTime = 0;
    private volatile boolean isHtmlVideoPlayComplete = false;
    protected volatile Map<String, Object> localExtra;
    /**
     * Set after the first successful reportLoadUrl. While it is true, later calls return without
     * reporting.
     */
    protected boolean alreadyTrackLoad;
    /**
     * Marks a background poll load. In this mode most reporting, state changes, id resets and
     * listener callbacks are skipped, and a loaded ad is only written to the campaign cache.
     */
    private volatile boolean isAdPollLoad = false;
    /**
     * True when delayLoad got a non-empty bid request id. The event maps turn it into hb "1", or
     * "2" otherwise.
     */
    protected boolean isBiddingRequest = false;
    protected OmSession omSession = new OmSession();

    public void setTemplateRenderStartTime() {
        templateRenderStartTime = System.currentTimeMillis();
        DeveloperLog.LogD("templateRenderStartTime=" + templateRenderStartTime);
    }

    public long getTemplateRenderDuration() {
        return System.currentTimeMillis() - templateRenderStartTime;
    }

    public void setAdPollLoad(boolean adPollLoad) {
        isAdPollLoad = adPollLoad;
    }

    /**
     * In the test environment the given id is rewritten by deTestPlacementId and the raw id is
     * kept in testKey. The context is the application context, so startActivity in showImpl needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public AbstractAdsManager(String placementId) {
        if (DravivanDebugUtils.testEnv) {
            mPlacementId  = TestCallBackManager.deTestPlacementId(placementId);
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
     * Returns 0f when no ad is loaded. mAdBean is read once so that a concurrent clear cannot
     * cause a null dereference.
     */
    public float getAdPrice() {
        AdBean adBean = mAdBean;
        if (adBean == null) {
            return 0f;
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
     * A null map is ignored and the previous mediation and extras stay. delayLoad later merges
     * these extras into the request params after mediation, so an extras key named mediation
     * overrides it.
     */
    public void setLocalExtra(Map<String, Object> localExtra) {
        if (localExtra == null) return;
        this.mediation = PlacementUtils.getMediation(localExtra);
        this.localExtra = localExtra;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public boolean getHtmlVideoPlayComplete() {
        return isHtmlVideoPlayComplete;
    }

    public void setHtmlVideoPlayComplete(boolean htmlVideoPlayComplete) {
        isHtmlVideoPlayComplete = htmlVideoPlayComplete;
    }

    public int getChildAdType() {
        return SdkUtil.getChildAdType(mAdBean, getAdType());
    }

    /**
     * Starts the display timer that impression and onAdsShowFailed later close, then reports event
     * 119 both to the action report and to the server.
     */
    public void showAds() {
        timeHelper.recordAdDisplayStart();

        AdsUtil.callActionReportSuccess(loadType, mAdBean, 119, getChildAdType(), getEventCommonParams());
        AdsUtil.reportToServerEvent(119, getEventCommonParams());
    }

    /**
     * callbackAdsReady calls this hook instead of signalling ready when isRenderAdView is true.
     * The default does nothing, so the ready callback on that path is left to the subclass, a
     * failure, or the request timeout.
     */
    protected void onAdsPreloadView(AdBean adBean) {
        // do nothing
    }

    /**
     * Posted by showImpl to run checkAdActivity seconds after the show activity was started. It
     * checks that the foreground activity belongs to the SDK package and, if it is an AdPage, that
     * it is bound to this manager; otherwise the show fails with 311 and sub-code 1, 2 or 3. When
     * all checks pass it does nothing.
     */
    private class CheckShowRunnable implements Runnable {

        private static final String TAG = "CheckShowRunnable";

        @Override
        public void run() {

            Activity activity = ActLifecycle.getInstance().getActivity();

            // With no foreground activity, the SDK page on top and the app in the background, the
            // check exits silently instead of failing. Without this, a user who leaves the app
            // would get a false show failure.
            if (activity == null && ActLifecycle.isDravivan() && ActLifecycle.isBackgroundRun()) {
                DeveloperLog.LogD(TAG + ", in the background and at the top of the stack is dravivan");
                return;
            }

            if (activity == null) {
                DeveloperLog.LogD(TAG + ", open fail 1. hashCode=" + hashCode() +" ,parentHashCode="  + AbstractAdsManager.this.hashCode());
                onAdsShowFailed(ErrorBuilder.build(311, TAG, 1));
                return;
            }

            DeveloperLog.LogD(TAG + ", activity=" + activity + ",placementId=" + mPlacementId);
            if (!activity.toString().contains("com.dravivan.sdk")) {
                DeveloperLog.LogD(TAG + ", open fail 2. hashCode=" + hashCode() + " ,parentHashCode="  + AbstractAdsManager.this.hashCode());
                onAdsShowFailed(ErrorBuilder.build(311, TAG, 2));
                return;
            }

            if (activity instanceof AdPage && ((AdPage) activity).getAdsManager() != AbstractAdsManager.this) {
                DeveloperLog.LogD(TAG + ", open fail 3=" + ",placementId=" + mPlacementId);
                onAdsShowFailed(ErrorBuilder.build(311, TAG, 3));
                return;
            }

        }
    }

    /**
     * synchronized makes concurrent show calls on one manager run one after another. Any exception
     * becomes error 307 with modifyState false, so adState is not moved to show-failed.
     */
    protected synchronized void show(Class<?> cls) {
        try {
            showImpl(cls);
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "AdShow");
            onAdsShowFailed(ErrorBuilder.build(307), false);
        }
    }

    private void showImpl(Class<?> cls) {
        DeveloperLog.LogD("showAd, begin state = " + adState.getState() + ", placementId=" + mPlacementId + ", hashCode=" + hashCode());
        // The order of checks matters. Expiry is checked first, with a cache recovery attempt,
        // then 408 if already showing, 305 if not ready, 314 if the bid asks for a network check
        // and none is available, 408 if an AdPage is already in front, and 306 for an empty
        // placement id. Only after all of them pass does adState move to show.
        AdBean adBean = mAdBean;
        // show时才判断广告是否过期
        if (SdkUtil.isExpire(adBean)) {
            DeveloperLog.LogD("showAd ad expire");

            // 尝试从缓存中获取有效的广告
            boolean recovered = tryRecoverExpiredAdFromCache();
            
            if (!recovered) {
                // The failure and destroy are posted together to the UI thread. Failure comes
                // first so the listener still gets it, because destroy(true) then clears the
                // listener and the ad.
                MatThreadUtil.getInstance().runOnUiThread(() -> {
                    onAdsShowFailed(ErrorBuilder.build(415), false);
                    destroy();
                });
                return;
            }
        }

        if (adState.isShowAndShowing()) {
            onAdsShowFailed(ErrorBuilder.build(408), false);
            return;
        }

        // 再次check
        if (!isReady()) {
            onAdsShowFailed(ErrorBuilder.build(305), false);
            return;
        }

        // The network check runs only when the bid response sets getCheckNetworkAvailable.
        if (adBean != null && adBean.getBidBean() != null && adBean.getBidBean().getCheckNetworkAvailable()) {
            boolean networkAvailable = NetworkChecker.isNetworkAvailable(ApplicationUtil.getInstance().getApplicationContext());
            DeveloperLog.LogD("showAd networkAvailable =" + networkAvailable);

            if (!networkAvailable) {
                onAdsShowFailed(ErrorBuilder.build(314), false);
                return;
            }
        }

        Activity activity = ActLifecycle.getInstance().getActivity();
        if (activity instanceof AdPage) {
            onAdsShowFailed(ErrorBuilder.build(408), false);
            return;
        }

        if (TextUtils.isEmpty(mPlacementId)) {
            onAdsShowFailed(ErrorBuilder.build(306, "mPlacementId is null"), false);
            return;
        }

        DeveloperLog.LogD("showAd, end state = " + adState.getState() + ", placementId=" + mPlacementId + ", hashCode=" + hashCode());
        // The state changes to show before the activity start is posted, so a second show call
        // arriving meanwhile fails at the isShowAndShowing check with 408.
        adState.onShow();

        final long runUiStartTime = System.currentTimeMillis();
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final long runUiEndTime = System.currentTimeMillis() - runUiStartTime;
                    DeveloperLog.LogD("showAd, startActivity begin state = " + adState.getState() + ", placementId=" + mPlacementId + ", runUiEndTime=" + runUiEndTime + ", hashCode=" + AbstractAdsManager.this.hashCode());

                    // ui线程中在次check，防止重复打开
                    if (adState.isShowing()) {
                        return;
                    }

                    // FLAG_ACTIVITY_NEW_TASK is required by Android because mContext is the
                    // application context, not an Activity. The started page receives placementId
                    // and adType as extras.
                    Intent intent = new Intent(mContext, cls);
                    intent.putExtra("placementId", mPlacementId);
                    intent.putExtra("adType", getAdType());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);

                    DeveloperLog.LogD("showAd, startActivity end state = " + adState.getState() + ", placementId=" + mPlacementId + ", hashCode=" + AbstractAdsManager.this.hashCode());
                } catch (Exception e) {
                    CrashUtil.getSingleton().reportSDKException(e, "showAd");
                    onAdsShowFailed(ErrorBuilder.build(307, e.getMessage()));
                }

            }
        });

        // The activity check is scheduled only when the bid sets a positive getCheckAdActivity in
        // seconds; for example, 3 posts CheckShowRunnable with a 3000 ms delay. Any earlier
        // pending check is removed first so at most one is queued.
        Bidresp bidresp = adBean.getBidBean();
        if (bidresp == null) {
            return;
        }

        int checkAdActivity = bidresp.getCheckAdActivity();
        if (checkAdActivity <= 0) {
            return;
        }

        cleanCheckShowRunnable();
        checkShowRunnable = new CheckShowRunnable();

        MatThreadUtil.getInstance().runOnUiThread(checkShowRunnable, checkAdActivity * 1000L);

    }

    /**
     * 尝试从CampaignManager中获取缓存的广告作为过期广告的替代
     * @return 是否成功从缓存获取到替代广告
     */
    private boolean tryRecoverExpiredAdFromCache() {
        // Recovery is tried only for interstitial placements whose current bid has an ad type and
        // whose poll manager has started. It reads the cached "interstitial-banner" campaign,
        // parses it and, on success, replaces mAdBean and reports cache type 2. The local adBean
        // in showImpl still refers to the expired bean.
        AdBean adBean = mAdBean;
        if (getAdType() != DravivanAdNetworkManager.AD_TYPE_INTERSTITIAL  || adBean == null
                || mContext == null || adBean.getBidBean() == null
                || TextUtils.isEmpty(adBean.getBidBean().getAdType())) {
            return false;
        }
        
        try {
            CampaignManager campaignManager = CampaignPollingManager
                    .getOrCreateManager(mContext.getApplicationContext(), mPlacementId);
            if (campaignManager == null || campaignManager.isPollNotStarted()) {
                return false;
            }
            
          Campaign cacheCampaign = campaignManager.getCacheCampaignByType(mContext, "interstitial-banner");

            if (cacheCampaign == null || TextUtils.isEmpty(cacheCampaign.getCampaignData())) {
                return false;
            }
            
            AdBean bufferAdbean = AdBean.toAdBean(cacheCampaign.getCampaignData());
            if(bufferAdbean == null) {
                return false;
            }
            
            mAdBean = bufferAdbean;
            reportCacheByPoll(2);
            DeveloperLog.LogD("Successfully recovered expired ad from cache: " + bufferAdbean.getUniqueId());
            return true;
            
        } catch (Exception e) {
            DeveloperLog.LogD("Failed to recover expired ad: " + e.getMessage());
            return false;
        }
    }


    /**
     * Cancels the pending load timeout and records how much time was left. For example, with
     * mTimeout 5 and a request that started 3200 ms ago, remainReqTime becomes 1800; if 6000 ms
     * had passed it becomes 1000. With mTimeout 0 or less the previous remainReqTime is kept.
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
                        remainReqTime = 1000L;
                    }
                }

                DeveloperLog.LogD("cleanReqTimeOut");

                MatThreadUtil.getInstance().removeFromMatThread(tempRunnable);
                mReqTimeoutRunnable = null;
            }
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "cleanReqTimeOut");
        }

    }

    /**
     * Removes a pending CheckShowRunnable from the UI thread so a stale show check cannot fail a
     * later show.
     */
    private void cleanCheckShowRunnable() {

        try {
            CheckShowRunnable tempRunnable = checkShowRunnable;
            if (tempRunnable != null) {
                MatThreadUtil.getInstance().removeFromUIThread(tempRunnable);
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
                MatThreadUtil.getInstance().removeFromUIThread(runnable);
                viewCheckRunnable = null;
            }
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "cleanViewCheckRunnable");
        }
    }

    /**
     * Destroys the manager and also drops the listener and the local request id.
     */
    public void destroy() {
        destroy(true);
    }

    /**
     * Does nothing while a full-screen ad is on screen or after a previous destroy. Otherwise it
     * cancels timers, fails an in-flight load with 220, destroys the view on the UI thread, ends
     * the OM session, unregisters the placement and clears mAdBean. With isDelListener false, a
     * full-screen manager keeps its listener and request id.
     */
    public void destroy(boolean isDelListener) {
        try {
            if (isFullScreenInShowing()) {
                return;
            }

            //开发者调用destroy多次
            if (adState.isDestroy()) {
                return;
            }

            // Both timers are cancelled before the state changes, so neither a load timeout nor a
            // show check fires on a destroyed manager.
            cleanReqTimeOut();
            cleanCheckShowRunnable();

            // 销毁时，加载流程正在进行中，要回调
            if (adState.isLoading()) {
                // This is reported before the state is set to destroyed and before the listener is
                // cleared, so the developer still receives the 220 load failure.
                onAdsLoadFailed(ErrorBuilder.build(220));
            }


            // 开发者调用destroy,即使广告正在显示中，也释放资源，否则会造成内存泄漏
            MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // adView is read on the UI thread when the posted task runs, so a view set
                    // between posting and running is also destroyed.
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
            // The state is set to destroyed here, before the listener and registrations are
            // removed, so an onRequestSuccess arriving meanwhile closes its response unread. It is
            // set again at the end of the method.
            adState.onDestroy();
            //加载流程回调，广告正在显示中，不清空listener
            if (!isFullScreen() || isDelListener) {
                setListener(null);
                resetAdRequestId();
            }

            // Unregisters the placement from the network manager. For interstitials the poll
            // manager is released too, and a failure there is only logged so the rest of the
            // cleanup still runs.
            DravivanAdNetworkManager.getInstance().delAdsManager(mPlacementId);

            try {
                if (getAdType() == DravivanAdNetworkManager.AD_TYPE_INTERSTITIAL){
                    CampaignPollingManager.releaseManager(mPlacementId);
                }
            }catch (Exception e){
                DeveloperLog.LogD(e.getMessage());
            }

            CallbackBridge.removeListenerFromMap(mPlacementId);
            impressionTracker.destroy();

            cleanViewCheckRunnable();
            // Clearing the ad makes isReady false, so a show after destroy fails with 305.
            mAdBean = null;
            adState.onDestroy();
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "destroy");
        }

    }

    public void loadAds() {
        loadAds(null);
    }

    /**
     * Preloading is a normal load with loadType 2. A later loadAds while it is still loading takes
     * over that request instead of failing with 407.
     */
    public void preLoad(){
        delayLoad(null,null, 2);
    }

    /**
     * 实例化广告，用户可以调用该方法手动加载广告
     *
     * @param runTimeBidRequestId 代表为Bidding广告
     */
    public void loadAds(String runTimeBidRequestId) {
        loadAds(runTimeBidRequestId, null);
    }


    /**
     * 实例化广告，用户可以调用该方法手动加载广告
     *
     * @param runTimeBidRequestId 代表为Bidding广告
     * @param params              客户端加载广告的选项
     */
    public void loadAds(String runTimeBidRequestId, Map<String, Object> params) {
        delayLoad(runTimeBidRequestId,params, 0);
    }
    /**
     * Counts loads that passed all checks and reached the request stage. It is only logged.
     */
    int requestCount = 0;

    /**
     * Runs the load pipeline. It records request ids, reports the load attempt, then rejects or
     * short-circuits the load in this order: full-screen ad showing, no-fill limit, expanded
     * state, ready full-screen ad, availability errors, banner cache hit, already loading, and
     * requests within one second. Only then does it send the request and arm the timeout. Poll
     * loads skip most reporting and state changes.
     */
    protected void delayLoad(String runTimeBidRequestId, Map<String, Object> params, int loadType){
        DeveloperLog.LogD("delayLoad", String.format(Locale.getDefault(), "loadType:%d, state:%s, ThreadId:%d, hashCode:%d", loadType, adState.getState(), Thread.currentThread().getId(), hashCode()));


        // A non-empty bid request id marks the load as bidding, which the event maps report as hb
        // "1".
        isBiddingRequest = !TextUtils.isEmpty(runTimeBidRequestId);

        if (!TextUtils.isEmpty(mRequestId)) {
            mLastRequestId = mRequestId;
        }
        if (!TextUtils.isEmpty(runTimeBidRequestId)) {
            mRequestId = runTimeBidRequestId;
        } else {
            mRequestId = "";
        }

        // Clearing the id here makes getLoadEventCommonParams on the next step generate a fresh
        // one for this load.
        if (loadType == 1 && !isAdPollLoad) {  //自动刷新
            localReportRequestId = "";
        }

        // The params are built before the state checks, so events 113 and the load report are sent
        // even for loads rejected below.
        Map<String, Object> eventCommonParams = getLoadEventCommonParams();
        if (!isAdPollLoad) {
            TestLoadCounter.loadCount++;
            AdsUtil.reportToServerEvent(113, eventCommonParams);
            // load
            AdsUtil.reportAdLoad(loadType, eventCommonParams);
        }

        // A full-screen ad on screen fails the load with 408 directly on the listener wrapper.
        // This bypasses onAdsLoadFailed, so adState and the request id are left untouched.
        if (isFullScreenInShowing() && !isAdPollLoad) {
            AdsUtil.reportAdShowing(mAdBean, loadType, getEventCommonParams());
            if (mListenerWrapper != null) {
                mListenerWrapper.onAdsLoadFailed(mPlacementId, ErrorBuilder.build(408));
            }
            return;
        }


        // When the persisted no-fill counter has reached the configured limit, the load fails with
        // 223 before any request is sent.
        boolean checkRequestFailTimes = checkRequestFailTimes();
        if (!checkRequestFailTimes) {
            DeveloperLog.LogD("delayLoad, checkRequestFailTimes, more than config, return");
            onAdsLoadFailed(ErrorBuilder.build(223));
            resetAdRequestId();
            return;
        }
        // While expanded, loads with loadType 1 are dropped silently and other non-poll loads fail
        // with 414.
        if (adState.isExpand() && !isAdPollLoad) {

            if (loadType != 1) {
                onAdsLoadFailed(ErrorBuilder.build(414));
                resetAdRequestId();
            }
            return;
        }

        // A ready, unexpired full-screen ad is reused instead of requesting a new one.
        // onRenderSuccess then reports ready through callbackAdsReady.
        if (!isAdPollLoad && isReady() && isFullScreen() && !SdkUtil.isExpire(mAdBean)) {
            AdsUtil.callAdLoadCachedReport(mAdBean, getEventCommonParams());
            onRenderSuccess();
            return;
        }

        // 检查在状态允许开始加载
        Error error = checkLoadAvailable();
        // checkLoadAvailable also sets mTimeout from the placement. In poll mode an error ends the
        // load with no callback.
        if (error != null) {
            if(isAdPollLoad)return;
            onAdsLoadFailed(error);
            resetAdRequestId();
            return;
        }

        // For banners, a ready cached ad is served instantly. It must also pass SdkUtil.isExpire
        // with the same ratio that saveCachedAdBean uses. remove takes it out of the cache even
        // when it is then rejected.
        if(getAdType() == DravivanAdNetworkManager.AD_TYPE_BANNER) {
            //检查缓存
            AdBean adBean = BANNER_CACHE.remove(getPlacementId());
            boolean isAdBeanReady = isReady(adBean);
            boolean isAdBeanExpire = SdkUtil.isExpire(adBean, 0.6666667f);
            DeveloperLog.LogD("delayLoad, isAdBeanReady = " + isAdBeanReady + "   isAdBeanExpire = " + isAdBeanExpire);
            if (adBean != null && isAdBeanReady && !isAdBeanExpire) {
                // No request is made here, so the whole configured timeout counts as remaining;
                // for example, mTimeout 5 gives 5000.
                remainReqTime = mTimeout * 1000L;
                DeveloperLog.LogD("delayLoad, use cached adBean, onAdsLoadSuccess, adBean = " + adBean);
                // onAdsLoadSuccess ignores beans unless the state is loading or load-success, so
                // the state is set to loading first.
                adState.onLoading();
                AdsUtil.callAdLoadCachedReport(adBean, getEventCommonParams());
                onAdsLoadSuccess(adBean, true);
                return;
            }
        }

        DeviceUtil.getUserAgentStr(mContext);

        // A second load while one is running: banners drop it, and a running preload (loadType 2)
        // takes the new loadType and lets the request in flight serve it. Otherwise the load fails
        // with 407, which callbackAdsFailed handles without changing state or the request id.
        if (adState.isLoading()) {
            if (getAdType() == DravivanAdNetworkManager.AD_TYPE_BANNER) {
                return;
            }
            if (this.loadType == 2) {
                this.loadType = loadType;
                return;
            }
            onAdsLoadFailed(ErrorBuilder.build(407));
            return;
        }

        requestCount++;

        DeveloperLog.LogD("delayLoad", "requestCount=" + requestCount + ", lastRequestId=" + mLastRequestId);

        try {
            // Poll loads leave adState alone, so a poll request does not block or disturb a
            // developer load.
            if(!isAdPollLoad){
                adState.onLoading();
            }

            // 刷新间隔不能小于1秒,防止频繁刷新
            if (getAdType() == DravivanAdNetworkManager.AD_TYPE_BANNER || getAdType() == DravivanAdNetworkManager.AD_TYPE_NATIVE) {
                // For example, a request 700 ms after the last one for this placement fails with
                // 417. adState is already loading here, so callbackAdsFailed moves it to
                // load-failed.
                long lastRequestTime = DravivanAdNetworkManager.getInstance().getLastRequestTime(mPlacementId);
                long requestIntervalTime = System.currentTimeMillis() - lastRequestTime;
                if (requestIntervalTime < 1000) {
                    DeveloperLog.LogD("ad is load too fast, return error 417");
                    onAdsLoadFailed(ErrorBuilder.build(417));
                    return;
                }
            }

            this.loadType = loadType;

            timeHelper.recordAdLoadStart();
            timeHelper.recordAdRequestStart();
            // Request params are built in layers: the caller's map (or a new one), then mediation,
            // then the local extras, which overwrite equal keys.
            if (params == null) {
                params = new HashMap<>();
            }
            if (!TextUtils.isEmpty(mediation)) {
                params.put("mediation", mediation);
            }
            Map<String, Object> extra = localExtra;
            if (extra != null) {
                params.putAll(extra);
            }

            // Banner refreshes (loadType 1) send the previous request id with "_1" appended; for
            // example, "abc" becomes "abc_1".
            if (loadType == 1 && getAdType() == DravivanAdNetworkManager.AD_TYPE_BANNER && !TextUtils.isEmpty(mLastRequestId)) {
                params.put("last_request_id", mLastRequestId + "_1");
            }

            // getAdRequestId creates the local id here if it is still empty, so the request and
            // later reports share it.
            params.put("sdk_request_id", getAdRequestId());
            params.put("polling", isAdPollLoad ? 1 : 0);
            if (!isAdPollLoad ) {
                AdsUtil.reportAdLoadRequest(loadType, getEventCommonParams());
                AdsUtil.reportToServerEvent(102, eventCommonParams);
            }

            AdLog.getSingleton().LogD("Ad_Load_Start", getPlacementStr());
            // This timestamp is what the one-second guard above compares against on the next
            // banner or native load.
            DravivanAdNetworkManager.getInstance().recordLastRequestTime(mPlacementId);

            //发送请求拉广告
            PayloadHelper.payloadRequest(getPlacementInfo(), runTimeBidRequestId, params, new ReferenceRequestCallback(this), new WeakRequestCallback(this, getAdRequestId()));

            // The timeout flag is cleared after the request is sent, so a timeout from an earlier
            // load cannot mark this one. The results arrive through ReferenceRequestCallback, and
            // WeakRequestCallback reports network timings.
            isRequestAdTimeout.set(false);

            DeveloperLog.LogD("load Ad, mTimeout = " + mTimeout);

            // The timeout is armed only for non-poll loads with a positive placement timeout; for
            // example, mTimeout 8 fires TimeoutRunnable after 8000 ms unless cleanReqTimeOut
            // cancels it.
            if (mTimeout > 0 && !isAdPollLoad) {
                cleanReqTimeOut();
                mReqTimeoutRunnable = new TimeoutRunnable();
                MatThreadUtil.getInstance().runOnMatThread(mReqTimeoutRunnable, mTimeout * 1000L);
            }

        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "delayLoad");
            onAdsLoadFailed(ErrorBuilder.build(217, e.getMessage()));
        }
    }


    /**
     * While expanded, delayLoad rejects non-poll loads. Passing false calls backState on the state
     * machine.
     */
    public void setExpandStatus(boolean isExpand) {

        if (isExpand) {
            adState.onExpand();
        } else {
            adState.backState();
        }
    }

    /**
     * Returns an empty string when the placement cannot be looked up, so log lines never throw.
     */
    private String getPlacementStr() {
        try {
            return PlacementUtils.getPlacement(mPlacementId).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Handles the HTTP result and splits it into outcomes: blacklisted device (224), 204 no fill
     * (209), 200 with an invalid ad (209 with sub-code 1), 200 with a valid ad (go on to resource
     * preload), and any other status (208). The response is closed in finally on every path after
     * the destroy check.
     */
    @Override
    public void onRequestSuccess(Response response) {
        // After destroy the response is closed unread.
        if (adState.isDestroy()) {
            IOUtil.closeQuietly(response);
            return;
        }

        AdBean adBean = null;
        String responseStr = null;

        try {

            //广告请求结束
            timeHelper.recordAdRequestCompleted();
            // Only a 200 body is parsed; for other codes adBean stays null, and the later report
            // maps carry no ad fields.
            if (response != null && response.code() == 200) {
                responseStr = response.getBodyString();
                DeveloperLog.LogD("Ad request body : " + responseStr);
                adBean = AdBean.toAdBean(responseStr);
            }

            // 黑名单判断
            if (adBean != null && adBean.getBlack() == 1) {
                // A blacklisted response fails the load with 224 and marks the device.
                // checkLoadAvailable then rejects later loads with 224 before any request.
                Error error = ErrorBuilder.build(224);
                onAdsLoadFailed(error);
                resetAdRequestId();

                InitImp.setBlackDeviceStatus();
                return;
            }
            // The request success report is built from the freshly parsed bean, not mAdBean, so
            // crid and ad fields describe this response.
            if (!isAdPollLoad) {
                Map<String, Object> eventCommonParams = getEventCommonParams(adBean);
                if (adBean != null && adBean.getBidBean() != null) {
                    eventCommonParams.put("crid", adBean.getBidBean().getCrid());
                }
                //请求成功上报
                AdsUtil.reportRequestSuccess(timeHelper.adRequestDuration, eventCommonParams);
                eventCommonParams.put("duration", timeHelper.adRequestDuration);
                AdsUtil.reportToServerEvent(120, eventCommonParams);

            }

            //204 无广告回包
            if (response != null && response.code() == 204) {
                // The no-fill error carries the ad's interact refresh interval and increments the
                // persisted no-fill counter checked by checkRequestFailTimes.
                Error error = ErrorBuilder.build(209);
                error.setInteractAdIntervalTime(AdBean.getInteractRefreshIntervalSecond(adBean));
                onAdsLoadFailed(error);
                //无广告请求失败，计数
                increaseRequestFailTimes();
                resetAdRequestId();
                return;
            }

            if (response != null && response.code() == 200) {

                if (!AdBean.isValid(adBean, getAdType())) {
                    Error error = ErrorBuilder.build(209, 1);
                    error.setInteractAdIntervalTime(AdBean.getInteractRefreshIntervalSecond(adBean));
                    onAdsLoadFailed(error);
                    increaseRequestFailTimes();
                    resetAdRequestId();
                    return;
                }

                DeveloperLog.LogD("Ad request success, adBean = " + adBean);
                // The ad's unique id replaces the bid request id as mRequestId, so later event
                // maps report the server's id.
                String adRequestId = (adBean != null) ? adBean.getUniqueId() : null;
                if(adRequestId != null){
                    mRequestId = adBean.getUniqueId();
                }
                DeveloperLog.LogD("Ad request success, mRequestId = " + mRequestId);

                // 请求成功，把连续失败次数置0
                resetRequestFailTimes();
                // A valid response resets the consecutive no-fill counter to 0 before resources
                // are preloaded.
                preLoadResImpl(adBean);
                return;
            }

            // Any other status, including a null response, ends here. For example, status 500
            // yields the message "500  " followed by the parsed response message, and it also
            // counts as a request failure.
            Error error = ErrorBuilder.build(208);

            String errorMsg = "";
            if (response != null) {
                errorMsg = "" + response.code() + "  " + SdkUtil.parseResponseMsg(response);
            }

            dealRequestFailed(error, errorMsg);
            resetAdRequestId();

        } catch (Throwable e) {
            // Throwable is caught so a parse or callback error becomes load failure 212. The bean
            // parsed so far is passed along for the report.
            CrashUtil.getSingleton().reportSDKException(e, "onRequestSuccess");
            DeveloperLog.LogD("Ad request Exception : " + e);
            onAdsLoadFailed(adBean, ErrorBuilder.build(212, e.getMessage()));
        } finally {
            IOUtil.closeQuietly(response);
        }
    }

    /**
     * Transport failures also stop the request timer. "payload_rejected_msg" maps to 209, which
     * load-fail reporting skips unless noAdReport is set; others map to 207. Both increment the
     * no-fill counter through dealRequestFailed.
     */
    @Override
    public void onRequestFailed(String errorMsg) {
        DeveloperLog.LogD("onRequestFailed : " + errorMsg);
        Error error = null;
        timeHelper.recordAdRequestCompleted();
        if ("payload_rejected_msg".equals(errorMsg)) {
            error = ErrorBuilder.build(209, errorMsg, 0);

        } else {
            error = ErrorBuilder.build(207, errorMsg);
        }
        dealRequestFailed(error, errorMsg);
    }

    /**
     * cache_type tells which recovery served the ad: 2 from tryRecoverExpiredAdFromCache and 0
     * from tryRecoverFromPollingCache. When a metrics generator can be built, its string form is
     * reported instead of the raw map.
     */
    public void reportCacheByPoll(int type){
        Map<String, Object> map = getEventCommonParams();
        map.put("cache_type",type);
        MetricsParamGenerator metricsParamGenerator = getMetricsParamGenerator(map);
        AdsUtil.reportLoadByPollCache(metricsParamGenerator == null ? map : metricsParamGenerator.generateParamsString());

        DeveloperLog.LogD("http_test", "method name:netWorkTotalResolveTime:" + type);
    }

    /**
     * Returns null only if building the generator throws. Callers then fall back to the plain map.
     */
    private MetricsParamGenerator getMetricsParamGenerator(Map<String, Object> map) {
        MetricsParamGenerator metricsParamGenerator = null;
        try {
            metricsParamGenerator = new NetWorkMetricsParamGenerator();
            metricsParamGenerator.withTemporaryMap(map);
        } catch (Exception e) {
            DeveloperLog.LogD("http_test", e.getMessage());
        }
        return metricsParamGenerator;
    }

    /**
     * Fails the load, reports the failure with the request duration, and increments the persisted
     * no-fill counter.
     */
    private void dealRequestFailed(Error error, String errorMsg) {
        onAdsLoadFailed(error);

        AdsUtil.reportRequestFailed(errorMsg, timeHelper.adRequestDuration, getEventCommonParams());
        increaseRequestFailTimes();
    }


    private final Random random = new Random();

    /**
     * Builds a bean with random test values for this placement.
     */
    private AdBean createRandomAdBean() {
        // 创建对象并设置随机参数
       AdBean  adBean = new AdBean();
       Bidresp bidBean = new Bidresp();
        // 过期时间 (1-5分钟)
        int minExpireSeconds = (int) TimeUnit.MINUTES.toSeconds(1);
        int maxExpireSeconds = (int) TimeUnit.MINUTES.toSeconds(5);
        // With min 60 and max 300 seconds, nextInt(240) gives 0..239, so the expiry lies between
        // 60 and 299 seconds.
        int randomExpireSeconds = minExpireSeconds + random.nextInt(maxExpireSeconds - minExpireSeconds);
        bidBean.setExpire(randomExpireSeconds);


        bidBean.setBundleId("com.example.android");
        bidBean.setPid(mPlacementId);
        bidBean.setAdType("interstitial");
        bidBean.setAdRequestId(generateRandomString(15));
        // nextDouble is in [0,1), so the price is in [0,1000).
        bidBean.setPrice((float) (random.nextDouble() * 1000)); // 价格范围为0-1000

        adBean.setBidBean(bidBean);


        return adBean;
    }

    private String generateRandomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * Accepts a loaded ad. Poll loads only store it in the campaign cache. Otherwise the ad is
     * kept only if the state is loading or load-success; it then becomes mAdBean, the timeout is
     * cancelled, and either the view is pre-rendered or ready is signalled. isCache is true for
     * ads from BANNER_CACHE or the poll cache.
     */
    protected void onAdsLoadSuccess(AdBean adBean, boolean isCache) {

        if (isAdPollLoad) {
            tryCacheAdBeanToCampaignDB(adBean);
            return;
        }

        TestLoadCounter.loadSuccess++;
        // The empty branch is the accepted path. In any other state, such as a late download after
        // a timeout failure or destroy, the ad is dropped.
        if (adState.isLoading() || adState.isLoadSuccess()) {

        }else{
            TestLoadCounter.loadSuccess2++;
            DeveloperLog.LogW("onAdsLoadSuccess error adState=" + adState.getState());
            return;
        }

        if(adBean == null){
            TestLoadCounter.loadSuccess3++;
            return;
        }


        DeveloperLog.LogD("onAdsLoadSuccess adBean: " + adBean.hashCode() + "   mPlacementId = " + mPlacementId + "  downTime = " + timeHelper.adResDownloadDuration + ", isCache = " + isCache);

        mAdBean = adBean;


        // Cached hybrid ads skip the success log and the cache-success report; non-cached or
        // non-hybrid ads report the resource download time when one was measured.
        if (!isCache || !isHybrid(adBean)) {
            AdLog.getSingleton().LogD("Ad_Load_Success", getPlacementStr() + " , AdRequestId = " + adBean.getUniqueId());
            if (timeHelper.adResDownloadDuration > 0L) {
                AdsUtil.reportAdCacheSuccess(adBean, timeHelper.adResDownloadDuration, true, getEventCommonParams());
            }
        }


        // The timeout is cancelled here so TimeoutRunnable cannot fail a load that already
        // succeeded.
        cleanReqTimeOut();

        // Ads that need a rendered view wait in onAdsPreloadView; the rest are reported ready at
        // once.
        boolean preloadWebView = isRenderAdView();
        DeveloperLog.LogD("preloadWebView=" + preloadWebView);
        if(preloadWebView) {
            // 渲染展示view
            onAdsPreloadView(adBean);
        } else {
            callbackAdsReady();
        }

        // 尝试将广告缓存到 campaigns 数据表中
        if(!isCache)
            tryCacheAdBeanToCampaignDB(adBean);

    }

    /**
     * 尝试将广告缓存到 campaigns 数据表中
     */
    private void tryCacheAdBeanToCampaignDB(AdBean adBean) {
        // Only interstitial placements whose bid ad type is "interstitial-banner" (child type 7)
        // are stored; "interstitial-video" maps to 8 and is not stored. The poll manager must have
        // started, and a failure here is only logged and does not affect the load.
        try {
            if(adBean == null) return;
            int childType = 0;
            if(TextUtils.equals(adBean.getBidBean().getAdType(),"interstitial-banner")){
                childType = 7;
            } else if (TextUtils.equals(adBean.getBidBean().getAdType(),"interstitial-video")) {
                childType = 8;
            }
            if (getAdType() != DravivanAdNetworkManager.AD_TYPE_INTERSTITIAL  ||  mContext == null || TextUtils.isEmpty(mPlacementId) || childType != 7) {
                return;
            }

            CampaignManager campaignManager = CampaignPollingManager
                    .getOrCreateManager(mContext.getApplicationContext(), mPlacementId);
            if(campaignManager == null || campaignManager.isPollNotStarted()){
                return;
            }

            Campaign campaign = campaignManager.adBeanToCampaign(adBean);
            if (campaign == null) {
                return;
            }

            // 设置初始状态为可用
            campaign.setStatus(Campaign.STATUS_AVAILABLE);
            // Stored as available. updateCampaignStatusToInvalid later marks it invalid once
            // shown.
            campaignManager.insertCampaign(campaign);

            DeveloperLog.LogD("Successfully cached ad to campaign database: " + adBean.getUniqueId());

        } catch (Exception e) {
            DeveloperLog.LogD("Failed to cache ad to campaign database: " + e.getMessage());
        }
    }

    /**
     * Uses the current mAdBean for the error details and reports.
     */
    public void onAdsLoadFailed(Error error) {

        onAdsLoadFailed(mAdBean, error);
    }

    /**
     * Central load-failure path. It appends details, may save a hybrid banner to the cache on 410,
     * tries the poll cache first, reports render and download failures, reports the load failure,
     * and calls back at most once per load. Poll loads return at once.
     */
    public void onAdsLoadFailed(AdBean adBean, Error error) {
        try {
            if (isAdPollLoad) {
                return;
            }

            TestLoadCounter.loadFail++;

            // The appended placement id, request id, crid and ready flag become part of the
            // message the listener and reports receive.
            error.appendMessage("placementId:" + getPlacementId());

            if (adBean != null) {
                error.appendMessage("adRequestId:" + adBean.getUniqueId());
                if( adBean.getBidBean() != null) {
                    error.appendMessage("crid:" + adBean.getBidBean().getCrid());
                }
            }

            error.appendMessage("isReady:" + isReady());

            DeveloperLog.LogW("onAdsLoadFailed : " + mPlacementId + "  error msg : " + error.toString());

            // Code 410 on a hybrid ad saves it via saveCachedAdBean, which keeps it only for
            // banner placements.
            if (adBean != null && error.getCode() == 410 && isHybrid(adBean)) {
                saveCachedAdBean(adBean);
            }

            // 首先尝试从 CampaignManager 获取缓存的广告
            if (tryRecoverFromPollingCache(error, adBean)) {
                // A recovered ad has already gone through onAdsLoadSuccess, so the failure is
                // neither reported nor called back.
                return;
            }

            // 非hybrid全屏广告加载超时，上报渲染失败
            if (adBean != null && error.getCode() == 410 && !isHybrid(adBean) && (getAdType() == DravivanAdNetworkManager.AD_TYPE_INTERSTITIAL || getAdType() == DravivanAdNetworkManager.AD_TYPE_REWARDED_VIDEO)){
                AdsUtil.callReportRenderFailToServer(this, "Load failed: WebView load timeout");
            }

            // A hybrid resource failure (213) still closes the download timing, so the 220
            // duration event is sent before 213 is reported.
            if (error.getCode() == 213 && isHybrid(adBean)) {
                onResDownloadCompleted(getAdRequestId());

                // report server
                Map<String, Object> eventParams = getEventCommonParams();
                AdsUtil.reportToServerEvent(213, false, eventParams);
            }

            Configurations configurations = Preference.CONFIGURATION.getValue();
            boolean noAdReport = configurations != null && configurations.getNoAdReport() == 1;
            //  加载失败事件上报
            if (error.getCode() != 209 && error.getErrorCode() == null || noAdReport) {
                // By operator precedence the condition is (code not 209 and no error code) or
                // noAdReport. For example, 209 with noAdReport 0 is not reported, 209 with
                // noAdReport 1 is reported, and 210 without an error code is reported.
                AdsUtil.reportAdLoadFailed(903, loadType, adBean, timeHelper, error, getEventCommonParams());
            }
            DeveloperLog.LogD("callback failed, adState is " + adState.getState());
            // Once the state is load-success or load-failed the developer has been answered, so
            // later failures for the same load are only logged.
            if (!adState.isLoadSuccess() && !adState.isLoadFailed()) {
                callbackAdsFailed(error, adBean);
            } else {
                DeveloperLog.LogD("load is callback, adState is " + adState.getState() + "  return");
            }

            if (timeHelper.adResDownloadDuration > 0L) {
                AdsUtil.reportAdCacheSuccess(adBean, timeHelper.adResDownloadDuration, false, getEventCommonParams());
            }
        }catch (Exception e){
            CrashUtil.getSingleton().reportSDKException(e, "onAdsLoadFailed");
        }
    }

    /**
     * Only ad type 2 loads still in the loading state may fall back to the poll cache. The no-fill
     * limit (223) is never bypassed this way, and a load ended by destroy (220) is called back.
     */
    private boolean tryRecoverFromPollingCache(Error error, AdBean adBean) {
        // Besides the rules above, the manager must be loading and its poll manager started. The
        // lookup uses the failing ad's bid type, or "interstitial-banner" when there is none. A
        // recovered ad is passed to onAdsLoadSuccess as cached while the state is still loading,
        // so it is accepted, and the recovery is reported with cache type 0.
        try {
            if (getAdType() != DravivanAdNetworkManager.AD_TYPE_INTERSTITIAL  || mContext == null  || TextUtils.isEmpty(mPlacementId) || error.getCode() == 223 || error.getCode() == 220 || !adState.isLoading()) {
                return false;
            }

            CampaignManager campaignManager = CampaignPollingManager
                    .getOrCreateManager(mContext.getApplicationContext(), mPlacementId);
            if (campaignManager == null || campaignManager.isPollNotStarted()) {
                return false;
            }

            Campaign cacheCampaign;

            // 使用当前广告bean的类型来查找对应的缓存广告
            if (adBean != null && adBean.getBidBean() != null) {
                String currentAdType = adBean.getBidBean().getAdType();
                cacheCampaign = campaignManager.getCacheCampaignByType(mContext, currentAdType);
            } else {
                // 如果adBean为null或bidBean为null，默认加载interstitial-banner类型的广告
                cacheCampaign = campaignManager.getCacheCampaignByType(mContext, "interstitial-banner");
            }

            // The ad that just failed (e.g. an MRAID page that did not render) is not served back.
            if (cacheCampaign ==null || (adBean != null && TextUtils.equals(cacheCampaign.getId(), adBean.getUniqueId()))) {
                return false;
            }
            AdBean cacheAdBean = AdBean.toAdBean(cacheCampaign.getCampaignData());

            if(cacheAdBean == null){
                return false;
            }
            // 设置缓存广告并触发成功回调
            mAdBean = cacheAdBean;
            onAdsLoadSuccess(mAdBean, true);

            reportCacheByPoll(0);

            return true;

        } catch (Exception exception) {
            DeveloperLog.LogD("Error recovering from polling cache: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Can be called from any thread; the work is posted to the UI thread. Calls are ignored unless
     * the ad has loaded or is already in show or impression state. Non-full-screen ads without an
     * impression first go through the visibility tracker, and full-screen or already-impressed ads
     * record the impression directly.
     */
    @MainThread
    public void onAdsShowed(View view) {
        MatThreadUtil.getInstance().runOnUiThread(() -> {
            try {
                DeveloperLog.LogD("onAdsShowed start id: " + mPlacementId + ", adState:" + adState.getState());
                boolean isLoadSuccess = adState.isLoadSuccess();
                boolean isShowingOrImpression = adState.isShow() || adState.isImpression();

                //加载成功以后开发者未调用show，直接展示，或者已经上报过展示了, 我们上报展示时候会改状态，开发者如果多次调用onAdsShowed,直接return
                if (!isLoadSuccess && !isShowingOrImpression) {
                    return;
                }

                DeveloperLog.LogD("start try check view onImpression, view = " + view);
                //避免重复展示
                if (!isFullScreen() && !adState.isImpression()) {
                    startVisibilityCheck(view);
                } else {
                    impression(view);
                }

            } catch (Exception e) {
                CrashUtil.getSingleton().reportSDKException(e, "onAdsShowed");
            }

        });

        // 在展示时更新 campaigns 表中的状态为失效
        updateCampaignStatusToInvalid();

    }

    /**
     * 在广告展示时更新 campaigns 表中的状态为失效
     */
    private void updateCampaignStatusToInvalid() {
        // Only child type 7 ads are marked invalid, matching what tryCacheAdBeanToCampaignDB
        // stores, so a shown ad is not served again from the poll cache. The campaign id is
        // derived from the current bean.
        try {
            AdBean adBean = mAdBean;
            if(mContext == null  || TextUtils.isEmpty(mPlacementId)  || adBean == null || getChildAdType() != 7){
                return;
            }
            CampaignManager campaignManager = CampaignPollingManager
                    .getOrCreateManager(mContext.getApplicationContext(), mPlacementId);
            if(campaignManager == null) return;

            Campaign campaign = campaignManager.adBeanToCampaign(adBean);
            if (campaign == null) {
                return;
            }

            campaignManager.updateCampaignStatus(campaign.getId(), Campaign.STATUS_INVALID);
            DeveloperLog.LogD("Successfully updated campaign status to invalid: " + campaign.getId());
        } catch (Exception e) {
            DeveloperLog.LogD("Failed to update campaign status: " + e.getMessage());
        }
    }

    /**
     * Requires load-success. The tracker calls back when the view counts as seen; the state then
     * moves to impression before impression runs.
     */
    @MainThread
    public void startVisibilityCheck(View view) {

        DeveloperLog.LogD("startVisibilityCheck start id: " + mPlacementId + ", adState:" + adState.getState());

        if (!adState.isLoadSuccess()) {
            return;
        }

        //因为可见检查是耗时的，所以这里先把状态置为展示中，防止多次调点
        if (!isFullScreen()) {
            adState.onShow();
        }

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
     * Records the impression once. A second call returns because the state is already showing. The
     * display time, show reports, impression trackers and coverage report run first, then the
     * listener callback, then the showing state, the view check and the OM event.
     */
    @MainThread
    protected void impression(View view) {
        try {
            if (adState.isShowing()) {
                return;
            }

            boolean isViewCovered = ViewUtils.isViewCovered(view);

            DeveloperLog.LogD("view onImpression ");
            DeveloperLog.LogD("onAdsShowed : " + mPlacementId + "   isViewCovered = " + isViewCovered);
            timeHelper.recordAdDisplayCompleted();

            AdsUtil.callActionReportShowSuccess(loadType, mAdBean, getChildAdType(), timeHelper, getEventCommonParams());
            AdsUtil.callActionReportShowSuccessToServer(loadType, timeHelper, getEventCommonParams());

            reportImpl();

            if (isViewCovered) {
                AdsUtil.reportAdCovered(mAdBean, getEventCommonParams());
            }
            // callbackAdsShowed skips when the state is already SHOWING, so it must run before
            // onShowing on the next line.
            callbackAdsShowed();
            adState.onShowing();
            startCheckView(view);

            if (omSession != null) {
                omSession.sendEvent(new OmEvent("ad_impression"));
            }

        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "impression");
        }
    }

    /**
     * Schedules one visibility report after the bid's getVisibleCheckInterval. A negative value
     * disables it. The value is passed unscaled as the delay, whereas showImpl multiplies its
     * seconds by 1000. A pending check is replaced, not duplicated.
     */
    @MainThread
    private void startCheckView(View checkView) {
        try {
            AdBean adBean = mAdBean;
            if (adBean == null) {
                return;
            }
            Bidresp bidresp = adBean.getBidBean();
            if (bidresp == null) return;
            int checkInterval = bidresp.getVisibleCheckInterval();

            if (checkInterval < 0) {
                DeveloperLog.LogD("startCheckView, checkInterval < 0, return");
                return;
            }

            if (viewCheckRunnable != null) {
                MatThreadUtil.getInstance().removeFromUIThread(viewCheckRunnable);
            }
            viewCheckRunnable = new ViewCheckRunnable(checkView);
            MatThreadUtil.getInstance().runOnUiThread(viewCheckRunnable, checkInterval);
            DeveloperLog.LogD("startCheckView, check after " + checkInterval);
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "startCheckView");
        }
    }

    /**
     * Sends the load report for the current ad once; an exception leaves the flag false so a later
     * call retries.
     */
    public void reportLoadUrl() {
        try {
            if (alreadyTrackLoad) {
                return;
            }
            //上报Load的事件
            AdReport.loadReport(mAdBean, getEventCommonParams());
            alreadyTrackLoad = true;
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "reportLoadUrl");
        }
    }

    /**
     * Sends the main impression report, then one track call per URL in the video impression
     * trackers and per URL in the native impression trackers. A missing bid, video or native part
     * just skips that group.
     */
    private void reportImpl() {
        try {
            AdBean currentAdBean = mAdBean;
            if (currentAdBean == null) {
                return;
            }
            AdReport.impReport(currentAdBean, getEventCommonParams());
            Bidresp bidresp = currentAdBean.getBidBean();
            if (bidresp == null) return;

            VideoResp videoResp = bidresp.getVideoResp();
            if (videoResp != null) {
                String[] impTracks = videoResp.getImpTrackers();
                if (impTracks != null) {
                    for (String impTrackUrl : impTracks) {
                        DeveloperLog.LogD("trackImp hybrid-video, impTrackUrl = " + impTrackUrl);
                        AdReport.reportTrack(impTrackUrl, "Hybrid-ImpReport", getEventCommonParams(), AdReport.TrackType.imp);
                    }
                }
            }

            NativeBean nativeBean = bidresp.getNativeResp();
            if (nativeBean == null) return;

            List<String> impTracks = nativeBean.getImpTrackers();
            if (impTracks == null || impTracks.isEmpty()) return;

            for (String impTrackUrl : impTracks) {
                DeveloperLog.LogD("trackImp native, impTrackUrl = " + impTrackUrl);
                AdReport.reportTrack(impTrackUrl, "Native-ImpReport", getEventCommonParams(), AdReport.TrackType.imp);
            }
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "reportImpl");
        }
    }

    /**
     * Reports event 122 for the current ad and child type.
     */
    public void tempShowLayout() {

        AdsUtil.callActionReportSuccess(loadType, mAdBean, 122, getChildAdType(), getEventCommonParams());
    }

    /**
     * Public show failures also move adState to show-failed, so a new ad can be loaded.
     */
    public void onAdsShowFailed(Error error) {
        onAdsShowFailed(error, true);
    }

    /**
     * Appends placement, request id, crid and ready flag to the error, closes the display timer
     * and reports 904. The listener is told only if the state is neither showing nor show-failed,
     * so repeated failures call back once. showImpl passes modifyState false for checks that run
     * before the state changes.
     */
    private void onAdsShowFailed(Error error, boolean modifyState) {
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

            DeveloperLog.LogW("onAdsShowFailed : " + mPlacementId + ", error :" + error.toString() + ", isModifyState:" + modifyState);
            timeHelper.recordAdDisplayCompleted();

            AdsUtil.callActionReportFailed(loadType, adBean, 904, getChildAdType(), timeHelper, error, getEventCommonParams());

            // 避免重复回调
            if (!adState.isShowing() && !adState.isShowFailed()) {
                callbackAdsShowFailed(error);
            }

            if (modifyState) {
                // 展示失败 打开状态继续可以加载新的广告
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
     * Sends the click report, notifies the listener, then updates OmHelper's last-activity time.
     */
    public void onAdsClicked() {
        DeveloperLog.LogD("onAdsClicked : " + mPlacementId);

        AdReport.CLKReport(mAdBean, getEventCommonParams());
        callbackAdsClicked();

        OmHelper.updateLastActivity();
    }

    public void onResDownloadCompleted() {
        onResDownloadCompleted(null);
    }

    /**
     * Closes the resource download timer and, when a positive duration was measured, sends event
     * 220. A non-empty reportRequestId replaces ad_request_id so the event matches the load that
     * started the download.
     */
    public void onResDownloadCompleted(String reportRequestId) {

        timeHelper.recordAdResDownloadCompleted();

        DeveloperLog.LogD("onResDownloadCompleted : " + mPlacementId + ", duration:" + timeHelper.adResDownloadDuration);

        Long adResDownloadDuration = timeHelper.getAdResDownloadDuration();
        if (adResDownloadDuration > 0L) {
            Map<String, Object> eventCommonParams = getEventCommonParams();
            if (reportRequestId != null && !TextUtils.isEmpty(reportRequestId)) {
                eventCommonParams.put("ad_request_id", reportRequestId);
            }
            eventCommonParams.put("duration", adResDownloadDuration);
            AdsUtil.reportToServerEvent(220, true, eventCommonParams);
        }
    }

    /**
     * Reports logo click type 1 and opens the vendor page in an external browser. Only if that
     * succeeds does it post BackgroundRunnable one second later with the current ad, placement,
     * type and request id.
     */
    public void clickLogo() {
        AdsUtil.reportLogoClick(mAdBean, 1, getEventCommonParams());
        boolean isOpenSuccess = GpUtil.startWithExternalBrowser(mContext, "https://www.sdk-vendor.example/");
        if (!isOpenSuccess){
            return;
        }
        AdBean currentAdBean = mAdBean;
        int adType = getAdType();
        String rid = mRequestId;
        String pid = mPlacementId;

        MatThreadUtil.getInstance().runOnUiThread(new BackgroundRunnable(currentAdBean,pid, adType, rid), 1000);
    }

    /**
     * Static and holding copied values, not the manager, so the delayed task keeps working after
     * the manager is destroyed.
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

            //1s後检测状态
            if (!ActLifecycle.isBackgroundRun()) {
                // After the one-second delay, if the app is not running in the background, logo
                // click type 2 is reported, with request_id only when one was set.
                Map<String, Object> map = new HashMap<>();
                map.put("pid", mPlacementId);
                map.put("ad_type", mAdType);
                if (!TextUtils.isEmpty(mRequestId)) {
                    map.put("request_id", mRequestId);
                }
                AdsUtil.reportLogoClick(mAdBean,2, map);
            }
        }
    }

    /**
     * A repeat close while the state is CLOSE returns, so the listener gets one close callback.
     * The ad is cleared and the local request id emptied, so the next load reports a new id.
     */
    public void onAdsClosed() {

        if (adState.getState() == AdStateMachine.State.CLOSE) {
            return;
        }

        DeveloperLog.LogD("onAdsClosed : " + mPlacementId);

        mAdBean = null;
        adState.onClose();

        callbackAdsClosed();

        localReportRequestId = "";
    }

    /**
     * Sends two separate maps: 218 with the time the ad stayed on screen, and 219 with the time
     * from load to close.
     */
    public void reportDisplayEvent() {

        timeHelper.recordAdDisplayStayDuration();
        Map<String, Object> eventCommonParamsOne = getEventCommonParams();
        eventCommonParamsOne.put("duration", timeHelper.getAdDisplayStayDuration());
        AdsUtil.reportToServerEvent(218, eventCommonParamsOne);

        Map<String, Object> eventCommonParams = getEventCommonParams();
        eventCommonParams.put("duration", timeHelper.recordAdLoadToCloseDuration());
        AdsUtil.reportToServerEvent(219, eventCommonParams);


    }

    /**
     * Moves the state through onCloseFake without notifying the listener or clearing the ad.
     */
    public void onAdsClosedNotCallback() {
        DeveloperLog.LogD("onAdsClosedNotCallback : " + mPlacementId);
        adState.onCloseFake();
    }

    public void callbackAdsReady() {
        callbackAdsReady(null);
    }

    /**
     * Signals that the ad is ready. The state must be loading or load-success, or the call is
     * dropped. It records render completion, sends both success reports, sets load-success, then
     * tells the listener with a NativeAd, a View or a plain success depending on params. Banner
     * loads with loadType 1 stop after the state change without a callback.
     */
    public void callbackAdsReady(Object params) {
        try {
            DeveloperLog.LogD("callbackAdsReady : " + mPlacementId);

            if (!adState.isLoading() && !adState.isLoadSuccess()) {
                TestLoadCounter.loadSuccess4++;
                DeveloperLog.LogW("status wrong state=" + adState.getState());
                return;
            }

            //上报渲染成功
            timeHelper.recordAdRenderCompleted();

            AdsUtil.reportAdLoadSucceed(loadType, timeHelper, getEventCommonParams(), adState);
            AdsUtil.reportAdLoadSucceedToServer(loadType, timeHelper, getEventCommonParams(), adState);

            adState.onLoadSuccess();
            if (this.loadType == 1 && getAdType() == DravivanAdNetworkManager.AD_TYPE_BANNER) {
                return;
            }

            if (mListenerWrapper == null) {
                return;
            }

            TestLoadCounter.loadSuccessCallback++;

            if (params instanceof NativeAd) {
                mListenerWrapper.onNativeAdReady(mPlacementId, (NativeAd) params);
            } else if (params instanceof View) {
                mListenerWrapper.onAdsReady(mPlacementId, (View) params);
            } else {
                mListenerWrapper.onAdsLoadSuccess(mPlacementId);
            }
            // onLoadFinish and startOmSession run after the listener call; a throw from the
            // listener skips them and is only reported.
            onLoadFinish();
            startOmSession();
        }catch (Exception e){
            CrashUtil.getSingleton().reportSDKException(e, "callbackAdsReady");
        }

    }

    public void addOmidFriendlyObstructionView(OmFriendlyViewBean vb) {
        if (omSession != null && vb != null) {
            omSession.addOmidFriendlyObstructionView(vb);
        }
    }

    /**
     * Starts OM measurement for hybrid ads (using adView's register view as root) and for video
     * ads. Ads whose bid type is "reward" start the session without the ad_load event, which
     * otherwise carries the countdown seconds.
     */
    private void startOmSession() {
        try {
            AdBean currentAdBean = mAdBean;
            if (currentAdBean == null || currentAdBean.getBidBean() == null) {
                return;
            }
            if (omSession == null){
                return;
            }
            if (isHybrid(currentAdBean) ) {
                DeveloperLog.LogD("om session start register view ="+ adView.getOmRegisterView());
                omSession.adRootView = adView.getOmRegisterView();
                omSession.start(currentAdBean);
                int skipSecond = currentAdBean.getBidBean().getCountdown();
                if(!currentAdBean.getBidBean().getAdType().equals("reward")) {
                    omSession.sendEvent(new OmEvent("ad_load", true, skipSecond));
                }
            } else if (isVideo()) {
                isHtmlVideoPlayComplete = false;
                int skipSecond = currentAdBean.getBidBean().getCountdown();
                omSession.start(currentAdBean);
                if(!currentAdBean.getBidBean().getAdType().equals("reward")) {
                    omSession.sendEvent(new OmEvent("ad_load", true, skipSecond));
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }
    public void onRenderSuccess(){
       callbackAdsReady();
    }

    /**
     * In the test environment with a raw test key, fires the idle callbacks registered for both
     * the raw and the rewritten placement id.
     */
    @SuppressLint("VisibleForTests")
    protected void onLoadFinish() {
        DeveloperLog.LogD("onLoadFinish state:" + adState.getState() );
        if(testKey != null && DravivanDebugUtils.testEnv){
            TestCallBackManager.getAndCreate(testKey).executeIdleCallBack();
            TestCallBackManager.getAndCreate(mPlacementId).executeIdleCallBack();
        }
    }


    /**
     * Ends a load with failure and notifies the listener. For codes other than 407 a loading state
     * moves to load-failed, the timeout is cancelled and the ad is cleared; 407 keeps the running
     * load intact. 411 also sends a video download failure report, and reporting follows the same
     * 209/noAdReport rule as onAdsLoadFailed.
     */
    protected void callbackAdsFailed(Error error, AdBean adBean) {

        if (mListenerWrapper == null) {
            return;
        }

        if (error.getCode() != 407 && adState.isLoading()) {
            cleanReqTimeOut();
            adState.onLoadFailed();
            mAdBean = null;
        }

        AdLog.getSingleton().LogE("Ad_Load_Failed", getPlacementStr() + ", error = " + error);

        Map<String, Object> eventCommonParams = getEventCommonParams();
        if (error.getCode() == 411) {
            AdsUtil.reportDownloadFailedToServer(ErrorBuilder.build(411, "Load failed: Video download timeout"), timeHelper, eventCommonParams);
        }

        Configurations configurations = Preference.CONFIGURATION.getValue();
        boolean noAdReport = configurations != null && configurations.getNoAdReport() == 1;
        // 无填充错误不上报，除非配置了noAdReport
        if (error.getCode() != 209 && error.getErrorCode() == null || noAdReport) {
            AdsUtil.reportAdLoadFailed(106, loadType, adBean, timeHelper, error, eventCommonParams);
            AdsUtil.reportAdLoadFailedToServer(106, loadType, timeHelper, error, eventCommonParams);

        }

        // Banner refresh loads (loadType 1) end here without a listener callback or id reset.
        if (this.loadType == 1 && getAdType() == DravivanAdNetworkManager.AD_TYPE_BANNER) {
            return;
        }

        // 407 keeps the request id because it belongs to the load still in flight.
        if (error.getCode() != 407) {
            resetAdRequestId();
        }
        TestLoadCounter.loadFailCallback++;
        mListenerWrapper.onAdsLoadFailed(mPlacementId, error);
    }

    protected void callbackAdsShowed() {

        if (mListenerWrapper == null) {
            return;
        }

        // 已回调过展示，不再重复回调
        if (adState.getState() == AdStateMachine.State.SHOWING) {
            // The listener already got onAdOpened for this display.
            DeveloperLog.LogD("callbackAdsShowed, display is callback, return");
            return;
        }
        DeveloperLog.LogD("callbackAdsShowed, start Callback");
        mListenerWrapper.onAdOpened(mPlacementId);
    }

    /**
     * Sends show-failure event 107 to both reports, then notifies the listener.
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
     * MRAID ads and child types 1, 3, 4, 5, 8, 10 and 12 are pre-rendered through
     * onAdsPreloadView; other types report ready without it.
     */
    private boolean isRenderAdView() {
        if(isMraid()) {
            return true;
        }

        switch (getChildAdType()){
            case 1:
            case 3:
            case 4:
            case 5:
            case 8:
            case 10:
            case 12:
                return true;
            default:
                return false;
        }
    }


    public boolean isInShowing() {
        return adState.isShowing();
    }

    public AdStateMachine.State getAdState() {
        return adState.getState();
    }

    /**
     * True only for interstitial, rewarded or splash placements whose state is show or showing;
     * destroy and delayLoad use it to avoid disturbing an ad on screen.
     */
    public boolean isFullScreenInShowing() {
        return adState.isShowAndShowing() && isFullScreen();
    }

    public boolean isReady() {
        return isReady(mAdBean);
    }

    /**
     * A null bean is never ready; otherwise readiness is AdBean.isValid for this placement's ad
     * type.
     */
    public boolean isReady(AdBean adBean){
        if(adBean == null) return false;
        return AdBean.isValid(adBean, getAdType());
    }

    public boolean isVideo(){
        return SdkUtil.isVideo(mAdBean,getAdType());
    }

    /**
     * Interstitial, rewarded video and splash count as full screen; other types do not.
     */
    public boolean isFullScreen() {
        if (getAdType() == DravivanAdNetworkManager.AD_TYPE_INTERSTITIAL || getAdType() == DravivanAdNetworkManager.AD_TYPE_REWARDED_VIDEO || getAdType() == DravivanAdNetworkManager.AD_TYPE_SPLASH) {
            return true;
        }
        return false;
    }

    protected boolean isMraid() {
        return isMraid(mAdBean);
    }

    protected boolean isMraid(AdBean adBean) {
        return SdkUtil.isMraid(adBean);
    }

    public boolean isHybrid(AdBean adBean) {
        return adBean != null && adBean.isHybrid();
    }

    /**
     * Downloads what the ad needs before it is declared loaded. Non-hybrid ads fetch their preload
     * resources. Hybrid ads with local host fetch template files unless getPreloadWebView is
     * non-zero. Other hybrid ads fetch templates plus, when the video player config is 0, the
     * preload resources. The async resources are fetched afterwards without waiting.
     */
    protected void preLoadResImpl(AdBean adBean) {
        if (!AdBean.isValid(adBean, getAdType())) {
            if(!isAdPollLoad)
                resetAdRequestId();
            return;
        }

        List<String> preloadResources = adBean.getPreloadResources();
        DeveloperLog.LogD("preloadResources size =" + preloadResources.size());
        // When the debug flag turns preloading off, the list is emptied and the empty-list branch
        // below reports success at once.
        if (!DravivanDebugUtils.isPreloadResource()) {
            preloadResources.clear();
        }

        List<String> asyncResources = adBean.getPreloadAsyncResources();
        DeveloperLog.LogD("asyncResources size =" + asyncResources.size());

        List<String> templateResource = adBean.getTemplateResources();

        // The bean's success and failed counters are what DownloadResCallback compares with its
        // total, so they are zeroed before any download starts.
        adBean.getSuccess().set(0);
        adBean.getFailed().set(0);

        try {
            if (preloadResources == null || preloadResources.isEmpty()) {
                onAdsLoadSuccess(adBean, false);
                // A banner whose response arrived after the load timed out is still kept in
                // BANNER_CACHE for the next load.
                if (isRequestAdTimeout.get() && getAdType() == DravivanAdNetworkManager.AD_TYPE_BANNER && !isMraid(adBean)) {
                    DeveloperLog.LogD("Dravivan AbstractAdsManager, MediaFile is Empty, and banner is timeout, cache");
                    saveCachedAdBean(adBean);
                }
                return;
            }

            if (!isHybrid(adBean)) {
                int size = preloadResources.size();
                DownloadResCallback resCallback = new DownloadResCallback(size, adBean);
                for (String resUrl : preloadResources) {
                    if (!TextUtils.isEmpty(resUrl)) {
                        DownloadManager2.downloadFile(resUrl, resCallback);
                    }
                }
            } else if (InitImp.isEnableLocalHost()) {
                // A value of 0 means the templates must be downloaded first; an empty template
                // list then fails with 216 sub-code 2.
                if(adBean.getPreloadWebView() == 0){
                    if (templateResource == null || templateResource.isEmpty()) {
                        onAdsLoadFailed(ErrorBuilder.build(216,"preLoadResImpl" ,2));
                        return;
                    }
                    DownloadResCallback asyncCallback = new DownloadResCallback(templateResource.size(), adBean);
                    for (String resUrl : templateResource) {
                        if (!TextUtils.isEmpty(resUrl)) {
                            DownloadManager2.downloadFile(resUrl, asyncCallback);
                        }
                    }

                }else {
                    onAdsLoadSuccess(adBean, false);
                }
            } else {
                Configurations configurations = Preference.CONFIGURATION.getValue();
                int videoPlay = 0;
                if(configurations != null){
                    videoPlay = configurations.getVideoPlayer();
                }

                DeveloperLog.LogD("video_play_download=" + videoPlay);
                DeveloperLog.LogD("is_pre_download_webView=" + adBean.getPreloadWebView());

                // Example: getPreloadWebView 0, two templates, three preload files and videoPlay 0
                // give one callback with total 5; with videoPlay non-zero the total is 2.
                int downloadSize = 0;
                List<String> downloadResource = new ArrayList<>();
                if(adBean.getPreloadWebView() == 0){
                    if (templateResource == null || templateResource.isEmpty()) {
                        onAdsLoadFailed(ErrorBuilder.build(216,"preLoadResImpl" ,2));
                        return;
                    }

                    downloadSize += templateResource.size();
                    downloadResource.addAll(templateResource);

                    if(videoPlay == 0){
                        downloadSize += preloadResources.size();
                        downloadResource.addAll(preloadResources);
                    }

                    DownloadResCallback asyncCallback = new DownloadResCallback(downloadSize, adBean);
                    for (String resUrl : downloadResource) {
                        if (!TextUtils.isEmpty(resUrl)) {
                            DownloadManager2.downloadFile(resUrl, asyncCallback);
                        }
                    }
                }else {
                    // When the web view preloads and videoPlay is non-zero, nothing is downloaded
                    // and the ad succeeds at once.
                    if(videoPlay == 0){
                        downloadSize += preloadResources.size();
                        downloadResource.addAll(preloadResources);
                        DownloadResCallback asyncCallback = new DownloadResCallback(downloadSize, adBean);
                        for (String resUrl : downloadResource) {
                            if (!TextUtils.isEmpty(resUrl)) {
                                DownloadManager2.downloadFile(resUrl, asyncCallback);
                            }
                        }
                    }else {
                        onAdsLoadSuccess(adBean,false);
                    }
                }

            }

            // Async resources are fetched with a null callback, so their results do not affect the
            // load outcome.
            for (String resUrl : asyncResources) {
                if (!TextUtils.isEmpty(resUrl)) {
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
     * Fetches the current ad's async resources without a callback; an exception is reported and
     * otherwise ignored.
     */
    private void preloadAsyncResource() {
        final AdBean adBean = mAdBean;
        if (adBean == null) {
            return;
        }

        try {
            List<String> asyncResources = adBean.getPreloadAsyncResources();
            for (String resUrl : asyncResources) {
                if (!TextUtils.isEmpty(resUrl)) {
                    DownloadManager2.downloadFile(resUrl, null);
                }
            }

        } catch (Exception e) {
            DeveloperLog.LogD("preloadAsyncResource, exception : ", e);
            CrashUtil.getSingleton().reportSDKException(e, "preloadAsyncResource");

        }
    }

    protected PlacementInfo getPlacementInfo() {
        return new PlacementInfo(mPlacementId).getPlacementInfo(getAdType());
    }

    /**
     * Returns null when a load may start, otherwise the error to fail it with. It checks, in
     * order: blacklisted device (224), SDK not initialised (201), empty placement (203), showing
     * in progress for non-banners (215), placement lookup error (204 with that code), and
     * placement type mismatch (205). As a side effect it sets mTimeout.
     */
    private Error checkLoadAvailable() {

        try {
            if (InitImp.isBlackDevice()) {
                Error error = ErrorBuilder.build(224);
                DeveloperLog.LogE("Load failed: SDK not initialized because black device");
                return error;
            }

            if (!InitImp.isInit()) {
                Error error = ErrorBuilder.build(201);
                DeveloperLog.LogE("Load failed: SDK not initialized");

                // Initialisation is started in the background, but this load still fails with 201;
                // a later load can pass once init completes.
                DravivanManager.getInstance().initInternal();
                return error;
            }

            if (TextUtils.isEmpty(mPlacementId)) {
                Error error = ErrorBuilder.build(203);
                DeveloperLog.LogE("loadAd ad placement is null");
                return error;
            }


            if (isInShowingProgress.get() && getAdType() != DravivanAdNetworkManager.AD_TYPE_BANNER) {
                Error error = ErrorBuilder.build(215);
                DeveloperLog.LogD("loadAdWithAction: " + mPlacementId + " cause current is in loading/showing progress");
                return error;
            }

            // getPlacement2 returns the error code at index 0 and the Placement at index 1; a
            // non-zero code ends the check before the cast.
            Object[] result = PlacementUtils.getPlacement2(mPlacementId);
            int placementError = (int) result[0];
            if (placementError != 0) {
                Error error = ErrorBuilder.build(204,placementError);
                DeveloperLog.LogE(error.toString() + ", placement not found");
                return error;
            }

            Placement placement = (Placement)result[1];
            mTimeout = placement.getPt();

            if (placement.getT() != getAdType()) {
                Error error = ErrorBuilder.build(205);
                DeveloperLog.LogE("placement wrong type, Placement :" + mPlacementId);
                return error;
            }

            return null;
        } catch (Exception e) {
            Error error = ErrorBuilder.build(212);
            CrashUtil.getSingleton().reportSDKException(e, "checkLoadAvailable");
            return error;
        }

    }

    /**
     * Created per armed load. startTime is the reference cleanReqTimeOut uses to compute the
     * remaining time, and the constructor zeroes remainReqTime.
     */
    private class TimeoutRunnable implements Runnable {

        private final long startTime = System.currentTimeMillis();

        public TimeoutRunnable() {
            remainReqTime = 0;
        }

        /**
         * Fails the load with 210, then sets the timeout flag and resets the request id. A banner
         * that still finishes its download afterwards is saved to BANNER_CACHE because of the
         * flag.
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
     * Measures how much of the shown view is visible and not covered, and reports a code through
     * callViewCheck: 1 fully visible, 2 above the configured threshold, 0 otherwise.
     * minImpressionPercent defaults to 0.7 and is replaced by the configured visible rate when a
     * configuration exists.
     */
    private class ViewCheckRunnable implements Runnable {

        private View checkView;
        private double minImpressionPercent = 0.7;

        public ViewCheckRunnable(View checkView) {
            this.checkView = checkView;

            Configurations configurations = Preference.CONFIGURATION.getValue();
            if (configurations != null) {
                minImpressionPercent = configurations.getVisibleRate();
            }
        }

        @Override
        public void run() {
            try {
                boolean isStarted = ActLifecycle.getInstance().isViewInForeground(checkView);
                float visiblePercent = ViewUtils.calViewVisiblePercent(checkView);
                float noCoveredPercent = 1 - ViewUtils.calViewCoveredRate(checkView);

                DeveloperLog.LogD("startCheckView, isStarted = " + isStarted + "   visiblePercent = " + visiblePercent + "   noCoveredPercent = " + noCoveredPercent);

                int finalVisible;

                // Example with threshold 0.7: visible 0.8 and uncovered 0.9 give 2; visible
                // exactly 0.7 gives 0 because the visible test is strict; an off-screen or fully
                // covered view gives 0.
                if (isStarted && visiblePercent >= 1 && noCoveredPercent >= 1) {
                    finalVisible = 1;
                } else if (!isStarted || visiblePercent == 0 || noCoveredPercent == 0) {
                    finalVisible = 0;
                } else if (visiblePercent > minImpressionPercent && noCoveredPercent >= minImpressionPercent) {
                    finalVisible = 2;
                } else {
                    finalVisible = 0;
                }

                // A threshold of 0 or less reports 1 whatever was measured.
                if (minImpressionPercent <= 0) {
                    finalVisible = 1;
                }
                DeveloperLog.LogD("startCheckView, result finalVisible = " + finalVisible);

                AdsUtil.callViewCheck(mAdBean, finalVisible, getEventCommonParams());
            } catch (Exception e) {
                CrashUtil.getSingleton().reportSDKException(e, "ViewCheckRunnable");
            }

        }
    }

    /**
     * Shared by the downloads of one preload batch. total is the number of URLs expected, and the
     * outcome is decided when successes plus failures on the bean reach total. Any failure then
     * fails the load with 213, while full success reports load success. adRequestId is captured at
     * creation so the duration event matches the load that started the downloads.
     */
    private class DownloadResCallback implements DownloadManager2.OnResDownloaded {

        private final int total;
        private final AdBean adBean;
        private final String adRequestId;

        DownloadResCallback(int total, AdBean adBean) {
            this.total = total;
            this.adBean = adBean;
            this.adRequestId = localReportRequestId;
        }

        @Override
        public void onCompleted(String url, File file) {

            try {

                if (file == null) {
                    DeveloperLog.LogE("Dravivan AbstractAdsManager DownloadRes error, url: " + url);
                    adBean.getFailed().incrementAndGet();
                } else {
                    adBean.getSuccess().incrementAndGet();

                    // 如果是模版文件，则替换链接为本地url
                    if (isHybrid(adBean) && file.getName().equals(adBean.getBidBean().getTemplate())) {

                        // A hybrid template file is switched to its local copy as a file URL, with
                        // the bid's params appended when present, and replaceOnlineResToLocal
                        // rewrites the bean to use it.
                        String localPath = "file://".concat(file.getPath());
                        String params = adBean.getBidBean().getParams();
                        if (!TextUtils.isEmpty(params)) {
                            localPath = localPath.concat(params);
                        } else {
                            DeveloperLog.LogE("Dravivan AbstractAdsManager url params is null");
                        }

                        adBean.replaceOnlineResToLocal(localPath);
                    }
                }

                int failedCount = adBean.getFailed().get();
                DeveloperLog.LogD("Dravivan AbstractAdsManager DownloadRes total: " + total + "   success = " + adBean.getSuccess().get() + "   failed = " + failedCount + "  url=" +url);

                // Example with total 3: success, failure, success leaves the third callback seeing
                // 2 + 1 = 3 with a failure, so the load fails with 213 once, after every download
                // has answered.
                if (failedCount > 0 && total == adBean.getSuccess().get() + failedCount) {
                    if (!isHybrid(adBean)) {
                        onResDownloadCompleted(adRequestId);
                    }

                    onAdsLoadFailed(adBean, ErrorBuilder.build(213, "cache resource fail.url = " + url));

                    // report server
                    Map<String, Object> eventParams = getEventCommonParams();
                    eventParams.put("resource_type", EventId.getResourceType(url));
                    AdsUtil.reportToServerEvent(213, false, eventParams);

                } else if (total == adBean.getSuccess().get()) {
                    if (!isHybrid(adBean)) {
                        onResDownloadCompleted(adRequestId);
                    }

                    DeveloperLog.LogD("Dravivan AbstractAdsManager DownloadRes, Preload Finished");
                    onAdsLoadSuccess(adBean, false);

                    // A banner that finishes after the request timeout is also put into
                    // BANNER_CACHE.
                    if (isRequestAdTimeout.get() && getAdType() == DravivanAdNetworkManager.AD_TYPE_BANNER) {
                        saveCachedAdBean(adBean);
                    }
                }
            } catch (Throwable e) {
                // An exception while handling a download fails the load with 214 and resets the
                // id; non-hybrid ads first close the download timer.
                DeveloperLog.LogE("Dravivan AbstractAdsManager DownloadRes error: " + e.toString());

                CrashUtil.getSingleton().reportSDKException(e, "PreDownloadFile");
                if (!isHybrid(adBean)) {
                    onResDownloadCompleted(adRequestId);
                }
                onAdsLoadFailed(adBean, ErrorBuilder.build(214, e.getMessage()));
                resetAdRequestId();
            }

        }
    }

    /**
     * Params for load events, sent before an ad exists: placement, types, OS level, state, bidding
     * flag, mediation and the local request id. Calling getAdRequestId here creates the id when it
     * is empty.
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
        map.put("ad_request_id", getAdRequestId());

        return map;
    }

    /**
     * Builds the common event map for a given ad. The ad's eventMap entries are copied after the
     * ad fields and overwrite them, then sdk, ad_state, hb, mediation and ad_request_id are
     * written last and overwrite eventMap entries with those keys.
     */
    public Map<String, Object> getEventCommonParams(AdBean adBean) {
        Map<String, Object> map = new HashMap<>();
        map.put("pid", mPlacementId);
        map.put("ad_type", getAdType());
        map.put("ad_child_type", getChildAdType());
        map.put("impType", String.valueOf(getChildAdType()));

        if (adBean != null && adBean.getBidBean() != null) {
            map.put("crid", adBean.getBidBean().getCrid());
            map.put("dsp", adBean.getBidBean().getDsp());
            map.put("preload_webview", adBean.getBidBean().getPreloadWebView());

            String adHtml = adBean.getBidBean().getAdHtml();
            if (!TextUtils.isEmpty(adHtml)) {
                map.put("adHtml", adBean.getBidBean().getAdHtml());
            }
        }

        // request_id comes from mRequestId, or from the ad's unique id when mRequestId is empty;
        // with neither, the key is left out.
        if (!TextUtils.isEmpty(mRequestId)) {
            map.put("request_id", mRequestId);
        } else {
            if (adBean != null && !TextUtils.isEmpty(adBean.getUniqueId())) {
                map.put("request_id", adBean.getUniqueId());
            }
        }

        // render is 1 for non-hybrid ads or when no configuration exists, 2 for hybrid ads with
        // video player 0, and 3 for other hybrid ads.
        boolean isHybrid = isHybrid(adBean);
        Configurations configurations = Preference.CONFIGURATION.getValue();
        if (configurations != null  && isHybrid) {
            map.put("hybrid", 1);
            int videoPlay = configurations.getVideoPlayer();
            if (videoPlay == 0) {
                map.put("render", 2);
            } else {
                map.put("render", 3);
            }
            map.put("player", videoPlay);
        } else {
            map.put("render", 1);
        }

        Map<String, Object> eventMap;
        if(adBean != null && (eventMap = adBean.getEventMap()) != null){
            for (String key : eventMap.keySet()){
                Object value = eventMap.get(key);
                map.put(key,value);
            }
        }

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
        map.put("ad_request_id", getAdRequestId());

        return map;

    }


    public Map<String, Object> getEventCommonParams() {
        AdBean adBean = mAdBean;
        return getEventCommonParams(adBean);
    }

    public OmSession getOmSession() {
        return omSession;
    }

    /**
     * Smaller map used by the network timing callbacks: placement, type, request ids, bidding
     * flag, mediation and the ad's preload_webview when present.
     */
    public Map<String, Object> getDurationEventCommonParams() {

        Map<String, Object> map = new HashMap<>();
        AdBean adBean = mAdBean;
        if(adBean != null && adBean.getBidBean() != null){
            map.put("preload_webview", adBean.getBidBean().getPreloadWebView());
        }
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
     * Generates the local request id lazily and stamps it onto the current ad, so reports and the
     * ad carry the same id until resetAdRequestId clears it.
     */
    public String getAdRequestId() {
        if (TextUtils.isEmpty(localReportRequestId)) {
            localReportRequestId = DeviceUtil.generateUid();
            DeveloperLog.LogD("generate_localReportRequestId=" + localReportRequestId);
        }
        if(mAdBean != null) {
            mAdBean.setLocalAdRequestId(localReportRequestId);
        }
        return localReportRequestId;
    }

    /**
     * Poll loads keep the id so they do not disturb the id of a developer load.
     */
    private void resetAdRequestId() {
        if(isAdPollLoad)
            return;
        DeveloperLog.LogD("resetAdRequestId");
        localReportRequestId = "";

        if(mAdBean != null) {
            mAdBean.setLocalAdRequestId("");
        }
    }

    /**
     * Decides whether the no-fill limit still allows a request. No configuration, a limit of 0 or
     * less, or an exception allow it. A counter last updated more than 24 hours ago is reset
     * first. For example, with limit 3 and a stored count of 3, the load is refused with 223.
     */
    private boolean checkRequestFailTimes() {
        try {
            Configurations configurations = Preference.CONFIGURATION.getValue();
            if (configurations == null) {
                return true;
            }

            int noFillCount = configurations.getNoFillCount();
            DeveloperLog.LogD("checkRequestFailTimes, check noFillCount = " + noFillCount);

            if (noFillCount <= 0) {
                DeveloperLog.LogD("checkRequestFailTimes, check noFillCount less 0, return true");
                return true;
            }

            long lastUpdateTime = Preference.LAST_UPDATE_FAIL_REQUEST_AD.getValue();

            if(TimeUtils.moreThenHours(lastUpdateTime,24)){
                this.resetRequestFailTimes();
            }

            int currentRequestAdFailTimes = Preference.CURRENT_FAIL_REQUEST_AD_TIMES.getValue();

            DeveloperLog.LogD("checkRequestFailTimes, check currentRequestAdFailTimes = " + currentRequestAdFailTimes);

            if (currentRequestAdFailTimes < noFillCount) {
                return true;
            }

            return false;
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "checkRequestFailTimes");
        }

        return true;
    }

    /**
     * Adds one to the persisted no-fill counter and stamps the time, which starts the 24-hour
     * window in checkRequestFailTimes. Nothing is counted when the limit is disabled.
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

            int currentRequestAdFailTimes = Preference.CURRENT_FAIL_REQUEST_AD_TIMES.getValue();

            int newRequestAdFailTimes = currentRequestAdFailTimes + 1;
            DeveloperLog.LogD("checkRequestFailTimes, increase newRequestAdFailTimes = " + newRequestAdFailTimes);
            Preference.CURRENT_FAIL_REQUEST_AD_TIMES.setValue(newRequestAdFailTimes);
            Preference.LAST_UPDATE_FAIL_REQUEST_AD.setValue(System.currentTimeMillis());

        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "increaseRequestFailTimes");
        }
    }

    /**
     * Sets the persisted counter to 0 and stamps the time; called after a valid response and when
     * the 24-hour window has passed.
     */
    private void resetRequestFailTimes() {
        DeveloperLog.LogD("checkRequestFailTimes, reset request fail times");
        Preference.CURRENT_FAIL_REQUEST_AD_TIMES.setValue(0);
        Preference.LAST_UPDATE_FAIL_REQUEST_AD.setValue(System.currentTimeMillis());
    }

    /**
     * Keeps a ready banner in BANNER_CACHE for the next load of this placement. A ready, unexpired
     * older ad with a higher price wins; for example, old 2.5 against new 1.0 keeps the old one,
     * while equal prices let the new one replace it. The lock makes the read-compare-put one step
     * across managers.
     */
    protected void saveCachedAdBean(AdBean adBean) {

        if (adBean == null) {
            return;
        }

        if (getAdType() != DravivanAdNetworkManager.AD_TYPE_BANNER) {
            return;
        }

        if (!isReady(adBean)) {
            return;
        }

        synchronized (BANNER_CACHE) {
            try {
                AdBean oldAdBean = BANNER_CACHE.get(getPlacementId());

                boolean isOldAdBeanReady = isReady(oldAdBean);
                boolean isOldAdBeanExpire = SdkUtil.isExpire(oldAdBean, 0.6666667f);

                if (oldAdBean != null && isOldAdBeanReady && !isOldAdBeanExpire && oldAdBean.getPrice() > adBean.getPrice()) {
                    DeveloperLog.LogD("saveCachedAdBean, old bean price is more than new bean, return" );
                    return;
                }
                // The cachedAd flag stops a bean that was already put in the cache once from being
                // stored again.
                if (!adBean.isCachedAd()) {
                    DeveloperLog.LogD("saveCachedAdBean, save ad Bean" + adBean);
                    BANNER_CACHE.put(getPlacementId(), adBean);
                    adBean.setCachedAd(true);
                }

            } catch (Exception e) {
                CrashUtil.getSingleton().reportSDKException(e, "saveCachedAdBean");
            }
        }

    }

    /**
     * Routes request results to the manager. With config reqSoft 1 it holds the manager through a
     * SoftReference, otherwise through a strong reference. A result is dropped, closing the
     * response, when the manager is gone or its state ordinal is at or past LOAD_FAILED, so a
     * timed-out or destroyed load does not restart.
     */
    private static class ReferenceRequestCallback implements Request.OnRequestCallback {

        private final SoftReference<AbstractAdsManager> managerRef;
        private final AbstractAdsManager manager;

        ReferenceRequestCallback(AbstractAdsManager manager) {

            Configurations config = Preference.CONFIGURATION.getValue();
            // configurations文件的reqSoft参数 为1的时候，启用软引用
            if (config != null && config.getReqSoft() == 1) {
                managerRef = new SoftReference<>(manager);
                this.manager = null;
            } else {
                this.manager = manager;
                this.managerRef = null;
            }


        }


        @Override
        public void onRequestSuccess(Response response) {
            AbstractAdsManager adsManager = null;


            if (managerRef != null) {
                adsManager = managerRef.get();
            }

            if (adsManager == null) {
                adsManager = manager;
            }

            // 软引用可能已被回收，manager 为空时直接返回
            if (adsManager == null) {
                TestLoadCounter.referenceRequestCallback++;
                DeveloperLog.LogE("ReferenceRequestCallback onRequestSuccess, adsManager=null");
                IOUtil.closeQuietly(response);
                return;
            }

            AdStateMachine.State state = adsManager.getAdState();
            DeveloperLog.LogE("ReferenceRequestCallback onRequestSuccess, state=" + state);

            // Closing here matters because onRequestSuccess, which would close it in finally, is
            // not called.
            if(state.ordinal()>= AdStateMachine.State.LOAD_FAILED.ordinal()){
                IOUtil.closeQuietly(response);
                return;
            }

            adsManager.onRequestSuccess(response);
        }

        @Override
        public void onRequestFailed(String errorMsg) {
            AbstractAdsManager adsManager = null;
            if (managerRef != null) {
                adsManager = managerRef.get();
            }

            if (adsManager == null) {
                adsManager = manager;
            }

            // 软引用可能已被回收，manager 为空时直接返回
            if (adsManager == null) {
                TestLoadCounter.referenceRequestCallback++;
                DeveloperLog.LogE("ReferenceRequestCallback onRequestFailed, adsManager=null");
                return;
            }

            AdStateMachine.State state = adsManager.getAdState();
            DeveloperLog.LogE("ReferenceRequestCallback onRequestFailed, state=" + state);
            if(state.ordinal()>= AdStateMachine.State.LOAD_FAILED.ordinal()){
                return;
            }

            adsManager.onRequestFailed(errorMsg);
        }
    }

    /**
     * 弱引用持有 manager，只保存基础属性，用于上报加载耗时相关回调
     */
    private static class WeakRequestCallback implements Request.NetWorkMonitorCallBack {

        /**
         * Only a weak reference is held, so timing callbacks never keep a destroyed manager alive;
         * requestId is captured so reports still carry an id afterwards.
         */
        private final WeakReference<AbstractAdsManager> managerRef;
        private final String requestId;


        WeakRequestCallback(AbstractAdsManager manager, String requestId) {
            this.managerRef = new WeakReference<>(manager);
            this.requestId = requestId;
        }


        /**
         * The seven timing callbacks work the same way. If the manager was collected, only the
         * duration and the captured request id are reported. Poll loads report nothing. Otherwise
         * the manager's duration params are added and sent through the metrics generator when one
         * is available.
         */
        @Override
        public void netWorkDNSResolveTime(long time) {
            AbstractAdsManager adsManager = managerRef.get();
            Map<String, Object> map = new HashMap<>();
            map.put("duration", time);

            if(adsManager == null){
                map.put("ad_request_id",requestId);
                AdsUtil.reportAdLoadHttpDNSConnect(map);
                DeveloperLog.LogD("http_test", "method name:netWorkDNSResolveTime:" + time + ", not ref");
                return;
            }

            if(adsManager.isAdPollLoad)return;

            map.putAll(adsManager.getDurationEventCommonParams());
            MetricsParamGenerator metricsParamGenerator = adsManager.getMetricsParamGenerator(map);
            AdsUtil.reportAdLoadHttpDNSConnect(metricsParamGenerator == null ? map : metricsParamGenerator.generateParamsString());

            DeveloperLog.LogD("http_test", "method name:netWorkDNSResolveTime:" + time);
        }

        @Override
        public void netWorkSSLResolveTime(long time) {
            AbstractAdsManager adsManager = managerRef.get();
            Map<String, Object> map = new HashMap<>();
            map.put("duration", time);
            if(adsManager == null){
                map.put("ad_request_id",requestId);
                AdsUtil.reportAdLoadHttpSSLConnect(map);
                DeveloperLog.LogD("http_test", "method name:netWorkSSLResolveTime:" + time + ", not ref");
                return;
            }

            if(adsManager.isAdPollLoad)return;
            map.putAll(adsManager.getDurationEventCommonParams());
            MetricsParamGenerator metricsParamGenerator = adsManager.getMetricsParamGenerator(map);
            AdsUtil.reportAdLoadHttpSSLConnect(metricsParamGenerator == null ? map : metricsParamGenerator.generateParamsString());

            DeveloperLog.LogD("http_test", "method name:netWorkSSLResolveTime:" + time);

        }

        /**
         * Same pattern as the DNS callback, for the connect time.
         */
        @Override
        public void netWorkConnectTime(long time) {
            AbstractAdsManager adsManager = managerRef.get();
            Map<String, Object> map = new HashMap<>();
            map.put("duration", time);
            if(adsManager == null){
                map.put("ad_request_id",requestId);
                AdsUtil.reportAdLoadHttpConnect(map);
                DeveloperLog.LogD("http_test", "method name:netWorkConnectTime:" + time + ", not ref");
                return;
            }

            if(adsManager.isAdPollLoad)return;
            map.putAll(adsManager.getDurationEventCommonParams());
            MetricsParamGenerator metricsParamGenerator = adsManager.getMetricsParamGenerator(map);
            AdsUtil.reportAdLoadHttpConnect(metricsParamGenerator == null ? map : metricsParamGenerator.generateParamsString());

            DeveloperLog.LogD("http_test", "method name:netWorkConnectTime:" + time);
        }

        @Override
        public void netWorkRequestHeaderTime(long time) {
            AbstractAdsManager adsManager = managerRef.get();
            Map<String, Object> map = new HashMap<>();
            map.put("duration", time);
            if(adsManager == null){
                map.put("ad_request_id",requestId);
                AdsUtil.reportAdLoadHttpRequestHeader(map);
                DeveloperLog.LogD("http_test", "method name:netWorkRequestHeaderTime:" + time + ", not ref");
                return;
            }

            if(adsManager.isAdPollLoad)return;
            map.putAll(adsManager.getDurationEventCommonParams());
            MetricsParamGenerator metricsParamGenerator = adsManager.getMetricsParamGenerator(map);
            AdsUtil.reportAdLoadHttpRequestHeader(metricsParamGenerator == null ? map : metricsParamGenerator.generateParamsString());

            DeveloperLog.LogD("http_test", "method name:netWorkRequestHeaderTime:" + time);
        }

        /**
         * Same pattern, for the response time.
         */
        @Override
        public void netWorkResponseTime(long time) {
            AbstractAdsManager adsManager = managerRef.get();
            Map<String, Object> map = new HashMap<>();
            map.put("duration", time);
            if(adsManager == null){
                map.put("ad_request_id",requestId);
                AdsUtil.reportAdLoadHttpResponse(map);
                DeveloperLog.LogD("http_test", "method name:netWorkResponseTime:" + time + ", not ref");
                return;
            }

            if(adsManager.isAdPollLoad)return;
            map.putAll(adsManager.getDurationEventCommonParams());
            MetricsParamGenerator metricsParamGenerator = adsManager.getMetricsParamGenerator(map);
            AdsUtil.reportAdLoadHttpResponse(metricsParamGenerator == null ? map : metricsParamGenerator.generateParamsString());


            DeveloperLog.LogD("http_test", "method name:netWorkResponseTime:" + time);
        }

        @Override
        public void netWorkReadResponseTime(long time) {
            AbstractAdsManager adsManager = managerRef.get();
            Map<String, Object> map = new HashMap<>();
            map.put("duration", time);
            if(adsManager == null){
                map.put("ad_request_id",requestId);
                AdsUtil.reportAdLoadHttpReadResponse(map);
                DeveloperLog.LogD("http_test", "method name:netWorkReadResponseTime:" + time + ", not ref");
                return;
            }

            if(adsManager.isAdPollLoad)return;
            map.putAll(adsManager.getDurationEventCommonParams());
            MetricsParamGenerator metricsParamGenerator = adsManager.getMetricsParamGenerator(map);
            AdsUtil.reportAdLoadHttpReadResponse(metricsParamGenerator == null ? map : metricsParamGenerator.generateParamsString());

            DeveloperLog.LogD("http_test", "method name:netWorkReadResponseTime:" + time);
        }

        /**
         * Same pattern, for the total response time.
         */
        @Override
        public void netWorkTotalResponseTime(long time) {
            AbstractAdsManager adsManager = managerRef.get();
            Map<String, Object> map = new HashMap<>();
            map.put("duration", time);
            if(adsManager == null){
                map.put("ad_request_id",requestId);
                AdsUtil.reportAdLoadHttpTotalResponse(map);
                DeveloperLog.LogD("http_test", "method name:netWorkTotalResponseTime:" + time + ", not ref");
                return;
            }

            if(adsManager.isAdPollLoad)return;

            map.putAll(adsManager.getDurationEventCommonParams());
            MetricsParamGenerator metricsParamGenerator = adsManager.getMetricsParamGenerator(map);
            AdsUtil.reportAdLoadHttpTotalResponse(metricsParamGenerator == null ? map : metricsParamGenerator.generateParamsString());

            DeveloperLog.LogD("http_test", "method name:netWorkTotalResponseTime:" + time);
        }
    }
}
