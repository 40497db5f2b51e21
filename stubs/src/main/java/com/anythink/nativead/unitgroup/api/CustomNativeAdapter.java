// Stand-in for TopOn's CustomNativeAdapter (com.anythink SDK), which no registry serves: the
// members this plug-in uses, nothing more. The load listener the host would set is set through a
// plain setter. Plain stand-in, not the real library.
package com.anythink.nativead.unitgroup.api;

import android.content.Context;

import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATCustomLoadListener;

import java.util.Map;

public abstract class CustomNativeAdapter {

    protected ATCustomLoadListener mLoadListener;

    public void setLoadListener(ATCustomLoadListener loadListener) {
        mLoadListener = loadListener;
    }

    public abstract boolean startBiddingRequest(Context context, Map<String, Object> serverExtra,
                                                Map<String, Object> localExtra, ATBiddingListener biddingListener);

    public abstract void loadCustomNetworkAd(Context context, Map<String, Object> serverExtra,
                                             Map<String, Object> localExtra);

    public abstract String getNetworkPlacementId();

    public abstract String getNetworkSDKVersion();

    public abstract String getNetworkName();

    public abstract void destory();

    public abstract boolean setUserDataConsent(Context context, boolean isConsent, boolean isEUTraffic);
}
