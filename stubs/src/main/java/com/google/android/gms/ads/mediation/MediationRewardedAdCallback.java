// Stand-in for the Google Mobile Ads MediationRewardedAdCallback (mediation API), which no registry serves whole:
// the rewarded ad events the AdMob plug-in forwards, nothing more. Plain stand-in, not the real
// library.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.rewarded.RewardItem;

public interface MediationRewardedAdCallback {

    void onAdOpened();

    void reportAdImpression();

    void onAdFailedToShow(AdError adError);

    void onVideoStart();

    void onVideoComplete();

    void onUserEarnedReward(RewardItem rewardItem);

    void reportAdClicked();

    void onAdClosed();
}
