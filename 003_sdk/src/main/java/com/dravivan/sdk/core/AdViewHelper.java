package com.dravivan.sdk.core;

import android.content.Context;

import com.dravivan.sdk.ad.utils.AdSize;
import com.dravivan.sdk.core.imp.video.VideoAdView;
import com.dravivan.sdk.mraid.MraidAdView;
import com.dravivan.sdk.mraid.RequestHolder;
import com.dravivan.sdk.utils.PlacementUtils;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.model.BannerInfo;
import com.dravivan.sdk.utils.model.Placement;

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
            boolean isInterstitial = adsManager.getAdType() != 1;
            RequestHolder holder = new RequestHolder();
            holder.setAdsManager(adsManager);
            if (!isInterstitial) {
                holder.setAdSize(getBannerSize(adsManager.getPlacementId()));
            }
            DeveloperLog.LogD(TAG, "createAdView mraid, isInterstitial=" + isInterstitial + ", timeout=" + cacheTimeOut);
            MraidAdView mraidAdView = new MraidAdView(context, adsManager, holder, isInterstitial, cacheTimeOut);
            holder.setAdView(mraidAdView.getAdView());
            return mraidAdView;
        }
        DeveloperLog.LogD(TAG, "createAdView web, adType=" + adsManager.getAdType() + ", timeout=" + cacheTimeOut);
        return new VideoAdView(context, adsManager, cacheTimeOut);
    }

    /**
     * The placement's banner size when it gives both sides, otherwise AdSize.BANNER as it is. This
     * is the size BannerImp lays the banner out with.
     */
    private static AdSize getBannerSize(String placementId) {
        AdSize adSize = AdSize.BANNER;
        Placement placement = PlacementUtils.getPlacement(placementId);
        if (placement != null) {
            BannerInfo bannerInfo = placement.getBannerInfo();
            if (bannerInfo != null && bannerInfo.getWidth() != 0 && bannerInfo.getHeight() != 0) {
                adSize.setWidth(bannerInfo.getWidth());
                adSize.setHeight(bannerInfo.getHeight());
            }
        }
        return adSize;
    }
}
