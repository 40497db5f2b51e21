/*
 * Turns a mediation native ad request into a ZDravivan native load and passes the outcome back.
 * loadAd reads the placement id and the mute preference from the request, builds a ZDravivan
 * AdLoader with a listener, and starts it. When the load succeeds, the listener wraps the ad in a
 * ZDravivanNativeAdMapper. The mediation callback's onSuccess is called only after the mapper
 * reports success, and the MediationNativeAdCallback it returns is stored on the mapper. Later
 * click and impression events from ZDravivan go out through that stored callback, and each stage
 * also sends an adapter event report.
 */
package com.dravivan.sdk.mediation.admob;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.dravivan.sdk.ad.nativead.NativeAd;
import com.dravivan.sdk.ad.nativead.NativeAdOptions;
import com.dravivan.sdk.ad.video.VideoOptions;
import com.dravivan.sdk.ad.utils.error.ErrorBuilder;
import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.ad.utils.error.Error;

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
    /**
     * Set when the load succeeds and read by onAdClicked and onAdDisplayed; its nativeCallback
     * field holds the value returned by callback.onSuccess, and stays null until the mapper
     * reports success.
     */
    private ZDravivanNativeAdMapper nativeAdMapper;

    /**
     * Only stores the request and callback; nothing is loaded until loadAd is called.
     */
    public NativeAdLoader(MediationNativeAdConfiguration mediationNativeAdConfiguration,
                          MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback> callback) {
        this.nativeAdConfiguration = mediationNativeAdConfiguration;
        this.callback = callback;
    }

    /**
     * Reads the placement id from the server parameter "parameter", which is "" when absent, and
     * then starts the load. Any exception during setup fails the mediation callback with code
     * 20106.
     */
    public void loadAd() {
        try {
            Context context = nativeAdConfiguration.getContext();
            adPlacementId = nativeAdConfiguration.getServerParameters().getString(
                    "parameter", "");

            // Reporting has its own try block, so a failure in the event report cannot abort the
            // load or trigger the 20106 failure below.
            try {
                DravivanAds.adapterEventReport("adapter_load",
                        AdmobUtils.getAdTypeDes(Constant.AD_TYPE_NATIVE,adPlacementId));
            }catch (Exception e) {}

            Log.d(TAG, "[AdmobAdapter] loadNative, adPlacementId = " + adPlacementId);
            // Defaults to muted when the request has no native options or no video options;
            // otherwise the request's own startMuted value is passed to the ZDravivan
            // VideoOptions.
            boolean startMuted = true;
            if (nativeAdConfiguration.getNativeAdOptions() != null && nativeAdConfiguration.getNativeAdOptions().getVideoOptions() != null) {
                startMuted = nativeAdConfiguration.getNativeAdOptions().getVideoOptions().getStartMuted();
            }
            // source=admob goes in first, so putAll lets extras read from the mediation extras
            // overwrite any key, including source.
            Map<String, Object> localExtra = new HashMap<>();
            localExtra.put("source", "admob");

            localExtra.putAll(AdmobUtils.readFromLocalExtra(nativeAdConfiguration.getMediationExtras()));

            // The anonymous listener captures context and reads the callback and nativeAdMapper
            // fields of this instance, so each loader instance must serve only one load.
            com.dravivan.sdk.ad.nativead.AdLoader adLoader = new com.dravivan.sdk.ad.nativead.AdLoader.Builder(context, adPlacementId)
                    .setVideoOptions(new VideoOptions.Builder().setStartMuted(startMuted).build())
                    .setNativeAdOptions(new NativeAdOptions.Builder().setLocalExtra(localExtra)
                    .setLoadListener(
                            new com.dravivan.sdk.ad.nativead.SimpleNativeAdListener() {
                                @Override
                                public void onAdLoadSuccess(String adInfo, @NonNull NativeAd nativeAd) {

                                    try {
                                        Log.d(TAG, "[AdmobAdapter] onAdLoadSuccess, placementId = " + adInfo);

                                        if (callback != null) {
                                            // Mediation success waits for the mapper's own
                                            // callback; if the mapper calls onError instead, the
                                            // request fails with code 20106.
                                            nativeAdMapper = new ZDravivanNativeAdMapper(context, nativeAd, new ZDravivanNativeAdMapper.Callback() {

                                                @Override
                                                public void onSuccess() {

                                                    try {
                                                        // The returned callback is kept on the mapper so
                                                        // that click and impression events can be forwarded
                                                        // to mediation later.
                                                        nativeAdMapper.nativeCallback=  callback.onSuccess(nativeAdMapper);
                                                        String extra = "";
                                                        if (callback == null){
                                                            extra += " admobLoadLister is null";
                                                        }
                                                        DravivanAds.adapterEventReport("adapter_load_success",
                                                                AdmobUtils.getAdTypeDes(Constant.AD_TYPE_NATIVE,adInfo, extra));
                                                    }catch (Exception e) {}
                                                }

                                                @Override
                                                public void onError() {
                                                    //error
                                                    if (callback != null) {
                                                        callback.onFailure(AdmobUtils.createAdError(ErrorBuilder.build(20106)));
                                                    }
                                                }
                                            });
                                        }
                                    } catch (Exception ignore) {
                                        //error
                                        if (callback != null) {
                                            // An exception while building the mapper still answers
                                            // the request, with a failure of code 20106.
                                            callback.onFailure(AdmobUtils.createAdError(ErrorBuilder.build(20106)));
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
                                public void onAdLoadFailed(String adInfo, @NonNull Error error) {
                                    try {
                                        Log.d(TAG, "[AdmobAdapter] onAdLoadFailed, placementId = " + adInfo + " error = " + error);

                                        // The note about a missing callback is placed before the
                                        // error text in the report, so the report shows both.
                                        String extra = "";
                                        if (callback == null){
                                            extra += " admobLoadLister is null";
                                        }

                                        DravivanAds.adapterEventReport("adapter_load_failed",
                                                AdmobUtils.getAdTypeDes(Constant.AD_TYPE_NATIVE,adInfo,
                                                        extra+ error));
                                        // The ZDravivan error is converted as it stands and keeps
                                        // its own details, unlike the fixed 20106 used for local
                                        // failures.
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
                                public void onAdClicked(String adInfo) {
                                    try {
                                        Log.d(TAG, "[AdmobAdapter] onAdClicked, placementId = " + adInfo);
                                        // A click that arrives before the mapper holds a mediation
                                        // callback is reported but not forwarded. Each forwarded
                                        // click is sent both as a click and as leaving the
                                        // application.
                                        if (nativeAdMapper != null && nativeAdMapper.nativeCallback != null) {
                                            nativeAdMapper.nativeCallback.reportAdClicked();
                                            nativeAdMapper.nativeCallback.onAdLeftApplication();
                                        }

                                        DravivanAds.adapterEventReport("adapter_click",
                                                AdmobUtils.getAdTypeDes(Constant.AD_TYPE_NATIVE,adInfo));
                                    } catch (Exception e) {}
                                }

                                /**
                                 * Description: Callback method when successfully showing ad
                                 *
                                 * @param adInfo The basic information of the loaded Ad Object.
                                 */
                                @Override
                                public void onAdDisplayed(String adInfo) {
                                    try {
                                        // As with clicks, the impression reaches mediation only
                                        // once the mapper has its callback; the event report is
                                        // sent either way.
                                        if (nativeAdMapper != null && nativeAdMapper.nativeCallback != null) {
                                            nativeAdMapper.nativeCallback.reportAdImpression();
                                        }

                                        Log.d(TAG, "[AdmobAdapter] onAdDisplayed, placementId = " + adInfo);
                                        DravivanAds.adapterEventReport("adapter_imp",
                                                AdmobUtils.getAdTypeDes(Constant.AD_TYPE_NATIVE,adInfo));
                                    } catch (Throwable e) {}
                                }


                                /**
                                 * Description: Callback method when ad show fails
                                 *
                                 * @param adInfo The basic information of the loaded Ad Object.
                                 * @param error The show error.
                                 */
                                @Override
                                public void onAdDisplayFailed(String adInfo, Error error) {

                                    // Display failures are only logged and reported; nothing is
                                    // sent to the mediation callback.
                                    try {
                                        Log.d(TAG, "[AdmobAdapter] onAdDisplayFailed, placementId = " + adInfo +
                                                " error="+error.getMessage());
                                        DravivanAds.adapterEventReport("adapter_show_failed",
                                                AdmobUtils.getAdTypeDes(Constant.AD_TYPE_NATIVE,adInfo, error.toString()));

                                    } catch (Throwable e) {}
                                }


                            }).build())
                    .build();

            // Any exception thrown from this call, or from the builder above, reaches the outer
            // catch and fails the request with 20106.
            adLoader.loadAd();

        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(AdmobUtils.createAdError(ErrorBuilder.build(20106)));
            }
        }
    }

}
