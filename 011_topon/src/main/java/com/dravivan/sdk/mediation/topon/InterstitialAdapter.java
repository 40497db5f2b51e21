/*
 * Connects TopOn's custom interstitial adapter interface to the Dravivan interstitial SDK, with
 * two ways in: startBiddingRequest for client-side bidding and loadCustomNetworkAd for a plain
 * load. Both read placement_id from serverExtra and keep it and the caller's local extras in
 * fields. Both then initialise the SDK through ZDravivanInitManager and, once that succeeds, load
 * through static InterstitialAd calls keyed by that placement id. A nested listener turns SDK
 * callbacks into TopOn load, bidding and impression callbacks and reports numbered events through
 * AdsUtil. show needs the placement id set by an earlier load or bidding call, and it re-registers
 * the listener before showing.
 */
package com.dravivan.sdk.mediation.topon;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATBiddingResult;
import com.anythink.core.api.ATCustomLoadListener;
import com.anythink.core.api.BaseAd;
import com.anythink.interstitial.unitgroup.api.CustomInterstitialAdapter;
import com.anythink.interstitial.unitgroup.api.CustomInterstitialEventListener;
import com.dravivan.sdk.ad.interstitial.InterstitialAd;
import com.dravivan.sdk.ad.interstitial.InterstitialAdListener;
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.core.InitCallback;
import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.core.bidding.DravivanBiddingCallback;
import com.dravivan.sdk.core.bidding.DravivanBiddingRequest;
import com.dravivan.sdk.core.bidding.DravivanBiddingResult;
import com.dravivan.sdk.utils.log.AdLog;
import com.dravivan.sdk.utils.log.DeveloperLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Each instance serves one placement: mPlacementId is overwritten by whichever entry point runs
 * last.
 */
public  class InterstitialAdapter extends CustomInterstitialAdapter {

    /**
     * Key for every InterstitialAd call; while it is null or empty, isAdReady returns false and
     * destory does nothing.
     */
    private String mPlacementId;
    /**
     * Replaced on every load or bidding attempt; show reuses it, so one object receives both the
     * load and the display callbacks for a placement.
     */
    private ZDravivanInterstitialAdListener adListener;
    /**
     * Caller's extras, merged by both load paths over the "mediation" entry they add.
     */
    private Map<String, Object> mLocalExtra;

    @Override
    public boolean startBiddingRequest(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra, final ATBiddingListener biddingListener) {
        try {
            mPlacementId = (String) serverExtra.get("placement_id");
            mLocalExtra = localExtra;
            DeveloperLog.LogD("[TopOnAdapter] startBiddingRequest, mPlacementId = " + mPlacementId);
            AdsUtil.reportEventWithAdapter(mPlacementId, 201, 2, "top_on");

            AdLog.getSingleton().LogD("[TopOnAdapter] startBiddingRequest, mPlacementId = " + mPlacementId);

            // With no placement id the bid fails at once and the SDK is not initialised.
            if (TextUtils.isEmpty(mPlacementId)){
                String errMsg = "startBiddingRequest, placement_id is empty";
                AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206, 2, "top_on", errMsg);
                if (biddingListener != null) {
                    biddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(errMsg), null);
                }
                return true;
            }

            // Bidding starts only from onSuccess; if init fails, the bid is answered with a
            // failure instead.
            ZDravivanInitManager.getInstance().init(context, true, new InitCallback() {
                @Override
                public void onSuccess() {
                    startBidding(biddingListener);
                }
                @Override
                public void onError(com.dravivan.sdk.utils.error.InternalError result) {
                    // Defaults to an empty message so the fail result never gets null when result
                    // is null.
                    String msg = "";
                    if (result != null) {
                        msg = result.getErrorMessage();
                    }

                    AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206, 2, "top_on", msg);
                    if (biddingListener != null) {
                        biddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(msg), null);
                    }
                }
            });
        } catch (final Exception e) {
            // This catch answers the listener but, unlike the other failure paths, reports no
            // error event.
            if (biddingListener != null) {
                String msg = "startBiddingRequest, un expect Exception, e = " + e.getMessage();
                biddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(msg), null);
            }
        }
        return true;
    }

    /**
     * Runs after SDK init; an already cached ad answers the bid at once with its cached price and
     * an empty notice URL, and no new auction is run.
     */
    private void startBidding(final ATBiddingListener biddingListener) {
        if (isAdReady()) {
            DeveloperLog.LogD("startBidding, has ad ready, return");
            TopOnConstant.callbackBidding(mPlacementId, 2, biddingListener, InterstitialAd.getCachedAdPrice(mPlacementId), "");
            return;
        }
        DravivanBiddingRequest dravivanBiddingRequest = new DravivanBiddingRequest("topon_adapter_bidding");
        dravivanBiddingRequest.startBidding(mPlacementId, new DravivanBiddingCallback() {
            @Override
            public void onBidding(DravivanBiddingResult bidResult, String errMsg) {
                // A null result means there was no bid; the bid is failed with errMsg from the
                // callback.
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
     * Loads the ad that won the bid and answers TopOn only when that load ends. The anonymous
     * listener keeps its mLoadListener null, so the super calls report events but do not reach a
     * TopOn load listener. The bid result therefore goes only to biddingListener, with the winning
     * eCPM and notice URL on success.
     */
    private void biddingRequestAd(final ATBiddingListener biddingListener, final DravivanBiddingResult bidResult) {
        try {
            adListener = new ZDravivanInterstitialAdListener() {
                @Override
                public void onAdLoadSuccess(String placementId) {
                    super.onAdLoadSuccess(placementId);
                    TopOnConstant.callbackBidding(mPlacementId, 2, biddingListener, bidResult.getEcpm(), bidResult.getNurl());
                }

                @Override
                public void onAdLoadFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
                    super.onAdLoadFailed(placementId, error);
                    String msg = "";
                    if (error != null) {
                        msg = error.getMessage();
                    }
                    if (biddingListener!= null) {
                        biddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(msg), null);
                    }
                }
            };
            // "mediation" is put first and putAll runs after it, so a caller entry under the same
            // key wins; for example localExtra {"mediation":"x"} leaves "x".
            Map<String, Object> localExtra = new HashMap<>();
            localExtra.put("mediation", "top_on");
            if (mLocalExtra != null){
                localExtra.putAll(mLocalExtra);
            }
            // Extras and listener are registered for the placement before loadAd is called.
            InterstitialAd.setLocalExtra(mPlacementId, localExtra);
            InterstitialAd.setAdListener(mPlacementId, adListener);
            // Passes the bid's request id so this load is linked to the bid result above.
            InterstitialAd.loadAd(mPlacementId, bidResult.getRequestId());
        } catch (Exception e) {
            // Any exception while setting up the load fails the bid and reports an error event.
            String msg = "Exception: " + e.getMessage();
            AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206, 2, "top_on", msg);
            if (biddingListener != null) {
                biddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(msg), null);
            }
        }
    }

    @Override
    public void loadCustomNetworkAd(final Context context, final Map<String, Object> serverExtra, Map<String, Object> localExtra) {
        try {
            mPlacementId = (String) serverExtra.get("placement_id");
            mLocalExtra = localExtra;
            AdsUtil.reportEventWithAdapter(mPlacementId, 201, 2, "top_on");

            AdLog.getSingleton().LogD("[TopOnAdapter] loadCustomNetworkAd, mPlacementId = " + mPlacementId);
            DeveloperLog.LogD("[TopOnAdapter] loadCustomNetworkAd, mPlacementId = " + mPlacementId);
            if (TextUtils.isEmpty(mPlacementId)){
                String errMsg = "loadCustomNetworkAd, PLACEMENT_ID is empty";
                AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206, 2, "top_on", errMsg);
                // An empty error code is sent because the failure comes from this adapter, not the
                // SDK.
                if(mLoadListener != null) {
                    mLoadListener.onAdLoadError("", errMsg);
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
                    String code = "";
                    String msg = "";
                    if (result != null) {
                        // String concatenation turns the numeric code into text; code stays empty
                        // when result is null.
                        code = result.getErrorCode()+"";
                        msg = result.getErrorMessage();
                    }

                    AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206, 2, "top_on", msg);
                    if(mLoadListener != null) {
                        mLoadListener.onAdLoadError(code, msg);
                    }
                }
            });

        } catch (final Exception e) {
            // Covers a missing or non-String placement_id and a null serverExtra, reporting the
            // failure as a load error.
            String msg = "Unkown exception:" + e.getMessage();
            DeveloperLog.LogD("loadCustomNetworkAd, Exception = " + e);
            AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206, 2, "top_on", msg);
            if(mLoadListener != null) {
                mLoadListener.onAdLoadError("", msg);
            }
        }
    }

    /**
     * Unlike the bidding path, the plain listener gets a copy of mLoadListener, so its
     * onAdLoadSuccess and onAdLoadFailed answer TopOn directly.
     */
    private void requestAd() {
        try {
            adListener = new ZDravivanInterstitialAdListener();
            adListener.mLoadListener = mLoadListener;
            Map<String, Object> localExtra = new HashMap<>();
            localExtra.put("mediation", "top_on");
            if (mLocalExtra != null){
                localExtra.putAll(mLocalExtra);
            }
            InterstitialAd.setLocalExtra(mPlacementId, localExtra);
            InterstitialAd.setAdListener(mPlacementId, adListener);
            // Loads with no request id, unlike the bidding path.
            InterstitialAd.loadAd(mPlacementId);
        } catch (Exception e) {
            String msg = "Exception: " + e.getMessage();
            AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206, 2, "top_on", msg);
            if (mLoadListener != null) {
                mLoadListener.onAdLoadError("", msg);
            }
        }
    }


    @Override
    public void show(Activity activity) {
        AdsUtil.reportEventWithAdapter(mPlacementId, 202, 2, "top_on");
        AdLog.getSingleton().LogD("[TopOnAdapter] showAd, adPlacementId = " + mPlacementId);
        if (!isAdReady()) {
            AdsUtil.reportErrorEventWithAdapter(mPlacementId, 208, 2, "top_on", "not ready");
            if (mImpressListener != null) {
                mImpressListener.onInterstitialAdVideoError("", "ad is not ready");
            }
            return;
        }
        // The ad may already be cached without this adapter having loaded it
        if (adListener == null) {
            adListener = new ZDravivanInterstitialAdListener();
        }
        // The current impression listener is copied in and the listener re-registered, so display,
        // click and close callbacks from this show reach TopOn.
        adListener.mImpressListener = mImpressListener;
        InterstitialAd.setAdListener(mPlacementId, adListener);
        InterstitialAd.showAd(mPlacementId);
    }

    @Override
    public void destory() {
        if(!TextUtils.isEmpty(mPlacementId)) {
            InterstitialAd.destroy(mPlacementId);
        }
    }

    @Override
    public String getNetworkPlacementId() {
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
    public boolean isAdReady() {
        if(TextUtils.isEmpty(mPlacementId)) {
            return false;
        }
        return InterstitialAd.isReady(mPlacementId);
    }

    @Override
    public boolean setUserDataConsent(Context context, boolean isConsent, boolean isEEA) {
        TopOnConstant.updateGDPRConsent(context);
        return true;
    }


    /**
     * Static, so it holds no reference to the adapter; the adapter fills its two fields. Each
     * callback reports its event, then forwards only to a listener that is not null.
     */
    private static class ZDravivanInterstitialAdListener extends InterstitialAdListener {

        private CustomInterstitialEventListener mImpressListener;
        private ATCustomLoadListener mLoadListener;

        @Override
        public void onAdLoadSuccess(String placementId) {
            AdsUtil.reportEventWithAdapter(placementId, 205, 2, "top_on");
            AdLog.getSingleton().LogD("[TopOnAdapter] onAdLoadSuccess, placementId = " +placementId);
            if (mLoadListener != null) {
                // Signals a loaded cache with an empty BaseAd array.
                mLoadListener.onAdCacheLoaded(new BaseAd[0]);
            }
        }

        @Override
        public void onAdLoadFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
            // Code and message stay empty strings when the SDK passes a null error.
            String code = "";
            String msg = "";
            if (error != null) {
                code = error.getCode()+"";
                msg = error.getMessage();
            }
            AdsUtil.reportErrorEventWithAdapter(placementId, 206, 2, "top_on", msg);
            AdLog.getSingleton().LogD("[TopOnAdapter] onAdLoadFailed, placementId = " +placementId +" error = " + error);
            if (mLoadListener != null) {
                mLoadListener.onAdLoadError(code, msg);
            }
        }

        @Override
        public void onAdDisplayed(String placementId) {
            AdsUtil.reportEventWithAdapter(placementId, 207, 2, "top_on");
            if (mImpressListener != null) {
                mImpressListener.onInterstitialAdShow();
            }
        }

        @Override
        public void onAdDisplayFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
            // Same null handling as onAdLoadFailed; the failure goes to the impression listener as
            // a video error.
            String code = "";
            String msg = "";
            if (error != null) {
                code = error.getCode()+"";
                msg = error.getMessage();
            }
            AdsUtil.reportErrorEventWithAdapter(placementId, 208, 2, "top_on", msg);
            if (mImpressListener != null) {
                mImpressListener.onInterstitialAdVideoError(code, msg);
            }
        }

        @Override
        public void onAdClicked(String placementId) {
            AdsUtil.reportEventWithAdapter(placementId, 209, 2, "top_on");
            if (mImpressListener != null) {
                mImpressListener.onInterstitialAdClicked();
            }
        }

        @Override
        public void onAdClosed(String placementId) {
            if (mImpressListener != null) {
                mImpressListener.onInterstitialAdClose();
            }
        }
    }

}
