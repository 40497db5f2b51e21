/*
 * Plugs the Dravivan banner into TopOn's custom banner adapter through two entry points.
 * startBiddingRequest runs a client-side bid and answers the ATBiddingListener, while
 * loadCustomNetworkAd loads without a bid and answers mLoadListener. Both read placement_id,
 * initialize the SDK through ZDravivanInitManager, then build a BannerAd from the can_close_ad
 * option and the local extras. The banner is stored in adView, which getBannerView hands out and
 * destory releases. ZDravivanBannerAdListener turns BannerAd events into report events and TopOn
 * callbacks, and holds the show report until the banner view has a parent.
 */
package com.dravivan.sdk.mediation.topon;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.anythink.banner.unitgroup.api.CustomBannerAdapter;
import com.anythink.banner.unitgroup.api.CustomBannerEventListener;
import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATBiddingResult;
import com.anythink.core.api.ATCustomLoadListener;
import com.anythink.core.api.BaseAd;
import com.dravivan.sdk.ad.banner.BannerAd;
import com.dravivan.sdk.ad.banner.BannerAdListener;
import com.dravivan.sdk.ad.banner.BannerAdOptions;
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

public class BannerAdapter extends CustomBannerAdapter {

    /**
     * Set from placement_id at the start of either entry point and null until then, so
     * getNetworkPlacementId returns null before any load.
     */
    private String mPlacementId;
    /**
     * The localExtras map of the latest call; its entries are copied over the mediation tag before
     * each load.
     */
    private Map<String, Object> mLocalExtra;
    /**
     * The banner of the latest load, replaced on each load and set to null by destory, so
     * getBannerView returns null afterwards.
     */
    private BannerAd adView;

    @Override
    public View getBannerView() {
        return adView;
    }

    @Override
    public boolean startBiddingRequest(Context context, Map<String, Object> serviceExtra, Map<String, Object> localExtras, ATBiddingListener atBiddingListener) {
        try {
            mPlacementId = (String) serviceExtra.get("placement_id");
            mLocalExtra = localExtras;
            DeveloperLog.LogD("[TopOnAdapter] startBiddingRequest, mPlacementId = " + mPlacementId);

            AdsUtil.reportEventWithAdapter(mPlacementId, 201,
                    1, "top_on");
            AdLog.getSingleton().LogD("[TopOnAdapter] startBiddingRequest, mPlacementId = " + mPlacementId);
            // An empty or null placement id fails the bid at once, without initializing the SDK.
            if (TextUtils.isEmpty(mPlacementId)) {
                String errMsg = "startBiddingRequest, placement_id is empty";
                AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206,
                        1, "top_on", errMsg);
                if (atBiddingListener != null) {
                    atBiddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(errMsg), null);
                }
                return true;
            }
            // Bidding goes on only in onSuccess, so the bid is answered asynchronously after init;
            // on error the init message, or an empty string when result is null, becomes the
            // failure message.
            ZDravivanInitManager.getInstance().init(context, true, new InitCallback() {
                @Override
                public void onSuccess() {
                    startBidding(context, atBiddingListener, localExtras);
                }

                @Override
                public void onError(com.dravivan.sdk.utils.error.InternalError result) {
                    String errMsg = "";
                    if (result != null)
                        errMsg = result.getErrorMessage();
                    AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206,
                            1, "top_on", errMsg);

                    if (atBiddingListener != null) {
                        atBiddingListener.onC2SBiddingResultWithCache(
                                ATBiddingResult.fail(errMsg), null);
                    }
                }
            });
        } catch (Exception e) {
            if (atBiddingListener != null) {
                String errMsg = "startBiddingRequest, un expect Exception, e = " + e.getMessage();
                atBiddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(errMsg), null);
            }
        }
        return true;
    }

    /**
     * Either answers the bid from a banner that is already ready, or runs a fresh Dravivan bid
     * and, when it returns a result, loads a banner for it.
     */
    private void startBidding(Context context, ATBiddingListener biddingListener, Map<String, Object> localExtra) {
        boolean isAdReady = isAdReady();
        DeveloperLog.LogD("[TopOnAdapter] startBidding, isAdReady = " + isAdReady);
        if (isAdReady) {
            DeveloperLog.LogD("startBidding, has ad ready, return");
            // The ready banner's own price is sent with an empty nurl, since no new bid was made.
            TopOnConstant.callbackBidding(mPlacementId,
                    1, biddingListener, adView.getAdPrice(), "");
            return;
        }

        DravivanBiddingRequest biddingRequest = new DravivanBiddingRequest("topon_adapter_bidding");

        biddingRequest.startBidding(mPlacementId, new DravivanBiddingCallback() {
            @Override
            public void onBidding(DravivanBiddingResult bidResult, String errMsg) {
                // A null bid result means no bid; errMsg is handed to TopOn as the failure
                // message.
                if (bidResult == null) {
                    if (biddingListener != null) {
                        biddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(errMsg), null);
                    }
                    return;
                }

                biddingRequestAd(context, biddingListener, bidResult, localExtra);
            }
        });
    }

    /**
     * Loads the banner behind the bid; the bid is answered only when this load ends, with the
     * bid's ecpm and nurl on success or the load error on failure.
     */
    private void biddingRequestAd(Context context, ATBiddingListener atBiddingListener, DravivanBiddingResult bidResult, Map<String, Object> localExtra) {
        try {
            // Only a Boolean under can_close_ad turns closing on; a String such as "true", any
            // other type, a missing key or a null map all leave it false.
            boolean canCloseAd = false;
            if (localExtra != null) {
                Object obj_canCloseAd = localExtra.get("can_close_ad");
                if (obj_canCloseAd != null && obj_canCloseAd instanceof Boolean) {
                    canCloseAd = (boolean) obj_canCloseAd;
                }
            }

            BannerAdOptions bannerAdOptions = new BannerAdOptions.Builder(mPlacementId)
                    .setCanCloseAd(canCloseAd).build();

            adView = new BannerAd(context, bannerAdOptions);
            // A null load listener keeps the base class from calling onAdCacheLoaded or
            // onAdLoadError, so this path answers TopOn only through the bidding listener.
            BannerAdListener adLoadListener = new ZDravivanBannerAdListener(adView, null) {

                @Override
                public void onBannerAdReady(String placementId, View view) {
                    // The base call reports event 205 before the bid is answered with the bid's
                    // own price and nurl.
                    super.onBannerAdReady(placementId, view);
                    TopOnConstant.callbackBidding(
                            mPlacementId, 1, atBiddingListener, bidResult.getEcpm(), bidResult.getNurl());

                }

                @Override
                public void onBannerAdFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
                    super.onBannerAdFailed(placementId, error);
                    String errorMsg = "";
                    if (error != null) {
                        errorMsg = error.getMessage();
                    }
                    if (atBiddingListener != null) {
                        atBiddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(errorMsg), null);
                    }
                }

                @Override
                public void callbackBannerShow(String placementId) {
                    // Copies the adapter's impression listener at show time, so callbacks go to
                    // whatever mImpressionEventListener holds when the banner is shown, not when
                    // it was loaded.
                    mImpressionListener = mImpressionEventListener;
                    super.callbackBannerShow(placementId);
                }
            };

            adView.setAdListener(adLoadListener);
            // The mediation tag is put first, so a mediation key in the local extras replaces it.
            Map<String, Object> localParams = new HashMap<>();
            localParams.put("mediation", "top_on");
            if (mLocalExtra != null) {
                localParams.putAll(mLocalExtra);
            }
            adView.setLocalExtra(localParams);
            // Loads with the bid's request id, tying this load to that bid.
            adView.loadAd(bidResult.getRequestId());

        } catch (Exception e) {
            // Any failure while building or loading the banner fails the bid and is reported with
            // event 206.
            String errorMsg = "Exception: " + e.getMessage();
            AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206,
                    1, "top_on", errorMsg);
            if (atBiddingListener != null) {
                atBiddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(errorMsg), null);
            }
        }
    }

    @Override
    public void loadCustomNetworkAd(Context context, Map<String, Object> serverExtras, Map<String, Object> localExtras) {
        try {
            mPlacementId = (String) serverExtras.get("placement_id");
            mLocalExtra = localExtras;

            AdsUtil.reportEventWithAdapter(mPlacementId, 201,
                    1, "top_on");
            AdLog.getSingleton().LogD("[TopOnAdapter] loadCustomNetworkAd, mPlacementId = " + mPlacementId);
            if (TextUtils.isEmpty(mPlacementId)) {
                String errorMsg = "loadCustomNetworkAd, PLACEMENT_ID is empty";
                AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206,
                        1, "top_on", errorMsg);
                // An empty placement id is passed to TopOn with an empty error code.
                if (mLoadListener != null) {
                    mLoadListener.onAdLoadError("", errorMsg);
                }
                return;
            }
            ZDravivanInitManager.getInstance().init(context, true, new InitCallback() {
                @Override
                public void onSuccess() {
                    requestAd(context, localExtras);
                }

                @Override
                public void onError(com.dravivan.sdk.utils.error.InternalError result) {
                    // A null result leaves code and message empty; otherwise the numeric code
                    // becomes a String by concatenation.
                    String errorCode = "";
                    String errorMsg = "";

                    if (result != null) {
                        errorCode = result.getErrorCode() + "";
                        errorMsg = result.getErrorMessage();
                    }

                    AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206,
                            1, "top_on", errorMsg);
                    if (mLoadListener != null) {
                        mLoadListener.onAdLoadError(errorCode, errorMsg);
                    }
                }
            });
        } catch (Exception e) {
            String errorMsg = "Unkown exception:" + e.getMessage();
            DeveloperLog.LogD("loadCustomNetworkAd, Exception = " + e);
            AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206,
                    1, "top_on", errorMsg);
            if (mLoadListener != null) {
                mLoadListener.onAdLoadError("", errorMsg);
            }
        }
    }

    /**
     * Mirrors biddingRequestAd, except that mLoadListener is handed to the listener, so the base
     * class's ready and failure handlers answer TopOn, and loadAd takes no request id.
     */
    private void requestAd(Context context, Map<String, Object> localExtra) {
        try {
            boolean canCloseAd = false;
            if (localExtra != null) {
                Object obj_canCloseAd = localExtra.get("can_close_ad");
                if (obj_canCloseAd != null && obj_canCloseAd instanceof Boolean) {
                    canCloseAd = (boolean) obj_canCloseAd;
                }
            }
            BannerAdOptions bannerAdOptions = new BannerAdOptions.Builder(mPlacementId)
                    .setCanCloseAd(canCloseAd).build();

            adView = new BannerAd(context, bannerAdOptions);

            ZDravivanBannerAdListener bannerAdListener = new ZDravivanBannerAdListener(adView, mLoadListener) {
                @Override
                public void callbackBannerShow(String placementId) {
                    mImpressionListener = mImpressionEventListener;
                    super.callbackBannerShow(placementId);
                }
            };
            adView.setAdListener(bannerAdListener);
            Map<String, Object> localParams = new HashMap<>();
            localParams.put("mediation", "top_on");
            if (mLocalExtra != null) {
                localParams.putAll(mLocalExtra);
            }
            adView.setLocalExtra(localParams);
            adView.loadAd();
        } catch (Exception e) {
            String errorMsg = "Unkown exception:" + e.getMessage();
            DeveloperLog.LogD("loadCustomNetworkAd, Exception = " + e);
            AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206,
                    1, "top_on", errorMsg);
            if (mLoadListener != null) {
                mLoadListener.onAdLoadError("", errorMsg);
            }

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
    public void destory() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    @Override
    public boolean setUserDataConsent(Context context, boolean isConsent, boolean isEUTraffic) {
        TopOnConstant.updateGDPRConsent(context);
        return true;
    }

    /**
     * Bridges BannerAd events to TopOn: load results go to mLoadListener when one was given, and
     * clicks, shows and closes go to mImpressionListener, which the adapter's anonymous subclasses
     * fill in at show time.
     */
    private static class ZDravivanBannerAdListener extends BannerAdListener {
        private View bannerView;
        private ATCustomLoadListener mLoadListener;
        /**
         * Protected so the anonymous subclasses can set it; while it is null, clicks, shows and
         * closes are not forwarded to TopOn.
         */
        protected CustomBannerEventListener mImpressionListener;

        public ZDravivanBannerAdListener(View adView, ATCustomLoadListener mLoadListener) {
            this.bannerView = adView;
            this.mLoadListener = mLoadListener;
        }

        @Override
        public void onBannerAdReady(String placementId, View view) {
            AdsUtil.reportEventWithAdapter(placementId, 205,
                    1, "top_on");
            AdLog.getSingleton().LogD("[TopOnAdapter] onBannerAdReady, placementId = " + placementId);

            if (mLoadListener != null) {
                // Signals load success with an empty BaseAd array.
                mLoadListener.onAdCacheLoaded(new BaseAd[0]);
            }
        }

        @Override
        public void onBannerAdFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
            String errorCode = "";
            String errorMsg = "";

            if (error != null) {
                errorCode = error.getCode() + "";
                errorMsg = error.getMessage();
            }
            AdsUtil.reportErrorEventWithAdapter(placementId, 206,
                    1, "top_on", errorMsg);
            AdLog.getSingleton().LogD("[TopOnAdapter] onBannerAdFailed, placementId = "
                    + placementId + " error = " + error);

            if (mLoadListener != null) {
                mLoadListener.onAdLoadError(errorCode, errorMsg);
            }
        }

        @Override
        public void onBannerAdClicked(String placementId) {
            AdsUtil.reportEventWithAdapter(placementId, 209,
                    1, "top_on");
            if (mImpressionListener != null) {
                mImpressionListener.onBannerAdClicked();
            }
        }

        @Override
        public void onBannerAdShow(String placementId) {
            if (bannerView != null) {
                if (bannerView.getParent() != null) {
                    callbackBannerShow(placementId);
                } else {
                    // Report the impression only once the banner is attached to a window
                    bannerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {
                            if (bannerView != null) {
                                // Removing the listener on first attach keeps later re-attachments
                                // from reporting the show again.
                                bannerView.removeOnAttachStateChangeListener(this);
                            }
                            callbackBannerShow(placementId);
                        }

                        @Override
                        public void onViewDetachedFromWindow(View v) {

                        }
                    });
                }
            }
        }

        /**
         * The adapter's subclasses override this to set mImpressionListener first, so both show
         * paths forward to the current listener.
         */
        public void callbackBannerShow(String placementId) {
            AdsUtil.reportEventWithAdapter(placementId, 207,
                    1, "top_on");
            AdLog.getSingleton().LogD
                    ("[TopOnAdapter] onBannerAdShow, placementId = " + placementId);
            if (mImpressionListener != null) {
                mImpressionListener.onBannerAdShow();
            }
        }

        @Override
        public void onBannerAdShowFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
            String errorMsg = "";

            if (error != null) {
                errorMsg = error.getMessage();
            }
            AdsUtil.reportErrorEventWithAdapter(placementId, 208,
                    1, "top_on", errorMsg);
        }

        @Override
        public void onBannerAdClosed(String placementId) {
            if (mImpressionListener != null) {
                mImpressionListener.onBannerAdClose();
            }
        }
    }
}
