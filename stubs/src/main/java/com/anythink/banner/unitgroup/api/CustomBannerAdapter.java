// Stand-in for TopOn's CustomBannerAdapter (com.anythink SDK), which no registry serves: the
// members this plug-in uses, nothing more. The listeners the host would set are set through plain
// setters. Plain stand-in, not the real library.
package com.anythink.banner.unitgroup.api;

import android.content.Context;
import android.view.View;

import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATCustomLoadListener;

import java.util.Map;

public abstract class CustomBannerAdapter {

    protected ATCustomLoadListener mLoadListener;
    protected CustomBannerEventListener mImpressionEventListener;

    public void setLoadListener(ATCustomLoadListener loadListener) {
        mLoadListener = loadListener;
    }

    public void setImpressionEventListener(CustomBannerEventListener impressionEventListener) {
        mImpressionEventListener = impressionEventListener;
    }

    public abstract View getBannerView();

    public abstract boolean startBiddingRequest(Context context, Map<String, Object> serverExtra,
                                                Map<String, Object> localExtra, ATBiddingListener biddingListener);

    public abstract void loadCustomNetworkAd(Context context, Map<String, Object> serverExtra,
                                             Map<String, Object> localExtra);

    /**
     * A banner goes to the host as soon as it loads and is not kept for a later show, so none is
     * ready by default; an adapter that keeps a loaded banner overrides this.
     */
    public boolean isAdReady() {
        return false;
    }

    public abstract String getNetworkPlacementId();

    public abstract String getNetworkSDKVersion();

    public abstract String getNetworkName();

    public abstract void destory();

    public abstract boolean setUserDataConsent(Context context, boolean isConsent, boolean isEUTraffic);
}
