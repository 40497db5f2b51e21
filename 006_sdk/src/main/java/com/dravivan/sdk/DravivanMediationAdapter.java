/*
 * Bridges AppLovin MAX mediation to the Dravivan ad SDK for banner, interstitial and rewarded ads.
 * MAX first calls initialize, which starts the SDK once per process behind a static flag, then
 * calls the load and show methods for each format. Each load registers a listener wrapper that
 * turns SDK callbacks into MAX listener calls and sends adapter events whose JSON payload is built
 * by getAdTypeDes. Interstitial and rewarded ads go through static SDK calls keyed by placement
 * id, while the banner object lives in an instance field. The placement ids saved during loads are
 * what onDestroy uses to release SDK resources.
 */
package com.dravivan.sdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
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
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.sdk.AppLovinSdk;
import com.dravivan.sdk.ad.banner.BannerAd;
import com.dravivan.sdk.ad.banner.BannerAdListener;
import com.dravivan.sdk.ad.banner.BannerAdOptions;
import com.dravivan.sdk.ad.interstitial.InterstitialAd;
import com.dravivan.sdk.ad.interstitial.InterstitialAdListener;
import com.dravivan.sdk.ad.video.RewardedVideoAd;
import com.dravivan.sdk.ad.video.RewardedVideoListener;
import com.dravivan.sdk.core.InitCallback;
import com.dravivan.sdk.core.DravivanAds;
import com.zmaticoo.sdk.ads.rewardads.DravivanRewardInfo;
import com.zmaticoo.sdk.base.common.DravivanIds;
import com.zmaticoo.sdk.base.common.ZDravivanAds;
import com.zmaticoo.sdk.base.common.logging.log.AdLog;
import com.zmaticoo.sdk.flow.model.ComponentError;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * One adapter type serves all three MAX formats, so the fields below hold per-format state for
 * whichever formats this instance has loaded.
 */
public class DravivanMediationAdapter extends MediationAdapterBase
        implements MaxInterstitialAdapter, MaxRewardedAdapter, MaxAdViewAdapter {

    /**
     * Static, so every adapter instance shares it. It becomes true only in the SDK's success
     * callback, which means a call that arrives while an earlier init is still pending takes the
     * init path again.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean();
    /**
     * Interstitial placement id from the latest loadInterstitialAd. The interstitial event reports
     * and onDestroy read it.
     */
    private String unitId;
    /**
     * Rewarded placement id from the latest loadRewardedAd. onDestroy reads it to tear down the
     * rewarded ad.
     */
    private String rewardUnitId;
    /**
     * Banner from the latest loadAdViewAd. Each load replaces it, and onBannerAdReady hands this
     * field, not the SDK's view argument, to MAX.
     */
    private BannerAd adView;

    public DravivanMediationAdapter(AppLovinSdk appLovinSdk) {
        super(appLovinSdk);
    }

    /**
     * Builds a new map so the caller's map is never changed. "source" is written before putAll, so
     * a caller's own "source" key wins: {"source":"app","k":1} gives source app. A null input
     * gives just {"source":"max"}.
     */
    private Map<String, Object> createLocalExtra(Map<String, Object> srcParams) {
        Map<String, Object> extras = new HashMap<>();
        extras.put("source", "max");
        if (null != srcParams) {
            extras.putAll(srcParams);
        }

        return extras;
    }

    @Override
    public void initialize(MaxAdapterInitializationParameters maxAdapterInitializationParameters, Activity activity, final MaxAdapter.OnCompletionListener onCompletionListener) {

        // Turns on SDK debug logging on every call, including calls made after initialization has
        // finished.
        AdLog.getSingleton().isDebug(true);

        // When the shared flag is already set, the else branch reports success right away and
        // skips SDK init.
        if (!initialized.get()) {
            // The app key comes from the MAX server parameter "app_id". If it is absent, a null
            // key is passed to the builder.
            String appId = (String) maxAdapterInitializationParameters.getServerParameters().get("app_id");

            AdLog.getSingleton().LogD("[Max] initialize zDravivan appKey = " + appId);

            // Logging is forced on, and the local extras carry only source=max because no caller
            // extras exist at init time.
            InitConfiguration configuration = new InitConfiguration.Builder()
                    .appKey(appId)
                    .localExtra(createLocalExtra(null))
                    .logEnable(true)
                    .build();

            // Prefers the activity's application context and falls back to the adapter base's
            // context when MAX passes no activity. Only the do-not-track call below uses it.
            Context context = (null != activity) ? activity.getApplicationContext() : getApplicationContext();

            // Consent is forwarded before DravivanAds.init so the SDK has it when it starts. A
            // null value means MAX knows nothing, so nothing is set. Any exception is swallowed so
            // that init still runs.
            try {
                Boolean hasUserConsent = maxAdapterInitializationParameters.hasUserConsent();
                if (null != hasUserConsent) {
                    AdLog.getSingleton().LogD("[Max] hasUserConsent = " + hasUserConsent);
                    DravivanAds.setGDPRConsent(hasUserConsent);
                }
            } catch (Exception e) {

            }

            // The do-not-sell flag becomes an int for the SDK: true gives 1 and false gives 0. A
            // null value leaves the SDK untouched, and exceptions are swallowed as above.
            try {
                Boolean isDoNotSell = maxAdapterInitializationParameters.isDoNotSell();
                if (null != isDoNotSell) {
                    AdLog.getSingleton().LogD("[Max] isDoNotSell = " + isDoNotSell);
                    DravivanAds.setDoNotTrackStatus(context, isDoNotSell ? 1 : 0);
                }
            } catch (Exception e) {

            }

            DravivanAds.init(configuration, new InitCallback() {
                @Override
                public void onSuccess() {
                    AdLog.getSingleton().LogD("[Max] initialize success");
                    // The flag is set before MAX is told, so an initialize call made from inside
                    // the completion listener takes the already-initialized path.
                    initialized.set(true);
                    onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, "");
                }

                @Override
                public void onError(ComponentError result) {
                    AdLog.getSingleton().LogD("[Max] initialize error");

                    // Clears the flag so that the next initialize call tries SDK init again.
                    initialized.set(false);
                    // A null SDK error is reported to MAX as an empty message instead of the text
                    // "null".
                    String error = "";
                    if (null != result) {
                        error = result.toString();
                    }

                    onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, error);
                }
            });
        } else {
            // The already-initialized path passes null as the message, while the success callback
            // above passes "".
            onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null);
        }
    }

    @Override
    public void loadAdViewAd(MaxAdapterResponseParameters maxAdapterResponseParameters, MaxAdFormat maxAdFormat, Activity activity, MaxAdViewAdapterListener maxAdViewAdapterListener) {
        String id = maxAdapterResponseParameters.getThirdPartyAdPlacementId();

        AdLog.getSingleton().LogD("[Max] loadAdViewAd, id = " + id);

        try {

            // Reports the load attempt before anything that can throw, so the event is sent even
            // when the load fails at once.
            ZDravivanAds.adapterEventReport("adapter_load", getAdTypeDes(TYPE_BANNER, id));

            Map<String, Object> localExtras = maxAdapterResponseParameters.getLocalExtraParameters();
            // can_close_ad is honoured only when the local extra is an actual Boolean. A String
            // "true" or a missing key both leave it false.
            boolean canCloseAd = false;
            if (localExtras != null) {
                Object canCloseObject = localExtras.get("can_close_ad");
                if (canCloseObject != null) {
                    if (canCloseObject instanceof Boolean) {
                        canCloseAd = (boolean) canCloseObject;
                    }
                }
            }
            BannerAdOptions bannerAdOptions = new BannerAdOptions.Builder(id).setCanCloseAd(canCloseAd).build();

            // Dereferences activity, so a null activity throws here. The catch then reports a load
            // failure to MAX.
            adView = new BannerAd(activity.getApplicationContext(), bannerAdOptions);
            // MAX local extras are copied into the SDK extras next to source=max, and a caller's
            // "source" key takes precedence.
            adView.setLocalExtra(createLocalExtra(localExtras));
            // The listener must be attached before loadAd so that a synchronous ready or failure
            // callback is not missed.
            adView.setAdListener(new AdViewListener(maxAdViewAdapterListener));
            adView.loadAd();

        } catch (Exception e) {

            if (maxAdViewAdapterListener != null) {
                // Any exception during setup is reported to MAX as a load error built from the
                // fixed code 20106.
                MaxAdapterError maxError = Utils.toMaxLoadError(20106);
                maxAdViewAdapterListener.onAdViewAdLoadFailed(maxError);
            }
        }
    }

    /**
     * Inner class so the callbacks can read the adapter's adView field and getAdTypeDes. Each
     * callback notifies MAX first, then logs and reports, and swallows any exception so an SDK
     * callback never throws.
     */
    private class AdViewListener extends BannerAdListener {

        final MaxAdViewAdapterListener listener;

        AdViewListener(MaxAdViewAdapterListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBannerAdReady(DravivanIds ids, View sdkAdView) {
            try {

                if (listener != null) {
                    // Passes the adapter's current banner to MAX as the view to show. That is the
                    // banner created by the most recent loadAdViewAd.
                    listener.onAdViewAdLoaded(adView);
                }

                AdLog.getSingleton().LogD("[Max] onBannerAdReady, placementId = " + ids.getUnitId());
                // When no MAX listener was supplied, the report gets a " maxLister is null" msg so
                // the missing notification shows in events. An empty string makes getAdTypeDes
                // leave msg out.
                String lisMsg = "";
                if (listener == null) {
                    lisMsg = " maxLister is null";
                }
                ZDravivanAds.adapterEventReport("adapter_load_success", getAdTypeDes(TYPE_BANNER, ids.getUnitId(), lisMsg));
            } catch (Exception exception) {

            }
        }

        @Override
        public void onBannerAdFailed(DravivanIds ids, ComponentError error) {

            try {

                // The SDK error code goes through Utils.toMaxLoadError before reaching MAX.
                MaxAdapterError maxError = Utils.toMaxLoadError(error.getErrorCode());

                if (listener != null) {
                    listener.onAdViewAdLoadFailed(maxError);
                }

                AdLog.getSingleton().LogD("[Max] onBannerAdFailed, placementId = " + ids.getUnitId() + " error = " + error);
                String lisMsg = "";
                if (listener == null) {
                    lisMsg = " maxLister is null";
                }
                ZDravivanAds.adapterEventReport("adapter_load_failed", getAdTypeDes(TYPE_BANNER, ids.getUnitId(), lisMsg));
            } catch (Exception exception) {

            }
        }

        @Override
        public void onBannerAdClicked(DravivanIds ids) {

            try {

                if (listener != null) {
                    listener.onAdViewAdClicked();
                }

                AdLog.getSingleton().LogD("[Max] onBannerAdClicked, placementId = " + ids.getUnitId());
                String lisMsg = "";
                if (listener == null) {
                    lisMsg = " maxLister is null";
                }
                ZDravivanAds.adapterEventReport("adapter_click", getAdTypeDes(TYPE_BANNER, ids.getUnitId(), lisMsg));
            } catch (Exception exception) {

            }
        }

        @Override
        public void onBannerAdShow(DravivanIds ids) {

            try {

                if (listener != null) {
                    listener.onAdViewAdDisplayed();
                }
                AdLog.getSingleton().LogD("[Max] onBannerAdShow, placementId = " + ids.getUnitId());
                String lisMsg = "";
                if (listener == null) {
                    lisMsg = " maxLister is null";
                }
                ZDravivanAds.adapterEventReport("adapter_imp", getAdTypeDes(TYPE_BANNER, ids.getUnitId(), lisMsg));
            } catch (Exception exception) {

            }
        }

        @Override
        public void onBannerAdShowFailed(DravivanIds ids, ComponentError error) {

            try {

                // A display failure is turned into a MAX error with toMaxLoadError, while the
                // interstitial and rewarded show paths use toMaxShowError.
                MaxAdapterError maxError = Utils.toMaxLoadError(error.getErrorCode());

                if (listener != null) {
                    listener.onAdViewAdDisplayFailed(maxError);
                }
                AdLog.getSingleton().LogD("[Max] onBannerAdShowFailed, placementId = " + ids.getUnitId() + " error=" + error);
                String lisMsg = "";
                if (listener == null) {
                    lisMsg = " maxLister is null";
                }
                ZDravivanAds.adapterEventReport("adapter_show_failed", getAdTypeDes(TYPE_BANNER, ids.getUnitId(), lisMsg));
            } catch (Exception exception) {

            }
        }

        /**
         * The close callback only logs and tells MAX the banner is hidden. No adapter event is
         * reported for it.
         */
        @Override
        public void onBannerAdClosed(DravivanIds ids) {
            try {

                AdLog.getSingleton().LogD("[Max] onBannerAdClosed, placementId = " + ids.getUnitId());

                if (listener != null) {
                    listener.onAdViewAdHidden();
                }

            } catch (Exception exception) {

            }
        }
    }

    @Override
    public void loadInterstitialAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxInterstitialAdapterListener maxInterstitialAdapterListener) {
        String id = maxAdapterResponseParameters.getThirdPartyAdPlacementId();

        // Saves the placement id so later interstitial reports and onDestroy can use it.
        unitId = id;
        ZDravivanAds.adapterEventReport("adapter_load", getAdTypeDes(TYPE_INTERSTITIAL, unitId));


        AdLog.getSingleton().LogD("[Max] loadInterstitialAd, id = " + id);

        try {
            // The SDK keys listeners by placement id, so this registration replaces any earlier
            // listener for the same id.
            InterstitialAd.setAdListener(id, new InterstitialListenerAdapter(maxInterstitialAdapterListener));
            // MAX local extras are merged after source=max, so a caller's "source" key takes
            // precedence.
            InterstitialAd.loadAd(id, createLocalExtra(maxAdapterResponseParameters.getLocalExtraParameters()));
        } catch (Exception exception) {
            if (null != maxInterstitialAdapterListener) {
                // A synchronous exception in setup or load is reported as a load failure with the
                // fixed code 20106.
                MaxAdapterError maxError = Utils.toMaxLoadError(20106);
                maxInterstitialAdapterListener.onInterstitialAdLoadFailed(maxError);
            }
        }
    }

    @Override
    public void showInterstitialAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxInterstitialAdapterListener maxInterstitialAdapterListener) {

        String id = maxAdapterResponseParameters.getThirdPartyAdPlacementId();

        AdLog.getSingleton().LogD("[Max] showInterstitialAd, id = " + id);

        // The show report carries the saved unitId field, not the id read above.
        ZDravivanAds.adapterEventReport("adapter_show", getAdTypeDes(TYPE_INTERSTITIAL, unitId));

        // Checks readiness first. When the ad is not ready, MAX gets a display failure built from
        // the fixed code 30101, and showAd is never called.
        if (!InterstitialAd.isReady(id)) {

            if (null != maxInterstitialAdapterListener) {
                MaxAdapterError maxError = Utils.toMaxShowError(30101);
                maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(maxError);
            }

            return;
        }

        // Registers a fresh wrapper around the show-time MAX listener, which may differ from the
        // one given at load. Display, click and close callbacks then reach the listener that asked
        // for the show.
        InterstitialAd.setAdListener(id, new InterstitialListenerAdapter(maxInterstitialAdapterListener));
        InterstitialAd.showAd(id);
    }

    /**
     * Unlike the banner wrapper, these callbacks report the event before notifying MAX and catch
     * Throwable, not just Exception. Their reports use the adapter's unitId field instead of the
     * id in the callback.
     */
    private class InterstitialListenerAdapter extends InterstitialAdListener {

        private MaxInterstitialAdapterListener maxListener;

        public InterstitialListenerAdapter(MaxInterstitialAdapterListener adapterListener) {
            this.maxListener = adapterListener;
        }

        @Override
        public void onAdLoadSuccess(DravivanIds ids) {
            AdLog.getSingleton().LogD("[Max] onAdLoadSuccess, unitId = " + ids.getUnitId());
            String lisMsg = "";
            if (maxListener == null) {
                lisMsg = " maxLister is null";
            }
            // Reports load success before forwarding, so the event is sent even if the MAX
            // callback throws.
            ZDravivanAds.adapterEventReport("adapter_load_success", getAdTypeDes(TYPE_INTERSTITIAL, unitId, lisMsg));
            try {
                if (null != maxListener) {
                    maxListener.onInterstitialAdLoaded();
                }
            } catch (Throwable e) {

            }
        }

        @Override
        public void onAdLoadFailed(DravivanIds ids, ComponentError error) {
            AdLog.getSingleton().LogD("[Max] onAdLoadFailed, unitId = " + ids.getUnitId() + " error = " + error);
            String lisMsg = "";
            if (maxListener == null) {
                lisMsg = " maxLister is null";
            }
            ZDravivanAds.adapterEventReport("adapter_load_failed", getAdTypeDes(TYPE_INTERSTITIAL, unitId, lisMsg));
            try {
                if (null != maxListener) {
                    // Converts the SDK code with toMaxLoadError.
                    maxListener.onInterstitialAdLoadFailed(Utils.toMaxLoadError(error.getErrorCode()));
                }
            } catch (Throwable e) {

            }
        }

        @Override
        public void onAdDisplayed(DravivanIds ids) {
            String lisMsg = "";
            if (maxListener == null) {
                lisMsg = " maxLister is null";
            }
            ZDravivanAds.adapterEventReport("adapter_imp", getAdTypeDes(TYPE_INTERSTITIAL, unitId, lisMsg));
            AdLog.getSingleton().LogD("[Max] onAdDisplayed, unitId = " + ids.getUnitId());
            try {
                if (null != maxListener) {
                    maxListener.onInterstitialAdDisplayed();
                }
            } catch (Throwable e) {

            }
        }

        @Override
        public void onAdDisplayFailed(DravivanIds ids, ComponentError error) {
            AdLog.getSingleton().LogD("[Max] onAdDisplayFailed, unitId = " + ids.getUnitId() + " error=" + error);
            String lisMsg = "";
            if (maxListener == null) {
                lisMsg = " maxLister is null";
            }
            ZDravivanAds.adapterEventReport("adapter_show_failed", getAdTypeDes(TYPE_INTERSTITIAL, unitId, lisMsg));
            try {
                if (null != maxListener) {
                    // Converts the SDK code with toMaxShowError, which suits a display failure.
                    maxListener.onInterstitialAdDisplayFailed(Utils.toMaxShowError(error.getErrorCode()));
                }
            } catch (Throwable e) {

            }
        }

        @Override
        public void onAdClicked(DravivanIds ids) {
            AdLog.getSingleton().LogD("[Max] onAdClicked, unitId = " + ids.getUnitId());
            String lisMsg = "";
            if (maxListener == null) {
                lisMsg = " maxLister is null";
            }
            ZDravivanAds.adapterEventReport("adapter_click", getAdTypeDes(TYPE_INTERSTITIAL, unitId, lisMsg));
            try {
                if (null != maxListener) {
                    maxListener.onInterstitialAdClicked();
                }
            } catch (Throwable e) {

            }
        }

        /**
         * Close only logs and forwards onInterstitialAdHidden. No adapter event is reported.
         */
        @Override
        public void onAdClosed(DravivanIds ids) {
            AdLog.getSingleton().LogD("[Max] onAdClosed, unitId = " + ids.getUnitId());
            try {
                if (null != maxListener) {
                    maxListener.onInterstitialAdHidden();
                }
            } catch (Throwable e) {

            }
        }
    }


    @Override
    public void loadRewardedAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxRewardedAdapterListener maxRewardedAdapterListener) {


        String id = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
        // Saves the placement id for onDestroy. The rewarded callbacks report the id delivered in
        // each callback instead.
        rewardUnitId = id;

        ZDravivanAds.adapterEventReport("adapter_load", getAdTypeDes(TYPE_REWARDED, rewardUnitId));

        AdLog.getSingleton().LogD("[Max] loadRewardedAd, id = " + id);

        try {
            // The listener is replaced per placement id here and again at show time, the same
            // pattern as interstitials.
            RewardedVideoAd.setAdListener(id, new RewardedVideoListenerAdapter(maxRewardedAdapterListener));
            RewardedVideoAd.loadAd(id, createLocalExtra(maxAdapterResponseParameters.getLocalExtraParameters()));
        } catch (Exception exception) {

            if (null != maxRewardedAdapterListener) {
                // A synchronous exception during rewarded setup or load reaches MAX as a load
                // failure with code 20106.
                MaxAdapterError maxError = Utils.toMaxLoadError(20106);
                maxRewardedAdapterListener.onRewardedAdLoadFailed(maxError);
            }

        }
    }

    @Override
    public void showRewardedAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxRewardedAdapterListener maxRewardedAdapterListener) {

        String id = maxAdapterResponseParameters.getThirdPartyAdPlacementId();

        AdLog.getSingleton().LogD("[Max] showRewardedAd, id = " + id);

        ZDravivanAds.adapterEventReport("adapter_show", getAdTypeDes(TYPE_REWARDED, id));

        // When no rewarded ad is ready, MAX gets a display failure built from code 30101, and the
        // method returns without showing.
        if (!RewardedVideoAd.isReady(id)) {

            if (null != maxRewardedAdapterListener) {
                MaxAdapterError maxError = Utils.toMaxShowError(30101);
                maxRewardedAdapterListener.onRewardedAdDisplayFailed(maxError);
            }

            return;
        }

        // Re-registers with the show-time MAX listener so reward, click and close callbacks reach
        // the listener that requested the show.
        RewardedVideoAd.setAdListener(id, new RewardedVideoListenerAdapter(maxRewardedAdapterListener));
        RewardedVideoAd.showAd(id);
    }


    /**
     * Report the event first, then forward to MAX inside a Throwable catch. Start and completion
     * callbacks only log.
     */
    private class RewardedVideoListenerAdapter extends RewardedVideoListener {

        private MaxRewardedAdapterListener maxListener;

        public RewardedVideoListenerAdapter(MaxRewardedAdapterListener maxListener) {
            this.maxListener = maxListener;
        }

        @Override
        public void onRewardedVideoAdLoadSuccess(DravivanIds ids) {
            AdLog.getSingleton().LogD("[Max] onRewardedVideoAdLoadSuccess, placementId = " + ids.getUnitId());
            String lisMsg = "";
            if (maxListener == null) {
                lisMsg = " maxLister is null";
            }
            ZDravivanAds.adapterEventReport("adapter_load_success", getAdTypeDes(TYPE_REWARDED, ids.getUnitId(), lisMsg));
            try {
                if (null != maxListener) {
                    maxListener.onRewardedAdLoaded();
                }
            } catch (Throwable e) {

            }
        }

        @Override
        public void onRewardedVideoAdLoadFailed(DravivanIds ids, ComponentError error) {
            // A null SDK error becomes code 0, so MAX still gets a load failure instead of a
            // NullPointerException.
            int errorCode = 0;
            if (null != error) {
                errorCode = error.getErrorCode();
            }

            AdLog.getSingleton().LogD("[Max] onRewardedVideoAdLoadFailed, placementId = " + ids.getUnitId() + " error = " + error);
            String lisMsg = "";
            if (maxListener == null) {
                lisMsg = " maxLister is null";
            }
            ZDravivanAds.adapterEventReport("adapter_load_failed", getAdTypeDes(TYPE_REWARDED, ids.getUnitId(), lisMsg));
            try {
                if (null != maxListener) {
                    maxListener.onRewardedAdLoadFailed(Utils.toMaxLoadError(errorCode));
                }
            } catch (Throwable e) {

            }
        }

        @Override
        public void onRewardedVideoAdShowed(DravivanIds ids) {
            AdLog.getSingleton().LogD("[Max] onRewardedVideoAdShowed, placementId = " + ids.getUnitId());
            String lisMsg = "";
            if (maxListener == null) {
                lisMsg = " maxLister is null";
            }
            ZDravivanAds.adapterEventReport("adapter_imp", getAdTypeDes(TYPE_REWARDED, ids.getUnitId(), lisMsg));
            try {
                if (null != maxListener) {
                    maxListener.onRewardedAdDisplayed();
                }
            } catch (Throwable e) {

            }
        }

        @Override
        public void onRewardedVideoAdShowFailed(DravivanIds ids, ComponentError error) {
            AdLog.getSingleton().LogD("[Max] onRewardedVideoAdShowFailed, placementId = " + ids.getUnitId() + " error = " + error);
            // A null error maps to code 0 here as well, this time through toMaxShowError.
            int errorCode = 0;
            if (null != error) {
                errorCode = error.getErrorCode();
            }
            String lisMsg = "";
            if (maxListener == null) {
                lisMsg = " maxLister is null";
            }
            ZDravivanAds.adapterEventReport("adapter_show_failed", getAdTypeDes(TYPE_REWARDED, ids.getUnitId(), lisMsg));
            try {
                if (null != maxListener) {
                    maxListener.onRewardedAdDisplayFailed(Utils.toMaxShowError(errorCode));
                }
            } catch (Throwable e) {

            }
        }

        /**
         * Playback start is logged only. MAX is not told.
         */
        @Override
        public void onRewardedVideoAdStarted(DravivanIds ids) {
            AdLog.getSingleton().LogD("[Max] onRewardedVideoAdStarted, placementId = " + ids.getUnitId());
        }

        /**
         * Completion is logged only. The reward is delivered by onRewardedVideoAdRewarded.
         */
        @Override
        public void onRewardedVideoAdCompleted(DravivanIds ids) {
            AdLog.getSingleton().LogD("[Max] onRewardedVideoAdCompleted, placementId = " + ids.getUnitId());
        }

        @Override
        public void onRewardedVideoAdRewarded(DravivanIds ids, DravivanRewardInfo rewardInfo) {
            AdLog.getSingleton().LogD("[Max] onRewardedVideoAdRewarded, placementId = " + ids.getUnitId() + " rewardInfo=" + rewardInfo);
            String lisMsg = "";
            if (maxListener == null) {
                lisMsg = " maxLister is null";
            }
            ZDravivanAds.adapterEventReport("adapter_reward", getAdTypeDes(TYPE_REWARDED, ids.getUnitId(), lisMsg));
            try {
                if (null != maxListener) {

                    // Defaults to 0 for the amount passed to MAX.
                    int rewardCount = 0;

                    try {
                        // The amount arrives as a String. "10" gives 10, while "ten" or a null
                        // amount makes parsing throw, so the amount stays 0 and the reward is
                        // still delivered.
                        rewardCount = Integer.parseInt(rewardInfo.getRewardAmount());
                    } catch (Exception e) {

                    }
                    // The reward label is passed through unchanged as the MAX reward label.
                    maxListener.onUserRewarded(MaxRewardImpl.create(rewardCount, rewardInfo.getRewardName()));
                }
            } catch (Throwable e) {

            }
        }

        @Override
        public void onRewardedVideoAdClicked(DravivanIds ids) {
            AdLog.getSingleton().LogD("[Max] onRewardedVideoAdClicked, placementId = " + ids.getUnitId());
            String lisMsg = "";
            if (maxListener == null) {
                lisMsg = " maxLister is null";
            }
            ZDravivanAds.adapterEventReport("adapter_click", getAdTypeDes(TYPE_REWARDED, ids.getUnitId(), lisMsg));
            try {
                if (null != maxListener) {
                    maxListener.onRewardedAdClicked();
                }
            } catch (Throwable e) {

            }
        }

        /**
         * Close forwards onRewardedAdHidden without reporting an adapter event.
         */
        @Override
        public void onRewardedVideoAdClosed(DravivanIds ids) {
            AdLog.getSingleton().LogD("[Max] onRewardedVideoAdClosed, placementId = " + ids.getUnitId());
            try {
                if (null != maxListener) {
                    maxListener.onRewardedAdHidden();
                }
            } catch (Throwable e) {

            }
        }
    }

    @Override
    public String getSdkVersion() {
        return DravivanAds.getSDKVersion();
    }

    /**
     * Returns the SDK version, so the adapter reports the same version string as getSdkVersion.
     */
    @Override
    public String getAdapterVersion() {
        return DravivanAds.getSDKVersion();
    }

    /**
     * Numeric adType values in event payloads: banner 1, interstitial 2, rewarded 3.
     */
    private static final int TYPE_BANNER = 1;
    private static final int TYPE_INTERSTITIAL = TYPE_BANNER + 1;
    private static final int TYPE_REWARDED = TYPE_INTERSTITIAL + 1;

    /**
     * Convenience form without a msg, so the payload leaves out the msg key.
     */
    private String getAdTypeDes(int adType, String placementId) {
        return getAdTypeDes(adType, placementId, null);
    }

    /**
     * Builds the event payload. getAdTypeDes(1, "abc", "") yields placementId "abc", adType 1 and
     * source "max" with no msg, because TextUtils.isEmpty treats null and "" alike. A JSON
     * exception yields "".
     */
    private String getAdTypeDes(int adType, String placementId, String msg) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("placementId", placementId);
            jsonObject.put("adType", adType);
            jsonObject.put("source", "max");
            if (!TextUtils.isEmpty(msg)) {
                jsonObject.put("msg", msg);
            }
            return jsonObject.toString();
        } catch (Exception exception) {
            return "";
        }
    }


    @Override
    public void onDestroy() {
        // Releases everything this instance loaded. All steps share one try, so an exception from
        // any step skips the ones after it.
        AdLog.getSingleton().LogD("Destroy called for adapter " + this);

        // The destroy event carries an empty payload, not a getAdTypeDes object.
        ZDravivanAds.adapterEventReport("adapter_destroy", "");

        try {

            if (adView != null) {
                // The banner is destroyed before its listener is cleared and the field is dropped,
                // so a later loadAdViewAd starts from null.
                adView.destroy();
                adView.setAdListener(null);
                adView = null;
            }

            // The interstitial is released only if this instance loaded one. An empty id still
            // passes this check, unlike the rewarded check below.
            if (unitId != null) {
                InterstitialAd.destroy(unitId);
            }

            // TextUtils.isEmpty skips both null and "", so a rewarded ad is destroyed only when a
            // non-empty placement id was loaded.
            if (!TextUtils.isEmpty(rewardUnitId)) {
                RewardedVideoAd.destroy(rewardUnitId);
            }
        } catch (Throwable e) {

        }
    }
}
