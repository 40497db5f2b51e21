/*
 * Loads a native ad through AdLoader for AppLovin MAX and turns it into a MaxNativeAd. loadAd
 * copies the local extras it recognizes (required elements, ad size, AdChoices placement and start
 * muted) into native and video options, then installs an anonymous listener and starts the load.
 * On success the listener moves to the UI thread. There buildMaxNativeAd creates a MediaView from
 * the activity and resolves the icon, and the result goes to MAX wrapped together with the source
 * NativeAd. The other callbacks are reported to AdsUtil and forwarded directly.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeAdapter {
    private final MaxNativeAdAdapterListener listener;
    private final MaxAdapterResponseParameters parameters;
    private final Activity activity;
    /**
     * The activity serves both as the loader's context and as the context for the MediaView built
     * on success.
     */
    public NativeAdapter(final MaxAdapterResponseParameters parameters, Activity activity, final MaxNativeAdAdapterListener listener) {
        this.parameters = parameters;
        this.activity = activity;
        this.listener = listener;
    }

    public void loadAd() {
        String adId = parameters.getThirdPartyAdPlacementId();
        DeveloperLog.LogD("loadNativeAd, adId = " + adId);
        final Map<String, Object> localExtras = parameters.getLocalExtraParameters();
        NativeAdOptions.Builder nativeAdOptionsBuilder = new NativeAdOptions.Builder();
        if (localExtras != null) {
            Object requiredElementsObj = localExtras.get("required_elements");
            // Entries that are not NativeAdOptions.AdElement are dropped silently, so a list
            // holding only other types still sets an empty required list.
            if ((requiredElementsObj != null) && (requiredElementsObj instanceof List<?>)) {
                DeveloperLog.LogD("startLoadAd, requiredElementsObj = " + requiredElementsObj);
                List<?> requiredElementsObjList = (List<?>) requiredElementsObj;
                List<NativeAdOptions.AdElement> requiredElements = new ArrayList<NativeAdOptions.AdElement>();
                for (Object obj : requiredElementsObjList) {
                    if (obj instanceof NativeAdOptions.AdElement) {
                        requiredElements.add((NativeAdOptions.AdElement) obj);
                    }
                }
                nativeAdOptionsBuilder.setRequiredElements(requiredElements);
            }

            Object adSizeObj = localExtras.get("ad_size");
            if ((adSizeObj != null) && (adSizeObj instanceof AdSize)) {
                DeveloperLog.LogD("startLoadAd, adSizeObj = " + adSizeObj);
                nativeAdOptionsBuilder.setAdSize((AdSize) adSizeObj);
            }

            // Only an Integer is taken; for example a Long under this key leaves the builder's
            // default placement.
            Object adChoicesPlacement = localExtras.get("ad_choices_placement");
            if ((adChoicesPlacement != null) && (adChoicesPlacement instanceof Integer)) {
                DeveloperLog.LogD("startLoadAd, adChoicesPlacement = " + adChoicesPlacement);
                nativeAdOptionsBuilder.setAdChoicesPlacement((Integer) adChoicesPlacement);
            }
        }

        // The loader gets a fresh map that marks the mediation source as "max"; the caller's
        // extras are not forwarded, only the keys read above.
        Map<String, Object> localParams = new HashMap<>();
        localParams.put("mediation",  "max");
        nativeAdOptionsBuilder.setLocalExtra(localParams);
        nativeAdOptionsBuilder.setLoadListener(new SimpleNativeAdListener() {
            @Override
            public void onAdLoadSuccess(String placementId, NativeAd nativeAd) {
                AdsUtil.reportEventWithAdapter(placementId, 205, 4, "max");
                AdLog.getSingleton().LogD("[Max] onAdLoadSuccess, placementId = " + placementId);
                // Building creates views, so it runs on the UI thread; any exception while
                // building or delivering becomes Utils.toMaxError(151) instead of a loaded ad.
                HandlerUtil.runOnUiThread(() -> {
                    if (listener != null) {
                        try {
                            MaxNativeAd maxNativeAd = buildMaxNativeAd(nativeAd);
                            listener.onNativeAdLoaded(maxNativeAd, null);
                        } catch (Exception e) {
                            listener.onNativeAdLoadFailed(Utils.toMaxError(151));
                        }
                    }
                });
            }

            @Override
            public void onAdLoadFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
                // A null error yields code 0 and an empty message; unlike success, this path
                // forwards on the thread that delivered the callback, without moving to the UI
                // thread.
                int errorCode = 0;
                String errorMsg = "";
                if (error != null) {
                    errorCode = error.getCode();
                    errorMsg = error.getMessage();
                }
                AdsUtil.reportErrorEventWithAdapter(placementId, 206, 4, "max", errorMsg);
                AdLog.getSingleton().LogD("[Max] onAdLoadFailed, placementId = " + placementId + " error = " + error);
                if (listener != null) {
                    listener.onNativeAdLoadFailed(Utils.toMaxError(errorCode));
                }
            }

            @Override
            public void onAdDisplayed(String placementId) {
                AdsUtil.reportEventWithAdapter(placementId, 207, 4, "max");
                if (listener != null) {
                    // No display info is passed to MAX.
                    listener.onNativeAdDisplayed(null);
                }
            }

            @Override
            public void onAdClicked(String placementId) {
                AdsUtil.reportEventWithAdapter(placementId, 209, 4, "max");
                if (listener != null) {
                    listener.onNativeAdClicked();
                }
            }
        });
        VideoOptions.Builder videoOptionsBuilder = new VideoOptions.Builder();
        if (localExtras != null) {
            Object isStartWithMute = localExtras.get("start_muted");
            // Only a Boolean is taken; any other value leaves the video builder's default mute
            // setting.
            if ((isStartWithMute != null) && (isStartWithMute instanceof Boolean)) {
                DeveloperLog.LogD("startLoadAd, isStartWithMute = " + isStartWithMute);
                videoOptionsBuilder.setStartMuted((Boolean) isStartWithMute);
            }
        }
        // No video event listener is attached, so video playback events are not forwarded to MAX.
        videoOptionsBuilder.setVideoAdListener(null);
        // The loader receives the activity itself together with both option sets as they stand at
        // this point.
        AdLoader adLoader = new AdLoader.Builder(activity, adId)
                .setNativeAdOptions(nativeAdOptionsBuilder.build())
                .setVideoOptions(videoOptionsBuilder.build())
                .build();
        adLoader.loadAd();
    }

    /**
     * Called on the UI thread from onAdLoadSuccess. The media view stays null when the ad has no
     * media content, and the icon stays null when getIcon returns null.
     */
    private MaxNativeAd buildMaxNativeAd(NativeAd nativeAd) {
        MediaView mediaView = null;
        NativeAd.MediaContent mediaContent = nativeAd.getMediaContent();
        if (mediaContent != null) {
            mediaView = new MediaView(activity);
            mediaView.setMediaContent(mediaContent);
        }

        MaxNativeAd.MaxNativeAdImage iconImage = null;
        NativeAd.ImageContent imageContent = nativeAd.getIcon();
        if (imageContent != null) {
            // A ready drawable is preferred; the URL is parsed only when there is no drawable.
            if (imageContent.getDrawable() != null) {
                iconImage = new MaxNativeAd.MaxNativeAdImage(imageContent.getDrawable());
            } else {
                iconImage = new MaxNativeAd.MaxNativeAdImage(Uri.parse(imageContent.getUrl()));
            }
        }

        MaxNativeAd.Builder builder = new MaxNativeAd.Builder()
                .setAdFormat(MaxAdFormat.NATIVE)
                .setIcon(iconImage)
                .setTitle(nativeAd.getHeadline())
                .setBody(nativeAd.getBody())
                .setMediaView(mediaView)
                .setCallToAction(nativeAd.getCallToAction());

        // The returned MaxNativeAd keeps the source NativeAd alongside the built fields.
        return new MaxZDravivanNativeAd(builder, nativeAd);
    }
}
