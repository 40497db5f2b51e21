/*
 * Tests the static, per-placement InterstitialAd API with HTML, MRAID and video placements, plus a
 * banner placement, all served by one test server. listen registers a listener that appends event
 * names and error codes to calls, and load waits for one new callback. show calls showAd and then
 * starts the activity the SDK asked for, keeping its controller in page for closePage and
 * tearDown. The tests assert exact call lists, the server's requests, the manager registry in
 * DravivanAdNetworkManager, and the campaign cache in CampaignManager that loads fall back on.
 */
package com.dravivan.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import com.dravivan.sdk.ad.interstitial.InterstitialAd;
import com.dravivan.sdk.ad.interstitial.InterstitialAdListener;
import com.dravivan.sdk.ad.utils.error.Error;
import com.dravivan.sdk.ad.utils.webview.BaseWebView;
import com.dravivan.sdk.ad.utils.webview.JsBridge;
import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.core.imp.interstitial.InterstitialAdActivity;
import com.dravivan.sdk.core.imp.interstitial.InterstitialMActivity;
import com.dravivan.sdk.core.imp.video.VideoAdActivity2;
import com.dravivan.sdk.db.Campaign;
import com.dravivan.sdk.db.CampaignManager;
import com.dravivan.sdk.db.CampaignPollingManager;
import com.dravivan.sdk.example.InterstitialExample;
import com.dravivan.sdk.testing.AdPageTesting;
import com.dravivan.sdk.testing.SdkTesting;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.adserver.StandInAdServer;
import stub.adserver.StandInAdServer.Creative;
import stub.adserver.StandInAdServer.Placement;

@RunWith(RobolectricTestRunner.class)
public class InterstitialImpTest {

    /**
     * Placement ids; setUp serves the first three as type 2 and BANNER as type 1.
     */
    private static final String HTML = "1002";
    private static final String MRAID = "1012";
    private static final String VIDEO = "1022";
    private static final String BANNER = "1001";

    private StandInAdServer server;
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * The controller of the last ad activity shown; null until show runs.
     */
    private ActivityController<? extends Activity> page;

    @Before
    public void setUp() throws Exception {
        SdkTesting.reset();
        server = SdkTesting.startServer(new Placement(HTML, 2, Creative.HTML), new Placement(MRAID, 2, Creative.MRAID),
                new Placement(VIDEO, 2, Creative.VIDEO), new Placement(BANNER, 1, Creative.HTML));
        assertNull(SdkTesting.init("myKey"));
    }

    @After
    public void tearDown() {
        // A page the test already closed is skipped, so its lifecycle is not driven twice.
        if (page != null && !page.get().isDestroyed()) {
            page.pause().stop().destroy();
        }
        // "9999" is included because loadFailuresCarryTheirCodes loads it, though the server has
        // no such placement.
        for (String id : new String[]{HTML, MRAID, VIDEO, BANNER, "9999"}) {
            InterstitialAd.destroy(id);
        }
        server.stop();
    }

    @Test
    public void loadsShowsClicksAndClosesAnHtmlInterstitial() {
        load(HTML);
        assertEquals(List.of("loaded"), calls);
        assertTrue(InterstitialAd.isReady(HTML));
        // The load request carries the placement as its pid query.
        assertEquals(HTML, server.received("/ad/load").get(0).query().get("pid"));

        Activity ad = show(HTML);
        assertTrue(ad instanceof InterstitialAdActivity);
        // The page's "image_imp" gives displayed, the tap gives clicked and closing gives closed;
        // after that the ad is no longer ready.
        bridge(ad).postMessage("{\"method\":\"image_imp\"}");
        tapLink(ad);
        closePage();

        assertEquals(List.of("loaded", "displayed", "clicked", "closed"), calls);
        assertFalse(InterstitialAd.isReady(HTML));
        SdkTesting.waitFor(() -> server.received("/track/imp").size() == 1
                && server.received("/track/click").size() == 1, SdkTesting.TIMEOUT_MS);
    }

    @Test
    public void theListenerAndExtrasSetOnceServeTheLoadAfterAClosedAd() throws Exception {
        // Set once, before the first load, yet the second load's request body still carries it.
        InterstitialAd.setLocalExtra(HTML, Map.of("mediation", "app"));
        load(HTML);
        bridge(show(HTML)).postMessage("{\"method\":\"image_imp\"}");
        closePage();
        // The closed ad's manager has left the registry; this load gets a new one.
        InterstitialAd.loadAd(HTML);
        // No listen here: the listener set for the first load still serves, so the count reaches
        // 4.
        SdkTesting.waitFor(() -> calls.size() == 4, SdkTesting.TIMEOUT_MS);

        assertEquals(List.of("loaded", "displayed", "closed", "loaded"), calls);
        assertEquals("app", new JSONObject(server.received("/ad/load").get(1).body()).getString("mediation"));
    }

    @Test
    public void mraidAndVideoAdsRenderFirstAndOpenTheirOwnPages() {
        assertTrue(showMraid() instanceof InterstitialMActivity);
        closePage();

        // Gives every media source a 5000 ms duration and no preparation delay, so the video can
        // load.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        load(VIDEO);
        assertTrue(show(VIDEO) instanceof VideoAdActivity2);
        // Both ads' listeners append to the same list, so the MRAID events come before the video's
        // "loaded".
        assertEquals(List.of("loaded", "displayed", "closed", "loaded"), calls);
    }

    @Test
    public void aShownMraidAdStaysOpenWhenItsPageRotates() {
        Activity ad = showMraid();
        Configuration rotated = new Configuration(ad.getResources().getConfiguration());
        // Flips whichever orientation the page had, so the change is a real one.
        rotated.orientation = rotated.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        page.configurationChange(rotated);
        SdkTesting.waitFor(() -> true, 0);

        assertFalse(ad.isDestroyed());
        assertEquals(List.of("loaded", "displayed"), calls);
    }

    @Test
    public void mraidPageThatNeverLoadsFailsTheLoadWith410() {
        listen(MRAID);
        InterstitialAd.loadAd(MRAID);
        // The ad is in the campaign cache while its page loads; it is not served back from there.
        SdkTesting.waitFor(() -> cached(MRAID) != null
                && DravivanAdNetworkManager.getInstance().getAdsManager(2, MRAID).getAdView() != null, SdkTesting.TIMEOUT_MS);
        // 31 s of looper clock with the page never finishing: the load fails with 410 and the
        // manager leaves the registry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        SdkTesting.waitFor(() -> !calls.isEmpty(), SdkTesting.TIMEOUT_MS);

        assertEquals(List.of("loadFailed 410"), calls);
        assertNull(DravivanAdNetworkManager.getInstance().getAdsManager(2, MRAID));
    }

    @Test
    public void destroyDuringALoadFailsItWith220EvenWithAnotherAdInTheCache() {
        listen(MRAID);
        InterstitialAd.loadAd(MRAID);
        SdkTesting.waitFor(() -> cached(MRAID) != null
                && DravivanAdNetworkManager.getInstance().getAdsManager(2, MRAID).getAdView() != null, SdkTesting.TIMEOUT_MS);
        // A second campaign, built from the loading ad's bean with a new id and a price of 9, goes
        // into the cache; destroy still fails the load with 220 instead of serving it.
        Campaign other = campaigns(MRAID).adBeanToCampaign(
                DravivanAdNetworkManager.getInstance().getAdsManager(2, MRAID).getAdBean());
        other.setId("other");
        other.setPrice(9);
        campaigns(MRAID).insertCampaign(other);
        InterstitialAd.destroy(MRAID);
        SdkTesting.waitFor(() -> !calls.isEmpty(), SdkTesting.TIMEOUT_MS);

        assertEquals(List.of("loadFailed 220"), calls);
    }

    @Test
    public void showAndLoadFollowTheAdState() {
        listen(HTML);
        // Before any load, showAd fails with 305; the first load sends a request and the second is
        // served from the ready ad.
        InterstitialAd.showAd(HTML);
        load(HTML);
        // A ready ad is served again without a request.
        load(HTML);
        // The page stays open; while it is, showAd fails with 408 and so does loadAd.
        show(HTML);
        InterstitialAd.showAd(HTML);
        InterstitialAd.loadAd(HTML);
        SdkTesting.waitFor(() -> calls.size() == 5, SdkTesting.TIMEOUT_MS);

        assertEquals(List.of("displayFailed 305", "loaded", "loaded", "displayFailed 408", "loadFailed 408"), calls);
        assertEquals(1, server.received("/ad/load").size());
    }

    @Test
    public void campaignCacheServesAFailedLoadButNotAnAdShownBefore() {
        load(HTML);
        SdkTesting.waitFor(() -> cached(HTML) != null, SdkTesting.TIMEOUT_MS);
        // destroy drops the manager but leaves the cached campaign; with the server stopped, the
        // next load is served from it.
        InterstitialAd.destroy(HTML);
        server.stop();
        load(HTML);
        bridge(show(HTML)).postMessage("{\"method\":\"image_imp\"}");
        closePage();
        load(HTML);

        // The third load fails with 207: the only cached ad was shown already.
        assertEquals(List.of("loaded", "loaded", "displayed", "closed", "loadFailed 207"), calls);
    }

    @Test
    public void expiredAdIsReplacedFromTheCampaignCacheElseFailsWith415() throws Exception {
        load(HTML);
        SdkTesting.waitFor(() -> cached(HTML) != null, SdkTesting.TIMEOUT_MS);
        // Only the loaded ad is aged, so showAd finds it expired and displays the ad from the
        // cache in its place.
        expireLoadedAd(false);
        bridge(show(HTML)).postMessage("{\"method\":\"image_imp\"}");
        closePage();

        // Now the cache holds the ad shown and the new ad, expired too.
        load(HTML);
        SdkTesting.waitFor(() -> cached(HTML) != null, SdkTesting.TIMEOUT_MS);
        // Both the new ad and its cached copy are aged, leaving nothing valid to replace them:
        // 415, and the manager is removed.
        expireLoadedAd(true);
        InterstitialAd.showAd(HTML);
        SdkTesting.waitFor(() -> calls.size() == 5, SdkTesting.TIMEOUT_MS);

        assertEquals(List.of("loaded", "displayed", "closed", "loaded", "displayFailed 415"), calls);
        assertNull(DravivanAdNetworkManager.getInstance().getAdsManager(2, HTML));
    }

    @Test
    public void loadFailuresCarryTheirCodes() {
        // Each load meets a different fault: an unknown placement (204), a banner placement (205),
        // a stopped server with nothing cached for video (207), and an SDK reset to uninitialised
        // (201).
        load("9999");
        load(BANNER);
        server.stop();
        load(VIDEO);
        SdkTesting.reset();
        load(HTML);
        // The failed load starts init again; it fails too, with the server gone.
        SdkTesting.waitFor(() -> !InitImp.isInitRunning(), SdkTesting.TIMEOUT_MS);

        assertEquals(List.of("loadFailed 204", "loadFailed 205", "loadFailed 207", "loadFailed 201"), calls);
    }

    @Test
    public void aLinkCountsAsAClickOnlyAfterTheUsersTouch() throws Exception {
        load(HTML);
        Activity ad = show(HTML);
        openLink(ad);
        // A navigation without a touch counts as no click: a "web_auto" report goes to /vast/error
        // and no activity starts.
        SdkTesting.waitFor(() -> !server.received("/vast/error").isEmpty(), SdkTesting.TIMEOUT_MS);
        assertEquals("web_auto", new JSONObject(server.received("/vast/error").get(0).body()).getString("type"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        tapLink(ad);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(server.url() + "/landing", browser.getDataString());
        // A store page opens in the store app.
        tapLink(ad, "https://play.google.com/store/apps/details?id=com.example.app");
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.example.app", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        // The untouched navigation added nothing; each of the two taps added a click.
        assertEquals(List.of("loaded", "clicked", "clicked"), calls);
    }

    private void listen(String placementId) {
        InterstitialAd.setAdListener(placementId, new InterstitialAdListener() {
            @Override
            public void onAdLoadSuccess(String placementId) {
                calls.add("loaded");
            }

            @Override
            public void onAdLoadFailed(String placementId, Error error) {
                calls.add("loadFailed " + error.getCode());
            }

            @Override
            public void onAdDisplayed(String placementId) {
                calls.add("displayed");
            }

            @Override
            public void onAdDisplayFailed(String placementId, Error error) {
                calls.add("displayFailed " + error.getCode());
            }

            @Override
            public void onAdClicked(String placementId) {
                calls.add("clicked");
            }

            @Override
            public void onAdClosed(String placementId) {
                calls.add("closed");
            }
        });
    }

    private void load(String placementId) {
        // The listener is replaced on every load, and the wait ends on any one new callback,
        // whether success or failure.
        listen(placementId);
        int before = calls.size();
        InterstitialAd.loadAd(placementId);
        SdkTesting.waitFor(() -> calls.size() > before, SdkTesting.TIMEOUT_MS);
    }

    /** Loads the MRAID ad, which is ready once its page has loaded in its web view, and shows it. */
    private Activity showMraid() {
        listen(MRAID);
        InterstitialAd.loadAd(MRAID);
        // pageLoaded both checks and finishes the page, which the MRAID ad needs before it reports
        // loaded.
        SdkTesting.waitFor(() -> pageLoaded(MRAID), SdkTesting.TIMEOUT_MS);
        SdkTesting.waitFor(() -> calls.contains("loaded"), SdkTesting.TIMEOUT_MS);
        Activity ad = show(MRAID);
        SdkTesting.waitFor(() -> calls.contains("displayed"), SdkTesting.TIMEOUT_MS);
        return ad;
    }

    /** showAd, then the page the SDK starts, as the system starts it. */
    private Activity show(String placementId) {
        InterstitialAd.showAd(placementId);
        // showAd only requests the activity; startNextActivity builds it from that request and
        // drives it as the system would.
        page = AdPageTesting.startNextActivity();
        SdkTesting.waitFor(() -> true, 0);
        return page.get();
    }

    /** The user closes the page as on a device (close button after the countdown; MRAID: its close). */
    private void closePage() {
        InterstitialExample.close(page);
    }

    /** The web view has loaded the page of the ad the manager renders while it loads. */
    private static boolean pageLoaded(String placementId) {
        AbstractAdsManager manager = DravivanAdNetworkManager.getInstance().getAdsManager(2, placementId);
        // Null when no type 2 manager is registered yet or it has no ad view.
        BaseWebView web = manager == null || manager.getAdView() == null ? null
                : AdPageTesting.find(manager.getAdView().getAdView(), BaseWebView.class);
        if (web == null || shadowOf(web).getLastLoadedUrl() == null) {
            return false;
        }
        // Has a side effect: every call that finds a URL delivers onPageFinished for it by hand.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        return true;
    }

    /** The ad's page: its web view. */
    private static BaseWebView web(Activity ad) {
        return AdPageTesting.find(ad.getWindow().getDecorView(), BaseWebView.class);
    }

    private static JsBridge bridge(Activity ad) {
        return AdPageTesting.bridge(web(ad), "sdk");
    }

    /** The page navigates to its landing page by itself, untouched. */
    private void openLink(Activity ad) {
        AdPageTesting.navigate(web(ad), server.url() + "/landing", false);
        SdkTesting.waitFor(() -> true, 0);
    }

    /** The user taps the page, which opens its landing page (or the url), as a link does. */
    private void tapLink(Activity ad, String... url) {
        AdPageTesting.tapLink(web(ad), url.length > 0 ? url[0] : server.url() + "/landing");
        SdkTesting.waitFor(() -> true, 0);
    }

    private static CampaignManager campaigns(String placementId) {
        // The per-placement campaign manager, created if missing.
        return CampaignPollingManager.getOrCreateManager(RuntimeEnvironment.getApplication(), placementId);
    }

    private static Campaign cached(String placementId) {
        // Looks up the cached campaign of type "interstitial-banner".
        return campaigns(placementId).getCacheCampaignByType(RuntimeEnvironment.getApplication(), "interstitial-banner");
    }

    /** The loaded ad as it is once its lifetime (1800 s) has run out; stored: its cached copy too. */
    private static void expireLoadedAd(boolean stored) throws Exception {
        AbstractAdsManager manager = DravivanAdNetworkManager.getInstance().getAdsManager(2, HTML);
        JSONObject json = new JSONObject(manager.getAdBean().getSourceJson());
        // Replaces the manager's bean with a copy loaded exactly 1,800,000 ms (1800 s) ago, so the
        // next show finds it expired.
        manager.mAdBean = AdBean.toAdBean(json.put("sdk_load_ts", System.currentTimeMillis() - 1800_000L).toString());
        if (stored) {
            // Also puts the expired copy in the campaign cache, so the cache holds no valid
            // replacement either.
            campaigns(HTML).insertCampaign(campaigns(HTML).adBeanToCampaign(manager.mAdBean));
        }
    }
}
