/*
 * Manages one interstitial placement. Once an ad bean is preloaded, it builds the matching ad view
 * on the UI thread, reports whether the ad is ready, and at show time launches the activity that
 * fits the ad. MRAID ads get a view from AdViewHelper. Hybrid ads get one of four web-backed
 * views, chosen by the configured player version and the bean's preloadWebView flag, and other ads
 * get a VideoAdView. Video or multi ads open VideoAdActivity2, MRAID ads open
 * InterstitialMActivity and the rest open InterstitialAdActivity. Each render destroys the old
 * adView before replacing it.
 */
package com.dravivan.sdk.core.imp.interstitial;

import android.view.View;

import com.dravivan.sdk.ad.AdListener;
import com.dravivan.sdk.ad.interstitial.InterstitialAdListener;
import com.dravivan.sdk.ad.utils.error.ErrorBuilder;
import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.core.AbstractAdsManager;
import com.dravivan.sdk.core.AdViewHelper;
import com.dravivan.sdk.core.BaseAdView;
import com.dravivan.sdk.core.CallbackBridge;
import com.dravivan.sdk.core.DravivanAdNetworkManager;
import com.dravivan.sdk.core.imp.video.BHybridAdView;
import com.dravivan.sdk.core.imp.video.BHybridAdView2;
import com.dravivan.sdk.core.imp.video.HybridAdView;
import com.dravivan.sdk.core.imp.video.HybridAdView2;
import com.dravivan.sdk.core.imp.video.VideoAdActivity2;
import com.dravivan.sdk.core.imp.video.VideoAdView;
import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.model.Configurations;
import com.dravivan.sdk.utils.prefs.Preference;

public class InterstitialImp extends AbstractAdsManager {
    public InterstitialImp(String placementId) {
        super(placementId);
    }

    @Override
    public int getAdType() {
        return DravivanAdNetworkManager.AD_TYPE_INTERSTITIAL;
    }

    @Override
    public void setListener(AdListener listener) {
        // The cast throws ClassCastException for a listener that is not an InterstitialAdListener.
        mListenerWrapper.setInterstitialAdListener((InterstitialAdListener) listener);
    }

    @Override
    public boolean isReady() {
        // For video and MRAID ads the base readiness is not enough: a view must exist and report
        // ready itself. Other types rely on the base check alone.
        boolean isReady = super.isReady();
        if (isVideo() || isMraid()) {
            BaseAdView view = adView;
            if (view != null) {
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
        // Both branches hand off to the UI thread, so the view may not exist yet when this
        // returns.
        if (isMraid()) {
            renderMraidView();
        } else {
            renderView(adBean);
        }
    }

    private void renderView(final AdBean adBean) {
        // Views are built on the UI thread, and any exception there becomes a load failure with
        // code 221 rather than a crash.
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adView != null) {
                        adView.onDestroy();
                    }

                    if (isHybrid(adBean)) {
                        Configurations configurations = Preference.CONFIGURATION.getValue();
                        // A missing configuration counts as player version 0, which selects the
                        // first pair of hybrid views.
                        int videoVer = 0;
                        if (configurations != null){
                            videoVer = configurations.getVideoPlayer();
                        }
                        DeveloperLog.LogD("video_play_interstitial=" + videoVer);
                        if (videoVer == 0) {
                            // In each version, preloadWebView 0 selects the B-prefixed view and
                            // any other value selects the plain one.
                            if (adBean.getPreloadWebView() == 0) {
                                adView = new BHybridAdView(mContext, InterstitialImp.this, true, remainReqTime);
                            } else {
                                adView = new HybridAdView(mContext, InterstitialImp.this, true, remainReqTime);
                            }
                        } else {
                            try{
                                if (adBean.getPreloadWebView() == 0) {
                                    adView = new BHybridAdView2(mContext, InterstitialImp.this, true, remainReqTime);
                                } else {
                                    adView = new HybridAdView2(mContext, InterstitialImp.this, true, remainReqTime);
                                }

                            }catch (ReflectiveOperationException e){
                                DeveloperLog.LogW("InterstitialImp draw HybridAdView2 error, message: " + e.getMessage());
                                // If a version-2 view fails with a reflective exception, the
                                // fallback is HybridAdView regardless of the preloadWebView flag.
                                adView = new HybridAdView(mContext, InterstitialImp.this, true, remainReqTime);
                            }


                        }
                    } else {
                        adView = new VideoAdView(mContext, InterstitialImp.this, remainReqTime);
                    }
                    // The new view becomes the OM session's root view; the cast throws if a view
                    // built here is not an Android View.
                    omSession.adRootView = (View)adView;
                    adView.loadPage();
                } catch (Exception e) {
                    onAdsLoadFailed(ErrorBuilder.build(221,e.getMessage()));
                    DeveloperLog.LogE("InterstitialImp draw error : " + e.getMessage());
                    CrashUtil.getSingleton().reportSDKException(e);
                }
            }
        });
    }

    private void renderMraidView() {
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // As in renderView, the previous view is destroyed before it is replaced.
                if (adView != null) {
                    adView.onDestroy();
                }
                adView = AdViewHelper.createAdView(mContext, InterstitialImp.this, remainReqTime);
                adView.loadPage();
            }
        });
    }

    @Override
    public void onAdsLoadFailed(com.dravivan.sdk.ad.utils.error.Error error) {
        super.onAdsLoadFailed(error);
        // Codes 410, 411 and 412 destroy the manager, but only if no load has succeeded yet. Other
        // codes get only the base handling.
        if ((error.getCode() == 410 ||
                error.getCode() == 411 ||
                error.getCode() == 412) && !adState.isLoadSuccess()) {
            destroy();
        }
    }

    @Override
    public void showAds() {
        super.showAds();
        // Registering under the placement ID lets the launched activity look this manager up
        // through CallbackBridge.getListener.
        CallbackBridge.addListenerToMap(mPlacementId, this);
        boolean isMulti = false;
        AdBean adBean = mAdBean;
        if (adBean != null && adBean.getBidBean() != null){
            isMulti = adBean.getBidBean().getMulti() == 1;
        }
        // Order matters: a video or multi bid (multi == 1) goes to VideoAdActivity2 even if it is
        // also MRAID.
        if (isVideo() || isMulti) {
            show(VideoAdActivity2.class);
        } else if (isMraid()) {
            show(InterstitialMActivity.class);
        } else {
            show(InterstitialAdActivity.class);
        }
    }

    @Override
    public boolean isVideo() {
        // Video is identified solely by child ad type 8.
        return getChildAdType() == 8;
    }

}
