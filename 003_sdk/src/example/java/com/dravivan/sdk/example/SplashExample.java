/*
 * Loads one splash placement under Robolectric, shows it and prints every listener callback along
 * the way. The listener writes its latest line into a shared AtomicReference. Each stage waits
 * until that line starts with the expected prefix: first a load result, then a display result,
 * then onAdClosed. After showAd, the type of the started activity decides how the page is driven:
 * the HTML page gets an impression message and the looper is idled past its countdown, while any
 * other page gets the template's load, page_ready and close. A load that does not end ready stops
 * the run before showAd.
 */
package com.dravivan.sdk.example;

import android.app.Activity;

import com.dravivan.sdk.ad.splash.SplashAd;
import com.dravivan.sdk.ad.splash.SplashAdListener;
import com.dravivan.sdk.ad.utils.error.Error;
import com.dravivan.sdk.ad.utils.webview.JsBridge;
import com.dravivan.sdk.core.imp.splash.SplashAdActivity;
import com.dravivan.sdk.testing.AdPageTesting;
import com.dravivan.sdk.testing.SdkTesting;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * {@code splash <placement>}: loads the placement's splash ad and shows it, printing each
 * callback. Robolectric's WebView runs no script, so the page's messages go through its JsBridge:
 * an HTML splash gets {@code image_imp} and then closes at the end of its countdown; a video splash
 * gets the template's load, {@code page_ready} and {@code close}.
 */
final class SplashExample {

    private SplashExample() {
    }

    static void run(String placementId) {
        // A holder rather than a plain local, because the anonymous listener and the waitFor
        // lambdas all need to update or read it while the variable stays effectively final. It
        // starts as "" so no prefix check matches before the first callback.
        AtomicReference<String> last = new AtomicReference<>("");
        // The listener is set before loadAd so the callbacks of this load have a listener to
        // reach.
        SplashAd.setAdListener(placementId, new SplashAdListener() {
            @Override
            public void onAdLoadSuccess(String placementId) {
                print(last, "onAdLoadSuccess " + placementId);
            }

            @Override
            public void onAdLoadFailed(String placementId, Error error) {
                print(last, "onAdLoadFailed " + placementId + " " + error);
            }

            @Override
            public void onAdDisplayed(String placementId) {
                print(last, "onAdDisplayed " + placementId);
            }

            @Override
            public void onAdDisplayFailed(String placementId, Error error) {
                print(last, "onAdDisplayFailed " + placementId + " " + error);
            }

            @Override
            public void onAdClicked(String placementId) {
                print(last, "onAdClicked " + placementId);
            }

            @Override
            public void onAdClosed(String placementId) {
                print(last, "onAdClosed " + placementId);
            }
        });
        // Robolectric's player plays what it is told the video is: 5 s, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        SplashAd.loadAd(placementId);
        // The prefix onAdLoad matches both onAdLoadSuccess and onAdLoadFailed, so the wait ends on
        // either result.
        SdkTesting.waitFor(() -> last.get().startsWith("onAdLoad"), SdkTesting.TIMEOUT_MS);
        // After a failure or a timeout there is nothing to show; the printed failure is the run's
        // last line.
        if (!SplashAd.isReady(placementId)) {
            return;
        }
        SplashAd.showAd(placementId);
        // This is the page that showAd started; its JsBridge registered as sdk receives the
        // messages the page's script would send.
        ActivityController<? extends Activity> page = AdPageTesting.startNextActivity();
        JsBridge bridge = AdPageTesting.bridge(page.get(), "sdk");
        // SplashAdActivity is handled as the HTML splash page; every other activity is handled as
        // the video template page.
        if (page.get() instanceof SplashAdActivity) {
            bridge.postMessage("{\"method\":\"image_imp\"}");
            // The prefix onAdDisplay matches both onAdDisplayed and onAdDisplayFailed.
            SdkTesting.waitFor(() -> last.get().startsWith("onAdDisplay"), SdkTesting.TIMEOUT_MS);
            // The countdown (5 s unless the bid gives one) finishes the page.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        } else {
            // A video splash: its template page loads, places the video and later closes.
            bridge.callOnLoad();
            bridge.postMessage("{\"method\":\"page_ready\"}");
            SdkTesting.waitFor(() -> last.get().startsWith("onAdDisplay"), SdkTesting.TIMEOUT_MS);
            // Sent only after the display callback, so the close does not race the impression.
            bridge.postMessage("{\"method\":\"close\"}");
        }
        // Both paths end with a finished page, which is torn down before the run waits for
        // onAdClosed.
        AdPageTesting.destroyWhenFinished(page);
        SdkTesting.waitFor(() -> last.get().startsWith("onAdClosed"), SdkTesting.TIMEOUT_MS);
    }

    /**
     * The line is stored before it is printed, so the stage checks always see the most recent
     * callback.
     */
    private static void print(AtomicReference<String> last, String line) {
        last.set(line);
        System.out.println(line);
    }
}
