/*
 * Describes the slot of one ad request. The constructor looks up the placement's configuration and
 * takes the type and the banner size from it. getPlacementInfo then overwrites the type and, for
 * full-screen types, replaces the size with the screen's. The object is mutable, and
 * getPlacementInfo changes and returns the same instance rather than a copy.
 */
package com.dravivan.sdk.utils.model;

import android.content.Context;
import android.util.DisplayMetrics;

import com.dravivan.sdk.core.DravivanAdNetworkManager;
import com.dravivan.sdk.utils.PlacementUtils;
import com.dravivan.sdk.utils.ApplicationUtil;

/**
 * The ad slot an ad request is made for: the placement id, its ad type and the slot size in dp.
 * A new instance takes the type and the banner size from the placement's configuration when there
 * is one; {@link #getPlacementInfo(int)} sets the type of the requesting ad and, for full-screen
 * types, the screen size.
 */
public class PlacementInfo {

    private final String mPlacementId;
    private int mAdType;
    private int mWidth;
    private int mHeight;

    public PlacementInfo(String placementId) {
        this.mPlacementId = placementId;
        // When no placement is found, the type, width and height all stay 0.
        Placement placement = PlacementUtils.getPlacement(placementId);
        if (placement != null) {
            mAdType = placement.getT();
            BannerInfo bannerInfo = placement.getBannerInfo();
            // Both sides must be positive, so a banner configured as 320x0 leaves the size at 0x0
            // rather than half set.
            if (bannerInfo != null && bannerInfo.getWidth() > 0 && bannerInfo.getHeight() > 0) {
                mWidth = bannerInfo.getWidth();
                mHeight = bannerInfo.getHeight();
            }
        }
    }

    /**
     * Sets the ad type and returns this instance. Interstitial (2), rewarded video (3) and splash
     * (6) ads fill the screen, so their slot is the screen size in dp.
     */
    public PlacementInfo getPlacementInfo(int adType) {
        mAdType = adType;
        if (adType == DravivanAdNetworkManager.AD_TYPE_INTERSTITIAL || adType == DravivanAdNetworkManager.AD_TYPE_REWARDED_VIDEO
                || adType == DravivanAdNetworkManager.AD_TYPE_SPLASH) {
            Context context = ApplicationUtil.getInstance().getApplicationContext();
            // Without a context, the size stays as it was before this call.
            if (context != null) {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                // Falls back to 1 so that a zero density cannot cause a division by zero.
                float density = metrics.density > 0 ? metrics.density : 1f;
                // Dividing pixels by density gives dp, rounded to the nearest value; for example,
                // 1080x2340 px at density 2.75 gives 393x851 dp.
                mWidth = Math.round(metrics.widthPixels / density);
                mHeight = Math.round(metrics.heightPixels / density);
            }
        }
        return this;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    /**
     * 1 banner, 2 interstitial, 3 rewarded video, 4 native, 5 interactive, 6 splash; 0 when
     * unknown.
     */
    public int getAdType() {
        return mAdType;
    }

    /**
     * Slot width in dp; 0 when unknown.
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * Slot height in dp; 0 when unknown.
     */
    public int getHeight() {
        return mHeight;
    }

    @Override
    public String toString() {
        return "PlacementInfo{id=" + mPlacementId + ", adType=" + mAdType + ", width=" + mWidth
                + ", height=" + mHeight + "}";
    }
}
