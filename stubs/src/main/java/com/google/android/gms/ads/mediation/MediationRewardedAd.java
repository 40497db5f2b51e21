// Stand-in for the Google Mobile Ads MediationRewardedAd (mediation API), which no registry serves whole: the
// loaded rewarded ad an adapter hands to the host. Plain stand-in, not the real library.
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationRewardedAd {

    void showAd(Context context);
}
