/*
 * Fans each manager event out to whichever typed listeners are set, mapping one generic event to
 * the matching method of each listener type: onAdOpened becomes onBannerAdShow for a banner and
 * onRewardedVideoAdShowed for rewarded video. Each event method copies the volatile listener
 * fields into locals on the calling thread, then posts one Runnable through post that calls the
 * non-null ones. Because a manager sets one listener, one call goes out per event; if several were
 * set, they are called in the fixed order of each method.
 */
package com.dravivan.sdk.core;

import android.view.View;

import com.dravivan.sdk.ad.banner.BannerAdListener;
import com.dravivan.sdk.ad.interact.InteractAdListener;
import com.dravivan.sdk.ad.interstitial.InterstitialAdListener;
import com.dravivan.sdk.ad.nativead.NativeAd;
import com.dravivan.sdk.ad.nativead.SimpleNativeAdListener;
import com.dravivan.sdk.ad.splash.SplashAdListener;
import com.dravivan.sdk.ad.utils.error.Error;
import com.dravivan.sdk.ad.video.RewardedVideoListener;
import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;

/**
 * Holds the app's listener of one ads manager and turns the manager's generic events (load
 * success, load failure, opened, clicked, closed, ...) into the calls of that listener's type.
 * A manager sets only the listener of its own ad type; the others stay null.
 *
 * <p>Every call reaches the app on the UI thread. The listener is read when the event happens, so
 * an event raised just before the listener is cleared (e.g. the load failure that destroy
 * reports) is still delivered. An exception thrown by the app's listener is logged and does not
 * reach the SDK.
 */
public class ListenerWrapper {

    private static final String TAG = "ListenerWrapper";

    /**
     * Volatile, so a listener set on one thread is seen when an event is raised on another; any of
     * these may be null.
     */
    private volatile InterstitialAdListener mInterstitialAdListener;
    private volatile SplashAdListener mSplashAdListener;
    private volatile BannerAdListener mBannerAdListener;
    private volatile InteractAdListener mInteractAdListener;
    private volatile RewardedVideoListener mRewardedVideoListener;
    private volatile SimpleNativeAdListener mNativeAdListener;

    // ------------------------------------------------------------ setters (null clears)

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        // Each setter replaces rather than adds: one listener per type, so a second call drops the
        // first listener.
        mInterstitialAdListener = listener;
    }

    public void setSplashAdListener(SplashAdListener listener) {
        mSplashAdListener = listener;
    }

    public void setBannerListener(BannerAdListener listener) {
        mBannerAdListener = listener;
    }

    public void setInteractAdListener(InteractAdListener listener) {
        mInteractAdListener = listener;
    }

    public void setRewardedVideoListener(RewardedVideoListener listener) {
        mRewardedVideoListener = listener;
    }

    public void setNativeAdListener(SimpleNativeAdListener listener) {
        mNativeAdListener = listener;
    }

    // ------------------------------------------------------------ load

    /**
     * A load without a view to hand over: only the full-screen listeners have such a callback.
     */
    public void onAdsLoadSuccess(final String placementId) {
        // The locals capture the listeners now, on the caller's thread; the Runnable uses these
        // copies, so a listener cleared before the UI thread runs still gets this event, and one
        // set afterwards does not.
        final InterstitialAdListener interstitial = mInterstitialAdListener;
        final SplashAdListener splash = mSplashAdListener;
        final RewardedVideoListener rewarded = mRewardedVideoListener;
        // Banner, interact and native listeners are not read here, so managers of those types must
        // report a load through onAdsReady or onNativeAdReady.
        post("onAdsLoadSuccess", placementId, new Runnable() {
            @Override
            public void run() {
                if (interstitial != null) interstitial.onAdLoadSuccess(placementId);
                if (splash != null) splash.onAdLoadSuccess(placementId);
                if (rewarded != null) rewarded.onRewardedVideoAdLoadSuccess(placementId);
            }
        });
    }

    /**
     * A load whose result is a view for the app's layout (banner container, interact entrance).
     * Full-screen listeners get their plain load success.
     */
    public void onAdsReady(final String placementId, final View view) {
        // An interstitial manager calling onAdsReady, even with a null view, gives its listener
        // onAdLoadSuccess, the same as onAdsLoadSuccess would; the view is passed on unchecked.
        final BannerAdListener banner = mBannerAdListener;
        final InteractAdListener interact = mInteractAdListener;
        final InterstitialAdListener interstitial = mInterstitialAdListener;
        final SplashAdListener splash = mSplashAdListener;
        final RewardedVideoListener rewarded = mRewardedVideoListener;
        post("onAdsReady", placementId, new Runnable() {
            @Override
            public void run() {
                if (banner != null) banner.onBannerAdReady(placementId, view);
                if (interact != null) interact.onInteractAdReady(placementId, view);
                if (interstitial != null) interstitial.onAdLoadSuccess(placementId);
                if (splash != null) splash.onAdLoadSuccess(placementId);
                if (rewarded != null) rewarded.onRewardedVideoAdLoadSuccess(placementId);
            }
        });
    }

    public void onNativeAdReady(final String placementId, final NativeAd nativeAd) {
        // Only the native listener has a callback that carries the NativeAd.
        final SimpleNativeAdListener nativeListener = mNativeAdListener;
        post("onNativeAdReady", placementId, new Runnable() {
            @Override
            public void run() {
                if (nativeListener != null) nativeListener.onAdLoadSuccess(placementId, nativeAd);
            }
        });
    }

    /**
     * Failure goes to every listener type, native included, so this one method serves all
     * managers.
     */
    public void onAdsLoadFailed(final String placementId, final Error error) {
        final InterstitialAdListener interstitial = mInterstitialAdListener;
        final SplashAdListener splash = mSplashAdListener;
        final BannerAdListener banner = mBannerAdListener;
        final InteractAdListener interact = mInteractAdListener;
        final RewardedVideoListener rewarded = mRewardedVideoListener;
        final SimpleNativeAdListener nativeListener = mNativeAdListener;
        post("onAdsLoadFailed", placementId, new Runnable() {
            @Override
            public void run() {
                // Full-screen listeners go first, then view-based ones, then native; with a single
                // listener set the order makes no difference.
                if (interstitial != null) interstitial.onAdLoadFailed(placementId, error);
                if (splash != null) splash.onAdLoadFailed(placementId, error);
                if (banner != null) banner.onBannerAdFailed(placementId, error);
                if (interact != null) interact.onInteractAdFailed(placementId, error);
                if (rewarded != null) rewarded.onRewardedVideoAdLoadFailed(placementId, error);
                if (nativeListener != null) nativeListener.onAdLoadFailed(placementId, error);
            }
        });
    }

    // ------------------------------------------------------------ show

    public void onAdOpened(final String placementId) {
        // The listener types name showing differently (displayed, show, showed), and this method
        // is the one place that maps them.
        final InterstitialAdListener interstitial = mInterstitialAdListener;
        final SplashAdListener splash = mSplashAdListener;
        final BannerAdListener banner = mBannerAdListener;
        final InteractAdListener interact = mInteractAdListener;
        final RewardedVideoListener rewarded = mRewardedVideoListener;
        final SimpleNativeAdListener nativeListener = mNativeAdListener;
        post("onAdOpened", placementId, new Runnable() {
            @Override
            public void run() {
                if (interstitial != null) interstitial.onAdDisplayed(placementId);
                if (splash != null) splash.onAdDisplayed(placementId);
                if (banner != null) banner.onBannerAdShow(placementId);
                if (interact != null) interact.onInteractAdShowed(placementId);
                if (rewarded != null) rewarded.onRewardedVideoAdShowed(placementId);
                if (nativeListener != null) nativeListener.onAdDisplayed(placementId);
            }
        });
    }

    /**
     * The same Error object goes unchanged to every listener that is set: a show with nothing
     * ready reaches onAdDisplayFailed or onRewardedVideoAdShowFailed with it.
     */
    public void onAdOpenFailed(final String placementId, final Error error) {
        final InterstitialAdListener interstitial = mInterstitialAdListener;
        final SplashAdListener splash = mSplashAdListener;
        final BannerAdListener banner = mBannerAdListener;
        final InteractAdListener interact = mInteractAdListener;
        final RewardedVideoListener rewarded = mRewardedVideoListener;
        final SimpleNativeAdListener nativeListener = mNativeAdListener;
        post("onAdOpenFailed", placementId, new Runnable() {
            @Override
            public void run() {
                if (interstitial != null) interstitial.onAdDisplayFailed(placementId, error);
                if (splash != null) splash.onAdDisplayFailed(placementId, error);
                if (banner != null) banner.onBannerAdShowFailed(placementId, error);
                if (interact != null) interact.onInteractAdShowFailed(placementId, error);
                if (rewarded != null) rewarded.onRewardedVideoAdShowFailed(placementId, error);
                if (nativeListener != null) nativeListener.onAdDisplayFailed(placementId, error);
            }
        });
    }

    /**
     * For an interact placement a click is the tap on its entrance.
     */
    public void onAdClicked(final String placementId) {
        final InterstitialAdListener interstitial = mInterstitialAdListener;
        final SplashAdListener splash = mSplashAdListener;
        final BannerAdListener banner = mBannerAdListener;
        final InteractAdListener interact = mInteractAdListener;
        final RewardedVideoListener rewarded = mRewardedVideoListener;
        final SimpleNativeAdListener nativeListener = mNativeAdListener;
        post("onAdClicked", placementId, new Runnable() {
            @Override
            public void run() {
                if (interstitial != null) interstitial.onAdClicked(placementId);
                if (splash != null) splash.onAdClicked(placementId);
                if (banner != null) banner.onBannerAdClicked(placementId);
                if (interact != null) interact.onInteractAdEntranceClicked(placementId);
                if (rewarded != null) rewarded.onRewardedVideoAdClicked(placementId);
                if (nativeListener != null) nativeListener.onAdClicked(placementId);
            }
        });
    }

    /**
     * Native ads have no close callback.
     */
    public void onAdClosed(final String placementId) {
        // nativeListener is not read, so a native manager raising onAdClosed produces only the log
        // line in post.
        final InterstitialAdListener interstitial = mInterstitialAdListener;
        final SplashAdListener splash = mSplashAdListener;
        final BannerAdListener banner = mBannerAdListener;
        final InteractAdListener interact = mInteractAdListener;
        final RewardedVideoListener rewarded = mRewardedVideoListener;
        post("onAdClosed", placementId, new Runnable() {
            @Override
            public void run() {
                if (interstitial != null) interstitial.onAdClosed(placementId);
                if (splash != null) splash.onAdClosed(placementId);
                if (banner != null) banner.onBannerAdClosed(placementId);
                // Closing an interact ad reaches onInteractAdClosed; the entrance has no close
                // event of its own here.
                if (interact != null) interact.onInteractAdClosed(placementId);
                if (rewarded != null) rewarded.onRewardedVideoAdClosed(placementId);
            }
        });
    }

    // ------------------------------------------------------------ interact entrance

    public void onInteractAdEntranceShowed(final String placementId) {
        // Separate from onAdOpened, which calls onInteractAdShowed; this event calls
        // onInteractAdEntranceShowed, and no other listener type hears it.
        final InteractAdListener interact = mInteractAdListener;
        post("onInteractAdEntranceShowed", placementId, new Runnable() {
            @Override
            public void run() {
                if (interact != null) interact.onInteractAdEntranceShowed(placementId);
            }
        });
    }

    public void onInteractAdEntranceShowFailed(final String placementId, final Error error) {
        // Only the interact listener hears entrance show failures; other listener types set on the
        // same wrapper get nothing.
        final InteractAdListener interact = mInteractAdListener;
        post("onInteractAdEntranceShowFailed", placementId, new Runnable() {
            @Override
            public void run() {
                if (interact != null) interact.onInteractAdEntranceShowFailed(placementId, error);
            }
        });
    }

    // ------------------------------------------------------------ rewarded video playback

    public void onRewardedVideoAdStarted(final String placementId) {
        // Playback events have no counterpart in the other listener types, so only the rewarded
        // listener is read.
        final RewardedVideoListener rewarded = mRewardedVideoListener;
        post("onRewardedVideoAdStarted", placementId, new Runnable() {
            @Override
            public void run() {
                if (rewarded != null) rewarded.onRewardedVideoAdStarted(placementId);
            }
        });
    }

    public void onRewardedVideoAdCompleted(final String placementId) {
        final RewardedVideoListener rewarded = mRewardedVideoListener;
        post("onRewardedVideoAdCompleted", placementId, new Runnable() {
            @Override
            public void run() {
                if (rewarded != null) rewarded.onRewardedVideoAdCompleted(placementId);
            }
        });
    }

    /**
     * Separate from onRewardedVideoAdCompleted: the wrapper neither orders nor links the two, so
     * the manager decides when each is raised.
     */
    public void onRewardedVideoAdRewarded(final String placementId) {
        final RewardedVideoListener rewarded = mRewardedVideoListener;
        post("onRewardedVideoAdRewarded", placementId, new Runnable() {
            @Override
            public void run() {
                if (rewarded != null) rewarded.onRewardedVideoAdRewarded(placementId);
            }
        });
    }

    /**
     * Runs the app callback on the UI thread, shielding the SDK from exceptions thrown in it.
     */
    private void post(final String event, final String placementId, final Runnable callback) {
        // Logged on the caller's thread before posting, so the log shows the event even when no
        // listener is set or the callback throws.
        DeveloperLog.LogD(TAG, event + ", placementId=" + placementId);
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.run();
                } catch (Throwable t) {
                    DeveloperLog.LogE(TAG + " " + event + " listener error: ", t);
                }
            }
        });
    }
}
