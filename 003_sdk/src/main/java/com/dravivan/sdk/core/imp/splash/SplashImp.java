/*
 * Manages a splash ad placement on top of AbstractAdsManager. When a preloaded ad bean arrives, it
 * builds and loads a view for it on the UI thread: hybrid beans get one of four hybrid views,
 * chosen by the configured video player and the bean's preload-web-view flag, and all other beans
 * get a VideoAdView. For video ads, readiness also depends on that view being ready. showAds
 * registers this manager with CallbackBridge under its placement id and then opens the video or
 * splash activity.
 */
package com.dravivan.sdk.core.imp.splash;

import android.view.View;

import com.dravivan.sdk.ad.AdListener;
import com.dravivan.sdk.ad.splash.SplashAdListener;
import com.dravivan.sdk.ad.utils.error.ErrorBuilder;
import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.core.AbstractAdsManager;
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

public class SplashImp extends AbstractAdsManager {

    public SplashImp(String placementId) {
        super(placementId);
    }

    @Override
    public int getAdType() {
        return DravivanAdNetworkManager.AD_TYPE_SPLASH;
    }

    @Override
    public void setListener(AdListener listener) {
        // The listener must be a SplashAdListener, or this cast throws ClassCastException.
        mListenerWrapper.setSplashAdListener((SplashAdListener) listener);
    }

    @Override
    public boolean isReady() {
        boolean isReady = super.isReady();
        // Non-video ads use only the base readiness; video ads also need a built view that reports
        // ready, and a null view gives false.
        if (!isVideo()) {
            return isReady;
        }
        BaseAdView view = adView;
        if (view != null) {
            return view.isReady() && isReady;
        }
        return false;
    }

    @Override
    protected void onAdsPreloadView(final AdBean adBean) {
        super.onAdsPreloadView(adBean);
        // The view is built on the UI thread, and any earlier adView is destroyed first so that
        // the view it replaces is released.
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adView != null) {
                        adView.onDestroy();
                    }

                    if (isHybrid(adBean)) {
                        Configurations config = Preference.CONFIGURATION.getValue();
                        // videoPlay stays 0 when no configuration is stored; for example, with no
                        // configuration and a preload flag of 0, the branch below builds a
                        // BHybridAdView.
                        int videoPlay = 0;
                        if (config != null) {
                            videoPlay = config.getVideoPlayer();
                        }
                        if (videoPlay == 0) {
                            if (adBean.getPreloadWebView() == 0) {
                                adView = new BHybridAdView(mContext, SplashImp.this, true, remainReqTime);
                            } else {
                                adView = new HybridAdView(mContext, SplashImp.this, true, remainReqTime);
                            }
                        } else {
                            try {
                                if (adBean.getPreloadWebView() == 0) {
                                    adView = new BHybridAdView2(mContext, SplashImp.this, true, remainReqTime);
                                } else {
                                    adView = new HybridAdView2(mContext, SplashImp.this, true, remainReqTime);
                                }
                            } catch (ReflectiveOperationException e) {
                                DeveloperLog.LogW("InterstitialImp draw HybridAdView2 error, message: " + e.getMessage());
                                adView = new HybridAdView(mContext, SplashImp.this, true, remainReqTime);
                            }
                        }
                    } else {
                        adView = new VideoAdView(mContext, SplashImp.this, remainReqTime);
                    }
                    adView.loadPage();
                    // Casts the built view to View for the measurement session, so every view
                    // class chosen above has to be a View.
                    omSession.adRootView = (View) adView;
                } catch (Exception e) {
                    onAdsLoadFailed(ErrorBuilder.build(221, e.getMessage()));
                    DeveloperLog.LogE("SplashImp draw error : " + e.getMessage());
                    CrashUtil.getSingleton().reportSDKException(e);
                }
            }
        });
    }

    @Override
    public void onAdsLoadFailed(com.dravivan.sdk.ad.utils.error.Error error) {
        super.onAdsLoadFailed(error);
        // The manager is destroyed only for these three codes, and only while no load has
        // succeeded; after a successful load these errors leave it alive.
        if ((error.getCode() == 410 || error.getCode() == 411 || error.getCode() == 412) && !adState.isLoadSuccess()) {
            destroy();
        }
    }

    @Override
    public void showAds() {
        super.showAds();
        // The manager is registered before the activity starts, so it can be found by placement id
        // once showing begins.
        CallbackBridge.addListenerToMap(mPlacementId, this);
        if (isVideo()) {
            show(VideoAdActivity2.class);
        } else {
            show(SplashAdActivity.class);
        }
    }

    @Override
    public boolean isVideo() {
        return getChildAdType() == 10;
    }
    
}
