/*
 * Loads and shows a ZDravivan rewarded video for a mediation rewarded request. loadAd registers a
 * listener for the placement id with RewardedVideoAd and starts the load. On success, the listener
 * gives this object to the mediation callback's onSuccess and keeps the
 * MediationRewardedAdCallback it returns. showAd registers the same listener again and shows the
 * ad. The listener then passes open, impression, start, complete, reward, click and close events
 * through the kept callback. loadAd must run before showAd, because showAd uses the placement id
 * and the listener that loadAd sets.
 */
package com.dravivan.sdk.mediation.admob;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.dravivan.sdk.ad.video.RewardedVideoAd;
import com.dravivan.sdk.ad.video.RewardedVideoListener;
import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.ad.utils.error.Error;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapts a ZDravivan rewarded video to a mediation rewarded ad. The placement id read in loadAd is
 * reused by showAd.
 */
public class RewardedAdLoader implements MediationRewardedAd {

    private static final String TAG = "AdmobAdapter";

    private final MediationRewardedAdConfiguration mediationRewardedAdConfiguration;
    private final MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
            mediationAdLoadCallback;
    /**
     * Set by loadAd; it is null before then, and it is the empty string when the server parameter
     * is missing.
     */
    private String adPlacementId;
    /**
     * Kept so that showAd registers the same instance that holds the mediation callback stored on
     * load success.
     */
    private ZDravivanRewardedVideoListener videoListener;

    public RewardedAdLoader(MediationRewardedAdConfiguration mediationRewardedAdConfiguration,
                            MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        this.mediationRewardedAdConfiguration = mediationRewardedAdConfiguration;
        this.mediationAdLoadCallback = mediationAdLoadCallback;
    }

    /**
     * There is no outer catch here, so an exception from reading the parameters or from
     * RewardedVideoAd reaches the caller instead of the mediation callback.
     */
    public void loadAd() {

        adPlacementId = mediationRewardedAdConfiguration.getServerParameters().getString(
                "parameter", "");

        try {
            // This class passes the literal ad type 3 to getAdTypeDes everywhere.
            DravivanAds.adapterEventReport("adapter_load",
                    AdmobUtils.getAdTypeDes(3,adPlacementId));
        }catch (Exception e) {}

        Log.d(TAG, "[AdmobAdapter] loadReward, adPlacementId = " + adPlacementId);
        // This subclass handles load results. Playback events are handled by the methods of
        // ZDravivanRewardedVideoListener, which read rewardedAdCallback.
        videoListener = new ZDravivanRewardedVideoListener() {
            @Override
            public void onRewardedVideoAdLoadSuccess(String adInfo) {
                Log.d(TAG, "[AdmobAdapter] onAdLoadSuccess, placementId = " + adInfo);
                try {
                    String extra = "";
                    if (mediationAdLoadCallback == null){
                        extra += " admobLoadLister is null";
                    }
                    DravivanAds.adapterEventReport("adapter_load_success",
                            AdmobUtils.getAdTypeDes(3,adInfo,extra));
                }catch (Exception e) {}

                if(mediationAdLoadCallback != null) {
                    // The returned callback goes into the inherited field that every playback
                    // method reads. Passing RewardedAdLoader.this lets mediation later call showAd
                    // on this object.
                    rewardedAdCallback = mediationAdLoadCallback.onSuccess(RewardedAdLoader.this);
                }
            }

            @Override
            public void onRewardedVideoAdLoadFailed(String adInfo, Error error) {
                Log.d(TAG, "[AdmobAdapter] onAdLoadFailed, placementId = " + adInfo + " error = " + error);
                try {

                    String extra = "";
                    if (mediationAdLoadCallback == null){
                        extra += " admobLoadLister is null";
                    }

                    DravivanAds.adapterEventReport("adapter_load_failed",
                            AdmobUtils.getAdTypeDes(3,adInfo, extra+error));
                }catch (Exception e) {}
                if(mediationAdLoadCallback != null) {
                    // The ZDravivan error is converted as it stands and passed to mediation as the
                    // load failure.
                    mediationAdLoadCallback.onFailure(AdmobUtils.createAdError(error));
                }
            }
        };
        // The listener is registered before loadAd, so load results for this placement id come
        // back to this listener.
        RewardedVideoAd.setAdListener(adPlacementId,videoListener);

        // Same extras scheme as the native loader: source=admob first, then the mediation extras,
        // which may overwrite it.
        Map<String, Object> localExtra = new HashMap<>();
        localExtra.put("source", "admob");

        localExtra.putAll(AdmobUtils.readFromLocalExtra(mediationRewardedAdConfiguration.getMediationExtras()));

        RewardedVideoAd.loadAd(adPlacementId, localExtra);

    }

    /**
     * Show the Mediation rewarded ad.
     *
     * @param context The context used to show the ad.
     */
    @Override
    public void showAd(@NonNull Context context) {
        Log.d(TAG, "[AdmobAdapter] showAd, adPlacementId = " + adPlacementId);

        try {
            DravivanAds.adapterEventReport("adapter_show",
                    AdmobUtils.getAdTypeDes(3,adPlacementId));
        }catch (Exception e) {}

        // The listener is set again right before showing, which ties this placement's show events
        // to this instance's listener.
        RewardedVideoAd.setAdListener(adPlacementId,videoListener);
        RewardedVideoAd.showAd(adPlacementId);
    }

    /**
     * Because the class is static it holds no reference to the loader; it gets the mediation
     * callback only through the protected field that the anonymous subclass in loadAd assigns.
     */
    private static class ZDravivanRewardedVideoListener extends RewardedVideoListener {

        /**
         * Null until the load succeeds; every playback method checks it, so events that arrive
         * earlier are only logged or reported.
         */
        protected MediationRewardedAdCallback rewardedAdCallback;

        @Override
        public void onRewardedVideoAdShowed(String adInfo) {

            Log.d(TAG, "[AdmobAdapter] onRewardedVideoAdShowed, adPlacementId = " + adInfo);

            String extra = "";
            if (rewardedAdCallback == null){
                extra += " admobLister is null";
            }
            DravivanAds.adapterEventReport("adapter_imp",
                    AdmobUtils.getAdTypeDes(3,adInfo, extra));

            // The ad is reported as opened first and then as an impression; a Throwable from
            // either is swallowed so playback is not disturbed.
            try {
                if(rewardedAdCallback != null) {
                    rewardedAdCallback.onAdOpened();
                    rewardedAdCallback.reportAdImpression();
                }
            } catch (Throwable e) {}

        }

        @Override
        public void onRewardedVideoAdShowFailed(String adInfo, Error error) {

            Log.d(TAG, "[AdmobAdapter] onRewardedVideoAdShowFailed, adPlacementId = " + adInfo
                    + " error="+error);

            String extra = "";
            if (rewardedAdCallback == null){
                extra += " admobLister is null";
            }
            DravivanAds.adapterEventReport("adapter_show_failed",
                    AdmobUtils.getAdTypeDes(3,adInfo, extra+error));

            try {
                if(rewardedAdCallback != null) {
                    // The ZDravivan show error is converted and sent to mediation as the show
                    // failure.
                    rewardedAdCallback.onAdFailedToShow(AdmobUtils.createAdError(error));
                }
            } catch (Throwable e) {}
        }

        @Override
        public void onRewardedVideoAdStarted(String adInfo) {

            Log.d(TAG, "[AdmobAdapter] onRewardedVideoAdStarted, adPlacementId = " + adInfo);

            try {
                if(rewardedAdCallback != null) {
                    rewardedAdCallback.onVideoStart();
                }
            } catch (Throwable e) {}

        }

        @Override
        public void onRewardedVideoAdCompleted(String adInfo) {

            Log.d(TAG, "[AdmobAdapter] onRewardedVideoAdCompleted, adPlacementId = " + adInfo);

            try {
                if(rewardedAdCallback != null) {
                    rewardedAdCallback.onVideoComplete();
                }
            } catch (Throwable e) {}

        }

        @Override
        public void onRewardedVideoAdRewarded(String adInfo) {

            Log.d(TAG, "[AdmobAdapter] onRewardedVideoAdRewarded, adPlacementId = " + adInfo);

            try {
                if(rewardedAdCallback != null) {
                    // The reward sent is always RewardItem.DEFAULT_REWARD; no amount or type from
                    // ZDravivan is passed on.
                    rewardedAdCallback.onUserEarnedReward(RewardItem.DEFAULT_REWARD);
                }
            } catch (Throwable e) {}

        }

        @Override
        public void onRewardedVideoAdClicked(String adInfo) {

            Log.d(TAG, "[AdmobAdapter] onRewardedVideoAdClicked, adPlacementId = " + adInfo);

            String extra = "";
            if (rewardedAdCallback == null){
                extra += " admobLister is null";
            }
            DravivanAds.adapterEventReport("adapter_click",
                    AdmobUtils.getAdTypeDes(3,adInfo, extra));


            try {
                if(rewardedAdCallback != null) {
                    rewardedAdCallback.reportAdClicked();
                }
            } catch (Throwable e) {}

        }

        @Override
        public void onRewardedVideoAdClosed(String adInfo) {

            Log.d(TAG, "[AdmobAdapter] onRewardedVideoAdClosed, adPlacementId = " + adInfo);

            try {
                if(rewardedAdCallback != null) {
                    // Close is forwarded only when a callback was stored; like the other events,
                    // failures here are swallowed.
                    rewardedAdCallback.onAdClosed();
                }
            } catch (Throwable e) {}

        }

    }
}
