/*
 * Runs splash ads through SplashAd's static load, isReady and show calls against the local
 * server's HTML and VIDEO placements. listen registers a listener that appends each callback name
 * to calls. loadAndShow loads, waits for "loaded", shows, and builds the activity that show
 * started. Tests then drive that page through its JS bridge named "sdk", the Robolectric
 * main-looper clock and lifecycle calls, and check the callback order plus the /track and /bi
 * requests the server recorded.
 */
package com.dravivan.sdk.core.imp.splash;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import com.dravivan.sdk.R;
import com.dravivan.sdk.ad.splash.SplashAd;
import com.dravivan.sdk.ad.splash.SplashAdListener;
import com.dravivan.sdk.ad.utils.error.Error;
import com.dravivan.sdk.ad.utils.webview.JsBridge;
import com.dravivan.sdk.core.DravivanAdNetworkManager;
import com.dravivan.sdk.core.imp.video.VideoAdActivity2;
import com.dravivan.sdk.testing.AdPageTesting;
import com.dravivan.sdk.testing.SdkTesting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.adserver.StandInAdServer;
import stub.adserver.StandInAdServer.Creative;
import stub.adserver.StandInAdServer.Placement;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {

    private static final String HTML = "1006";
    private static final String VIDEO = "1062";

    /**
     * Copy-on-write because SDK callbacks append while waitFor reads from the test thread.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private StandInAdServer server;

    @Before
    public void setUp() throws Exception {
        SdkTesting.reset();
        server = SdkTesting.startServer(new Placement(HTML, 6, Creative.HTML), new Placement(VIDEO, 6, Creative.VIDEO));
        SdkTesting.init("myKey");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void htmlSplashShowsAndClosesWhenItsCountdownEnds() {
        ActivityController<? extends Activity> page = loadAndShow(HTML);
        assertTrue(page.get() instanceof SplashAdActivity);
        // The image_imp message from the page is what triggers the displayed callback and the
        // impression tracker.
        AdPageTesting.bridge(page.get(), "sdk").postMessage("{\"method\":\"image_imp\"}");
        SdkTesting.waitFor(() -> calls.contains("displayed"), SdkTesting.TIMEOUT_MS);
        SdkTesting.waitFor(() -> server.received("/track/imp").size() == 1, SdkTesting.TIMEOUT_MS);

        // No countdown in the bid: 5 seconds.
        ShadowLooper.idleMainLooper(4900, MILLISECONDS);
        assertFalse(page.get().isFinishing());
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        AdPageTesting.destroyWhenFinished(page);

        SdkTesting.waitFor(() -> calls.contains("closed"), SdkTesting.TIMEOUT_MS);
        assertEquals(List.of("loaded", "displayed", "closed"), calls);
        // Showing consumes the ad, so it is no longer ready after closing.
        assertFalse(SplashAd.isReady(HTML));
        // The countdown close is reported to BI with position "countdown".
        SdkTesting.waitFor(() -> biContains("\"position\":\"countdown\""), SdkTesting.TIMEOUT_MS);
    }

    @Test
    public void clickPausesTheCountdownAwayFromThePageAndTheSkipBoxClosesAtOnce() {
        ActivityController<? extends Activity> page = loadAndShow(HTML);
        AdPageTesting.bridge(page.get(), "sdk").postMessage("{\"method\":\"image_imp\"}");
        SdkTesting.waitFor(() -> calls.contains("displayed"), SdkTesting.TIMEOUT_MS);

        // The user taps the page, whose link opens the landing page over the splash.
        WebView webView = AdPageTesting.find(page.get().getWindow().getDecorView(), WebView.class);
        // Following a link on the page counts as a click: one clicked callback and one click
        // tracker ping.
        AdPageTesting.tapLink(webView, server.url() + "/landing");
        SdkTesting.waitFor(() -> calls.contains("clicked"), SdkTesting.TIMEOUT_MS);
        SdkTesting.waitFor(() -> server.received("/track/click").size() == 1, SdkTesting.TIMEOUT_MS);
        // While the page is stopped, 20 s pass on the looper clock. Then, 4500 ms after resuming,
        // the page is still open, which shows the countdown paused while the user was away.
        page.pause().stop();
        ShadowLooper.idleMainLooper(20, SECONDS);
        page.start().resume();
        ShadowLooper.idleMainLooper(4500, MILLISECONDS);
        assertFalse(page.get().isFinishing());

        // The skip box closes the page at once instead of waiting for the countdown to finish.
        page.get().findViewById(R.id.layout_ad_close).performClick();
        AdPageTesting.destroyWhenFinished(page);
        SdkTesting.waitFor(() -> calls.contains("closed"), SdkTesting.TIMEOUT_MS);
        assertEquals(List.of("loaded", "displayed", "clicked", "closed"), calls);
        // The skip close is reported with position "skip_btn".
        SdkTesting.waitFor(() -> biContains("\"position\":\"skip_btn\""), SdkTesting.TIMEOUT_MS);
    }

    @Test
    public void videoSplashShowsInTheVideoPageAndAFailedLoadDropsItsManager() {
        // Robolectric's player fails every video it is told nothing about.
        listen(VIDEO);
        // The first load fails because no media info is set. The manager for type 6 and VIDEO is
        // then gone, so the next load starts fresh.
        SplashAd.loadAd(VIDEO);
        SdkTesting.waitFor(() -> !calls.isEmpty(), SdkTesting.TIMEOUT_MS);
        assertNull(DravivanAdNetworkManager.getInstance().getAdsManager(6, VIDEO));

        // Cleared so the second round's order is checked on its own.
        calls.clear();
        // Gives every source a 5000 ms duration, so the player can prepare and the load succeeds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ActivityController<? extends Activity> page = loadAndShow(VIDEO);
        // A video splash opens VideoAdActivity2, not SplashAdActivity.
        assertTrue(page.get() instanceof VideoAdActivity2);
        JsBridge bridge = AdPageTesting.bridge(page.get(), "sdk");
        // The page must report its load and then page_ready before displayed is sent.
        bridge.callOnLoad();
        bridge.postMessage("{\"method\":\"page_ready\"}");
        SdkTesting.waitFor(() -> calls.contains("displayed"), SdkTesting.TIMEOUT_MS);
        // A close message from the page finishes it without any countdown.
        bridge.postMessage("{\"method\":\"close\"}");
        AdPageTesting.destroyWhenFinished(page);
        SdkTesting.waitFor(() -> calls.contains("closed"), SdkTesting.TIMEOUT_MS);
        assertEquals(List.of("loaded", "displayed", "closed"), calls);
    }

    private ActivityController<? extends Activity> loadAndShow(String placementId) {
        listen(placementId);
        SplashAd.loadAd(placementId);
        SdkTesting.waitFor(() -> calls.contains("loaded"), SdkTesting.TIMEOUT_MS);
        assertTrue(SplashAd.isReady(placementId));
        SplashAd.showAd(placementId);
        return AdPageTesting.startNextActivity();
    }

    private boolean biContains(String text) {
        // Substring match on raw bodies, so the JSON fragment must match the exact serialisation.
        return server.received("/bi").stream().anyMatch(r -> r.body().contains(text));
    }

    private void listen(String placementId) {
        SplashAd.setAdListener(placementId, new SplashAdListener() {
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
}
