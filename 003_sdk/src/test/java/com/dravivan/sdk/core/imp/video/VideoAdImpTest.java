/*
 * Covers rewarded video placements: VIDEO plays, BROKEN is a video the device cannot play, and
 * PAGE serves HTML. setUp resets the SDK, turns on a Robolectric system property that marks
 * windows visible (cleared in tearDown), starts the server, and calls RewardedExample.playMedia
 * for VIDEO. listen registers callbacks into calls and starts the load. show waits for the load,
 * shows the ad, builds VideoAdActivity2, and reports the page load and page_ready through the
 * bridge. close posts close and drives the activity to destroy. Some tests rewrite the stored
 * Configurations JSON before loading to change the player choice or the timeouts.
 */
package com.dravivan.sdk.core.imp.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dravivan.sdk.ad.utils.error.Error;
import com.dravivan.sdk.ad.utils.webview.JsBridge;
import com.dravivan.sdk.ad.video.RewardedVideoAd;
import com.dravivan.sdk.ad.video.RewardedVideoListener;
import com.dravivan.sdk.core.AdView;
import com.dravivan.sdk.core.DravivanAdNetworkManager;
import com.dravivan.sdk.example.RewardedExample;
import com.dravivan.sdk.testing.AdPageTesting;
import com.dravivan.sdk.testing.SdkTesting;
import com.dravivan.sdk.utils.model.Configurations;
import com.dravivan.sdk.utils.prefs.Preference;
import com.dravivan.sdk.video.view.BaseVideoView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.adserver.StandInAdServer;
import stub.adserver.StandInAdServer.Creative;
import stub.adserver.StandInAdServer.Placement;

@RunWith(RobolectricTestRunner.class)
public class VideoAdImpTest {

    /**
     * The number after each id is the ad type, and adView() looks up its manager with the same 3.
     */
    private static final Placement VIDEO = new Placement("1003", 3, Creative.VIDEO);
    private static final Placement BROKEN = new Placement("1013", 3, Creative.VIDEO);
    private static final Placement PAGE = new Placement("1023", 3, Creative.HTML);

    private final List<String> calls = new CopyOnWriteArrayList<>();
    private StandInAdServer server;
    private ActivityController<VideoAdActivity2> page;

    @Before
    public void setUp() throws Exception {
        SdkTesting.reset();
        // Set per test and cleared in tearDown, so other test classes run with Robolectric's
        // default.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        server = SdkTesting.startServer(VIDEO, BROKEN, PAGE);
        assertNull(SdkTesting.init("myKey"));
        RewardedExample.playMedia(server, VIDEO);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.areWindowsMarkedVisible");
        server.stop();
    }

    private void listen(String placementId) {
        RewardedVideoAd.setAdListener(placementId, new RewardedVideoListener() {
            @Override
            public void onRewardedVideoAdLoadSuccess(String id) {
                calls.add("loaded");
            }

            @Override
            public void onRewardedVideoAdLoadFailed(String id, Error error) {
                calls.add("failed " + error.getCode());
            }

            @Override
            public void onRewardedVideoAdShowed(String id) {
                calls.add("showed");
            }

            @Override
            public void onRewardedVideoAdStarted(String id) {
                calls.add("started");
            }

            @Override
            public void onRewardedVideoAdCompleted(String id) {
                calls.add("completed");
            }

            @Override
            public void onRewardedVideoAdRewarded(String id) {
                calls.add("rewarded");
            }

            @Override
            public void onRewardedVideoAdClosed(String id) {
                calls.add("closed");
            }
        });
        // The listener is registered before loadAd so the load result is never missed.
        RewardedVideoAd.loadAd(placementId);
    }

    /**
     * Loads and shows the video ad; the page reports its load and places the player.
     */
    private JsBridge show() {
        listen(VIDEO.id());
        // The first callback is expected to be "loaded", which the final call lists assert.
        SdkTesting.waitFor(() -> !calls.isEmpty(), SdkTesting.TIMEOUT_MS);
        RewardedVideoAd.showAd(VIDEO.id());
        page = RewardedExample.startPage();
        // pageLoaded runs on the activity's mAdRootView and returns the bridge used for later
        // messages.
        JsBridge bridge = RewardedExample.pageLoaded(page.get().mAdRootView);
        RewardedExample.post(bridge, "page_ready", null);
        return bridge;
    }

    private void close(JsBridge bridge) {
        RewardedExample.post(bridge, "close", null);
        // The test owns the activity controller, so it drives the lifecycle to destroy itself
        // after posting close.
        page.pause().stop().destroy();
        SdkTesting.waitFor(() -> calls.contains("closed"), SdkTesting.TIMEOUT_MS);
    }

    @Test
    public void videoPlaysToItsEndThenThePageGrantsTheRewardOnce() {
        JsBridge bridge = show();
        // Idling past VIDEO_MS lets playback reach its end, which produces started and completed.
        RewardedExample.idle(RewardedExample.VIDEO_MS + 500);
        // ad_rewarded is posted twice, but the expected list holds one "rewarded", so a repeat is
        // ignored.
        RewardedExample.post(bridge, "ad_rewarded", null);
        RewardedExample.post(bridge, "ad_rewarded", null);
        close(bridge);

        assertEquals(List.of("loaded", "showed", "started", "completed", "rewarded", "closed"), calls);
        // The trackers are pinged on the tracker client's own thread.
        SdkTesting.waitFor(() -> server.received("/track/complete").size() > 0, SdkTesting.TIMEOUT_MS);
        // Exactly one start and one complete ping, even though the trackers run on another thread.
        assertEquals(1, server.received("/track/start").size());
        assertEquals(1, server.received("/track/complete").size());
    }

    @Test
    public void closingBeforeThePageGrantsTheRewardGivesNone() {
        JsBridge bridge = show();
        RewardedExample.idle(1000);
        close(bridge);

        // Closed after 1000 ms, so there is no completed and no rewarded.
        assertEquals(List.of("loaded", "showed", "started", "closed"), calls);
    }

    @Test
    public void videoTheDeviceCannotPlayFailsTheLoad() {
        listen(BROKEN.id());
        SdkTesting.waitFor(() -> !calls.isEmpty(), SdkTesting.TIMEOUT_MS);

        // Without the playback setup VIDEO gets, the load fails with code 412 and shows no page.
        assertEquals(List.of("failed 412"), calls);
    }

    @Test
    public void secondPlayerMissingFallsBackToTheFirstGenerationView() throws Exception {
        // The videoPlayer value 1 is copied into the stored configuration, so the load builds a
        // HybridAdView instead of the default view.
        JSONObject json = new JSONObject(Preference.CONFIGURATION.getValue().getSourceJson()).put("videoPlayer", 1);
        Preference.CONFIGURATION.setValue(new Configurations(json));
        listen(VIDEO.id());
        // Waits on the manager's view rather than a callback, because "loaded" is only reported
        // after page_ready.
        SdkTesting.waitFor(() -> adView() != null, SdkTesting.TIMEOUT_MS);
        assertEquals(HybridAdView.class, adView().getClass());
        JsBridge bridge = RewardedExample.pageLoaded(adView());
        RewardedExample.post(bridge, "page_ready", null);
        SdkTesting.waitFor(() -> !calls.isEmpty(), SdkTesting.TIMEOUT_MS);
        // page_ready again after the load places the player again and reports the load once
        RewardedExample.post(bridge, "page_ready", null);
        RewardedExample.idle(500);
        assertEquals(List.of("loaded"), calls);
        // The player view inside the hybrid view is visible once placed.
        assertEquals(View.VISIBLE, AdPageTesting.find(adView(), BaseVideoView.class).getVisibility());
        RewardedVideoAd.showAd(VIDEO.id());
        // The view already loaded is reused, so no page_ready is posted again after show.
        page = RewardedExample.startPage();
        RewardedExample.idle(RewardedExample.VIDEO_MS + 500);
        close(bridge);

        // No "rewarded", because this page never sends ad_rewarded.
        assertEquals(List.of("loaded", "showed", "started", "completed", "closed"), calls);
    }

    /**
     * A rewarded page that is no video gets the native close after the closeable timeout (5 s),
     * not the load timeout (30 s).
     */
    @Test
    public void pageThatIsNoVideoIsCloseableAfterTheCloseableTimeout() throws Exception {
        JSONObject json = new JSONObject(Preference.CONFIGURATION.getValue().getSourceJson())
                .put("adLoadTimeOut", 30).put("adCloseableTimeOut", 5);
        Preference.CONFIGURATION.setValue(new Configurations(json));
        listen(PAGE.id());
        SdkTesting.waitFor(() -> !calls.isEmpty(), SdkTesting.TIMEOUT_MS);
        RewardedVideoAd.showAd(PAGE.id());
        page = RewardedExample.startPage();
        // 5500 ms is past the 5 s closeable timeout but well short of the 30 s load timeout.
        RewardedExample.idle(5500);

        assertTrue(page.get().mAdRootView.isAdCloseableTimeOut());
        page.pause().stop().destroy();
    }

    private AdView adView() {
        // Type 3 and the VIDEO id select the manager that listen's load created, and its view is
        // cast to AdView.
        return (AdView) DravivanAdNetworkManager.getInstance().getAdsManager(3, VIDEO.id()).getAdView();
    }
}
