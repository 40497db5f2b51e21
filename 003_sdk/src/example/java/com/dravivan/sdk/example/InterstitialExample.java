/*
 * Loads and shows an interstitial for one placement and takes its ad page through impression,
 * click and close. The listener's two flags tell the waits when loading and showing are over.
 * run() drives the load, using loadRenderedPage to mark a rendered web view as loaded, then shows
 * the ad. If a page was started, run() builds it and passes it to watch(), which acts on it by its
 * activity class and then hands it to close().
 */
package com.dravivan.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dravivan.sdk.R;
import com.dravivan.sdk.ad.interstitial.InterstitialAd;
import com.dravivan.sdk.ad.interstitial.InterstitialAdListener;
import com.dravivan.sdk.ad.utils.error.Error;
import com.dravivan.sdk.ad.utils.webview.BaseWebView;
import com.dravivan.sdk.ad.utils.webview.JsBridge;
import com.dravivan.sdk.core.AbstractAdsManager;
import com.dravivan.sdk.core.BaseAdView;
import com.dravivan.sdk.core.DravivanAdNetworkManager;
import com.dravivan.sdk.core.imp.interstitial.InterstitialAdActivity;
import com.dravivan.sdk.core.imp.interstitial.InterstitialMActivity;
import com.dravivan.sdk.mraid.MraidAdViewDelegate;
import com.dravivan.sdk.testing.AdPageTesting;
import com.dravivan.sdk.testing.SdkTesting;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The core example's {@code interstitial <placement>}: loads the placement's interstitial, shows
 * it, and prints each listener callback. Robolectric is the host: it starts the page the SDK asks
 * for, and the example plays the web view (a page it loads has loaded), the video player (any
 * video prepares), the creative page (its bridge messages, through the bridge's own entry point)
 * and the user (a tap on the ad, the close button after the countdown).
 */
public final class InterstitialExample {

    private InterstitialExample() {
    }

    static void run(String placementId) throws Exception {
        // Every media source given to Robolectric's MediaPlayer reports a 5000 ms duration and no
        // preparation delay, so any video creative can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // loadDone is set by load success and failure alike, and showDone by a failed display or a
        // close, so each wait ends on either outcome.
        AtomicBoolean loadDone = new AtomicBoolean();
        AtomicBoolean showDone = new AtomicBoolean();
        InterstitialAd.setAdListener(placementId, new InterstitialAdListener() {
            @Override
            public void onAdLoadSuccess(String placementId) {
                System.out.println("onAdLoadSuccess: " + placementId);
                loadDone.set(true);
            }

            @Override
            public void onAdLoadFailed(String placementId, Error error) {
                System.out.println("onAdLoadFailed: " + placementId + " " + error);
                loadDone.set(true);
            }

            @Override
            public void onAdDisplayed(String placementId) {
                System.out.println("onAdDisplayed: " + placementId);
            }

            @Override
            public void onAdDisplayFailed(String placementId, Error error) {
                System.out.println("onAdDisplayFailed: " + placementId + " " + error);
                showDone.set(true);
            }

            @Override
            public void onAdClicked(String placementId) {
                System.out.println("onAdClicked: " + placementId);
            }

            @Override
            public void onAdClosed(String placementId) {
                System.out.println("onAdClosed: " + placementId);
                showDone.set(true);
            }
        });
        InterstitialAd.loadAd(placementId);
        // MRAID and video creatives are rendered before they count as loaded.
        SdkTesting.waitFor(() -> loadDone.get() || loadRenderedPage(placementId), SdkTesting.TIMEOUT_MS);
        // The first wait can end as soon as a rendered page is marked loaded, before the SDK
        // reports anything. This second wait holds until a load callback has actually arrived.
        SdkTesting.waitFor(loadDone::get, SdkTesting.TIMEOUT_MS);
        System.out.println("isReady: " + InterstitialAd.isReady(placementId));

        // Shown even when nothing loaded: the show then fails.
        InterstitialAd.showAd(placementId);
        SdkTesting.waitFor(() -> true, 0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A null intent means the show started no page, as when nothing loaded; onAdDisplayFailed
        // then sets showDone and ends the last wait.
        if (intent != null) {
            watch(AdPageTesting.build(intent).setup());
        }
        SdkTesting.waitFor(showDone::get, SdkTesting.TIMEOUT_MS);
    }

    /**
     * The shown ad page: the creative reports its impression, the user taps it (the page opens
     * the landing page), waits for the close button and closes the ad.
     */
    public static void watch(ActivityController<? extends Activity> controller) {
        Activity page = controller.get();
        // The page's BaseWebView is found from the decor view, and the "sdk" JavaScript interface
        // registered on it is the bridge the creative's script would post to.
        BaseWebView web = AdPageTesting.find(page.getWindow().getDecorView(), BaseWebView.class);
        Object sdk = shadowOf(web).getJavascriptInterface("sdk");
        // The page's activity class picks the creative path. InterstitialAdActivity gets an
        // impression and a link tap, and InterstitialMActivity gets an MRAID open call after a
        // tap. Any other page is handled as the video page, with page_ready and a cta click.
        if (page instanceof InterstitialAdActivity) {
            AdPageTesting.pageLoaded(web);
            ((JsBridge) sdk).postMessage("{\"method\":\"image_imp\"}");
            AdPageTesting.tapLink(web, landingPage());
        } else if (page instanceof InterstitialMActivity) {
            // An MRAID ad counts as shown once its page is on screen.
            AdPageTesting.tap(web);
            ((MraidAdViewDelegate) shadowOf(web).getJavascriptInterface("mraidBridge"))
                    .call("open", "{\"url\":\"" + landingPage() + "\"}");
        } else {
            // The video page loads, places the player and later takes a tap on its button.
            AdPageTesting.pageLoaded(web);
            ((JsBridge) sdk).postMessage("{\"method\":\"page_ready\"}");
            AdPageTesting.tap(web);
            ((JsBridge) sdk).postMessage("{\"method\":\"click\",\"data\":{\"position\":\"cta\",\"url\":\""
                    + landingPage() + "\"}}");
        }
        SdkTesting.waitFor(() -> true, 0);
        close(controller);
    }

    /**
     * The shown interstitial page is closed as the user and the page close it: once the countdown
     * has run, with the close button; an MRAID page by its own close through the MRAID bridge; a
     * video page by its close message. The page then has finished itself, and is taken through
     * the rest of its life.
     */
    public static void close(ActivityController<? extends Activity> controller) {
        Activity page = controller.get();
        BaseWebView web = AdPageTesting.find(page.getWindow().getDecorView(), BaseWebView.class);
        // Six seconds of main-looper time pass first, so any close-button countdown has run before
        // the button is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        View close = page.findViewById(R.id.layout_ad_close);
        // The close view is looked up by id. When the page has none, an MRAID page is closed
        // through its own bridge and any other page by a close message with the close_btn
        // position.
        if (close != null) {
            close.performClick();
        } else if (page instanceof InterstitialMActivity) {
            ((MraidAdViewDelegate) shadowOf(web).getJavascriptInterface("mraidBridge")).call("close", "{}");
        } else {
            AdPageTesting.bridge(web, "sdk").postMessage("{\"method\":\"close\",\"data\":{\"position\":\"close_btn\"}}");
        }
        AdPageTesting.destroyWhenFinished(controller);
    }

    /**
     * Plays the web view of an ad that is rendered while it loads: its page has loaded.
     */
    private static boolean loadRenderedPage(String placementId) {
        // Returns false while there is no manager, ad view or web view yet, or while the web view
        // has loaded no URL, so the wait in run() keeps polling. Once a URL has been loaded, the
        // page is marked loaded and returning true ends that wait.
        AbstractAdsManager manager = DravivanAdNetworkManager.getInstance()
                .getAdsManager(DravivanAdNetworkManager.AD_TYPE_INTERSTITIAL, placementId);
        BaseAdView adView = manager == null ? null : manager.getAdView();
        BaseWebView web = adView == null ? null : AdPageTesting.find(adView.getAdView(), BaseWebView.class);
        if (web == null || shadowOf(web).getLastLoadedUrl() == null) {
            return false;
        }
        AdPageTesting.pageLoaded(web);
        return true;
    }

    private static String landingPage() {
        // The landing link is the dravivan.server.url system property plus /landing, the same link
        // that the taps and click messages above pass.
        return System.getProperty("dravivan.server.url") + "/landing";
    }
}
