/*
 * Abstract base for the callbacks of rewarded video placements. Every method has an empty body, so
 * a subclass overrides only the events it handles and the rest are ignored. Each callback receives
 * the placement id, and the two failure callbacks also receive an Error.
 */
package com.dravivan.sdk.ad.video;

import com.dravivan.sdk.ad.AdListener;
import com.dravivan.sdk.ad.utils.error.Error;

/**
 * Callbacks of a rewarded video placement. The SDK's own video views use it for their playback
 * events too. Override the ones needed; the others do nothing.
 */
public abstract class RewardedVideoListener implements AdListener {

    public void onRewardedVideoAdLoadSuccess(String placementId) {
    }

    public void onRewardedVideoAdLoadFailed(String placementId, Error error) {
    }

    public void onRewardedVideoAdShowed(String placementId) {
    }

    /**
     * This is separate from onRewardedVideoAdLoadFailed: it reports a failure while showing, after
     * a load.
     */
    public void onRewardedVideoAdShowFailed(String placementId, Error error) {
    }

    /**
     * The video started playing.
     */
    public void onRewardedVideoAdStarted(String placementId) {
    }

    /**
     * The video played to its end.
     */
    public void onRewardedVideoAdCompleted(String placementId) {
    }

    /**
     * The user earned the reward.
     */
    public void onRewardedVideoAdRewarded(String placementId) {
    }

    public void onRewardedVideoAdClicked(String placementId) {
    }

    public void onRewardedVideoAdClosed(String placementId) {
    }
}
