package com.dravivan.sdk.core.bidding;

/**
 * Result of {@link DravivanBiddingRequest#startBidding}.
 */
public interface DravivanBiddingCallback {

    /**
     * Called exactly once: with a result and an empty message when a bid came back, or with a null
     * result and the reason otherwise.
     */
    void onBidding(DravivanBiddingResult bidResult, String errorMsg);
}
