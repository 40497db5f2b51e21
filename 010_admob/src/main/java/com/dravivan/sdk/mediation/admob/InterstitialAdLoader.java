/*
 * Loads and shows one DravivanAds interstitial for an AdMob interstitial request, acting as the
 * MediationInterstitialAd that AdMob calls showAd on. Ads are addressed by placement id through
 * static InterstitialAd calls: loadAd registers this loader's listener for the placement and
 * starts the load, and showAd registers it again before showing. When the load succeeds, the
 * listener hands this loader to AdMob and keeps the returned callback, which then receives
 * display, failure, click and close events. Events are also reported with ad type 2.
 */
package com.dravivan.sdk.mediation.admob;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.dravivan.sdk.ad.interstitial.InterstitialAd;
import com.dravivan.sdk.ad.interstitial.InterstitialAdListener;
import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.ad.utils.error.Error;

import java.util.HashMap;
import java.util.Map;

public class InterstitialAdLoader implements MediationInterstitialAd {
    private static final String TAG = "AdmobAdapter";
    private final MediationInterstitialAdConfiguration adConfiguration;
    private final MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> adLoadCallback;
    private ZDravivanInterstitialAdListener interstitialAdListener;
    /**
     * Set by loadAd and reused by showAd, so showAd must come after loadAd for the same placement.
     */
    private String adPlacementId;

    public InterstitialAdLoader(MediationInterstitialAdConfiguration adConfiguration, MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> adLoadCallback) {
        this.adConfiguration = adConfiguration;
        this.adLoadCallback = adLoadCallback;
    }

    public void loadAd() {
        // Read from the server parameter "parameter", or an empty string when absent; the
        // adapter_load report goes out before the listener exists or the load starts.
        adPlacementId = adConfiguration.getServerParameters().getString("parameter", "");
        try {
            DravivanAds.adapterEventReport("adapter_load", AdmobUtils.getAdTypeDes(2, adPlacementId));
        } catch (Exception e) {

        }
        Log.d(TAG, "[AdmobAdapter] loadAd, adPlacementId = " + adPlacementId);
        interstitialAdListener = new ZDravivanInterstitialAdListener() {
            public void onAdLoadSuccess(String adInfo) {
                super.onAdLoadSuccess(adInfo);
                Log.d(TAG, "[AdmobAdapter] onAdLoadSuccess, placementId = " + adInfo);
                try {

                    String msg = "";
                    if (adLoadCallback == null) {
                        msg = " admobLoadLister is null";
                    }
                    DravivanAds.adapterEventReport("adapter_load_success", AdmobUtils.getAdTypeDes(2, adInfo, msg));
                } catch (Exception e) {
                }
                if (adLoadCallback != null) {
                    // The report above runs first, so its null-listener note refers to the load
                    // callback. currentCallback is set only here, so display, click and close
                    // events that arrive before this point are not forwarded to AdMob.
                    currentCallback = adLoadCallback.onSuccess(InterstitialAdLoader.this);
                }
            }

            public void onAdLoadFailed(String adInfo, Error requestAdError) {
                super.onAdLoadFailed(adInfo, requestAdError);
                Log.d(TAG, "[AdmobAdapter] onAdLoadFailed, placementId = " + adInfo + " error = " + requestAdError);
                try {
                    String msg = "";
                    if (adLoadCallback == null) {
                        msg = " admobLoadLister is null";
                    }
                    DravivanAds.adapterEventReport("adapter_load_failed", AdmobUtils.getAdTypeDes(2, adInfo, msg + requestAdError));
                } catch (Exception e) {
                }

                if (adLoadCallback != null) {
                    // Only the message is kept, so this AdMob failure carries code 0, whereas
                    // display failures keep the SDK code.
                    adLoadCallback.onFailure(AdmobUtils.createAdError(requestAdError.getMessage()));
                }
            }

        };
        Map<String, Object> localParams = new HashMap<>();
        localParams.put(Constant.KEY_AD_MEDIATION, AdmobAdapter.ADAPTER_PLAT);
        // The "source" entry is put first, so an extra with the same key replaces it.
        localParams.putAll(AdmobUtils.readFromLocalExtra(adConfiguration.getMediationExtras()));
        // The listener is attached by placement id before loading, so it receives the load result
        // for that id.
        InterstitialAd.setAdListener(adPlacementId, interstitialAdListener);
        InterstitialAd.loadAd(adPlacementId, localParams);
    }

    @Override
    public void showAd(@NonNull Context context) {
        Log.d(TAG, "[AdmobAdapter] showAd, adPlacementId = " + adPlacementId);
        try {
            DravivanAds.adapterEventReport("adapter_show", AdmobUtils.getAdTypeDes(2, adPlacementId));
        } catch (Exception e) {
        }
        // Registers this loader's listener for the placement again just before showing, so that
        // display events for this placement go to the listener holding the callback from this
        // load.
        InterstitialAd.setAdListener(adPlacementId, interstitialAdListener);

        InterstitialAd.showAd(adPlacementId);
    }

    /**
     * Static, holding no loader reference; the anonymous subclass in loadAd fills currentCallback,
     * and every handler checks it for null before forwarding.
     */
    private static class ZDravivanInterstitialAdListener extends InterstitialAdListener {
        protected MediationInterstitialAdCallback currentCallback;

        public void onAdDisplayed(String adId) {
            super.onAdDisplayed(adId);
            String msg = "";
            if (currentCallback == null) {
                msg = " admobLister is null";
            }
            DravivanAds.adapterEventReport("adapter_imp", AdmobUtils.getAdTypeDes(2, adId, msg));

            try {
                if (currentCallback != null) {
                    // The ad is reported as opened before the impression is recorded; any
                    // Throwable from the callback is swallowed.
                    currentCallback.onAdOpened();
                    currentCallback.reportAdImpression();
                }
            } catch (Throwable e) {
            }
        }

        @Override
        public void onAdDisplayFailed(String adId, Error error) {
            super.onAdDisplayFailed(adId, error);
            String msg = "";
            if (currentCallback == null) {
                msg = " admobLister is null";
            }
            DravivanAds.adapterEventReport("adapter_show_failed", AdmobUtils.getAdTypeDes(2, adId, msg + error));

            try {
                if (currentCallback != null) {
                    currentCallback.onAdFailedToShow(AdmobUtils.createAdError(error));
                }
            } catch (Throwable e) {
            }
        }

        public void onAdClicked(String adId) {
            super.onAdClicked(adId);
            String msg = "";
            if (currentCallback == null) {
                msg = " admobLister is null";
            }
            DravivanAds.adapterEventReport("adapter_click", AdmobUtils.getAdTypeDes(2, adId, msg));
            try {
                if (currentCallback != null) {
                    currentCallback.reportAdClicked();
                }
            } catch (Throwable e) {
            }
        }

        public void onAdClosed(String adId) {
            super.onAdClosed(adId);
            try {
                if (currentCallback != null) {
                    // Closing is forwarded without any adapter event report.
                    currentCallback.onAdClosed();
                }
            } catch (Throwable e) {
            }
        }
    }

}
