/*
 * Picks one of two view classes from the manager's MRAID flag and ad type, and constructs it with
 * the context, the manager and the timeout. For MRAID the RequestHolder is wired both ways: it
 * gets the manager first, and the inner view once that view exists.
 */
package com.dravivan.sdk.core;

import android.content.Context;

import com.dravivan.sdk.core.imp.video.VideoAdView;
import com.dravivan.sdk.mraid.MraidAdView;
import com.dravivan.sdk.mraid.RequestHolder;
import com.dravivan.sdk.utils.log.DeveloperLog;

/**
 * Builds the view that renders a manager's current ad: an MRAID view for MRAID ads, otherwise a
 * web {@link VideoAdView}. The view is returned unloaded; the caller attaches it and calls
 * loadPage. Problems with the ad itself (no bean, no URL) are reported by the view as load
 * failures, so a view is always returned.
 */
public final class AdViewHelper {

    private static final String TAG = "AdViewHelper";

    private AdViewHelper() {
    }

    /**
     * @param cacheTimeOut the time left for rendering, in ms; 0 or less lets the view use its
     *                     default
     */
    public static BaseAdView createAdView(Context context, AbstractAdsManager adsManager, long cacheTimeOut) {
        if (adsManager.isMraid()) {
            // Banners (ad type 1) render inline at the placement's size; every other type renders
            // the MRAID interstitial layout.
            boolean isInterstitial = adsManager.getAdType() != DravivanAdNetworkManager.AD_TYPE_BANNER;
            RequestHolder holder = new RequestHolder();
            holder.setAdsManager(adsManager);
            DeveloperLog.LogD(TAG, "createAdView mraid, isInterstitial=" + isInterstitial + ", timeout=" + cacheTimeOut);
            MraidAdView mraidAdView = new MraidAdView(context, adsManager, holder, isInterstitial, cacheTimeOut);
            // The inner view exists only after MraidAdView is constructed, so the holder passed
            // into that constructor has no view set until this line.
            holder.setAdView(mraidAdView.getAdView());
            return mraidAdView;
        }
        DeveloperLog.LogD(TAG, "createAdView web, adType=" + adsManager.getAdType() + ", timeout=" + cacheTimeOut);
        // Here the ad type only goes into the log; every ad that is not MRAID gets a VideoAdView.
        return new VideoAdView(context, adsManager, cacheTimeOut);
    }
}
