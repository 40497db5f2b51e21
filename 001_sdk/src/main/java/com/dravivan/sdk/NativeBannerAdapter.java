/*
 * Adapts a banner ad so AppLovin MAX can mediate it as a native ad. loadAd reads the can_close_ad
 * extra, builds a BannerAd from the application context and starts its load. The static
 * AdViewListener then passes the banner callbacks on to the MAX native listener, and reports each
 * one to AdsUtil with the tag "max". When the banner is ready, buildMaxNativeAd stretches the
 * banner's nested containers to fill their parents and wraps the banner view as the media view of
 * a native ad that is otherwise empty. The adView field holds the live banner until destroy
 * releases it.
 */
package com.dravivan.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.dravivan.sdk.ad.banner.BannerAd;
import com.dravivan.sdk.ad.banner.BannerAdListener;
import com.dravivan.sdk.ad.banner.BannerAdOptions;
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.utils.log.AdLog;
import com.dravivan.sdk.utils.log.DeveloperLog;

import java.util.Map;

/**
 * The Native Banner ads.
 */
public class NativeBannerAdapter {

    /**
     * May be null; every callback checks it before use, so a null listener silently drops all
     * results.
     */
    private final MaxNativeAdAdapterListener listener;
    private final MaxAdapterResponseParameters parameters;
    private final Activity activity;
    /**
     * Set by loadAd and cleared by destroy, so a second destroy call does nothing.
     */
    private BannerAd adView;

    public NativeBannerAdapter(final MaxAdapterResponseParameters parameters, Activity activity, final MaxNativeAdAdapterListener listener) {
        this.parameters = parameters;
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Loads a banner view and reports it to Max as a native ad whose only content is that view.
     * Any exception during setup, including a null activity, becomes a load failure via
     * Utils.toMaxLoadError(151).
     */
    public void loadAd() {
        String id = parameters.getThirdPartyAdPlacementId();
        AdsUtil.reportEventWithAdapter(id, 201, 1, "max");
        AdLog.getSingleton().LogD("[Max] NativeBanner-loadAd, id = " + id);
        try {
            // Only a Boolean value counts; a missing map, a missing key or a value such as the
            // string "true" leaves closing disabled.
            boolean canCloseAd = false;
            Map<String, Object> localExtras = parameters.getLocalExtraParameters();
            if (localExtras != null) {
                Object canCloseObject = localExtras.get("can_close_ad");
                if (canCloseObject instanceof Boolean) {
                    canCloseAd = (Boolean) canCloseObject;
                }
            }
            BannerAdOptions adOptions = new BannerAdOptions.Builder(id).setCanCloseAd(canCloseAd).build();
            // The banner is built from the application context rather than the activity itself, so
            // a null activity throws here and ends in the catch below.
            adView = new BannerAd(activity.getApplicationContext(), adOptions);
            // The caller's extras map goes to the banner as is, and it may be null.
            adView.setLocalExtra(parameters.getLocalExtraParameters());
            // The listener is attached before loadAd so that callbacks raised by the load reach
            // it.
            adView.setAdListener(new AdViewListener(listener));
            DeveloperLog.LogD("startLoadAd, requiredElementsObj = " + parameters.getLocalExtraParameters());
            adView.loadAd();
        } catch (Exception e) {
            String msg = "loadNativeBanner-Unkown exception:" + e.getMessage();
            AdsUtil.reportErrorEventWithAdapter(id, 206, 1, "max", msg);
            if (listener != null) {
                MaxAdapterError error = Utils.toMaxLoadError(151);
                listener.onNativeAdLoadFailed(error);
            }
        }
    }

    public void destroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    /**
     * Static and holding only the MAX listener, so it has no reference to the adapter or its
     * adView.
     */
    private static class AdViewListener extends BannerAdListener {
        final MaxNativeAdAdapterListener listener;

        AdViewListener(MaxNativeAdAdapterListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBannerAdReady(String placementId, View adView) {
            AdLog.getSingleton().LogD("AdView loaded");

            AdsUtil.reportEventWithAdapter(placementId, 205, 1, "max");
            AdLog.getSingleton().LogD("[Max] onBannerAdReady, placementId = " + placementId);
            // A null result here, from a view that is not a ViewGroup or from an exception while
            // wrapping, turns a ready banner into a load failure with Utils.toMaxLoadError(-1).
            MaxNativeAd maxNativeAd = buildMaxNativeAd(adView, placementId);


            if (listener != null) {
                if(maxNativeAd != null) {
                    listener.onNativeAdLoaded(maxNativeAd, null);
                }else {
                    MaxAdapterError error = Utils.toMaxLoadError(-1);
                    listener.onNativeAdLoadFailed(error);
                }
            }
        }

        @Override
        public void onBannerAdFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
            // With a null error the code stays 0 and the message empty, so MAX receives
            // Utils.toMaxLoadError(0).
            int errorCode = 0;
            String errorMsg = "";
            if (error != null) {
                errorCode = error.getCode();
                errorMsg = error.getMessage();
            }
            AdsUtil.reportErrorEventWithAdapter(placementId, 206, 1, "max", errorMsg);
            AdLog.getSingleton().LogD("[Max] onBannerAdFailed, placementId = " + placementId + " error = " + error);
            MaxAdapterError adapterError = Utils.toMaxLoadError(errorCode);
            AdLog.getSingleton().LogD("AdView failed to load with error " + error);
            if (listener != null) {
                listener.onNativeAdLoadFailed(adapterError);
            }
        }
        @Override
        public void onBannerAdClicked(String placementId) {
            AdLog.getSingleton().LogD("[Max] onBannerAdClicked, placementId = " + placementId);
            AdsUtil.reportEventWithAdapter(placementId, 209, 1, "max");
            if (listener != null) {
                listener.onNativeAdClicked();
            }
        }

        @Override
        public void onBannerAdShow(String placementId) {
            AdLog.getSingleton().LogD("[Max] onBannerAdShow, placementId = " + placementId);
            AdsUtil.reportEventWithAdapter(placementId, 207, 1, "max");
            if (listener != null) {
                // No display info is passed to MAX.
                listener.onNativeAdDisplayed(null);
            }
        }

        @Override
        public void onBannerAdShowFailed(String placementId,  com.dravivan.sdk.ad.utils.error.Error error) {
            // Show failures only go to reporting as event 208; the MAX listener is not told.
            AdLog.getSingleton().LogD("onBannerAdShowFailed");
            String errorMsg = "";
            if (error != null) {
                errorMsg = error.getMessage();
            }
            AdsUtil.reportErrorEventWithAdapter(placementId, 208, 1, "max", errorMsg);
        }

        @Override
        public void onBannerAdClosed(String placementId) {
            // A close is only logged; nothing is reported or forwarded.
            AdLog.getSingleton().LogD("onBannerAdClosed");
        }
    }

    /**
     * Returns null when bannerView is not a ViewGroup or when building throws; in the second case
     * error event 206 is reported here, before the caller turns the null into a load failure.
     */
    private static MaxNativeAd buildMaxNativeAd(View bannerView, String placementId) {
        try {
            MaxNativeAd maxNativeAd = null;
            if (bannerView instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) bannerView;
                int childCount = viewGroup.getChildCount();
                // Counts descents; the loop ends when a container has no children, when its first
                // child is not a ViewGroup or is a WebView, or after 8 levels. Example: a
                // FrameLayout holding a LinearLayout holding a WebView gives two passes; depth 0
                // stretches the LinearLayout and descends, and depth 1 stretches the WebView and
                // stops.
                int depth = 0;
                // Stretch the first-child chain (up to 8 levels) to fill the parent
                while (childCount > 0 && depth < 8) {
                    View child = viewGroup.getChildAt(0);
                    if (child instanceof ViewGroup) {
                        ViewGroup.LayoutParams lp;
                        // Existing params are changed in place, and setLayoutParams is still
                        // called below so the view requests a new layout.
                        if (child.getLayoutParams() != null) {
                            lp = child.getLayoutParams();
                            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        } else {
                            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        }
                        child.setLayoutParams(lp);
                        // WebView is itself a ViewGroup, so it gets stretched like a container,
                        // but its own children are never walked.
                        if (child instanceof WebView) {
                            break;
                        }
                    } else {
                        break;
                    }
                    viewGroup = (ViewGroup) child;
                    childCount = viewGroup.getChildCount();
                    depth++;
                }

                // Icon and text fields are empty, so the banner view is the whole creative as the
                // media view. A banner with no children skips the loop and is wrapped unchanged.
                MaxNativeAd.Builder builder = new MaxNativeAd.Builder()
                        .setAdFormat(MaxAdFormat.NATIVE)
                        .setIcon(null)
                        .setTitle("")
                        .setBody("")
                        .setMediaView(bannerView)
                        .setCallToAction("");

                maxNativeAd = builder.build();
            }
            return maxNativeAd;
        } catch (Exception e) {
            String msg = "buildMaxNativeAd-Unkown exception:" + e.getMessage();
            AdsUtil.reportErrorEventWithAdapter(placementId, 206, 1, "max", msg);
        }
        return null;
    }
}
