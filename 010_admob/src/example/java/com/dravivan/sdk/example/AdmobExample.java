/*
 * Runs one ad end to end through the AdMob adapter from the command line. It parses the arguments
 * and serves one placement of the matching type. Then it initializes through AdmobHost, loads,
 * shows, and acts as the user for the chosen format until the adapter reports the click. Each step
 * waits for the adapter's callback before the next. A failed init or load skips the rest, and the
 * server is stopped at the end.
 */
package com.dravivan.sdk.example;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.dravivan.sdk.ad.utils.webview.BaseWebView;
import com.dravivan.sdk.testing.AdPageTesting;
import com.dravivan.sdk.testing.SdkTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.adserver.StandInAdServer;
import stub.adserver.StandInAdServer.Creative;
import stub.adserver.StandInAdServer.Placement;

/**
 * The AdMob adapter's example, run under Robolectric against the stand-in ad server (README.md,
 * "Examples"): it plays AdMob ({@link AdmobHost}) and prints every call the adapter makes to it.
 * Its arguments come from the system property "args": {@code <appKey> <placementId> <format>},
 * format one of banner, interstitial, rewarded, native. Past AdMob's part it plays the device and
 * the user as the core's examples do: the ad page's bridge messages go through JsBridge, as the
 * page's script would send them (Robolectric's WebView runs no script).
 */
@RunWith(RobolectricTestRunner.class)
public class AdmobExample {

    @Test
    public void run() throws Exception {
        // A missing property gives "", and splitting that yields one element, so the usage line is
        // printed.
        String[] args = System.getProperty("args", "").trim().split("\\s+");
        if (args.length < 3) {
            System.out.println("usage: -Dargs=\"<appKey> <placementId> banner|interstitial|rewarded|native\"");
            return;
        }
        String placementId = args[1];
        String format = args[2];
        // Any format other than the first three, a misspelt one included, runs as native here,
        // though host.load would reject it.
        Placement placement = switch (format) {
            case "banner" -> new Placement(placementId, 1, Creative.HTML);
            case "interstitial" -> new Placement(placementId, 2, Creative.HTML);
            case "rewarded" -> new Placement(placementId, 3, Creative.VIDEO);
            default -> new Placement(placementId, 4, Creative.NATIVE);
        };
        StandInAdServer server = SdkTesting.startServer(placement);
        System.out.println("stand-in ad server at " + server.url());
        // Done for every format, with the one placement.
        RewardedExample.playMedia(server, placement);
        AdmobHost host = new AdmobHost(true);
        System.out.println("versions: adapter " + host.adapter.getVersionInfo()
                + ", SDK " + host.adapter.getSDKVersionInfo());
        SdkTesting.setAppKey(args[0]);
        host.initialize();
        // The prefix matches both onInitializationSucceeded and onInitializationFailed, so the
        // wait ends either way.
        host.await("onInitialization");
        if (host.calls.contains("onInitializationSucceeded")) {
            // Dropping the init call keeps the "on" wait below from matching it at once.
            host.calls.clear();
            host.load(format, placementId, null);
            // "on" matches onSuccess and onFailure alike; only onSuccess sets host.ad.
            host.await("on");
            if (host.ad != null) {
                System.out.println("show");
                ActivityController<? extends Activity> page = host.show();
                switch (format) {
                    case "rewarded" -> RewardedExample.watch(page, server.url() + "/landing");
                    case "interstitial" -> InterstitialExample.watch(page);
                    case "native" -> {
                        // The clock has to move for the impression, which is posted with a delay.
                        host.awaitOnScreen("reportAdImpression");
                        System.out.println("tap the headline");
                        host.headline.performClick();
                        host.await("reportAdClicked");
                    }
                    default -> {
                        // The banner's view is the shown screen's content, so its web view is
                        // found from the decor view.
                        WebView web = pageShown(page.get().getWindow().getDecorView());
                        host.awaitOnScreen("reportAdImpression");
                        // The link goes to the server's landing path, and the adapter then reports
                        // onAdLeftApplication.
                        AdPageTesting.tapLink(web, server.url() + "/landing");
                        host.await("onAdLeftApplication");
                    }
                }
            }
        }
        server.stop();
    }

    /**
     * The HTML page of a banner or an interstitial in the view tree loads and reports its
     * impression. Returns its web view.
     */
    public static WebView pageShown(View root) {
        // Takes the first BaseWebView in the tree, which for an interstitial is the ad activity's
        // page.
        WebView web = AdPageTesting.find(root, BaseWebView.class);
        AdPageTesting.pageLoaded(web);
        // Sends through window.sdk the JSON the page's script would post for the impression.
        AdPageTesting.bridge(web, "sdk").postMessage("{\"method\":\"image_imp\"}");
        return web;
    }
}
