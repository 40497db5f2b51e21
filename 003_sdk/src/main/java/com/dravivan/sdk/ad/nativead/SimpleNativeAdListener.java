/*
 * Base class for native load callbacks with an empty body in every method, so a host extends it
 * and overrides only the events it handles.
 */
package com.dravivan.sdk.ad.nativead;

import com.dravivan.sdk.ad.AdListener;
import com.dravivan.sdk.ad.utils.error.Error;

/**
 * Callbacks of a native load started by {@link AdLoader}. Override the ones needed; the others do
 * nothing.
 */
public abstract class SimpleNativeAdListener implements AdListener {

    /**
     * The ad is loaded and its images are ready.
     */
    public void onAdLoadSuccess(String placementId, NativeAd nativeAd) {
    }

    public void onAdLoadFailed(String placementId, Error error) {
    }

    /**
     * The registered ad view made an impression.
     */
    public void onAdDisplayed(String placementId) {
    }

    public void onAdDisplayFailed(String placementId, Error error) {
    }

    public void onAdClicked(String placementId) {
    }
}
