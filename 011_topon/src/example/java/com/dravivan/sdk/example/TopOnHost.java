/*
 * Stands in for the TopOn mediation SDK toward the adapters. load hands an adapter the extras and
 * listeners TopOn would, and waitFor polls for a named callback while finishing WebView page loads
 * that Robolectric never completes. show then puts the loaded ad on screen and builds any activity
 * the SDK started, and play drives what the page and the user do next. Every listener reports
 * through call, which prints each entry and appends it to calls, the shared record that called and
 * waitFor search by prefix. State passes between steps (adapter, ad, screen, root, cta, finished),
 * so show must follow a finished load, and play must follow show.
 */
package com.dravivan.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.anythink.banner.unitgroup.api.CustomBannerAdapter;
import com.anythink.banner.unitgroup.api.CustomBannerEventListener;
import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATBiddingResult;
import com.anythink.core.api.ATCustomLoadListener;
import com.anythink.core.api.AdError;
import com.anythink.core.api.BaseAd;
import com.anythink.interstitial.unitgroup.api.CustomInterstitialAdapter;
import com.anythink.interstitial.unitgroup.api.CustomInterstitialEventListener;
import com.anythink.nativead.api.ATNativePrepareInfo;
import com.anythink.nativead.unitgroup.api.CustomNativeAd;
import com.anythink.nativead.unitgroup.api.CustomNativeAdapter;
import com.anythink.rewardvideo.unitgroup.api.CustomRewardVideoAdapter;
import com.anythink.rewardvideo.unitgroup.api.CustomRewardedVideoEventListener;
import com.anythink.splashad.unitgroup.api.CustomSplashAdapter;
import com.anythink.splashad.unitgroup.api.CustomSplashEventListener;
import com.dravivan.sdk.ad.utils.webview.JsBridge;
import com.dravivan.sdk.core.AbstractAdsManager;
import com.dravivan.sdk.core.DravivanAdNetworkManager;
import com.dravivan.sdk.core.imp.interstitial.InterstitialMActivity;
import com.dravivan.sdk.core.imp.splash.SplashAdActivity;
import com.dravivan.sdk.core.imp.video.VideoAdActivity2;
import com.dravivan.sdk.testing.AdPageTesting;
import com.dravivan.sdk.testing.SdkTesting;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.adserver.StandInAdServer;

/**
 * Plays TopOn's part for the adapters of 011_topon, under Robolectric: it calls an adapter's load
 * or bidding entry with the server and local extras TopOn would pass, sets the listeners TopOn
 * sets, and shows the ad as TopOn would (the app key is where TopOn's app has it, the manifest's
 * meta-data: {@link SdkTesting#setAppKey}). Every call an adapter makes into TopOn is printed and
 * recorded in {@link #calls}.
 */
public final class TopOnHost {

    /** The calls the adapter made into TopOn, in order: method name, then what it was given. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** The last bid answer, and the ad it came with. */
    public volatile ATBiddingResult bid;
    /**
     * The last non-null ad handed over by a load or bid callback; show reads it for the native
     * branch.
     */
    public volatile BaseAd ad;
    /**
     * Passed as it is to every load and bid; it stays empty unless a caller fills it.
     */
    public final Map<String, Object> localExtra = new HashMap<>();
    public final Application app = RuntimeEnvironment.getApplication();
    /** Whether {@link #play} prints its steps. */
    public boolean print;
    /**
     * The adapter of the current load or show; waitFor and play choose their path by its type.
     */
    private Object adapter;
    /**
     * WebViews that have already been sent onPageFinished. Because waitFor polls many times, this
     * set keeps that callback to at most once per view, across both finishPages and page.
     */
    private final Set<WebView> finished = new HashSet<>();
    /**
     * The activity the SDK started during show, or null when nothing was started and the ad sits
     * in the host activity.
     */
    private ActivityController<? extends Activity> screen;
    /**
     * The decor view that page and tap search: the started activity's if there is one, otherwise
     * the host's.
     */
    private View root;
    /**
     * The native ad's call-to-action button. It is non-null only after show placed a native ad,
     * and play uses it to take the native path.
     */
    private Button cta;

    /**
     * Starts the stand-in ad server with the core example's placements, one of each ad type; the
     * device plays their videos.
     */
    public static StandInAdServer startServer() throws Exception {
        // Robolectric reads this property to mark windows visible. It is set before any view is
        // shown.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        StandInAdServer server = SdkTesting.startServer(CoreExample.PLACEMENTS);
        RewardedExample.playMedia(server, CoreExample.PLACEMENTS);
        return server;
    }

    /**
     * Package-private because TopOnExample's init callback also reports through it. calls is a
     * CopyOnWriteArrayList, so a callback on another thread can append while called iterates it.
     */
    void call(String call) {
        System.out.println("TopOn <- " + call);
        calls.add(call);
    }

    /** Whether a call whose text starts with {@code prefix} was made. */
    public boolean called(String prefix) {
        // Matching on the prefix lets a caller wait for a callback without knowing its arguments;
        // for example, onAdCacheLoaded matches "onAdCacheLoaded 1".
        return calls.stream().anyMatch(c -> c.startsWith(prefix));
    }

    /**
     * Waits until a call starting with one of the prefixes was made. Meanwhile a page that the
     * web view of a loading banner or interstitial (MRAID) was given finishes loading, as a
     * WebView's would.
     */
    public void waitFor(String... prefixes) {
        // The page check runs on every poll, so a web view created after the load began is still
        // finished. A native, rewarded or splash adapter gets no page help here.
        SdkTesting.waitFor(() -> {
            if (adapter instanceof CustomBannerAdapter a) {
                finishPages(a.getBannerView());
            } else if (adapter instanceof CustomInterstitialAdapter a) {
                // The interstitial's view is reached through the SDK's ad manager for the
                // adapter's placement. It may not exist yet early in the load, hence the null
                // checks.
                AbstractAdsManager manager = DravivanAdNetworkManager.getInstance()
                        .getAdsManager(DravivanAdNetworkManager.AD_TYPE_INTERSTITIAL, a.getNetworkPlacementId());
                if (manager != null && manager.getAdView() != null) {
                    finishPages(manager.getAdView().getAdView());
                }
            }
            return List.of(prefixes).stream().anyMatch(this::called);
        }, SdkTesting.TIMEOUT_MS);
    }

    private void finishPages(View view) {
        // Only a WebView that has a loaded URL and was not finished before gets onPageFinished,
        // with that last URL. A WebView that does not qualify is still a ViewGroup, so its
        // children are walked instead.
        if (view instanceof WebView webView && shadowOf(webView).getLastLoadedUrl() != null && finished.add(webView)) {
            shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        } else if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                finishPages(group.getChildAt(i));
            }
        }
    }

    /**
     * Shared by all five adapter types. Its callbacks become entries such as "onAdCacheLoaded 1"
     * or "onAdLoadError <code> <message>".
     */
    private final ATCustomLoadListener loadListener = new ATCustomLoadListener() {
        @Override
        public void onAdDataLoaded() {
            call("onAdDataLoaded");
        }

        @Override
        public void onAdCacheLoaded(BaseAd... baseAds) {
            // The first ad is stored before the call is recorded, so a waiter woken by
            // onAdCacheLoaded already finds ad set. Extra ads are ignored; an empty call records
            // "onAdCacheLoaded 0" and leaves ad as it was.
            take(baseAds.length > 0 ? baseAds[0] : null);
            call("onAdCacheLoaded " + baseAds.length);
        }

        @Override
        public void onAdLoadError(String errorCode, String errorMsg) {
            call("onAdLoadError " + errorCode + " " + errorMsg);
        }
    };

    private final ATBiddingListener biddingListener = (result, baseAd) -> {
        // bid and ad are set before the call is recorded, so a caller woken by this entry can read
        // host.bid at once.
        bid = result;
        take(baseAd);
        call("onC2SBiddingResultWithCache " + result + (baseAd == null ? "" : " with ad"));
    };

    /**
     * Asks the adapter for an ad of the placement as TopOn does: a plain load, or a client-side bid
     * ({@code startBiddingRequest}), with the listeners set first. Returns at once.
     */
    public void load(Object adapter, String placementId, boolean bidding) {
        // A new map for each load, holding only the placement id under placement_id, the key the
        // adapters read.
        Map<String, Object> serverExtra = new HashMap<>();
        serverExtra.put("placement_id", placementId);
        // Listeners are set before the load starts, so a callback that arrives at once, even on
        // this thread, has somewhere to go.
        listen(adapter);
        this.adapter = adapter;
        // Each branch casts to its own TopOn adapter class. An object of none of these five types
        // is ignored without error, and nothing is loaded.
        if (adapter instanceof CustomBannerAdapter a) {
            if (bidding) a.startBiddingRequest(app, serverExtra, localExtra, biddingListener);
            else a.loadCustomNetworkAd(app, serverExtra, localExtra);
        } else if (adapter instanceof CustomInterstitialAdapter a) {
            if (bidding) a.startBiddingRequest(app, serverExtra, localExtra, biddingListener);
            else a.loadCustomNetworkAd(app, serverExtra, localExtra);
        } else if (adapter instanceof CustomRewardVideoAdapter a) {
            if (bidding) a.startBiddingRequest(app, serverExtra, localExtra, biddingListener);
            else a.loadCustomNetworkAd(app, serverExtra, localExtra);
        } else if (adapter instanceof CustomSplashAdapter a) {
            if (bidding) a.startBiddingRequest(app, serverExtra, localExtra, biddingListener);
            else a.loadCustomNetworkAd(app, serverExtra, localExtra);
        } else if (adapter instanceof CustomNativeAdapter a) {
            if (bidding) a.startBiddingRequest(app, serverExtra, localExtra, biddingListener);
            else a.loadCustomNetworkAd(app, serverExtra, localExtra);
        }
    }

    /** Sets the listeners TopOn sets on an adapter before it loads or shows. */
    private void listen(Object adapter) {
        // A native adapter gets only the load listener: its impression and click listener goes on
        // the native ad itself, in take.
        if (adapter instanceof CustomBannerAdapter a) {
            a.setLoadListener(loadListener);
            a.setImpressionEventListener(new CustomBannerEventListener() {
                public void onBannerAdClicked() { call("onBannerAdClicked"); }
                public void onBannerAdShow() { call("onBannerAdShow"); }
                public void onBannerAdClose() { call("onBannerAdClose"); }
            });
        } else if (adapter instanceof CustomInterstitialAdapter a) {
            a.setLoadListener(loadListener);
            a.setImpressListener(new CustomInterstitialEventListener() {
                public void onInterstitialAdShow() { call("onInterstitialAdShow"); }
                public void onInterstitialAdVideoError(String code, String msg) { call("onInterstitialAdVideoError " + code + " " + msg); }
                public void onInterstitialAdClicked() { call("onInterstitialAdClicked"); }
                public void onInterstitialAdClose() { call("onInterstitialAdClose"); }
            });
        } else if (adapter instanceof CustomRewardVideoAdapter a) {
            a.setLoadListener(loadListener);
            a.setImpressionListener(new CustomRewardedVideoEventListener() {
                public void onRewardedVideoAdPlayStart() { call("onRewardedVideoAdPlayStart"); }
                public void onRewardedVideoAdPlayFailed(String code, String msg) { call("onRewardedVideoAdPlayFailed " + code + " " + msg); }
                public void onRewardedVideoAdPlayEnd() { call("onRewardedVideoAdPlayEnd"); }
                public void onReward() { call("onReward"); }
                public void onRewardedVideoAdPlayClicked() { call("onRewardedVideoAdPlayClicked"); }
                public void onRewardedVideoAdClosed() { call("onRewardedVideoAdClosed"); }
            });
        } else if (adapter instanceof CustomSplashAdapter a) {
            a.setLoadListener(loadListener);
            a.setImpressionListener(new CustomSplashEventListener() {
                public void onSplashAdShow() { call("onSplashAdShow"); }
                public void onSplashAdShowFail(AdError adError) { call("onSplashAdShowFail " + adError); }
                public void onSplashAdClicked() { call("onSplashAdClicked"); }
                public void onSplashAdDismiss() { call("onSplashAdDismiss"); }
            });
        } else if (adapter instanceof CustomNativeAdapter a) {
            a.setLoadListener(loadListener);
        }
    }

    /**
     * A null is ignored, so a failed bid or an empty cache callback keeps the previous ad. A
     * native ad gets its event listener here, as soon as it is handed over.
     */
    private void take(BaseAd baseAd) {
        if (baseAd != null) {
            ad = baseAd;
        }
        if (baseAd instanceof CustomNativeAd nativeAd) {
            nativeAd.setNativeEventListener(new CustomNativeAd.NativeEventListener() {
                public void onAdImpressed(CustomNativeAd a) { call("onAdImpressed"); }
                public void onAdClicked(CustomNativeAd a) { call("onAdClicked"); }
            });
        }
    }

    /**
     * Shows the loaded ad as TopOn does, in a visible activity of the app: full-screen formats
     * through the adapter's show, a banner's view and a native ad's views (title and
     * call-to-action of the app's own, in the ad's container) put on screen. An activity the SDK
     * starts is started here, as Android would.
     */
    public void show(Object adapter) {
        // The ad goes into a new FrameLayout that becomes the visible activity's whole content,
        // replacing what was there before.
        Activity host = SdkTesting.visibleActivity();
        FrameLayout container = new FrameLayout(host);
        host.setContentView(container);
        // The listeners are set again, as TopOn does before a show. The new ones report into the
        // same calls list.
        listen(adapter);
        this.adapter = adapter;
        // Reset so that play never acts on a previous show's activity or button.
        screen = null;
        cta = null;
        // When the banner has no view, the chain goes on to the later branches, where only the
        // native check on ad could still match.
        if (adapter instanceof CustomBannerAdapter a && a.getBannerView() != null) {
            container.addView(a.getBannerView());
        } else if (adapter instanceof CustomInterstitialAdapter a) {
            a.show(host);
        } else if (adapter instanceof CustomRewardVideoAdapter a) {
            a.show(host);
        } else if (adapter instanceof CustomSplashAdapter a) {
            a.show(host, container);
        } else if (ad instanceof CustomNativeAd a) {
            ViewGroup adView = a.getCustomAdContainer();
            LinearLayout column = new LinearLayout(host);
            column.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(host);
            title.setText(a.getTitle());
            cta = new Button(host);
            cta.setText(a.getCallToActionText());
            column.addView(title);
            column.addView(a.getAdMediaView(), new LinearLayout.LayoutParams(320, 180));
            column.addView(cta);
            adView.addView(column);
            container.addView(adView);
            ATNativePrepareInfo info = new ATNativePrepareInfo();
            info.setTitleView(title);
            info.setCtaView(cta);
            // prepare is called after the views are attached, with the title and call-to-action
            // views named in info.
            a.prepare(adView, info);
        }
        // The immediate wait comes before getNextStartedActivity, so whatever it lets run has
        // started its activity by the time the intent is read.
        SdkTesting.waitFor(() -> true, 0);
        // Robolectric does not launch started activities: the next started intent is taken from
        // the application's shadow and built here. Only one activity per show is picked up.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) {
            screen = AdPageTesting.build(started).setup();
        }
        // root is the window the ad is actually in, so page and tap search the right view tree.
        root = (screen == null ? host : screen.get()).getWindow().getDecorView();
    }

    /**
     * After {@link #show}: what the ad's page and the user do with the shown ad, each step
     * printed. The page loads and reports its impression (a video page: ready, the video played
     * to its end, the reward); a banner or native ad stays on screen for a second; then the user
     * taps the ad; a full-screen ad closes as on a device: an interstitial by its close button
     * once the countdown has run (MRAID: by the page's close), a splash at the end of its
     * countdown.
     */
    public void play(String link) {
        // A video page is played through RewardedExample.watch, which names each step. A reward is
        // expected only when the adapter is a rewarded one, and step names not listed below print
        // nothing.
        if (screen != null && screen.get() instanceof VideoAdActivity2) {
            RewardedExample.watch(screen, link, adapter instanceof CustomRewardVideoAdapter, (next, data) -> {
                switch (next) {
                    case "load" -> step("page -> loaded, page_ready; the video plays");
                    case "ad_rewarded" -> step("page -> ad_rewarded");
                    case "tap" -> step("user -> tap, page -> click");
                    case "close" -> step("page -> close");
                    default -> { }
                }
            });
            SdkTesting.waitFor(() -> true, 0);
            return;
        }
        // A native ad has no page to drive. After a second on screen its call-to-action button is
        // clicked, and nothing is closed afterwards.
        if (cta != null) {
            step("the ad stays on screen for 1 s");
            // Idles a little longer than the one second the step announces.
            RewardedExample.idle(1100);
            step("user -> tap " + cta.getText());
            cta.performClick();
            return;
        }
        // Any other ad's pages report an image impression through the bridge.
        step("page -> loaded, image_imp");
        page(root, "{\"method\":\"image_imp\"}");
        // When no activity was started, as for a banner in the host's container, the ad stays on
        // screen before the tap.
        if (screen == null) {
            step("the banner stays on screen for 1 s");
            RewardedExample.idle(1100);
        }
        step("user -> tap on the ad's link");
        tap(root, link);
        // A splash finishes by itself after its countdown and its activity is then destroyed. Any
        // other started activity is closed through InterstitialExample.close.
        if (screen != null && screen.get() instanceof SplashAdActivity) {
            step("the splash's countdown ends");
            RewardedExample.idle(5000);
            AdPageTesting.destroyWhenFinished(screen);
        } else if (screen != null) {
            step(screen.get() instanceof InterstitialMActivity ? "page -> close (MRAID)"
                    : "the countdown ends; user -> close button");
            InterstitialExample.close(screen);
        }
        SdkTesting.waitFor(() -> true, 0);
    }

    private void step(String step) {
        if (print) {
            System.out.println(step);
        }
    }

    /**
     * Each web view under {@code root} finishes loading its page, and the page sends a message to
     * the SDK, as its script would: through the {@code JsBridge} the SDK registered as
     * {@code window.sdk} (Robolectric's WebView loads and runs nothing).
     */
    private void page(View root, String message) {
        // Only a WebView with a JsBridge registered under sdk gets the message. Its page is
        // finished first, at most once, so the SDK sees the page loaded before the message
        // arrives.
        if (root instanceof WebView webView
                && shadowOf(webView).getJavascriptInterface("sdk") instanceof JsBridge bridge) {
            if (finished.add(webView)) {
                shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
            }
            bridge.postMessage(message);
        } else if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                page(group.getChildAt(i), message);
            }
        }
        // This idle runs at every level of the recursion, not only once at the end.
        SdkTesting.waitFor(() -> true, 0);
    }

    /**
     * The user taps a link in the ad's page: each web view under {@code root} is touched, then
     * asked to load the link, as the page's navigation would.
     */
    private static void tap(View root, String url) {
        // Every WebView is tapped, even one with no bridge. A WebView's children are never
        // visited, because the WebView branch is tested first.
        if (root instanceof WebView webView) {
            AdPageTesting.tapLink(webView, url);
        } else if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                tap(group.getChildAt(i), url);
            }
        }
        SdkTesting.waitFor(() -> true, 0);
    }
}
