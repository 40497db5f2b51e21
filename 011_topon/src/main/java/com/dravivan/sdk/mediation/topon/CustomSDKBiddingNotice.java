/*
 * Receives TopOn's bid outcome for one placement and ad type and passes it on. A win fires the
 * stored nurl and reports the cost and second prices, a loss is reported with a reason mapped from
 * TopOn's loss code, and a display is only logged. The nurl starts empty, so the tracking call on
 * a win is made only if setNUrl was given a non-empty value first.
 */
package com.dravivan.sdk.mediation.topon;

import android.text.TextUtils;

import com.anythink.core.api.ATAdConst;
import com.anythink.core.api.ATBiddingNotice;
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.report.AdReport;
import com.dravivan.sdk.utils.log.DeveloperLog;

import java.util.Map;

public class CustomSDKBiddingNotice implements ATBiddingNotice {
    private String placementId;
    private int adType;

    public CustomSDKBiddingNotice(String placementId, int type) {
        this.placementId = placementId;
        this.adType = type;
    }

    private String nUrl = "";
    public void setNUrl(String nUrl) {
        this.nUrl = nUrl;
    }

    @Override
    public void notifyBidWin(double costPrice, double secondPrice, Map<String, Object> map) {
        DeveloperLog.LogD("[TopOnAdapter] notifyBidWin, costPrice = " + costPrice
                + "  secondPrice = " + secondPrice);
        if(!TextUtils.isEmpty(nUrl)) {
            AdReport.reportTrack(nUrl, "nurl_report", null);
        }
        AdsUtil.reportEventWithAdapterBidWin(
                placementId, adType, "top_on", costPrice, secondPrice);
    }

    @Override
    public void notifyBidLoss(String lossCode, double winPrice, Map<String, Object> map) {
        DeveloperLog.LogD("[TopOnAdapter] notifyBidLoss, lossCode = " + lossCode
                + "  winPrice = " + winPrice);
        String reason = "other reason";
        // lossCode must not be null, since a switch on a null String throws NullPointerException.
        // For example, "102" or "103" gives "Loss with low price", "2" gives "Loss with no ad",
        // and any other code, such as "1", keeps "other reason".
        switch (lossCode) {
            case "2":
                reason = "Loss with no ad";
                break;
            case "102":
            case "103":
                reason = "Loss with low price";
                break;
            default:
                break;
        }
        AdsUtil.reportEventWithAdapterBidLoss(
                placementId, adType, "top_on", winPrice, reason);
    }

    @Override
    public void notifyBidDisplay(boolean isWinner, double displayPrice) {
        DeveloperLog.LogD("[TopOnAdapter] notifyBidDisplay, isWinner = " + isWinner
                + "  displayPrice = " + displayPrice);
    }

    @Override
    public ATAdConst.CURRENCY getNoticePriceCurrency() {
        return ATAdConst.CURRENCY.USD;
    }
}
