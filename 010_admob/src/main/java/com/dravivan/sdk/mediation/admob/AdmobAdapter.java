/*
 * Bridges Google Mobile Ads mediation to the DravivanAds SDK. initialize copies AdMob's
 * child-directed flag into DravivanAds, then requests SDK init and reports the outcome to AdMob's
 * completion callback. Each of the four load methods also requests init, and only once it succeeds
 * does it hand its configuration and load callback to a new per-format loader (banner,
 * interstitial, rewarded or native) that does the loading. If init fails, the load callback gets
 * an AdError instead. Both version methods report the DravivanAds SDK version parsed into three
 * integers.
 */
package com.dravivan.sdk.mediation.admob;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.VersionInfo;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.dravivan.sdk.core.InitCallback;
import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.utils.error.InternalError;

import java.util.List;

/**
 * Mediation adapter for Google Mobile Ads. Every load first calls ZDravivanInitManager.init, so a
 * load that arrives before or without initialize still waits for init before building a loader.
 */
public class AdmobAdapter extends Adapter {

    private static final String TAG = "AdmobAdapter";
    /**
     * Loaders put this value under the "source" key of their local params, and AdmobUtils writes
     * it as "source" in event report JSON; it is package-private, so only this package reads it.
     */
    static final String ADAPTER_PLAT = "admob";

    @Override
    public void initialize(
            @NonNull Context context,
            @NonNull InitializationCompleteCallback initializationCompleteCallback,
            @NonNull List<MediationConfiguration> configurations) {
        // The child-directed flag is passed to DravivanAds before init is requested, so it is
        // already set when init starts; the configurations list is never read.
        configureCoppaPrivacy(context);

        ZDravivanInitManager.getInstance().init(context, new InitCallback() {
            @Override
            public void onSuccess() {
                initializationCompleteCallback.onInitializationSucceeded();
            }

            @Override
            public void onError(InternalError result) {
                // A null error still fails initialization, with an empty message rather than no
                // call at all.
                String errorMsg = "";
                if (result != null) {
                    errorMsg = result.getErrorMessage();
                }
                initializationCompleteCallback.onInitializationFailed(errorMsg);
            }
        });
    }

    /**
     * Only TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE maps to 1; the false and unspecified tags both
     * map to 0. Any exception while reading or setting the flag is swallowed, so initialize goes
     * on to request init.
     */
    protected void configureCoppaPrivacy(Context context) {

        try
        {
            int coppa = MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment();
            boolean isTaggedForChildDirected = coppa == RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE;
            Log.d(TAG, "[AdmobAdapter] isTaggedForChildDirected = " + isTaggedForChildDirected);
            DravivanAds.setCoppa(context, isTaggedForChildDirected ? 1 : 0);
        } catch (Exception e) {
        }
    }

    @NonNull
    @Override
    public VersionInfo getSDKVersionInfo() {
        final String versionString = DravivanAds.getSDKVersion();
        String[] splits = versionString.split("\\.");
        if (splits.length >= 3) {
            int major = Integer.parseInt(splits[0]);
            int minor = Integer.parseInt(splits[1]);
            int micro = Integer.parseInt(splits[2]);
            return new VersionInfo(major, minor, micro);
        }
        return new VersionInfo(0, 0, 0);
    }

    @NonNull
    @Override
    public VersionInfo getVersionInfo() {
        // The adapter reports the same version as the underlying SDK, not a separate adapter
        // number.
        return getSDKVersionInfo();
    }

    @Override
    public void loadBannerAd(
            @NonNull MediationBannerAdConfiguration mediationBannerAdConfiguration,
            @NonNull MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback) {

        // Init is requested on every load, and the loader is created only inside onSuccess, so
        // nothing loads until init succeeds. Each request gets its own BannerAdLoader, which later
        // passes itself to AdMob as the MediationBannerAd.
        final Context context = mediationBannerAdConfiguration.getContext();
        ZDravivanInitManager.getInstance().init(context, new InitCallback() {
            @Override
            public void onSuccess() {
                BannerAdLoader bannerLoader = new BannerAdLoader(mediationBannerAdConfiguration, callback);
                bannerLoader.loadAd();
            }

            @Override
            public void onError(InternalError result) {
                String errorMsg = "";
                if (result != null) {
                    errorMsg = result.getErrorMessage();
                }
                // An init failure ends the load with code 0 in ERROR_DOMAIN and the init message
                // appended to a fixed prefix; a null error leaves that suffix empty.
                callback.onFailure(AdmobUtils.createAdError("zDravivan init failed, errorMsg = " + errorMsg));
            }
        });
    }

    @Override
    public void loadInterstitialAd(
            @NonNull MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration,
            @NonNull MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback) {

        // Same init-then-load pattern as the banner path, with a new InterstitialAdLoader for each
        // request.
        final Context context = mediationInterstitialAdConfiguration.getContext();
        ZDravivanInitManager.getInstance().init(context, new InitCallback() {
            @Override
            public void onSuccess() {
                InterstitialAdLoader adLoader = new InterstitialAdLoader(mediationInterstitialAdConfiguration, callback);
                adLoader.loadAd();
            }

            @Override
            public void onError(InternalError result) {
                String errorMsg = "";
                if (result != null) {
                    errorMsg = result.getErrorMessage();
                }
                callback.onFailure(AdmobUtils.createAdError("zDravivan init failed, errorMsg = " + errorMsg));
            }
        });
    }

    @Override
    public void loadRewardedAd(@NonNull MediationRewardedAdConfiguration mediationRewardedAdConfiguration,
                               @NonNull MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback) {
        // Same pattern for rewarded ads; RewardedAdLoader is built only after init succeeds.
        final Context context = mediationRewardedAdConfiguration.getContext();
        ZDravivanInitManager.getInstance().init(context, new InitCallback() {
            @Override
            public void onSuccess() {
                RewardedAdLoader rewardedLoader = new RewardedAdLoader(mediationRewardedAdConfiguration, callback);
                rewardedLoader.loadAd();
            }

            @Override
            public void onError(InternalError result) {
                String errorMsg = "";
                if (result != null) {
                    errorMsg = result.getErrorMessage();
                }
                callback.onFailure(AdmobUtils.createAdError("zDravivan init failed, errorMsg = " + errorMsg));
            }
        });
    }

    @Override
    public void loadNativeAd(MediationNativeAdConfiguration mediationNativeAdConfiguration,
                             MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback> callback) {

        // Same pattern for native ads; unlike the other load methods, these parameters carry no
        // @NonNull annotations.
        final Context context = mediationNativeAdConfiguration.getContext();
        ZDravivanInitManager.getInstance().init(context, new InitCallback() {
            @Override
            public void onSuccess() {
                NativeAdLoader adLoader = new NativeAdLoader(mediationNativeAdConfiguration, callback);
                adLoader.loadAd();
            }

            @Override
            public void onError(InternalError result) {
                String errorMsg = "";
                if (result != null) {
                    errorMsg = result.getErrorMessage();
                }
                callback.onFailure(AdmobUtils.createAdError("zDravivan init failed, errorMsg = " + errorMsg));
            }
        });
    }
}
