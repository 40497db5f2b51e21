package com.dravivan.sdk.mediation.admob;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.zmaticoo.sdk.ads.nativead.NativeAd;
import com.zmaticoo.sdk.ads.nativead.NativeAdOptions;
import com.zmaticoo.sdk.ads.nativead.VideoOptions;
import com.zmaticoo.sdk.base.common.DravivanIds;
import com.zmaticoo.sdk.base.common.ZDravivanAds;
import com.zmaticoo.sdk.flow.model.ComponentError;

import java.util.HashMap;
import java.util.Map;

/**
 * Bridges a mediation native ad request to the ZDravivan native loader. The placement id and the
 * mapper are kept in fields, so each instance serves one load.
 */
public class NativeAdLoader {
    private static final String TAG = "AdmobAdapter";

    private MediationNativeAdConfiguration nativeAdConfiguration;
    private MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback> callback;
    private String adPlacementId;
    private ZDravivanNativeAdMapper nativeAdMapper;

    public NativeAdLoader(MediationNativeAdConfiguration mediationNativeAdConfiguration,
                          MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback> callback) {
        this.nativeAdConfiguration = mediationNativeAdConfiguration;
        this.callback = callback;
    }

    /**
     * Reads the placement id from the server parameter "parameter", which is "" when absent, and
     * then starts the load. Any exception during setup is swallowed, so the mediation callback
     * then gets neither success nor failure.
     */
    public void loadAd() {
        try {
            Context context = nativeAdConfiguration.getContext();
            adPlacementId = nativeAdConfiguration.getServerParameters().getString(
                    "parameter", "");

            // Event reporting is best-effort, so a failure here must not stop the load.
            try {
                ZDravivanAds.adapterEventReport("adapter_load",
                        AdmobUtils.getAdTypeDes(4,adPlacementId));
            }catch (Exception e) {}

            Log.d(TAG, "[AdmobAdapter] loadNative, adPlacementId = " + adPlacementId);
            // Stays muted unless the mediation request carries video options that say otherwise.
            boolean startMuted = true;
            if (nativeAdConfiguration.getNativeAdOptions() != null && nativeAdConfiguration.getNativeAdOptions().getVideoOptions() != null) {
                startMuted = nativeAdConfiguration.getNativeAdOptions().getVideoOptions().getStartMuted();
            }
            // "source" is put first, so a mediation extra with the same key replaces it.
            Map<String, Object> localExtra = new HashMap<>();
            localExtra.put("source", "admob");

            localExtra.putAll(AdmobUtils.readFromLocalExtra(nativeAdConfiguration.getMediationExtras()));

            com.zmaticoo.sdk.ads.nativead.NativeAdOptions nativeAdOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(new VideoOptions.Builder().setStartMuted(startMuted).build())
                    .setExtras(localExtra)
                    .build();

            com.zmaticoo.sdk.ads.nativead.NativeAdLoader mAdLoader = new com.zmaticoo.sdk.ads.nativead.NativeAdLoader.Builder(adPlacementId)
                    .withNativeAdOptions(nativeAdOptions)
                    .withAdListener(
                            new com.zmaticoo.sdk.ads.nativead.NativeAdListener() {
                                @Override
                                public void onAdLoaded(DravivanIds adInfo, @NonNull NativeAd nativeAd) {

                                    // Success is not reported to the mediation callback yet. It
                                    // waits until the mapper signals onSuccess. An exception while
                                    // building the mapper becomes a failure with code 20106.
                                    try {
                                        Log.d(TAG, "[AdmobAdapter] onAdLoadSuccess, placementId = " + adInfo.getUnitId());

                                        if (callback != null) {
                                            // The mapper is kept in a field so that the click and
                                            // impression handlers below can reach the callback
                                            // stored on it.
                                            nativeAdMapper = new ZDravivanNativeAdMapper(context, nativeAd, new ZDravivanNativeAdMapper.Callback() {

                                                @Override
                                                public void onSuccess() {

                                                    try {
                                                        // The callback returned by the mediation layer is
                                                        // stored on the mapper. Until this runs, clicks and
                                                        // impressions are only reported, not forwarded.
                                                        nativeAdMapper.nativeCallback=  callback.onSuccess(nativeAdMapper);
                                                        String extra = "";
                                                        if (callback == null){
                                                            extra += " admobLoadLister is null";
                                                        }
                                                        ZDravivanAds.adapterEventReport("adapter_load_success",
                                                                AdmobUtils.getAdTypeDes(4,adInfo.getUnitId(), extra));
                                                    }catch (Exception e) {}
                                                }

                                                @Override
                                                public void onError() {
                                                    //error
                                                    if (callback != null) {
                                                        callback.onFailure(AdmobUtils.createAdError(new ComponentError(20106)));
                                                    }
                                                }
                                            });
                                        }
                                    } catch (Exception ignore) {
                                        //error
                                        if (callback != null) {
                                            callback.onFailure(AdmobUtils.createAdError(new ComponentError(20106)));
                                        }
                                    }
                                }

                                /**
                                 * Description: Callback interface when loading fails.
                                 *
                                 * @param adInfo The basic information of the loaded Ad Object.
                                 * @param error The load error.
                                 */
                                @Override
                                public void onAdFailedToLoad(DravivanIds adInfo, @NonNull ComponentError error) {
                                    // The SDK error is logged and reported, then converted by
                                    // AdmobUtils.createAdError for the mediation callback.
                                    try {
                                        Log.d(TAG, "[AdmobAdapter] onAdLoadFailed, placementId = " + adInfo.getUnitId() + " error = " + error);

                                        String extra = "";
                                        if (callback == null){
                                            extra += " admobLoadLister is null";
                                        }

                                        ZDravivanAds.adapterEventReport("adapter_load_failed",
                                                AdmobUtils.getAdTypeDes(4,adInfo.getUnitId(),
                                                        extra+ error));
                                        if (callback != null) {
                                            callback.onFailure(AdmobUtils.createAdError(error));
                                        }

                                    } catch (Exception e) {}
                                }

                                /**
                                 * Description: The callback method when the ad click event is triggered
                                 *
                                 * @param adInfo The basic information of the loaded Ad Object.
                                 */
                                @Override
                                public void onAdClicked(DravivanIds adInfo) {
                                    try {
                                        Log.d(TAG, "[AdmobAdapter] onAdClicked, placementId = " + adInfo.getUnitId());
                                        // Events that arrive before the mapper holds a callback,
                                        // such as after a failed mapper build, are only reported.
                                        if (nativeAdMapper != null && nativeAdMapper.nativeCallback != null) {
                                            // One click is forwarded as both a click and the user
                                            // leaving the application.
                                            nativeAdMapper.nativeCallback.reportAdClicked();
                                            nativeAdMapper.nativeCallback.onAdLeftApplication();
                                        }

                                        ZDravivanAds.adapterEventReport("adapter_click",
                                                AdmobUtils.getAdTypeDes(4,adInfo.getUnitId()));
                                    } catch (Exception e) {}
                                }

                                /**
                                 * Description: Callback method when successfully showing ad
                                 *
                                 * @param adInfo The basic information of the loaded Ad Object.
                                 */
                                @Override
                                public void onAdDisplayed(DravivanIds adInfo) {
                                    try {
                                        // Impressions are forwarded only once the mapper holds its
                                        // mediation callback.
                                        if (nativeAdMapper != null && nativeAdMapper.nativeCallback != null) {
                                            nativeAdMapper.nativeCallback.reportAdImpression();
                                        }

                                        Log.d(TAG, "[AdmobAdapter] onAdDisplayed, placementId = " + adInfo.getUnitId());
                                        ZDravivanAds.adapterEventReport("adapter_imp",
                                                AdmobUtils.getAdTypeDes(4,adInfo.getUnitId()));
                                    } catch (Throwable e) {}
                                }


                                /**
                                 * Description: Callback method when ad show fails
                                 *
                                 * @param adInfo The basic information of the loaded Ad Object.
                                 * @param error The show error.
                                 */
                                @Override
                                public void onAdDisplayFailed(DravivanIds adInfo, ComponentError error) {

                                    try {
                                        // Show failures are only logged and reported. No mediation
                                        // callback is notified here.
                                        Log.d(TAG, "[AdmobAdapter] onAdDisplayFailed, placementId = " + adInfo.getUnitId() +
                                                " error="+error.getMessage());
                                        ZDravivanAds.adapterEventReport("adapter_show_failed",
                                                AdmobUtils.getAdTypeDes(2,adInfo.getUnitId(), error.toString()));

                                    } catch (Throwable e) {}
                                }


                            })
                    .build();

            // Results arrive asynchronously through the listener built above.
            mAdLoader.loadAd();

        } catch (Exception e) {}
    }

}
