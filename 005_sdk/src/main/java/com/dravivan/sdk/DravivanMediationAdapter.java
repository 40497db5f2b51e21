/*
 * Bridges AppLovin MAX mediation calls to the DravivanAds SDK for banner, interstitial, rewarded
 * and native ads. initialize runs DravivanAds.init until a process-wide flag records success. Each
 * load or show method first forwards privacy flags through setPrivacySDK and reports an adapter
 * event as a JSON string built by getAdTypeDes. It then registers a listener class that turns SDK
 * callbacks into MAX listener calls. Interstitial and rewarded ads are driven through static calls
 * keyed by placement id, while banner and native ads live in instance fields that onDestroy
 * releases.
 */
package com.dravivan.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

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
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.dravivan.sdk.ad.banner.BannerAd;
import com.dravivan.sdk.ad.banner.BannerAdListener;
import com.dravivan.sdk.ad.banner.BannerAdOptions;
import com.dravivan.sdk.ad.interstitial.InterstitialAd;
import com.dravivan.sdk.ad.interstitial.InterstitialAdListener;
import com.dravivan.sdk.ad.video.RewardedVideoAd;
import com.dravivan.sdk.ad.video.RewardedVideoListener;
import com.dravivan.sdk.core.InitCallback;
import com.dravivan.sdk.core.DravivanAds;
import com.zmaticoo.sdk.ads.nativead.AdChoicesView;
import com.zmaticoo.sdk.ads.nativead.AdImage;
import com.zmaticoo.sdk.ads.nativead.MediaView;
import com.zmaticoo.sdk.ads.nativead.NativeAd;
import com.zmaticoo.sdk.ads.nativead.NativeAdListener;
import com.zmaticoo.sdk.ads.nativead.NativeAdLoader;
import com.zmaticoo.sdk.ads.nativead.NativeAdOptions;
import com.zmaticoo.sdk.ads.nativead.VideoOptions;
import com.zmaticoo.sdk.ads.rewardads.DravivanRewardInfo;
import com.zmaticoo.sdk.base.common.DravivanIds;
import com.zmaticoo.sdk.base.common.ZDravivanAds;
import com.zmaticoo.sdk.base.common.logging.log.AdLog;
import com.zmaticoo.sdk.flow.model.ComponentError;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class DravivanMediationAdapter
  extends MediationAdapterBase
  implements MaxInterstitialAdapter, MaxRewardedAdapter, MaxAdViewAdapter, MaxNativeAdAdapter {

  /**
   * Shared by every adapter instance in the process. It turns true only inside the SDK's onSuccess
   * callback, so a second initialize call that arrives before that callback also goes through
   * DravivanAds.init.
   */
  private static final AtomicBoolean initialized = new AtomicBoolean();
  /**
   * Banner from the most recent loadAdViewAd call; a later load replaces it without destroying the
   * earlier one, and AdViewListener hands this field to MAX on load.
   */
  private BannerAd adView;
  /**
   * Interstitial placement id from the latest loadInterstitialAd; interstitial event reports use
   * it instead of the callback's id, and onDestroy destroys it when non-null.
   */
  private String unitId;
  /**
   * Rewarded placement id from the latest loadRewardedAd, used only by onDestroy, which skips it
   * when null or empty.
   */
  private String rewardUnitId;

  // native
  private NativeAdLoader nativeAdLoader;
  /**
   * Native ad from the last onAdLoaded callback, kept so releaseNativeResources can destroy it.
   */
  private NativeAd zmaticooNativeAd;
  /**
   * Wrapper handed to MAX on the UI thread after a native load; it is released first in
   * releaseNativeResources.
   */
  private MaxZDravivanNativeAd maxNativeAd;

  /**
   * Builds the extras map sent to the SDK with "source" set to "max" before copying the caller's
   * entries, so a caller key "source" wins; for example {"source":"x","k":1} yields source "x",
   * and a null map yields only {"source":"max"}.
   */
  private Map<String, Object> createLocalExtra(Map<String, Object> srcParams) {
    Map<String, Object> localExtra = new HashMap<>();
    localExtra.put("source", "max");
    if (srcParams != null) {
      localExtra.putAll(srcParams);
    }
    return localExtra;
  }

  /**
   * Forwards GDPR consent and do-not-sell flags to DravivanAds, preferring the per-request value
   * and falling back to the global AppLovinPrivacySettings when the request has none. Each flag
   * sits in its own try, so a failure reading consent still lets do-not-sell be forwarded.
   */
  public void setPrivacySDK(MaxAdapterParameters maxAdapterParameters) {
    try {

      Boolean hasUserConsent = maxAdapterParameters.hasUserConsent();
      if (hasUserConsent == null) {
        hasUserConsent = AppLovinPrivacySettings.hasUserConsent();
      }
      AdLog.getSingleton().LogD("[Max] hasUserConsent = " + hasUserConsent);

      // A true consent is always forwarded, while false is forwarded only when the global setting
      // was explicitly set. For example, a null request value with the global flag unset and false
      // sends nothing, leaving the SDK's own default in place.
      if (hasUserConsent || AppLovinPrivacySettings.isUserConsentSet()) {
        DravivanAds.setGDPRConsent(hasUserConsent);
      }

    } catch (Throwable t) {
      AdLog.getSingleton().LogD("[Max] setPrivacySDK error,hasUserConsent failed:" + t);
    }

    try {

      Boolean isDoNotSell = maxAdapterParameters.isDoNotSell();
      if (isDoNotSell == null) {
        isDoNotSell = AppLovinPrivacySettings.isDoNotSell();
      }
      AdLog.getSingleton().LogD("[Max] isDoNotSell = " + isDoNotSell);

      // Same rule as consent: true is always passed on, and false only when do-not-sell was
      // explicitly set globally.
      if (isDoNotSell || AppLovinPrivacySettings.isDoNotSellSet()) {
        DravivanAds.setDoNotSell(isDoNotSell);
      }

    } catch (Throwable t) {
      AdLog.getSingleton().LogD("[Max] setPrivacySDK error,catch failed:" + t);
    }

  }

  /**
   * Hands the AppLovinSdk instance to MediationAdapterBase; no adapter state is set up here.
   */
  public DravivanMediationAdapter(AppLovinSdk appLovinSdk) {
    super(appLovinSdk);
  }


  /**
   * Initializes the SDK with the "app_id" server parameter, reporting the outcome through
   * onCompletionListener from the init callback. Once the shared flag is true, later calls skip
   * init and report success at once. Any throwable raised before DravivanAds.init returns is only
   * logged.
   */
  @Override
  public void initialize(MaxAdapterInitializationParameters maxAdapterInitializationParameters, Activity activity, OnCompletionListener onCompletionListener) {
    // Turns on debug logging for every call, before the init check.
    AdLog.getSingleton().isDebug(true);
    try {

      if (!initialized.get()) {
        Bundle serverParams = maxAdapterInitializationParameters.getServerParameters();
        // A non-String "app_id" throws ClassCastException here, which lands in the outer catch.
        String appKey = (String) serverParams.get("app_id");
        // isMuted stays null when the server sent no "is_muted" key, so absence is not treated as
        // false.
        Boolean isMuted = serverParams.containsKey("is_muted") ? serverParams.getBoolean("is_muted") : null;
        AdLog.getSingleton().LogD("[Max] initialize zDravivan appKey = " + appKey);

        InitConfiguration.Builder initBuilder = new InitConfiguration.Builder();
        initBuilder.appKey(appKey)
                .localExtra(createLocalExtra(null))
                .logEnable(true);

        // Any throwable from setMuted is dropped, so a bad mute value does not stop
        // initialization.
        try {
          initBuilder.setMuted(isMuted);
        } catch (Throwable e) {}

        // Privacy flags are pushed after the configuration is built but before DravivanAds.init is
        // called.
        InitConfiguration configuration = initBuilder.build();
        // 设置隐私
        setPrivacySDK(maxAdapterInitializationParameters);

        // The completion listener is called only from these callbacks, so success or failure
        // reaches MAX once the SDK answers.
        DravivanAds.init(configuration, new InitCallback() {

          @Override
          public void onSuccess() {
            AdLog.getSingleton().LogD("[Max] initialize success");
            // The flag is set before notifying MAX, so a call that arrives after this point takes
            // the fast path.
            initialized.set(true);
            onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, "");
          }

          @Override
          public void onError(ComponentError result) {
            AdLog.getSingleton().LogD("[Max] initialize error");
            // A failure clears the flag, so the next initialize tries DravivanAds.init again.
            initialized.set(false);
            String msg = "";
            if (result != null) {
              msg = result.toString();
            }
            onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, msg);
          }

        });

      } else {
        // Fast path reports success with a null message, unlike the empty string used after a
        // fresh init.
        onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null);
      }

    } catch (Throwable e) {
      // Only the message is logged; MAX's completion listener is not called on this path.
      AdLog.getSingleton().LogD("[Max] init error, " + e.getMessage());
    }

  }


  /**
   * Creates a fresh BannerAd for the placement, stores it in adView and starts loading. Results
   * reach MAX through AdViewListener. Any exception during setup is reported as a load failure
   * using code 20106 through Utils.toMaxLoadError.
   */
  @Override
  public void loadAdViewAd(MaxAdapterResponseParameters maxAdapterResponseParameters, MaxAdFormat maxAdFormat, final Activity activity, final MaxAdViewAdapterListener maxAdViewAdapterListener) {
    final String adId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
    AdLog.getSingleton().LogD("[Max] loadAdViewAd, id = " + adId);

    try {
      // 设置隐私
      setPrivacySDK(maxAdapterResponseParameters);
      ZDravivanAds.adapterEventReport("adapter_load",getAdTypeDes(1,adId));
      Map<String, Object> localExtras = maxAdapterResponseParameters.getLocalExtraParameters();
      // "can_close_ad" counts only when it is a Boolean; a String "true" or any other type leaves
      // it false.
      boolean canCloseAd = false;
      if (localExtras != null) {
        Object canCloseObject = localExtras.get("can_close_ad");
        if (canCloseObject != null) {
          if (canCloseObject instanceof Boolean) {
            canCloseAd = (boolean) canCloseObject;
          }
        }
      }

      BannerAdOptions adOptions =
              new BannerAdOptions.Builder(adId)
                      .setCanCloseAd(canCloseAd)
                      .build();

      // Uses the application context so the banner does not hold the activity passed in.
      adView = new BannerAd(activity.getApplicationContext(), adOptions);
      // Every local extra from MAX is forwarded along with "source".
      adView.setLocalExtra(createLocalExtra(localExtras));
      // The listener is set before loadAd so no early callback is missed.
      adView.setAdListener(new AdViewListener(maxAdViewAdapterListener));
      adView.loadAd();

    } catch (Exception e) {

      if (maxAdViewAdapterListener != null) {

        MaxAdapterError maxError = Utils.toMaxLoadError(20106);
        maxAdViewAdapterListener.onAdViewAdLoadFailed(maxError);
      }
    }
  }

  /**
   * Maps banner SDK callbacks to MAX ad-view callbacks. Each method catches its own exceptions so
   * nothing thrown by MAX or logging escapes into the SDK, and each reports an adapter event of
   * type 1. When the MAX listener is null the report carries " maxLister is null".
   */
  private class AdViewListener extends BannerAdListener {

    final MaxAdViewAdapterListener listener;

    AdViewListener(MaxAdViewAdapterListener listener) {
      this.listener = listener;
    }

    @Override
    public void onBannerAdReady(DravivanIds adInfo, View view) {
      try {
        if (listener != null) {
          // Passes the adapter's adView field, meaning the BannerAd from the latest loadAdViewAd,
          // rather than the view given to this callback.
          listener.onAdViewAdLoaded(adView);
        }
        AdLog.getSingleton().LogD("[Max] onBannerAdReady, placementId = " + adInfo.getUnitId());
        String msg = "";
        if (listener == null) {
          msg = " maxLister is null";
        }
        // MAX is notified before the report here, whereas the interstitial listener reports first.
        ZDravivanAds.adapterEventReport("adapter_load_success", getAdTypeDes(1, adInfo.getUnitId(), msg));

      } catch (Exception e) {}
    }

    @Override
    public void onBannerAdFailed(DravivanIds adInfo, ComponentError error) {
      try {
        // A null error throws here and the catch swallows it, so MAX hears nothing for that
        // callback.
        MaxAdapterError maxError = Utils.toMaxLoadError(error.getErrorCode());
        if (listener != null) {
          listener.onAdViewAdLoadFailed(maxError);
        }
        AdLog.getSingleton().LogD("[Max] onBannerAdFailed, placementId = " + adInfo.getUnitId() + " error = " + error);
        String msg = "";
        if (listener == null) {
          msg = " maxLister is null";
        }
        // The message is the null-listener note, if any, followed by the error's string form; for
        // example, with a listener present it is just the error text.
        ZDravivanAds.adapterEventReport("adapter_load_failed", getAdTypeDes(1, adInfo.getUnitId(), msg + error));
      } catch (Exception e) {}
    }

    @Override
    public void onBannerAdClicked(DravivanIds adInfo) {
      try {
        if (listener != null) {
          listener.onAdViewAdClicked();
        }
        AdLog.getSingleton().LogD("[Max] onBannerAdClicked, placementId = " + adInfo.getUnitId());
        String msg = "";
        if (listener == null) {
          msg = " maxLister is null";
        }
        ZDravivanAds.adapterEventReport("adapter_click", getAdTypeDes(1, adInfo.getUnitId(), msg));
      } catch (Exception e) {}

    }

    @Override
    public void onBannerAdShow(DravivanIds adInfo) {
      try {
        if (listener != null) {
          listener.onAdViewAdDisplayed();
        }
        AdLog.getSingleton().LogD("[Max] onBannerAdShow, placementId = " + adInfo.getUnitId());
        String msg = "";
        if (listener == null) {
          msg = " maxLister is null";
        }
        ZDravivanAds.adapterEventReport("adapter_imp", getAdTypeDes(1, adInfo.getUnitId(), msg));
      } catch (Exception e) {}
    }

    @Override
    public void onBannerAdShowFailed(DravivanIds adInfo, ComponentError error) {
      try {
        MaxAdapterError maxError = Utils.toMaxLoadError(error.getErrorCode());
        if (listener != null) {
          listener.onAdViewAdDisplayFailed(maxError);
        }
        AdLog.getSingleton().LogD("[Max] onBannerAdShowFailed, placementId = " + adInfo.getUnitId() + " error=" + error);
        String msg = "";
        if (listener == null) {
          msg = " maxLister is null";
        }
        ZDravivanAds.adapterEventReport("adapter_show_failed", getAdTypeDes(1, adInfo.getUnitId(), msg + error));
      } catch (Exception e) {}
    }

    /**
     * Close is forwarded as onAdViewAdHidden and, unlike the other callbacks, sends no event
     * report.
     */
    @Override
    public void onBannerAdClosed(DravivanIds adInfo) {
      try {
        AdLog.getSingleton().LogD("[Max] onBannerAdClosed, placementId = " + adInfo.getUnitId());
        if (listener != null) {
          listener.onAdViewAdHidden();
        }
      } catch (Exception e) {}

    }
  }



  /**
   * Records the placement in unitId, registers a fresh listener wrapper on the static
   * InterstitialAd keyed by that id, then loads with the MAX extras plus "source". Exceptions
   * become a 20106 load failure.
   */
  @Override
  public void loadInterstitialAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxInterstitialAdapterListener maxInterstitialAdapterListener) {
    final String adId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();

    // Assigned before the privacy call and the report, so the load event already carries this id.
    unitId = adId;
    // 设置隐私
    setPrivacySDK(maxAdapterResponseParameters);

    ZDravivanAds.adapterEventReport("adapter_load",getAdTypeDes(2,unitId));
    AdLog.getSingleton().LogD("[Max] loadInterstitialAd, id = " + adId);

    try {
      InterstitialAd.setAdListener(adId, new InterstitialListenerAdapter(maxInterstitialAdapterListener));
      // The listener registration above must come first, since callbacks are looked up by
      // placement id.
      InterstitialAd.loadAd(adId,createLocalExtra(maxAdapterResponseParameters.getLocalExtraParameters()));

    } catch (Exception e) {

      if (maxInterstitialAdapterListener != null) {
        MaxAdapterError maxError = Utils.toMaxLoadError(20106);
        maxInterstitialAdapterListener.onInterstitialAdLoadFailed(maxError);
      }
    }
  }


  /**
   * Shows the interstitial only when InterstitialAd.isReady says so; otherwise MAX gets a display
   * failure with code 30101 mapped by Utils.toMaxShowError, and nothing is shown.
   */
  @Override
  public void showInterstitialAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxInterstitialAdapterListener maxInterstitialAdapterListener) {
    String adId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
    AdLog.getSingleton().LogD("[Max] showInterstitialAd, id = " + adId);
    // 设置隐私
    setPrivacySDK(maxAdapterResponseParameters);

    // Reports with the unitId field from the last load, not the adId passed to this call.
    ZDravivanAds.adapterEventReport("adapter_show",getAdTypeDes(2,unitId));

    if (!InterstitialAd.isReady(adId)) {
      if (maxInterstitialAdapterListener != null) {
        MaxAdapterError maxError = Utils.toMaxShowError(30101);
        maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(maxError);
      }
      return;
    }

    // Re-registers a wrapper around the listener given for this show, replacing the one from load
    // so display, click and close callbacks reach the show-time listener.
    InterstitialAd.setAdListener(adId, new InterstitialListenerAdapter(maxInterstitialAdapterListener));
    InterstitialAd.showAd(adId);
  }

  /**
   * Forwards interstitial SDK callbacks to one MAX listener, reporting an event of type 2 before
   * each call, except on close. Reports use the outer unitId field, while logs use the callback's
   * id. Each MAX call is wrapped so a throwable from it is dropped.
   */
  private class InterstitialListenerAdapter extends InterstitialAdListener {

    private MaxInterstitialAdapterListener maxListener;

    public InterstitialListenerAdapter(MaxInterstitialAdapterListener adapterListener) {
      this.maxListener = adapterListener;
    }

    @Override
    public void onAdLoadSuccess(DravivanIds adInfo) {
      AdLog.getSingleton().LogD("[Max] onAdLoadSuccess, unitId = " + adInfo.getUnitId());
      String msg = "";
      if (maxListener == null) {
        msg = " maxLister is null";
      }
      ZDravivanAds.adapterEventReport("adapter_load_success", getAdTypeDes(2,unitId,msg));
      try {
        if (maxListener != null) {
          maxListener.onInterstitialAdLoaded();
        }
      } catch (Throwable e) {}
    }

    @Override
    public void onAdLoadFailed(DravivanIds adInfo, ComponentError error) {
      AdLog.getSingleton().LogD("[Max] onAdLoadFailed, unitId = " + adInfo.getUnitId() + " error = " + error);
      String msg = "";
      if (maxListener == null) {
        msg = " maxLister is null";
      }
      // A null error prints as "null" in the report, and the error.getErrorCode() call below then
      // throws inside the try, so MAX is not told.
      ZDravivanAds.adapterEventReport("adapter_load_failed", getAdTypeDes(2,unitId,msg + error));
      try {
        if (maxListener != null) {
          maxListener.onInterstitialAdLoadFailed(Utils.toMaxLoadError(error.getErrorCode()));
        }
      } catch (Throwable e) {}
    }

    @Override
    public void onAdDisplayed(DravivanIds adInfo) {
      String msg = "";
      if (maxListener == null) {
        msg = " maxLister is null";
      }
      ZDravivanAds.adapterEventReport("adapter_imp",getAdTypeDes(2,unitId,msg));
      AdLog.getSingleton().LogD("[Max] onAdDisplayed, unitId = " + adInfo.getUnitId());
      try {
        if (maxListener != null) {
          maxListener.onInterstitialAdDisplayed();
        }
      } catch (Throwable e) {}
    }

    @Override
    public void onAdDisplayFailed(DravivanIds adInfo, ComponentError error) {
      AdLog.getSingleton().LogD("[Max] onAdDisplayFailed, unitId = " + adInfo.getUnitId() + " error=" + error);
      String msg = "";
      if (maxListener == null) {
        msg = " maxLister is null";
      }
      ZDravivanAds.adapterEventReport("adapter_show_failed", getAdTypeDes(2,unitId,msg + error));
      try {
        if (maxListener != null) {
          maxListener.onInterstitialAdDisplayFailed(Utils.toMaxShowError(error.getErrorCode()));
        }
      } catch (Throwable e) {}
    }

    @Override
    public void onAdClicked(DravivanIds adInfo) {
      AdLog.getSingleton().LogD("[Max] onAdClicked, unitId = " + adInfo.getUnitId());
      String msg = "";
      if (maxListener == null) {
        msg = " maxLister is null";
      }
      ZDravivanAds.adapterEventReport("adapter_click", getAdTypeDes(2,unitId,msg));
      try {
        if (maxListener != null) {
          maxListener.onInterstitialAdClicked();
        }
      } catch (Throwable e) {}
    }

    /**
     * Close maps to onInterstitialAdHidden with no adapter event report.
     */
    @Override
    public void onAdClosed(DravivanIds adInfo) {
      AdLog.getSingleton().LogD("[Max] onAdClosed, unitId = " + adInfo.getUnitId());
      try {
        if (maxListener != null) {
          maxListener.onInterstitialAdHidden();
        }
      } catch (Throwable e) {}
    }


  }

  /**
   * Same flow as loadInterstitialAd but through the static RewardedVideoAd; events use type 3 and
   * the callback's own placement id.
   */
  @Override
  public void loadRewardedAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxRewardedAdapterListener maxRewardedAdapterListener) {
    String adId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();

    // Kept only so onDestroy can destroy this placement later.
    rewardUnitId = adId;
    // 设置隐私
    setPrivacySDK(maxAdapterResponseParameters);

    ZDravivanAds.adapterEventReport("adapter_load",getAdTypeDes(3,adId));
    AdLog.getSingleton().LogD("[Max] loadRewardedAd, id = " + adId);

    try {
      // The listener is registered before loadAd because callbacks are routed by placement id.
      RewardedVideoAd.setAdListener(adId, new RewardedVideoListenerAdapter(maxRewardedAdapterListener));
      RewardedVideoAd.loadAd(adId,createLocalExtra(maxAdapterResponseParameters.getLocalExtraParameters()));

    } catch (Exception e) {

      if (maxRewardedAdapterListener != null) {
        MaxAdapterError maxError = Utils.toMaxLoadError(20106);
        maxRewardedAdapterListener.onRewardedAdLoadFailed(maxError);
      }
    }

  }


  /**
   * If RewardedVideoAd.isReady is false, MAX gets a 30101 display failure and the method returns.
   * Otherwise it registers a listener for this show's MAX listener and shows the ad.
   */
  @Override
  public void showRewardedAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxRewardedAdapterListener maxRewardedAdapterListener) {
    String adId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
    // 设置隐私
    setPrivacySDK(maxAdapterResponseParameters);

    AdLog.getSingleton().LogD("[Max] showRewardedAd, id = " + adId);
    ZDravivanAds.adapterEventReport("adapter_show",getAdTypeDes(3,adId));

    if (!RewardedVideoAd.isReady(adId)) {
      if (maxRewardedAdapterListener != null) {
        MaxAdapterError maxError = Utils.toMaxShowError(30101);
        maxRewardedAdapterListener.onRewardedAdDisplayFailed(maxError);
      }
      return;
    }

    // Replaces the load-time listener so display, reward and close callbacks go to the listener
    // passed to showRewardedAd.
    RewardedVideoAd.setAdListener(adId, new RewardedVideoListenerAdapter(maxRewardedAdapterListener));

    RewardedVideoAd.showAd(adId);

  }

  /**
   * Forwards rewarded SDK callbacks to MAX, reporting type 3 events keyed by the callback's
   * placement id. Load and show failures tolerate a null error by using code 0. Start and
   * completion are only logged.
   */
  private class RewardedVideoListenerAdapter extends RewardedVideoListener {

    private MaxRewardedAdapterListener maxListener;

    public RewardedVideoListenerAdapter(MaxRewardedAdapterListener maxListener) {
      this.maxListener = maxListener;
    }

    @Override
    public void onRewardedVideoAdLoadSuccess(DravivanIds adInfo) {

      AdLog.getSingleton().LogD("[Max] onRewardedVideoAdLoadSuccess, placementId = " + adInfo.getUnitId());
      String msg = "";
      if (maxListener == null) {
        msg = " maxLister is null";
      }
      ZDravivanAds.adapterEventReport("adapter_load_success", getAdTypeDes(3,adInfo.getUnitId(),msg));
      try {
        if (maxListener != null) {
          maxListener.onRewardedAdLoaded();
        }
      } catch (Throwable e) {}
    }

    @Override
    public void onRewardedVideoAdLoadFailed(DravivanIds adInfo, ComponentError error) {
      // With a null error the code stays 0, so MAX still gets a failure through
      // Utils.toMaxLoadError(0), while the report text ends in "null".
      int errorCode = 0;
      if (error != null) {
        errorCode = error.getErrorCode();
      }
      AdLog.getSingleton().LogD("[Max] onRewardedVideoAdLoadFailed, placementId = " + adInfo.getUnitId() + " error = " + error);
      String msg = "";
      if (maxListener == null) {
        msg = " maxLister is null";
      }
      ZDravivanAds.adapterEventReport("adapter_load_failed", getAdTypeDes(3,adInfo.getUnitId(),msg+error));
      try {
        if (maxListener != null) {
          maxListener.onRewardedAdLoadFailed(Utils.toMaxLoadError(errorCode));
        }
      } catch (Throwable e) {}
    }

    @Override
    public void onRewardedVideoAdShowed(DravivanIds adInfo) {
      AdLog.getSingleton().LogD("[Max] onRewardedVideoAdShowed, placementId = " + adInfo.getUnitId());

      String msg = "";
      if (maxListener == null) {
        msg = " maxLister is null";
      }
      ZDravivanAds.adapterEventReport("adapter_imp",getAdTypeDes(3,adInfo.getUnitId(),msg));
      try {
        if (maxListener != null) {
          maxListener.onRewardedAdDisplayed();
        }
      } catch (Throwable e) {}

    }

    @Override
    public void onRewardedVideoAdShowFailed(DravivanIds adInfo, ComponentError error) {
      AdLog.getSingleton().LogD("[Max] onRewardedVideoAdShowFailed, placementId = " + adInfo.getUnitId() + " error = " + error);
      int errorCode = 0;
      if (error != null) {
        errorCode = error.getErrorCode();
      }
      String msg = "";
      if (maxListener == null) {
        msg = " maxLister is null";
      }
      ZDravivanAds.adapterEventReport("adapter_show_failed", getAdTypeDes(3,adInfo.getUnitId(),msg + error));

      try {
        if (maxListener != null) {
          maxListener.onRewardedAdDisplayFailed(Utils.toMaxShowError(errorCode));
        }
      } catch (Throwable e) {}
    }

    /**
     * Start and completion have no MAX counterpart here, so they are logged only.
     */
    @Override
    public void onRewardedVideoAdStarted(DravivanIds adInfo) {
      AdLog.getSingleton().LogD("[Max] onRewardedVideoAdStarted, placementId = " + adInfo.getUnitId());
    }

    @Override
    public void onRewardedVideoAdCompleted(DravivanIds adInfo) {
      AdLog.getSingleton().LogD("[Max] onRewardedVideoAdCompleted, placementId = " + adInfo.getUnitId());
    }

    /**
     * Converts the SDK reward into a MAX reward; the event is reported even when there is no MAX
     * listener to notify.
     */
    @Override
    public void onRewardedVideoAdRewarded(DravivanIds adInfo, DravivanRewardInfo dravivanRewardInfo) {
      AdLog.getSingleton().LogD("[Max] onRewardedVideoAdRewarded, placementId = " + adInfo.getUnitId() + " rewardInfo=" + dravivanRewardInfo);
      String msg = "";
      if (maxListener == null) {
        msg = " maxLister is null";
      }
      ZDravivanAds.adapterEventReport("adapter_reward", getAdTypeDes(3,adInfo.getUnitId(),msg));
      try {
        if (maxListener != null) {
          // Defaults to 0 so an unparsable amount still yields a reward for MAX.
          int rewardCount = 0;
          try {
            // Only whole-number strings parse: "10" gives 10, while "1.5" or "ten" throw, are
            // swallowed, and leave 0.
            rewardCount = Integer.parseInt(dravivanRewardInfo.getRewardAmount());
          } catch (Exception e) {}
          maxListener.onUserRewarded(MaxRewardImpl.create(rewardCount, dravivanRewardInfo.getRewardName()));
        }
      } catch (Throwable e) {}
    }

    @Override
    public void onRewardedVideoAdClicked(DravivanIds adInfo) {
      AdLog.getSingleton().LogD("[Max] onRewardedVideoAdClicked, placementId = " + adInfo.getUnitId());
      String msg = "";
      if (maxListener == null) {
        msg = " maxLister is null";
      }
      ZDravivanAds.adapterEventReport("adapter_click", getAdTypeDes(3,adInfo.getUnitId(),msg));
      try {
        if (maxListener != null) {
          maxListener.onRewardedAdClicked();
        }
      } catch (Throwable e) {}
    }

    @Override
    public void onRewardedVideoAdClosed(DravivanIds adInfo) {
      AdLog.getSingleton().LogD("[Max] onRewardedVideoAdClosed, placementId = " + adInfo.getUnitId());
      try {
        if (maxListener != null) {
          maxListener.onRewardedAdHidden();
        }
      } catch (Throwable e) {}
    }



  }

  // Native
  @Override
  public void loadNativeAd(MaxAdapterResponseParameters parameters, Activity activity, final MaxNativeAdAdapterListener listener) {
    // Loads a native ad with only "gpid" and "source" as extras, plus start-muted video options
    // when given. On load it builds MAX assets: the icon off the main thread on AppLovin's caching
    // executor, then the views on the UI thread, where onNativeAdLoaded is called. Setup
    // exceptions become a 20106 load failure.
    final String adId = parameters.getThirdPartyAdPlacementId();
    // 设置隐私
    setPrivacySDK(parameters);

    ZDravivanAds.adapterEventReport("adapter_load",getAdTypeDes(4,adId));

    AdLog.getSingleton().LogD("[Max] loadNativeAd, id = " + adId);

    try {

      final Context appContext = activity.getApplicationContext();
      Bundle customParameter = parameters.getCustomParameters();
      AdLog.getSingleton().LogD("[Max] loadNativeAd, id = "+adId+", customParameter="+customParameter);
      // gpid
      Map<String, Object> localExtras = parameters.getLocalExtraParameters();
      // Unlike the other formats, the MAX local extras are not copied wholesale; only the two keys
      // below are set.
      Map<String, Object> localParams = new HashMap<>();
      if (localExtras != null) {
        Object gpid = localExtras.get("gpid");
        // gpid is forwarded only when it is a non-empty String; other types and "" are dropped.
        if (gpid instanceof  String && !TextUtils.isEmpty((String) gpid)){
          localParams.put("gpid",gpid);
        }
      }
      // Put after gpid; the two keys never collide.
      localParams.put("source","max");

      NativeAdOptions.Builder builder = new NativeAdOptions.Builder();

      // Video options are set only when "is_muted" is a Boolean, so absence leaves the SDK
      // default.
      if (localExtras != null) {
        Object isStartWithMute = localExtras.get("is_muted");
        if (isStartWithMute instanceof  Boolean) {
          builder.setVideoOptions(new VideoOptions.Builder().setStartMuted((Boolean) isStartWithMute).build());
        }

      }
      builder.setExtras(localParams);
      NativeAdOptions adOptions = builder.build();

      // The loader is kept in a field so releaseNativeResources can destroy it; a later load
      // overwrites it without destroying the earlier loader.
      nativeAdLoader = new NativeAdLoader.Builder(adId)
              .withNativeAdOptions(adOptions)
              .withAdListener(new NativeAdListener() {
                @Override
                public void onAdLoaded(@NonNull final DravivanIds adInfo,
                                       @NonNull final NativeAd nativeAd) {

                  try {
                    // Stored on the SDK's callback thread before the asset work is scheduled.
                    zmaticooNativeAd = nativeAd;

                    AdLog.getSingleton().LogD("[Max] onAdLoadNativeSuccess placementId = " + adInfo.getUnitId());
                    // Icon extraction runs on the caching executor, away from the SDK callback
                    // thread.
                    getCachingExecutorService().submit(new Runnable() {
                              @Override
                              public void run() {
                                try {

                                  // The icon stays null when the ad has none; a drawable is
                                  // preferred, and its URI is used only when no drawable is
                                  // present.
                                  MaxNativeAd.MaxNativeAdImage iconImage = null;
                                  AdImage icon = nativeAd.getIcon();
                                  if (icon != null) {
                                    Drawable drawable = icon.getDrawable();
                                    if (drawable != null) {
                                      iconImage = new MaxNativeAd.MaxNativeAdImage(drawable);
                                    } else {
                                      iconImage = new MaxNativeAd.MaxNativeAdImage(icon.getUri());
                                    }
                                  }

                                  final MaxNativeAd.MaxNativeAdImage finalIconImage = iconImage;

                                  // MediaView and AdChoicesView are Android Views, so they are
                                  // created and handed to MAX on the UI thread.
                                  AppLovinSdkUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                      try {

                                        MediaView mediaView = new MediaView(appContext);
                                        // 创建 AdChoicesView
                                        AdChoicesView adChoicesView = new AdChoicesView(appContext);
                                        adChoicesView.setNativeAd(nativeAd);
                                        MaxNativeAd.Builder builder = new MaxNativeAd.Builder()
                                                .setAdFormat(MaxAdFormat.NATIVE)
                                                .setIcon(finalIconImage)
                                                .setTitle(nativeAd.getHeadline())
                                                .setBody(nativeAd.getBody())
                                                .setOptionsView(adChoicesView)
                                                .setMediaView(mediaView)
                                                .setAdvertiser(nativeAd.getAdvertiser())
                                                .setCallToAction(nativeAd.getCallToAction());

                                        // Assigned on the UI thread, so releaseNativeResources may
                                        // find it null if the adapter is destroyed before this
                                        // runnable runs.
                                        maxNativeAd = new MaxZDravivanNativeAd(builder, mediaView, adChoicesView,nativeAd);

                                        if (listener != null) {
                                          listener.onNativeAdLoaded(maxNativeAd, null);
                                        }
                                      } catch (Throwable e){}
                                    }
                                  });

                                  // Runs on the executor right after posting, so this success
                                  // report can go out before MAX receives onNativeAdLoaded.
                                  String msg = "";
                                  if (listener == null) {
                                    msg = " maxLister is null";
                                  }
                                  ZDravivanAds.adapterEventReport("adapter_load_success", getAdTypeDes(4,adInfo.getUnitId(),msg));
                                } catch (Throwable e) {
                                }
                              }
                            }
                    );

                  } catch (Exception e){}

                }

                @Override
                public void onAdFailedToLoad(@NonNull DravivanIds adInfo,
                                             @NonNull ComponentError error) {
                  try {
                    AdLog.getSingleton().LogD("[Max] onAdLoadNativeFailed placementId = " + adInfo.getUnitId() + " error = " + error);
                    if (listener != null) {
                      listener.onNativeAdLoadFailed(Utils.toMaxLoadError(error.getErrorCode()));
                    }
                    String msg = "";
                    if (listener == null) {
                      msg = " maxLister is null";
                    }
                    ZDravivanAds.adapterEventReport("adapter_load_failed", getAdTypeDes(4,adInfo.getUnitId(),msg));
                  } catch (Exception e){}

                }

                @Override
                public void onAdClicked(@NonNull DravivanIds adInfo) {
                  try {
                    AdLog.getSingleton().LogD("[Max] onAdNativeClicked placementId = " + adInfo.getUnitId());
                    if (listener != null) {
                      listener.onNativeAdClicked();
                    }
                    ZDravivanAds.adapterEventReport("adapter_click", getAdTypeDes(4,adInfo.getUnitId()));
                  } catch (Exception e){}

                }

                @Override
                public void onAdDisplayed(@NonNull DravivanIds adInfo) {
                  try {
                    AdLog.getSingleton().LogD("[Max] onAdNativeDisplayed placementId = " + adInfo.getUnitId());

                    if (listener != null) {
                      // A null bundle is passed, so MAX gets no extra display info.
                      listener.onNativeAdDisplayed(null);
                    }
                    ZDravivanAds.adapterEventReport("adapter_imp", getAdTypeDes(4,adInfo.getUnitId()));
                  } catch (Exception e){}

                }

                // Display failures are only logged and reported; the MAX listener is not called
                // here.
                @Override
                public void onAdDisplayFailed(@NonNull DravivanIds adInfo, @NonNull ComponentError error) {
                  try {
                    AdLog.getSingleton().LogD("[Max] onAdNativeDisplayFailed placementId = " + adInfo.getUnitId() + " error="+error.getMessage());
                    ZDravivanAds.adapterEventReport("adapter_show_failed", getAdTypeDes(4,adInfo.getUnitId(),error.getMessage()));
                  } catch (Exception e){}
                }


              })
              .build();

      // Loading starts only after the listener is attached through the builder.
      nativeAdLoader.loadAd();

    } catch (Exception e) {
      if (listener != null) {
        MaxAdapterError maxError = Utils.toMaxLoadError(20106);
        listener.onNativeAdLoadFailed(maxError);
      }
    }

  }

  /**
   * Both this and getAdapterVersion return the value of DravivanAds.getSDKVersion().
   */
  @Override
  public String getSdkVersion() {
    return DravivanAds.getSDKVersion();
  }

  @Override
  public String getAdapterVersion() {
    return DravivanAds.getSDKVersion();
  }

  // 拼接eventReport
  private String getAdTypeDes(int adType, String placementId) {
    return getAdTypeDes(adType, placementId,null);
  }

  /**
   * Builds the event payload as a JSON string with placementId, adType (1 banner, 2 interstitial,
   * 3 rewarded, 4 native, going by the callers), source "max", and msg only when non-empty. For
   * example, (2, "p1", null) yields an object with placementId "p1", adType 2 and source "max".
   * Any JSON exception yields "".
   */
  private String getAdTypeDes(int adType, String placementId,String msg) {
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("placementId",placementId);
      jsonObject.put("adType",adType);
      jsonObject.put("source","max");
      if (!TextUtils.isEmpty(msg)) {
        jsonObject.put("msg",msg);
      }
      return jsonObject.toString();
    } catch (Exception e) {
      return "";
    }
  }


  // APPLOVIN
  @Override
  public void onDestroy() {
    AdLog.getSingleton().LogD("Destroy called for adapter " + this);
    try {
      ZDravivanAds.adapterEventReport("adapter_destroy", "");
    } catch (Throwable e) {}

    // Native objects are released first, outside the try below, so their cleanup is not skipped by
    // a banner or interstitial failure.
    releaseNativeResources();

    // One try covers all three steps, so a throw from an earlier destroy skips the later ones.
    try {
      if (adView != null) {
        adView.destroy();
        adView.setAdListener(null);
        adView = null;
      }

      // Interstitial uses a null check while rewarded uses isEmpty, so an empty interstitial id is
      // still passed to destroy.
      if (unitId != null) {
        InterstitialAd.destroy(unitId);
      }
      if (!TextUtils.isEmpty(rewardUnitId)) {
        RewardedVideoAd.destroy(rewardUnitId);
      }

    } catch (Throwable e) {}

  }

  /**
   * Releases the native wrapper, loader and ad, in that order. Each has its own try, so one
   * failing destroy does not stop the rest.
   */
  private void releaseNativeResources() {
    // Snapshots the fields and clears them before any destroy runs, so a repeated call finds nulls
    // and does nothing, and the adapter never keeps references to half-destroyed objects.
    NativeAdLoader currentLoader = nativeAdLoader;
    NativeAd currentAd = zmaticooNativeAd;
    MaxZDravivanNativeAd currentMaxAd = maxNativeAd;

    nativeAdLoader = null;
    zmaticooNativeAd = null;
    maxNativeAd = null;

    if (currentMaxAd != null) {
      try {
        currentMaxAd.release();
      } catch (Throwable e) {
        // ignore
      }
    }
    if (currentLoader != null) {
      try {
        currentLoader.destroy();
      } catch (Throwable e) {
        // ignore
      }
    }
    if (currentAd != null) {
      AdLog.getSingleton().LogD("[Max] onAdNativeDestroy");
      try {
        currentAd.destroy();
      } catch (Throwable e) {
        // ignore
      }
    }
  }
}
