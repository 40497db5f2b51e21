/*
 * Runs the core SDK's banner outside any mediation. It loads a BannerAd, waits for a ready view or
 * a failure, attaches a ready view to a visible activity and waits until it is shown or fails,
 * then destroys the banner. Robolectric's WebView runs nothing, so while waiting it keeps calling
 * playPage. playPage finishes the banner's loaded page once and posts its impression message
 * through the SDK's bridge. The listener prints every callback; the failure and show callbacks end
 * the waits.
 */
package com.dravivan.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dravivan.sdk.ad.banner.BannerAd;
import com.dravivan.sdk.ad.banner.BannerAdListener;
import com.dravivan.sdk.ad.banner.BannerAdOptions;
import com.dravivan.sdk.ad.utils.error.Error;
import com.dravivan.sdk.ad.utils.webview.JsBridge;
import com.dravivan.sdk.testing.AdPageTesting;
import com.dravivan.sdk.testing.SdkTesting;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * {@code banner <placement>}: loads a banner, attaches the ready view to an activity, plays the
 * page's part, and prints each callback.
 */
final class BannerExample {

    private BannerExample() {
    }

    static void run(String placementId) {
        // Robolectric's MediaPlayer plays nothing: it is told every video lasts 15 s (video banners).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15_000, 0));
        Activity activity = SdkTesting.visibleActivity();
        // Set by load failure, show and show failure alike; it ends whichever wait is running.
        AtomicBoolean done = new AtomicBoolean();
        // Holds the view from onBannerAdReady; it stays null if the load fails.
        AtomicReference<View> ready = new AtomicReference<>();
        BannerAd banner = new BannerAd(activity, new BannerAdOptions.Builder(placementId).build());
        banner.setAdListener(new BannerAdListener() {
            @Override
            public void onBannerAdReady(String placementId, View view) {
                System.out.println("onBannerAdReady: " + placementId + " " + view.getClass().getSimpleName());
                ready.set(view);
            }

            @Override
            public void onBannerAdFailed(String placementId, Error error) {
                System.out.println("onBannerAdFailed: " + placementId + " " + error.getCode() + " " + error.getMessage());
                done.set(true);
            }

            @Override
            public void onBannerAdShow(String placementId) {
                System.out.println("onBannerAdShow: " + placementId);
                done.set(true);
            }

            @Override
            public void onBannerAdShowFailed(String placementId, Error error) {
                System.out.println("onBannerAdShowFailed: " + placementId + " " + error.getCode() + " " + error.getMessage());
                done.set(true);
            }

            @Override
            public void onBannerAdClicked(String placementId) {
                System.out.println("onBannerAdClicked: " + placementId);
            }

            @Override
            public void onBannerAdClosed(String placementId) {
                System.out.println("onBannerAdClosed: " + placementId);
            }
        });
        banner.loadAd();
        SdkTesting.waitWithClock(() -> {
            // Playing the page on every poll finishes it as soon as the web view has a URL, which
            // the SDK may need before it reports the banner ready.
            playPage(banner);
            return ready.get() != null || done.get();
        }, SdkTesting.TIMEOUT_MS);
        View view = ready.get();
        // A null view means the load ended in failure, so nothing is attached and only destroy
        // follows.
        if (view != null) {
            activity.addContentView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            System.out.println("attached to the activity: " + view.isAttachedToWindow());
            // Waits for onBannerAdShow or a failure; the page is played here too, in case it was
            // loaded only after attaching.
            SdkTesting.waitWithClock(() -> {
                playPage(banner);
                return done.get();
            }, SdkTesting.TIMEOUT_MS);
        }
        // Called on every path, whether the banner showed or failed.
        banner.destroy();
    }

    /**
     * Robolectric's WebView loads no page and runs no script, so this plays them: once the
     * banner's web view has been given a page, it tells the SDK's web client the page finished,
     * as a WebView does, and sends the page's impression message through the bridge the SDK put
     * into it, as the page's script does. Each page is played once.
     */
    private static void playPage(View banner) {
        WebView page = AdPageTesting.find(banner, WebView.class);
        // Reads the last URL given to the WebView; null means no page was loaded yet.
        String url = page == null ? null : shadowOf(page).getLastLoadedUrl();
        // Skips a banner with no page yet, or a page already played, so each page is finished and
        // counted only once.
        if (url == null || page == sPlayed) {
            return;
        }
        sPlayed = page;
        System.out.println("web view: page finished " + url);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        // The message is sent only when the "sdk" interface is a JsBridge.
        if (shadowOf(page).getJavascriptInterface("sdk") instanceof JsBridge bridge) {
            String message = "{\"method\":\"image_imp\"}";
            System.out.println("page: window.sdk.postMessage('" + message + "')");
            bridge.postMessage(message);
        }
    }

    /**
     * Static, so it holds the last played WebView across calls, and across runs in the same JVM.
     */
    private static WebView sPlayed;
}
