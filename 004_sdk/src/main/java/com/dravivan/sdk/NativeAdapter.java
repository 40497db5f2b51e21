/*
 * Turns a MAX native-ad request into a Dravivan AdLoader request and relays the results back as
 * MAX callbacks. loadAd reads the placement id and optional local extras from the response
 * parameters, builds native and video options, attaches a listener and starts the load. On
 * success, the loaded NativeAd is converted on the UI thread into a MAX native ad carrying the
 * icon, headline, body, call to action and an optional media view. Load failures, displays and
 * clicks go to the same MAX listener. The three constructor-supplied fields are shared by loadAd,
 * the listener callbacks and the conversion.
 */
package com.dravivan.sdk;

import android.app.Activity;
import android.net.Uri;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.dravivan.sdk.ad.nativead.AdLoader;
import com.dravivan.sdk.ad.nativead.NativeAd;
import com.dravivan.sdk.ad.nativead.NativeAdOptions;
import com.dravivan.sdk.ad.nativead.SimpleNativeAdListener;
import com.dravivan.sdk.ad.nativead.view.MediaView;
import com.dravivan.sdk.ad.utils.AdSize;
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.ad.video.VideoOptions;
import com.dravivan.sdk.utils.HandlerUtil;
import com.dravivan.sdk.utils.log.AdLog;
import com.dravivan.sdk.utils.log.DeveloperLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Loads one Dravivan native ad and relays its load, display and click events to a MAX listener; the
 * activity is used both for loading and for building the media view.
 */
public class NativeAdapter {
    /**
     * Set only by the constructor; loadAd reads the placement id and local extras from it.
     */
    private MaxAdapterResponseParameters parameters;
    private Activity activity;
    /**
     * May be null; every callback checks it before forwarding, so with a null listener events are
     * still reported but never delivered.
     */
    private MaxNativeAdAdapterListener listener;

    public NativeAdapter(MaxAdapterResponseParameters parameters, Activity activity, MaxNativeAdAdapterListener listener) {
        this.parameters = parameters;
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Each call builds a fresh AdLoader with its own listener, so calling twice starts two
     * independent loads that report to the same MAX listener.
     */
    public void loadAd() {
        String adId = parameters.getThirdPartyAdPlacementId();
        DeveloperLog.LogD("loadNativeAd, adId = " + adId);

        Map<String, Object> localExtras = parameters.getLocalExtraParameters();

        NativeAdOptions.Builder nativeAdOptionsBuilder = new NativeAdOptions.Builder();
        // All extras are optional; a null map, a missing key or a value of the wrong type leaves
        // that builder option at its default.
        if (localExtras != null) {
            Object requiredElementsObj = localExtras.get("required_elements");
            if (requiredElementsObj != null && requiredElementsObj instanceof List) {
                DeveloperLog.LogD("startLoadAd, requiredElementsObj = " + requiredElementsObj);
                List requiredElementsObjList = (List) requiredElementsObj;
                List<NativeAdOptions.AdElement> requiredElements = new ArrayList<>();
                // Entries that are not AdElement are dropped silently, so a list of [AdElement,
                // "text"] yields one required element, and a list with none still sets an empty
                // list.
                for (Object obj : requiredElementsObjList) {
                    if (obj instanceof NativeAdOptions.AdElement) {
                        requiredElements.add((NativeAdOptions.AdElement) obj);
                    }
                }

                nativeAdOptionsBuilder.setRequiredElements(requiredElements);
            }

            Object adSizeObj = localExtras.get("ad_size");
            if (adSizeObj != null && adSizeObj instanceof AdSize) {
                DeveloperLog.LogD("startLoadAd, adSizeObj = " + adSizeObj);
                nativeAdOptionsBuilder.setAdSize((AdSize) adSizeObj);
            }

            Object adChoicesPlacement = localExtras.get("ad_choices_placement");
            // Only a boxed Integer is accepted; a Long or String value for this key is ignored.
            if (adChoicesPlacement != null && adChoicesPlacement instanceof Integer) {
                DeveloperLog.LogD("startLoadAd, adChoicesPlacement = " + adChoicesPlacement);
                nativeAdOptionsBuilder.setAdChoicesPlacement((Integer) adChoicesPlacement);
            }
        }

        nativeAdOptionsBuilder.setLoadListener(new SimpleNativeAdListener() {
            @Override
            public void onAdLoadSuccess(String placementId, NativeAd nativeAd) {
                // The numeric event codes and the adapter tag go to AdsUtil unchanged, and each
                // callback reports before it forwards anything to the listener.
                AdsUtil.reportEventWithAdapter(placementId, 205, 4, "max");
                AdLog.getSingleton().LogD("[Max] onAdLoadSuccess, placementId = " + placementId);
                // Only the success path is posted to the UI thread, since conversion creates a
                // MediaView from the activity; the failure, display and click callbacks call the
                // listener on whichever thread invokes them.
                HandlerUtil.runOnUiThread(() -> {
                    if (NativeAdapter.this.listener != null) {
                        try {
                            // Any exception thrown while converting, including in
                            // buildMaxNativeAd, is caught below and reported as a load failure.
                            MaxNativeAd maxNativeAd = buildMaxNativeAd(nativeAd);
                            NativeAdapter.this.listener.onNativeAdLoaded(maxNativeAd, null);
                        } catch (Exception exception) {
                            // 151 matches no case in Utils.toMaxError, so the listener receives
                            // UNSPECIFIED with 151 as the third-party code.
                            NativeAdapter.this.listener.onNativeAdLoadFailed(Utils.toMaxError(151));
                        }
                    }
                });
            }

            @Override
            public void onAdLoadFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
                // These defaults cover a null error: code 0 then maps to UNSPECIFIED, and an empty
                // message is reported.
                int errorCode = 0;
                String errorMsg = "";
                if (error != null) {
                    errorCode = error.getCode();
                    errorMsg = error.getMessage();
                }
                AdsUtil.reportErrorEventWithAdapter(placementId, 206, 4, "max", errorMsg);
                AdLog.getSingleton().LogD("[Max] onAdLoadFailed, placementId = " + placementId + " error = " + error);
                if (NativeAdapter.this.listener != null) {
                    NativeAdapter.this.listener.onNativeAdLoadFailed(Utils.toMaxError(errorCode));
                }
            }

            @Override
            public void onAdDisplayed(String placementId) {
                AdsUtil.reportEventWithAdapter(placementId, 207, 4, "max");
                if (NativeAdapter.this.listener != null) {
                    NativeAdapter.this.listener.onNativeAdDisplayed(null);
                }
            }

            @Override
            public void onAdClicked(String placementId) {
                AdsUtil.reportEventWithAdapter(placementId, 209, 4, "max");
                if (NativeAdapter.this.listener != null) {
                    NativeAdapter.this.listener.onNativeAdClicked();
                }
            }
        });

        VideoOptions.Builder videoOptionsBuilder = new VideoOptions.Builder();
        if (localExtras != null) {
            Object isStartWithMute = localExtras.get("start_muted");
            if (isStartWithMute != null && isStartWithMute instanceof Boolean) {
                DeveloperLog.LogD("startLoadAd, isStartWithMute = " + isStartWithMute);
                videoOptionsBuilder.setStartMuted((Boolean) isStartWithMute);
            }
        }

        // Video events are not relayed; start_muted is the only extra that affects video.
        videoOptionsBuilder.setVideoAdListener(null);


        // The activity serves as the loader's context here and is used again in buildMaxNativeAd
        // to create the MediaView.
        AdLoader adLoader = new AdLoader.Builder(activity, adId)
                .setNativeAdOptions(nativeAdOptionsBuilder.build())
                .setVideoOptions(videoOptionsBuilder.build())
                .build();
        adLoader.loadAd();
    }

    /**
     * Missing media content or a missing icon leaves the matching MAX field null rather than
     * failing the conversion.
     */
    private MaxNativeAd buildMaxNativeAd(NativeAd nativeAd) {
        MediaView mediaView = null;
        NativeAd.MediaContent mediaContent = nativeAd.getMediaContent();
        if (mediaContent != null) {
            mediaView = new MediaView(activity);
            mediaView.setMediaContent(mediaContent);
        }

        MaxNativeAd.MaxNativeAdImage maxNativeAdImage = null;
        NativeAd.ImageContent imageContent = nativeAd.getIcon();
        if (imageContent != null) {
            // A ready drawable takes precedence; only when there is none is the icon built from a
            // URI parsed from its URL.
            if (imageContent.getDrawable() != null) {
                maxNativeAdImage = new MaxNativeAd.MaxNativeAdImage(imageContent.getDrawable());
            } else {
                maxNativeAdImage = new MaxNativeAd.MaxNativeAdImage(Uri.parse(imageContent.getUrl()));
            }
        }

        // The format is fixed as NATIVE whatever ad size was requested in the extras.
        MaxNativeAd.Builder builder = new MaxNativeAd.Builder()
                .setAdFormat(MaxAdFormat.NATIVE)
                .setIcon(maxNativeAdImage)
                .setTitle(nativeAd.getHeadline())
                .setBody(nativeAd.getBody())
                .setMediaView(mediaView)
                .setCallToAction(nativeAd.getCallToAction());

        // The loaded NativeAd is passed along with the builder, and the resulting
        // MaxZDravivanNativeAd is what onNativeAdLoaded receives.
        return new MaxZDravivanNativeAd(builder, nativeAd);
    }
}
