/*
 * Bridges a MAX native mediation request to this SDK's native ad loader. loadAd reads the
 * placement id and optional local extras from the MAX response parameters, turns them into native
 * and video options, and starts an AdLoader. The load listener forwards load, display and click
 * callbacks to the MAX adapter listener and reports an event for each. On success,
 * buildMaxNativeAd wraps the loaded NativeAd as a MaxNativeAd. The activity given to the
 * constructor is shared by the loader and by the media view created for the wrapped ad.
 */
package com.dravivan.sdk;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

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

    /**
     * All three fields are set once in the constructor and read later from asynchronous loader
     * callbacks, so they must stay valid until the load finishes.
     */
    private final MaxAdapterResponseParameters parameters;
    private final Activity activity;
    /**
     * May be null; every callback checks it before use, so a null listener still loads and reports
     * events.
     */
    private final MaxNativeAdAdapterListener listener;

    public NativeAdapter(
            MaxAdapterResponseParameters parameters, Activity activity, MaxNativeAdAdapterListener listener) {
        this.parameters = parameters;
        this.activity = activity;
        this.listener = listener;
    }

    public void loadAd() {
        String adId = parameters.getThirdPartyAdPlacementId();
        DeveloperLog.LogD("loadNativeAd, adId = " + adId);
        Map<String, Object> localExtras = parameters.getLocalExtraParameters();
        NativeAdOptions.Builder nativeAdOptionsBuilder = new NativeAdOptions.Builder();
        // Ends up with "mediation" set to "max" on every call, and with "gpid" only when the
        // caller supplied a non-empty string.
        Map<String, Object> localParams = new HashMap<>();
        if (localExtras != null) {
            Object requiredElementsObj = localExtras.get("required_elements");
            // Only List values are read, and elements that are not AdElement are dropped. For
            // example, a list holding one AdElement and the string "icon" yields a one-element
            // list, and a list of only strings still sets an empty list.
            if (requiredElementsObj != null && requiredElementsObj instanceof List) {
                DeveloperLog.LogD("startLoadAd, requiredElementsObj = " + requiredElementsObj);
                List requiredElementsObjList = (List) requiredElementsObj;
                List<NativeAdOptions.AdElement> requiredElements = new ArrayList<>();
                for (Object obj : requiredElementsObjList) {
                    if (obj instanceof NativeAdOptions.AdElement) {
                        requiredElements.add((NativeAdOptions.AdElement) obj);
                    }
                }
                nativeAdOptionsBuilder.setRequiredElements(requiredElements);
            }
            Object adSizeObj = localExtras.get("ad_size");
            // An extra of the wrong type is ignored rather than cast, so a bad value leaves the
            // builder default in place.
            if (adSizeObj != null && adSizeObj instanceof AdSize) {
                DeveloperLog.LogD("startLoadAd, adSizeObj = " + adSizeObj);
                nativeAdOptionsBuilder.setAdSize((AdSize) adSizeObj);
            }
            Object adChoicesPlacement = localExtras.get("ad_choices_placement");
            // Must be a boxed Integer; a Long or String holding the same number fails this check
            // and is ignored.
            if (adChoicesPlacement != null && adChoicesPlacement instanceof Integer) {
                DeveloperLog.LogD("startLoadAd, adChoicesPlacement = " + adChoicesPlacement);
                nativeAdOptionsBuilder.setAdChoicesPlacement((int) adChoicesPlacement);
            }

            Object gpid = localExtras.get("gpid");
            // A null, non-String or empty gpid is omitted entirely, not stored as an empty value.
            if (gpid != null && gpid instanceof String && !TextUtils.isEmpty((String)gpid)) {
                localParams.put("gpid", gpid);
            }
        }
        localParams.put("mediation", "max");
        nativeAdOptionsBuilder.setLocalExtra(localParams);

        nativeAdOptionsBuilder.setLoadListener(new SimpleNativeAdListener() {

            @Override
            public void onAdLoadSuccess(String placementId, NativeAd ad) {
                // Each callback reports its own fixed event code, tagged with the adapter name
                // "max", before notifying MAX.
                AdsUtil.reportEventWithAdapter(placementId, 205, 4, "max");
                AdLog.getSingleton().LogD("[Max] onAdLoadSuccess, placementId = " + placementId);
                // The MaxNativeAd, including its MediaView, is built inside this runnable, so
                // construction and the loaded callback both happen on the UI thread.
                HandlerUtil.runOnUiThread(() -> {
                    if (null != listener) {
                        try {
                            MaxNativeAd maxNativeAd = buildMaxNativeAd(ad);
                            listener.onNativeAdLoaded(maxNativeAd, null);
                        } catch (Exception e) {
                            listener.onNativeAdLoadFailed(Utils.toMaxLoadError(151));
                        }
                    }
                });
            }

            @Override
            public void onAdLoadFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
                // A null error is reported with code 0 and an empty message, so toMaxLoadError
                // still receives a value.
                int errorCode = 0;
                String errorMsg = "";
                if (error != null) {
                    errorCode = error.getCode();
                    errorMsg = error.getMessage();
                }
                AdsUtil.reportErrorEventWithAdapter(placementId, 206, 4, "max", errorMsg);
                AdLog.getSingleton().LogD("[Max] onAdLoadFailed, placementId = " + placementId + " error = " + error);
                if (null != listener) {
                    listener.onNativeAdLoadFailed(Utils.toMaxLoadError(errorCode));
                }
            }

            @Override
            public void onAdDisplayed(String placementId) {
                AdsUtil.reportEventWithAdapter(placementId, 207, 4, "max");
                if (null != listener) {
                    listener.onNativeAdDisplayed(null);
                }
            }

            @Override
            public void onAdClicked(String placementId) {
                AdsUtil.reportEventWithAdapter(placementId, 209, 4, "max");
                if (null != listener) {
                    listener.onNativeAdClicked();
                }
            }
        });

        VideoOptions.Builder videoOptionsBuilder = new VideoOptions.Builder();
        if (localExtras != null) {
            // Applied only for a Boolean value; otherwise the VideoOptions builder keeps its
            // default muting.
            Object isStartWithMute = localExtras.get("start_muted");
            if ( isStartWithMute != null && isStartWithMute instanceof Boolean) {
                DeveloperLog.LogD("startLoadAd, isStartWithMute = " + isStartWithMute);
                videoOptionsBuilder.setStartMuted((Boolean) isStartWithMute);
            }
        }

        videoOptionsBuilder.setVideoAdListener(null);

        // Both option sets must be complete before this point, because build() takes their built
        // copies and later builder changes would not reach the loader.
        AdLoader adLoader = new AdLoader.Builder(activity, adId)
                .setNativeAdOptions(nativeAdOptionsBuilder.build())
                .setVideoOptions(videoOptionsBuilder.build())
                .build();
        adLoader.loadAd();
    }

    /**
     * A MediaView is created only when the ad has media content, so the result may carry a null
     * media view. The icon prefers a drawable over a URL, and is null when the ad has no icon
     * content.
     */
    private MaxNativeAd buildMaxNativeAd(NativeAd nativeAd) {
        MediaView mediaView = null;
        NativeAd.MediaContent mediaContent = nativeAd.getMediaContent();
        if (mediaContent != null) {
            mediaView = new MediaView(activity);
            mediaView.setMediaContent(mediaContent);
        }
        MaxNativeAd.MaxNativeAdImage icon = null;
        NativeAd.ImageContent imageContent = nativeAd.getIcon();
        if (imageContent != null) {
            if (imageContent.getDrawable() != null) {
                icon = new MaxNativeAd.MaxNativeAdImage(imageContent.getDrawable());
            } else {
                // If the icon has no drawable, its URL is parsed; a failure here is caught in the
                // load callback and reported as a load failure.
                icon = new MaxNativeAd.MaxNativeAdImage(Uri.parse(imageContent.getUrl()));
            }
        }

        MaxNativeAd.Builder builder = new MaxNativeAd.Builder()
                .setAdFormat(MaxAdFormat.NATIVE)
                .setIcon(icon)
                .setTitle(nativeAd.getHeadline())
                .setBody(nativeAd.getBody())
                .setMediaView(mediaView)
                .setCallToAction(nativeAd.getCallToAction());

        // The source NativeAd is passed along with the builder, so the returned object keeps a
        // reference to the SDK ad it was built from.
        return new MaxZDravivanNativeAd(builder, nativeAd);
    }
}
