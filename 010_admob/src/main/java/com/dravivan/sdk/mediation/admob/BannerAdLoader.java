/*
 * Loads one DravivanAds banner for a single AdMob banner request and acts as the MediationBannerAd
 * that AdMob displays. loadAd builds options from the server placement id and the mediation
 * extras, attaches a listener and starts the load. When the banner is ready, the listener hands
 * this loader to AdMob and keeps the returned banner callback, which later receives forwarded
 * click, impression and close events. Load, result, click, impression and show-failure events are
 * also sent to DravivanAds.adapterEventReport with ad type 1.
 */
package com.dravivan.sdk.mediation.admob;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.dravivan.sdk.ad.banner.BannerAd;
import com.dravivan.sdk.ad.banner.BannerAdListener;
import com.dravivan.sdk.ad.banner.BannerAdOptions;
import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.ad.utils.error.Error;
import com.dravivan.sdk.ad.utils.error.ErrorBuilder;

import java.util.HashMap;
import java.util.Map;

public class BannerAdLoader implements MediationBannerAd {
    private static final String TAG = "AdmobAdapter";
    private final MediationBannerAdConfiguration mediationBannerAdConfiguration;
    private final MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback;
    /**
     * Created in loadAd and returned by getView; BannerAd must be a View, since getView returns it
     * as one.
     */
    private BannerAd adView;


    public BannerAdLoader(MediationBannerAdConfiguration mediationBannerAdConfiguration, MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback) {
        this.mediationBannerAdConfiguration = mediationBannerAdConfiguration;
        this.mediationAdLoadCallback = mediationAdLoadCallback;
    }

    public void loadAd() {
        try {
            Context context = mediationBannerAdConfiguration.getContext();
            // The placement id comes from the server parameter "parameter" and falls back to an
            // empty string when absent.
            String adPlacementId = mediationBannerAdConfiguration.getServerParameters().getString("parameter", "");
            Log.d(TAG, "[AdmobAdapter] loadBannerAd, adPlacementId = " + adPlacementId);

            Map<String, Object> localParams = new HashMap<>();
            // Extras are copied after the "source" entry, so an extra with that key overrides the
            // adapter's value; the can_close_ad flag ends up in the map as well as being read
            // separately.
            localParams.put(Constant.KEY_AD_MEDIATION, AdmobAdapter.ADAPTER_PLAT);

            boolean canCloseAd = false;
            Bundle extraBundle = mediationBannerAdConfiguration.getMediationExtras();
            if (extraBundle != null) {
                // getBoolean returns false when the key is missing, so the close option stays off
                // unless the extras turn it on.
                canCloseAd = extraBundle.getBoolean(Constant.PARAMS_CAN_CLOSE_AD);
            }
            localParams.putAll(AdmobUtils.readFromLocalExtra(extraBundle));

            BannerAdOptions adOptions = new BannerAdOptions.Builder(adPlacementId)
                    .setCanCloseAd(canCloseAd)
                    .build();

            adView = new BannerAd(context, adOptions);
            adView.setAdListener(new ZDravivanBannerAdListener() {

                @Override
                public void onBannerAdReady(String adInfo, View view) {
                    try {
                        if (mediationAdLoadCallback != null) {
                            // onSuccess returns the banner callback, which is stored in the
                            // listener's field so later click, impression and close events can be
                            // forwarded. Until then, those events are only logged and reported
                            // with a null-listener note.
                            bannerAdCallback = mediationAdLoadCallback.onSuccess(BannerAdLoader.this);
                        }
                        Log.d(TAG, "[AdmobAdapter] onBannerAdReady, placementId = " + adInfo);

                        String msg = "";
                        if (mediationAdLoadCallback == null) {
                            msg = " admobLister is null";
                        }
                        DravivanAds.adapterEventReport("adapter_load_success", AdmobUtils.getAdTypeDes(1, adInfo, msg));
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onBannerAdFailed(String adInfo, Error error) {
                    try {
                        if (mediationAdLoadCallback != null) {
                            // The SDK error's code and message carry over into the AdError; a null
                            // error becomes code 0 with an empty message.
                            mediationAdLoadCallback.onFailure(AdmobUtils.createAdError(error));
                        }
                        Log.d(TAG, "[AdmobAdapter] onBannerAdFailed, placementId = " + adInfo + "  error = " + error);

                        String msg = "";
                        if (mediationAdLoadCallback == null) {
                            msg = " admobLister is null";
                        }
                        DravivanAds.adapterEventReport("adapter_load_failed", AdmobUtils.getAdTypeDes(1, adInfo, msg + error));
                    } catch (Exception e) {
                    }
                }
            });

            adView.setLocalExtra(localParams);
            adView.loadAd();
            // This report is sent after loadAd returns, so if ready or failure callbacks fire
            // inside loadAd, their reports come first.
            DravivanAds.adapterEventReport("adapter_load", AdmobUtils.getAdTypeDes(1, adPlacementId));
        } catch (Exception e) {
            if (mediationAdLoadCallback != null) {
                // Any exception while building or starting the load fails the request with an
                // SDK-built error, so AdMob still gets a result.
                mediationAdLoadCallback.onFailure(AdmobUtils.createAdError(ErrorBuilder.build(20106)));
            }
        }
    }

    @NonNull
    @Override
    public View getView() {
        return adView;
    }

    /**
     * Static, so it holds no reference to the loader; the anonymous subclass in loadAd supplies
     * the ready and failure handlers and fills bannerAdCallback.
     */
    private static class ZDravivanBannerAdListener extends BannerAdListener {
        protected MediationBannerAdCallback bannerAdCallback;

        @Override
        public void onBannerAdClicked(String adInfo) {
            try {
                if (bannerAdCallback != null) {
                    // A click is forwarded as a reported click, then an opened ad, then leaving
                    // the application, in that order.
                    bannerAdCallback.reportAdClicked();
                    bannerAdCallback.onAdOpened();
                    bannerAdCallback.onAdLeftApplication();
                }
                Log.d(TAG, "[AdmobAdapter] onBannerAdClicked, placementId = " + adInfo);

                String msg = "";
                if (bannerAdCallback == null) {
                    msg = " admobLister is null";
                }
                DravivanAds.adapterEventReport("adapter_click", AdmobUtils.getAdTypeDes(1, adInfo, msg));
            } catch (Exception e) {
            }
        }

        @Override
        public void onBannerAdShow(String adInfo) {
            try {
                if (bannerAdCallback != null) {
                    bannerAdCallback.reportAdImpression();
                }
                Log.d(TAG, "[AdmobAdapter] onBannerAdShow, placementId = " + adInfo);

                String msg = "";
                if (bannerAdCallback == null) {
                    msg = " admobLister is null";
                }
                DravivanAds.adapterEventReport("adapter_imp", AdmobUtils.getAdTypeDes(1, adInfo, msg));
            } catch (Exception e) {
            }
        }

        @Override
        public void onBannerAdShowFailed(String adInfo, Error error) {
            try {

                Log.d(TAG, "[AdmobAdapter] onBannerAdShowFailed, placementId = " + adInfo + " error=" + error);
                // Show failures are only logged and reported, not forwarded to AdMob. A null error
                // throws here and the exception is swallowed, so no report is sent.
                DravivanAds.adapterEventReport("adapter_show_failed", AdmobUtils.getAdTypeDes(1, adInfo, error.toString()));

            } catch (Exception e) {
            }
        }

        @Override
        public void onBannerAdClosed(String adInfo) {
            // Closing is forwarded without an event report, and unlike the other handlers, this
            // body has no try block.
            Log.d(TAG, "[AdmobAdapter] onBannerAdClosed, placementId = " + adInfo);
            if (bannerAdCallback != null) {
                bannerAdCallback.onAdClosed();
            }
        }
    }
}
