// Stand-in for the Google Mobile Ads mediation Adapter (mediation API), which no registry serves whole: the members
// the AdMob plug-in overrides, nothing more. Plain stand-in, not the real library.
package com.google.android.gms.ads.mediation;

import android.content.Context;

import com.google.android.gms.ads.VersionInfo;

import java.util.List;

/**
 * A mediation network's entry point as the host calls it.
 */
public abstract class Adapter {

    public abstract void initialize(Context context,
                                    InitializationCompleteCallback initializationCompleteCallback,
                                    List<MediationConfiguration> mediationConfigurations);

    public abstract VersionInfo getVersionInfo();

    public abstract VersionInfo getSDKVersionInfo();

    /**
     * Abstract in this stub; the real Adapter gives all four load methods default bodies that
     * report a not-supported failure.
     */
    public abstract void loadBannerAd(MediationBannerAdConfiguration mediationBannerAdConfiguration,
                                      MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback);

    public abstract void loadInterstitialAd(MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration,
                                            MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback);

    public abstract void loadRewardedAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration,
                                        MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback);

    public abstract void loadNativeAd(MediationNativeAdConfiguration mediationNativeAdConfiguration,
                                      MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback> callback);
}
