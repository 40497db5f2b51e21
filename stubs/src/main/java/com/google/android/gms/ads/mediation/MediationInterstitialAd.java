// Stand-in for the Google Mobile Ads MediationInterstitialAd (mediation API), which no registry serves whole: the
// loaded interstitial an adapter hands to the host. Plain stand-in, not the real library.
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationInterstitialAd {

    void showAd(Context context);
}
