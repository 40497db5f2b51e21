/*
 * A FrameLayout that the host puts in its layout, backed by a BannerImp created for this instance
 * alone. Every public call forwards to that manager; setAdListener reports exceptions to CrashUtil
 * instead of throwing them. Both visibility callbacks recompute whether the banner is really on
 * screen and pass VISIBLE or GONE to the manager.
 */
package com.dravivan.sdk.ad.banner;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.dravivan.sdk.core.DravivanAdNetworkManager;
import com.dravivan.sdk.core.imp.banner.BannerImp;
import com.dravivan.sdk.utils.crash.CrashUtil;

import java.util.Map;

/**
 * A banner view. Add it to the layout, set a listener and call loadAd; the banner refreshes itself
 * while it is visible. Each instance has its own manager.
 */
public class BannerAd extends FrameLayout {

    private final BannerImp mBannerImp;

    public BannerAd(Context context, BannerAdOptions options) {
        super(context);
        // The manager gets this view and is created only after the FrameLayout constructor has
        // returned, which is why notifyVisibility must allow a null manager.
        mBannerImp = DravivanAdNetworkManager.getInstance().createBannerManager(options, this);
    }

    public void loadAd() {
        mBannerImp.loadAds();
    }

    /**
     * Loads the ad of a won bid; requestId is the bid result's request id.
     */
    public void loadAd(String requestId) {
        mBannerImp.loadAds(requestId);
    }

    /**
     * Replaces the listener; null removes it.
     */
    public void setAdListener(BannerAdListener listener) {
        // An exception from the manager is reported to CrashUtil and not passed on to the host.
        try {
            mBannerImp.setListener(listener);
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "BannerAd-setAdListener");
        }
    }

    /**
     * Extra parameters (e.g. "mediation") sent with every later load. A null map is ignored.
     */
    public void setLocalExtra(Map<String, Object> localExtra) {
        mBannerImp.setLocalExtra(localExtra);
    }

    /**
     * The price of the loaded banner, or 0 when none is loaded.
     */
    public float getAdPrice() {
        return mBannerImp.getAdPrice();
    }

    /**
     * Stops refreshing and releases the banner's views. The instance cannot load again.
     */
    public void destroy() {
        mBannerImp.destroy();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        notifyVisibility();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        notifyVisibility();
    }

    /**
     * The banner counts as visible only when it and all its ancestors are shown in a visible
     * window; refreshes wait while it is not.
     */
    private void notifyVisibility() {
        // Called from the super constructor before the manager exists.
        if (mBannerImp == null) {
            return;
        }
        // isShown checks this view and its ancestors, and the window check adds the case of a
        // shown view inside a window that is itself hidden.
        boolean visible = isShown() && getWindowVisibility() == View.VISIBLE;
        // Any state that is not fully visible is reported as GONE, never as INVISIBLE.
        mBannerImp.setAdVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
