/*
 * Reads a placement's close-button countdown once from its JSON and keeps it unchanged afterwards.
 */
package com.dravivan.sdk.utils.model;

import org.json.JSONObject;

/**
 * Interstitial settings of a placement, from the placement's "interstitial" object in the init
 * response.
 */
public class InterstitialInfo {

    private static final float DEFAULT_COUNTDOWN = 5f;

    private final float mCountdown;

    public InterstitialInfo(JSONObject json) {
        // A missing or non-numeric value gives 5 seconds; the double is narrowed to float, so a
        // value such as 2.5 keeps its fraction.
        this.mCountdown = (float) json.optDouble("countdown", DEFAULT_COUNTDOWN);
    }

    /**
     * Seconds before the close button shows, possibly fractional (e.g. 2.5).
     */
    public float getCountdown() {
        return mCountdown;
    }

    @Override
    public String toString() {
        return "InterstitialInfo{countdown=" + mCountdown + "}";
    }
}
