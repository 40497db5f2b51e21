// Stand-in for the Google Mobile Ads MediationBannerAdCallback (mediation API), which no registry serves whole:
// the banner events the AdMob plug-in forwards, nothing more. Plain stand-in, not the real library.
package com.google.android.gms.ads.mediation;

public interface MediationBannerAdCallback {

    void reportAdImpression();

    void reportAdClicked();

    void onAdOpened();

    void onAdLeftApplication();

    void onAdClosed();
}
