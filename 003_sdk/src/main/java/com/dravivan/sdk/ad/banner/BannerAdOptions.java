/*
 * Carries the two fixed settings of a banner: its placement id, which the Builder's constructor
 * requires, and whether the banner may be closed by the user. Both fields are final, so the
 * options cannot change once built.
 */
package com.dravivan.sdk.ad.banner;

/**
 * Options of a {@link BannerAd}. Build with {@link Builder}.
 */
public class BannerAdOptions {

    private final String mPlacementId;
    private final boolean mCanCloseAd;

    private BannerAdOptions(Builder builder) {
        mPlacementId = builder.mPlacementId;
        mCanCloseAd = builder.mCanCloseAd;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    /**
     * Whether the banner shows a close button that lets the user dismiss it.
     */
    public boolean isCanCloseAd() {
        return mCanCloseAd;
    }

    public static class Builder {
        private final String mPlacementId;
        /**
         * Stays false unless setCanCloseAd(true) is called.
         */
        private boolean mCanCloseAd = false;

        /**
         * placementId is stored as given; it is not checked for null here.
         */
        public Builder(String placementId) {
            mPlacementId = placementId;
        }

        /**
         * Defaults to false.
         */
        public Builder setCanCloseAd(boolean canCloseAd) {
            mCanCloseAd = canCloseAd;
            return this;
        }

        public BannerAdOptions build() {
            return new BannerAdOptions(this);
        }
    }
}
