/*
 * Adapts a rewarded video ad SDK to the mediation framework's custom rewarded video adapter,
 * covering client-side bidding, a plain load, and showing. Both entry points first store the
 * placement id and local extras in shared fields and initialize the SDK through
 * ZDravivanInitManager. After that they register a ZDravivanRewardedVideoListener with
 * RewardedVideoAd for that placement and call loadAd. In the bidding path the listener answers the
 * ATBiddingListener with the winning bid's getEcpm and getNurl values; in the load path it
 * forwards to the framework's mLoadListener. show later attaches the framework's impression
 * listener to the same listener, so a load must have set mPlacementId before show, isAdReady or
 * destory can act on an ad.
 */
package com.dravivan.sdk.mediation.topon;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATBiddingResult;
import com.anythink.core.api.ATCustomLoadListener;
import com.anythink.core.api.BaseAd;
import com.anythink.rewardvideo.unitgroup.api.CustomRewardVideoAdapter;
import com.anythink.rewardvideo.unitgroup.api.CustomRewardedVideoEventListener;
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.ad.video.RewardedVideoAd;
import com.dravivan.sdk.ad.video.RewardedVideoListener;
import com.dravivan.sdk.core.InitCallback;
import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.core.bidding.DravivanBiddingCallback;
import com.dravivan.sdk.core.bidding.DravivanBiddingRequest;
import com.dravivan.sdk.core.bidding.DravivanBiddingResult;
import com.dravivan.sdk.utils.log.AdLog;
import com.dravivan.sdk.utils.log.DeveloperLog;

import java.util.HashMap;
import java.util.Map;

public class RewardVideoAdapter extends CustomRewardVideoAdapter {
    /**
     * Set from serverExtra "placement_id" by either startBiddingRequest or loadCustomNetworkAd;
     * every SDK call in this class is keyed by it, and a null or empty value makes isAdReady
     * return false.
     */
    private String mPlacementId;
    /**
     * Caller-supplied extras from the latest request, merged over the "mediation" entry when an ad
     * is loaded.
     */
    private Map<String, Object> mLocalExtra;
    /**
     * Listener currently registered for mPlacementId; each load replaces it, and show reuses it so
     * show callbacks reach the same object that handled the load.
     */
    private ZDravivanRewardedVideoListener videoListener;

    /**
     * Always returns true, even after an empty placement id or an exception; the bid outcome
     * reaches biddingListener later, either directly here on failure or from the init and bidding
     * callbacks.
     */
    @Override
    public boolean startBiddingRequest(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra,
                                       ATBiddingListener biddingListener) {

        try {
            // A null serverExtra or a non-String value throws here and is turned into a failed bid
            // by the catch below.
            mPlacementId = (String) serverExtra.get("placement_id");
            mLocalExtra = localExtra;
            DeveloperLog.LogD("[TopOnAdapter] startBiddingRequest, mPlacementId = " + mPlacementId);

            // The event is reported before the empty check, so it is sent even when the id is null
            // or empty.
            AdsUtil.reportEventWithAdapter(mPlacementId,
                    201,
                    3,
                    "top_on");
            AdLog.getSingleton().LogD("[TopOnAdapter] startBiddingRequest, mPlacementId = " + mPlacementId);

            if (TextUtils.isEmpty(mPlacementId)) {
                String errorMsg = "startBiddingRequest, placement_id is empty";
                AdsUtil.reportErrorEventWithAdapter(mPlacementId,
                        206,
                        3,
                        "top_on",
                        errorMsg);
                // Failures are only delivered when a listener exists; with a null biddingListener
                // the request ends without any callback.
                if (biddingListener != null) {
                    biddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(errorMsg), null);
                }
                return true;
            }
            // Bidding can only begin once init succeeds; on error the framework gets a failed bid
            // carrying the init message, or an empty message when no error object is given.
            ZDravivanInitManager.getInstance().init(context, true, new InitCallback() {
                @Override
                public void onSuccess() {
                    startBidding(biddingListener);
                }

                @Override
                public void onError(com.dravivan.sdk.utils.error.InternalError result) {
                    String errorMsg = "";
                    if (result != null) {
                        errorMsg = result.getErrorMessage();
                    }

                    AdsUtil.reportErrorEventWithAdapter(mPlacementId,
                            206,
                            3,
                            "top_on",
                            errorMsg);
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
        return true;
    }

    /**
     * If the SDK already holds a loaded ad for this placement, the bid is answered at once from
     * its cached price with an empty last argument, and no new bid request is made. Otherwise a
     * bid request is sent, and a returned result leads to loading an ad against that result's
     * request id.
     */
    private void startBidding(final ATBiddingListener biddingListener) {
        if (isAdReady()) {
            DeveloperLog.LogD("startBidding, has ad ready, return");
            TopOnConstant.callbackBidding(mPlacementId, 3, biddingListener, RewardedVideoAd.getCachedAdPrice(mPlacementId), "");
            return;
        }
        DravivanBiddingRequest request = new DravivanBiddingRequest("topon_adapter_bidding");
        request.startBidding(mPlacementId, new DravivanBiddingCallback() {
            @Override
            public void onBidding(DravivanBiddingResult bidResult, String errMsg) {
                // A null result means the bid failed; errMsg is passed to the framework unchanged.
                if (bidResult == null) {
                    if (biddingListener != null) {
                        biddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(errMsg), null);
                    }
                    return;
                }
                biddingRequestAd(biddingListener, bidResult);
            }
        });


    }

    /**
     * Loads the ad the bid won and reports the bid to the framework only from the load callbacks,
     * so a price is given only after the load succeeds.
     */
    private void biddingRequestAd(final ATBiddingListener biddingListener, final DravivanBiddingResult bidResult) {
        try {
            // The anonymous listener runs the base reporting through super first; its
            // mLoadListener stays null, so load results reach only biddingListener.
            videoListener = new ZDravivanRewardedVideoListener() {
                @Override
                public void onRewardedVideoAdLoadSuccess(String placementId) {
                    super.onRewardedVideoAdLoadSuccess(placementId);
                    // The price and last argument come from the winning bid, not from the
                    // cached-ad price used in startBidding.
                    TopOnConstant.callbackBidding(mPlacementId, 3,
                            biddingListener, bidResult.getEcpm(), bidResult.getNurl());
                }

                @Override
                public void onRewardedVideoAdLoadFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
                    super.onRewardedVideoAdLoadFailed(placementId, error);
                    String errorMsg = "";
                    if (error != null) {
                        errorMsg = error.getMessage();
                    }
                    if (biddingListener != null) {
                        biddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(errorMsg), null);
                    }
                }
            };
            Map<String, Object> localParams = new HashMap<>();
            // Put before putAll so a "mediation" key in the caller's extras wins; for example
            // extras {"mediation":"x","k":1} give {"mediation":"x","k":1}, and null extras give
            // just {"mediation":"top_on"}.
            localParams.put("mediation", "top_on");
            if (mLocalExtra != null) {
                localParams.putAll(mLocalExtra);
            }

            // Extras and listener are set before loadAd so the load sees them and its callbacks
            // reach this listener; the request id ties the load to the bid.
            RewardedVideoAd.setLocalExtra(mPlacementId, localParams);
            RewardedVideoAd.setAdListener(mPlacementId, videoListener);
            RewardedVideoAd.loadAd(mPlacementId, bidResult.getRequestId());

        } catch (Exception e) {
            String msg = "Exception: " + e.getMessage();
            AdsUtil.reportErrorEventWithAdapter(mPlacementId,
                    206,
                    3,
                    "top_on",
                    msg);
            if (biddingListener != null) {
                biddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(msg), null);
            }
        }

    }

    /**
     * Non-bidding load with the same validation and init sequence as startBiddingRequest, but
     * results go to the framework's mLoadListener and nothing is returned.
     */
    @Override
    public void loadCustomNetworkAd(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtras) {

        try {
            mPlacementId = (String) serverExtra.get("placement_id");
            mLocalExtra = localExtras;
            AdsUtil.reportEventWithAdapter(mPlacementId,
                    201,
                    3,
                    "top_on");
            AdLog.getSingleton().LogD("[TopOnAdapter] loadCustomNetworkAd, mPlacementId = " + mPlacementId);

            if (TextUtils.isEmpty(mPlacementId)) {
                String errorMsg = "loadCustomNetworkAd, PLACEMENT_ID is empty";
                AdsUtil.reportErrorEventWithAdapter(mPlacementId,
                        206,
                        3,
                        "top_on",
                        errorMsg);
                if (mLoadListener != null) {
                    // An empty error code is passed because no SDK error object exists at this
                    // point.
                    mLoadListener.onAdLoadError("", errorMsg);
                }
                return;
            }
            ZDravivanInitManager.getInstance().init(context, true, new InitCallback() {
                @Override
                public void onSuccess() {
                    requestAd();
                }

                @Override
                public void onError(com.dravivan.sdk.utils.error.InternalError result) {
                    String errorCode = "";
                    String errorMsg = "";
                    if (result != null) {
                        // The numeric code is made a string by concatenation; with a null result
                        // both code and message stay empty.
                        errorCode = result.getErrorCode() + "";
                        errorMsg = result.getErrorMessage();
                    }

                    AdsUtil.reportErrorEventWithAdapter(mPlacementId,
                            206,
                            3,
                            "top_on",
                            errorMsg);
                    if (mLoadListener != null) {
                        mLoadListener.onAdLoadError(errorCode, errorMsg);
                    }

                }
            });
        } catch (Exception e) {
            String msg = "Unkown exception:" + e.getMessage();
            DeveloperLog.LogD("loadCustomNetworkAd, Exception = " + e);
            AdsUtil.reportErrorEventWithAdapter(mPlacementId,
                    206,
                    3,
                    "top_on",
                    msg);
            if (mLoadListener != null) {
                mLoadListener.onAdLoadError("", "Unkown exception:" + e.getMessage());
            }
        }
    }

    /**
     * Unlike the bidding path, this listener carries mLoadListener, so its base callbacks report
     * load success or failure straight to the framework; loadAd is called without a request id.
     */
    private void requestAd() {
        try {

            videoListener = new ZDravivanRewardedVideoListener();
            // The reference is copied now, so later reassigning the adapter's mLoadListener does
            // not reach this listener.
            videoListener.mLoadListener = this.mLoadListener;
            Map<String, Object> localParams = new HashMap<>();
            localParams.put("mediation", "top_on");
            if (mLocalExtra != null) {
                localParams.putAll(mLocalExtra);
            }
            RewardedVideoAd.setLocalExtra(mPlacementId, localParams);
            RewardedVideoAd.setAdListener(mPlacementId, videoListener);
            RewardedVideoAd.loadAd(mPlacementId);

        } catch (Exception e) {
            String msg = "Exception: " + e.getMessage();
            AdsUtil.reportErrorEventWithAdapter(mPlacementId,
                    206,
                    3,
                    "top_on",
                    msg);
            if (mLoadListener != null) {
                mLoadListener.onAdLoadError("", msg);
            }
        }
    }

    /**
     * Reports the show attempt before checking readiness, so the event is sent even when nothing
     * can be shown.
     */
    @Override
    public void show(Activity activity) {
        AdsUtil.reportEventWithAdapter(mPlacementId,
                202,
                3,
                "top_on");
        AdLog.getSingleton().LogD("[TopOnAdapter] showAd, adPlacementId = " + mPlacementId);
        if (!isAdReady()) {
            AdsUtil.reportErrorEventWithAdapter(mPlacementId,
                    208,
                    3,
                    "top_on",
                    "not ready");
            if (mImpressionListener != null) {
                // Empty code because the failure comes from the readiness check rather than from
                // the SDK.
                mImpressionListener.onRewardedVideoAdPlayFailed("", "ad is not ready");
            }
            return;
        }

        // an ad cached before this adapter loaded has no listener yet
        if (videoListener == null) {
            videoListener = new ZDravivanRewardedVideoListener();
        }
        // The impression listener is added to the existing listener, keeping any load listener it
        // holds, and the listener is registered again before showAd so show callbacks for this
        // placement reach it.
        videoListener.mImpressionListener = mImpressionListener;
        RewardedVideoAd.setAdListener(mPlacementId, videoListener);
        RewardedVideoAd.showAd(mPlacementId);
    }

    @Override
    public void destory() {
        // Releases the SDK's ad for mPlacementId; videoListener stays set on this adapter.
        RewardedVideoAd.destroy(mPlacementId);
    }

    @Override
    public String getNetworkPlacementId() {
        return mPlacementId;
    }


    @Override
    public String getNetworkSDKVersion() {
        // Both the version and the name come from the SDK itself, not from this adapter.
        return DravivanAds.getSDKVersion();
    }

    @Override
    public String getNetworkName() {
        return DravivanAds.getSDKName();
    }

    @Override
    public boolean isAdReady() {
        // Checked first so the SDK is never queried with a null or empty placement id.
        if (TextUtils.isEmpty(mPlacementId)) {
            return false;
        }
        return RewardedVideoAd.isReady(mPlacementId);
    }

    @Override
    public boolean setUserDataConsent(Context context, boolean isConsent, boolean isEUTraffic) {
        // The isConsent and isEUTraffic arguments are not read here; consent is updated through
        // TopOnConstant with only the context, and true is always returned.
        TopOnConstant.updateGDPRConsent(context);
        return true;
    }


    /**
     * Bridges SDK callbacks for one placement to whichever framework listeners are attached; each
     * forward is skipped when its listener is null, so the object can be created before either
     * listener is known.
     */
    private static class ZDravivanRewardedVideoListener extends RewardedVideoListener {

        protected CustomRewardedVideoEventListener mImpressionListener;
        protected ATCustomLoadListener mLoadListener;

        @Override
        public void onRewardedVideoAdLoadSuccess(String placementId) {
            AdsUtil.reportEventWithAdapter(placementId,
                    205,
                    3,
                    "top_on");
            AdLog.getSingleton().LogD("[TopOnAdapter] onAdLoadSuccess, placementId = " + placementId);
            if (mLoadListener != null) {
                // Success is reported with an empty BaseAd array.
                mLoadListener.onAdCacheLoaded(new BaseAd[0]);
            }
        }

        @Override
        public void onRewardedVideoAdLoadFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {

            String errorCode = "";
            String errorMsg = "";
            // With a null error both code and message stay empty strings; otherwise the code is
            // made a string by concatenation.
            if (error != null) {
                errorCode = error.getCode() + "";
                errorMsg = error.getMessage();
            }
            AdsUtil.reportErrorEventWithAdapter(placementId,
                    206,
                    3,
                    "top_on",
                    errorMsg);
            AdLog.getSingleton().LogD("[TopOnAdapter] onAdLoadFailed, placementId = " + placementId + " error = " + error);
            if (mLoadListener != null) {
                mLoadListener.onAdLoadError(errorCode, errorMsg);
            }

        }

        @Override
        public void onRewardedVideoAdShowed(String placementId) {
            AdsUtil.reportEventWithAdapter(placementId,
                    207,
                    3,
                    "top_on");
            if (mImpressionListener != null) {
                // The show event is both reported and forwarded as play start.
                mImpressionListener.onRewardedVideoAdPlayStart();
            }
        }

        @Override
        public void onRewardedVideoAdShowFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {


            String errorCode = "";
            String errorMsg = "";
            if (error != null) {
                errorCode = error.getCode() + "";
                errorMsg = error.getMessage();
            }
            AdsUtil.reportErrorEventWithAdapter(placementId,
                    208,
                    3,
                    "top_on",
                    errorMsg);
            if (mImpressionListener != null) {
                mImpressionListener.onRewardedVideoAdPlayFailed(errorCode, errorMsg);
            }
        }

        @Override
        public void onRewardedVideoAdStarted(String placementId) {
        }

        @Override
        public void onRewardedVideoAdCompleted(String placementId) {
            // Completion maps to play end, separate from the reward, which arrives through its own
            // callback below.
            if (mImpressionListener != null) {
                mImpressionListener.onRewardedVideoAdPlayEnd();
            }

        }

        @Override
        public void onRewardedVideoAdRewarded(String placementId) {
            if (mImpressionListener != null) {
                mImpressionListener.onReward();
            }
        }

        @Override
        public void onRewardedVideoAdClicked(String placementId) {
            // Clicks are both reported and forwarded; close below is only forwarded.
            AdsUtil.reportEventWithAdapter(placementId,
                    209,
                    3,
                    "top_on");
            if (mImpressionListener != null) {
                mImpressionListener.onRewardedVideoAdPlayClicked();
            }
        }

        @Override
        public void onRewardedVideoAdClosed(String placementId) {
            if (mImpressionListener != null) {
                mImpressionListener.onRewardedVideoAdClosed();
            }
        }
    }
}
