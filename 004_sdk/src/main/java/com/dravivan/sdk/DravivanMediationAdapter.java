/*
 * Bridges AppLovin MAX mediation to the Dravivan ads SDK for banner (ad view), interstitial,
 * rewarded and native formats. initialize starts DravivanAds unless a static flag records an
 * earlier success. Each load or show call reads the third-party placement ID from MAX's
 * parameters, reports an event through AdsUtil, and then drives the Dravivan API. Inner listener
 * classes turn each Dravivan callback into the matching MAX listener call, reporting events along
 * the way and converting Dravivan error codes with Utils.toMaxError. Interstitial and rewarded ads
 * go through static, placement-keyed Dravivan calls, while the banner is the one instance held in
 * a field and released in onDestroy.
 */
package com.dravivan.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.applovin.impl.mediation.MaxRewardImpl;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxNativeAdAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.sdk.AppLovinSdk;
import com.dravivan.sdk.ad.banner.BannerAd;
import com.dravivan.sdk.ad.banner.BannerAdListener;
import com.dravivan.sdk.ad.interstitial.InterstitialAd;
import com.dravivan.sdk.ad.interstitial.InterstitialAdListener;
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.ad.video.RewardedVideoAd;
import com.dravivan.sdk.ad.video.RewardedVideoListener;
import com.dravivan.sdk.core.InitCallback;
import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.utils.log.AdLog;
import com.dravivan.sdk.utils.log.DeveloperLog;

import java.util.concurrent.atomic.AtomicBoolean;

public class DravivanMediationAdapter extends MediationAdapterBase
        implements MaxAdViewAdapter, MaxInterstitialAdapter, MaxRewardedAdapter, MaxNativeAdAdapter {

    /**
     * Used in place of MAX's placement ID whenever the request is marked as testing, and passed
     * as-is to BannerAd.
     */
    private static final String BANNER_TEST_AD_ID = "testw6vs28auh3";

    /**
     * Static, so it is shared by every adapter instance. It is set to true only from the SDK
     * success callback. Calls that arrive before that callback are not short-circuited and reach
     * DravivanAds.init again.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean();
    /**
     * Each loadAdViewAd call overwrites this field, and onDestroy releases whichever instance it
     * holds at that time.
     */
    private BannerAd adView;

    public DravivanMediationAdapter(AppLovinSdk appLovinSdk)  {
        super(appLovinSdk);
    }

    @Override
    public void initialize(MaxAdapterInitializationParameters maxAdapterInitializationParameters, Activity activity, OnCompletionListener onCompletionListener) {
        // After an earlier success, the else branch reports INITIALIZED_SUCCESS at once with a
        // null message, without calling the SDK again.
        if (!initialized.get()) {
            AdLog.getSingleton().LogD("[Max] initialize zDravivan");

            d("Initializing Dravivan SDK...");

            // The key comes from the MAX server parameter "app_id" and is cast to String; a
            // missing entry yields null, which goes to the builder unchanged.
            String appKey = (String) maxAdapterInitializationParameters.getServerParameters().get("app_id");

            DeveloperLog.LogD("DravivanMediationAdapter init, appKey = " + appKey);
            InitConfiguration config = new InitConfiguration.Builder()
                    .appKey(appKey)
                    .logEnable(true)
                    .build();

            Context context = activity != null ? activity.getApplicationContext() : getApplicationContext();
            // Both callbacks report through the same onCompletionListener: success passes an empty
            // message, and failure passes the error's toString, or an empty string when the error
            // is null.
            DravivanAds.init(config, new InitCallback() {
                @Override
                public void onSuccess() {
                    initialized.set(true);
                    AdsUtil.reportInitEventWithAdapter(203, "max","");
                    onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, "");
                }

                @Override
                public void onError(com.dravivan.sdk.utils.error.InternalError result) {
                    // Resetting to false means the next initialize call retries DravivanAds.init
                    // instead of reporting success.
                    initialized.set(false);
                    String msg = "";
                    if (result != null) {
                        msg = result.toString();
                    }
                    AdsUtil.reportInitEventWithAdapter(204, "max", msg);

                    onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, msg);
                }
            });
        } else {
            onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null);
        }
    }

    //region MaxAdViewAdapter Methods

    @Override
    public void loadAdViewAd(MaxAdapterResponseParameters maxAdapterResponseParameters, MaxAdFormat maxAdFormat, Activity activity, MaxAdViewAdapterListener maxAdViewAdapterListener) {
        // The placement ID keys every event report below and, unless the request is testing, is
        // also the ID given to BannerAd.
        String adId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
        AdsUtil.reportEventWithAdapter(adId, 201, 1, "max");
        AdLog.getSingleton().LogD("[Max] loadAdViewAd, id = " + adId);
        d("Loading " + maxAdFormat.getLabel() + " AdView ad for placement: " + adId + "...");
        // Any exception while building, wiring or loading the banner becomes a load failure built
        // from Utils.toMaxError(151) instead of propagating into MAX.
        try {
            // In test mode only the BannerAd gets the test ID; the event reports in this method
            // still use MAX's placement ID.
            if (maxAdapterResponseParameters.isTesting()) {
                this.adView = new BannerAd(activity.getApplicationContext(), BANNER_TEST_AD_ID);
            } else {
                this.adView = new BannerAd(activity.getApplicationContext(), adId);
            }

            // The listener is set before loadAd so that the callbacks of this load have a listener
            // to reach.
            this.adView.setAdListener(new AdViewListener(maxAdViewAdapterListener));

            this.adView.loadAd();
        } catch (Exception e) {
            String msg = "Unkown exception:" + e.getMessage();
            AdsUtil.reportErrorEventWithAdapter(adId, 206, 1, "max",msg);
            if (maxAdViewAdapterListener != null) {
                MaxAdapterError maxAdapterError = Utils.toMaxError(151);
                maxAdViewAdapterListener.onAdViewAdLoadFailed(maxAdapterError);
            }
        }
    }

    /**
     * A non-static inner class, so it can read the adapter's adView field. Every banner report
     * passes 1 as the third argument, where the interstitial, rewarded and native paths pass 2, 3
     * and 4.
     */
    private class AdViewListener implements BannerAdListener {
        final MaxAdViewAdapterListener listener;

        AdViewListener(MaxAdViewAdapterListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBannerAdReady(String adId, View view) {
            d("AdView loaded");
            AdsUtil.reportEventWithAdapter(adId, 205, 1, "max");
            AdLog.getSingleton().LogD("[Max] onBannerAdReady, placementId = " + adId);

            // Passes the adapter's adView field, not the view argument of the callback, so MAX
            // receives the BannerAd itself. A display is then signalled right after the load, with
            // no separate display callback from Dravivan.
            listener.onAdViewAdLoaded(adView);
            listener.onAdViewAdDisplayed();
        }

        @Override
        public void onBannerAdFailed(String adId, com.dravivan.sdk.ad.utils.error.Error error) {
            // Without an error object the code stays 0 and the message stays empty, so
            // Utils.toMaxError(0) decides the MAX error.
            int code = 0;
            String msg = "";
            if (error != null) {
                code = error.getCode();
                msg = error.getMessage();
            }
            AdsUtil.reportErrorEventWithAdapter(adId, 206, 1, "max", msg);
            AdLog.getSingleton().LogD("[] onBannerAdFailed, placementId = " + adId + " error = " + error);

            MaxAdapterError maxAdapterError = Utils.toMaxError(code);
            e("AdView failed to load with error " + error);
            if (listener != null) {
                listener.onAdViewAdLoadFailed(maxAdapterError);
            }
        }

        @Override
        public void onBannerAdClicked(String adId) {
            d("AdView clicked");
            AdsUtil.reportEventWithAdapter(adId, 209, 1, "max");

            if (listener != null) {
                listener.onAdViewAdClicked();
            }
        }

        /**
         * A banner show failure is only reported as an event with code 208; the MAX listener is
         * not called.
         */
        @Override
        public void onBannerAdShowFailed(String adId, com.dravivan.sdk.ad.utils.error.Error error) {
            d("AdView clicked");

            String msg = "";
            if (error != null) {
                msg = error.getMessage();
            }
            AdsUtil.reportErrorEventWithAdapter(adId, 208, 1, "max", msg);
        }
    }
    //endregion

    //region MaxInterstitialAdapter Methods

    @Override
    public void loadInterstitialAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxInterstitialAdapterListener maxInterstitialAdapterListener) {
        // The listener is registered for this placement before loadAd, so the load's success or
        // failure is forwarded to this MAX listener.
        String adId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
        AdsUtil.reportEventWithAdapter(adId, 201, 2, "max");
        AdLog.getSingleton().LogD("[Max] loadInterstitialAd, id = " + adId);
        // As with banners, an exception here becomes a load failure from Utils.toMaxError(151),
        // with the MAX listener null-checked.
        try {
            InterstitialAd.setAdListener(adId, new InterstitialListenerAdapter(maxInterstitialAdapterListener));
            InterstitialAd.loadAd(adId);
        } catch (Exception e) {
            String msg = "Unkown exception:" + e.getMessage();
            AdsUtil.reportErrorEventWithAdapter(adId, 206, 2, "max", msg);

            if (maxInterstitialAdapterListener != null) {
                MaxAdapterError maxAdapterError = Utils.toMaxError(151);
                maxInterstitialAdapterListener.onInterstitialAdLoadFailed(maxAdapterError);
            }
        }
    }

    @Override
    public void showInterstitialAd(MaxAdapterResponseParameters parameters, Activity activity, MaxInterstitialAdapterListener listener) {
        String adId = parameters.getThirdPartyAdPlacementId();
        AdsUtil.reportEventWithAdapter(adId, 202, 2, "max");
        AdLog.getSingleton().LogD("[Max] showInterstitialAd, id = " + adId);

        // If Dravivan has nothing ready for this placement, MAX gets a display failure from
        // Utils.toMaxError(305) and showAd is never called.
        if (!InterstitialAd.isReady(adId)) {
            if (listener != null) {
                MaxAdapterError maxAdapterError = Utils.toMaxError(305);
                listener.onInterstitialAdDisplayFailed(maxAdapterError);
            }

            return;
        }

        // A new wrapper around the show-time listener is registered before showAd, so display,
        // click and close callbacks reach the listener MAX passed to this call rather than the one
        // given at load.
        InterstitialAd.setAdListener(adId, new InterstitialListenerAdapter(listener));
        InterstitialAd.showAd(adId);
    }

    /**
     * Each callback except close reports an event and then forwards to the MAX listener. A null
     * MAX listener is tolerated in every callback.
     */
    private class InterstitialListenerAdapter implements InterstitialAdListener {
        private MaxInterstitialAdapterListener maxListener;

        public InterstitialListenerAdapter(MaxInterstitialAdapterListener adapterListener) {
            this.maxListener = adapterListener;
        }

        @Override
        public void onAdLoadSuccess(String adId) {
            AdsUtil.reportEventWithAdapter(adId, 205, 2, "max");
            AdLog.getSingleton().LogD("[Max] onAdLoadSuccess, placementId = " + adId);
            if (maxListener != null) {
                maxListener.onInterstitialAdLoaded();
            }
        }

        @Override
        public void onAdLoadFailed(String adId, com.dravivan.sdk.ad.utils.error.Error error) {
            // A missing error defaults to code 0 and an empty message, the same as in the banner
            // listener.
            int code = 0;
            String msg = "";
            if (error != null) {
                code = error.getCode();
                msg = error.getMessage();
            }

            AdsUtil.reportErrorEventWithAdapter(adId, 206, 2, "max", msg);
            AdLog.getSingleton().LogD("[Max] onAdLoadFailed, placementId = " + adId + " error = " + error);

            if (maxListener != null) {
                maxListener.onInterstitialAdLoadFailed(Utils.toMaxError(code));
            }
        }

        @Override
        public void onAdDisplayed(String adId) {
            AdsUtil.reportEventWithAdapter(adId, 207, 2, "max");
            if (maxListener != null) {
                maxListener.onInterstitialAdDisplayed();
            }
        }

        @Override
        public void onAdDisplayFailed(String adId, com.dravivan.sdk.ad.utils.error.Error error) {
            int code = 0;
            String msg = "";
            if (error != null) {
                code = error.getCode();
                msg = error.getMessage();
            }
            AdsUtil.reportErrorEventWithAdapter(adId, 208, 2, "max", msg);
            if (maxListener != null) {
                maxListener.onInterstitialAdDisplayFailed(Utils.toMaxError(code));
            }
        }

        @Override
        public void onAdClicked(String adId) {
            AdsUtil.reportEventWithAdapter(adId, 209, 2, "max");
            if (maxListener != null) {
                maxListener.onInterstitialAdClicked();
            }
        }

        /**
         * Close sends no event report, only onInterstitialAdHidden.
         */
        @Override
        public void onAdClosed(String adId) {
            if (maxListener != null) {
                maxListener.onInterstitialAdHidden();
            }
        }
    }
    //endregion

    //region MaxRewardedAdapter Methods
    @Override
    public void loadRewardedAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxRewardedAdapterListener maxRewardedAdapterListener) {
        // Follows the same flow as loadInterstitialAd, on the static RewardedVideoAd calls, and
        // also maps exceptions to a 151 load failure.
        String adId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
        AdsUtil.reportEventWithAdapter(adId, 201, 3, "max");
        AdLog.getSingleton().LogD("[Max] loadRewardedAd, id = " + adId);
        try {
            RewardedVideoAd.setAdListener(adId, new RewardedVideoListenerAdapter(maxRewardedAdapterListener));
            RewardedVideoAd.loadAd(adId);
        } catch (Exception e) {
            String msg = "Unkown exception:" + e.getMessage();
            AdsUtil.reportErrorEventWithAdapter(adId, 206, 3, "max", msg);

            if (maxRewardedAdapterListener != null) {
                MaxAdapterError maxAdapterError = Utils.toMaxError(151);
                maxRewardedAdapterListener.onRewardedAdLoadFailed(maxAdapterError);
            }
        }
    }

    @Override
    public void showRewardedAd(MaxAdapterResponseParameters parameters, Activity activity, MaxRewardedAdapterListener listener) {
        String adId = parameters.getThirdPartyAdPlacementId();
        AdsUtil.reportEventWithAdapter(adId, 202, 3, "max");
        AdLog.getSingleton().LogD("[Max] showRewardedAd, id = " + adId);
        // Uses the same readiness guard as interstitials: if no ad is ready, MAX gets a 305
        // display failure and the method returns before showAd.
        if (!RewardedVideoAd.isReady(adId)) {
            if (listener != null) {
                MaxAdapterError maxAdapterError = Utils.toMaxError(305);
                listener.onRewardedAdDisplayFailed(maxAdapterError);
            }

            return;
        }

        // As with interstitials, the show-time MAX listener is registered for this placement
        // before showAd, so callbacks from the show reach it instead of the load-time listener.
        RewardedVideoAd.setAdListener(adId, new RewardedVideoListenerAdapter(listener));
        RewardedVideoAd.showAd(adId);
    }

    /**
     * A static nested class, unlike the two listeners above, because it reads nothing from the
     * adapter. The started, completed, rewarded and closed callbacks forward to MAX without any
     * event report.
     */
    private static class RewardedVideoListenerAdapter implements RewardedVideoListener {
        private MaxRewardedAdapterListener maxListener;

        public RewardedVideoListenerAdapter(MaxRewardedAdapterListener maxListener) {
            this.maxListener = maxListener;
        }

        @Override
        public void onRewardedVideoAdLoadSuccess(String adId) {
            AdsUtil.reportEventWithAdapter(adId, 205, 3, "max");
            AdLog.getSingleton().LogD("[Max] onAdLoadSuccess, placementId = " + adId);
            if (maxListener != null) {
                maxListener.onRewardedAdLoaded();
            }
        }

        @Override
        public void onRewardedVideoAdLoadFailed(String adId, com.dravivan.sdk.ad.utils.error.Error error) {
            // Error handling matches the interstitial listener: a null error gives code 0 and an
            // empty message before conversion.
            int code = 0;
            String msg = "";
            if (error != null) {
                code = error.getCode();
                msg = error.getMessage();
            }
            AdsUtil.reportErrorEventWithAdapter(adId, 206, 3, "max", msg);
            AdLog.getSingleton().LogD("[Max] onAdLoadFailed, placementId = " + adId + " error = " + error);

            if (maxListener != null) {
                maxListener.onRewardedAdLoadFailed(Utils.toMaxError(code));
            }
        }

        @Override
        public void onRewardedVideoAdShowed(String adId) {
            AdsUtil.reportEventWithAdapter(adId, 207, 3, "max");
            if (maxListener != null) {
                maxListener.onRewardedAdDisplayed();
            }
        }

        @Override
        public void onRewardedVideoAdShowFailed(String adId, com.dravivan.sdk.ad.utils.error.Error error) {
            int code = 0;
            String msg = "";
            if (error != null) {
                code = error.getCode();
                msg = error.getMessage();
            }

            AdsUtil.reportErrorEventWithAdapter(adId, 208, 3, "max", msg);

            if (maxListener != null) {
                maxListener.onRewardedAdDisplayFailed(Utils.toMaxError(code));
            }
        }

        @Override
        public void onRewardedVideoAdStarted(String adId) {
            if (maxListener != null) {
                maxListener.onRewardedAdVideoStarted();
            }
        }

        @Override
        public void onRewardedVideoAdCompleted(String adId) {
            if (maxListener != null) {
                maxListener.onRewardedAdVideoCompleted();
            }
        }

        /**
         * The reward is always MaxRewardImpl.createDefault(); no amount or label comes from the
         * Dravivan callback.
         */
        @Override
        public void onRewardedVideoAdRewarded(String adId) {
            if (maxListener != null) {
                maxListener.onUserRewarded(MaxRewardImpl.createDefault());
            }
        }

        @Override
        public void onRewardedVideoAdClicked(String adId) {
            AdsUtil.reportEventWithAdapter(adId, 209, 3, "max");
            if (maxListener != null) {
                maxListener.onRewardedAdClicked();
            }
        }

        @Override
        public void onRewardedVideoAdClosed(String adId) {
            if (maxListener != null) {
                maxListener.onRewardedAdHidden();
            }
        }
    }
    //endregion

    //region MaxNativeAdAdapter Method

    @Override
    public void loadNativeAd(MaxAdapterResponseParameters parameters, Activity activity, MaxNativeAdAdapterListener listener) {
        // Loading is delegated to a NativeAdapter created for each call with the parameters,
        // activity and listener. Every report on this path passes 4 as the third argument.
        String adId = parameters.getThirdPartyAdPlacementId();
        AdsUtil.reportEventWithAdapter(adId, 201, 4, "max");
        AdLog.getSingleton().LogD("[Max] loadNativeAd, id = " + adId);
        // Unlike the other formats, an exception here is printed with its stack trace and reported
        // to MAX through Utils.toMaxError(0) rather than 151.
        try {
            NativeAdapter nativeAdapter = new NativeAdapter(parameters, activity, listener);
            nativeAdapter.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "Unkown exception:" + e.getMessage();
            DeveloperLog.LogD("loadCustomNetworkAd, Exception = " + e);
            AdsUtil.reportErrorEventWithAdapter(adId, 206, 4, "max", msg);
            listener.onNativeAdLoadFailed(Utils.toMaxError(0));
        }
    }
    //endregion

    @Override
    public String getSdkVersion() {
        return DravivanAds.getSDKVersion();
    }

    /**
     * Returns the same string as getSdkVersion, both coming from DravivanAds.getSDKVersion().
     */
    @Override
    public String getAdapterVersion() {
        return DravivanAds.getSDKVersion();
    }

    /**
     * Only the banner is held by the instance, so only it is destroyed, unhooked from its listener
     * and cleared. Interstitial and rewarded ads are released through static destroy calls that
     * take no placement ID.
     */
    @Override
    public void onDestroy() {
        log("Destroy called for adapter " + this);

        // adView is null when no banner was loaded or when an earlier onDestroy already cleared
        // it.
        if (adView != null) {
            adView.destroy();
            adView.setAdListener(null);
            adView = null;
        }
        RewardedVideoAd.destroy();
        InterstitialAd.destroy();
    }
}
