/*
 * Bridges the mediation framework's custom native-ad slot to the SDK's native ad loader, either as
 * a client-side bidder or as a plain waterfall load. Both entry points read the placement id from
 * the server extras into shared fields and run initialization through ZDravivanInitManager. Both
 * then go through startLoadAd, which builds native and video options from the local extras and
 * starts an AdLoader. The bidding path first gets a price from DravivanBiddingRequest and loads
 * with that bid's request id, then answers via TopOnConstant.callbackBidding. The waterfall path
 * loads with an empty request id and answers the inherited mLoadListener.
 */
package com.dravivan.sdk.mediation.topon;

import android.content.Context;
import android.text.TextUtils;

import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATBiddingResult;
import com.anythink.core.api.ATCustomLoadListener;
import com.anythink.core.api.BaseAd;
import com.anythink.nativead.unitgroup.api.CustomNativeAdapter;
import com.dravivan.sdk.ad.nativead.AdLoader;
import com.dravivan.sdk.ad.nativead.NativeAd;
import com.dravivan.sdk.ad.nativead.NativeAdOptions;
import com.dravivan.sdk.ad.nativead.SimpleNativeAdListener;
import com.dravivan.sdk.ad.utils.AdSize;
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.ad.video.VideoOptions;
import com.dravivan.sdk.core.InitCallback;
import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.core.bidding.DravivanBiddingCallback;
import com.dravivan.sdk.core.bidding.DravivanBiddingRequest;
import com.dravivan.sdk.core.bidding.DravivanBiddingResult;
import com.dravivan.sdk.utils.log.AdLog;
import com.dravivan.sdk.utils.log.DeveloperLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeAdapter extends CustomNativeAdapter{

    /**
     * Set by whichever entry point ran last. The report calls and getNetworkPlacementId read this
     * field when they run, not a copy captured at request time.
     */
    private String mPlacementId;
    /**
     * Merged into the local-extra map passed to the SDK in startLoadAd after the mediation entry,
     * so a key named mediation here replaces that entry.
     */
    private Map<String, Object> mLocalExtra;

    @Override
    public boolean startBiddingRequest(final Context context, Map<String, Object> serverExtras, final Map<String, Object> localExtras, final ATBiddingListener biddingListener) {
        try {
            // A value that is not a String throws ClassCastException, and the catch below turns it
            // into a failed bidding result.
            mPlacementId = (String) serverExtras.get("placement_id");
            mLocalExtra = localExtras;
            DeveloperLog.LogD("[TopOnAdapter] startBiddingRequest, mPlacementId = " + mPlacementId);
            AdsUtil.reportEventWithAdapter(mPlacementId, 201, 4, "top_on");
            AdLog.getSingleton().LogD("[TopOnAdapter] startBiddingRequest, mPlacementId = " + mPlacementId);
            // An empty or null id is answered through the listener, and the method still returns
            // true.
            if (TextUtils.isEmpty(mPlacementId)) {
                String errorMsg = "startBiddingRequest, placement_id is empty";
                AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206, 4, "top_on", errorMsg);
                if (biddingListener != null) {
                    biddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(errorMsg), null);
                }
                return true;
            }
            // Bidding starts only in onSuccess. The onError path reports the SDK's message as a
            // failed bid with no cached ad, and uses an empty message when the error object is
            // null.
            ZDravivanInitManager.getInstance().init(context, true, new InitCallback() {
                @Override
                public void onSuccess() {
                    startBidding(context, biddingListener, localExtras);
                }

                @Override
                public void onError(com.dravivan.sdk.utils.error.InternalError result) {
                    String errorMsg = "";
                    if (result != null) {
                        errorMsg = result.getErrorMessage();
                    }
                    AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206, 4, "top_on", errorMsg);
                    if (biddingListener != null) {
                        biddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(errorMsg), null);
                    }
                }
            });
        } catch (Exception e) {
            if (biddingListener != null) {
                String errorMsg = "startBiddingRequest, un expect Exception, e = " + e.getMessage();
                biddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(errorMsg), null);
            }
        }
        // Returning true tells the framework that the bid is answered through biddingListener,
        // which each branch above does either directly or from a callback.
        return true;
    }
    
    /**
     * Asks the bidding service for a price on the current placement. A null result is reported as
     * a failure with the service's message. Otherwise the ad is loaded first, so a price is only
     * reported together with a loaded ad.
     */
    private void startBidding(final Context context, final ATBiddingListener biddingListener, final Map<String, Object> localExtras) {
        DravivanBiddingRequest request = new DravivanBiddingRequest("topon_adapter_bidding");
        request.startBidding(mPlacementId, new DravivanBiddingCallback() {
            @Override
            public void onBidding(DravivanBiddingResult bidResult, String errorMsg) {
                if (bidResult == null) {
                    if (biddingListener != null) {
                        biddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(errorMsg), null);
                    }
                    return;
                }
                biddingRequestAd(context, biddingListener, bidResult, localExtras);
            }
        });
    }
    
    /**
     * Loads the ad tied to the bid by passing the bid's request id into startLoadAd, then turns
     * the load outcome into a bidding answer.
     */
    private void biddingRequestAd(final Context context, final ATBiddingListener biddingListener, final DravivanBiddingResult bidResult, final Map<String, Object> localExtras) {
        try {
            startLoadAd(context, localExtras, bidResult.getRequestId(), new ATCustomLoadListener() {
                // Nothing is done here, because the bid answer waits for onAdCacheLoaded.
                @Override
                public void onAdDataLoaded() {
                }

                @Override
                public void onAdCacheLoaded(BaseAd... baseAds) {
                    // startLoadAd delivers a single wrapper ad, so this branch only guards an
                    // empty array. Otherwise only the first ad is used.
                    if (baseAds.length <= 0) {
                        if (biddingListener != null) {
                            biddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail("no ad fill by bid"), null);
                        }
                        return;
                    }
                    BaseAd loadedAd = baseAds[0];
                    // The bid's eCPM and nurl are handed to the shared helper together with the
                    // loaded ad, and the helper answers the bidding listener.
                    TopOnConstant.callbackBidding(mPlacementId, 4, biddingListener, bidResult.getEcpm(), bidResult.getNurl(), loadedAd);
                }

                @Override
                public void onAdLoadError(String errorCode, String errorMsg) {
                    if (biddingListener != null) {
                        // Code and message are joined with an underscore, so code 3 with message
                        // no fill becomes 3_no fill.
                        biddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(errorCode + "_" + errorMsg), null);
                    }
                }
            });
        } catch (Exception e) {
            // A synchronous throw while building or starting the loader is both reported as an
            // error event and answered as a failed bid.
            String msg = "Exception: " + e.getMessage();
            AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206, 4, "top_on",  msg);
            if (biddingListener != null) {
                biddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(msg), null);
            }
        }
    }

    @Override
    public void loadCustomNetworkAd(final Context context, Map<String, Object> serverExtras, final Map<String, Object> localExtras) {
        try {
            // As in the bidding path, a non-String value lands in the catch below and is reported
            // to mLoadListener.
            mPlacementId = (String) serverExtras.get("placement_id");
            mLocalExtra = localExtras;
            AdsUtil.reportEventWithAdapter(mPlacementId, 201, 4, "top_on");
            AdLog.getSingleton().LogD("[TopOnAdapter] loadCustomNetworkAd, mPlacementId = " + mPlacementId);
            if (TextUtils.isEmpty(mPlacementId)) {
                String errorMsg = "loadCustomNetworkAd, PLACEMENT_ID is empty";
                AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206, 4, "top_on", errorMsg);
                // mLoadListener is inherited from the framework base class and may be null, so
                // every use is checked.
                if (mLoadListener != null) {
                    mLoadListener.onAdLoadError("", errorMsg);
                }
                return;
            }
            // For the waterfall load, once initialization succeeds the ad is requested without a
            // bid request id.
            ZDravivanInitManager.getInstance().init(context, true, new InitCallback() {
                @Override
                public void onSuccess() {
                    requestAd(context, localExtras);
                }

                @Override
                public void onError(com.dravivan.sdk.utils.error.InternalError result) {
                    String errorCode = "";
                    String errorMsg = "";
                    if (result != null) {
                        // Appending an empty string turns the numeric code into text, so 5 becomes
                        // "5". A null result leaves both the code and the message empty.
                        errorCode = result.getErrorCode() + "";
                        errorMsg = result.getErrorMessage();
                    }
                    AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206, 4, "top_on", errorMsg);
                    if (mLoadListener != null) {
                        mLoadListener.onAdLoadError(errorCode, errorMsg);
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions thrown here are reported as both an error event and a load error with an
            // empty code.
            String msg = "Unkown exception:" + e.getMessage();
            DeveloperLog.LogD("loadCustomNetworkAd, Exception = " + e);
            AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206, 4, "top_on", msg);
            if (mLoadListener != null) {
                mLoadListener.onAdLoadError("", msg);
            }
        }
    }
    
    /**
     * Starts the waterfall load with an empty request id, which startLoadAd treats as no id, and
     * with the inherited mLoadListener as the target.
     */
    private void requestAd(final Context context, final Map<String, Object> localExtras) {
        try {
            startLoadAd(context, localExtras, "", mLoadListener);
        } catch (Exception e) {
            String msg = "Exception: " + e.getMessage();
            AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206, 4, "top_on", msg);
            if (mLoadListener != null) {
                mLoadListener.onAdLoadError("", msg);
            }
        }
    }
    
    /**
     * Builds NativeAdOptions and VideoOptions from typed entries in localExtras. It attaches a
     * listener that reports SDK events and drives the wrapper ad, then starts the load. Entries of
     * the wrong type are skipped without error, so the builders' defaults stay in effect for them.
     */
    private void startLoadAd(final Context context, final Map<String, Object> localExtras, String requestId, final ATCustomLoadListener listener) {
        NativeAdOptions.Builder nativeAdOptionsBuilder = new NativeAdOptions.Builder();
        if (localExtras != null) {
            Object requiredElementsObj = localExtras.get("required_elements");
            // Only items that are NativeAdOptions.AdElement are kept. A list holding none of them
            // still sets an empty required-element list.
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
            if (adSizeObj != null && adSizeObj instanceof AdSize) {
                DeveloperLog.LogD("startLoadAd, adSizeObj = " + adSizeObj);
                nativeAdOptionsBuilder.setAdSize((AdSize) adSizeObj);
            }
            Object adChoicesPlacement = localExtras.get("ad_choices_placement");
            if (adChoicesPlacement != null && adChoicesPlacement instanceof Integer) {
                DeveloperLog.LogD("startLoadAd, adChoicesPlacement = " + adChoicesPlacement);
                nativeAdOptionsBuilder.setAdChoicesPlacement((Integer) adChoicesPlacement);
            }
        }
        // localParams starts with mediation=top_on, then every entry of mLocalExtra is copied in,
        // and duplicate keys take the mLocalExtra value.
        Map<String, Object> localParams = new HashMap<>();
        localParams.put("mediation", "top_on");
        if (mLocalExtra != null) {
            localParams.putAll(mLocalExtra);
        }
        nativeAdOptionsBuilder.setLocalExtra(localParams);
        // The bidding path supplies the bid's request id. An empty or null id, as in the waterfall
        // path, leaves the builder's default.
        if (!TextUtils.isEmpty(requestId)) {
            nativeAdOptionsBuilder.setRequestId(requestId);
        }
        // One wrapper is made per load. The listener below binds the SDK ad into it on success and
        // later forwards display and click events to it.
        final ZDravivanNativeAd zDravivanNativeAd = new ZDravivanNativeAd(context);
        nativeAdOptionsBuilder.setLoadListener(new SimpleNativeAdListener() {
            @Override
            public void onAdLoadSuccess(String placementId, NativeAd nativeAd) {
                AdsUtil.reportEventWithAdapter(mPlacementId, 205, 4, "top_on");
                AdLog.getSingleton().LogD("[TopOnAdapter] onAdLoadSuccess, placementId = " + placementId);
                // The ad is bound before the listener is told, so the framework receives a filled
                // wrapper.
                zDravivanNativeAd.bindNativeAd(nativeAd);
                if (listener != null) {
                    listener.onAdCacheLoaded(zDravivanNativeAd);
                }
            }

            @Override
            public void onAdLoadFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
                String errorCode = "";
                String errorMsg = "";
                if (error != null) {
                    errorCode = error.getCode() + "";
                    errorMsg = error.getMessage();
                }
                // The error event carries only the message, while the listener receives both the
                // code and the message. A null error gives empty strings for both.
                AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206, 4, "top_on", errorMsg);
                AdLog.getSingleton().LogD("[TopOnAdapter] onAdLoadFailed, placementId = " + placementId + " error = " + error);
                if (listener != null) {
                    listener.onAdLoadError(errorCode, errorMsg);
                }
            }

            @Override
            public void onAdDisplayed(String placementId) {
                // Display is reported as an event and also forwarded to the wrapper as an
                // impression.
                AdsUtil.reportEventWithAdapter(mPlacementId, 207, 4, "top_on");
                zDravivanNativeAd.notifyAdImpression();
            }

            @Override
            public void onAdDisplayFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
                String msg = "";
                if (error != null) {
                    msg = error.getMessage();
                }
                // Display failures are only reported and are not forwarded to the wrapper or the
                // listener.
                AdsUtil.reportErrorEventWithAdapter(mPlacementId, 208, 4, "top_on", msg);
            }

            @Override
            public void onAdClicked(String placementId) {
                AdsUtil.reportEventWithAdapter(mPlacementId, 209, 4, "top_on");
                // Clicks are reported and forwarded to the wrapper in the same way as impressions.
                zDravivanNativeAd.notifyAdClicked();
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
        // No video listener is attached, so video events are not forwarded by this adapter.
        videoOptionsBuilder.setVideoAdListener(null);
        AdLoader adLoader = new AdLoader.Builder(context, mPlacementId)
                .setNativeAdOptions(nativeAdOptionsBuilder.build())
                .setVideoOptions(videoOptionsBuilder.build())
                .build();
        // Load results arrive only through the native listener set on nativeAdOptionsBuilder
        // above.
        adLoader.loadAd();
    }
    
    /**
     * Left empty, because this adapter only holds the placement id and the extras map.
     */
    @Override
    public void destory() {
    }

    @Override
    public String getNetworkPlacementId() {
        // Returns the id from the latest request, or null before any request has set it.
        return mPlacementId;
    }

    @Override
    public String getNetworkSDKVersion() {
        return DravivanAds.getSDKVersion();
    }

    @Override
    public String getNetworkName() {
        return DravivanAds.getSDKName();
    }
    
    @Override
    public boolean setUserDataConsent(Context context, boolean isConsent, boolean isEUTraffic) {
        // Only the context is passed on, and isConsent and isEUTraffic are not read here. The
        // method returns true in every case.
        TopOnConstant.updateGDPRConsent(context);
        return true;
    }
}
