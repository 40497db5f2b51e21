/*
 * Static facade for splash placements over the ad network manager. Every method forwards to the
 * manager's singleton with the fixed splash ad type and the placement id, so all state (listener,
 * loaded ad, extras) lives in the manager, keyed by that id.
 */
package com.dravivan.sdk.ad.splash;

import com.dravivan.sdk.core.DravivanAdNetworkManager;

import java.util.Map;

/**
 * Splash ads. One ad is kept per placement id; every call goes to that placement's manager.
 * <p>
 * Typical use: setAdListener, then loadAd; once the listener reports the load, isReady and showAd.
 */
public final class SplashAd {

    /**
     * Every call passes this type, so the manager routes it to its splash handling.
     */
    private static final int AD_TYPE = DravivanAdNetworkManager.AD_TYPE_SPLASH;

    /**
     * Private, so the class is used only through its static methods.
     */
    private SplashAd() {
    }

    public static void loadAd(String placementId) {
        // A null request id makes this an ordinary, non-bidding load.
        DravivanAdNetworkManager.getInstance().loadAd(AD_TYPE, placementId, null, null);
    }

    /**
     * Loads the ad of a won bid; requestId is {@link com.dravivan.sdk.core.bidding.DravivanBiddingResult#getRequestId()}.
     */
    public static void loadAd(String placementId, String requestId) {
        DravivanAdNetworkManager.getInstance().loadAd(AD_TYPE, placementId, requestId, null);
    }

    /**
     * Replaces the placement's listener; null removes it.
     */
    public static void setAdListener(String placementId, SplashAdListener listener) {
        DravivanAdNetworkManager.getInstance().setAdListener(AD_TYPE, placementId, listener);
    }

    /**
     * Extra parameters (e.g. "mediation") sent with every later load of the placement. A null map
     * is ignored.
     */
    public static void setLocalExtra(String placementId, Map<String, Object> localExtra) {
        DravivanAdNetworkManager.getInstance().setLocalExtra(AD_TYPE, placementId, localExtra);
    }

    public static boolean isReady(String placementId) {
        return DravivanAdNetworkManager.getInstance().isReady(AD_TYPE, placementId);
    }

    public static void showAd(String placementId) {
        // No readiness check is made here, which is why callers check isReady first, as the class
        // doc says.
        DravivanAdNetworkManager.getInstance().showAd(AD_TYPE, placementId);
    }

    /**
     * The price of the ready ad, or 0 when none is ready.
     */
    public static float getCachedAdPrice(String placementId) {
        return DravivanAdNetworkManager.getInstance().getCachedAdPrice(AD_TYPE, placementId);
    }

    /**
     * Releases the placement's ad and listener. An ad on screen is kept until it closes.
     */
    public static void destroy(String placementId) {
        DravivanAdNetworkManager.getInstance().destroy(AD_TYPE, placementId);
    }
}
