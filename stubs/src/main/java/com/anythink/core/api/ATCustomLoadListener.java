// Stand-in for TopOn's ATCustomLoadListener (com.anythink SDK), which no registry serves: the
// load callbacks a custom adapter calls, nothing more. Plain stand-in, not the real library.
package com.anythink.core.api;

/**
 * Set by the host on an adapter before it asks for a load.
 */
public interface ATCustomLoadListener {

    void onAdDataLoaded();

    /**
     * The ad is loaded; native adapters pass the loaded ad, other formats pass none.
     */
    void onAdCacheLoaded(BaseAd... baseAds);

    void onAdLoadError(String errorCode, String errorMsg);
}
