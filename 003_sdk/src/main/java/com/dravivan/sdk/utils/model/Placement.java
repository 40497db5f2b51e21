/*
 * Parses one placement object of the init response into final fields, with a default for every
 * missing key. The banner, interstitial and interactive settings objects are built only when their
 * keys hold JSON objects and are left null otherwise. PlacementInfo reads the type and the banner
 * size from this class when it sets up a request slot.
 */
package com.dravivan.sdk.utils.model;

import org.json.JSONObject;

/**
 * One ad placement configured on the server, an element of the "pls" array of the init response.
 * {@code t} is the ad type (1 banner, 2 interstitial, 3 rewarded video, 4 native, 5 interactive,
 * 6 splash), {@code pt} the load timeout in seconds.
 */
public class Placement {

    private static final int DEFAULT_LOAD_TIMEOUT_SECONDS = 30;

    private final String mId;
    private final int mT;
    private final int mPt;
    private final boolean mPreload;
    private final BannerInfo mBannerInfo;
    private final InterstitialInfo mInterstitialInfo;
    private final InteractInfo mInteractInfo;

    /**
     * The id may come as a JSON string or number; it is kept as a string either way. "preload"
     * accepts 1/0 or true/false.
     */
    public Placement(JSONObject json) {
        // A missing id becomes "", so getId never returns null.
        this.mId = json.optString("id", "");
        // A missing or non-numeric type gives 0, which matches none of the listed ad types.
        this.mT = json.optInt("t", 0);
        this.mPt = json.optInt("pt", DEFAULT_LOAD_TIMEOUT_SECONDS);
        // opt returns the raw value, so a JSON boolean can be told apart from a number before any
        // conversion.
        Object preload = json.opt("preload");
        if (preload instanceof Boolean) {
            this.mPreload = (Boolean) preload;
        } else {
            // Only the number 1 gives true; 0, 2 or a missing key all give false.
            this.mPreload = json.optInt("preload", 0) == 1;
        }
        JSONObject banner = json.optJSONObject("banner");
        // optJSONObject returns null for a missing key or for a value that is not an object, such
        // as a string or an array, and the settings object then stays null.
        this.mBannerInfo = banner == null ? null : new BannerInfo(banner);
        JSONObject interstitial = json.optJSONObject("interstitial");
        this.mInterstitialInfo = interstitial == null ? null : new InterstitialInfo(interstitial);
        JSONObject interact = json.optJSONObject("interact");
        this.mInteractInfo = interact == null ? null : new InteractInfo(interact);
    }

    public String getId() {
        return mId;
    }

    public int getT() {
        return mT;
    }

    /**
     * Load timeout in seconds.
     */
    public int getPt() {
        return mPt;
    }

    public boolean isPreload() {
        return mPreload;
    }

    /**
     * Null when the placement has no "banner" object.
     */
    public BannerInfo getBannerInfo() {
        return mBannerInfo;
    }

    /**
     * Null when the placement has no "interstitial" object.
     */
    public InterstitialInfo getInterstitialInfo() {
        return mInterstitialInfo;
    }

    /**
     * Null when the placement has no "interact" object.
     */
    public InteractInfo getInteractInfo() {
        return mInteractInfo;
    }

    @Override
    public String toString() {
        return "Placement{id=" + mId + ", t=" + mT + ", pt=" + mPt + ", preload=" + mPreload
                + ", bannerInfo=" + mBannerInfo + ", interstitialInfo=" + mInterstitialInfo
                + ", interactInfo=" + mInteractInfo + "}";
    }
}
