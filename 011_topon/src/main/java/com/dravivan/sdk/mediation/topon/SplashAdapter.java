/*
 * Connects one splash placement of the DravivanAds SDK to TopOn's custom splash adapter, for both
 * client-side bidding and a plain load. startBiddingRequest and loadCustomNetworkAd both read the
 * placement id from serverExtra and run ZDravivanInitManager.init. They then register a
 * ZDravivanSplashAdListener and call SplashAd.loadAd. The bidding path first gets a bid from
 * DravivanBiddingRequest and answers through the ATBiddingListener, while the plain path sends
 * load results to TopOn's mLoadListener. mPlacementId and mLocalExtra are shared by every method,
 * so a bid or load must run before show, isAdReady or destory can reach the right placement.
 */
package com.dravivan.sdk.mediation.topon;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATBiddingResult;
import com.anythink.core.api.ATCustomLoadListener;
import com.anythink.splashad.unitgroup.api.CustomSplashAdapter;
import com.anythink.splashad.unitgroup.api.CustomSplashEventListener;
import com.dravivan.sdk.ad.splash.SplashAd;
import com.dravivan.sdk.ad.splash.SplashAdListener;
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

public class SplashAdapter extends CustomSplashAdapter {

    /**
     * This is the listener registered with SplashAd for the current placement. The load and
     * bidding paths create it, or show() when the ad was cached before this adapter loaded, and
     * show() attaches the impression listener to it.
     */
    private ZDravivanSplashAdListener splashAdListener;

    /**
     * Set from serverExtra by startBiddingRequest or loadCustomNetworkAd. It stays null until one
     * of them runs, and while it is null or empty isAdReady returns false.
     */
    private String mPlacementId;
    /**
     * The caller's local extras, kept as given and merged into the load parameters later; may be
     * null.
     */
    private Map<String, Object> mLocalExtra;

    /**
     * Returns true on every path, including an empty placement id and an exception. Failures reach
     * TopOn only as ATBiddingResult.fail through biddingListener, and the real bid runs
     * asynchronously after initialization succeeds.
     */
    @Override
    public boolean startBiddingRequest(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra, final ATBiddingListener biddingListener) {
        try {
            // A null serverExtra or a non-String value throws here and ends in the catch block
            // below, which answers the bid with a failure.
            mPlacementId = (String) serverExtra.get(TopOnConstant.PLACEMENT_ID);
            mLocalExtra = localExtra;
            DeveloperLog.LogD("[TopOnAdapter] " + "startBiddingRequest, mPlacementId = " + mPlacementId);
            AdsUtil.reportEventWithAdapter(mPlacementId, 201, 6, TopOnConstant.ADAPTER_PLAT);
            AdLog.getSingleton().LogD("[TopOnAdapter] " + "startBiddingRequest, mPlacementId = " + mPlacementId);
            // An empty or null id is rejected before any SDK initialization; the error event is
            // reported and the bid fails with a fixed message.
            if (TextUtils.isEmpty(mPlacementId)) {
                String errorMsg = "startBiddingRequest, placement_id is empty";
                AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206, 6, TopOnConstant.ADAPTER_PLAT, errorMsg);
                if (biddingListener != null) {
                    biddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(errorMsg), null);
                }
                return true;
            }

            // startBidding runs only from onSuccess, so no bid is requested before the SDK has
            // initialized. Init errors map to a failed bid whose message is empty when result is
            // null.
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
                    AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206, 6, TopOnConstant.ADAPTER_PLAT, errorMsg);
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
     * If the placement already has a cached ad, it answers at once with SplashAd.getCachedAdPrice
     * and an empty nurl and skips a new request. Otherwise it asks for a bid: a null result fails
     * with the returned errorMsg, and a non-null one goes on to biddingRequestAd.
     */
    private void startBidding(final ATBiddingListener biddingListener) {
        if (isAdReady()) {
            DeveloperLog.LogD("startBidding, has ad ready, return");
            TopOnConstant.callbackBidding(mPlacementId, 6, biddingListener, SplashAd.getCachedAdPrice(mPlacementId), "");
            return;
        }
        DravivanBiddingRequest request = new DravivanBiddingRequest(TopOnConstant.TOPON_ADX);
        request.startBidding(mPlacementId, new DravivanBiddingCallback() {
            @Override
            public void onBidding(DravivanBiddingResult bidResult, String errorMsg) {
                if (bidResult == null) {
                    if (biddingListener != null) {
                        biddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(errorMsg), null);
                    }
                    return;
                }
                biddingRequestAd(biddingListener, bidResult);
            }
        });
    }

    /**
     * The bid succeeds for TopOn only in onAdLoadSuccess, with the bid's eCPM and nurl, so a price
     * is offered only for an ad that actually loaded. A load failure or exception turns into a
     * failed bid instead.
     */
    private void biddingRequestAd(final ATBiddingListener biddingListener, final DravivanBiddingResult bidResult) {
        try {
            splashAdListener = new ZDravivanSplashAdListener() {
                @Override
                public void onAdLoadSuccess(String placementId) {
                    // The super calls keep the base listener's event reporting and logging.
                    // mLoadListener is not set on this listener, so load results reach TopOn only
                    // through biddingListener.
                    super.onAdLoadSuccess(placementId);
                    TopOnConstant.callbackBidding(mPlacementId, 6, biddingListener, bidResult.getEcpm(), bidResult.getNurl());
                }

                @Override
                public void onAdLoadFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
                    super.onAdLoadFailed(placementId, error);
                    String errorMsg = "";
                    if (error != null) {
                        errorMsg = error.getMessage();
                    }
                    if (biddingListener != null) {
                        biddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(errorMsg), null);
                    }
                }
            };
            // "mediation" is put first, so an entry with the same key in mLocalExtra replaces it.
            Map<String, Object> localParams = new HashMap<>();
            localParams.put("mediation", TopOnConstant.ADAPTER_PLAT);
            if (mLocalExtra != null) {
                localParams.putAll(mLocalExtra);
            }
            // Extras and listener are registered before loadAd so the load uses them and its
            // callbacks reach this listener.
            SplashAd.setLocalExtra(mPlacementId, localParams);
            SplashAd.setAdListener(mPlacementId, splashAdListener);
            // The bid's request id goes with the load, unlike the plain path in requestAd.
            SplashAd.loadAd(mPlacementId, bidResult.getRequestId());
        } catch (Exception e) {
            String msg = "Exception: " + e.getMessage();
            AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206, 6, TopOnConstant.ADAPTER_PLAT, msg);
            if (biddingListener != null) {
                biddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(msg), null);
            }
        }
    }

    /**
     * Plain load path. Every failure is passed to mLoadListener.onAdLoadError, with an empty code
     * when no SDK error code is available. Success arrives later through ZDravivanSplashAdListener
     * calling onAdCacheLoaded.
     */
    @Override
    public void loadCustomNetworkAd(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtras) {
        try {
            mPlacementId = (String) serverExtra.get(TopOnConstant.PLACEMENT_ID);
            mLocalExtra = localExtras;
            AdsUtil.reportEventWithAdapter(mPlacementId, 201, 6, TopOnConstant.ADAPTER_PLAT);
            AdLog.getSingleton().LogD("[TopOnAdapter] " + "loadCustomNetworkAd, mPlacementId = " + mPlacementId);
            if (TextUtils.isEmpty(mPlacementId)) {
                String errorMsg = "loadCustomNetworkAd, PLACEMENT_ID is empty";
                AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206, 6, TopOnConstant.ADAPTER_PLAT, errorMsg);
                if (mLoadListener != null) {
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
                        // The numeric code becomes a string by concatenation; for example, code 5
                        // becomes "5".
                        errorCode = "" + result.getErrorCode();
                        errorMsg = result.getErrorMessage();
                    }
                    AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206, 6, TopOnConstant.ADAPTER_PLAT, errorMsg);
                    if (mLoadListener != null) {
                        mLoadListener.onAdLoadError(errorCode, errorMsg);
                    }
                }
            });
        } catch (Exception e) {
            String msg = "Unkown exception:" + e.getMessage();
            DeveloperLog.LogD("loadCustomNetworkAd, Exception = " + e);
            AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206, 6, TopOnConstant.ADAPTER_PLAT, msg);
            if (mLoadListener != null) {
                mLoadListener.onAdLoadError("", msg);
            }
        }
    }

    /**
     * This listener carries mLoadListener, so its load success and failure go straight to TopOn.
     * No request id is passed to loadAd.
     */
    private void requestAd() {
        try {
            splashAdListener = new ZDravivanSplashAdListener();
            splashAdListener.mLoadListener = mLoadListener;
            Map<String, Object> localParams = new HashMap<>();
            localParams.put("mediation", TopOnConstant.ADAPTER_PLAT);
            if (mLocalExtra != null) {
                localParams.putAll(mLocalExtra);
            }
            SplashAd.setLocalExtra(mPlacementId, localParams);
            SplashAd.setAdListener(mPlacementId, splashAdListener);
            SplashAd.loadAd(mPlacementId);
        } catch (Exception e) {
            String msg = "Exception: " + e.getMessage();
            AdsUtil.reportErrorEventWithAdapter(mPlacementId, 206, 6, TopOnConstant.ADAPTER_PLAT, msg);
            if (mLoadListener != null) {
                mLoadListener.onAdLoadError("", msg);
            }
        }
    }

    /**
     * Reports the show event first, even when the ad turns out not ready.
     */
    @Override
    public void show(Activity activity, ViewGroup viewGroup) {
        AdsUtil.reportEventWithAdapter(mPlacementId, 202, 6, TopOnConstant.ADAPTER_PLAT);
        AdLog.getSingleton().LogD("[TopOnAdapter] " + "showAd, " + "adPlacementId = " + mPlacementId);
        // isAdReady is also false when no placement id has been set, so show before any load ends
        // here with onSplashAdShowFail(null).
        if (!isAdReady()) {
            AdsUtil.reportErrorEventWithAdapter(mPlacementId, 208, 6, TopOnConstant.ADAPTER_PLAT, "not ready");
            if (mImpressionListener != null) {
                mImpressionListener.onSplashAdShowFail(null);
            }
            return;
        }
        // The ad may already be cached without this adapter having loaded it
        if (splashAdListener == null) {
            splashAdListener = new ZDravivanSplashAdListener();
        }
        // The impression listener is attached just before showing, so display, click and close
        // callbacks reach the listener current at show time. The listener is registered again
        // because another adapter instance may have set its own for the placement since.
        splashAdListener.mImpressionListener = mImpressionListener;
        SplashAd.setAdListener(mPlacementId, splashAdListener);
        SplashAd.showAd(mPlacementId);
    }

    /**
     * Releases the splash ad of the current placement through SplashAd.destroy; the method name is
     * TopOn's override as spelled.
     */
    @Override
    public void destory() {
        SplashAd.destroy(mPlacementId);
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

    /**
     * The empty-id check means SplashAd.isReady is consulted only once a placement id is known.
     * startBidding and show both rely on this result.
     */
    @Override
    public boolean isAdReady() {
        if (TextUtils.isEmpty(mPlacementId)) {
            return false;
        }
        return SplashAd.isReady(mPlacementId);
    }

    /**
     * isConsent and isEUTraffic are ignored; consent comes from TopOn's own GDPR level instead,
     * and the method always returns true.
     */
    @Override
    public boolean setUserDataConsent(Context context, boolean isConsent, boolean isEUTraffic) {
        TopOnConstant.updateGDPRConsent(context);
        return true;
    }

    /**
     * Static nested class, so it holds no reference to the adapter. Load callbacks forward to
     * mLoadListener, and display, click and close forward to mImpressionListener. Each is checked
     * for null, so either may be left unset.
     */
    private static class ZDravivanSplashAdListener extends SplashAdListener {
        private ATCustomLoadListener mLoadListener;
        private CustomSplashEventListener mImpressionListener;

        @Override
        public void onAdLoadSuccess(String placementId) {
            AdsUtil.reportEventWithAdapter(placementId, 205, 6, TopOnConstant.ADAPTER_PLAT);
            AdLog.getSingleton().LogD("[TopOnAdapter] onAdLoadSuccess, placementId = " + placementId);
            if (mLoadListener != null) {
                mLoadListener.onAdCacheLoaded();
            }
        }

        @Override
        public void onAdLoadFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
            // Code and message stay empty strings when error is null.
            String errorCode = "";
            String errorMsg = "";
            if (error != null) {
                errorCode = error.getCode() + "";
                errorMsg = error.getMessage();
            }
            AdsUtil.reportErrorEventWithAdapter(placementId, 206, 6, TopOnConstant.ADAPTER_PLAT, errorMsg);
            AdLog.getSingleton().LogD("[TopOnAdapter] " + "onAdLoadFailed, placementId = " + placementId + " error = " + error);
            if (mLoadListener != null) {
                mLoadListener.onAdLoadError(errorCode, errorMsg);
            }
        }

        @Override
        public void onAdDisplayed(String placementId) {
            AdsUtil.reportEventWithAdapter(placementId, 207, 6, TopOnConstant.ADAPTER_PLAT);
            if (mImpressionListener != null) {
                mImpressionListener.onSplashAdShow();
            }
        }

        @Override
        public void onAdDisplayFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
            String errorCode = "";
            String errorMsg = "";
            if (error != null) {
                errorCode = error.getCode() + "";
                errorMsg = error.getMessage();
            }
            AdsUtil.reportErrorEventWithAdapter(placementId, 208, 6, TopOnConstant.ADAPTER_PLAT, errorMsg);
            if (mImpressionListener != null) {
                // A null is passed instead of an error object, the same as show does when the ad
                // is not ready.
                mImpressionListener.onSplashAdShowFail(null);
            }
        }

        @Override
        public void onAdClicked(String placementId) {
            AdsUtil.reportEventWithAdapter(placementId, 209, 6, TopOnConstant.ADAPTER_PLAT);
            if (mImpressionListener != null) {
                mImpressionListener.onSplashAdClicked();
            }
        }

        /**
         * Unlike the other callbacks, closing reports no event and only forwards the dismiss.
         */
        @Override
        public void onAdClosed(String placementId) {
            if (mImpressionListener != null) {
                mImpressionListener.onSplashAdDismiss();
            }
        }
    }
}
