/*
 * Tests BannerAd and its manager BannerImp against a test ad server. create starts the server for
 * one placement with a refresh interval, initialises, takes a visible activity and builds a
 * BannerAd whose listener appends each event's name to calls; showBanner adds load, attach and the
 * page's "image_imp" message. The tests assert the exact order of events and the requests the
 * server records through a click, a silent refresh that waits while the window is hidden, the
 * close panel, an MRAID page finishing, banners kept in the cache, and per-placement sizes. idle
 * and waitFor move the main looper's clock so that timers posted there fall due.
 */
package com.dravivan.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravivan.sdk.ad.banner.BannerAd;
import com.dravivan.sdk.ad.banner.BannerAdListener;
import com.dravivan.sdk.ad.banner.BannerAdOptions;
import com.dravivan.sdk.ad.utils.CloseReason;
import com.dravivan.sdk.ad.utils.error.Error;
import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.core.imp.banner.BannerImp;
import com.dravivan.sdk.testing.AdPageTesting;
import com.dravivan.sdk.testing.SdkTesting;
import com.dravivan.sdk.utils.DensityUtil;
import com.dravivan.sdk.utils.model.Configurations;
import com.dravivan.sdk.utils.prefs.Preference;
import com.dravivan.sdk.view.close.AdCloseView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stub.adserver.StandInAdServer;
import stub.adserver.StandInAdServer.Creative;
import stub.adserver.StandInAdServer.Placement;

@RunWith(RobolectricTestRunner.class)
public class BannerImpTest {

    /**
     * CopyOnWriteArrayList because listener callbacks may append from other threads while the test
     * reads; the order of entries is the order the events fired.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private StandInAdServer server;
    private Activity activity;
    /**
     * banner and server are set in create, not setUp, and tearDown dereferences both, so every
     * test must call create.
     */
    private BannerAd banner;
    /**
     * The view handed to onBannerAdReady; the first test expects it to be the BannerAd itself.
     */
    private View readyView;

    @Before
    public void setUp() {
        SdkTesting.reset();
    }

    @After
    public void tearDown() {
        banner.destroy();
        server.stop();
    }

    @Test
    public void loadsShowsOnTheImpressionAndClicks() throws Exception {
        // No refresh interval (0) and no close control.
        showBanner(0, false);

        assertSame(banner, readyView);
        WebView page = page();
        // The page loads the HTML creative the server has for placement 1001.
        assertEquals(server.url() + "/creative/1001.html", shadowOf(page).getLastLoadedUrl());
        waitFor(() -> server.received("/track/imp").size() == 1);

        // A user tap on a link to the landing page fires the clicked callback and a click tracking
        // request.
        AdPageTesting.tapLink(page, server.url() + "/landing");
        waitFor(() -> calls.contains("clicked"));
        waitFor(() -> server.received("/track/click").size() == 1);
        // Exactly these three, in this order: no failure and no second show.
        assertEquals(List.of("ready", "show", "clicked"), calls);
    }

    @Test
    public void refreshesSilentlyAfterTheIntervalAndWaitsWhileTheWindowIsHidden() throws Exception {
        showBanner(30, false);
        WebView first = page();

        // Window hidden: 31 s of looper clock passes the 30 s interval, yet no second /ad/load is
        // sent.
        SdkTesting.setWindowVisible(activity, false);
        idle(Duration.ofSeconds(31));
        assertEquals(1, server.received("/ad/load").size());

        Thread.sleep(1000); // a request less than 1 s (wall clock) after the last one fails with 417
        SdkTesting.setWindowVisible(activity, true);
        // Making the window visible again lets the refresh that was held back go out.
        waitFor(() -> server.received("/ad/load").size() == 2);
        // The refresh request names the request id the server gave the first load as
        // last_request_id.
        assertEquals("r-1_1", new JSONObject(server.received("/ad/load").get(1).body()).getString("last_request_id"));
        // A refresh puts a new WebView in place, so the wait is for one that differs from the
        // first.
        waitFor(() -> page() != null && page() != first);
        pageSays(page(), "image_imp");
        waitFor(() -> server.received("/track/imp").size() == 2);
        // The refresh is silent: a second impression is tracked, but no second ready or show
        // callback fires.
        assertEquals(List.of("ready", "show"), calls);
    }

    @Test
    public void closePanelGoesBackOrClosesAndStopsRefreshing() throws Exception {
        showBanner(30, true);
        // The close control is child 1 of the LinearLayout found in the banner.
        View close = ((ViewGroup) AdPageTesting.find(banner, LinearLayout.class)).getChildAt(1);

        // The first tap opens the close panel, "←" goes back and removes it, a second tap opens it
        // again, and choosing SEEN_TOO_OFTEN closes the banner and sends a /bi event carrying that
        // reason.
        close.performClick();
        AdPageTesting.find(banner, TextView.class, "\u2190").performClick();
        assertNull(AdPageTesting.find(banner, AdCloseView.class));
        close.performClick();
        AdPageTesting.find(banner, TextView.class, CloseReason.SEEN_TOO_OFTEN.getText()).performClick();
        waitFor(() -> calls.contains("closed"));
        waitFor(() -> server.received("/bi").stream().anyMatch(r -> r.body().contains("seen_too_often")));

        // Once closed, 31 s of clock brings no refresh: still one load.
        idle(Duration.ofSeconds(31));
        assertEquals(1, server.received("/ad/load").size());
        assertEquals(List.of("ready", "show", "closed"), calls);
    }

    /** The app's layout holds the banner before it loads, as BannerAd's own doc has it. */
    @Test
    public void mraidBannerAlreadyOnScreenShowsWhenItsPageHasLoaded() throws Exception {
        // The banner is attached before it loads, unlike showBanner, which attaches after ready.
        create(new Placement("1007", 1, Creative.MRAID), 0, false);
        attach();
        load();
        // No callback yet: while its page has not finished, an MRAID banner is not ready.
        assertEquals(List.of(), calls);
        WebView page = page();
        // Robolectric runs no page, so the finish is delivered to the SDK's WebViewClient by hand
        // with the URL it loaded.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());

        waitFor(() -> calls.contains("show"));
        assertEquals(List.of("ready", "show"), calls);
    }

    /**
     * A kept banner gives way to a newer one unless it is fresher and dearer, and the next load
     * takes it without asking the server.
     */
    @Test
    public void keptBannerServesTheNextLoad() throws Exception {
        create(new Placement("1001", 1, Creative.HTML), 0, false);
        load();
        // The manager is looked up by ad type 1 and placement id in the network manager's
        // registry.
        BannerImp manager = (BannerImp) DravivanAdNetworkManager.getInstance().getAdsManager(1, "1001");
        long old = System.currentTimeMillis() - 1_300_000;
        // Three beans are saved in this order: "stale" at price 3, loaded 1,300,000 ms ago, then
        // "dear" at 2 and "cheap" at 1, both with load time 0. The asserts below show that the
        // next load serves "dear" and sends no new /ad/load.
        manager.saveCachedAdBean(kept("stale", 3, old));
        manager.saveCachedAdBean(kept("dear", 2, 0));
        manager.saveCachedAdBean(kept("cheap", 1, 0));

        calls.clear();
        banner.loadAd();
        waitFor(() -> calls.contains("ready"));
        assertEquals(server.url() + "/creative/dear.html", shadowOf(page()).getLastLoadedUrl());
        assertEquals(1, server.received("/ad/load").size());
        // That load takes the placement's entry out of BANNER_CACHE.
        assertNull(AbstractAdsManager.BANNER_CACHE.get("1001"));
    }

    /** A placement's own banner size leaves the default for a placement that sets none. */
    @Test
    public void ownBannerSizeLeavesOtherPlacementsAtTheStandardSize() throws Exception {
        create(new Placement("1001", 1, Creative.HTML), 0, false);
        // The stored configuration gains placement 1009 (type 1, with no banner size), and the
        // first existing entry gets a 300 by 250 banner.
        JSONObject json = new JSONObject(Preference.CONFIGURATION.getValue().getSourceJson());
        json.getJSONArray("pls").put(new JSONObject().put("id", "1009").put("t", 1))
                .getJSONObject(0).put("banner", new JSONObject().put("width", 300).put("height", 250));
        Preference.CONFIGURATION.setValue(new Configurations(json));

        // A banner is built and destroyed for 1001 first, so a size applied for it must not carry
        // over to 1009.
        new BannerAd(activity, new BannerAdOptions.Builder("1001").build()).destroy();
        BannerAd other = new BannerAd(activity, new BannerAdOptions.Builder("1009").build());
        ViewGroup.LayoutParams size = other.getChildAt(0).getLayoutParams();
        // 1009 keeps the standard 320 by 50 dp, converted to pixels for the activity's density.
        assertEquals(DensityUtil.dip2px(activity, 320), size.width);
        assertEquals(DensityUtil.dip2px(activity, 50), size.height);
        other.destroy();
    }

    /**
     * Builds a kept banner bean: unique_id, load time, and a banner bid with price, an expire of
     * 1800 and a creative URL on the server named after the bean.
     */
    private AdBean kept(String name, double price, long loadTime) throws Exception {
        return AdBean.toAdBean(new JSONObject().put("unique_id", name).put("sdk_load_ts", loadTime)
                .put("bid", new JSONObject().put("ad_type", "banner").put("price", price).put("expire", 1800)
                        .put("adurl", server.url() + "/creative/" + name + ".html")).toString());
    }

    /**
     * The steps come in order: ready first, then attach, then the page's "image_imp" message, and
     * only after that does show fire.
     */
    private void showBanner(int refreshSeconds, boolean canClose) throws Exception {
        create(new Placement("1001", 1, Creative.HTML), refreshSeconds, canClose);
        load();
        waitFor(() -> calls.contains("ready"));
        attach();
        pageSays(page(), "image_imp");
        waitFor(() -> calls.contains("show"));
    }

    /**
     * Full width, height wrapping the banner.
     */
    private void attach() {
        activity.addContentView(banner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void create(Placement placement, int refreshSeconds, boolean canClose) throws Exception {
        // bannerInterval sets the refresh seconds the server hands out for the banner.
        server = SdkTesting.startServer(placement).bannerInterval(refreshSeconds);
        assertNull(SdkTesting.init("key"));
        activity = SdkTesting.visibleActivity();
        banner = new BannerAd(activity, new BannerAdOptions.Builder(placement.id()).setCanCloseAd(canClose).build());
        banner.setAdListener(new BannerAdListener() {
            @Override
            public void onBannerAdReady(String placementId, View view) {
                readyView = view;
                calls.add("ready");
            }

            @Override
            public void onBannerAdFailed(String placementId, Error error) {
                calls.add("failed " + error.getCode());
            }

            @Override
            public void onBannerAdShow(String placementId) {
                calls.add("show");
            }

            @Override
            public void onBannerAdShowFailed(String placementId, Error error) {
                calls.add("showFailed " + error.getCode());
            }

            @Override
            public void onBannerAdClicked(String placementId) {
                calls.add("clicked");
            }

            @Override
            public void onBannerAdClosed(String placementId) {
                calls.add("closed");
            }
        });
    }

    /**
     * Loads until the banner is ready or its page is there (an MRAID banner is ready only when its
     * page has finished).
     */
    private void load() {
        // The wait ends on any callback, or once a WebView has been given a URL, whichever comes
        // first.
        banner.loadAd();
        waitFor(() -> !calls.isEmpty() || (page() != null && shadowOf(page()).getLastLoadedUrl() != null));
    }

    /** Moves the clock on, running what falls due on the main and the SDK's own threads. */
    private static void idle(Duration duration) throws InterruptedException {
        // Moves the clock in 500 ms steps with short real sleeps between them, so the SDK's
        // threads can post work back in between; 31 s means 62 steps. A last 300 ms sleep and a
        // final idle run what those threads posted at the end.
        for (long ms = 0; ms < duration.toMillis(); ms += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(5);
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebView page() {
        // Null until the banner holds a WebView; after a refresh it returns the newer one.
        return AdPageTesting.find(banner, WebView.class);
    }

    /** The page's message through the bridge the SDK put into it (Robolectric runs no script). */
    private static void pageSays(WebView page, String method) {
        // Sends {"method": ...} as the page would through the bridge named "sdk".
        AdPageTesting.bridge(page, "sdk").postMessage("{\"method\":\"" + method + "\"}");
    }

    private static void waitFor(BooleanSupplier condition) {
        // Unlike a plain waitFor, waitWithClock also moves the main looper's clock while it waits.
        SdkTesting.waitWithClock(condition, SdkTesting.TIMEOUT_MS);
    }
}
