/*
 * Connects AppLovin MAX mediation to the Dravivan ad SDK. A one-time, process-wide initialize
 * builds a Dravivan configuration from the MAX server parameters and reports the init result back
 * to MAX. Each load or show call sends a report to AdsUtil and then calls the Dravivan SDK. The
 * SDK's callbacks come back through inner listener classes, which turn them into MAX listener
 * calls, and toMaxError maps Dravivan error codes onto MAX error categories. The shared state is
 * the static initialized flag and the per-instance banner, which onDestroy releases.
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
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters;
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
import com.dravivan.sdk.utils.log.DeveloperLog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bridges the MAX banner, interstitial and rewarded adapter calls to the Dravivan SDK. One banner
 * is held per adapter instance, while interstitials and rewarded ads go through static SDK calls
 * keyed by placement id.
 */
public class DravivanMediationAdapter extends MediationAdapterBase implements MaxAdViewAdapter, MaxInterstitialAdapter, MaxRewardedAdapter {

    // Flag that indicates if the adapter has been initialized already
    private final static AtomicBoolean initialized = new AtomicBoolean();

    // Currently loaded banner
    private BannerAd adView;

    /**
     * Platform tag sent with every load and display report to AdsUtil, together with the placement
     * id and a numeric format code: 1 for banner, 2 for interstitial and 3 for rewarded in this
     * class.
     */
    private static final String ADAPTER_PLAT = "max";

    // Test ad id
    private static final String BANNER_TEST_AD_ID = "testw6vs28auh3";

    /**
     * Only passes the MAX SDK instance to the base class; no Dravivan state is created until
     * initialize or a load call.
     */
    public DravivanMediationAdapter(final AppLovinSdk sdk) {
        super(sdk);
    }

    // MARK: MAAdapter Methods

    @Override
    public void initialize(final MaxAdapterInitializationParameters parameters, final Activity activity, final OnCompletionListener onCompletionListener) {
        // compareAndSet on the static flag lets exactly one caller across all adapter instances
        // run the SDK init. The flag is set before that init finishes, so any later or concurrent
        // call takes the else branch and reports success whether the first init is still pending
        // or has failed.
        if (initialized.compareAndSet(false, true)) {
            d("Initializing Dravivan SDK...");

            // The app key is read from the MAX server parameter app_id; if that key is absent the
            // value is null and goes to the builder unchanged.
            String appKey = (String) parameters.getServerParameters().get("app_id");
            DeveloperLog.LogD("DravivanMediationAdapter init, appKey = " + appKey);
            InitConfiguration config = new InitConfiguration.Builder()
                    .appKey(appKey)
                    .logEnable(true)
                    .build();

            // Uses the application context of the supplied activity, falling back to the adapter's
            // own application context when MAX passes no activity.
            Context context = activity != null ? activity.getApplicationContext() : getApplicationContext();
            updateConsentStatus(parameters, context);

            // Completion is reported from inside the init callback, so MAX hears back only when
            // Dravivan calls onSuccess or onError; on failure the message comes from the SDK's
            // internal error.
            DravivanAds.init(config, new InitCallback() {
                @Override
                public void onSuccess() {
                    onCompletionListener.onCompletion(InitializationStatus.INITIALIZED_SUCCESS, "");
                }
                @Override
                public void onError(com.dravivan.sdk.utils.error.InternalError error) {
                    onCompletionListener.onCompletion(InitializationStatus.INITIALIZED_FAILURE, error.getErrorMessage());
                }
            });
        } else {
            // Already initialized: report success right away
            onCompletionListener.onCompletion(InitializationStatus.INITIALIZED_SUCCESS, null);
        }
    }

    @Override
    public void loadAdViewAd(final MaxAdapterResponseParameters parameters, final MaxAdFormat adFormat, final Activity activity, final MaxAdViewAdapterListener listener) {
        // The MAX third-party placement id names the Dravivan banner and is the id reported to
        // AdsUtil, even in test mode.
        String placementId = parameters.getThirdPartyAdPlacementId();
        d("Loading " + adFormat.getLabel() + " AdView ad for placement: " + placementId + "...");

        updateConsentStatus(parameters, activity.getApplicationContext());

        // In test mode the banner is built with the fixed test ad id instead of the placement id.
        // Each load replaces the adView field, and the listener reads that field when it fires.
        if (parameters.isTesting()) {
            adView = new BannerAd(activity.getApplicationContext(), BANNER_TEST_AD_ID);
        } else {
            adView = new BannerAd(activity.getApplicationContext(), placementId);
        }

        // The listener is attached before loadAd is called, and the load report with format code 1
        // goes out ahead of the request.
        adView.setAdListener(new AdViewListener(listener));
        AdsUtil.realLoadWithAdapterReport(placementId, 1, ADAPTER_PLAT);
        adView.loadAd();
    }


    /**
     * Inner, non-static class so its callbacks can read the outer adView field.
     */
    private class AdViewListener implements BannerAdListener {

        final MaxAdViewAdapterListener listener;

        AdViewListener(final MaxAdViewAdapterListener listener) {
            this.listener = listener;
        }

        /**
         * Hands MAX the adapter's current adView field rather than the view argument, then reports
         * the banner as displayed in the same callback.
         */
        @Override
        public void onBannerAdReady(String placementId, View view) {
            d("AdView loaded");
            listener.onAdViewAdLoaded(adView);
            listener.onAdViewAdDisplayed();
        }

        /**
         * Only a non-null error is mapped and forwarded; the raw Dravivan code becomes the
         * third-party code of the MAX error.
         */
        @Override
        public void onBannerAdFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
            if (error != null) {
                MaxAdapterError adapterError = toMaxError(error.getCode());
                e("AdView failed to load with error " + error);
                listener.onAdViewAdLoadFailed(adapterError);
            }
        }

        @Override
        public void onBannerAdClicked(String placementId) {
            d("AdView clicked");
            listener.onAdViewAdClicked();
        }

        @Override
        public void onBannerAdShowFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
            d("AdView clicked");
        }

    }

    // Interstitial Adapter
    @Override
    public void loadInterstitialAd(final MaxAdapterResponseParameters parameters, final Activity activity, final MaxInterstitialAdapterListener listener) {
        // The adapter holds no interstitial object. The listener is registered with the SDK under
        // the placement id, the load is reported with format code 2, and then the SDK loads by
        // that id.
        String placementId = parameters.getThirdPartyAdPlacementId();
        DeveloperLog.LogD("loadInterstitialAd, adId = " + placementId);
        InterstitialAd.setAdListener(placementId, new InterstitialListenerAdapter(listener));
        AdsUtil.realLoadWithAdapterReport(placementId, 2, ADAPTER_PLAT);
        InterstitialAd.loadAd(placementId);
    }

    /**
     * Registers a new wrapper around the show-time MAX listener under the same placement id before
     * the display report and showAd, so display, click and close events reach the listener MAX
     * passed to this call.
     */
    @Override
    public void showInterstitialAd(final MaxAdapterResponseParameters parameters, final Activity activity, final MaxInterstitialAdapterListener listener) {
        String placementId = parameters.getThirdPartyAdPlacementId();
        DeveloperLog.LogD("showInterstitialAd, adId = " + placementId);
        InterstitialAd.setAdListener(placementId, new InterstitialListenerAdapter(listener));
        AdsUtil.realDisplayWithAdapterReport(placementId, 2, ADAPTER_PLAT);
        InterstitialAd.showAd(placementId);
    }

    /**
     * Every callback checks for a null MAX listener, so a wrapper built with null drops each event
     * instead of throwing.
     */
    private class InterstitialListenerAdapter implements InterstitialAdListener {

        private MaxInterstitialAdapterListener maxListener;

        public InterstitialListenerAdapter(MaxInterstitialAdapterListener adapterListener) {
            this.maxListener = adapterListener;
        }

        @Override
        public void onAdLoadSuccess(String placementId) {
            if (maxListener != null) {
                maxListener.onInterstitialAdLoaded();
            }
        }

        @Override
        public void onAdLoadFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
            if (maxListener != null) {
                // A null error becomes code 0, which toMaxError maps to UNSPECIFIED.
                int code = error == null ? 0 : error.getCode();
                MaxAdapterError adError = toMaxError(code);
                maxListener.onInterstitialAdLoadFailed(adError);
            }
        }

        @Override
        public void onAdDisplayed(String placementId) {
            if (maxListener != null) {
                maxListener.onInterstitialAdDisplayed();
            }
        }

        @Override
        public void onAdDisplayFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
            if (maxListener != null) {
                int code = error == null ? 0 : error.getCode();
                MaxAdapterError adError = toMaxError(code);
                maxListener.onInterstitialAdDisplayFailed(adError);
            }
        }

        @Override
        public void onAdClicked(String placementId) {
            if (maxListener != null) {
                maxListener.onInterstitialAdClicked();
            }
        }

        /**
         * The SDK's close event is reported to MAX as the ad being hidden.
         */
        @Override
        public void onAdClosed(String placementId) {
            if (maxListener != null) {
                maxListener.onInterstitialAdHidden();
            }
        }
    }

    // Rewarded Adapter
    @Override
    public void loadRewardedAd(final MaxAdapterResponseParameters parameters, final Activity activity, final MaxRewardedAdapterListener listener) {
        // Same pattern as interstitials: the listener is registered under the placement id, the
        // load is reported with format code 3, and then the SDK loads by id.
        String placementId = parameters.getThirdPartyAdPlacementId();
        DeveloperLog.LogD("loadRewardedAd, adId = " + placementId);
        RewardedVideoAd.setAdListener(placementId, new RewardedVideoListenerAdapter(listener));
        AdsUtil.realLoadWithAdapterReport(placementId, 3, ADAPTER_PLAT);
        RewardedVideoAd.loadAd(placementId);
    }

    @Override
    public void showRewardedAd(final MaxAdapterResponseParameters parameters, final Activity activity, final MaxRewardedAdapterListener listener) {
        String placementId = parameters.getThirdPartyAdPlacementId();
        DeveloperLog.LogD("showRewardedAd, adId = " + placementId);
        // Rebinds the placement to a wrapper around the show-time MAX listener before reporting
        // the display and showing, so reward and close events go to this call's listener.
        RewardedVideoAd.setAdListener(placementId, new RewardedVideoListenerAdapter(listener));
        AdsUtil.realDisplayWithAdapterReport(placementId, 3, ADAPTER_PLAT);
        RewardedVideoAd.showAd(placementId);
    }

    /**
     * Static nested class: it uses no adapter instance state, only the static toMaxError.
     */
    private static class RewardedVideoListenerAdapter implements RewardedVideoListener {

        private MaxRewardedAdapterListener maxListener;

        public RewardedVideoListenerAdapter(MaxRewardedAdapterListener maxListener) {
            this.maxListener = maxListener;
        }

        @Override
        public void onRewardedVideoAdLoadSuccess(String placementId) {
            if (maxListener != null) {
                maxListener.onRewardedAdLoaded();
            }
        }

        @Override
        public void onRewardedVideoAdLoadFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
            if (maxListener != null) {
                // As with interstitials, a null error is mapped through code 0 to UNSPECIFIED.
                int code = error == null ? 0 : error.getCode();
                MaxAdapterError adError = toMaxError(code);
                maxListener.onRewardedAdLoadFailed(adError);
            }
        }

        @Override
        public void onRewardedVideoAdShowed(String placementId) {
            if (maxListener != null) {
                maxListener.onRewardedAdDisplayed();
            }
        }

        @Override
        public void onRewardedVideoAdShowFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
            if (maxListener != null) {
                int code = error == null ? 0 : error.getCode();
                MaxAdapterError adError = toMaxError(code);
                maxListener.onRewardedAdDisplayFailed(adError);
            }
        }

        @Override
        public void onRewardedVideoAdStarted(String placementId) {
            if (maxListener != null) {
                maxListener.onRewardedAdVideoStarted();
            }
        }

        @Override
        public void onRewardedVideoAdCompleted(String placementId) {
            if (maxListener != null) {
                maxListener.onRewardedAdVideoCompleted();
            }
        }

        /**
         * The Dravivan callback carries no reward details, so MAX receives its default reward
         * object.
         */
        @Override
        public void onRewardedVideoAdRewarded(String placementId) {
            if (maxListener != null) {
                maxListener.onUserRewarded(MaxRewardImpl.createDefault());
            }
        }

        @Override
        public void onRewardedVideoAdClicked(String placementId) {
            if (maxListener != null) {
                maxListener.onRewardedAdClicked();
            }
        }

        @Override
        public void onRewardedVideoAdClosed(String placementId) {
            if (maxListener != null) {
                maxListener.onRewardedAdHidden();
            }
        }
    }

    /**
     * Maps a Dravivan error code to a MAX error category and wraps it. The returned error keeps
     * the chosen category's MAX code and message, and carries the original code as the third-party
     * code with an empty third-party message. For example, 132 shares a case with 111 and 133 and
     * gives INVALID_CONFIGURATION with 132 as the third-party code, while 0 or any unlisted code
     * falls to UNSPECIFIED.
     */
    private static MaxAdapterError toMaxError(int errorCode) {
        MaxAdapterError maxError;

        switch (errorCode) {
            case 121: {
                maxError = MaxAdapterError.NO_CONNECTION;
                break;
            }
            case 111:
            case 132:
            case 133: {
                maxError = MaxAdapterError.INVALID_CONFIGURATION;
                break;
            }
            case 135: {
                maxError = MaxAdapterError.BAD_REQUEST;
                break;
            }
            case 131: {
                maxError = MaxAdapterError.SERVER_ERROR;
                break;
            }
            case 151: {
                maxError = MaxAdapterError.INTERNAL_ERROR;
                break;
            }
            default: {
                maxError = MaxAdapterError.UNSPECIFIED;
            }
        }

        return new MaxAdapterError(maxError.getErrorCode(), maxError.getErrorMessage(), errorCode, "");
    }

    private void updateConsentStatus(final MaxAdapterParameters parameters, Context context) {

    }

    @Override
    public String getSdkVersion() {
        // The version string is read from the Dravivan SDK each time it is asked for.
        return DravivanAds.getSDKVersion();
    }

    @Override
    public String getAdapterVersion() {
        return DravivanAds.getSDKVersion();
    }

    @Override
    public void onDestroy() {
        log("Destroy called for adapter " + this);

        // The banner is destroyed first, then its listener is cleared and the field nulled, so a
        // repeated onDestroy skips this block.
        if (adView != null) {
            adView.destroy();
            adView.setAdListener(null);
            adView = null;
        }

        // The interstitial and rewarded cleanups are static SDK calls, made on every adapter
        // destroy whatever format this instance handled.
        RewardedVideoAd.destroy();
        InterstitialAd.destroy();
    }
}
