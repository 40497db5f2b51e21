/*
 * Keeps the ad size, ads manager and view tied to one ad request, and turns render-success and
 * close messages into calls on that manager.
 */
package com.dravivan.sdk.mraid;

import android.view.View;

import androidx.annotation.Keep;

import com.dravivan.sdk.ad.utils.AdSize;
import com.dravivan.sdk.core.AbstractAdsManager;

@Keep
public class RequestHolder {
    private static final String TAG = "RequestHolder";
    private AdSize adSize;
    private AbstractAdsManager adsManager;
    private View adView;

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdsManager(AbstractAdsManager adsManager) {
        this.adsManager = adsManager;
    }

    public View getAdView() {
        return adView;
    }

    public void setAdView(View adView) {
        this.adView = adView;
    }

    /**
     * Does nothing until a non-null manager is set; only render success and click-closed reach the
     * manager, and any other message is dropped.
     */
    public void sendAdMsg(MsgEnum msgEnum) {
        if (adsManager == null) {
            return;
        }
        if (msgEnum == MsgEnum.MSG_ID_RENDER_SUCCESSFUL) {
            adsManager.onRenderSuccess();
        } else if (msgEnum == MsgEnum.MSG_ID_AD_CLICK_CLOSED) {
            adsManager.onAdsClosed();
        }
    }
}
