/*
 * Immutable value read once from a JSON object with optInt; the getters return the stored ints
 * unchanged.
 */
package com.dravivan.sdk.utils.model;

import org.json.JSONObject;

/**
 * Banner settings of a placement, from the placement's "banner" object in the init response:
 * the slot size in dp and the auto-refresh interval in seconds (0 turns refreshing off).
 */
public class BannerInfo {

    private final int mWidth;
    private final int mHeight;
    private final int mInterval;

    public BannerInfo(JSONObject json) {
        // The constructor dereferences json, so a null object throws NullPointerException. A
        // missing or non-numeric value gives 0, so an empty object yields a 0x0 slot with
        // refreshing off.
        this.mWidth = json.optInt("width", 0);
        this.mHeight = json.optInt("height", 0);
        this.mInterval = json.optInt("interval", 0);
    }

    /**
     * Width in dp; 0 when the server gave none.
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * Height in dp; 0 when the server gave none.
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Auto-refresh interval in seconds.
     */
    public int getInterval() {
        return mInterval;
    }

    @Override
    public String toString() {
        return "BannerInfo{width=" + mWidth + ", height=" + mHeight + ", interval=" + mInterval + "}";
    }
}
