// Stand-in for the Google Mobile Ads MediationInterstitialAdCallback (mediation API), which no registry serves whole:
// the interstitial events the AdMob plug-in forwards, nothing more. Plain stand-in, not the real
// library.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationInterstitialAdCallback {

    void onAdOpened();

    void reportAdImpression();

    void onAdFailedToShow(AdError adError);

    void reportAdClicked();

    void onAdClosed();
}
