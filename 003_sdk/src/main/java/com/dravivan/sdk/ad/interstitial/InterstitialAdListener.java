/*
 * Declares the interstitial callbacks with empty bodies, so a host subclass overrides only the
 * ones it needs. Load and display each report success, or failure with an Error.
 */
package com.dravivan.sdk.ad.interstitial;

import com.dravivan.sdk.ad.AdListener;
import com.dravivan.sdk.ad.utils.error.Error;

/**
 * Callbacks of an interstitial placement. Override the ones needed; the others do nothing.
 */
public abstract class InterstitialAdListener implements AdListener {

    public void onAdLoadSuccess(String placementId) {
    }

    public void onAdLoadFailed(String placementId, Error error) {
    }

    public void onAdDisplayed(String placementId) {
    }

    public void onAdDisplayFailed(String placementId, Error error) {
    }

    public void onAdClicked(String placementId) {
    }

    public void onAdClosed(String placementId) {
    }
}
