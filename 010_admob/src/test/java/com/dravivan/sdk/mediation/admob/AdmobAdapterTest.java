/*
 * Runs the AdMob adapter against StandInAdServer through AdmobHost for every ad format. It covers
 * init with the manifest's app key, load failures and their codes, the native mapper's fields, and
 * each format's show events as AdMob receives them. setUp first puts back the SDK's statics and
 * the adapter's init guard, since Robolectric keeps statics across tests. It then serves four
 * placements, one per format. Most tests assert the whole ordered list of recorded calls.
 */
package com.dravivan.sdk.mediation.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravivan.sdk.ad.banner.BannerAd;
import com.dravivan.sdk.ad.nativead.NativeAd;
import com.dravivan.sdk.ad.nativead.view.MediaView;
import com.dravivan.sdk.ad.nativead.view.NativeAdView;
import com.dravivan.sdk.ad.utils.CloseReason;
import com.dravivan.sdk.core.DravivanManager;
import com.dravivan.sdk.example.AdmobExample;
import com.dravivan.sdk.example.AdmobHost;
import com.dravivan.sdk.example.InterstitialExample;
import com.dravivan.sdk.example.RewardedExample;
import com.dravivan.sdk.testing.AdPageTesting;
import com.dravivan.sdk.testing.SdkTesting;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationRewardedAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stub.adserver.StandInAdServer;
import stub.adserver.StandInAdServer.Creative;
import stub.adserver.StandInAdServer.Placement;

@RunWith(RobolectricTestRunner.class)
public class AdmobAdapterTest {

    private StandInAdServer server;
    /**
     * JUnit makes a new instance per test, so each test gets a fresh host, and it stays silent.
     */
    private final AdmobHost host = new AdmobHost(false);

    @Before
    public void setUp() throws Exception {
        SdkTesting.reset();
        // Without this, the adapter would still count itself initialized and skip the SDK init
        // that reset undid.
        SdkTesting.resetInitGuard(ZDravivanInitManager.class);
        // The request configuration is static and process-wide, so the default is restored for
        // tests that don't set it. TRUE leads to coppa 1 in the first test, while this default
        // gives 0 in the failure test.
        MobileAds.setRequestConfiguration(new RequestConfiguration(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED));
        Placement rewarded = new Placement("2003", 3, Creative.VIDEO);
        server = SdkTesting.startServer(new Placement("2001", 1, Creative.HTML),
                new Placement("2002", 2, Creative.HTML), rewarded, new Placement("2004", 4, Creative.NATIVE));
        // Only the rewarded video placement needs its media served.
        RewardedExample.playMedia(server, rewarded);
        SdkTesting.setAppKey("myKey");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void initialize() {
        host.initialize();
        host.await("onInitialization");
    }

    /** Initializes, then loads the placement until AdMob hears onSuccess. */
    private void load(String format, String placementId, Bundle extras) {
        initialize();
        // Drops the init call so the wait and the assertions see only the load's calls.
        host.calls.clear();
        host.load(format, placementId, extras);
        // Only success ends this wait; a failed load would time out after TIMEOUT_MS.
        host.await("onSuccess");
    }

    @Test
    public void initializeStartsTheSdkWithTheManifestsAppKey() {
        MobileAds.setRequestConfiguration(new RequestConfiguration(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE));
        initialize();

        // Exactly one call: init reported success once and nothing else.
        assertEquals(List.of("onInitializationSucceeded"), host.calls);
        // The key set in setUp reached the server as the app_key query parameter of the first
        // /init request.
        assertEquals("myKey", server.received("/init").get(0).query().get("app_key"));
        assertEquals(1, DravivanManager.getInstance().getCoppa());
        // Once initialized, a load inits nothing more.
        host.load("banner", "2001", null);
        host.await("onSuccess");
        // Still a single /init request after the load.
        assertEquals(1, server.received("/init").size());
    }

    @Test
    public void initFailureReachesAdmobAndALaterCallRetries() {
        // With no key in the meta-data, init fails, and the message AdMob receives starts with
        // "Init Error".
        SdkTesting.setAppKey(null);
        initialize();
        assertTrue(host.calls.get(0), host.calls.get(0).startsWith("onInitializationFailed[Init Error"));
        // The COPPA value is still set from AdMob's configuration even though init failed.
        assertEquals(0, DravivanManager.getInstance().getCoppa());

        host.calls.clear();
        // With no new initialize, the load itself tries the init again. It fails with code 0 and a
        // message wrapping the init error.
        host.load("banner", "2001", null);
        host.await("onFailure");
        assertTrue(host.calls.get(0), host.calls.get(0).startsWith(
                "onFailure[AdError{code=0, message=zDravivan init failed, errorMsg = Init Error"));

        // Once the key is back, a fresh initialize succeeds, so the failure did not stick.
        SdkTesting.setAppKey("myKey");
        host.calls.clear();
        initialize();
        assertEquals(List.of("onInitializationSucceeded"), host.calls);
    }

    @Test
    public void loadFailuresReachAdmobWithTheSdksCodeButInterstitialsWithCode0() {
        initialize();
        for (String format : List.of("banner", "interstitial", "rewarded", "native")) {
            host.calls.clear();
            // No placement 9999 is served. For a banner the list must be exactly
            // onFailure[AdError{code=204, message=Load failed: placement not found,
            // placementId:9999, isReady:false, domain=...}].
            host.load(format, "9999", null);
            host.await("onFailure");
            assertEquals(List.of("onFailure[AdError{code=" + (format.equals("interstitial") ? 0 : 204)
                    + ", message=Load failed: placement not found, placementId:9999, isReady:false, domain="
                    + AdmobUtils.ERROR_DOMAIN + "}]"), host.calls);
        }
    }

    @Test
    public void nativeAdIsMappedForAdmobAndForwardsItsEvents() {
        load("native", "2004", null);

        // The texts and icon URL asserted below are those the server gives placement 2004. The
        // icon's drawable is already loaded when onSuccess arrives.
        ZDravivanNativeAdMapper mapper = (ZDravivanNativeAdMapper) host.ad;
        assertEquals("Stand-in 2004", mapper.getHeadline());
        assertEquals("A stand-in ad", mapper.getBody());
        assertEquals("Open", mapper.getCallToAction());
        assertEquals(server.url() + "/media/2004-icon.png", mapper.getIcon().getUri().toString());
        assertEquals(1, mapper.getIcon().getScale(), 0);
        assertTrue(mapper.getIcon().getDrawable() != null);
        assertTrue(mapper.getMediaView() instanceof MediaView);
        assertTrue(mapper.getAdChoicesContent() instanceof NativeAdView);
        // With both overrides on, the adapter reports impressions and clicks itself, which is why
        // reportAdImpression and reportAdClicked appear in calls.
        assertTrue(mapper.getOverrideImpressionRecording() && mapper.getOverrideClickHandling());

        host.show();
        host.awaitOnScreen("reportAdImpression");
        // The headline is the clickable asset given to trackViews, so its click yields
        // reportAdClicked and then onAdLeftApplication.
        host.headline.performClick();
        host.await("onAdLeftApplication");
        assertEquals(List.of("onSuccess(ZDravivanNativeAdMapper)", "reportAdImpression", "reportAdClicked",
                "onAdLeftApplication"), host.calls);
    }

    @Test
    public void nativeAdWithoutAnIconIsMappedWithoutOne() {
        // Built directly, without the server, from an ad with no icon and empty media content.
        NativeAd ad = new NativeAd(null, "Headline", null, null, null, null, new NativeAd.MediaContent(null, null, null), 0);
        List<String> calls = new ArrayList<>();
        ZDravivanNativeAdMapper mapper = new ZDravivanNativeAdMapper(RuntimeEnvironment.getApplication(), ad,
                new ZDravivanNativeAdMapper.Callback() {
                    public void onSuccess() { calls.add("onSuccess"); }
                    public void onError() { calls.add("onError"); }
                });
        // The mapper reports through its own callback; waitFor runs the looper until it does.
        SdkTesting.waitFor(() -> !calls.isEmpty(), SdkTesting.TIMEOUT_MS);
        assertEquals(List.of("onSuccess"), calls);
        assertEquals("Headline", mapper.getHeadline());
        assertNull(mapper.getIcon());
    }

    @Test
    public void rewardedAdShowsAndRewardsThroughAdmobAndShowsOnlyOnce() {
        load("rewarded", "2003", null);
        RewardedExample.watch(host.show(), server.url() + "/landing");
        host.await("onAdClosed");
        // The reward is recorded as an empty type with amount 0, and the click comes after the
        // video completes.
        assertEquals(List.of("onSuccess(RewardedAdLoader)", "onAdOpened", "reportAdImpression", "onVideoStart",
                "onVideoComplete", "onUserEarnedReward(type=, amount=0)", "reportAdClicked", "onAdClosed"), host.calls);
        // The second show is given the application rather than an activity and must fail with code
        // 305, since the ad was used.
        host.calls.clear();
        ((MediationRewardedAd) host.ad).showAd(RuntimeEnvironment.getApplication());
        host.await("onAdFailedToShow");
        // A second show fails with the SDK's code.
        assertEquals(List.of("onAdFailedToShow[AdError{code=305, message=Show failed: ad not ready, placementId:2003,"
                + " isReady:false, domain=" + AdmobUtils.ERROR_DOMAIN + "}]"), host.calls);
    }

    @Test
    public void interstitialShowsThroughAdmobAndShowsOnlyOnce() {
        load("interstitial", "2002", null);
        InterstitialExample.watch(host.show());
        host.await("onAdClosed");
        assertEquals(List.of("onSuccess(InterstitialAdLoader)", "onAdOpened", "reportAdImpression", "reportAdClicked",
                "onAdClosed"), host.calls);
        host.calls.clear();
        ((MediationInterstitialAd) host.ad).showAd(RuntimeEnvironment.getApplication());
        host.await("onAdFailedToShow");
        // Only the start is checked, code 305, not the full message.
        assertTrue(host.calls.get(0), host.calls.get(0).startsWith("onAdFailedToShow[AdError{code=305, "));
    }

    @Test
    public void bannerShowsThroughAdmobAndClosesWhenTheAppLetsIt() {
        Bundle extras = new Bundle();
        // The extra allows the banner to be closed, which the end of this test relies on.
        extras.putBoolean(Constant.PARAMS_CAN_CLOSE_AD, true);
        load("banner", "2001", extras);
        View banner = ((MediationBannerAd) host.ad).getView();
        assertTrue(banner instanceof BannerAd);

        // show makes the banner's view the screen's content; pageShown loads its page and reports
        // the impression.
        WebView page = AdmobExample.pageShown(host.show().get().getWindow().getDecorView());
        host.awaitOnScreen("reportAdImpression");
        AdPageTesting.tapLink(page, server.url() + "/landing");
        host.await("onAdLeftApplication");
        ((ViewGroup) AdPageTesting.find(banner, LinearLayout.class)).getChildAt(1).performClick();
        // Runs after clicking the second child of the banner's first LinearLayout. It clicks the
        // TextView whose text is SEEN_TOO_OFTEN's, and with closing allowed by the extras this
        // ends in onAdClosed.
        AdPageTesting.find(banner, TextView.class, CloseReason.SEEN_TOO_OFTEN.getText()).performClick();
        host.await("onAdClosed");
        // onAdOpened comes after the click and before onAdLeftApplication, and onAdClosed comes
        // last, from the close.
        assertEquals(List.of("onSuccess(BannerAdLoader)", "reportAdImpression", "reportAdClicked", "onAdOpened",
                "onAdLeftApplication", "onAdClosed"), host.calls);
    }
}
