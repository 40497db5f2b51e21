// Stand-in for the Google Mobile Ads MediationAdLoadCallback (mediation API), which no registry serves whole: the
// load answers an adapter gives. Plain stand-in, not the real library.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

/**
 * @param <MediationAdT>         the loaded ad the adapter hands over
 * @param <MediationAdCallbackT> the callback the host returns for the ad's later events
 */
public interface MediationAdLoadCallback<MediationAdT, MediationAdCallbackT> {

    MediationAdCallbackT onSuccess(MediationAdT mediationAd);

    /**
     * Lacks the real interface's deprecated onFailure(String).
     */
    void onFailure(AdError adError);
}
