package com.dravivan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapter.InitializationStatus;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.dravivan.sdk.ad.interstitial.InterstitialAd;
import com.dravivan.sdk.ad.banner.BannerAd;
import com.dravivan.sdk.core.DravivanManager;
import com.dravivan.sdk.example.MaxAds;
import com.dravivan.sdk.example.MaxHost;
import com.dravivan.sdk.example.RewardedExample;
import com.dravivan.sdk.testing.SdkTesting;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stub.adserver.StandInAdServer;
import stub.adserver.StandInAdServer.Creative;
import stub.adserver.StandInAdServer.Placement;

/**
 * The adapter as MAX drives it (MaxAds plays MAX), against the stand-in ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class DravivanMediationAdapterTest {

    private StandInAdServer server;
    private Activity activity;
    private DravivanMediationAdapter adapter;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clears the SDK's state and the adapter's once-only init guard, so each test's first
        // initialize reaches the server again.
        SdkTesting.reset();
        SdkTesting.resetInitGuard(DravivanMediationAdapter.class);
        // MAX's privacy settings outlive a test: each starts from an app that allows everything.
        AppLovinPrivacySettings.setHasUserConsent(true, app);
        AppLovinPrivacySettings.setDoNotSell(false, app);
        // Each placement's ad type matches MaxAds.placement's mapping: 1 for banner formats, 2
        // interstitial, 3 rewarded video, 4 native.
        Placement video = new Placement("2003", 3, Creative.VIDEO);
        server = SdkTesting.startServer(new Placement("2001", 1, Creative.HTML), new Placement("2002", 2, Creative.HTML),
                video, new Placement("2004", 4, Creative.NATIVE));
        RewardedExample.playMedia(server, video);
        activity = SdkTesting.visibleActivity();
        adapter = new DravivanMediationAdapter(AppLovinSdk.getInstance(app));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MaxAds max(String placementId) {
        // Always uses app key "myKey", with printing off.
        return new MaxAds(adapter, activity, new MaxHost.Params("myKey", placementId), false);
    }

    /**
     * Checks initialization succeeded, then sets a fresh ad record, which stays null until
     * something sets it.
     */
    private MaxAds initialized(String placementId) {
        MaxAds max = max(placementId);
        max.initialize();
        assertEquals(InitializationStatus.INITIALIZED_SUCCESS, max.init.first("onCompletion")[0]);
        max.ad = new MaxHost.Calls(false);
        return max;
    }

    private JSONObject lastAdRequest() throws Exception {
        List<StandInAdServer.Received> loads = server.received("/ad/load");
        // The most recent /ad/load request's body, parsed as JSON, so the check sees the load this
        // test just made.
        return new JSONObject(loads.get(loads.size() - 1).body());
    }

    private static void assertError(int maxCode, int dravivanCode, Object error) {
        // Both the MAX code and the SDK's own code, carried as the mediated network code, must
        // match.
        assertEquals(maxCode, ((MaxError) error).getCode());
        assertEquals(dravivanCode, ((MaxError) error).getMediatedNetworkErrorCode());
    }

    @Test
    public void initializeStartsTheSdkOnceWithTheAppKeyAndMaxsConsent() throws Exception {
        AppLovinPrivacySettings.setHasUserConsent(false, app);

        MaxAds max = initialized("2001");

        // A first successful initialize completes with an empty message. The repeat below
        // completes with null and sends no second /init, so the SDK starts once per guard.
        assertEquals("", max.init.first("onCompletion")[1]);
        assertEquals("myKey", server.received("/init").get(0).query().get("app_key"));
        assertEquals("max", new JSONObject(server.received("/init").get(0).body()).getString("mediation"));
        assertFalse(DravivanManager.getInstance().isGDPRConsent());
        // MAX reads the versions after init; this adapter's version is the SDK's.
        assertEquals(List.of("1.1.1", "1.1.1"), List.of(adapter.getSdkVersion(), adapter.getAdapterVersion()));
        MaxAds again = max("2001");
        again.initialize();
        assertEquals(InitializationStatus.INITIALIZED_SUCCESS, again.init.first("onCompletion")[0]);
        assertNull(again.init.first("onCompletion")[1]);
        assertEquals(1, server.received("/init").size());
    }

    @Test
    public void initializeFailureReachesMaxAndTheNextCallTriesAgain() {
        // With do-not-sell set, initialization fails with a message containing "152". The retry
        // after clearing it sends the only /init, so the failed attempt sent no request.
        AppLovinPrivacySettings.setDoNotSell(true, app);
        MaxAds max = max("2001");
        max.initialize();
        assertEquals(InitializationStatus.INITIALIZED_FAILURE, max.init.first("onCompletion")[0]);
        assertTrue((String) max.init.first("onCompletion")[1], ((String) max.init.first("onCompletion")[1]).contains("152"));

        AppLovinPrivacySettings.setDoNotSell(false, app);
        initialized("2001");
        assertEquals(1, server.received("/init").size());
    }

    @Test
    public void bannerLoadsShowsAndIsClicked() throws Exception {
        MaxAds max = initialized("2001");
        // MREC goes through the same adView path as banner and leader.
        max.adView(MaxAdFormat.MREC);

        assertEquals(List.of("onAdViewAdLoaded", "onAdViewAdDisplayed", "onAdViewAdClicked"), max.ad.list());
        assertTrue(max.ad.first("onAdViewAdLoaded")[0] instanceof BannerAd);
        assertEquals("max", lastAdRequest().getString("mediation"));
    }

    @Test
    public void interstitialLoadsShowsAndCloses() {
        MaxAds max = initialized("2002");
        max.interstitial();

        assertEquals(List.of("onInterstitialAdLoaded", "onInterstitialAdDisplayed", "onInterstitialAdClicked",
                "onInterstitialAdHidden"), max.ad.list());
        // Shown once: a second show finds no ready ad and never reaches the SDK.
        MaxHost.Calls second = new MaxHost.Calls(false);
        // New Params and a new listener: the first show used up the ready ad, so this one fails at
        // once with code 305.
        adapter.showInterstitialAd(new MaxHost.Params("myKey", "2002"), activity, second.interstitial());
        assertEquals(List.of("onInterstitialAdDisplayFailed"), second.list());
        assertError(MaxAdapterError.ERROR_CODE_AD_DISPLAY_FAILED, 305, second.first("onInterstitialAdDisplayFailed")[0]);
    }

    @Test
    public void rewardedLoadsShowsRewardsAndCloses() {
        MaxAds max = initialized("2003");
        max.rewarded();

        // The reward arrives between displayed and clicked, and carries MAX's default amount and
        // label.
        assertEquals(List.of("onRewardedAdLoaded", "onRewardedAdDisplayed", "onUserRewarded", "onRewardedAdClicked",
                "onRewardedAdHidden"), max.ad.list());
        MaxReward reward = (MaxReward) max.ad.first("onUserRewarded")[0];
        assertEquals(List.of(MaxReward.DEFAULT_AMOUNT, MaxReward.DEFAULT_LABEL), List.of(reward.getAmount(), reward.getLabel()));
    }

    @Test
    public void nativeAdLoadsShowsAndIsClicked() {
        MaxAds max = initialized("2004");
        max.nativeAd(null);

        assertEquals(List.of("onNativeAdLoaded", "onNativeAdDisplayed", "onNativeAdClicked"), max.ad.list());
        MaxNativeAd ad = (MaxNativeAd) max.ad.first("onNativeAdLoaded")[0];
        // The title, body and call to action the server sent for placement 2004.
        assertEquals(List.of("Stand-in 2004", "A stand-in ad", "Open"), List.of(ad.getTitle(), ad.getBody(), ad.getCallToAction()));
    }

    @Test
    public void onlyTheBannerTemplateLoadsANativeAdAsABanner() throws Exception {
        MaxAds max = initialized("2001");
        // 2001 is a banner placement: the "Banner" template loads it as ad_type 1 and wraps the
        // BannerAd as the native ad's media view.
        max.nativeAd("Banner");
        assertEquals(List.of("onNativeAdLoaded", "onNativeAdDisplayed", "onNativeAdClicked"), max.ad.list());
        assertTrue(((MaxNativeAd) max.ad.first("onNativeAdLoaded")[0]).getMediaView() instanceof BannerAd);
        assertEquals(1, lastAdRequest().getInt("ad_type"));

        // Any other template, even "banner", is a native ad request.
        MaxHost.Params other = new MaxHost.Params("myKey", "2004");
        // The match is case-sensitive: lowercase "banner" still sends a native request, ad_type 4.
        other.custom.putString("adType", "banner");
        MaxHost.Calls loaded = new MaxHost.Calls(false);
        adapter.loadNativeAd(other, activity, loaded.nativeAd());
        SdkTesting.waitFor(() -> loaded.has("onNativeAdLoaded"), SdkTesting.TIMEOUT_MS);
        assertEquals(4, lastAdRequest().getInt("ad_type"));

        // Custom parameters MAX did not send fail the load before any request.
        int requests = server.received("/ad/load").size();
        MaxHost.Params none = new MaxHost.Params("myKey", "2004");
        // With custom parameters null, the load fails with NO_FILL and code 0 at once, with no
        // wait needed, and the /ad/load count stays unchanged.
        none.custom = null;
        MaxHost.Calls calls = new MaxHost.Calls(false);
        adapter.loadNativeAd(none, activity, calls.nativeAd());
        assertEquals(List.of("onNativeAdLoadFailed"), calls.list());
        assertError(MaxAdapterError.ERROR_CODE_NO_FILL, 0, calls.first("onNativeAdLoadFailed")[0]);
        assertEquals(requests, server.received("/ad/load").size());
    }

    @Test
    public void loadFailuresReachMaxWithTheSdksCode() {
        initialized("2001");
        MaxHost.Calls calls = new MaxHost.Calls(false);
        adapter.loadInterstitialAd(new MaxHost.Params("myKey", "2999"), activity, calls.interstitial());
        SdkTesting.waitFor(() -> calls.has("onInterstitialAdLoadFailed"), SdkTesting.TIMEOUT_MS);
        // 204, placement not found: no code of the SDK's is in Utils' table, so load failures are NO_FILL.
        assertError(MaxAdapterError.ERROR_CODE_NO_FILL, 204, calls.first("onInterstitialAdLoadFailed")[0]);

        // No activity: the banner cannot be made, which MAX hears as code 151.
        MaxHost.Calls banner = new MaxHost.Calls(false);
        // With a null activity, the failure arrives at once, which is why no wait is made before
        // reading it.
        adapter.loadAdViewAd(new MaxHost.Params("myKey", "2001"), MaxAdFormat.BANNER, null, banner.adView());
        assertError(MaxAdapterError.ERROR_CODE_NO_FILL, 151, banner.first("onAdViewAdLoadFailed")[0]);
    }

    @Test
    public void onDestroyReleasesTheLoadedAds() {
        MaxAds max = initialized("2002");
        adapter.loadInterstitialAd(new MaxHost.Params("myKey", "2002"), activity, max.ad.interstitial());
        SdkTesting.waitFor(() -> max.ad.has("onInterstitialAdLoaded"), SdkTesting.TIMEOUT_MS);
        // The load alone makes 2002 ready; onDestroy must clear that readiness even though the ad
        // was never shown.
        assertTrue(InterstitialAd.isReady("2002"));

        adapter.onDestroy();

        assertFalse(InterstitialAd.isReady("2002"));
    }
}
