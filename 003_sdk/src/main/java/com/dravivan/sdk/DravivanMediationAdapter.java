/*
 * Connects a MAX mediation host to the Dravivan ad SDK for banner and rewarded ads. The host calls
 * initialize, which starts the Dravivan SDK with the app id from the server parameters. Later load
 * and show calls create or drive Dravivan ads and register listener objects that turn each
 * Dravivan callback into the matching MAX listener call. Banner state lives in the adView field,
 * which the inner banner listener also reads, while rewarded ads are reached by placement id
 * through static RewardedVideoAd calls. Dravivan error codes go through toMaxError, so MAX gets a
 * category plus the original code, and onDestroy releases both kinds of ad.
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
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.ad.video.RewardedVideoAd;
import com.dravivan.sdk.ad.video.RewardedVideoListener;
import com.dravivan.sdk.core.DravivanAdNetworkManager;
import com.dravivan.sdk.core.InitCallback;
import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.mediation.max.BuildConfig;
import com.dravivan.sdk.utils.log.DeveloperLog;

import java.util.concurrent.atomic.AtomicBoolean;

public class DravivanMediationAdapter extends MediationAdapterBase implements MaxAdViewAdapter, MaxInterstitialAdapter, MaxRewardedAdapter {
    /**
     * Banner id loaded instead of the server placement id when the response parameters mark the
     * request as testing.
     */
    private static final String BANNER_TEST_AD_ID = "testw6vs28auh3";
    /**
     * Platform tag sent with every load and display report so the reports can be told apart by
     * adapter.
     */
    private static final String ADAPTER_PLAT = "max";
    /**
     * Most recent banner; each loadAdViewAd replaces it, and AdViewListener hands this field to
     * MAX when a load succeeds.
     */
    private BannerAd adView;
    /**
     * One flag for the whole process; initialize uses it to start the SDK at most once.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean();

    public DravivanMediationAdapter(AppLovinSdk sdk) {
        super(sdk);
    }

    @Override
    public void loadAdViewAd(MaxAdapterResponseParameters maxAdapterResponseParameters, MaxAdFormat maxAdFormat,
                             Activity activity, MaxAdViewAdapterListener maxAdViewAdapterListener) {
        // This server placement id is used for the load report below even when the test banner id
        // is what actually loads.
        String adId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
        d("Loading " + maxAdFormat.getLabel() + " AdView ad for placement: " + adId + "...");

        updateConsentStatus(maxAdapterResponseParameters, activity.getApplicationContext());

        // Testing requests swap in the fixed test id; all other requests load the placement id
        // from the server.
        if (maxAdapterResponseParameters.isTesting()) {
            adView = new BannerAd(activity.getApplicationContext(), BANNER_TEST_AD_ID);
        } else {
            adView = new BannerAd(activity.getApplicationContext(), adId);
        }
        // The listener is attached before loadAd, so callbacks raised by the load are forwarded to
        // MAX.
        adView.setAdListener(new AdViewListener(maxAdViewAdapterListener));
        // Reports the load attempt with the placement id, the banner type and the adapter tag
        // before the load starts.
        AdsUtil.realLoadWithAdapterReport(adId, DravivanAdNetworkManager.AD_TYPE_BANNER, ADAPTER_PLAT);
        adView.loadAd();
    }

    @Override
    public void loadInterstitialAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxInterstitialAdapterListener maxInterstitialAdapterListener) {

    }

    @Override
    public void showInterstitialAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxInterstitialAdapterListener maxInterstitialAdapterListener) {

    }

    @Override
    public void loadRewardedAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxRewardedAdapterListener maxRewardedAdapterListener) {
        String adId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
        DeveloperLog.LogD("loadRewardedAd, adId = " + adId);
        // The listener is keyed by placement id and registered before loadAd, so load success or
        // failure reaches this MAX listener.
        RewardedVideoAd.setAdListener(adId, new RewardedVideoListenerAdapter(maxRewardedAdapterListener));
        AdsUtil.realLoadWithAdapterReport(adId, DravivanAdNetworkManager.AD_TYPE_REWARDED_VIDEO, ADAPTER_PLAT);
        RewardedVideoAd.loadAd(adId);
    }

    @Override
    public void showRewardedAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxRewardedAdapterListener maxRewardedAdapterListener) {
        String adId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
        DeveloperLog.LogD("showRewardedAd, adId = " + adId);
        // A new wrapper around the listener passed for showing is registered under the same
        // placement id before the ad is shown.
        RewardedVideoAd.setAdListener(adId, new RewardedVideoListenerAdapter(maxRewardedAdapterListener));
        // Same arguments as the load report, sent through the display variant to record a show
        // attempt.
        AdsUtil.realDisplayWithAdapterReport(adId, DravivanAdNetworkManager.AD_TYPE_REWARDED_VIDEO, ADAPTER_PLAT);
        RewardedVideoAd.showAd(adId);
    }

    @Override
    public void initialize(final MaxAdapterInitializationParameters parameters, final Activity activity,
                           final OnCompletionListener onCompletionListener) {
        // The flag is static, so only the first initialize call across all adapter instances
        // starts the Dravivan SDK; later calls skip the init block and its callback.
        if (initialized.compareAndSet(false, true)) {
            d("Initializing Dravivan SDK...");
            // The server parameter "app_id" is cast to String and used as the SDK app key; it is
            // null if the key is absent.
            String appKey = (String)parameters.getServerParameters().get("app_id");
            DeveloperLog.LogD("DravivanMediationAdapter init, appKey = " + appKey);

            // SDK logging is switched on for every initialization from this adapter.
            InitConfiguration config = new InitConfiguration.Builder()
                    .appKey(appKey)
                    .logEnable(true)
                    .build();

            // With no activity, the application context from the base class is used, so
            // initialization can proceed without a screen.
            Context context = activity != null ? activity.getApplicationContext() : getApplicationContext();
            updateConsentStatus(parameters, context);
            DravivanAds.init(config, new InitCallback() {
                @Override
                public void onSuccess() {
                    // Success is reported with an empty message string.
                    onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, "");
                }

                @Override
                public void onError(com.dravivan.sdk.utils.error.InternalError result) {
                    // Failure carries the SDK's own error message to MAX.
                    onCompletionListener.onCompletion(InitializationStatus.INITIALIZED_FAILURE, result.getErrorMessage());
                }
            });
        } else {
            // Every call after the first answers right away with DOES_NOT_APPLY and a null
            // message, whether or not the first initialization has finished or succeeded.
            onCompletionListener.onCompletion(InitializationStatus.DOES_NOT_APPLY, null);
        }
    }

    private void updateConsentStatus(final MaxAdapterParameters parameters, final Context context) {

    }

    @Override
    public String getSdkVersion() {
        return DravivanAds.getSDKVersion();
    }

    @Override
    public String getAdapterVersion() {
        // The adapter version comes from this adapter module's build config, separate from the SDK
        // version above.
        return BuildConfig.ADAPTER_VERSION;
    }

    @Override
    public void onDestroy() {
        log("Destroy called for adapter " + this);
        // The null check and the reset below let onDestroy run when no banner was loaded, and let
        // it run a second time without touching the banner again.
        if (adView != null) {
            adView.destroy();
            // Clearing the listener stops the destroyed banner from calling back into MAX.
            adView.setAdListener(null);
            adView = null;
        }

        // Rewarded cleanup is a static call with no placement id and runs on every onDestroy,
        // banner or not.
        RewardedVideoAd.destroy();
    }


    /**
     * Non-static inner class so its callbacks can read the enclosing adapter's adView field.
     */
    private class AdViewListener implements BannerAdListener {
        final MaxAdViewAdapterListener listener;

        AdViewListener(MaxAdViewAdapterListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBannerAdReady(String placementId, View view) {
            d("AdView loaded");
            // MAX receives the BannerAd held in adView, not the view argument, and is told the ad
            // is displayed straight after it loads.
            listener.onAdViewAdLoaded(adView);
            listener.onAdViewAdDisplayed();
        }

        @Override
        public void onBannerAdFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
            // When error is null, nothing is forwarded to MAX.
            if (error != null) {
                MaxAdapterError adapterError = toMaxError(error.getCode());
                e("AdView failed to load with error " + error);
                listener.onAdViewAdLoadFailed(adapterError);

            }
        }

        @Override
        public void onBannerAdClicked(String placementID) {
            d("AdView clicked");
            listener.onAdViewAdClicked();
        }

        @Override
        public void onBannerAdShowFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
            // Show failures are only logged; no MAX callback is made.
            d("AdView clicked");
        }
    }

    /**
     * Static nested class that holds no adapter reference. Each callback checks that the MAX
     * listener is non-null before forwarding.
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
                // A missing error leaves the code at 0, which toMaxError maps to UNSPECIFIED.
                int code = 0;
                if (error != null) {
                    code = error.getCode();
                }
                maxListener.onRewardedAdLoadFailed(toMaxError(code));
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
                // Same null-error fallback to code 0 as the load-failure path.
                int code = 0;
                if (error != null) {
                    code = error.getCode();
                }
                maxListener.onRewardedAdDisplayFailed(toMaxError(code));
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

        @Override
        public void onRewardedVideoAdRewarded(String placementId) {
            if (maxListener != null) {
                // MAX gets its default reward; no reward details from Dravivan are passed on.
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
                // A Dravivan close is reported to MAX as the ad being hidden.
                maxListener.onRewardedAdHidden();
            }
        }
    }

    // Maps a Dravivan error code to the matching MAX adapter error, keeping the original code.
    private static MaxAdapterError toMaxError(int dravivanError) {
        MaxAdapterError maxError;

        // Several Dravivan codes can share one category: 111, 132 and 133 all give
        // INVALID_CONFIGURATION, so 132 yields INVALID_CONFIGURATION carrying 132, and 135 yields
        // BAD_REQUEST carrying 135.
        switch (dravivanError) {
            case 111:
            case 132:
            case 133:
                maxError = MaxAdapterError.INVALID_CONFIGURATION;
                break;
            case 121:
                maxError = MaxAdapterError.NO_CONNECTION;
                break;
            case 131:
                maxError = MaxAdapterError.SERVER_ERROR;
                break;
            case 135:
                maxError = MaxAdapterError.BAD_REQUEST;
                break;
            case 151:
                maxError = MaxAdapterError.INTERNAL_ERROR;
                break;
            default:
                maxError = MaxAdapterError.UNSPECIFIED;
                break;
        }

        // The MAX code and message come from the mapped category, and the Dravivan code is kept as
        // the third-party code. For example, 121 becomes NO_CONNECTION carrying 121, and an
        // unmapped code such as 0 becomes UNSPECIFIED carrying 0.
        return new MaxAdapterError(maxError.getErrorCode(), maxError.getErrorMessage(), dravivanError, "");
    }

}
