/*
 * Bridges AppLovin MAX mediation to the wrapped ad SDK. MAX calls initialize, then load and show
 * methods for the banner, interstitial, rewarded and native formats, and each one forwards to the
 * SDK's BannerAd, InterstitialAd, RewardedVideoAd or native adapter classes. SDK callbacks come
 * back through inner listener classes. These report an analytics event through AdsUtil and convert
 * error codes through Utils into MaxAdapterError values before they notify the MAX listener. The
 * init flag is static and shared by every adapter instance, while the banner, the native banner
 * adapter and the last interstitial or rewarded placement are per-instance fields that onDestroy
 * releases.
 */
package com.dravivan.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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
import com.dravivan.sdk.ad.banner.BannerAdOptions;
import com.dravivan.sdk.ad.interstitial.InterstitialAd;
import com.dravivan.sdk.ad.interstitial.InterstitialAdListener;
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.ad.video.RewardedVideoAd;
import com.dravivan.sdk.ad.video.RewardedVideoListener;
import com.dravivan.sdk.core.InitCallback;
import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.mediation.max.BuildConfig;
import com.dravivan.sdk.utils.log.AdLog;
import com.dravivan.sdk.utils.log.DeveloperLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class DravivanMediationAdapter
        extends MediationAdapterBase
        implements MaxAdViewAdapter, MaxInterstitialAdapter, MaxRewardedAdapter, MaxNativeAdAdapter {
    // Status of whether Dravivan has been initialized or not
    private static final AtomicBoolean initialized = new AtomicBoolean();

    private static final String BANNER_TEST_AD_ID = "testw6vs28auh3";

    /**
     * Each loadAdViewAd replaces this reference; onDestroy destroys the BannerAd held here, and
     * the native banner of the last loadNativeAd.
     */
    private BannerAd adView;
    /**
     * Holds only the adapter from the most recent loadNativeAd that asked for a banner. Plain
     * NativeAdapter objects stay local to loadNativeAd and are never stored.
     */
    private NativeBannerAdapter nativetoBannerAdapter;
    /**
     * Both loadInterstitialAd and loadRewardedAd write this field, so it holds whichever placement
     * was loaded last. onDestroy passes it to both RewardedVideoAd.destroy and
     * InterstitialAd.destroy.
     */
    private String placementId;

    public DravivanMediationAdapter(final AppLovinSdk sdk) {
        super(sdk);
    }

    /**
     * Builds a new map, sets mediation to max, then copies the caller's extras over it, so a
     * caller key named mediation replaces the tag and the source map is left unchanged. Example:
     * {can_close_ad=true} gives {mediation=max, can_close_ad=true}, and null gives just
     * {mediation=max}.
     */
    private Map<String, Object> createLocalExtra(Map<String, Object> srcParams) {
        Map<String, Object> localExtra = new HashMap<>();
        localExtra.put("mediation", "max");
        if (srcParams != null) {
            localExtra.putAll(srcParams);
        }
        return localExtra;
    }

    @Override
    public void initialize(final MaxAdapterInitializationParameters maxAdapterInitializationParameters, final Activity activity, final OnCompletionListener onCompletionListener) {

        // Debug logging is switched on for every initialize call, including calls made after the
        // SDK is already up.
        AdLog.getSingleton().isDebug(true);
        // if app has already initialized the SDK, no need to initialize again
        if (!initialized.get()) {
            AdLog.getSingleton().LogD("[Max] initialize zDravivan");

            d("Initializing Dravivan SDK...");

            // The app key is read from the MAX server parameter app_id. A missing key gives null,
            // which goes to the builder as it is, and a value that is not a String throws
            // ClassCastException at the cast.
            final String appKey = (String) maxAdapterInitializationParameters.getServerParameters().get("app_id");
            DeveloperLog.LogD("DravivanMediationAdapter init, appKey = " + appKey);

            // Init carries no extras other than the mediation tag, because createLocalExtra gets
            // null here.
            final InitConfiguration initConfiguration = new InitConfiguration.Builder()
                    .appKey(appKey)
                    .localExtra(createLocalExtra(null))
                    .logEnable(true)
                    .build();

            // Prefers the activity's application context and falls back to the base class's
            // application context when MAX passes no activity.
            Context context = null;
            if (activity != null) {
                context = activity.getApplicationContext();
            } else {
                context = getApplicationContext();
            }
            // Runs before DravivanAds.init, so consent is updated ahead of initialization.
            Utils.updateConsentStatus(context);

            // Completion reaches MAX only from the SDK callback. Because the flag is set only on
            // success, the next initialize call after a failure tries again.
            DravivanAds.init(initConfiguration, new InitCallback() {
                @Override
                public void onSuccess() {
                    initialized.set(true);
                    // Success is reported with event 203 and an empty message. The error path
                    // reports 204 with the error text.
                    AdsUtil.reportInitEventWithAdapter(203, "max", appKey, "");
                    onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, "");
                }

                @Override
                public void onError(com.dravivan.sdk.utils.error.InternalError result) {
                    initialized.set(false);
                    // A null error leaves the message empty instead of producing the string
                    // "null".
                    String msg = "";
                    if(result != null){
                        msg = result.toString();
                    }
                    AdsUtil.reportInitEventWithAdapter(204, "max", appKey, msg);  
                    onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, msg);
                }
            });
        } else {
            // On this path success is reported at once, with a null message rather than the empty
            // string that the callback path uses.
            onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null);
        }
    }

    /**
     * Builds a new BannerAd for each request and stores it in adView, replacing any earlier one,
     * and load results arrive through AdViewListener. Any exception thrown while building or
     * loading becomes a load failure with code 151, converted by Utils.toMaxLoadError.
     */
    @Override
    public void loadAdViewAd(final MaxAdapterResponseParameters maxAdapterResponseParameters, final MaxAdFormat maxAdFormat, final Activity activity, final MaxAdViewAdapterListener listener) {
        String adId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
        // Event 201 is reported before any work is done. The listener later reports 205 when the
        // ad is ready or 206 when it fails. The third argument is 1 on every banner path, 2 on
        // interstitial, 3 on rewarded and 4 on native.
        AdsUtil.reportEventWithAdapter(adId, 201, 1, "max");

        AdLog.getSingleton().LogD("[Max] loadAdViewAd, id = " + adId);

        d("Loading " + maxAdFormat.getLabel() + " AdView ad for placement: " + adId + "...");
        try {
            Map<String, Object> localExtras = maxAdapterResponseParameters.getLocalExtraParameters();
            // can_close_ad takes effect only when the local extra is a Boolean. Any other type, or
            // a missing key, leaves it false.
            boolean canCloseAd = false;
            if(localExtras != null){
                Object canCloseObject = localExtras.get("can_close_ad");
                if(canCloseObject!= null && canCloseObject instanceof Boolean){
                    canCloseAd = (Boolean)canCloseObject;
                }
            }

            BannerAdOptions adOptions = new BannerAdOptions.Builder(adId).setCanCloseAd(canCloseAd).build();
            // A null activity throws NullPointerException here, and the catch below turns that
            // into a load failure.
            adView = new BannerAd(activity.getApplicationContext(), adOptions);
            adView.setLocalExtra(createLocalExtra(localExtras));
            // The listener is attached before loadAd, so callbacks raised by this load reach the
            // MAX listener.
            adView.setAdListener(new AdViewListener(listener));
            adView.loadAd();
        } catch (Exception e) {
            final String msg = "Unkown exception:" + e.getMessage();
            AdsUtil.reportErrorEventWithAdapter(adId, 206, 1, "max", msg);
            if (listener != null) {
                final MaxAdapterError adapterError = Utils.toMaxLoadError(151);
                listener.onAdViewAdLoadFailed(adapterError);
            }
        }
    }

    /**
     * A non-static inner class, so its callbacks can read the adapter's current adView field. It
     * forwards each SDK banner event to MAX and reports most of them to AdsUtil.
     */
    private class AdViewListener extends BannerAdListener {
        final MaxAdViewAdapterListener listener;

        AdViewListener(final MaxAdViewAdapterListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBannerAdReady(String placementId, View view) {
            d("AdView loaded");
            AdsUtil.reportEventWithAdapter(placementId, 205, 1, "max");

            AdLog.getSingleton().LogD("[Max] onBannerAdReady, placementId = " + placementId);

            // Passes the adapter's current adView field, which is the BannerAd itself, rather than
            // the view argument of this callback.
            listener.onAdViewAdLoaded(adView);
        }

        @Override
        public void onBannerAdFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
            // When the SDK supplies no error object, code 0 and an empty message are used, so
            // Utils.toMaxLoadError still gets a code.
            int errorCode = 0;
            String errorMsg = "";
            if(error != null){
                errorCode = error.getCode();
                errorMsg = error.getMessage();
            }
            AdsUtil.reportErrorEventWithAdapter(placementId, 206, 1, "max", errorMsg);

            AdLog.getSingleton().LogD("[Max] onBannerAdFailed, placementId = " + placementId + " error = " + error);
            final MaxAdapterError adapterError = Utils.toMaxLoadError(errorCode);
            e("AdView failed to load with error " + error);
            if (listener != null) listener.onAdViewAdLoadFailed(adapterError);
        }

        @Override
        public void onBannerAdClicked(String placementId) {
            d("AdView clicked");
            AdLog.getSingleton().LogD("[Max] onBannerAdClicked, placementId = " + placementId);
            AdsUtil.reportEventWithAdapter(placementId, 209, 1, "max");

            if (listener != null) listener.onAdViewAdClicked();
        }

        @Override
        public void onBannerAdShow(String placementId) {
            // Display is reported with event 207, and clicks with 209 just above.
            AdLog.getSingleton().LogD("[Max] onBannerAdShow, placementId = " + placementId);
            AdsUtil.reportEventWithAdapter(placementId, 207, 1, "max");

            if (listener != null) listener.onAdViewAdDisplayed();
        }

        @Override
        public void onBannerAdShowFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
            d("AdView clicked");   

            String errorMsg = "";
            if(error != null){
                errorMsg = error.getMessage();
            }
            AdsUtil.reportErrorEventWithAdapter(placementId, 208, 1, "max", errorMsg);
        }

        /**
         * Closing the banner maps to MAX's hidden callback, and no analytics event is reported.
         */
        @Override
        public void onBannerAdClosed(String placementId) {
            if (listener != null) listener.onAdViewAdHidden();
        }
    }

    /**
     * Interstitials go through static InterstitialAd calls keyed by placement id, so the extras
     * and the listener are registered under that id before loadAd. The id is also stored in
     * placementId for onDestroy.
     */
    @Override
    public void loadInterstitialAd(final MaxAdapterResponseParameters maxAdapterResponseParameters, final Activity activity, final MaxInterstitialAdapterListener listener) {
        String adId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
        placementId = adId;
        AdsUtil.reportEventWithAdapter(adId, 201, 2, "max");
        AdLog.getSingleton().LogD("[Max] loadInterstitialAd, id = " + adId);

        try {
            InterstitialAd.setLocalExtra(adId, createLocalExtra(maxAdapterResponseParameters.getLocalExtraParameters()));
            InterstitialAd.setAdListener(adId, new InterstitialListenerAdapter(listener));
            InterstitialAd.loadAd(adId);
        } catch (Exception e) {
            final String msg = "Unkown exception:" + e.getMessage();
            AdsUtil.reportErrorEventWithAdapter(adId, 206, 2, "max", msg);
            if (listener != null) {
                final MaxAdapterError adapterError = Utils.toMaxLoadError(151);
                listener.onInterstitialAdLoadFailed(adapterError);
            }
        }
    }

    /**
     * Fails straight away with show error 305 if the SDK has no ready ad for this placement.
     * Otherwise it registers a listener that wraps the MAX listener passed for this show, then
     * shows the ad, so display, click and close events go to that listener.
     */
    @Override
    public void showInterstitialAd(final MaxAdapterResponseParameters maxAdapterResponseParameters, final Activity activity, final MaxInterstitialAdapterListener listener) {
        
        String adId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
        // Event 202 is reported for every show request, before the readiness check.
        AdsUtil.reportEventWithAdapter(adId, 202, 2, "max");
        AdLog.getSingleton().LogD("[Max] showInterstitialAd, id = " + adId);
        if(InterstitialAd.isReady(adId) == false){
            if (listener != null) {
                final MaxAdapterError error = Utils.toMaxShowError(305);
                listener.onInterstitialAdDisplayFailed(error);
            }
            return;
        }
        
        InterstitialAd.setAdListener(adId, new InterstitialListenerAdapter(listener));
        InterstitialAd.showAd(adId);
    }

    /**
     * Maps interstitial callbacks onto MAX's listener. SDK error codes go through toMaxLoadError
     * for load failures and toMaxShowError for display failures. With a null MAX listener, each
     * callback only reports its event.
     */
    private class InterstitialListenerAdapter extends InterstitialAdListener {
        private MaxInterstitialAdapterListener maxListener;
        public InterstitialListenerAdapter(MaxInterstitialAdapterListener adapterListener) {
            maxListener = adapterListener;
        }
        @Override
        public void onAdLoadSuccess(String placementId) {
            AdsUtil.reportEventWithAdapter(placementId, 205, 2, "max");
            AdLog.getSingleton().LogD("[Max] onAdLoadSuccess, placementId = " + placementId);
            if (maxListener != null) maxListener.onInterstitialAdLoaded();
        }

        @Override
        public void onAdLoadFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
            int errorCode = 0;
            String errorMsg = "";
            if(error != null){
                errorCode = error.getCode();
                errorMsg = error.getMessage();
            }
            AdsUtil.reportErrorEventWithAdapter(placementId, 206, 2, "max", errorMsg);

            AdLog.getSingleton().LogD("[Max] onAdLoadFailed, placementId = " + placementId + " error = " + error);
            if (maxListener != null) maxListener.onInterstitialAdLoadFailed(Utils.toMaxLoadError(errorCode));
        }

        @Override
        public void onAdDisplayed(String placementId) {
            AdsUtil.reportEventWithAdapter(placementId, 207, 2, "max");
            if (maxListener != null) maxListener.onInterstitialAdDisplayed();
        }

        @Override
        public void onAdDisplayFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
            // As on load, a missing error object gives code 0 and an empty message before
            // conversion to a MAX show error.
            int errorCode = 0;
            String errorMsg = "";
            if(error != null){
                errorCode = error.getCode();
                errorMsg = error.getMessage();
            }
            AdsUtil.reportErrorEventWithAdapter(placementId, 208, 2, "max", errorMsg);
            if (maxListener != null) maxListener.onInterstitialAdDisplayFailed(Utils.toMaxShowError(errorCode));
        }

        @Override
        public void onAdClicked(String placementId) {
            AdsUtil.reportEventWithAdapter(placementId, 209, 2, "max");
            if (maxListener != null) maxListener.onInterstitialAdClicked();
        }

        @Override
        public void onAdClosed(String placementId) {
            if (maxListener != null) maxListener.onInterstitialAdHidden();
        }
    }

    /**
     * Follows the same flow as loadInterstitialAd through RewardedVideoAd's static API, with 3 as
     * the format value, and it also overwrites placementId.
     */
    @Override
    public void loadRewardedAd(final MaxAdapterResponseParameters maxAdapterResponseParameters, final Activity activity, final MaxRewardedAdapterListener listener) {
        String adId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
        placementId = adId;
        AdsUtil.reportEventWithAdapter(adId, 201, 3, "max");
        AdLog.getSingleton().LogD("[Max] loadRewardedAd, id = " + adId);
        
        try{
            RewardedVideoAd.setLocalExtra(adId, createLocalExtra(maxAdapterResponseParameters.getLocalExtraParameters()));
            RewardedVideoAd.setAdListener(adId, new RewardedVideoListenerAdapter(listener));
            RewardedVideoAd.loadAd(adId);
        } catch (Exception e) {
            final String msg = "Unkown exception:" + e.getMessage();
            AdsUtil.reportErrorEventWithAdapter(adId, 206, 3, "max", msg);
            if (listener != null) {
                final MaxAdapterError adapterError = Utils.toMaxLoadError(151);
                listener.onRewardedAdLoadFailed(adapterError);
            }
        }
    }

    /**
     * Uses the same readiness check, error 305 and listener swap as showInterstitialAd, but
     * through RewardedVideoAd.
     */
    @Override
    public void showRewardedAd(final MaxAdapterResponseParameters maxAdapterResponseParameters, final Activity activity, final MaxRewardedAdapterListener listener) {
        String adId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
        AdsUtil.reportEventWithAdapter(adId, 202, 3, "max");
        AdLog.getSingleton().LogD("[Max] showRewardedAd, id = " + adId);
        if(RewardedVideoAd.isReady(adId) == false){
            if (listener != null) {
                final MaxAdapterError error = Utils.toMaxShowError(305);
                listener.onRewardedAdDisplayFailed(error);
            }
            return;
        }
        RewardedVideoAd.setAdListener(adId, new RewardedVideoListenerAdapter(listener));
        RewardedVideoAd.showAd(adId);
    }

    /**
     * A static nested class, unlike the other two listeners, because it reads no adapter state. It
     * maps rewarded-video callbacks onto MAX's rewarded listener.
     */
    private static class RewardedVideoListenerAdapter extends RewardedVideoListener {

        private MaxRewardedAdapterListener maxListener;
        public RewardedVideoListenerAdapter(MaxRewardedAdapterListener maxListener){
            this.maxListener = maxListener;
        }

        @Override
        public void onRewardedVideoAdLoadSuccess(String placementId) {
            AdsUtil.reportEventWithAdapter(placementId, 205, 3, "max");
            AdLog.getSingleton().LogD("[Max] onAdLoadSuccess, placementId = " + placementId);
            if (maxListener != null) maxListener.onRewardedAdLoaded();
        }

        @Override
        public void onRewardedVideoAdLoadFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
            int errorCode = 0;
            String errorMsg = "";
            if(error != null){
                errorCode = error.getCode();
                errorMsg = error.getMessage();
            }
            AdsUtil.reportErrorEventWithAdapter(placementId, 206, 3, "max", errorMsg);

            AdLog.getSingleton().LogD("[Max] onAdLoadFailed, placementId = " + placementId + " error = " + error);
            if (maxListener != null) maxListener.onRewardedAdLoadFailed(Utils.toMaxLoadError(errorCode));
        }

        @Override
        public void onRewardedVideoAdShowed(String placementId) {
            AdsUtil.reportEventWithAdapter(placementId, 207, 3, "max");
            if (maxListener != null) maxListener.onRewardedAdDisplayed();
        }

        @Override
        public void onRewardedVideoAdShowFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
            int errorCode = 0;
            String errorMsg = "";
            if(error != null){
                errorCode = error.getCode();
                errorMsg = error.getMessage();
            }
            AdsUtil.reportErrorEventWithAdapter(placementId, 208, 3, "max", errorMsg);

            if (maxListener != null)
                maxListener.onRewardedAdDisplayFailed(Utils.toMaxShowError(errorCode));
        }

        /**
         * Start and completion produce no MAX call. MAX learns of the display through
         * onRewardedVideoAdShowed and of the reward through onRewardedVideoAdRewarded.
         */
        @Override
        public void onRewardedVideoAdStarted(String placementId) {

        }

        @Override
        public void onRewardedVideoAdCompleted(String placementId) {

        }

        @Override
        public void onRewardedVideoAdRewarded(String placementId) {
            // The reward handed to MAX is MaxRewardImpl's default; no amount or label from the SDK
            // is passed along.
            if (maxListener != null) maxListener.onUserRewarded(MaxRewardImpl.createDefault());
        }

        @Override
        public void onRewardedVideoAdClicked(String placementId) {
            AdsUtil.reportEventWithAdapter(placementId, 209, 3, "max");
            if (maxListener != null) maxListener.onRewardedAdClicked();
        }

        @Override
        public void onRewardedVideoAdClosed(String placementId) {
            if (maxListener != null) maxListener.onRewardedAdHidden();
        }
    }

    /**
     * Chooses between two adapters using the custom parameter adType. The exact, case-sensitive
     * value Banner selects NativeBannerAdapter, which is kept for onDestroy. Any other value,
     * including a missing key, selects a NativeAdapter that is not kept. A null custom-parameter
     * bundle throws and is reported as a load failure.
     */
    @Override
    public void loadNativeAd(final MaxAdapterResponseParameters parameters, final Activity activity, final MaxNativeAdAdapterListener listener) {
        String adId = parameters.getThirdPartyAdPlacementId();
        AdsUtil.reportEventWithAdapter(adId, 201, 4, "max");

        try {
            Bundle customParameter = parameters.getCustomParameters();
            AdLog.getSingleton().LogD("[Max] loadNativeAd, id = " + adId + ", customParameter=" + customParameter);
            // Bundle.getString returns null for a missing key, and the null check on the next line
            // sends that case to NativeAdapter.
            String adType = customParameter.getString("adType");
            if(adType != null && adType.equals("Banner")) {
                nativetoBannerAdapter = new NativeBannerAdapter(parameters, activity, listener);
                nativetoBannerAdapter.loadAd();
            } else {
                NativeAdapter nativeAdapter = new NativeAdapter(parameters, activity, listener);
                nativeAdapter.loadAd();
            }
        } catch (Exception e) {
            e.printStackTrace(); 
            final String msg = "Unkown exception:" + e.getMessage();
            DeveloperLog.LogD("loadCustomNetworkAd, Exception = " + e);
            AdsUtil.reportErrorEventWithAdapter(adId, 206, 4, "max", msg);
            // Unlike the other formats, a caught exception here maps to load error code 0 rather
            // than 151.
            listener.onNativeAdLoadFailed(Utils.toMaxLoadError(0));
        }

    }

    @Override
    public String getSdkVersion() {
        // MAX gets the network SDK version from the SDK itself and the adapter version from the
        // build config below.
        return DravivanAds.getSDKVersion();
    }

    @Override
    public String getAdapterVersion() {
        return BuildConfig.ADAPTER_VERSION;
    }

    /**
     * Releases this instance's resources: the last banner, the last native banner adapter, and the
     * interstitial and rewarded ads under the last stored placement id. The banner and native
     * fields are set to null, so a second onDestroy skips them.
     */
    @Override
    public void onDestroy() {
        log("Destroy called for adapter " + this);   

        if (adView != null) {
            adView.destroy();
            // The listener is cleared after destroy, so events from the destroyed banner no longer
            // reach AdViewListener.
            adView.setAdListener(null);
            adView = null;
        }
        if (nativetoBannerAdapter != null) {
            nativetoBannerAdapter.destroy();
            nativetoBannerAdapter = null;
        }

        // Both destroy calls get the same id because one field serves both formats, and
        // placementId itself is not cleared.
        if (placementId != null) {
            RewardedVideoAd.destroy(placementId);
            InterstitialAd.destroy(placementId);
        }
    }

}
