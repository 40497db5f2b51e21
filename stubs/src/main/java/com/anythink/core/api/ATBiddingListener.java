// Stand-in for TopOn's ATBiddingListener (com.anythink SDK), which no registry serves: the bid
// answer a bidding adapter calls, nothing more. Plain stand-in, not the real library.
package com.anythink.core.api;

/**
 * Given by the host to startBiddingRequest.
 */
public interface ATBiddingListener {

    /**
     * @param baseAd the ad already loaded for this bid, or null
     */
    void onC2SBiddingResultWithCache(ATBiddingResult biddingResult, BaseAd baseAd);
}
