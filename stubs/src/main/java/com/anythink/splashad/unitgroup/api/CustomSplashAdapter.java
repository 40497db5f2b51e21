// Stand-in for TopOn's CustomSplashAdapter (com.anythink SDK), which no registry serves: the
// members this plug-in uses, nothing more. The listeners the host would set are set through plain
// setters. Plain stand-in, not the real library.
package com.anythink.splashad.unitgroup.api;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATCustomLoadListener;

import java.util.Map;

public abstract class CustomSplashAdapter {

    protected ATCustomLoadListener mLoadListener;
    protected CustomSplashEventListener mImpressionListener;

    public void setLoadListener(ATCustomLoadListener loadListener) {
        mLoadListener = loadListener;
    }

    public void setImpressionListener(CustomSplashEventListener impressionListener) {
        mImpressionListener = impressionListener;
    }

    public abstract boolean startBiddingRequest(Context context, Map<String, Object> serverExtra,
                                                Map<String, Object> localExtra, ATBiddingListener biddingListener);

    public abstract void loadCustomNetworkAd(Context context, Map<String, Object> serverExtra,
                                             Map<String, Object> localExtra);

    public abstract boolean isAdReady();

    public abstract void show(Activity activity, ViewGroup container);

    public abstract String getNetworkPlacementId();

    public abstract String getNetworkSDKVersion();

    public abstract String getNetworkName();

    public abstract void destory();

    public abstract boolean setUserDataConsent(Context context, boolean isConsent, boolean isEUTraffic);
}
