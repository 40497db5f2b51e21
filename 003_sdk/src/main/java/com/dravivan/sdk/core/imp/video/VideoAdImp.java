/*
 * Manages a rewarded video placement from load to show. A loaded ad is rendered off screen on the
 * UI thread into one view, chosen by ad kind and by the configured player. MRAID ads are then
 * shown in InterstitialMActivity and all others in VideoAdActivity2. showAds resets three flags,
 * and the views then call onAdVideoStarted, onAdVideoEnded and onAdRewarded. Each of these reaches
 * the listener only on its first call after that reset. Certain timeout failures destroy the
 * manager while no load has succeeded yet.
 */
package com.dravivan.sdk.core.imp.video;

import android.view.View;

import com.dravivan.sdk.ad.AdListener;
import com.dravivan.sdk.ad.utils.error.ErrorBuilder;
import com.dravivan.sdk.ad.video.RewardedVideoListener;
import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.core.AbstractAdsManager;
import com.dravivan.sdk.core.AdViewHelper;
import com.dravivan.sdk.core.BaseAdView;
import com.dravivan.sdk.core.CallbackBridge;
import com.dravivan.sdk.core.DravivanAdNetworkManager;
import com.dravivan.sdk.core.imp.interstitial.InterstitialMActivity;
import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.model.Configurations;
import com.dravivan.sdk.utils.prefs.Preference;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Rewarded video ad manager (ad type 3). Like the interstitial manager it renders the ad in a view
 * ahead of time, then shows that view in VideoAdActivity2 (MRAID ads in InterstitialMActivity).
 * The views report video start, completion and reward back here, and each of those reaches the
 * listener at most once per show.
 */
public class VideoAdImp extends AbstractAdsManager {

    /**
     * Each flag is cleared by showAds and set by the first matching callback; compareAndSet makes
     * the first caller win even across threads.
     */
    private final AtomicBoolean mVideoStarted = new AtomicBoolean(false);
    private final AtomicBoolean mVideoEnded = new AtomicBoolean(false);
    private final AtomicBoolean mRewarded = new AtomicBoolean(false);

    public VideoAdImp(String placementId) {
        super(placementId);
    }

    @Override
    public int getAdType() {
        return DravivanAdNetworkManager.AD_TYPE_REWARDED_VIDEO;
    }

    @Override
    public void setListener(AdListener listener) {
        // The listener must be a RewardedVideoListener; any other AdListener throws
        // ClassCastException here.
        mListenerWrapper.setRewardedVideoListener((RewardedVideoListener) listener);
    }

    @Override
    public boolean isReady() {
        // Video and MRAID ads also need their rendered view to be ready; without a view they are
        // not ready.
        boolean isReady = super.isReady();
        // Other ad kinds rely only on the base check.
        if (isVideo() || isMraid()) {
            BaseAdView view = adView;
            if (view != null) {
                // Both must hold: a loaded ad whose view has not finished rendering is not ready.
                isReady = view.isReady() && isReady;
            } else {
                isReady = false;
            }
        }
        return isReady;
    }

    @Override
    protected void onAdsPreloadView(AdBean adBean) {
        super.onAdsPreloadView(adBean);
        // MRAID ads take the helper's view; everything else goes through renderView.
        if (isMraid()) {
            renderMraidView();
        } else {
            renderView(adBean);
        }
    }

    private void renderView(final AdBean adBean) {
        // Views are built and loaded on the UI thread; adView is replaced there, too.
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only one view is alive per manager: the previous one goes first.
                    if (adView != null) {
                        adView.onDestroy();
                    }

                    // Hybrid ads get one of the web-based views; other ads get VideoAdView.
                    if (isHybrid(adBean)) {
                        Configurations configurations = Preference.CONFIGURATION.getValue();
                        int videoPlayer = 0;
                        // Without a stored configuration the player stays 0, the first-generation
                        // views.
                        if (configurations != null) {
                            videoPlayer = configurations.getVideoPlayer();
                        }
                        DeveloperLog.LogD("video_play_rewarded=" + videoPlayer);
                        // Player 0 takes the first-generation views, any other player the second;
                        // preloadWebView 0 picks the B variant of either.
                        if (videoPlayer == 0) {
                            if (adBean.getPreloadWebView() == 0) {
                                adView = new BHybridAdView(mContext, VideoAdImp.this, true, remainReqTime);
                            } else {
                                adView = new HybridAdView(mContext, VideoAdImp.this, true, remainReqTime);
                            }
                        } else {
                            try {
                                if (adBean.getPreloadWebView() == 0) {
                                    adView = new BHybridAdView2(mContext, VideoAdImp.this, true, remainReqTime);
                                } else {
                                    adView = new HybridAdView2(mContext, VideoAdImp.this, true, remainReqTime);
                                }
                            } catch (ReflectiveOperationException e) {
                                // The second-generation player is missing from the build.
                                DeveloperLog.LogW("VideoAdImp draw HybridAdView2 error, message: " + e.getMessage());
                                // This fallback is always HybridAdView, even when preloadWebView
                                // asked for the B variant.
                                adView = new HybridAdView(mContext, VideoAdImp.this, true, remainReqTime);
                            }
                        }
                    } else {
                        adView = new VideoAdView(mContext, VideoAdImp.this, remainReqTime);
                    }
                    // The OM session measures this view; the MRAID path below does not set the
                    // root view.
                    omSession.adRootView = (View) adView;
                    // Loading starts only after the view is in adView and the OM root is set.
                    adView.loadPage();
                } catch (Exception e) {
                    // Failures become load error 221, which onAdsLoadFailed below does not treat
                    // as a teardown code.
                    onAdsLoadFailed(ErrorBuilder.build(221, e.getMessage()));
                    DeveloperLog.LogE("VideoAdImp draw error : " + e.getMessage());
                    CrashUtil.getSingleton().reportSDKException(e);
                }
            }
        });
    }

    private void renderMraidView() {
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adView != null) {
                        adView.onDestroy();
                    }
                    // AdViewHelper picks and builds the MRAID view for this manager.
                    adView = AdViewHelper.createAdView(mContext, VideoAdImp.this, remainReqTime);
                    adView.loadPage();
                } catch (Exception e) {
                    onAdsLoadFailed(ErrorBuilder.build(221, e.getMessage()));
                    DeveloperLog.LogE("VideoAdImp draw mraid error : " + e.getMessage());
                    CrashUtil.getSingleton().reportSDKException(e);
                }
            }
        });
    }

    @Override
    public void onAdsLoadFailed(com.dravivan.sdk.ad.utils.error.Error error) {
        super.onAdsLoadFailed(error);
        // Render and download timeouts (410 to 412) tear the manager down unless a load had
        // already succeeded.
        if ((error.getCode() == 410
                || error.getCode() == 411
                || error.getCode() == 412) && !adState.isLoadSuccess()) {
            // For example, error 411 before any successful load destroys the manager; the same
            // error after a success leaves it alive.
            destroy();
        }
    }

    @Override
    public void showAds() {
        // The base show runs first; the flags are cleared after it and before the activity starts.
        super.showAds();
        // A new show may report start, completion and reward again.
        mVideoStarted.set(false);
        mVideoEnded.set(false);
        mRewarded.set(false);
        // The page finds this manager under its placement id.
        CallbackBridge.addListenerToMap(mPlacementId, this);
        if (isMraid()) {
            show(InterstitialMActivity.class);
        } else {
            show(VideoAdActivity2.class);
        }
    }

    /**
     * The video began to play.
     */
    public void onAdVideoStarted() {
        // The first call after showAds wins; later start reports in the same show are dropped.
        if (!mVideoStarted.compareAndSet(false, true)) {
            return;
        }
        DeveloperLog.LogD("onAdVideoStarted : " + mPlacementId);
        mListenerWrapper.onRewardedVideoAdStarted(mPlacementId);
    }

    /**
     * The video played to its end.
     */
    public void onAdVideoEnded() {
        // A second completion report in the same show is dropped.
        if (!mVideoEnded.compareAndSet(false, true)) {
            return;
        }
        DeveloperLog.LogD("onAdVideoEnded : " + mPlacementId);
        mListenerWrapper.onRewardedVideoAdCompleted(mPlacementId);
    }

    /**
     * The page granted the reward.
     */
    public void onAdRewarded() {
        // The reward reaches the listener at most once per show, even if the page reports it
        // again.
        if (!mRewarded.compareAndSet(false, true)) {
            return;
        }
        DeveloperLog.LogD("onAdRewarded : " + mPlacementId);
        mListenerWrapper.onRewardedVideoAdRewarded(mPlacementId);
    }
}
