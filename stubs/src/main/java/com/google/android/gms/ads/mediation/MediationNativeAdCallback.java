// Stand-in for the Google Mobile Ads MediationNativeAdCallback (mediation API), which no registry serves whole:
// the native ad events the AdMob plug-in forwards, nothing more. Plain stand-in, not the real
// library.
package com.google.android.gms.ads.mediation;

public interface MediationNativeAdCallback {

    void reportAdImpression();

    void reportAdClicked();

    void onAdLeftApplication();

    void onVideoPlay();

    void onVideoPause();

    void onVideoComplete();

    void onVideoMute();

    void onVideoUnmute();
}
