package com.dravivan.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dravivan.sdk.R;
import com.dravivan.sdk.ad.utils.webview.BaseWebView;

import com.dravivan.sdk.ad.utils.webview.JsBridge;
import com.dravivan.sdk.core.AdView;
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
        String[] args = System.getProperty("args", "").trim().split("\\s+");
        if (args.length < 3) {
            System.out.println("usage: -Dargs=\"<appKey> <placementId> banner|interstitial|rewarded|native\"");
            return;
        }
        String placementId = args[1];
        String format = args[2];
        Placement placement = switch (format) {
            case "banner" -> new Placement(placementId, 1, Creative.HTML);
            case "interstitial" -> new Placement(placementId, 2, Creative.HTML);
            case "rewarded" -> new Placement(placementId, 3, Creative.VIDEO);
            default -> new Placement(placementId, 4, Creative.NATIVE);
        };
        StandInAdServer server = SdkTesting.startServer(placement);
        System.out.println("stand-in ad server at " + server.url());
        RewardedExample.playMedia(server, placement);
        AdmobHost host = new AdmobHost(true);
        System.out.println("versions: adapter " + host.adapter.getVersionInfo()
                + ", SDK " + host.adapter.getSDKVersionInfo());
        AdmobHost.setAppKey(args[0]);
        host.initialize();
        host.await("onInitialization");
        if (host.calls.contains("onInitializationSucceeded")) {
            host.calls.clear();
            host.load(format, placementId, null);
            host.await("on");
            if (host.ad != null) {
                System.out.println("show");
                ActivityController<? extends Activity> page = host.show();
                switch (format) {
                    case "rewarded" -> watchRewarded(page, server);
                    case "interstitial" -> watchInterstitial(page, server);
                    case "native" -> {
                        host.awaitOnScreen("reportAdImpression");
                        System.out.println("tap the headline");
                        host.headline.performClick();
                        host.await("reportAdClicked");
                    }
                    default -> {
                        WebView web = pageShown(page.get().getWindow().getDecorView());
                        host.awaitOnScreen("reportAdImpression");
                        tap(web, server);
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
        WebView web = find(root, BaseWebView.class);
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        ((JsBridge) shadowOf(web).getJavascriptInterface("sdk")).postMessage("{\"method\":\"image_imp\"}");
        return web;
    }

    /** The user taps the page, which opens the landing page. */
    public static void tap(WebView web, StandInAdServer server) {
        long now = SystemClock.uptimeMillis();
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.url() + "/landing");
    }

    /** An interstitial's page is shown and tapped; the user closes it once its countdown is over. */
    public static void watchInterstitial(ActivityController<? extends Activity> page, StandInAdServer server) {
        tap(pageShown(page.get().getWindow().getDecorView()), server);
        RewardedExample.idle(6000);
        page.get().findViewById(R.id.layout_ad_close).performClick();
        SdkTesting.waitFor(page.get()::isFinishing, SdkTesting.TIMEOUT_MS);
        page.pause().stop().destroy();
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++) {
            T found = find(group.getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The page plays the video, grants the reward; the user taps the end card and closes it. */
    public static void watchRewarded(ActivityController<? extends Activity> page, StandInAdServer server) {
        AdView view = (AdView) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        JsBridge bridge = RewardedExample.pageLoaded(view);
        RewardedExample.post(bridge, "page_ready", null);
        RewardedExample.idle(RewardedExample.VIDEO_MS + 500);
        RewardedExample.post(bridge, "ad_rewarded", null);
        RewardedExample.tap(view);
        RewardedExample.post(bridge, "click", "{\"position\":\"end_fullscreen\",\"url\":\"" + server.url() + "/landing\"}");
        RewardedExample.post(bridge, "close", "{\"position\":\"close_btn\"}");
        if (page.get().isFinishing()) {
            page.pause().stop().destroy();
        }
    }
}
