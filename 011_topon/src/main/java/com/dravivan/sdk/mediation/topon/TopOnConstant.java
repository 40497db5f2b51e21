/*
 * Holds the keys the TopOn adapter shares and two helpers. One maps TopOn's GDPR data level onto
 * the SDK consent flag, and the other turns a price and nurl into a successful client-side bid
 * answer for TopOn.
 */
package com.dravivan.sdk.mediation.topon;

import android.content.Context;

import com.anythink.core.api.ATAdConst;
import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATBiddingResult;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.BaseAd;
import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.utils.device.DeviceUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;

public class TopOnConstant {
    /**
     * Key under which TopOn's serverExtra carries the placement id.
     */
    public static final String PLACEMENT_ID = "placement_id";
    static final String TOPON_ADX = "topon_adapter_bidding";
    static final String ADAPTER_PLAT = "top_on";

    /**
     * Only level 1 changes anything, by setting consent to false. Any other level leaves the SDK's
     * consent as it was, and consent is never set to true here.
     */
    public static void updateGDPRConsent(Context context) {
        int gdprState = ATSDK.getGDPRDataLevel(context);
        DeveloperLog.LogD("[TopOnAdapter] " + "updateGDPRConsent, GDPRDataLevel = " + gdprState);
        if (gdprState == 1) {
            DravivanAds.setGDPRConsent(false);
        }
    }

    public static void callbackBidding(String adPlacementId, int adType, ATBiddingListener biddingListener, float bidPrice, String nurl) {
        callbackBidding(adPlacementId, adType, biddingListener, bidPrice, nurl, null);
    }

    /**
     * Each success is quoted in USD with a fresh token from DeviceUtil.generateUid, and the notice
     * carries the nurl. With a null biddingListener nothing is sent, and the short overload passes
     * a null basead.
     */
    public static void callbackBidding(String adPlacementId, int adType, ATBiddingListener biddingListener, float bidPrice, String nurl, BaseAd basead) {
        ATAdConst.CURRENCY currency = ATAdConst.CURRENCY.USD;
        String token = DeviceUtil.generateUid();
        CustomSDKBiddingNotice biddingNotice = new CustomSDKBiddingNotice(adPlacementId, adType);
        biddingNotice.setNUrl(nurl);
        if (biddingListener != null) {
            DeveloperLog.LogD("[TopOnAdapter] " + "startBiddingRequest, callback, bidPrice = " + bidPrice);
            biddingListener.onC2SBiddingResultWithCache(ATBiddingResult.success(bidPrice, token, biddingNotice, currency), basead);
        }
    }
}
