/*
 * Declares the banner callbacks as empty methods on an abstract class, so a host subclass
 * overrides only the events it handles. A failure while loading and a failure while showing have
 * separate callbacks, and each carries an Error.
 */
package com.dravivan.sdk.ad.banner;

import android.view.View;

import com.dravivan.sdk.ad.AdListener;
import com.dravivan.sdk.ad.utils.error.Error;

/**
 * Callbacks of a {@link BannerAd}. Override the ones needed; the others do nothing.
 */
public abstract class BannerAdListener implements AdListener {

    /**
     * The banner is loaded. view is the banner container to add to the layout.
     */
    public void onBannerAdReady(String placementId, View view) {
    }

    public void onBannerAdFailed(String placementId, Error error) {
    }

    public void onBannerAdClicked(String placementId) {
    }

    /**
     * The banner made an impression.
     */
    public void onBannerAdShow(String placementId) {
    }

    public void onBannerAdShowFailed(String placementId, Error error) {
    }

    /**
     * The user closed the banner through its close button.
     */
    public void onBannerAdClosed(String placementId) {
    }
}
