/*
 * Declares the interact callbacks with empty bodies, so a host overrides only what it needs.
 * Events come in two stages: the entrance (ready, attached, tapped) and the full ad page it opens
 * (shown, closed). Each stage has its own failure callback with an Error.
 */
package com.dravivan.sdk.ad.interact;

import android.view.View;

import com.dravivan.sdk.ad.AdListener;
import com.dravivan.sdk.ad.utils.error.Error;

/**
 * Callbacks of an interact placement: an entrance (icon or GIF) that opens the full ad page when
 * tapped. Override the ones needed; the others do nothing.
 */
public abstract class InteractAdListener implements AdListener {

    /**
     * The entrance is loaded. view holds it; unless floating is enabled (then the SDK has already
     * put it on the activity's root view), add it to the layout.
     */
    public void onInteractAdReady(String placementId, View view) {
    }

    /**
     * Loading failed. The SDK retries by itself after the placement's interval.
     */
    public void onInteractAdFailed(String placementId, Error error) {
    }

    /**
     * The entrance is attached to a window.
     */
    public void onInteractAdEntranceShowed(String placementId) {
    }

    /**
     * Failure to show the entrance itself, kept apart from onInteractAdShowFailed, which concerns
     * the page the entrance opens.
     */
    public void onInteractAdEntranceShowFailed(String placementId, Error error) {
    }

    /**
     * The entrance was tapped.
     */
    public void onInteractAdEntranceClicked(String placementId) {
    }

    /**
     * The ad page opened by the entrance is showing.
     */
    public void onInteractAdShowed(String placementId) {
    }

    /**
     * Failure to show the ad page opened from the entrance.
     */
    public void onInteractAdShowFailed(String placementId, Error error) {
    }

    /**
     * The ad page was closed.
     */
    public void onInteractAdClosed(String placementId) {
    }
}
