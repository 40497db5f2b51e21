// Stand-in for TopOn's ATBiddingNotice (com.anythink SDK), which no registry serves: the bid
// outcome notices the host sends to a bidding adapter, nothing more. Plain stand-in, not the real
// library.
package com.anythink.core.api;

import java.util.Map;

public interface ATBiddingNotice {

    void notifyBidWin(double costPrice, double secondPrice, Map<String, Object> extra);

    void notifyBidLoss(String lossCode, double winPrice, Map<String, Object> extra);

    void notifyBidDisplay(boolean isWinner, double displayPrice);

    ATAdConst.CURRENCY getNoticePriceCurrency();
}
