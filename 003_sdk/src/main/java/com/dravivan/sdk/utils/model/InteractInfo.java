/*
 * Reads a placement's entrance refresh interval once from its JSON and keeps it unchanged
 * afterwards.
 */
package com.dravivan.sdk.utils.model;

import org.json.JSONObject;

/**
 * Interactive (entrance) ad settings of a placement, from the placement's "interact" object in
 * the init response.
 */
public class InteractInfo {

    private static final int DEFAULT_INTERVAL_TIME = 5;

    private final int mIntervalTime;

    public InteractInfo(JSONObject json) {
        // A missing or non-numeric value gives 5 seconds, and a fractional number is truncated, so
        // 7.9 becomes 7.
        this.mIntervalTime = json.optInt("intervalTime", DEFAULT_INTERVAL_TIME);
    }

    /**
     * Seconds between two refreshes of the entrance.
     */
    public int getIntervalTime() {
        return mIntervalTime;
    }

    @Override
    public String toString() {
        return "InteractInfo{intervalTime=" + mIntervalTime + "}";
    }
}
