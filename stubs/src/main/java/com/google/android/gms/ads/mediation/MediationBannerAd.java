// Stand-in for the Google Mobile Ads MediationBannerAd (mediation API), which no registry serves whole: the loaded
// banner an adapter hands to the host. Plain stand-in, not the real library.
package com.google.android.gms.ads.mediation;

import android.view.View;

public interface MediationBannerAd {

    View getView();
}
