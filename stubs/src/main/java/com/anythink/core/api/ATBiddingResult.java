// Stand-in for TopOn's ATBiddingResult (com.anythink SDK), which no registry serves: a value that
// holds what success(...) or fail(...) is given. Plain stand-in, not the real library.
package com.anythink.core.api;

/**
 * A client-side bid as an adapter answers it. The host reads the public fields.
 */
public class ATBiddingResult {

    public final boolean isSuccess;
    public final double price;
    public final String token;
    public final ATBiddingNotice biddingNotice;
    public final ATAdConst.CURRENCY currency;
    public final String errorMsg;

    private ATBiddingResult(boolean isSuccess, double price, String token, ATBiddingNotice biddingNotice,
                            ATAdConst.CURRENCY currency, String errorMsg) {
        this.isSuccess = isSuccess;
        this.price = price;
        this.token = token;
        this.biddingNotice = biddingNotice;
        this.currency = currency;
        this.errorMsg = errorMsg;
    }

    public static ATBiddingResult success(double price, String token, ATBiddingNotice biddingNotice,
                                          ATAdConst.CURRENCY currency) {
        return new ATBiddingResult(true, price, token, biddingNotice, currency, null);
    }

    public static ATBiddingResult fail(String errorMsg) {
        return new ATBiddingResult(false, 0, null, null, null, errorMsg);
    }

    @Override
    public String toString() {
        return isSuccess
                ? "ATBiddingResult{success, price=" + price + ", currency=" + currency + ", token=" + token + "}"
                : "ATBiddingResult{fail, errorMsg=" + errorMsg + "}";
    }
}
