/*
 * Mutable holder of one winning bid, filled through the setters and handed to the caller by
 * DravivanBiddingCallback.onBidding. No field is checked or defaulted, so each getter returns null
 * (or 0 for the price) until its setter has run.
 */
package com.dravivan.sdk.core.bidding;

import androidx.annotation.NonNull;

/**
 * A winning bid: the request id to load the ad with, its price and the win notice URL.
 */
public class DravivanBiddingResult {

    private String mRequestId;
    private float mEcpm;
    private String mNurl;

    /**
     * Pass this to the load call (e.g. InterstitialAd.loadAd(placementId, requestId)) so the
     * loaded ad is the one that was bid.
     */
    public String getRequestId() {
        return mRequestId;
    }

    public void setRequestId(String requestId) {
        mRequestId = requestId;
    }

    public float getEcpm() {
        return mEcpm;
    }

    public void setEcpm(float ecpm) {
        mEcpm = ecpm;
    }

    /**
     * The URL to call when the bid wins; empty when the bid has none.
     */
    public String getNurl() {
        return mNurl;
    }

    public void setNurl(String nurl) {
        mNurl = nurl;
    }

    @NonNull
    @Override
    public String toString() {
        // Meant for logs; the win notice URL is printed in full.
        return "DravivanBiddingResult{requestId='" + mRequestId + "', ecpm=" + mEcpm + ", nurl='" + mNurl + "'}";
    }
}
